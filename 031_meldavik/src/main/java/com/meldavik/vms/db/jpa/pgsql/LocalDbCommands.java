package com.meldavik.vms.db.jpa.pgsql;

import java.nio.file.Path;
import java.sql.SQLException;

import org.postgresql.core.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database commands of a server on this machine, with the two side databases a restore goes through: the backup
 * is imported into "[database]_restore", the live database is renamed to "[database]_backup" and the restored one
 * takes its name.
 */
public class LocalDbCommands extends DbCommands {
    private static final Logger LOG = LoggerFactory.getLogger(LocalDbCommands.class);

    /**
     * Creating, dropping and renaming databases needs the superuser.
     */
    private static final String SUPERUSER = "postgres";

    private final DbToolsConfig cfg;

    public LocalDbCommands(DbToolsConfig cfg) {
        super(cfg);
        this.cfg = cfg;
    }

    private String restoreDb() {
        return cfg.getDatabase() + "_restore";
    }

    private String backupDb() {
        return cfg.getDatabase() + "_backup";
    }

    public boolean dropRestoreDb() {
        return dropDb(restoreDb());
    }

    public boolean dropBackupDb() {
        return dropDb(backupDb());
    }

    public boolean createRestoreDb() {
        LOG.debug("Creating restore db");
        return invoke(cfg.getBinPath() + "createdb",
                "-U", SUPERUSER,
                "-O", cfg.getUser(),
                "-p", cfg.getPort(),
                restoreDb());
    }

    /**
     * Replays a plain SQL dump into the restore database; the first failing statement fails the import.
     */
    public boolean restoreFromDumpFile(Path dumpFile) {
        LOG.debug("Importing {} into the restore db", dumpFile);
        return invoke(cfg.getBinPath() + "psql",
                "-U", SUPERUSER,
                "-p", cfg.getPort(),
                "-d", restoreDb(),
                "-v", "ON_ERROR_STOP=1",
                "-f", dumpFile);
    }

    public boolean renamePrimaryDbToBackupDb() {
        return renameDb(cfg.getDatabase(), backupDb());
    }

    public boolean renameRestoreDbToPrimaryDb() {
        return renameDb(restoreDb(), cfg.getDatabase());
    }

    public boolean renameBackupDbToPrimaryDb() {
        return renameDb(backupDb(), cfg.getDatabase());
    }

    private boolean dropDb(String database) {
        LOG.debug("Dropping db {}", database);
        return invoke(cfg.getBinPath() + "dropdb",
                "--if-exists",
                "-U", SUPERUSER,
                "-p", cfg.getPort(),
                database);
    }

    /**
     * Fails while anyone is connected to the database being renamed.
     */
    private boolean renameDb(String from, String to) {
        LOG.debug("Renaming db {} to {}", from, to);
        final String rename;
        try {
            // Database names can't be bound as parameters, so they go in as quoted identifiers.
            rename = String.format("ALTER DATABASE %s RENAME TO %s",
                    Utils.escapeIdentifier(null, from), Utils.escapeIdentifier(null, to));
        } catch (SQLException ex) {
            LOG.warn("Invalid database name", ex);
            return false;
        }
        return invoke(cfg.getBinPath() + "psql",
                "-U", SUPERUSER,
                "-p", cfg.getPort(),
                "-d", "postgres",
                "-v", "ON_ERROR_STOP=1",
                "-c", rename);
    }
}
