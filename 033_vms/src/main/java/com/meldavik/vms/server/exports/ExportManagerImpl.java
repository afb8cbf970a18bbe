/*
 * Manages video exports for one cluster member: new export ids go into a cluster-wide FIFO, a
 * periodic ExportConsumeTask works through them, and finished export files are served, renamed,
 * deleted or prepared for streaming. refreshConfig resolves the export directory from an
 * environment variable, a stored property or the cluster's network-share settings, and stores the
 * probed result in an AtomicReference that the file operations read. start must run before the
 * other methods, because it creates the scheduler, cluster stores and config cache they use. When
 * an export sits on another core's local disk and RemoteExportAccess is present, file and stream
 * calls are forwarded to it. Stream playback either reads clips from an ExportPreparer session or
 * builds recorder URLs from ExportClipInfo rows.
 */
package com.meldavik.vms.server.exports;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterMemberInfo;
import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SingletonDataCache;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.exports.ClipEntry;
import com.meldavik.vms.exports.api.ExportStreamUriBuilder;
import com.meldavik.vms.exports.api.ExportsManager;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.serenity.types.ExportStream;
import com.meldavik.vms.serenity.types.ExportStreamClip;
import com.meldavik.vms.serenity.types.ExportStreamStatusEnum;
import com.meldavik.vms.serenity.types.ExportStreamStatusReasonEnum;
import com.meldavik.vms.serenity.types.NetworkStorageInfo;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.server.api.ClipsUriAdapter;
import com.meldavik.vms.server.common.caches.MemberInfoCache;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.session.management.api.VmsSession;
import com.meldavik.vms.util.ExportUtil;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.FileAccessParameters;
import com.meldavik.vms.util.io.FileAccessProbeResult;
import com.meldavik.vms.util.io.FileAccessUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.smb.RemoteIOException;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.db.types.ClusterInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;
import com.meldavik.vms.vxs.db.types.ExportConfigInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields are filled in two phases: the constructor stores the injected collaborators, while
 * scheduler, pendingExports, exportsResourceStore and exportConfigCache stay null until start
 * runs.
 */
@Component
public class ExportManagerImpl implements ExportsManager {

    /**
     * Used only when the VMSCORE_EXPORTS variable is unset and no exports_path property exists
     * yet; getOrInitProperty then saves it, so later runs read the stored value instead.
     */
    private static final String DEFAULT_EXPORTS_PATH = SystemUtils.getApplicationDataPath().resolve("exports").toString();

    /**
     * Serves both as the SignalThread name and as the cluster message topic, so a config change on
     * one member triggers a refresh on every member.
     */
    private static final String EXPORTS_CONFIG_REFRESH_TOPIC = "ExportsConfigRefresh";

    private static final Logger LOG = LoggerFactory.getLogger(ExportManagerImpl.class);

    private DataStore dataStore;
    private TaskScheduler scheduler;
    /**
     * Holds the last probed export directory, or null when probing threw or a local path was found
     * while a network share was required; refreshConfig closes it right after storing it, and
     * readers create new instances from it.
     */
    private AtomicReference<LocalOrRemoteFile> exportDirRef = new AtomicReference<>();
    private EventConsumer eventReporting;
    private Cluster cluster;
    private String pathIfExportingLocally;
    private ProductInformation productInfo;
    /**
     * Cluster-wide queue of export ids waiting to be processed; the re-enqueue pass pushes every
     * PENDING id again whether or not it is already queued.
     */
    private FifoStore<String> pendingExports;
    /**
     * Runs refreshConfig on its own thread each time it is signalled, so database hooks and
     * cluster messages do not block on the share probe.
     */
    private SignalThread refreshConfigThread = new SignalThread(EXPORTS_CONFIG_REFRESH_TOPIC, this::refreshConfig);
    private ClusterDbHook clustedDbHook = new ClusterDbHook();
    /**
     * Per-member export resources (disk usage and consumer slots), keyed by cluster member id,
     * that exportStats prints.
     */
    private MemberPropertyStore<ExportResources> exportsResourceStore;

    /**
     * Each forwarding path calls get() only after doesExportLiveOnOtherCore has checked isPresent.
     */
    private Optional<RemoteExportAccess> remoteExportAccess;
    private ExportStreamUriBuilder exportStreamUriBuilder;

    /**
     * Shared by every ExportPreparer for background stream extraction; stop interrupts it.
     */
    private ExecutorService exportPreparerTaskPool = Executors.newCachedThreadPool();
    private MemberInfoCache memberInfoCache;
    private SessionManager sessionManager;
    private RecorderManager recorderManager;
    private ClipsUriAdapter clipsUriAdapter;
    /**
     * Created in start; getExportConfig expects it to hold a row, which
     * createExportConfigEntryIfNecessary inserts when the table is empty.
     */
    private SingletonDataCache<ExportConfigInfo> exportConfigCache;

    /**
     * Only stores collaborators; no database, file or cluster work happens until start.
     */
    @Inject
    public ExportManagerImpl(DataStore dataStore, EventManager serenityEventReporting, Cluster cluster,
            ProductInformation productInfo, ExportStreamUriBuilder exportStreamUriBuilder,
            MemberInfoCache memberInfoCache,
            Optional<RemoteExportAccess> remoteExportAccess, SessionManager sessionManager,
            RecorderManager recorderManager, ClipsUriAdapter clipsUriAdapter) {
        this.dataStore = dataStore;
        this.eventReporting = serenityEventReporting;
        this.cluster = cluster;
        this.productInfo = productInfo;
        this.memberInfoCache = memberInfoCache;
        this.remoteExportAccess = remoteExportAccess;
        this.exportStreamUriBuilder = exportStreamUriBuilder;
        this.sessionManager = sessionManager;
        this.recorderManager = recorderManager;
        this.clipsUriAdapter = clipsUriAdapter;
    }

    @Activate
    public void start() throws Exception {
        // Runs synchronously first so pathIfExportingLocally is set before
        // cleanUpTempExtractedExports and the Paths.get call for the consumer task, which would
        // throw on a null path.
        refreshConfig();

        // Four threads, passed on to ExportConsumeTask as well as running it.
        this.scheduler = new TaskScheduler(4, "ExportsManager");
        refreshConfigThread.startAsync();

        // Store names must be identical on every member, because members share the queue and
        // resource entries by name.
        pendingExports = cluster.getFifoStore("PendingExportIds", String.class);
        exportsResourceStore = cluster.getMemberPropertyStore("Exports-Resources", ExportResources.class);

        // On a core, the failed-node checker and the re-enqueue pass run only on the cluster
        // leader every 10 minutes; this device's id is first published under this member in
        // Exports-CoreDevices, a store handed to the checker.
        if (productInfo.getProductType() == ProductInformation.ProductType.VXCORE) {
            MemberPropertyStore<String> clusterDeviceIdsStore =
                    cluster.getMemberPropertyStore("Exports-CoreDevices", String.class);
            clusterDeviceIdsStore.set(productInfo.getDeviceId());
            FailedExportNodeCheckerTask failedExportChecker = new FailedExportNodeCheckerTask(dataStore,
                    clusterDeviceIdsStore, pendingExports);
            cluster.scheduleLeaderTask("FailedExportChecker", failedExportChecker, 10, TimeUnit.MINUTES);
            cluster.scheduleLeaderTask("PendingExportInsurance", this::ensureAllPendingExportsAreEnqueued, 10, TimeUnit.MINUTES);
        } else {
            // Without a core cluster, any export still marked EXPORTING at startup is reset to
            // PENDING with no core device, then every pending id is queued again straight away.
            dataStore.update(ExportInfo.class,
                    ExportInfo.Field.STATUS.isEqualTo(ExportStatusEnum.EXPORTING),
                    ExportInfo.Field.STATUS.set(ExportStatusEnum.PENDING),
                    ExportInfo.Field.CORE_DEVICE.set(null));
            ensureAllPendingExportsAreEnqueued();
        }

        // Runs before the consumer task is scheduled, so staging directories are removed before
        // any new extraction can start.
        cleanUpTempExtractedExports();
        ExportConsumeTask consumerTask = new ExportConsumeTask(dataStore, cluster, eventReporting,
                Paths.get(pathIfExportingLocally), exportDirRef, productInfo.getDeviceId(),
                pendingExports, exportsResourceStore, scheduler);

        // Initial delay 0 runs the consumer immediately, then every 5 seconds.
        scheduler.scheduleAtFixedRate(consumerTask, 0, 5, TimeUnit.SECONDS);

        // Runs on another thread so the licensing check does not delay startup; it names VXPRO and
        // VXCORE as the accepted product types.
        ParallelUtil.doAsynchronous((() -> LicensingGuard.checkWithExtremePrejudice(
                ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXCORE)));

        CommandHandlerUtil.registerHandlers(this);
        dataStore.registerDbHook(ClusterInfo.class, clustedDbHook);
        // Other members' refresh messages reach signalRefresh, which skips this member's own
        // messages.
        cluster.registerMessageListener(EXPORTS_CONFIG_REFRESH_TOPIC, String.class, this::signalRefresh);
        // The cache must exist before createExportConfigEntryIfNecessary reads it.
        exportConfigCache = new SingletonDataCache<>(dataStore, cluster, "ExportConfigCache", ExportConfigInfo.class);
        createExportConfigEntryIfNecessary();
    }

    /**
     * Within one read-write transaction, clears the four stream-extraction fields of each export
     * that has an extraction status, limited on a core to exports whose core device is this
     * device, and deletes each one's staging/<id> folder under the local exports path.
     * deleteQuietly does not throw, so a missing or locked folder does not stop the loop, and the
     * folder is deleted before the commit.
     */
    private void cleanUpTempExtractedExports() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // If this device has no DeviceInfo row, start fails here with IllegalStateException.
            DeviceInfo localDevice = dataStore
                    .getById(DeviceInfo.class, productInfo.getDeviceId())
                    .orElseThrow(IllegalStateException::new);
            Query<ExportInfo> exportQuery = Query.and(ExportInfo.Field.STREAM_EXTRACTION_STATUS.exists());
            if(productInfo.getProductType().equals(ProductInformation.ProductType.VXCORE)) {
                exportQuery.addOperation(ExportInfo.Field.CORE_DEVICE.isEqualTo(localDevice));
            }
            List<ExportInfo> exports = dataStore.readAll(ExportInfo.class, exportQuery);
            exports.forEach(export -> {
                export.setStreamExtractionStatus(null)
                    .setStreamExtractionPercent(null)
                    .setStreamExtractionRemaining(null)
                    .setStreamExtractionStatusReason(null);

                    Path stagingDir = Paths.get(pathIfExportingLocally, "staging", export.getId());
                    FileUtils.deleteQuietly(stagingDir.toFile());
                });
            tx.commit();
        }
    }

    /**
     * Reads every PENDING export and pushes each id, so an id already in the queue is pushed a
     * second time.
     */
    private void ensureAllPendingExportsAreEnqueued() {
        dataStore.readAll(ExportInfo.class, ExportInfo.Field.STATUS.isEqualTo(ExportStatusEnum.PENDING))
                .forEach(export -> pendingExports.push(export.getId()));
    }

    /**
     * Acts only when one of the five export-share fields changes: it signals this member's refresh
     * thread and publishes on the topic so the other members refresh too.
     */
    private class ClusterDbHook implements DbHook<ClusterInfo> {

        @Override
        public void postUpdate(ClusterInfo original, ClusterInfo modified) {
            if (modified.hasModifiedFields(
                    ClusterInfo.Field.EXPORT_PATH, ClusterInfo.Field.EXPORT_PATH_ENABLED,
                    ClusterInfo.Field.EXPORT_PATH_DOMAIN, ClusterInfo.Field.EXPORT_PATH_USERNAME,
                    ClusterInfo.Field.EXPORT_PATH_PASSWORD)) {
                refreshConfigThread.signal();
                cluster.publishMessage(EXPORTS_CONFIG_REFRESH_TOPIC, "Updated");
            }
        }
    }

    /**
     * The local flag marks messages this member published itself; ClusterDbHook has already
     * signalled for those, so only remote messages trigger a refresh here.
     */
    private void signalRefresh(String arg, boolean local) {
        if (!local) {
            refreshConfigThread.signal();
        }
    }

    /**
     * Inserts a row built from ExportConfigInfo defaults when the cache holds none.
     */
    private void createExportConfigEntryIfNecessary() {
        if (exportConfigCache.get().isEmpty()) {
            LOG.info("Creating initial export config entry in database");
            ExportConfigInfo info = ExportConfigInfo.builder().build();
            dataStore.insert(info);
        }
    }

    /**
     * Synchronized so start and the signal thread never probe at the same time. The local path
     * comes from VMSCORE_EXPORTS, else from the exports_path property. If a ClusterInfo row has
     * the export path enabled, its path, domain, username and decrypted password replace it, and
     * the path falls back to the local one when the row has none. The probe result is then kept,
     * rejected or only logged as described below.
     */
    public synchronized void refreshConfig() {
        pathIfExportingLocally = Optional.ofNullable(System.getenv("VMSCORE_EXPORTS")).orElseGet(() ->
            getOrInitProperty("exports_path", DEFAULT_EXPORTS_PATH));
        LocalOrRemoteFile exportDir = null;
        try {
            Optional<ClusterInfo> clusterInfoOpt = dataStore
                    .readOne(ClusterInfo.class, ClusterInfo.Field.EXPORT_PATH_ENABLED.isEqualTo(true));

            FileAccessParameters.Builder builder = FileAccessParameters.builder().path(pathIfExportingLocally);

            clusterInfoOpt.ifPresent(clusterInfo -> builder
                    .path(clusterInfo.getExportPath().orElse(pathIfExportingLocally))
                    .domain(clusterInfo.getExportPathDomain().orElse(null))
                    .username(clusterInfo.getExportPathUsername().orElse(null))
                    .password(clusterInfo.getExportPathPassword().map(CryptoUtil::decryptString).orElse(null)));


            FileAccessProbeResult probeResult = FileAccessUtil.probeAccess(builder.build());
            exportDir = probeResult.getReference();
            // With a share configured, a local result is rejected even if reachable.
            if (exportDir.isLocal() && clusterInfoOpt.isPresent()) { // local if ClusterInfo does not specify a remote
                LOG.warn("Export dir configured for local path ({}) when it must be a network share",
                        exportDir.getPath());
                // Closing and nulling means the finally block stores null, so
                // validateExportDirectory then reports STORAGE_UNAVAILABLE.
                exportDir.close();
                exportDir = null;
            } else if (!probeResult.isAvailable()) {
                // An unavailable directory is only logged and is still stored as the export
                // directory.
                LOG.warn("Export dir {} does not exist and cannot be created", exportDir.getPath());
            }
        } catch (Exception e) {
            // The return does not skip the finally block, which stores whatever exportDir holds at
            // that point, null if the probe itself threw.
            LOG.warn("Caught exception testing export directory", e);
            return;
        } finally {
            // The shared reference is stored first and closed afterwards; callers use the stored
            // instance to create new ones.
            exportDirRef.set(exportDir);
            if(exportDir != null){
                exportDir.close();
            }
        }
    }

    /**
     * An empty result means the directory can be used. A supplied alternate path is checked in
     * place of the configured directory, even when the configured one is null.
     */
    public Optional<ExportStatusReasonEnum> validateExportDirectory(Optional<NetworkStorageInfo> alternatePath) {
        if (alternatePath.isPresent()) {
            return validateAlternatePath(alternatePath.get());
        } else if (exportDirRef.get() == null) {
            return Optional.of(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
        }


        // The new instance built from the shared reference is closed by try-with-resources when
        // validation finishes.
        try (LocalOrRemoteFile exportDir = new LocalOrRemoteFile(exportDirRef.get()))  {
            return validateDir(exportDir);
        } catch (RemoteIOException e) {
            return Optional.of(ExportUtil.mapRemoteIOExceptionToSerenityCode(e));
        }
    }

    /**
     * Builds probe parameters from the alternate share. A username such as "ops\LAB" becomes
     * username "ops" with domain "LAB". A backslash at index 0 is not split, so the whole string
     * is sent as the username. A missing path fails without probing.
     */
    private Optional<ExportStatusReasonEnum> validateAlternatePath(NetworkStorageInfo altPath) {
        String path = altPath.getPath().orElse(null);
        if (path == null) {
            return Optional.of(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
        }

        FileAccessParameters.Builder probeBuilder = FileAccessParameters.builder().path(path)
                .password(altPath.getPassword().orElse(null));

        altPath.getUsername().ifPresent((String u) -> {
            int indexOfBackslash = u.indexOf('\\');
            if(indexOfBackslash > 0) {
                probeBuilder.username(u.substring(0, indexOfBackslash))
                        .domain(u.substring(indexOfBackslash + 1));
            } else {
                probeBuilder.username(u);
            }
        });

        FileAccessProbeResult probeResult = FileAccessUtil.probeAccess(probeBuilder.build());

        // Probe success returns empty, meaning the share is usable.
        if (probeResult.isAvailable()) {
            return Optional.empty();
        }

        // RemoteIOException is mapped to a specific reason; any other exception, or none, gives
        // the generic STORAGE_UNAVAILABLE.
        Exception exception = probeResult.getException().orElse(null);

        if (exception instanceof RemoteIOException) {
            return Optional.of(ExportUtil.mapRemoteIOExceptionToSerenityCode((RemoteIOException) exception));
        }

        return Optional.of(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
    }

    /**
     * Creates the directory when it does not exist; if creation fails, or a RemoteIOException
     * occurs, it returns a reason, and it closes dir on the success and exception paths.
     */
    private Optional<ExportStatusReasonEnum> validateDir(LocalOrRemoteFile dir) {
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                return Optional.of(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
            }
        } catch (RemoteIOException e) {
            dir.close();
            LOG.warn("Caught exception:", e);
            return Optional.of(ExportUtil.mapRemoteIOExceptionToSerenityCode(e));
        }
        dir.close();
        return Optional.empty();
    }

    /**
     * Inserts the given default when the property is absent, so the first value saved wins and
     * later changes to DEFAULT_EXPORTS_PATH do not affect a database that already has
     * exports_path.
     */
    private String getOrInitProperty(String key, String value) {
        PropertyInfo prop = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(key)).orElse(null);

        if (prop == null) {
            dataStore.insert(new PropertyInfo(key, value));
            return value;
        }

        return prop.getValue();
    }

    @Deactivate
    public void stop() {
        // shutdownNow interrupts the running consumer and preparer tasks instead of waiting for
        // them.
        scheduler.shutdownNow();
        exportPreparerTaskPool.shutdownNow();
    }

    /**
     * Only the id goes into the cluster queue; status and reason are changed on the passed object,
     * which this method does not write to the DataStore.
     */
    public void createNewExport(ExportInfo info) {
        info.setStatus(ExportStatusEnum.PENDING)
            .setReason(null);

        LOG.info("Starting export {}", info.getName().orElse(info.getId()));

        pendingExports.push(info.getId());
    }

    /**
     * Returns data only for SUCCESSFUL exports that have a path; any other status, a missing path
     * or a missing file gives empty.
     */
    public Optional<InputStream> getExportData(ExportInfo export) throws IOException {
        if (export.getStatus() == ExportStatusEnum.SUCCESSFUL && export.getPath().isPresent()) {
            if (doesExportLiveOnOtherCore(export)) {
                return remoteExportAccess.get().getExportData(export);
            }
            // The transaction closes the file through its rollback action whenever the block exits
            // without reaching tx.end(), for example when the file does not exist; on success the
            // file stays open for the returned stream.
            try (Transaction<RemoteIOException> tx = Transaction.begin(RemoteIOException.class)) {

                LocalOrRemoteFile exportFile = getLocalOrRemoteFileForExport(export);
                tx.registerRollbackAction(exportFile::close);

                if (exportFile.exists()) {
                    InputStream inputStream = exportFile.getInputStream(true);
                    tx.end();
                    return Optional.of(inputStream);
                }
            } catch (RuntimeException e) {
                // Runtime failures are wrapped so callers only handle IOException.
                throw new IOException(e);
            }
        }

        return Optional.empty();
    }

    /**
     * True only when a core device is set and it is not this device; exports without a core device
     * count as local.
     */
    private boolean exportIsRemote(ExportInfo export) {
        return export.getCoreDevice().isPresent()
                && !export.getCoreDevice().get().getId().equals(productInfo.getDeviceId());
    }

    /**
     * First drops any session stored under the export id, then deletes the file here or forwards
     * to the owning core. A missing file still returns true; false means an exception was caught
     * and logged.
     */
    public boolean deleteExportData(ExportInfo export) {
        try {
            sessionManager.removeSession(export.getId());
            if (export.getPath().isPresent()) {
                if (!doesExportLiveOnOtherCore(export)) {
                    try (LocalOrRemoteFile exportFile = getLocalOrRemoteFileForExport(export)) {
                        if(exportFile.exists()) {
                            exportFile.deleteFile();
                        }
                    }
                } else {
                    return remoteExportAccess.get().deleteExportData(export);
                }
            }
        } catch (Exception ex) {
            LOG.warn("Failed to delete export {}", export.getId(), ex);
            return false;
        }
        return true;
    }

    /**
     * With no path there is no file to rename, so it reports success at once.
     */
    public boolean renameExport(ExportInfo export, String newName) {
        if (!export.getPath().isPresent()) {
            return true;
        } else if (doesExportLiveOnOtherCore(export)) {
            return remoteExportAccess.get().renameExport(export, newName);
        }

        LocalOrRemoteFile exportDir = exportDirRef.get();

        // Rejects names that could leave the export directory, such as "../x" or "a/b", before any
        // file is touched.
        if (newName.contains("..") || newName.contains("/") || newName.contains("\\")) {
            LOG.warn("Invalid filename");
            return false;
        }

        // The unique zip name is chosen against the shared export directory, even for exports
        // stored locally.
        String newZipFileName = ExportUtil.makeUniqueZipFileName(newName, exportDir);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Rereads the export inside the transaction, so a row deleted in the meantime fails
            // with NotFound and the method returns false.
            ExportInfo exportInfo = SerenityPreconditions.checkIsPresent(
                    dataStore.getById(ExportInfo.class, export.getId()),
                    SerenityPreconditions.NotFound);
            // Locally stored exports keep an absolute path under the local exports root, while
            // share exports keep a name relative to the export directory; both forms match how
            // getLocalOrRemoteFileForExport resolves them.
            if (exportInfo.isStoredLocally()) {
                Path newFilePath = Paths.get(pathIfExportingLocally, newZipFileName);
                Files.move(Paths.get(exportInfo.getPath().get()), newFilePath);
                exportInfo.setPath(newFilePath.toString());
            } else {
                try (LocalOrRemoteFile existing = getLocalOrRemoteFileForExport(exportInfo);
                        LocalOrRemoteFile newFile = exportDir.newRelativeInstance(newZipFileName)) {
                        existing.renameTo(newFile);
                        exportInfo.setPath(newZipFileName);
                }
            }
            exportInfo.setName(newName);
            tx.commit();
        } catch (Exception e) {
            LOG.warn("Caught exception trying to update export file", e);
            return false;
        }
        return true;
    }

    /**
     * Callers must ensure the export has a path, because get() on an empty path throws
     * NoSuchElementException.
     */
    private LocalOrRemoteFile getLocalOrRemoteFileForExport(ExportInfo export) throws RemoteIOException {
        if (export.isStoredLocally()) {
            return new LocalOrRemoteFile(export.getPath().get());
        } else {
            return exportDirRef.get().newRelativeInstance(export.getPath().get());
        }
    }

    @Command(description = "Prints Exports cluster stats")
    public void exportStats(ShellPrintWriter printWriter) {
        // Disk free is max minus used percentage, for example 90 - 65 = 25; processing is max
        // minus available consumers, for example 4 - 1 = 3.
        OutputTable table = OutputTable.builder()
                .title("Exports Cluster")
                .columns("ID", "IP", "Disk free", "Exports processing")
                .shellPrintWriter(printWriter)
                .build();

        // The store is keyed by cluster member id (as ResourceChecker compares it), not by device id.
        exportsResourceStore.getEntries().forEach(entry -> {
            // A key that matches no current member shows an empty host.
            String host = cluster.getClusterMemberInfo().stream().filter(m -> m.getId().equals(entry.getKey()))
                    .map(ClusterMemberInfo::getHost).findAny().orElse("");
            ExportResources resources = entry.getValue();

            table.addRow(
                    entry.getKey(),
                    host,
                    exportDirRef.get().isLocal() ? resources.getMaxDiskUsagePercentage() - resources.getUsedDiskSpacePercentage() : "Shared NAS",
                    resources.getMaxExportConsumers() - resources.getAvailableExportConsumers()
            );
        });

        table.print();
    }

    /**
     * Forwarding needs all three: the export is on some core's local disk, remote access is
     * available, and that core is not this device.
     */
    private boolean doesExportLiveOnOtherCore(ExportInfo export) {
        return export.isStoredLocally() && remoteExportAccess.isPresent() && exportIsRemote(export);
    }

    @Override
    public Optional<ExportStream> getExportStream(ExportInfo export) throws Exception {
        try {
            // Fails at once when a non-aggregated export has no path, or when a locally stored
            // export has no core device to locate it.
            if(!export.isAggregated() && export.getPath().isEmpty()) {
                LOG.warn("Unable to find path for export {}", export.getId());
                return Optional.of(ExportStream.builder()
                    .status(ExportStreamStatusEnum.FAILED)
                    .statusReason(ExportStreamStatusReasonEnum.EXPORT_DATA_UNRETRIEVABLE)
                    .build());
            }

            if(export.isStoredLocally() && export.getCoreDevice().isEmpty()) {
                LOG.warn("Unable to find server that created export {}", export.getId());
                return Optional.of(ExportStream.builder()
                    .status(ExportStreamStatusEnum.FAILED)
                    .statusReason(ExportStreamStatusReasonEnum.EXPORT_DATA_UNRETRIEVABLE)
                    .build());
            }

            ExportStream.Builder exportStream = ExportStream.builder();
            // An export with no extraction status is reported as NEEDS_PREPARATION with no other
            // fields set; FAILED adds percent and reason, PREPARING adds percent and remaining.
            ExportStreamStatusEnum statusFromDb = export.getStreamExtractionStatus()
                    .orElse(ExportStreamStatusEnum.NEEDS_PREPARATION);
            exportStream.status(statusFromDb);
            if (statusFromDb == ExportStreamStatusEnum.FAILED) {
                exportStream
                        .percentComplete(export.getStreamExtractionPercent().orElse(null))
                        .statusReason(export.getStreamExtractionStatusReason().orElse(null));
            } else if (statusFromDb == ExportStreamStatusEnum.PREPARING) {
                exportStream
                        .percentComplete(export.getStreamExtractionPercent().orElse(null))
                        .remaining(export.getStreamExtractionRemaining().orElse(null));
            } else if (statusFromDb == ExportStreamStatusEnum.READY) {
                // For recorder-backed exports, clip URLs are built from stored clip rows, so no
                // preparer session or forwarding is involved.
                if(export.getStreamExtractionStatusReason().orElse(null) == ExportStreamStatusReasonEnum.EXPORT_STREAM_FROM_RECORDER) {
                    exportStream.clips(ImmutableList.copyOf(buildExportStreamClipsViaRecorder(export)));
                } else {
                    if (doesExportLiveOnOtherCore(export)) {
                        // The owning core's response is returned as is, without the 100 percent
                        // and zero remaining set below.
                        return remoteExportAccess.get().getExportStream(export);
                    }
                    exportStream.clips(ImmutableList.copyOf(buildExportStreamClipsViaMkv(export)));
                }
                exportStream.percentComplete(100d).remaining(0);
            }
            return Optional.of(exportStream.build());
        } catch (Exception ex) {
            // Any failure, including from remote access, is wrapped with a fixed message.
            throw new Exception("Unable to create ExportStream", ex);
        }
    }

    /**
     * Reuses the session for this export id, or creates one. If addSession reports an already
     * registered session, that one is used instead of the new preparer, so prepare is always
     * called on the registered instance. Always returns true locally.
     */
    @Override
    public boolean prepareExportStream(ExportInfo export) {
        if (doesExportLiveOnOtherCore(export)) {
            return remoteExportAccess.get().prepareExportStream(export);
        }
        ExportPreparer preparer = sessionManager
                .getSession(export.getId(), ExportPreparer.class)
                .orElse(null);
        if (preparer == null) {
            preparer = new ExportPreparer(
                    export,
                    productInfo.getDeviceId(),
                    dataStore,
                    exportDirRef.get(),
                    remoteExportAccess,
                    exportPreparerTaskPool,
                    pathIfExportingLocally,
                    recorderManager);
            Optional<VmsSession> existing = sessionManager.addSession(preparer);
            if (existing.isPresent()) {
                preparer = (ExportPreparer) existing.get();
            }
        }
        preparer.prepare();
        return true;
    }

    @Override
    public boolean haltExportStreamPreparation(ExportInfo export) {
        if (doesExportLiveOnOtherCore(export)) {
            return remoteExportAccess.get().haltExportStreamPreparation(export);
        }
        // Removing the session is how preparation is halted locally; it always returns true.
        sessionManager.removeSession(export.getId());
        return true;
    }

    /**
     * Needs a prepared session for the export, else IllegalStateException, and a non-null clip
     * list, else checkState fails. Each clip's list position becomes its index in the stream URI,
     * so clip 0 maps to index 0. Audio URLs are built only for clips with an audio source.
     */
    private List<ExportStreamClip> buildExportStreamClipsViaMkv(ExportInfo export) {
        ExportPreparer preparer = sessionManager
                .getSession(export.getId(), ExportPreparer.class)
                .orElseThrow(IllegalStateException::new);
        List<ClipEntry> exportClips = preparer.getClipsList();
        Preconditions.checkState(exportClips != null, "Export is NOT ready for streaming");

        Optional<Host> exportCreator = export.getCoreDevice().map(DeviceInfo::getHost);
        List<ExportStreamClip> clipsList = new ArrayList<>();
        for (int i = 0; i < exportClips.size(); i++) {
            ClipEntry exportClip = exportClips.get(i);
            clipsList.add(ExportStreamClip.builder()
                    .startTime(exportClip.getStartTime())
                    .endTime(exportClip.getEndTime())
                    .videoDataSourceId(exportClip.getVideoDataSourceId())
                    .videoUrl(getClipStreamUrl(export, i, DataSourceTypeEnum.VIDEO, exportCreator))
                    .audioDataSourceId(exportClip.getAudioDataSourceId().orElse(null))
                    .audioUrl(exportClip.getAudioDataSourceId().isPresent()
                            ? getClipStreamUrl(export, i, DataSourceTypeEnum.AUDIO, exportCreator) : null)
                    .renderType(exportClip.getRenderType())
                    .build());
        }
        return clipsList;
    }

    private URI getClipStreamUrl(ExportInfo export, int idx, DataSourceTypeEnum type, Optional<Host> exportCreator) {
        return exportStreamUriBuilder.buildStreamUri(export.getId(), idx, type, exportCreator);
    }

    /**
     * One stream clip per ExportClipInfo row of this export. An audio URL is built only when the
     * row has both an audio source and an audio playback URI; the render type comes from the video
     * data source.
     */
    private List<ExportStreamClip> buildExportStreamClipsViaRecorder(ExportInfo export) {
        List<ExportClipInfo> exportClips = dataStore.readAll(ExportClipInfo.class,
                ExportClipInfo.Field.EXPORT.isEqualTo(export));
        List<ExportStreamClip> clipsList = new ArrayList<>();
        exportClips.stream()
        .forEach(exportClip -> {
            clipsList.add(ExportStreamClip.builder()
                    .startTime(exportClip.getStartTime())
                    .endTime(exportClip.getEndTime())
                    .videoDataSourceId(exportClip.getDataSource().getId())
                    .videoUrl(getClipStreamUrlFromRecorder(exportClip, exportClip.getDataSource(), exportClip.getPlaybackUri()))
                    .audioDataSourceId(exportClip.getAudioDataSource().map(ds -> ds.getId()).orElse(null))
                    .audioUrl(exportClip.getAudioDataSource().filter(ds -> exportClip.getAudioPlaybackUri().isPresent())
                            .map(ds -> getClipStreamUrlFromRecorder(exportClip, ds, exportClip.getAudioPlaybackUri().get())).orElse(null))
                    .renderType(RenderTypeEnum.fromValue(exportClip.getDataSource().getRenderType()))
                    .build());
        });
        return clipsList;
    }

    private URI getClipStreamUrlFromRecorder(ExportClipInfo exportClip, DataSourceInfo dataSource, URI clipUri) {
        // Uses the first adapted URI; findFirst().get() throws NoSuchElementException when the
        // adapter yields none.
        return clipsUriAdapter.adapt(dataSource, clipUri, exportClip.getStartTime()).findFirst().get();
    }

    @Override
    public ExportConfigInfo getExportConfig() {
        // The inner get() throws NoSuchElementException when the cache holds no config row.
        return exportConfigCache.get().get();
    }

}
