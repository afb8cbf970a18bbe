/*
 * Connects the application to PostgreSQL and also acts as the DbToolsConfig that DbCommands reads.
 * start loads the configuration, builds JDBC URLs for the application database and for template1,
 * waits up to five minutes for the server, then schedules a corruption check, registers command
 * handlers and resolves the backup and tool directories. checkSchema creates the role, database
 * and schema when missing, and checkException sets a corruption flag that the scheduled task keeps
 * reporting. withDatabase builds a second, separately started provider for another database name.
 */
package com.meldavik.vms.db.jpa.pgsql;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DatabaseProvider;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.tasks.TaskScheduler;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import org.apache.commons.lang3.SystemUtils;
import org.postgresql.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database provider for postgres.
 *
 */
@Component
public class PGDatabaseProvider implements DatabaseProvider, DbToolsConfig {
    public static final String CONFIG_NAME = "com.meldavik.vms.db.pgsql.PGDatabaseProvider";
    private static final String DRIVER_CLASS_NAME = Driver.class.getName();
    private static final Logger LOG = LoggerFactory.getLogger(PGDatabaseProvider.class);
    private static final Path DEFAULT_WINDOWS_BACKUP_PATH = Paths.get("D:/DatabaseBackup");

    private PgsqlDbConfig conf;
    private TaskScheduler executor;

    private Path backupPath = Paths.get("DatabaseBackup");
    /**
     * Empty means the tools are looked up on the executable search path; on Windows start may
     * replace it with a bundled pgsql/bin/ directory.
     */
    private String binPath = "";

    // The user name is always lower case as PG automatically converts it into lower case;
    // this is important for comparison operations
    private String user;
    private String password;
    private String connectionUrl;
    private String templateConnUrl;
    private String database;

    /**
     * Set by checkException, cleared by start, and read by the scheduled task.
     */
    private boolean corruptionDetected;
    private Driver driver;
    private SchemaProvider schema;

    @Inject
    public void bindSchemaProvider(@Named("pgsql") SchemaProvider schema) {
        // Throws IllegalStateException unless the persistence unit name contains "pgsql".
        Preconditions.checkState(schema.getPersistenceUnitName().contains("pgsql"));
        this.schema = schema;
    }

    @Activate
    public void start() throws Exception {
        start(ConfigUtil.readConfig(CONFIG_NAME, PgsqlDbConfig.class, PgsqlDbConfig.builder().build()));
    }

    public PGDatabaseProvider withDatabase(String databaseName) throws Exception {
        // The copy shares the schema provider and every setting except the database name; starting
        // it repeats the full startup, including the wait, its own scheduler and handler
        // registration.
        PGDatabaseProvider copy = new PGDatabaseProvider();
        copy.bindSchemaProvider(schema);
        PgsqlDbConfig confCopy = PgsqlDbConfig.builder(conf)
                .database(databaseName)
                .build();
        copy.start(confCopy);
        return copy;
    }

    private synchronized void start(PgsqlDbConfig conf) throws Exception {
        this.conf = conf;

        database = conf.getDatabase();

        int port = conf.getPort();
        String host = conf.getHost();
        connectionUrl = String.format("jdbc:postgresql://%s:%d/%s", host, port, database);
        templateConnUrl = String.format("jdbc:postgresql://%s:%d/template1", host, port);
        user = conf.getUser().toLowerCase();
        password = conf.getPassword();
        corruptionDetected = false;

        Class.forName(DRIVER_CLASS_NAME);

        LOG.info("PGDataStore started");

        Timer startupTimer = Timer.createStarted(5, TimeUnit.MINUTES);
        // Polls every 5 seconds for at most 5 minutes, ending early once isOnline returns true.
        while(!startupTimer.hasExpired() && !isOnline()) {
            LOG.warn("Postgres is not available... waiting until it is [{} remaining]",
                    AutoScale.duration(startupTimer.remaining()));
            SleepUtil.sleepForSeconds(5);
        }

        // Staying offline only raises a fault; startup continues regardless.
        if (!isOnline()) {
            FaultUtil.reportFault(this, "DatabaseOffline",
                    "Failed to connect to postgresql");
        }

        executor = new TaskScheduler(1, "PGServiceController Master");
        // First check after 5 minutes, then every 60 minutes, on a single worker thread.
        executor.scheduleTaskAtFixedRate(new CorruptionNoticeTask(), 5, 60, TimeUnit.MINUTES);

        CommandHandlerUtil.registerHandlers(this);

        // A configured backup path wins and is created; otherwise Windows uses D:/DatabaseBackup
        // if it exists or can be created; otherwise the relative DatabaseBackup default stays.
        String dbPath = (String)conf.getBackupPath()
                .orElse(null);
        if (dbPath != null) {
            this.backupPath = Paths.get(dbPath);
            backupPath.toFile().mkdirs();
        } else if (SystemUtils.IS_OS_WINDOWS
                && (DEFAULT_WINDOWS_BACKUP_PATH.toFile().exists() || DEFAULT_WINDOWS_BACKUP_PATH.toFile().mkdirs())) {
            // On Windows, default to putting Postgres backups on the D drive.
            backupPath = DEFAULT_WINDOWS_BACKUP_PATH;
        }

        if (!backupPath.toFile().exists()) {
            if (!backupPath.toFile().mkdirs()) {
                LOG.warn("Failed to create backup path {}", backupPath);
            }
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            // A working directory of C:\app\bin looks for C:\app\pgsql, giving a bin path of
            // C:\app\pgsql\bin/.
            Path psqlDir = Paths.get(System.getProperty("user.dir")).resolveSibling("pgsql");
            if (psqlDir.toFile().exists()) {
                binPath = psqlDir.resolve("bin").toString() + "/";
                LOG.info("Resolved bin path to {}", binPath);
            }
        }
    }

    private class CorruptionNoticeTask extends AbstractTask {
        protected void runTask() {
            // Reports again on every run while the flag stays set, so unresolved corruption is
            // raised once an hour.
            if(isCorrupted()) {
                FaultUtil.reportFault(this, "DatabaseCorruption",
                        "Database appears to be corrupted");
            }
        }
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void checkException(Throwable t) {
        // The flag limits this to the first detection since start; later matches are left to the
        // hourly task.
        if(PgUtils.doesExceptionIndicateCorruption(t) && !corruptionDetected) {
            corruptionDetected = true;
            LOG.warn("Database corrupted!!");
            FaultUtil.reportFault(this, "DatabaseCorruption",
                    "Database appears to be corrupted");
        }
    }

    public void checkSchema() {
        // Runs as the postgres superuser against template1 because the application role and
        // database may not exist yet; a failure is only logged and the schema step still runs.
        try (Connection c = DriverManager.getConnection(templateConnUrl , "postgres", getPassword())) {
            PgUtils.createRoleIfNotExists(c, getUser(), getPassword(), false);
            PgUtils.createDbIfNotExists(c, getDatabase(), getUser() );
        } catch (SQLException e) {
            LOG.warn("Failed to check database", e);
        }
        // Failures are checked for corruption and rethrown, unchecked ones unchanged and checked
        // ones wrapped in IllegalStateException.
        try (Connection conn =  getConnection()){
            PgUtils.createOrUpdateSchema(conn, schema);
        } catch (Exception ex) {
            checkException(ex);
            Throwables.throwIfUnchecked(ex);
            throw new IllegalStateException("Failed to check schema", ex);
        }
    }

    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(
                getConnectionUrl(), getUser(), getPassword());
    }

    public boolean isCorrupted() {
        return corruptionDetected;
    }

    public SchemaProvider getSchemaProvider() {
        return schema;
    }

    /**
     * Counts the server as online when either the application login or a superuser login to
     * template1 answers SELECT 1, so it is online even before checkSchema creates the application
     * role or database.
     */
    public boolean isOnline() {
        try (Connection conn =  getConnection()){
            try(Statement stmt = conn.createStatement()) {
                return stmt.execute("SELECT 1;");
            }
        } catch (Exception ex) {
            // if we failed to connect to our instance, try connecting to postgres directly
            try(Connection conn = DriverManager.getConnection(templateConnUrl, "postgres", password);
                    Statement stmt = conn.createStatement()) {
                return stmt.execute("SELECT 1;");
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Deactivate
    public void stop() {
        // Stops the scheduled corruption checks created in start.
        executor.shutdownNow();
    }

    @Override
    public Path getBackupPath() {
        return backupPath;
    }

    @Override
    public String getBinPath() {
        return binPath;
    }

    @Override
    public String getDatabase() {
        // Read from the configuration, which holds the same value as the database field after
        // start.
        return conf.getDatabase();
    }

    @Override
    public int getPort() {
        return conf.getPort();
    }

    @Override
    public String getDataPath() {
        // Throws UnsupportedOperationException when no data directory is configured, which
        // DbCommands methods using pg_ctl or configuration files then pass on.
        return conf.getDataPath()
                .orElseThrow(UnsupportedOperationException::new);
    }

    @Override
    public String getServiceName() {
        // Throws the same way without a service name, which DbCommands needs only for the Windows
        // stop and start paths.
        return conf.getServiceName()
                .orElseThrow(UnsupportedOperationException::new);
    }
}
