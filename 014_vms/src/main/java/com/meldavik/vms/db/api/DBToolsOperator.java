package com.meldavik.vms.db.api;

import com.meldavik.vms.serenity.types.DbStatusEnum;
import com.meldavik.vms.util.Resource;

import java.io.IOException;
import java.util.List;

/**
 * Backup, restore, rebuild and status operations on the database. Backups are addressed by a path
 * string; for file-system backups that string is the backup file's pathname. Restore and rebuild
 * return a Resource for the running task, while delete, create and reinitialize report their
 * outcome as a boolean. Status progress is meaningful only while an operation is under way.
 */
public interface DBToolsOperator {

    /**
     * Obtains the list of available database backups.
     * 
     * @return List of backups available.
     */
    List<DBBackupFile> getAvailableDatabaseBackups() throws IOException;

    /**
     * Attempts to restore the backup having provided path. If the nature of the backup is a file system backup, therefore
     * the path param will correspond to the pathname of the backup file.
     * 
     * @param path
     *            Path or unique identifier of the backup file to restore.
     * @return The object representing the restore backup task.
     */
    Resource restoreBackup(String path) throws DBToolsOperatorException;

    /**
     * Attempts to delete the backup having provided path. If the nature of the backup is a file system backup, therefore
     * the path param will correspond to the pathname of the backup file.
     * 
     * @param path
     *            Path or unique identifier of the backup file to delete.
     * @return Whether the backup was deleted or not.
     */
    boolean deleteDatabaseBackup(String path);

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
     * Obtains the backup file corresponding to the provided path. If the nature of the backup is a file system backup,
     * therefore the path param will correspond to the pathname of the backup file.
     * 
     * @return Backup file.
     */
    DBBackupFile getBackupFile(String path) throws IOException;

    /**
     * Attempts to create a backup of the current database.
     *
     * @return Whether the backup was created or not.
     */
    boolean createBackup() throws DBToolsOperatorException;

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
