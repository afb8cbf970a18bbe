package com.meldavik.vms.db.api;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.DbStatusEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.DbBackupInfo;

import java.io.IOException;
import java.util.Optional;

/**
 * Backup, restore, rebuild and status operations on the database. Each backup is a DbBackupInfo
 * record in the data store, which names where its file lies, locally or on a share. Restore and
 * rebuild return a Resource for the running task, while reinitialize reports its outcome as a
 * boolean. Status progress is meaningful only while an operation is under way.
 */
@Cardinality(optional = true)
public interface DBToolsOperator {

    /**
     * Creates a backup of the current database under the given id, and records it. A backup that
     * fails is recorded with the FAILED status.
     *
     * @param backupId
     *            The id of the new backup record.
     * @return The record of the backup.
     */
    DbBackupInfo createBackup(String backupId);

    /**
     * Obtains the file of the given backup.
     *
     * @return The backup file, or empty if the backup has no path or its location cannot be reached.
     */
    Optional<LocalOrRemoteFile> getBackupLocation(DbBackupInfo dbBackupInfo);

    /**
     * Attempts to restore the given backup.
     *
     * @return The object representing the restore backup task.
     */
    Resource restoreBackup(DbBackupInfo backup) throws DBToolsOperatorException;

    /**
     * Deletes the file of the given backup, and its record.
     */
    void deleteDatabaseBackup(DbBackupInfo dbBackupInfo);

    /**
     * Attempts to rebuild the database by re-running all patches to create it from scratch.
     *
     * @return The object representing the rebuild database task
     */
    Resource rebuildDatabase() throws DBToolsOperatorException;

    /**
     * Returns the current status of the database.
     *
     * @return The database status
     */
    DbStatusEnum getStatus();

    /**
     * Returns the percentage complete of the current operation the database is performing, if applicable.
     *
     * @return The database status progress if applicable
     */
    int getStatusProgress();

    /**
     * Attempts to reinitialize the Database, including renaming the current database and running all create and patch
     * scripts, as well as updating all the default drivers.
     */
    public boolean reinitializeDatabase();

    /**
     * Attempts to remove old database backup files.
     */
    void cleanOldDatabaseBackups() throws IOException;

}
