/*
 * Runs database maintenance for an OSGi service: listing, creating, deleting and restoring SQL
 * backup files, dropping and rebuilding the database, and reporting a status. Backups are exposed
 * by random ids that a bidirectional cache maps to files. Ids are assigned when the backup
 * directory is listed, and getBackupFile, restoreBackup and deleteDatabaseBackup can only find ids
 * from such a listing. The destructive operations stop the DatabaseProvider through its
 * ServiceController, run command-line tools via DbCommands, and move the shared status through
 * REBUILDING and RECOVERING. On success restoreBackup and rebuildDatabase return a Resource whose
 * close sets OK; on failure they set FAILED.
 */
package com.meldavik.vms.db.pgsql;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.meldavik.vms.db.api.DBBackupFile;
import com.meldavik.vms.db.api.DBToolsOperator;
import com.meldavik.vms.db.api.DBToolsOperatorException;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DatabaseProvider;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.serenity.types.DbStatusEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.osgi.ServiceController;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, service = DBToolsOperator.class)
public class DBToolsOperatorImpl implements DBToolsOperator {

    private final static Logger LOG = LoggerFactory.getLogger(DBToolsOperatorImpl.class);

    /**
     * Orders backups by modification time, oldest first; cleanOldDatabaseBackups relies on this to
     * delete from the front of the list.
     */
    private final static Comparator<Path> COMPARE_MODIFIED = (p1, p2) -> Long.compare(p1.toFile().lastModified(), p2.toFile().lastModified());

    /**
     * Shared status read by getStatus; it starts at OK and is written only by the synchronized
     * maintenance methods and the Resources they return.
     */
    private AtomicReference<DbStatusEnum> status = new AtomicReference<>(DbStatusEnum.OK);
    /**
     * Maps backup id to file; getId looks paths up through the inverse view, so a path keeps its
     * id across listings until the cache is cleared.
     */
    private BiMap<String, Path> backupCache = HashBiMap.create();
    private ServiceController<DatabaseProvider> controller;
    private ServiceTracker<DataStore> dataStoreRef = new ServiceTracker<>(DataStore.class, this);
    private DbToolsConfig cfg;

    private DbCommands dbControl;

    @Reference(target = "(child=DatabaseProvider)")
    public void bindPGServiceController(ServiceController<DatabaseProvider> controller) {
        this.controller = controller;
    }

    @Reference
    public void bindToolsConfig(DbToolsConfig cfg) {
        this.cfg = cfg;
        // DbCommands is rebuilt from each bound config, so commands run with the settings of the
        // config bound most recently.
        this.dbControl = new DbCommands(cfg);
    }

    @Deactivate
    public void stop() {
        dataStoreRef.close();
    }

    @Override
    public List<DBBackupFile> getAvailableDatabaseBackups() throws IOException {
        // Once more than 100 ids are cached the map is emptied, so every file gets a new id in
        // this listing and ids handed out earlier no longer resolve.
        if (backupCache.size() > 100) {
            backupCache.clear();
        }
        // Files.list is closed by try-with-resources to release the directory handle; it is not
        // recursive and returns every entry in the backup directory.
        try (Stream<Path> files = Files.list(cfg.getBackupPath())) {
            return
                files
                .sorted(COMPARE_MODIFIED)
                .map((p) -> DBBackupFile.builder().id(getId(p)).from(new DateTime(p.toFile().lastModified(), DateTimeZone.UTC)).file(p.toAbsolutePath().toString()).build())
                .collect(Collectors.toList());
        }
    }


    @Override
    public DBBackupFile getBackupFile(String id) throws IOException {

        // Throws IllegalArgumentException if the id did not come from an earlier listing.
        Path p = getDatabaseBackupFile(id);

        return DBBackupFile.builder().id(id).from(new DateTime(p.toFile().lastModified(), DateTimeZone.UTC)).file(p.toAbsolutePath().toString()).build();
    }


    @Override
    public boolean createBackup() {
        Path backup = cfg.getNewBackupFilename();
        // Returns false when pg_dump exits non-zero; the new file gets its id on the next listing.
        return dbControl.dumpDb(backup);
    }

    private String getId(Path p) {
        // A random UUID is created only for a path not yet in the inverse map, so listing twice
        // gives the same id.
        return backupCache.inverse().computeIfAbsent(p, z -> UUID.randomUUID().toString());
    }


    @Override
    public synchronized Resource restoreBackup(String fromId) throws DBToolsOperatorException {
        // The id is resolved before the status changes, so an unknown id throws
        // IllegalArgumentException and leaves the status as it was.
        Path db = getDatabaseBackupFile(fromId);

        status.set(DbStatusEnum.REBUILDING);
        if (restoreBackupFile(db)) {
            status.set(DbStatusEnum.RECOVERING);
            // The caller closes this Resource when its recovery work is done, which moves the
            // status from RECOVERING to OK.
            return () -> {
                status.set(DbStatusEnum.OK);
            };
        }

        LOG.info("DB Restore did not return successfully");
        status.set(DbStatusEnum.FAILED);
        throw new DBToolsOperatorException("Failed to restore database");

    }



    @Override
    public synchronized boolean deleteDatabaseBackup(String from) {
        // Removing the cache entry first means an unknown or already deleted id returns false
        // without touching the disk; the entry is gone even if the file delete then fails.
        Path remove = backupCache.remove(from);
        if (remove != null) {
            return remove.toFile().delete();
        } else {
            return false;
        }
    }

    private static Connection getConnection(DatabaseProvider provider) throws SQLException {
        return DriverManager.getConnection(provider.getConnectionUrl(), provider.getUser() , provider.getPassword());
    }

    @Override
    public synchronized Resource rebuildDatabase() throws DBToolsOperatorException {

        status.set(DbStatusEnum.REBUILDING);
        List<VolumeGroupInfo> vgs = Collections.emptyList();
        // Volume groups are read before the provider is stopped and the database dropped; a read
        // failure leaves the list empty and the rebuild continues without them.
        Optional<DataStore> dataStore = dataStoreRef.get();
        if (dataStore.isPresent()) {
            try {
                vgs = dataStore.get().readAll(VolumeGroupInfo.class);
                LOG.info("Backed up volume groups {}", vgs);
            } catch (Throwable t) {
                LOG.warn("Caught exception trying to back up volume groups", t );
            }

        }
        // The provider stays stopped until rx is closed, either explicitly after the device rows
        // are written back or by try-with-resources on any other exit path.
        try (Resource rx = controller.stopTemporarily(10, TimeUnit.MINUTES) ) {
            DatabaseProvider schemaProvider = controller.getService().get();
            Map<String, String> deviceProps = new HashMap<>();

            try (Connection conn = getConnection(schemaProvider)) {
                try(Statement stmt = conn.createStatement()) {
                    // Only the first locally recorded device row is kept, keyed by column name so
                    // the inserts below read the same names; with no row the map stays empty and
                    // the re-insert is skipped.
                    try (ResultSet rs = stmt.executeQuery("SELECT ip, id, system_id, xcast, video_stream_source FROM device d JOIN device_recorder dr ON d.device_id = dr.device_id WHERE dr.local")) {
                        if (rs.next()) {
                            ResultSetMetaData metaData = rs.getMetaData();
                            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                                deviceProps.put(metaData.getColumnName(i), rs.getString(i));
                            }
                        }

                    }
                }} catch (Exception inner) {
                    // Any failure reading the device row is logged and the rebuild goes on without
                    // it.
                    LOG.warn("Caught exception while backing up information from database", inner);
                }
            // If dropdb fails, control falls through to set FAILED and throw.
            if (dbControl.dropDb()) {
                status.set(DbStatusEnum.RECOVERING);
                // Runs the provider's schema check on the freshly dropped database before the
                // device rows are written back.
                schemaProvider.checkSchema();
                try (Connection conn = getConnection(schemaProvider)) {
                    if (!deviceProps.isEmpty()) {
                        // The recorder is re-created with the fixed device_id 1, and the sequence
                        // is set to 2 so the next id it hands out is 3, clear of 1.
                        try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO device (device_id, id, ip, type) VALUES ( 1, ? , ? , 'RECORDER' );");
                             PreparedStatement stmt2 = conn.prepareStatement("INSERT INTO device_recorder (device_id, system_id, xcast, video_stream_source, retention_limit, local) VALUES ( 1 , ? , ? , ? , 0, 't' );");
                             PreparedStatement stmt3 = conn.prepareStatement("select setval('device_device_id_seq', 2);");


                        ){
                            stmt.setString(1, deviceProps.get("id"));
                            stmt.setString(2, deviceProps.get("ip"));
                            stmt2.setString(1, deviceProps.get("system_id"));
                            stmt2.setString(2, deviceProps.get("xcast"));
                            stmt2.setString(3, deviceProps.get("video_stream_source"));

                            stmt.execute();
                            stmt2.execute();
                            stmt3.execute();
                        }
                    }
                }
                // Restarts the provider here rather than at the end of the try block, so the
                // DataStore can return before the volume groups are re-inserted.
                rx.close();
                // Waits up to 30 seconds for the DataStore; if none appears the volume groups are
                // not restored, yet the rebuild still returns success.
                Optional<DataStore> dataStoreOpt = dataStoreRef.get(30, TimeUnit.SECONDS );
                if (dataStoreOpt.isPresent()) {
                    DataStore ds = dataStoreOpt.get();
                    try (DbTransaction tx = ds.beginReadWriteTransaction()) {

                        vgs.forEach( vg -> {
                            Set<VolumeInfo> vs = vg.getVolumes();
                            // Ids and back-references are nulled so the store assigns new ones:
                            // volumes are inserted first, then the group with those volumes and no
                            // devices, then each volume is pointed back at the new group.
                            Set<VolumeInfo> insertedVolumes = vs.stream().map( v -> ds.insert( v.setVolumeId(null).setVolumeGroup(null)) ).collect(Collectors.toSet());
                            VolumeGroupInfo insertedVolumeGroup = ds.insert(vg.setVolumeGroupId(null).clearVolumes().addVolumes(insertedVolumes).clearDevices());
                            insertedVolumes.stream().forEach( v -> v.setVolumeGroup(insertedVolumeGroup));
                            LOG.info("Inserted {}", insertedVolumeGroup);
                            tx.commit();
                        });
                    }
                }
                return() -> {
                    status.set(DbStatusEnum.OK);
                };
            } else {
                LOG.warn("Failed to drop db");
            }
        } catch (SQLException | InterruptedException inner) {
            LOG.warn("Caught exception while trying to restore backed up volume information:", inner);
        }

        status.set(DbStatusEnum.FAILED);
        throw new DBToolsOperatorException("Failed to initialize database");
    }

    @Override
    public synchronized boolean reinitializeDatabase() {
        status.set(DbStatusEnum.REBUILDING);
        // The provider is stopped for up to 10 minutes while the reinit script runs; closing rx
        // restarts it.
        try (Resource rx = controller.stopTemporarily(10, TimeUnit.MINUTES) ) {
            DatabaseProvider schemaProvider = controller.getService().get();
            // checkSchema runs only after the script exits 0.
            if (dbControl.reinitDatabase()) {
                schemaProvider.checkSchema();
                // When the script fails the status is set to FAILED.
                status.set(DbStatusEnum.OK);
                return true;
            }
            status.set(DbStatusEnum.FAILED);
            return false;

        }
    }

    @Override
    public DbStatusEnum getStatus() {
        return status.get();
    }

    @Override
    public int getStatusProgress() {
        return 0;
    }


    @Override
    public void cleanOldDatabaseBackups() throws IOException {
        List<DBBackupFile> backups = getAvailableDatabaseBackups();
        // Deletes from the oldest end: with 7 backups and 5 to keep, indexes 0 and 1 go; with
        // fewer backups than the number to keep the bound is negative and nothing is deleted.
        for (int i = 0; i < backups.size() - cfg.getNumBackupsToKeep() ; i++){
            deleteDatabaseBackup(backups.get(i).getId());
        }
    }

    private boolean restoreBackupFile(Path db) {
        boolean result = false;
        // The provider is stopped for up to an hour around the drop, create and restore.
        try (Resource rx = controller.stopTemporarily(1, TimeUnit.HOURS)) {
            // dropdb is tried up to 5 times with a one-second pause between tries; createdb is
            // attempted whether or not any drop succeeded.
            for (int i = 0; i < 5; i++) {
                if (dbControl.dropDb()) {
                    break;
                } else {
                    SleepUtil.sleepForSeconds(1);
                }
            }
            if (dbControl.createDb()) {
                LOG.debug("Successfully created empty db to restore into");
                // The result is true only if createdb and the psql restore both exit 0; any
                // exception, including the precondition checks in DbCommands, is logged and gives
                // false.
                result = dbControl.restoreDumpFile(db);
            }
        } catch (Exception ex) {
            LOG.error("Error occurred while trying to restore from backup", ex);
        }
        return result;
    }

    /**
     * Guava's checkArgument throws IllegalArgumentException with this message for an id not in the
     * cache.
     */
    private Path getDatabaseBackupFile(String id) {
        Path path = backupCache.get(id);
        Preconditions.checkArgument(path != null, "Backup specified does not exist");
        return path;
    }
}
