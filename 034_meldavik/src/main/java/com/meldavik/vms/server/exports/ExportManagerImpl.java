/*
 * Runs the export service on each cluster member: it queues new exports, resolves where finished
 * exports are stored, and serves, renames, deletes and streams them. start() loads the storage
 * settings, opens the cluster-wide pending-id queue and the per-member resource store, and
 * schedules an ExportConsumeTask every five seconds to work through that queue. Changes to the
 * cluster export-share fields reach every member: the database hook signals a local refresh and
 * publishes a message, and the other members refresh when that message arrives. Calls about an
 * export that is stored on another core's local disk are passed to RemoteExportAccess. Stream
 * preparation runs through ExportPreparer sessions keyed by export id in the SessionManager.
 */
package com.meldavik.vms.server.exports;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.stargate.media.rtsp.client.BaseRtspClient;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.exports.ClipEntry;
import com.meldavik.vms.exports.api.ExportStreamUriBuilder;
import com.meldavik.vms.exports.api.ExportsManager;
import com.meldavik.vms.exports.api.RemoteExportAccess;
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
import com.meldavik.vms.server.api.ClipsUriAdapter;
import com.meldavik.vms.server.common.caches.MemberInfoCache;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.session.management.api.VmsSession;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.expressions.Query;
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

@Component
public class ExportManagerImpl implements ExportsManager{

    /**
     * Fallback local export folder under the application data path; it is used only when neither
     * the VMSCORE_EXPORTS environment variable nor a stored exports_path property supplies a path.
     */
    private static final String DEFAULT_EXPORTS_PATH = SystemUtils.getApplicationDataPath().resolve("exports").toString();
    private static final String EXPORTS_CONFIG_REFRESH_TOPIC = "ExportsConfigRefresh";
    private static final String ANON_USER = "anon";

    private static final Logger LOG = LoggerFactory.getLogger(ExportManagerImpl.class);

    private DataStore dataStore;
    private TaskScheduler scheduler;
    /**
     * Holds the export directory most recently resolved by refreshConfig, or null when no usable
     * directory was found. Readers build their own file instances from it rather than using it
     * directly.
     */
    private AtomicReference<LocalOrRemoteFile> exportDirRef = new AtomicReference<>();
    private EventConsumer eventReporting;
    private Cluster cluster;
    /**
     * Local folder resolved on each refreshConfig; it is also the root of the staging folders and
     * of locally stored export files. start() calls refreshConfig before anything reads this
     * field.
     */
    private String pathIfExportingLocally;
    private ProductInformation productInfo;
    /**
     * Cluster-wide FIFO of export ids waiting to be processed. It is null until start() obtains
     * it, so createNewExport and the enqueue helper need start() to have run.
     */
    private FifoStore<String> pendingExports;
    /**
     * Runs refreshConfig on its own thread whenever signal() is called, so database hooks and
     * cluster messages never wait for network share I/O.
     */
    private SignalThread refreshConfigThread = new SignalThread(EXPORTS_CONFIG_REFRESH_TOPIC, this::refreshConfig);
    private ClusterDbHook clustedDbHook = new ClusterDbHook();
    /**
     * Per-member resource figures (disk usage and consumer slots) that the consume task publishes
     * and exportStats reads.
     */
    private MemberPropertyStore<ExportResources> exportsResourceStore;
    /**
     * Present only where exports held on another core can be reached; every delegation below
     * checks isPresent before calling get().
     */
    private Optional<RemoteExportAccess> remoteExportAccess;
    private ExportStreamUriBuilder exportStreamUriBuilder;
    private ExecutorService exportPreparerTaskPool = Executors.newCachedThreadPool();
    private MemberInfoCache memberInfoCache;
    private BaseRtspClient.RtspClientFactory rtspClientFactory;
    private SessionManager sessionManager;
    private RecorderManager recorderManager;
    private ClipsUriAdapter clipsUriAdapter;

    /**
     * Only stores the collaborators; all queue, scheduler and cluster wiring waits until start(),
     * because the cluster stores and scheduler are created there.
     */
    @Inject
    public ExportManagerImpl(DataStore dataStore, EventManager serenityEventReporting, Cluster cluster, ProductInformation productInfo,
                             ExportStreamUriBuilder exportStreamUriBuilder, MemberInfoCache memberInfoCache,
                             BaseRtspClient.RtspClientFactory rtspClientFactory, Optional<RemoteExportAccess> remoteExportAccess,
                             SessionManager sessionManager, RecorderManager recorderManager, ClipsUriAdapter clipsUriAdapter) {
        this.dataStore = dataStore;
        this.eventReporting = serenityEventReporting;
        this.cluster = cluster;
        this.productInfo = productInfo;
        this.memberInfoCache = memberInfoCache;
        this.rtspClientFactory = rtspClientFactory;
        this.remoteExportAccess = remoteExportAccess;
        this.exportStreamUriBuilder = exportStreamUriBuilder;
        this.sessionManager = sessionManager;
        this.recorderManager = recorderManager;
        this.clipsUriAdapter = clipsUriAdapter;
    }

    @Activate
    public void start() throws Exception {
        // Must run first: the consume task and the staging cleanup below both build paths from
        // pathIfExportingLocally, which refreshConfig fills in.
        refreshConfig();

        scheduler = new TaskScheduler(4, "ExportsManager");
        refreshConfigThread.startAsync();
        pendingExports = cluster.getFifoStore("PendingExportIds", String.class);

        exportsResourceStore = cluster.getMemberPropertyStore("Exports-Resources", ExportResources.class);

        // On the VXCORE product type, exports are shared across cores. This member registers its
        // device id so the leader's checker can spot exports held by cores that are gone, and the
        // leader re-enqueues PENDING exports every ten minutes.
        if(productInfo.getProductType() == ProductInformation.ProductType.VXCORE) {
            MemberPropertyStore<String> clusterDeviceIdsStore =
                    cluster.getMemberPropertyStore("Exports-CoreDevices", String.class);
            clusterDeviceIdsStore.set(productInfo.getDeviceId());

            FailedExportNodeCheckerTask failedExportChecker =
                    new FailedExportNodeCheckerTask(dataStore, clusterDeviceIdsStore, pendingExports);
            cluster.scheduleLeaderTask("FailedExportChecker", failedExportChecker, 10, TimeUnit.MINUTES);
            cluster.scheduleLeaderTask("PendingExportInsurance", this::ensureAllPendingExportsAreEnqueued, 10, TimeUnit.MINUTES);
        }
        else {
            // On every other product type only this member processes exports. Any export left in
            // EXPORTING, for example after a restart, is reset to PENDING with no core device and
            // queued again, so it starts over instead of staying stuck.
            dataStore.update(ExportInfo.class, ExportInfo.Field.STATUS.isEqualTo(ExportStatusEnum.EXPORTING),
                    ExportInfo.Field.STATUS.set(ExportStatusEnum.PENDING), ExportInfo.Field.CORE_DEVICE.set(null));
            ensureAllPendingExportsAreEnqueued();
        }

        // Runs after the queues are set up and before the consumer is scheduled, so leftover
        // stream-extraction state is cleared before new work begins.
        cleanUpTempExtractedExports();

        ExportConsumeTask consumerTask = new ExportConsumeTask(dataStore, cluster, eventReporting, memberInfoCache,
                rtspClientFactory, Paths.get(pathIfExportingLocally), exportDirRef, productInfo.getDeviceId(),
                pendingExports, exportsResourceStore, scheduler);
        // Initial delay 0 and a 5-second period. The task receives the shared exportDirRef itself,
        // not its current value, so it sees later refreshes.
        scheduler.scheduleAtFixedRate(consumerTask, 0, 5, TimeUnit.SECONDS);

        // The license check runs off the start-up thread, so start() does not wait for it.
        ParallelUtil.doAsynchronous(() -> LicensingGuard.checkWithExtremePrejudice(
                ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXCORE));

        CommandHandlerUtil.registerHandlers(this);
        // The hook and the listener are registered last. Config changes that arrive before this
        // point are not seen until the next refresh.
        dataStore.registerDbHook(ClusterInfo.class, clustedDbHook);
        cluster.registerMessageListener(EXPORTS_CONFIG_REFRESH_TOPIC, String.class, this::signalRefresh);
    }

    /**
     * Resets stream-extraction state left over from a previous run: every export with an
     * extraction status has its four extraction fields set to null, and its staging folder at
     * <local path>/staging/<export id> is deleted. Deletion is quiet, so a missing folder is not
     * an error. The local device row must exist or IllegalStateException is thrown.
     */
    private void cleanUpTempExtractedExports() {
        try(DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo localDevice = dataStore.getById(DeviceInfo.class, productInfo.getDeviceId())
                    .orElseThrow(IllegalStateException::new);
            Query<ExportInfo> exportQuery = Query.and(ExportInfo.Field.STREAM_EXTRACTION_STATUS.exists());
            // On the VXCORE type, only exports assigned to this core are touched, leaving other
            // cores' in-progress extractions alone.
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
            // Commits the transaction in which the extraction fields were cleared; the folder
            // deletions have already happened and are not undone if the commit fails.
            tx.commit();
        }
    }

    /**
     * Pushes the id of every PENDING export onto the shared queue. It does not check whether an id
     * is already queued, so an id can appear more than once.
     */
    private void ensureAllPendingExportsAreEnqueued() {
        dataStore.readAll(ExportInfo.class, ExportInfo.Field.STATUS.isEqualTo(ExportStatusEnum.PENDING))
                .forEach(export -> pendingExports.push(export.getId()));
    }

    private class ClusterDbHook implements DbHook<ClusterInfo> {

        @Override
        public void postUpdate(ClusterInfo original, ClusterInfo modified) {
            if(modified.hasModifiedFields(
                    ClusterInfo.Field.EXPORT_PATH,
                    ClusterInfo.Field.EXPORT_PATH_ENABLED,
                    ClusterInfo.Field.EXPORT_PATH_DOMAIN,
                    ClusterInfo.Field.EXPORT_PATH_USERNAME,
                    ClusterInfo.Field.EXPORT_PATH_PASSWORD)) {

                refreshConfigThread.signal();
                // The local refresh is signalled directly. The published message is for the other
                // members, which is why signalRefresh ignores messages flagged local.
                cluster.publishMessage(EXPORTS_CONFIG_REFRESH_TOPIC, "Updated");
            }
        }
    }

    /**
     * Cluster listener for the refresh topic. The payload is ignored; a local message is skipped
     * because the database hook already signalled this member's refresh thread.
     */
    private void signalRefresh(String arg, boolean local) {
        if(!local) {
            refreshConfigThread.signal();
        }
    }

    /**
     * Synchronized because it is called from start() and from the refresh thread. The path comes
     * from the VMSCORE_EXPORTS environment variable if it is set; otherwise from the exports_path
     * property, which is created with the default value on first use. Because orElseGet is lazy,
     * the property is neither read nor written while the variable is set.
     */
    public synchronized void refreshConfig() {
        pathIfExportingLocally = Optional.ofNullable(System.getenv("VMSCORE_EXPORTS"))
                .orElseGet(() -> getOrInitProperty("exports_path", DEFAULT_EXPORTS_PATH));
        LocalOrRemoteFile exportDir = null;
        try  {
            Optional<ClusterInfo> clusterInfoOpt = dataStore.readOne(ClusterInfo.class,
                    ClusterInfo.Field.EXPORT_PATH_ENABLED.isEqualTo(true));
            // With no ClusterInfo row that has the export path enabled, exports go to the local
            // folder.
            if(!clusterInfoOpt.isPresent()) {
                exportDir = new LocalOrRemoteFile(pathIfExportingLocally);
            }
            else {
                ClusterInfo clusterInfo = clusterInfoOpt.get();

                // With sharing enabled, the cluster path (or the local folder if none is set) is
                // opened with the domain, username and decrypted password. Absent credentials are
                // passed as null.
                exportDir = new LocalOrRemoteFile(
                        clusterInfo.getExportPath().orElse(pathIfExportingLocally),
                        clusterInfo.getExportPathDomain().orElse(null),
                        clusterInfo.getExportPathUsername().orElse(null),
                        clusterInfo.getExportPathPassword().map(CryptoUtil::decryptString).orElse(null));
                // A shared export path must be a network location. A local one is rejected, and
                // the null that is stored makes validateExportDirectory report
                // STORAGE_UNAVAILABLE.
                if(exportDir.isLocal()) {
                    LOG.warn("Export dir configured for local path ({}) when it must be a network share", exportDir.getPath());
                    exportDir.close();
                    exportDir = null;
                }
            }
            // A missing directory is created if possible. Failure is only logged; the directory is
            // still published and validation reports the problem later.
            if(exportDir != null && !exportDir.exists() && !exportDir.mkdirs()) {
                LOG.warn("Export dir {} does not exist and cannot be created", exportDir.getPath());
            }
        } catch (Exception e) {
            LOG.warn("Caught exception testing export directory", e);
            // On an exception the method returns early, but the finally block still publishes
            // whatever exportDir held at that moment: null if the failure came before it was
            // assigned.
            return;
        }
        finally {
            // Publishes the result, then closes this method's instance. Later users open their own
            // handles from the stored value.
            exportDirRef.set(exportDir);
            if (exportDir != null) {
                exportDir.close();
            }
        }
    }

    /**
     * Returns empty when the target directory is usable, otherwise the reason. A supplied
     * alternate location is checked instead of the configured one; without one, a null configured
     * directory means STORAGE_UNAVAILABLE.
     */
    public Optional<ExportStatusReasonEnum> validateExportDirectory(Optional<NetworkStorageInfo> alternatePath) {
        if (alternatePath.isPresent()) {
            return validateAlternatePath(alternatePath.get());
        }

        if (exportDirRef.get() == null) {
            return Optional.of(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
        }

        try (LocalOrRemoteFile exportDir = new LocalOrRemoteFile(exportDirRef.get())) {
            return validateDir(exportDir);
        } catch (RemoteIOException e) {
            // Remote I/O failures are turned into a status reason by ExportWriter instead of being
            // thrown.
            return Optional.of(ExportWriter.mapRemoteIOExceptionToSerenityCode(e));
        }

    }

    /**
     * Checks a caller-supplied location. A path starting with a backslash is treated as a network
     * share and opened with credentials; any other path is opened as a plain local path.
     */
    private Optional<ExportStatusReasonEnum> validateAlternatePath(NetworkStorageInfo altPath) {
        String path = altPath.getPath().orElse(null);
        if (path == null) {
            return Optional.of(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
        }
        Optional<ExportStatusReasonEnum> exportStatus = Optional.empty();
        if (path.startsWith("\\")) {
            //we have a username -- perform basic check
            if (altPath.getUsername().isPresent()) {
                String password = altPath.getPassword().orElse(null);
                String username = altPath.getUsername().get();
                // A username with a backslash is split at the first one into domain and user. For
                // example, "WORKGROUP\ops" gives domain "WORKGROUP" and user "ops".
                if (username.contains("\\")) {
                    exportStatus = validateDir(new LocalOrRemoteFile(path,
                            username.substring(0, username.indexOf("\\")),
                            username.substring(username.indexOf("\\") + 1),
                            password));
                } else {
                    exportStatus = validateDir(new LocalOrRemoteFile(path, null, username, password));
                }
            } else {
                //Try anonymous login if no username/pw
               exportStatus = validateDir(new LocalOrRemoteFile(path, null, null, null));
                // The anonymous retry with the "anon" user happens only when the first attempt
                // gave STORAGE_UNAVAILABLE. Any other reason is returned unchanged.
                if (exportStatus.isPresent() && exportStatus.get().equals(ExportStatusReasonEnum.STORAGE_UNAVAILABLE)) {
                    exportStatus = validateDir(new LocalOrRemoteFile(path, null, ANON_USER, null));
                }
            }
        } else {
            exportStatus = validateDir(new LocalOrRemoteFile(path));
        }
        return exportStatus;
    }

    /**
     * Empty means the directory exists or could be created. A directory that neither exists nor
     * can be created gives STORAGE_UNAVAILABLE. A RemoteIOException gives the mapped reason and is
     * logged.
     */
    private Optional<ExportStatusReasonEnum> validateDir(LocalOrRemoteFile dir) {
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                return Optional.of(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
            }
        } catch (RemoteIOException e) {
            dir.close();
            LOG.warn("Caught exception:", e);
            return Optional.of(ExportWriter.mapRemoteIOExceptionToSerenityCode(e));
        }
        dir.close();
        return Optional.empty();
    }

    /**
     * Returns the stored value for key. If no row exists, it inserts one holding the given value
     * and returns that value, so later calls read the stored value even if the default changes.
     */
    private String getOrInitProperty(String key, String value) {
        PropertyInfo prop = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(key)).orElse(null);
        if(prop == null) {
            dataStore.insert(new PropertyInfo(key, value));
            return value;
        }
        else {
            return prop.getValue();
        }
    }

    @Deactivate
    public void stop() {
        // shutdownNow interrupts running consume and preparer tasks instead of waiting for them to
        // finish.
        scheduler.shutdownNow();
        exportPreparerTaskPool.shutdownNow();
    }

    /**
     * Marks the export PENDING with no reason and queues its id for the consume task. Saving info
     * is up to the caller; this method only changes the object and pushes the id.
     */
    public void createNewExport(ExportInfo info) {
        info.setStatus(ExportStatusEnum.PENDING)
            .setReason(null);
        LOG.info("Starting export {}", info.getName().orElse(info.getId()));
        pendingExports.push(info.getId());
    }

    public Optional<InputStream> getExportData(ExportInfo export) throws IOException {
        // Only SUCCESSFUL exports with a stored path can be read. Every other case returns empty.
        if(export.getStatus() == ExportStatusEnum.SUCCESSFUL && export.getPath().isPresent()) {
            if(doesExportLiveOnOtherCore(export)) {
                return remoteExportAccess.get().getExportData(export);
            }
            try (Transaction<RemoteIOException> tx = Transaction.begin(RemoteIOException.class)) {
                LocalOrRemoteFile exportFile = getFileForExport(export);
                // Closing the file is registered as a rollback action, and tx.end() is reached
                // only on the path that returns a stream, after the stream has been obtained.
                tx.registerRollbackAction(exportFile::close);

                if (exportFile.exists()) {
                    InputStream inputStream = exportFile.getInputStream(true);
                    tx.end();
                    return Optional.of(inputStream);
                }
            }
            catch (RuntimeException e) {
                // Runtime failures while opening the file reach the caller as IOException.
                throw new IOException(e);
            }
        }
        return Optional.empty();
    }

    /**
     * True when the export records a creating core and that core is not this device. An export
     * with no core device counts as not remote.
     */
    private boolean exportIsRemote (ExportInfo export) {
        return export.getCoreDevice().isPresent() && !export.getCoreDevice().get().getId().equals(productInfo.getDeviceId());
    }

    public boolean deleteExportData(ExportInfo export) {
        try {
            // The preparer session for this export is removed first, even when there is no file to
            // delete.
            sessionManager.removeSession(export.getId());
            if(!export.getPath().isPresent()) {
                return true;
            }

            // Files on this core's disk or on the shared directory are deleted here, if they
            // exist. Only locally stored files on another core go through the remote call. Any
            // exception gives false.
            if (!doesExportLiveOnOtherCore(export)) {
                try (LocalOrRemoteFile exportFile = getFileForExport(export)) {
                    if (exportFile.exists()) {
                        exportFile.deleteFile();
                    }
                }
                return true;
            }
            else {
                return remoteExportAccess.get().deleteExportData(export);
            }
        } catch (Exception ex) {
            LOG.warn("Failed to delete export {}", export.getId(), ex);
            return false;
        }
    }

    /**
     * There are three cases. A locally stored export on another core is renamed remotely. A
     * locally stored export here is moved within the local folder and gets an absolute path. A
     * shared-directory export is renamed in place and stores the new name relative to the export
     * directory. The file name always comes from ExportWriter.makeFileName.
     */
    public boolean renameExport(ExportInfo export, String newName) {
        if (!export.getPath().isPresent()) {
            return true;
        }
        LocalOrRemoteFile exportDir = exportDirRef.get();
        String newFileName = ExportWriter.makeFileName(newName);

        if(doesExportLiveOnOtherCore(export)) {
            // The path is updated to the sibling name before the remote call, so the caller's
            // object shows the new name even if the remote rename returns false.
            export.setPath(Paths.get(export.getPath().get()).resolveSibling(newFileName).toString());
            return remoteExportAccess.get().renameExport(export, newFileName);
        }
        else if(export.isStoredLocally()) {
            try {
                Path newFilePath = Paths.get(pathIfExportingLocally, newFileName);
                Files.move(Paths.get(export.getPath().get()), newFilePath);
                export.setPath(newFilePath.toString());
            } catch (IOException e) {
                LOG.warn("Caught exception trying to update export file", e);
                return false;
            }
        }
        else {
            try (LocalOrRemoteFile existing = getFileForExport(export);
                 LocalOrRemoteFile newFile = exportDir.newRelativeInstance(newFileName)) {
                // If the new name resolves to the same path, no rename is done and the stored path
                // is left unchanged.
                if (!newFile.getPath().equals(existing.getPath())) {
                    existing.renameTo(newFile);
                    export.setPath(newFileName);
                }
            } catch (Exception e) {
                LOG.warn("Caught exception trying to update export file", e);
                return false;
            }
        }

        return true;
    }

    /**
     * A locally stored export holds a full path. Any other export holds a path relative to the
     * current export directory, so that directory must have been resolved.
     */
    private LocalOrRemoteFile getFileForExport(ExportInfo export) throws RemoteIOException {
        if(export.isStoredLocally()) {
            return new LocalOrRemoteFile(export.getPath().get());
        }
        else {
            return exportDirRef.get().newRelativeInstance(export.getPath().get());
        }
    }

    @Command(description = "Prints Exports cluster stats")
    public void exportStats(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder()
                .title("Exports Cluster")
                .columns("ID", "IP", "Disk free", "Exports processing")
                .shellPrintWriter(printWriter)
                .build();
        // One row per member in the resource store. The disk column shows headroom in percentage
        // points for a local directory, for example a 90 max and 35 used give 55. For a share it
        // shows "Shared NAS". The processing column is max minus available consumers, for example
        // 4 - 1 = 3.
        exportsResourceStore.getEntries().forEach(entry -> {
            DeviceInfo member = dataStore.getById(DeviceInfo.class, entry.getKey()).get();
            ExportResources resources = entry.getValue();
            table.addRow(member.getId(), member.getHost(),
                    exportDirRef.get().isLocal()
                            ? resources.getMaxDiskUsagePercentage() - resources.getUsedDiskSpacePercentage()
                            : "Shared NAS",
                    resources.getMaxExportConsumers() - resources.getAvailableExportConsumers());
        });
        table.print();
    }

    /**
     * Only exports written to another core's own disk need delegation. Exports on the shared
     * directory are reachable from here.
     */
    private boolean doesExportLiveOnOtherCore(ExportInfo export) {
        return export.isStoredLocally() && remoteExportAccess.isPresent() && exportIsRemote(export);
    }

    public Optional<ExportStream> getExportStream(ExportInfo export) throws Exception {
        try {
            // A non-aggregated export with no path, or a locally stored export with no recorded
            // core, cannot be streamed. Both return a FAILED stream instead of throwing.
            if (!export.isAggregated() && !export.getPath().isPresent()) {
                LOG.warn("Unable to find path for export {}", export.getId());
                return Optional.of(ExportStream.builder()
                        .status(ExportStreamStatusEnum.FAILED)
                        .statusReason(ExportStreamStatusReasonEnum.EXPORT_DATA_UNRETRIEVABLE).build());
            }

            if(export.isStoredLocally() && !export.getCoreDevice().isPresent()) {
                LOG.warn("Unable to find server that created export {}", export.getId());
                return Optional.of(ExportStream.builder()
                        .status(ExportStreamStatusEnum.FAILED)
                        .statusReason(ExportStreamStatusReasonEnum.EXPORT_DATA_UNRETRIEVABLE).build());
            }


            ExportStream.Builder exportStream = ExportStream.builder();
            // A missing extraction status means preparation has not started; that status is
            // returned with no other fields set.
            ExportStreamStatusEnum statusFromDb = export.getStreamExtractionStatus()
                    .orElse(ExportStreamStatusEnum.NEEDS_PREPARATION);
            exportStream.status(statusFromDb);

            if (statusFromDb == ExportStreamStatusEnum.FAILED) {
                exportStream.percentComplete(export.getStreamExtractionPercent().orElse(null))
                        .statusReason(export.getStreamExtractionStatusReason().orElse(null));
            } else if (statusFromDb == ExportStreamStatusEnum.PREPARING) {
                exportStream.percentComplete(export.getStreamExtractionPercent().orElse(null))
                        .remaining(export.getStreamExtractionRemaining().orElse(null));
            } else if (statusFromDb == ExportStreamStatusEnum.READY) {
                // Exports flagged as streaming from the recorder build their clips from the
                // database rows and the recorder URIs. They never go to another core.
                if(export.getStreamExtractionStatusReason().orElse(null)
                        == ExportStreamStatusReasonEnum.EXPORT_STREAM_FROM_RECORDER) {
                    exportStream.clips(ImmutableList.copyOf(buildExportStreamClipsViaRecorder(export)));
                } else {
                    // Here the remote check does not require local storage, so any export created
                    // by another core gets its READY stream from that core when remote access
                    // exists.
                    if (remoteExportAccess.isPresent() && exportIsRemote(export)) {
                        return remoteExportAccess.get().getExportStream(export);
                    }
                    exportStream.clips(ImmutableList.copyOf(buildExportStreamClipsViaMkv(export)));
                }
                // A READY stream always reports 100 percent and 0 remaining, whatever is stored.
                exportStream.percentComplete(100.0).remaining(0);
            }
            return Optional.of(exportStream.build());
        } catch(Exception ex) {
            // Every failure, including the ones from building the clips, is wrapped with a single
            // message.
            throw new Exception("Unable to create ExportStream", ex);
        }
    }

    /**
     * Reuses the export's preparer session if there is one; otherwise creates one. If addSession
     * returns an existing session, one was added concurrently, and that one is used instead.
     * prepare() is then called on whichever session was chosen, and the method always returns true
     * locally.
     */
    public boolean prepareExportStream(ExportInfo export) {
        if(doesExportLiveOnOtherCore(export)) {
            return remoteExportAccess.get().prepareExportStream(export);
        }

        ExportPreparer preparer = sessionManager.getSession(export.getId(), ExportPreparer.class).orElse(null);
        if(preparer == null) {
            preparer = new ExportPreparer(export, productInfo.getDeviceId(), dataStore,
                    exportDirRef.get(), remoteExportAccess, exportPreparerTaskPool, pathIfExportingLocally,
                    recorderManager);
            Optional<VmsSession> existing = sessionManager.addSession(preparer);
            if(existing.isPresent()) {
                preparer = (ExportPreparer) existing.get();
            }
        }
        preparer.prepare();
        return true;
    }

    public boolean haltExportStreamPreparation(ExportInfo export) {
        if (doesExportLiveOnOtherCore(export)) {
            return remoteExportAccess.get().haltExportStreamPreparation(export);
        }
        // Stopping preparation here means removing the session keyed by the export id.
        sessionManager.removeSession(export.getId());
        return true;
    }

    /**
     * Needs a live preparer session with a non-null clip list; otherwise IllegalStateException is
     * thrown. Each clip's position in the list is passed into its stream URI, so clip 0 maps to
     * index 0 for both video and audio.
     */
    private List<ExportStreamClip> buildExportStreamClipsViaMkv(ExportInfo export) {
        ExportPreparer preparer = sessionManager.getSession(export.getId(), ExportPreparer.class)
                .orElseThrow(IllegalStateException::new);
        List<ClipEntry> exportClips = preparer.getClipsList();
        Preconditions.checkState(exportClips != null, "Export is NOT ready for streaming");
        Optional<Host> exportCreator = export.getCoreDevice().map(DeviceInfo::getHost);
        List<ExportStreamClip> clipsList = new ArrayList<>();

        for (int i = 0; i < exportClips.size(); ++i) {
            ClipEntry exportClip = exportClips.get(i);
            clipsList.add(ExportStreamClip.builder()
                    .startTime(exportClip.getStartTime())
                    .endTime(exportClip.getEndTime())
                    .videoDataSourceId(exportClip.getVideoDataSourceId())
                    .videoUrl(getClipStreamUrl(export, i, DataSourceTypeEnum.VIDEO, exportCreator))
                    .audioDataSourceId(exportClip.getAudioDataSourceId().orElse(null))
                    .audioUrl(exportClip.getAudioDataSourceId().isPresent()
                            ? getClipStreamUrl(export, i, DataSourceTypeEnum.AUDIO, exportCreator)
                            : null)
                    .renderType(exportClip.getRenderType())
                    .build());
        }

        return clipsList;
    }

    private URI getClipStreamUrl(ExportInfo export, int idx, DataSourceTypeEnum type, Optional<Host> exportCreator) {
        return exportStreamUriBuilder.buildStreamUri(export.getId(), idx, type, exportCreator);
    }

    /**
     * Builds one stream clip per ExportClipInfo row stored for the export, in the order readAll
     * returns them. Each URL comes from the recorder playback URIs rather than from a preparer
     * session.
     */
    private List<ExportStreamClip> buildExportStreamClipsViaRecorder(ExportInfo export) {
        List<ExportClipInfo> exportClips = dataStore.readAll(ExportClipInfo.class,
                ExportClipInfo.Field.EXPORT.isEqualTo(export));

        List<ExportStreamClip> clipsList = new ArrayList<>();
        exportClips
                .stream()
                .forEach(exportClip -> clipsList.add(ExportStreamClip.builder()
                .startTime(exportClip.getStartTime())
                .endTime(exportClip.getEndTime())
                .videoDataSourceId(exportClip.getDataSource().getId())
                .videoUrl(getClipStreamUrlFromRecorder(exportClip, exportClip.getDataSource(),
                        exportClip.getPlaybackUri()))
                .audioDataSourceId(exportClip.getAudioDataSource().map(ds -> ds.getId()).orElse(null))
                .audioUrl(exportClip.getAudioDataSource()
                        .filter(ds -> exportClip.getAudioPlaybackUri().isPresent())
                        .map(ds -> getClipStreamUrlFromRecorder(exportClip, ds, exportClip.getAudioPlaybackUri().get()))
                        .orElse(null))
                .renderType(RenderTypeEnum.fromValue(exportClip.getDataSource().getRenderType()))
                .build()));

        return clipsList;
    }

    /**
     * Uses the first URI the adapter returns for the data source, clip URI and clip start time. If
     * the adapter returns none, get() throws NoSuchElementException.
     */
    private URI getClipStreamUrlFromRecorder(ExportClipInfo exportClip, DataSourceInfo dataSource, URI clipUri) {
        return clipsUriAdapter.adapt(dataSource, clipUri, exportClip.getStartTime()).findFirst().get();
    }
}
