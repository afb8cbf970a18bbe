/*
 * Backs up, restores, rebuilds and reinitializes a local database, and tracks a shared status
 * value for these operations. On activation it makes sure a backup config record exists, registers
 * any .sql files already present at the backup location, and drops records still marked
 * IN_PROGRESS. A backup dumps the database to a temporary file, then copies it to "<id>.sql" at
 * the configured location, marking its record SUCCESSFUL or FAILED. A restore imports the backup
 * into a side restore database, then stops the data store service and renames primary to backup
 * and restore to primary, falling back to the old database if the second rename fails. Restore and
 * rebuild return a Resource that sets the status back to OK when closed.
 */
package com.meldavik.vms.db.jpa.pgsql;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DBToolsOperator;
import com.meldavik.vms.db.api.DBToolsOperatorException;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.BackupStatusEnum;
import com.meldavik.vms.serenity.types.DbBackups;
import com.meldavik.vms.serenity.types.DbStatusEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.FileAccessParameters;
import com.meldavik.vms.util.io.FileAccessProbeResult;
import com.meldavik.vms.util.io.FileAccessUtil;
import com.meldavik.vms.util.osgi.DynamicService;
import com.meldavik.vms.util.smb.ErrorCode;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.smb.RemoteIOException;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DbBackupConfigInfo;
import com.meldavik.vms.vxs.db.types.DbBackupInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database administrative operations for working with a local database; it takes the place of the
 * general DBToolsOperatorImpl, restoring through a side database that then takes the live one's name.
 *
 */
@Component(overrides = DBToolsOperatorImpl.class)
public class LocalDBToolsOperatorImpl implements DBToolsOperator {

    private static final Logger LOG = LoggerFactory.getLogger(LocalDBToolsOperatorImpl.class);

    /**
     * Read by getStatus. The synchronized restore, rebuild and reinitialize methods move it
     * through REBUILDING and RECOVERING. It returns to OK only when the Resource they hand back is
     * closed, or directly on a successful reinitialize, and it is set to FAILED when restore or
     * rebuild fail.
     */
    private AtomicReference<DbStatusEnum> status = new AtomicReference<>(DbStatusEnum.OK);

    // Dependencies
    private final DynamicService controller;
    private final DbToolsConfig cfg;
    private final LocalDbCommands dbControl;
    private final DataStore dataStore;
    private final ProductInformation productInfo;

    /**
     * The controller is the service injected under the name "DataStore". It is stopped temporarily
     * while databases are dropped or renamed.
     */
    @Inject
    public LocalDBToolsOperatorImpl(@Named("DataStore") DynamicService controller, ProductInformation productInfo, DbToolsConfig cfg, DataStore dataStore) {
        this.controller = controller;
        this.productInfo = productInfo;
        this.cfg = cfg;
        // LocalDbCommands is built here from the same cfg rather than injected. Every dump, drop,
        // create and rename of a database goes through it.
        this.dbControl = new LocalDbCommands(cfg);
        this.dataStore = dataStore;
    }

    /**
     * Order matters: the config must exist first because pullExistingBackupsIntoDb reads its path.
     * After the scan, every record still marked IN_PROGRESS is deleted, so only finished or failed
     * backups stay listed.
     */
    @Activate
    public void start() {
        DbBackupConfigInfo config = ensureDatabaseConfigExists();
        pullExistingBackupsIntoDb(config);
        dataStore.removeAll(DbBackupInfo.class, DbBackupInfo.Field.STATUS.isEqualTo(BackupStatusEnum.IN_PROGRESS));
    }

    private DbBackupConfigInfo ensureDatabaseConfigExists() {
        // Read-or-create inside one read-write transaction. Commit is called only when a default
        // record was inserted; when one already exists the transaction closes without a commit.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DbBackupConfigInfo config = dataStore.readOne(DbBackupConfigInfo.class).orElse(null);
            if (config == null) {
                DbBackupConfigInfo.Builder dbBackupConfigBuilder = DbBackupConfigInfo.builder();
                // Defaults are the cfg backup path made absolute, interval and keep count from
                // DbBackups.Defaults, and a backup time of midnight.
                dbBackupConfigBuilder.path(cfg.getBackupPath().toAbsolutePath().toString());
                dbBackupConfigBuilder.backupInterval(DbBackups.Defaults.BACKUP_INTERVAL);
                dbBackupConfigBuilder.keep(DbBackups.Defaults.KEEP);
                dbBackupConfigBuilder.backupTime(LocalTime.MIDNIGHT);
                config = dataStore.insert(dbBackupConfigBuilder.build());
                tx.commit();
            }
            return config;
        }
    }

    private void pullExistingBackupsIntoDb(DbBackupConfigInfo config) {
        // With no path configured there is no location to scan, so nothing is registered.
        if (!config.getPath().isPresent()) {
            return;
        }

        LOG.info("Checking for existing backups in {}", config.getPath().orElse(""));

        FileAccessProbeResult probeResult = probeBackupLocation(config);
        try (LocalOrRemoteFile backupDir = probeResult.getReference()) {
            // Only names ending in ".sql" count as backups: "b1.sql" is kept, while "b1.sql.old"
            // is skipped.
            List<String> fileNames = backupDir.list().stream()
                            .filter(name -> name.endsWith(".sql"))
                            .collect(Collectors.toList());
            for (String fileName : fileNames) {
                // A record is matched by a LIKE on the bare file name; a new record is created
                // only when none matches.
                Optional<DbBackupInfo> existingBackup = dataStore
                                .readOne(DbBackupInfo.class, DbBackupInfo.Field.PATH.like(fileName));
                if (!existingBackup.isPresent()) {
                    // The stored path is the configured directory joined with the file name and
                    // made absolute, so "/backups" and "b1.sql" give "/backups/b1.sql".
                    Path p = Paths.get(config.getPath().get(), fileName);
                    try (LocalOrRemoteFile file = backupDir.newRelativeInstance(fileName)) {
                        // Files found on disk have no real start or finish time, so the file's
                        // creation time is used for both. They are assumed SUCCESSFUL and get a
                        // random UUID as id.
                        DbBackupInfo newBackup = DbBackupInfo.builder()
                                        .id(UUID.randomUUID().toString())
                                        .status(BackupStatusEnum.SUCCESSFUL)
                                        .initiated(file.getCreationTime())
                                        .completed(file.getCreationTime())
                                        .path(p.toAbsolutePath().toString())
                                        .build();
                        dataStore.insert(newBackup);
                    } catch (Exception e) {
                        LOG.info("Failed to restore backup: {}", p.toString(), e);
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("Failed to pull in database backups from {}", cfg.getBackupPath());
        }
    }

    /**
     * Precondition: the config path is present, otherwise get() throws. The stored password is
     * decrypted with CryptoUtil before probing, and a missing username or password is passed as
     * null.
     */
    private FileAccessProbeResult probeBackupLocation(DbBackupConfigInfo config) {
        FileAccessParameters params = FileAccessParameters.builder()
                .path(config.getPath().get())
                .username(config.getUsername().orElse(null))
                .password(config.getPassword().map(CryptoUtil::decryptString).orElse(null))
                .build();
        FileAccessProbeResult probeResult = FileAccessUtil.probeAccess(params);
        return probeResult;
    }

    /**
     * First create a temp file, then stream it to the backup location
     */
    @Override
    public DbBackupInfo createBackup(String backupId) {
        // Returns the record rather than throwing: callers learn the outcome from its status,
        // SUCCESSFUL with a path and completion time, or FAILED.
        File tempFile = null;
        DbBackupInfo backupInfo = null;

        // Cleanup of the temp file and the target file is registered on this Transaction as each
        // one is created.
        try (Transaction<RuntimeException> rollback = Transaction.begin()) {
            backupInfo = DbBackupInfo.builder()
                    .id(backupId)
                    .initiated(DateTime.now())
                    .status(BackupStatusEnum.IN_PROGRESS)
                    .build();
            // The IN_PROGRESS record is inserted before any file work, so a later failure has a
            // row to mark FAILED, and start removes it if it is never finished.
            dataStore.insert(backupInfo);

            // The target is named after the backup id, so id "abc" writes "abc.sql" in the
            // configured directory. An empty result means no path is configured or the location
            // could not be reached.
            Optional<LocalOrRemoteFile> backupLocationOpt = getNewBackupLocation(backupId);
            if (!backupLocationOpt.isPresent()) {
                throw new RuntimeException("Failed to access backup location");
            }

            try (LocalOrRemoteFile backupLocation = backupLocationOpt.get()) {
                // Get a temp file
                tempFile = File.createTempFile("db_dump-", ".sql");
                // Registered right after creation, so the temp file is removed if a later step
                // fails.
                rollback.registerRollbackAction(tempFile::delete);

                // Dump the database to the temp file
                if (!dbControl.dumpDb(tempFile.toPath())) {
                    throw new RuntimeException("Failed to dump database");
                }

                // Make sure the backup database info still exists in the database
                // (no one thought to delete it while dumping the DB)
                dataStore.readOne(DbBackupInfo.class, backupInfo.identity()).orElseThrow(RuntimeException::new);
                LOG.info("Backed up database to {}", tempFile.getAbsolutePath());

                // Deleting the target is registered only after a successful dump and a check that
                // the record still exists. Failures before this point leave any file at the target
                // untouched.
                rollback.registerRollbackAction(backupLocation::deleteFile);

                // Copy from temp file to backup location
                try (OutputStream outputStream = backupLocation.getOutputStream(false)) {
                    long bytesCopied = FileUtils.copyFile(tempFile, outputStream);
                    LOG.info("Copied {} bytes to database backup location", bytesCopied);
                    // The temp file is removed as soon as the copy finishes; the earlier rollback
                    // action covers failures before this point.
                    tempFile.delete();
                }

                // The record is read again inside a read-write transaction. Its path, status and
                // completion time are set on that copy and committed with tx.
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    // Update the database entry to reflect the success
                    backupInfo = dataStore.readOne(DbBackupInfo.class, backupInfo.identity()).orElseThrow
                            (RuntimeException::new);
                    backupInfo.setPath(backupLocation.getPath());
                    backupInfo.setStatus(BackupStatusEnum.SUCCESSFUL);
                    backupInfo.setCompleted(DateTime.now());
                    tx.commit();
                }
                // Reached only after the SUCCESSFUL record is committed; any exception before this
                // leaves the transaction unfinished.
                rollback.end();
            }
        } catch (Exception e) {
            LOG.warn("Failed to perform database backup", e);
            // Any failure marks both the stored row and the returned object FAILED. The exception
            // is logged, not rethrown.
            dataStore.update(DbBackupInfo.class, backupInfo.identity(),
                    DbBackupInfo.Field.STATUS.set(BackupStatusEnum.FAILED));
            backupInfo.setStatus(BackupStatusEnum.FAILED);
        }

        return backupInfo;
    }

    /**
     * Returns empty when no path is configured or on any exception, including a missing config
     * record from get().
     */
    private Optional<LocalOrRemoteFile> getNewBackupLocation(String backupId) {
        try {
            DbBackupConfigInfo config = dataStore.readOne(DbBackupConfigInfo.class).get();
            if (!config.getPath().isPresent()) {
                return Optional.empty();
            }
            return Optional.of(probeBackupLocation(config).getReference()
                    .newRelativeInstance(backupId + ".sql"));
        } catch (Exception e) {
            LOG.warn("Failed to get backup location", e);
            return Optional.empty();
        }
    }

    /**
     * Resolves the record's own stored path with newInstance, using the credentials from the
     * current config. A record whose backup never succeeded has no path set, so it yields empty.
     */
    public Optional<LocalOrRemoteFile> getBackupLocation(DbBackupInfo dbBackupInfo) {
        try {
            DbBackupConfigInfo config = dataStore.readOne(DbBackupConfigInfo.class).get();
            Optional<String> path = dbBackupInfo.getPath();
            if (!path.isPresent()) {
                return Optional.empty();
            }
            return Optional.of(probeBackupLocation(config).getReference().newInstance(path.get()));
        } catch (Exception e) {
            LOG.warn("Failed to get backup location", e);
            return Optional.empty();
        }
    }

    /**
     * Status goes to REBUILDING while the file is restored and RECOVERING once it succeeds; the
     * returned Resource sets OK when closed. A missing file or a failed restore sets FAILED and
     * throws.
     */
    public synchronized Resource restoreBackup(DbBackupInfo backup) throws DBToolsOperatorException {
        Optional<LocalOrRemoteFile> backupFile = getBackupLocation(backup);
        if (backupFile.isPresent()) {
            status.set(DbStatusEnum.REBUILDING);
            if (restoreBackupFile(backupFile.get())) {
                status.set(DbStatusEnum.RECOVERING);
                return () -> status.set(DbStatusEnum.OK);
            } else {
                LOG.info("DB Restore did not return successfully");
            }
        }
        status.set(DbStatusEnum.FAILED);
        throw new DBToolsOperatorException("Failed to restore database");
    }

    /**
     * A file already missing, locally or remotely, is only logged at debug and the record is still
     * removed. Any other IOException is rethrown before the record is removed, so the record
     * stays. When no location resolves, only the record is removed.
     */
    public void deleteDatabaseBackup(DbBackupInfo dbBackupInfo) {
        Optional<LocalOrRemoteFile> backupLocation = getBackupLocation(dbBackupInfo);

        if (backupLocation.isPresent()) {
            try (LocalOrRemoteFile loc = backupLocation.get()) {
                loc.deleteFile();
            } catch (IOException e) {
                // Checks if IOException is due to file not found when deleting
                // If so, we will not log an error, as the file is missing anyway
                if (e instanceof FileNotFoundException) {
                    LOG.debug("Database backup missing when attempting to delete");
                } else if (e instanceof RemoteIOException &&
                           ((RemoteIOException) e).getErrorCode() == ErrorCode.FILE_DOES_NOT_EXIST) {
                    LOG.debug("Remote database backup missing when attempting to delete");
                } else {
                    LOG.error("Failed to delete database backup due to {}. " +
                              "Throwing Runtime Exception.", e.getCause());
                    throw new RuntimeException(e);
                }
            }
        }
        dataStore.remove(dbBackupInfo);
    }

    /**
     * Captures the device, the local data storage and all volume groups before the drop, so they
     * can be inserted again afterwards. A failure while reading them is logged and the rebuild
     * goes on with whatever was captured.
     */
    public synchronized Resource rebuildDatabase() throws DBToolsOperatorException {
        status.set(DbStatusEnum.REBUILDING);
        List<VolumeGroupInfo> vgs = Collections.emptyList();
        Optional<DataStorageInfo> recorderOpt = Optional.empty();
        Optional<DeviceInfo> deviceOpt = Optional.empty();
        try {
            deviceOpt = dataStore.getById(DeviceInfo.class, productInfo.getDeviceId());
            recorderOpt = dataStore
                            .readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true));
            vgs = dataStore.readAll(VolumeGroupInfo.class);
            LOG.info("Backed up volume groups {}", vgs);
        } catch (Throwable t) {
            LOG.warn("Caught exception trying to back up volume groups", t);
        }
        try {
            // The data store service stays stopped while the database is dropped.
            try (@SuppressWarnings("unused") AutoCloseable rx = controller.stopTemporarily()) {
                if (dbControl.dropDb()) {
                    status.set(DbStatusEnum.RECOVERING);

                    // Closed explicitly before re-inserting, so the service runs again for the
                    // transaction below.
                    rx.close();

                    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                        DeviceInfo newDev = null;
                        if (deviceOpt.isPresent()) {
                            // The device comes back as a shadow copy marked not commissioned.
                            newDev = dataStore.insert(deviceOpt.get().shadow().setCommissioned(false));
                        }
                        // Storage and volumes are restored only when both the device and the local
                        // storage were captured; otherwise only the device is inserted. Device and
                        // storage are then linked in both directions.
                        if (recorderOpt.isPresent() && newDev != null) {
                            DataStorageInfo rec = dataStore.insert(recorderOpt.get().shadow());
                            rec.setDevices(Collections.singleton(newDev));
                            newDev.setDataStorage(rec);
                            // Each group is re-inserted pointing at the new storage. Its volumes
                            // are re-inserted pointing at the new storage and group, and the
                            // group's volume set is replaced with the inserted copies.
                            for (VolumeGroupInfo vg : vgs) {
                                VolumeGroupInfo insertedVolumeGroup = dataStore
                                                .insert(vg.shadow().setDataStorage(rec));
                                Set<VolumeInfo> vs = vg.getVolumes();
                                Set<VolumeInfo> insertedVolumes = vs.stream().map(v -> dataStore.insert(
                                        v.shadow().setDataStorage(rec).setVolumeGroup(insertedVolumeGroup))).collect(
                                                Collectors.toSet());
                                insertedVolumeGroup.setVolumes(insertedVolumes);
                                LOG.info("Inserted {}", insertedVolumeGroup);
                            }
                        }

                        tx.commit();
                    }

                    // Status stays RECOVERING until the caller closes this Resource.
                    return () -> status.set(DbStatusEnum.OK);
                } else {
                    LOG.warn("Failed to drop db");
                }
            }
        } catch (Exception e) {
            LOG.warn("Caught exception while trying to restore backed up volume information:", e);
        }

        // Reached when the drop fails or any step throws; sets FAILED and throws.
        status.set(DbStatusEnum.FAILED);
        throw new DBToolsOperatorException("Failed to initialize database");
    }

    /**
     * Returns true and sets OK only when reinitDatabase succeeds with the service stopped.
     * Otherwise it returns false and the status stays REBUILDING.
     */
    public synchronized boolean reinitializeDatabase() {
        status.set(DbStatusEnum.REBUILDING);

        try (@SuppressWarnings("unused") AutoCloseable rx = controller.stopTemporarily()) {
            if (dbControl.reinitDatabase()) {
                status.set(DbStatusEnum.OK);
                return true;
            }
        } catch (Exception ex) {
            LOG.warn("Reinit failed", ex);
        }

        return false;
    }

    public DbStatusEnum getStatus() {
        return status.get();
    }

    public int getStatusProgress() {
        return 0;
    }

    @Override
    public void cleanOldDatabaseBackups() throws IOException {
        // Get the max allowable keep count
        DbBackupConfigInfo config = dataStore.readOne(DbBackupConfigInfo.class).get();
        // The config record is read with get(), so a missing record throws here.
        int keepAmount = config.getKeep();

        // Check for a reasonable keep amount, else use default
        if (keepAmount <= 0) {
            // A keep count of zero or less falls back to the default.
            keepAmount = DbBackups.Defaults.KEEP;
        }

        List<DbBackupInfo> backups = dataStore.readAll(DbBackupInfo.class);
        // For example, 7 records with a keep count of 5 means 2 must go; zero or negative means
        // nothing is removed.
        int numberToRemove = backups.size() - keepAmount;

        // Purge failed backups first, then the oldest remaining ones
        if (numberToRemove > 0) {
            // FAILED records go first, oldest initiated first, limited to the count. Only their
            // records are removed, with no file deletion, and the count drops by the number
            // removed: with 2 to remove and 1 failed record, 1 remains for the next step.
            List<DbBackupInfo> failedBackupsToRemove = backups.stream()
                    .filter(backup -> backup.getStatus() == BackupStatusEnum.FAILED)
                    .sorted(Comparator.comparing(DbBackupInfo::getInitiated))
                    .limit(numberToRemove)
                    .collect(Collectors.toList());
            failedBackupsToRemove.forEach(dataStore::remove);

            numberToRemove -= failedBackupsToRemove.size();
        }

        if (numberToRemove > 0) {
            // The remaining count is taken from non-failed records, oldest first.
            // deleteDatabaseBackup removes both file and record. Errors are logged per backup, so
            // the others are still processed.
            backups.stream()
                    .filter(backup -> backup.getStatus() != BackupStatusEnum.FAILED)
                    .sorted(Comparator.comparing(DbBackupInfo::getInitiated))
                    .limit(numberToRemove)
                    .forEach(dbBackupInfo -> {
                        try {
                            deleteDatabaseBackup(dbBackupInfo);
                            LOG.debug("Successfully deleted database backup at {}", dbBackupInfo.getPath());
                        } catch (Exception e) {
                            LOG.error("Error: {} caught while deleting database backup at {}.", e.getMessage(),
                                    dbBackupInfo.getPath());
                        }
                    });
        }
    }

    /**
     * Attempts to restore the database from the given backup file.
     */
    private boolean restoreBackupFile(LocalOrRemoteFile file) {
        // Restore from the given file
        // First, create the restore DB
        // Next, copy the file to a temporary location
        // Import the temporary file
        // Stop the controller
        // Move the current database to the backup database
        // Move the newly imported database to the primary position
        // Start the controller
        // Drop the backup database which is no longer in use

        File tempFile = null;
        try {
            // Any restore database left over from an earlier attempt is dropped before a fresh one
            // is created.
            dbControl.dropRestoreDb();
            if (!dbControl.createRestoreDb()) {
                LOG.error("Couldn't create the restore DB");
                return false;
            }
            // The backup, local or remote, is copied to a local temp file because the import reads
            // from a local path.
            tempFile = File.createTempFile("db_dump-", ".sql");
            FileUtils.copyInputStreamToFile(file.getInputStream(true), tempFile);
            boolean importResult = dbControl.restoreFromDumpFile(tempFile.toPath());
            if (!importResult) {
                LOG.error("Error occurred while trying to restore from backup: failed to import ");
                return false;
            }

            // We don't want to restart in the middle of this
            boolean successfullyRenamedPrimary = false;
            int i = 0;
            // The backup database is dropped first so its name is free for the primary to be
            // renamed into.
            dbControl.dropBackupDb();
            // The service stays stopped during both renames and starts again when rx closes at the
            // end of this block.
            try (@SuppressWarnings("unused") AutoCloseable rx = controller.stopTemporarily()) {
                // Up to 5 attempts with a one-second sleep after each failure; success on the
                // third attempt costs two seconds.
                while (!successfullyRenamedPrimary && i++ < 5) {
                    successfullyRenamedPrimary = dbControl.renamePrimaryDbToBackupDb();
                    if (!successfullyRenamedPrimary) {
                        SleepUtil.sleepForSeconds(1);
                    }
                }
                if (!successfullyRenamedPrimary) {
                    LOG.error(
                            "Error occurred while trying to restore from backup: failed to rename primary to backup");
                    return false;
                }

                boolean successfullyRenamedRestore = false;
                i = 0;
                // Up to 5 attempts, run back to back with no sleep between them.
                while (!successfullyRenamedRestore && i++ < 5) {
                    successfullyRenamedRestore = dbControl.renameRestoreDbToPrimaryDb();
                }
                if (!successfullyRenamedRestore) {
                    LOG.error(
                            "Error occurred while trying to restore from backup: failed to rename restore to primary");
                    // The primary is already renamed to backup at this point, so renaming it back
                    // is the only way to put the old database in place again.
                    if (!dbControl.renameBackupDbToPrimaryDb()) {
                        LOG.error(
                                "FATAL: Could not restore backed up DB. Database is corrupted. Contact Support");
                    }

                    return false;
                }
            }

            // Runs after the service is back; it drops the old database, which now carries the
            // backup name.
            dbControl.dropBackupDb();

            return true;
        } catch (Exception ex) {
            LOG.error("Error occurred while trying to restore from backup", ex);
        } finally {
            // Runs on every exit once the temp file exists, including the early returns.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return false;
    }
}
