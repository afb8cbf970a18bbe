/*
 * Connects to a PostgreSQL server from configuration and, when activated, waits up to five minutes
 * for it to answer. It then schedules an hourly corruption check, registers shell handlers and
 * settles the backup and binary paths. checkSchema creates the role and database through template1
 * as the postgres user, then creates or patches the schema through PgUtils over the app's own
 * connection. A query failure passed to checkException can set a corruption flag, which is
 * reported at once and again by the scheduled task while it stays set. start must run before the
 * other methods, since it fills the URLs, credentials and conf they read.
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
import com.meldavik.vms.inject.Condition;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import org.apache.commons.lang3.SystemUtils;
import org.postgresql.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component that connects to a PostgreSQL server, waits for it to come up, creates the role,
 * database and schema on demand, and flags corruption seen in query failures. Created only where its
 * configuration exists (VxPro); elsewhere the embedded database is used.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = PGDatabaseProvider.CONFIG_NAME)
public class PGDatabaseProvider implements DatabaseProvider, DbToolsConfig {
    public static final String CONFIG_NAME = "com.meldavik.vms.db.pgsql.PGDatabaseProvider";
    private static final String DRIVER_CLASS_NAME = "org.postgresql.Driver";
    private static final Logger LOG = LoggerFactory.getLogger(PGDatabaseProvider.class);
    private static final Path DEFAULT_WINDOWS_BACKUP_PATH = Paths.get("D:/DatabaseBackup");

    private PgsqlDbConfig conf;
    private TaskScheduler executor;
    /**
     * Relative fallback, kept when no backup path is configured and the Windows default is not
     * taken.
     */
    private Path backupPath = Paths.get("DatabaseBackup");
    /**
     * Empty unless start finds a pgsql directory on Windows; once set it ends with a slash.
     */
    private String binPath = "";
    private String user;
    private String password;
    private String connectionUrl;
    private String templateConnUrl;
    private String database;

    /**
     * Set by checkException, cleared only by start, and read by the scheduled
     * CorruptionNoticeTask.
     */
    private boolean corruptionDetected;

    private Driver driver;
    private SchemaProvider schema;

    /**
     * Runs on the executor created in start, first after 5 minutes and then every 60, reporting
     * the fault again each time while the flag stays set.
     */
    private class CorruptionNoticeTask extends AbstractTask {
        @Override
        protected void runTask() {
            if (isCorrupted()) {
                FaultUtil.reportFault(this, "DatabaseCorruption", "Database appears to be corrupted");
            }
        }
    }

    /**
     * Throws IllegalStateException for a provider whose persistence unit name lacks "pgsql";
     * withDatabase reuses whatever was bound here, so binding must come first.
     */
    @Inject
    public void bindSchemaProvider(@Named("pgsql") SchemaProvider schema) {
        Preconditions.checkState(schema.getPersistenceUnitName().contains("pgsql"));
        this.schema = schema;
    }

    @Activate
    public void start() throws Exception {
        start(ConfigUtil.readConfig(CONFIG_NAME, PgsqlDbConfig.class, PgsqlDbConfig.builder()
                .build()));
    }

    /**
     * Builds a separate provider for another database on the same server, with the same schema
     * provider and every other setting copied. It runs the full start, including the wait loop and
     * its own scheduler, so the caller has to stop it.
     */
    public PGDatabaseProvider withDatabase(String databaseName ) throws Exception {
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
        // template1 exists in every PostgreSQL cluster, so this URL works before the app database
        // has been created.
        templateConnUrl = String.format("jdbc:postgresql://%s:%d/template1", host, port);
        // createRoleIfNotExists looks the name up in pg_user as given but creates it unquoted,
        // which PostgreSQL folds to lower case. Without this, "VmsUser" would be created as
        // vmsuser and never found on the next lookup.
        user = conf.getUser().toLowerCase();
        password = conf.getPassword();

        corruptionDetected = false;

        Class.forName(PGDatabaseProvider.DRIVER_CLASS_NAME);
        LOG.info("PGDataStore started");

        // With the 5-second sleep per pass, this polls about 60 times before giving up.
        Timer startupTimer = Timer.createStarted(5, TimeUnit.MINUTES);
        while (!startupTimer.hasExpired() && !isOnline()) {
            LOG.warn("Postgres is not available... waiting until it is [{} remaining]", AutoScale.duration(startupTimer.remaining()));
            SleepUtil.sleepForSeconds(5);
        }

        // Checked once more after the loop; an offline server is reported as a fault, but start
        // still carries on.
        if (!isOnline()) {
            FaultUtil.reportFault(this, "DatabaseOffline", "Failed to connect to postgresql");
        }

        executor = new TaskScheduler(1, "PGServiceController Master");
        executor.scheduleTaskAtFixedRate(new CorruptionNoticeTask(), 5, 60, TimeUnit.MINUTES);

        CommandHandlerUtil.registerHandlers(this);

        // Precedence: the configured path first, then on Windows D:/DatabaseBackup if it exists or
        // can be created, else the relative default.
        String dbPath = conf.getBackupPath().orElse(null);
        if (dbPath != null) {
            backupPath = Paths.get(dbPath);
            backupPath.toFile().mkdirs();
        } else if (SystemUtils.IS_OS_WINDOWS && (DEFAULT_WINDOWS_BACKUP_PATH.toFile().exists() || DEFAULT_WINDOWS_BACKUP_PATH.toFile().mkdirs())) {
            backupPath = DEFAULT_WINDOWS_BACKUP_PATH;
        }
        // mkdirs returns false when it creates nothing, so checking exists first keeps an existing
        // directory from being logged as a failure.
        if (!backupPath.toFile().exists() && !backupPath.toFile().mkdirs()) {
            LOG.warn("Failed to create backup path {}", backupPath);
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            // Use the pgsql binaries installed next to the working directory, if present
            Path psqlDir = Paths.get(System.getProperty("user.dir")).resolveSibling("pgsql");
            // E.g. working directory C:/vms/app gives C:/vms/pgsql/bin/.
            if (psqlDir.toFile().exists()) {
                binPath = psqlDir.resolve("bin").toString() + "/";
                LOG.info("Resolved bin path to {}", binPath);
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

    /**
     * Only the first corruption-looking failure after start is logged and reported; later ones are
     * ignored until start clears the flag.
     */
    public void checkException(Throwable t) {
        if (PgUtils.doesExceptionIndicateCorruption(t) && !corruptionDetected) {
            corruptionDetected = true;
            LOG.warn("Database corrupted!!");
            FaultUtil.reportFault(this, "DatabaseCorruption", "Database appears to be corrupted");
        }
    }

    public void checkSchema() {
        // Creating the role and database needs a superuser, so this connects to template1 as
        // postgres with the configured password. A failure here is only logged, and the schema
        // step below is still tried.
        try (Connection c = DriverManager.getConnection(templateConnUrl, "postgres", getPassword())) {
            PgUtils.createRoleIfNotExists(c, getUser(), getPassword(), false);
            PgUtils.createDbIfNotExists(c, getDatabase(), getUser());
        } catch (SQLException e) {
            LOG.warn("Failed to check database", e);
        }
        try (Connection conn = getConnection()) {
            PgUtils.createOrUpdateSchema(conn, schema);

            try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("select runCleanup();")) {
                LOG.debug("Success!");
                // Needed because createOrUpdateSchema turned auto-commit off on this connection;
                // without it, the work of runCleanup would not be committed.
                conn.commit();
            }
        } catch (Exception ex) {
            // Each failure is checked for corruption first, then rethrown as is if unchecked, or
            // wrapped in IllegalStateException otherwise.
            checkException(ex);
            Throwables.throwIfUnchecked(ex);
            throw new IllegalStateException("Failed to check schema", ex);
        }
    }

    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(getConnectionUrl(), getUser(), getPassword());
    }

    public boolean isCorrupted() {
        return corruptionDetected;
    }

    public SchemaProvider getSchemaProvider() {
        return schema;
    }

    /**
     * Returns true if either the app database or template1 (as postgres) answers, so the server
     * counts as online even before the app's role or database exists. execute returns true here
     * because SELECT 1 yields a result set.
     */
    public boolean isOnline() {
        try (Connection conn = getConnection();
            Statement stmt = conn.createStatement()) {
            return stmt.execute("SELECT 1;");
        } catch (Exception e) {
            // Try connecting again to the template connection
            try (Connection conn = DriverManager.getConnection(templateConnUrl, "postgres", password);
                Statement stmt = conn.createStatement()) {
                return stmt.execute("SELECT 1;");
            } catch (Exception e1) {
                // Neither connection succeeded; treat the database as offline
            }
        }
        return false;
    }

    @Deactivate
    public void stop() {
        // Precondition: start has run, since the executor is created there.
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
        // Reads conf rather than the database field; after start both hold the same name.
        return conf.getDatabase();
    }

    @Override
    public int getPort() {
        return conf.getPort();
    }

    @Override
    public String getDataPath() {
        // Optional setting: if it is absent from the configuration, this throws
        // UnsupportedOperationException, as getServiceName does.
        return conf.getDataPath().orElseThrow(UnsupportedOperationException::new);
    }

    @Override
    public String getServiceName() {
        return conf.getServiceName().orElseThrow(UnsupportedOperationException::new);
    }
}
