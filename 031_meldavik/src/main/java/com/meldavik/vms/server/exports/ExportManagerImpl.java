/*
 * Runs export jobs for this member of a cluster and gives access to their finished files. `start`
 * resolves the export directory, then sets up two cluster stores: a shared FIFO of pending export
 * ids and a per-member resource store. It then schedules an `ExportConsumeTask` every 5 seconds
 * that reads both stores and the shared `exportDirRef`. Changes to the export fields of
 * `ClusterInfo` trigger `refreshConfig` on this member through a db hook, and on other members
 * through a cluster message. Read, delete and rename go to `remoteExportAccess` when the file sits
 * on another core's local disk, and otherwise to the local or share directory. `start` must run
 * first, because it creates `scheduler`, `pendingExports` and `exportsResourceStore`.
 */
package com.meldavik.vms.server.exports;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.exports.api.ExportsManager;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.exceptional.Transaction;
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
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ExportManagerImpl implements ExportsManager {

    /**
     * Local export directory used only when the `VMSCORE_EXPORTS` variable is unset and no
     * `exports_path` property exists yet; that property is then seeded with this value.
     */
    private static final String DEFAULT_EXPORTS_PATH =
            SystemUtils.getApplicationDataPath().resolve("exports").toString();
    /**
     * The same name serves as the signal thread's topic and as the cluster message topic that both
     * the db hook and the listener use.
     */
    private static final String EXPORTS_CONFIG_REFRESH_TOPIC = "ExportsConfigRefresh";

    private static final Logger LOG = LoggerFactory.getLogger(ExportManagerImpl.class);

    private DataStore dataStore;
    private TaskScheduler scheduler;
    /**
     * Current export directory, replaced on each `refreshConfig`; it holds null when an enabled
     * share resolves to a local path. The consumer task gets this same reference, so it sees
     * refreshes without being rebuilt.
     */
    private AtomicReference<LocalOrRemoteFile> exportDirRef = new AtomicReference<>();
    private EventConsumer eventReporting;
    private Cluster cluster;
    /**
     * Taken from `VMSCORE_EXPORTS` when set, else from the `exports_path` property. It is also the
     * fallback location when an enabled share has no path.
     */
    private String pathIfExportingLocally;
    private ProductInformation productInfo;
    /**
     * Cluster-wide queue of export ids waiting to be consumed; `createNewExport`, the
     * pending-export insurance task and `ExportUpdater` on retry all push into it.
     */
    private FifoStore<String> pendingExports;
    /**
     * Runs `refreshConfig` on its own thread each time it is signalled, so the db hook and the
     * message listener do not block on directory checks.
     */
    private SignalThread refreshConfigThread = new SignalThread(EXPORTS_CONFIG_REFRESH_TOPIC, this::refreshConfig);
    private ClusterDbHook clustedDbHook = new ClusterDbHook();
    private MemberPropertyStore<ExportResources> exportsResourceStore;
    /**
     * Present only when the injector binds it; used to reach files that another core device stored
     * on its own disk.
     */
    private Optional<RemoteExportAccess> remoteExportAccess;

    @Inject
    public ExportManagerImpl(DataStore dataStore,
                             EventManager serenityEventReporting,
                             Cluster cluster,
                             ProductInformation productInfo,
                             Optional<RemoteExportAccess> remoteExportAccess) {

        this.dataStore = dataStore;
        this.eventReporting = serenityEventReporting;
        this.cluster = cluster;
        this.productInfo = productInfo;
        this.remoteExportAccess = remoteExportAccess;
    }

    @Activate
    public void start() throws Exception {
        // Runs before the consumer task is built, because `Paths.get(pathIfExportingLocally)`
        // below needs the path this sets; a null path would throw there.
        refreshConfig();

        scheduler = new TaskScheduler(4, "ExportsManager");

        refreshConfigThread.startAsync();
        pendingExports = cluster.getFifoStore("PendingExportIds", String.class);

        exportsResourceStore = cluster.getMemberPropertyStore("Exports-Resources", ExportResources.class);

        // Only a core publishes its device id and registers the cluster-wide recovery tasks. Other
        // product types recover their own stale rows directly at startup.
        if (productInfo.getProductType() == ProductType.VXCORE) {
            // publish this core's device id to the cluster
            MemberPropertyStore<String> clusterDeviceIdsStore = cluster.getMemberPropertyStore("Exports-CoreDevices", String.class);
            clusterDeviceIdsStore.set(productInfo.getDeviceId());

            // register FailedExportChecker as leader exec
            FailedExportNodeCheckerTask failedExportChecker =
                    new FailedExportNodeCheckerTask(dataStore, clusterDeviceIdsStore, pendingExports);
            // Both tasks run with a 10-minute period. The checker gets the core device store so it
            // can tell which cores are still present in the cluster.
            cluster.scheduleLeaderTask("FailedExportChecker", failedExportChecker, 10, TimeUnit.MINUTES);
            cluster.scheduleLeaderTask("PendingExportInsurance", this::ensureAllPendingExportsAreEnqueued, 10, TimeUnit.MINUTES);
        } else {
            // mark any in-progress exports as pending
            dataStore.update(ExportInfo.class,
                    ExportInfo.Field.STATUS.isEqualTo(ExportStatusEnum.EXPORTING),
                    ExportInfo.Field.STATUS.set(ExportStatusEnum.PENDING),
                    ExportInfo.Field.CORE_DEVICE.set(null));
            ensureAllPendingExportsAreEnqueued();
        }

        // The consumer gets this member's device id and the shared scheduler. It gets
        // `exportDirRef` itself rather than its current value.
        ExportConsumeTask consumerTask = new ExportConsumeTask(dataStore,
                cluster,
                eventReporting,
                Paths.get(pathIfExportingLocally),
                exportDirRef,
                productInfo.getDeviceId(),
                pendingExports,
                exportsResourceStore,
                scheduler);

        // First run is immediate, then every 5 seconds on the 4-thread scheduler.
        scheduler.scheduleAtFixedRate(consumerTask, 0, 5, TimeUnit.SECONDS);

        // Run asynchronously so that startup does not wait on the licensing check.
        ParallelUtil.doAsynchronous(() -> {
            LicensingGuard.checkWithExtremePrejudice(ProductType.VXPRO, ProductType.VXCORE);
        });

        CommandHandlerUtil.registerHandlers(this);
        // The hook and listener are registered last, after everything a refresh or message might
        // touch has been created.
        dataStore.registerDbHook(ClusterInfo.class, clustedDbHook);
        cluster.registerMessageListener(EXPORTS_CONFIG_REFRESH_TOPIC,
                                        String.class,
                                        (message, local) -> signalRefresh(message, local));
    }

    /**
     * Pushes the id of every PENDING row, whether or not it is already queued, so exports that
     * dropped out of the queue get picked up again.
     */
    private void ensureAllPendingExportsAreEnqueued() {
        dataStore.readAll(ExportInfo.class, ExportInfo.Field.STATUS.isEqualTo(ExportStatusEnum.PENDING))
                 .forEach(export -> pendingExports.push(export.getId()));
    }

    private class ClusterDbHook implements DbHook<ClusterInfo> {
        @Override
        public void postUpdate(ClusterInfo original, ClusterInfo modified) {
            // Only changes to the share path, its enabled flag or its credentials trigger a
            // refresh; other `ClusterInfo` updates are ignored.
            if (modified.hasModifiedFields(
                    ClusterInfo.Field.EXPORT_PATH,
                    ClusterInfo.Field.EXPORT_PATH_ENABLED,
                    ClusterInfo.Field.EXPORT_PATH_DOMAIN,
                    ClusterInfo.Field.EXPORT_PATH_USERNAME,
                    ClusterInfo.Field.EXPORT_PATH_PASSWORD)) {

                refreshConfigThread.signal();
                // Other members receive this message with `local` false and refresh through
                // `signalRefresh`.
                cluster.publishMessage(EXPORTS_CONFIG_REFRESH_TOPIC, "Updated");
            }
        }
    }

    private void signalRefresh(String message, boolean local) {
        // local changes are already signalled by the db hook
        if (!local) {
            refreshConfigThread.signal();
        }
    }

    /**
     * Synchronized so that the call from `start` and the signal thread never interleave their
     * writes to `pathIfExportingLocally` and `exportDirRef`.
     */
    public synchronized void refreshConfig() {
        // The environment variable takes precedence over the database. For example, with no
        // variable and no `exports_path` row, the default path is inserted and returned.
        pathIfExportingLocally = Optional.ofNullable(System.getenv("VMSCORE_EXPORTS")).orElseGet(() -> {
            return getOrInitProperty("exports_path", DEFAULT_EXPORTS_PATH);
        });

        LocalOrRemoteFile exportDir = null;
        try {
            // Only a `ClusterInfo` with the share enabled counts; with none, exports go to the
            // local path.
            Optional<ClusterInfo> clusterInfoOpt = dataStore.readOne(ClusterInfo.class,
                    ClusterInfo.Field.EXPORT_PATH_ENABLED.isEqualTo(true));
            if (!clusterInfoOpt.isPresent()) {
                // No network share enabled - export locally
                exportDir = new LocalOrRemoteFile(pathIfExportingLocally);
            } else {
                final ClusterInfo clusterInfo = clusterInfoOpt.get();

                // The stored password is decrypted before use. A missing share path falls back to
                // the local path, which the `isLocal` check below then rejects.
                exportDir = new LocalOrRemoteFile(clusterInfo.getExportPath().orElse(pathIfExportingLocally),
                                                  clusterInfo.getExportPathDomain().orElse(null),
                                                  clusterInfo.getExportPathUsername().orElse(null),
                                                  clusterInfo.getExportPathPassword().map(CryptoUtil::decryptString).orElse(null));

                // An enabled share must be a network location. Rejecting it leaves a null
                // directory, so `validateExportDirectory` reports `STORAGE_UNAVAILABLE`.
                if (exportDir.isLocal()) {
                    LOG.warn("Export dir configured for local path ({}) when it must be a network share", exportDir.getPath());
                    exportDir.close();
                    exportDir = null;
                }
            }


            // `mkdirs` is tried only when the directory is missing. If it fails, that is only
            // logged, and the directory is still published below.
            if (exportDir != null && !exportDir.exists() && !exportDir.mkdirs()) {
                LOG.warn("Export dir {} does not exist and cannot be created", exportDir.getPath());
            }
        } catch (Exception e) {
           LOG.warn("Caught exception testing export directory", e);
        } finally {
            // Runs even after an exception, so the reference always reflects this refresh. The
            // stored instance is then closed; users such as `validateExportDirectory` open their
            // own copy from it.
            exportDirRef.set(exportDir);
            if (exportDir != null) {
                exportDir.close();
            }
        }
    }

    @Override
    public Optional<ExportStatusReasonEnum> validateExportDirectory() {
        if (exportDirRef.get() == null) {
            return Optional.of(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
        }

        // Works on a fresh copy, closed by try-with-resources, so the shared instance stays
        // untouched.
        try (LocalOrRemoteFile exportDir = new LocalOrRemoteFile(exportDirRef.get())) {
            if (!exportDir.exists() && !exportDir.mkdirs()) {
                return Optional.of(ExportStatusReasonEnum.STORAGE_UNAVAILABLE);
            }
        } catch (RemoteIOException e) {
            // Share failures become a specific reason code instead of the generic unavailable one.
            return Optional.of(ExportWriter.mapRemoteIOExceptionToSerenityCode(e));
        }

        return Optional.empty();
    }

    /**
     *
     * @param key Property key
     * @param defaultValue value to seed database
     * @return the existing value for the property, or defaultValue if no such property exists
     */
    private String getOrInitProperty(final String key, final String defaultValue) {
        // Inserts the default on first read, so later calls and other members see the same stored
        // value.
        PropertyInfo prop = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(key)).orElse(null);
        if (prop == null) {
            dataStore.insert(new PropertyInfo(key, defaultValue));
            return defaultValue;
        }
        return prop.getValue();
    }

    @Deactivate
    public void stop() {
        scheduler.shutdownNow();
    }

    @Override
    public void createNewExport(ExportInfo info) {
        // Only the passed object changes here; this method writes nothing to `dataStore`.
        info.setStatus(ExportStatusEnum.PENDING).setReason(null);

        LOG.info("Starting export {}", info.getName().orElse(info.getId()));

        // push to cluster queue
        pendingExports.push(info.getId());
    }

    @Override
    public Optional<InputStream> getExportData(ExportInfo export) throws IOException {
        // Only SUCCESSFUL exports with a path yield a stream; every other case returns empty.
        if (export.getStatus() == ExportStatusEnum.SUCCESSFUL && export.getPath().isPresent()) {
            // A file on another core's local disk cannot be opened here, so the remote accessor
            // serves it.
            if (export.isStoredLocally()
                    && remoteExportAccess.isPresent()
                    && exportIsRemote(export)) {
                return remoteExportAccess.get().getExportData(export);
            }
            // The rollback action closes the file unless `tx.end()` is reached. The file therefore
            // stays open only when a stream is handed to the caller, and a missing file is closed
            // before returning empty.
            try (Transaction<RemoteIOException> tx = Transaction.begin(RemoteIOException.class)) {
                LocalOrRemoteFile exportFile = getFileForExport(export);
                tx.registerRollbackAction(exportFile::close);
                if (exportFile.exists()) {
                    InputStream inputStream = exportFile.getInputStream(true);
                    tx.end();
                    return Optional.of(inputStream);
                }
            } catch (RuntimeException e) {
                throw new IOException(e);
            }
        }
        return Optional.empty();
    }

    /**
     * An export with no core device counts as not remote.
     */
    private boolean exportIsRemote(ExportInfo export) {
        return export.getCoreDevice().isPresent() &&
                !export.getCoreDevice().get().getId().equals(productInfo.getDeviceId());
    }

    @Override
    public boolean deleteExportData(ExportInfo export) {
        try {
            if (!export.getPath().isPresent()) {
                // no export file to delete
                return true;
            } else if (export.isStoredLocally()
                        && remoteExportAccess.isPresent()
                        && exportIsRemote(export)) {
                return remoteExportAccess.get().deleteExportData(export);
            } else {
                try (LocalOrRemoteFile exportFile = getFileForExport(export)) {
                    if (exportFile.exists()) {
                        exportFile.deleteFile();
                    }
                }
            }
        } catch (Exception ex) {
            LOG.warn("Failed to delete export {}", export.getId(), ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean renameExport(ExportInfo export, String newName) {
        if (!export.getPath().isPresent()) {
            // nothing to rename
            return true;
        }
        LocalOrRemoteFile exportDir = exportDirRef.get();
        // Both branches below use this derived file name rather than `newName` itself.
        final String newFileName = ExportWriter.makeFileName(newName);

        if (export.isStoredLocally()
                && remoteExportAccess.isPresent()
                && exportIsRemote(export)) {
            // The path is updated before the remote call, whatever that call returns.
            export.setPath(Paths.get(export.getPath().get()).resolveSibling(newFileName).toString());
            return remoteExportAccess.get().renameExport(export, newFileName);
        } else if (export.isStoredLocally()) {
            try {
                // A local rename always moves the file into `pathIfExportingLocally`, wherever it
                // was before.
                Path newFilePath = Paths.get(pathIfExportingLocally, newFileName);
                Files.move(Paths.get(export.getPath().get()),
                           newFilePath);
                export.setPath(newFilePath.toString());
            } catch (IOException e) {
                LOG.warn("Caught exception trying to update export file", e);
                return false;
            }
        } else {
            try (LocalOrRemoteFile existing = getFileForExport(export)) {
                try (LocalOrRemoteFile newFile = exportDir.newRelativeInstance(newFileName)) {
                    // Renaming to the same path is skipped. A share export stores only the file
                    // name relative to the export directory.
                    if (!newFile.getPath().equals(existing.getPath())) {
                        existing.renameTo(newFile);
                        export.setPath(newFileName);
                    }
                }
            } catch (Exception e) {
                LOG.warn("Caught exception trying to update export file", e);
                return false;
            }

        }

        return true;
    }

    /**
     * Local exports keep a full path; share exports keep a path relative to the current export
     * directory.
     */
    private LocalOrRemoteFile getFileForExport(ExportInfo export) throws RemoteIOException {
        if (export.isStoredLocally()) {
            return new LocalOrRemoteFile(export.getPath().get());
        } else {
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

        // One row per member. Disk free is max minus used percentage, and exports processing is
        // max minus available consumers; for example, 4 max and 1 available gives 3.
        exportsResourceStore.getEntries().forEach(entry -> {
            DeviceInfo member = dataStore.getById(DeviceInfo.class, entry.getKey()).get();

            ExportResources resources = entry.getValue();

            table.addRow(member.getId(),
                         member.getHost(),
                         exportDirRef.get().isLocal() ? (resources.getMaxDiskUsagePercentage() - resources.getUsedDiskSpacePercentage()) : "Shared NAS",
                         resources.getMaxExportConsumers() - resources.getAvailableExportConsumers());
        });

        table.print();
    }
}
