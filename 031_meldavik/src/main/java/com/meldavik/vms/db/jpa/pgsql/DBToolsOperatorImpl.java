/*
 * Backs up, restores, rebuilds and prunes the product database, and keeps a status value that
 * callers can poll. createBackup dumps the database to a local temporary file, copies it to a
 * local or remote folder taken from the stored backup config, and tracks each run as a backup
 * record that moves from IN_PROGRESS to SUCCESSFUL or FAILED. restoreBackup, rebuildDatabase and
 * reinitializeDatabase are synchronized with one another, and each pauses the data store service
 * through stopTemporarily while the database is dropped or recreated. Restore and rebuild return a
 * Resource that sets the status back to OK when the caller closes it. start relies on cfg and
 * dataStore already being bound.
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
import com.meldavik.vms.serenity.types.DbStatusEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.expressions.Query;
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

@Component
public class DBToolsOperatorImpl implements DBToolsOperator {
    private static final Logger LOG = LoggerFactory.getLogger(DBToolsOperatorImpl.class);
    /**
     * Used by cleanOldDatabaseBackups when the stored keep count is zero or negative.
     */
    private static final int DEFAULT_KEEP_AMOUNT = 10;

    /**
     * getStatus reads this value without taking the lock that the synchronized operations hold, so
     * an atomic holder gives pollers the latest value while a restore or rebuild is running.
     */
    private AtomicReference<DbStatusEnum> status = new AtomicReference<>(DbStatusEnum.OK);
    private DynamicService controller;
    private DbToolsConfig cfg;
    private DbCommands dbControl;
    private DataStore dataStore;
    private final ProductInformation productInfo;

    @Inject
    public DBToolsOperatorImpl(@Named("DataStore") DynamicService controller,
                               ProductInformation productInfo) {
        this.controller = controller;
        this.productInfo = productInfo;
    }

    @Inject
    public void bindToolsConfig(DbToolsConfig cfg) {
        this.cfg = cfg;
        // dbControl is built from the config, so every dump, drop, create and restore uses the
        // settings bound here.
        dbControl = new DbCommands(cfg);

    }

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Activate
    public void start() {
        // Ensure the configuration is set up and pull in existing backups on a non-VxCore VMS
        DbBackupConfigInfo config = ensureDatabaseConfigExists();
        // VxCore skips both the folder import and the cleanup of interrupted runs.
        if (productInfo.getProductType() != ProductInformation.ProductType.VXCORE) {
            pullExistingBackupsIntoDb(config);
            // createBackup stores an IN_PROGRESS record before any work starts, so records still
            // in that state at startup belong to runs that never finished. The import above only
            // inserts SUCCESSFUL records, so it is not affected by this removal.
            dataStore.removeAll(DbBackupInfo.class, DbBackupInfo.Field.STATUS.isEqualTo(BackupStatusEnum.IN_PROGRESS));
        }
    }

    private DbBackupConfigInfo ensureDatabaseConfigExists() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DbBackupConfigInfo config = dataStore.readOne(DbBackupConfigInfo.class).orElse(null);
            // A config row is created only when none exists. Outside VxCore it gets defaults: the
            // configured backup path, an interval of 1, keep 8 and a midnight backup time. On
            // VxCore the row has no path, so getNewBackupLocation returns empty until a path is
            // set.
            if (config == null) {
                DbBackupConfigInfo.Builder builder = DbBackupConfigInfo.builder();
                if (productInfo.getProductType() != ProductInformation.ProductType.VXCORE) {
                    builder.path(cfg.getBackupPath().toAbsolutePath().toString());
                    builder.backupInterval(1);
                    builder.keep(8);
                    builder.backupTime(LocalTime.MIDNIGHT);
                }
                config = dataStore.insert(builder.build());
                // The commit happens only after an insert; when a config already exists, the
                // transaction closes with nothing written.
                tx.commit();
            }
            return config;
        }
    }

    private void pullExistingBackupsIntoDb(DbBackupConfigInfo config) {
        // Without a path there is no folder to scan.
        if (!config.getPath().isPresent()) {
            return;
        }
        LOG.info("Checking for existing backups in {}", config.getPath().orElse(""));
        try (LocalOrRemoteFile backupDir = new LocalOrRemoteFile(
                     config.getPath().get(), null, config.getUsername().orElse(null),
                config.getPassword().map(CryptoUtil::decryptString).orElse(null))) {
            // Only .sql files count as backups, which matches the backupId + ".sql" name that
            // getNewBackupLocation builds.
            List<String> fileNames = backupDir.list().stream().filter(name -> name.endsWith(".sql"))
                    .collect(Collectors.toList());

            // A file counts as already known when some record's PATH equals its absolute path,
            // the same form that is stored for it below.
            for (String fileName : fileNames) {
                Path p = Paths.get(config.getPath().get(), fileName);
                Optional<DbBackupInfo> existingBackup = dataStore.readOne(DbBackupInfo.class,
                        DbBackupInfo.Field.PATH.isEqualTo(p.toAbsolutePath().toString()));
                if (!existingBackup.isPresent()) {
                    try (LocalOrRemoteFile backupFile = backupDir.newRelativeInstance(fileName)) {
                        DbBackupInfo newBackup = DbBackupInfo.builder()
                                .id(UUID.randomUUID().toString())
                                .status(BackupStatusEnum.SUCCESSFUL)
                                .initiated(backupFile.getCreationTime())
                                .completed(backupFile.getCreationTime())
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

    @Override
    public DbBackupInfo createBackup(String backupId) {
        File tempFile = null;
        DbBackupInfo backupInfo = null;
        try {
            backupInfo = DbBackupInfo.builder()
                    .id(backupId)
                    .initiated(DateTime.now())
                    .status(BackupStatusEnum.IN_PROGRESS)
                    .build();
            //Initiate backup record
            dataStore.insert(backupInfo);

            Optional<LocalOrRemoteFile> backupLocationOpt = getNewBackupLocation(backupId);
            if (!backupLocationOpt.isPresent()) {
                throw new RuntimeException("Failed to access backup location");
            }
            try (LocalOrRemoteFile backupLocation = backupLocationOpt.get()) {
                // VxCore may only write a backup to a remote location.
                if (productInfo.getProductType() == ProductInformation.ProductType.VXCORE && backupLocation.isLocal()) {
                    throw new RuntimeException("VxCore cannot backup database to local location");
                }

                //Dump db to local temporary file
                tempFile = File.createTempFile("db_dump-", ".sql");
                if (!dbControl.dumpDb(tempFile.toPath())) {
                    throw new RuntimeException("Failed to dump database");
                }
                LOG.info("Backed up database to {}", tempFile.getAbsolutePath());

                //Copy local file to output location - could be local or remote
                try (OutputStream outputStream = backupLocation.getOutputStream(false)) {
                    long bytesCopied = FileUtils.copyFile(tempFile, outputStream);
                    LOG.info("Copied {} bytes to database backup location", bytesCopied);
                }

                //Update backup record with path and completion time
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    // The record is read again inside a read-write transaction and changed through
                    // setters before the commit; orElseThrow jumps to the FAILED handling if the
                    // record has disappeared.
                    backupInfo = dataStore.readOne(DbBackupInfo.class, DbBackupInfo.Field.ID.isEqualTo(backupId))
                            .orElseThrow(RuntimeException::new);
                    backupInfo.setPath(backupLocation.getPath());
                    backupInfo.setStatus(BackupStatusEnum.SUCCESSFUL);
                    backupInfo.setCompleted(DateTime.now());
                    tx.commit();
                }
            }
        } catch (Exception e) {
            LOG.warn("Failed to perform database backup", e);
            // Marks the record FAILED by its ID for any failure above, including a missing backup
            // location or the VxCore local-path refusal.
            dataStore.update(DbBackupInfo.class,
                    DbBackupInfo.Field.ID.isEqualTo(backupId),
                    DbBackupInfo.Field.STATUS.set(BackupStatusEnum.FAILED));
        }

        // The temporary dump is deleted after both success and failure.
        if (tempFile != null) {
            tempFile.delete();
        }
        return backupInfo;
    }

    private Optional<LocalOrRemoteFile> getNewBackupLocation(String backupId) {
        try {
            // get() throws when no config row exists; the catch below turns that into an empty
            // result.
            DbBackupConfigInfo config = dataStore.readOne(DbBackupConfigInfo.class).get();
            if (!config.getPath().isPresent()) {
                return Optional.empty();
            }
            // For example, a config path of /backups and backupId abc give /backups/abc.sql.
            String path = Paths.get(config.getPath().get(), backupId + ".sql").toString();
            LocalOrRemoteFile file = new LocalOrRemoteFile(path,
                    null,
                    config.getUsername().orElse(null),
                    config.getPassword().map(CryptoUtil::decryptString).orElse(null));
            return Optional.of(file);
        } catch (Exception e) {
            LOG.warn("Failed to get backup location", e);
        }
        return Optional.empty();
    }

    /**
     * Uses the path stored in the record but the credentials from the current config, so a record
     * with no path yields empty.
     */
    public Optional<LocalOrRemoteFile> getBackupLocation(DbBackupInfo dbBackupInfo) {
        try {
            DbBackupConfigInfo config = dataStore.readOne(DbBackupConfigInfo.class).get();
            Optional<String> path = dbBackupInfo.getPath();
            if (!path.isPresent()) {
                return Optional.empty();
            }
            LocalOrRemoteFile file = new LocalOrRemoteFile(path.get(),
                    null,
                    config.getUsername().orElse(null),
                    config.getPassword().map(CryptoUtil::decryptString).orElse(null));
            return Optional.of(file);
        } catch (Exception e) {
            LOG.warn("Failed to get backup location", e);
        }
        return Optional.empty();
    }

    /**
     * Status moves to REBUILDING, then to RECOVERING on success; the caller must close the
     * returned Resource to reach OK. If there is no location or the restore fails, the status ends
     * at FAILED and an exception is thrown.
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
     * A missing file is tolerated, whether the local file is not found or the remote reports
     * FILE_DOES_NOT_EXIST. Any other IOException is rethrown unchecked before the record is
     * removed, so the record stays.
     */
    public void deleteDatabaseBackup(DbBackupInfo dbBackupInfo) {
        Optional<LocalOrRemoteFile> backupLocation = getBackupLocation(dbBackupInfo);
        if (backupLocation.isPresent()) {
            try {
                backupLocation.get().deleteFile();
            } catch (IOException e) {
                if (e instanceof FileNotFoundException) {
                    LOG.debug("Database backup missing when attempting to delete");
                } else if (e instanceof RemoteIOException && ((RemoteIOException)e).getErrorCode() == ErrorCode.FILE_DOES_NOT_EXIST) {
                    LOG.debug("Remote database backup missing when attempting to delete");
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
        dataStore.remove(dbBackupInfo);
    }

    /**
     * Takes a snapshot of this device, the local data storage and all volume groups, drops the
     * database, then reinserts shadow copies linked to one another.
     */
    public synchronized Resource rebuildDatabase() throws DBToolsOperatorException {
        status.set(DbStatusEnum.REBUILDING);
        // Save Database configuration objects we want to restore
        List<VolumeGroupInfo> vgs = Collections.emptyList();
        Optional<DataStorageInfo> recorderOpt = Optional.empty();
        Optional<DeviceInfo> deviceOpt = Optional.empty();
        try {
            deviceOpt = dataStore.getById(DeviceInfo.class, productInfo.getDeviceId());
            recorderOpt = dataStore.readOne(DataStorageInfo.class,
                    DataStorageInfo.Field.LOCAL.isEqualTo(true));

            vgs = dataStore.readAll(VolumeGroupInfo.class);
            LOG.info("Backed up volume groups {}", vgs);
        } catch (Throwable t) {
            LOG.warn("Caught exception trying to back up volume groups", t);
        }

        try (AutoCloseable controlHandle = controller.stopTemporarily()) {
            if (dbControl.dropDb()) {
                status.set(DbStatusEnum.RECOVERING);
                //close this so we can get a new transaction
                controlHandle.close();
                // Restore Database configuration objects after database rebuild
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    DeviceInfo newDev = null;
                    if (deviceOpt.isPresent()) {
                        // The device comes back marked as not commissioned.
                        newDev = dataStore.insert(deviceOpt.get().shadow().setCommissioned(false));
                    }
                    // Storage and volume groups are restored only when the device was restored,
                    // because the storage is linked to that new device.
                    if (recorderOpt.isPresent() && newDev != null) {
                        DataStorageInfo rec = dataStore.insert(recorderOpt.get().shadow());
                        rec.setDevices(Collections.singleton(newDev));
                        newDev.setDataStorage(rec);
                        // Each group is reinserted against the new storage, and its volumes are
                        // reinserted against both the new storage and the new group. The group's
                        // volume set is then replaced with those new rows.
                        for (VolumeGroupInfo vg : vgs) {
                            VolumeGroupInfo insertedVolumeGroup = dataStore.insert(vg.shadow()
                                    .setDataStorage(rec));
                            Set<VolumeInfo> vs = vg.getVolumes();
                            Set<VolumeInfo> insertedVolumes = vs.stream()
                                    .map(v ->  dataStore.insert(v.shadow()
                                            .setDataStorage(rec)
                                            .setVolumeGroup(insertedVolumeGroup)))
                                    .collect(Collectors.toSet());
                            insertedVolumeGroup.setVolumes(insertedVolumes);
                            LOG.info("Inserted {}", insertedVolumeGroup);
                        }
                    }
                    tx.commit();
                }
                return () -> status.set(DbStatusEnum.OK);
            } else {
                LOG.warn("Failed to drop db");
            }
        } catch (Exception e) {
            LOG.warn("Caught exception while trying to restore backed up volume information:", e);
        }
        status.set(DbStatusEnum.FAILED);
        throw new DBToolsOperatorException("Failed to initialize database");
    }

    /**
     * On success the status returns directly to OK. On failure it returns false and leaves the
     * status at REBUILDING rather than FAILED.
     */
    public synchronized boolean reinitializeDatabase() {
        status.set(DbStatusEnum.REBUILDING);
        try (AutoCloseable controlHandle = controller.stopTemporarily()) {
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

    /**
     * Always reports 0.
     */
    public int getStatusProgress() {
        return 0;
    }

    @Override
    public void cleanOldDatabaseBackups() throws IOException {
        DbBackupConfigInfo config = dataStore.readOne(DbBackupConfigInfo.class).get();
        int keepAmount = config.getKeep();
        if (keepAmount <= 0) {
            keepAmount = DEFAULT_KEEP_AMOUNT;
        }

        // Remove any backups not marked as successful
        dataStore.removeAll(DbBackupInfo.class, DbBackupInfo.Field.STATUS.notEqualTo(BackupStatusEnum.SUCCESSFUL));

        // Remove any backup beyond the desired max number of backups
        Query<DbBackupInfo> q = Query.all().orderDesc(DbBackupInfo.Field.INITIATED).skip(keepAmount);
        // Each deletion removes the file and then the record; an unexpected IO error in
        // deleteDatabaseBackup throws and stops the remaining deletions.
        dataStore.readAll(DbBackupInfo.class, q).forEach(this::deleteDatabaseBackup);
    }

    /**
     * Returns true only when createDb and restoreDumpFile both succeed; every exception is logged
     * and gives false.
     */
    private boolean restoreBackupFile(LocalOrRemoteFile file) {
        boolean result = false;
        File tempFile = null;
        try (AutoCloseable controlHandle = controller.stopTemporarily()) {
            // Copy the backup - could be local or remote - to a local temporary file
            tempFile = File.createTempFile("db_dump-", ".sql");
            // The backup is copied locally before the drop, so a read failure leaves the existing
            // database untouched.
            FileUtils.copyInputStreamToFile(file.getInputStream(true), tempFile);
            // Up to five drop attempts, one second apart. createDb is still tried even if every
            // drop attempt fails.
            for (int i = 0; i < 5; i++) {
                if (dbControl.dropDb()) {
                    break;
                }
                SleepUtil.sleepForSeconds(1);
            }
            if (dbControl.createDb()) {
                LOG.debug("Successfully created empty db to restore into");
                result = ((dbControl.restoreDumpFile(tempFile.toPath())));
            }
        } catch (Exception ex) {
            LOG.error("Error occurred while trying to restore from backup", ex);
        } finally {
            // The temporary copy is deleted in finally, whatever the outcome.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return result;
    }
}
