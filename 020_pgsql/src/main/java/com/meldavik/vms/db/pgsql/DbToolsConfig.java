/*
 * Supplies the paths, credentials and limits the backup tools use, and names new backups
 * <database>-<epoch millis>.sql in the backup directory.
 */
package com.meldavik.vms.db.pgsql;

import java.nio.file.Path;

public interface DbToolsConfig {
    Path getBackupPath();

    int getNumBackupsToKeep();

    String getBinPath();

    String getUser();

    String getPassword();

    String getDatabase();

    int getPort();

    default Path getNewBackupFilename() {
        return getBackupPath().resolve(getDatabase()  + "-" + System.currentTimeMillis() + ".sql");
    }
}
