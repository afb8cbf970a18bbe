/*
 * Provides JDBC access to an HSQLDB database and brings its schema up to date. start reads
 * HsqlDbConfig, builds the connection URL and loads the driver. It must run before any other
 * method, because every connection is opened from the stored URL, user and password. checkSchema
 * creates the full schema on an empty database and records every patch as applied. On an existing
 * database it ensures the patch table exists and hands over to checkForSchemaUpgrade, which
 * applies only unrecorded patches. Each helper opens and closes its own connection, so none is
 * shared between calls.
 */
package com.meldavik.vms.db.hsql;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DatabaseProvider;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Named;

import org.hsqldb.jdbc.JDBCDriver;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = HsqlDatabaseProvider.CONFIG_NAME)
public class HsqlDatabaseProvider implements DatabaseProvider {

    public static final String DRIVER_CLASS_NAME = "org.hsqldb.jdbc.JDBCDriver";
    static final String CONFIG_NAME = "com.meldavik.vms.db.hsql.HsqlDatabaseProvider";

    private static final Logger LOG = LoggerFactory.getLogger(HsqlDatabaseProvider.class);

    private String user;
    private String password;
    /**
     * The URL of the database
     *
     * ex: jdbc:hsqldb:file:testdb
     */
    private String connectionUrl;
    private JDBCDriver driver;
    /**
     * Supplies the full schema text, the ordered patch names and each patch object. It is injected
     * by bindSchemaProvider under the name "hsql" and read by checkSchema and
     * checkForSchemaUpgrade.
     */
    private SchemaProvider schema;

    @Inject
    public void bindSchemaProvider(@Named("hsql") SchemaProvider provider) {
        this.schema = provider;
    }

    @Activate
    public synchronized void start() throws DataStoreException {
        // The third argument is a config built entirely from Builder defaults: user SA, an empty
        // password, location mem and name judidb.
        HsqlDbConfig config = ConfigUtil.readConfig(CONFIG_NAME, HsqlDbConfig.class, HsqlDbConfig.builder().build());
        try {
            // Location and name fill the two placeholders, so location mem and name judidb give
            // jdbc:hsqldb:mem:judidb.
            connectionUrl = String.format("jdbc:hsqldb:%s:%s", config.getDatabaseLocation(), config.getDatabaseName());
            System.out.println("ConnectionUrl: " + connectionUrl);
            this.user = config.getUser();
            this.password = config.getPassword();

            // Loading the driver class by name makes it available to DriverManager. A missing
            // class is logged and rethrown unchecked, so activation fails.
            Class.forName(DRIVER_CLASS_NAME);
            LOG.info("HsqlDataStore started");
        } catch (ClassNotFoundException e) {
            LOG.error("Failed to load JDBC driver", e);
            throw new RuntimeException(e);
        }
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

    public String getConnectionUrl() {
        return this.connectionUrl;
    }

    /**
     * Logs one row per table in the PUBLIC schema, with one column per metadata column label,
     * formatted by OutputTable and written through LOG.info.
     */
    public void printSchema() throws SQLException {
        try (Connection conn = getConnection()) {
            try (ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", null, null)) {
                OutputTable.Builder tableBuilder = new OutputTable.Builder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    tableBuilder.column(rs.getMetaData().getColumnLabel(i));
                }
                OutputTable table = tableBuilder.build();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getObject(i));
                    }
                    table.addRow(row.toArray());
                }
                table.print(LOG::info);
            }
        }
    }

    /**
     * Opens a fresh connection on each call from the values set in start. Callers close it with
     * try-with-resources.
     */
    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(getConnectionUrl(), getUser(), getPassword());
    }

    public boolean checkExceptionForCorruption(Throwable in) {
        return false;
    }

    public boolean isCorrupted() {
        return false;
    }

    /**
     * Counts the tables in PUBLIC to choose between creating the whole schema and upgrading an
     * existing one. Any exception is logged as a warning and not rethrown, so callers cannot tell
     * whether the check succeeded.
     */
    public void checkSchema() {
        try (Connection conn = getConnection()) {

            try (Statement statement = conn.createStatement()) {
                // An empty database gets the full schema
                try (ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", null, null)) {
                    // Closing this resource rolls back the transaction. It is closed before rs,
                    // statement and conn, so a failure during schema creation discards the partial
                    // work, and after the commit it has nothing left to undo.
                    try (AutoCloseable rollback = () -> conn.rollback()) {
                        int tableCount = 0;
                        while (rs.next()) {
                            tableCount++;
                        }

                        if (tableCount == 0) {
                            // Turning auto-commit off groups the schema statements and the patch
                            // rows into one transaction, committed at the end.
                            conn.setAutoCommit(false);
                            String schemaStr = this.schema.getSchema();

                            // Splits on each semicolon and skips empty pieces. For example,
                            // "CREATE TABLE a(x INT); CREATE TABLE b(y INT);" yields two
                            // statements plus an empty tail that is dropped.
                            for (String stmt: schemaStr.split(";")) {
                                String trimmed = stmt.trim();
                                if (!trimmed.isEmpty()) {
                                    statement.executeQuery(trimmed);
                                }
                            }

                            // store list of applied patches after schema creation
                            try (PreparedStatement prepareStatement = conn.prepareStatement(
                                    "INSERT INTO patch (name, time_applied) VALUES ( ? , ? );")) {
                                // Every patch name is recorded with the same timestamp without
                                // running its apply step, so a later checkForSchemaUpgrade treats
                                // all of them as already applied.
                                String now = DateTime.now().toString();
                                for (String name : this.schema.getPatchNames()) {
                                    prepareStatement.setString(1, name);
                                    prepareStatement.setString(2, now);
                                    prepareStatement.executeUpdate();
                                    prepareStatement.clearParameters();
                                }
                            }
                            conn.commit();
                        } else {
                            LOG.info("Schema already exists:");
                            // The patch table has to exist before checkForSchemaUpgrade reads from
                            // it, and the two calls run on their own connections.
                            createPatchTableIfNotExists();
                            checkForSchemaUpgrade();
                        }
                    }
                }
            }
        } catch ( Exception ex) {
            LOG.warn("Failed to check schema:",ex);
        }
    }

    // The patch table is created even when the rest of the schema already exists.
    private void createPatchTableIfNotExists() throws SQLException {
        try (Connection conn = getConnection()) {

            try (Statement statement = conn.createStatement()) {
                // Auto-commit makes the CREATE take effect at once, so the separate connection in
                // checkForSchemaUpgrade can see the table.
                conn.setAutoCommit(true);
                statement.executeQuery(
                        "CREATE TABLE IF NOT EXISTS patch ( name varchar(128), UNIQUE(name), time_applied varchar(128))");
            }
        }
    }

    public SchemaProvider getSchemaProvider() {
        return this.schema;
    }

    /**
     * Applies, in getPatchNames order, each patch whose name is not in the patch table, recording
     * and committing each one before the next. For example, with patches p1, p2 and p3 and only p1
     * recorded, p2 runs and then p3, both stamped with the same time.
     */
    protected void checkForSchemaUpgrade() {
        try(Connection c = getConnection()) {
            // On failure the rollback undoes only the patch in progress, because each earlier
            // patch is already committed.
            try(AutoCloseable rollback = () ->c.rollback()) {
                c.setAutoCommit(false);
                Set<String> appliedPatches = new HashSet<>();

                try(Statement stmt = c.createStatement()) {
                    try(ResultSet rs = stmt.executeQuery("SELECT name FROM patch")) {
                        while (rs.next()) {
                            appliedPatches.add(rs.getString(1));
                        }
                    }
                }

                List<String> patchOrder = this.schema.getPatchNames();

                String now = DateTime.now().toString();
                try (PreparedStatement prepareStatement = c
                        .prepareStatement("INSERT INTO patch (name, time_applied) VALUES ( ? , ? );")) {
                    // The stream keeps the list order while dropping names already applied.
                    // Casting its iterator method to Iterable lets the for-each loop consume it.
                    for (String name : (Iterable<String>) patchOrder.stream().filter((name1) ->!appliedPatches.contains(name1))::iterator) {
                        LOG.info("Applying patch {}", name);
                        // The patch runs on the same connection and transaction as its patch row,
                        // so the commit below records both together.
                        this.schema.getPatch(name).apply(c);
                        prepareStatement.setString(1, name);
                        prepareStatement.setString(2, now);
                        prepareStatement.executeUpdate();
                        prepareStatement.clearParameters();
                        c.commit();
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and handed to checkExceptionForCorruption, and nothing is rethrown
            // to checkSchema.
            LOG.error("Caught exception while checking/upgrading schema", e);
            this.checkExceptionForCorruption(e);
        }
    }

}
