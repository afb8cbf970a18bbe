/*
 * Static JDBC helpers for PostgreSQL that classify exceptions by the message of their root
 * PSQLException, create a role or database only when it is missing, and bring a schema up to date.
 * createOrUpdateSchema chooses between a full create and a patch upgrade depending on whether a
 * "patch" table can be queried. Both paths record each applied patch name with a timestamp in that
 * table, which is how later runs know what to skip. The schema helpers turn auto-commit off on the
 * given connection and leave it off.
 */
package com.meldavik.vms.db.jpa.pgsql;

import com.meldavik.vms.db.api.SchemaProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.postgresql.core.Utils;
import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgUtils {
    private static final Logger LOG = LoggerFactory.getLogger(PgUtils.class);

    private PgUtils() {
    }

    /**
     * Unwraps to the deepest cause and matches only PSQLException itself, not its subclasses. E.g.
     * a wrapper around a PSQLException whose message contains "invalid page" gives true; anything
     * else gives false.
     */
    public static boolean doesExceptionIndicateCorruption(Throwable t) {
        t = ExceptionUtils.getRootCause(t);
        if (t != null && t.getClass() == PSQLException.class) {
            return t.getMessage().contains("invalid page");
        }
        return false;
    }

    /**
     * Uses the same unwrapping and exact-class rule as above, matching "read-only transaction"
     * instead.
     */
    public static boolean doesExceptionIndicateReadOnlyMode(Throwable t) {
        t = ExceptionUtils.getRootCause(t);
        if (t != null && t.getClass() == PSQLException.class) {
            return t.getMessage().contains("read-only transaction");
        }
        return false;
    }

    public static void createRoleIfNotExists(Connection conn, String user, String password, boolean replicationRole) throws SQLException {
        // Check for a role that already exists
        String userQuery = "SELECT count(*) as value FROM pg_user WHERE usename = ?;";
        try (PreparedStatement query = conn.prepareStatement(userQuery);
                Statement stmt = conn.createStatement()) {
            query.setString(1, user);
            try (ResultSet roleRs = query.executeQuery()) {
                // The count is 1 when the name exists in pg_user, so any other count leads to
                // creating the role; the lookup is case-sensitive.
                if (roleRs.next() && roleRs.getInt(1) == 1) {
                    LOG.debug("Role exists");
                } else {
                    // With standard-conforming strings, escapeLiteral doubles embedded single
                    // quotes so the password fits inside the quoted literal below.
                    String escapedPassword = Utils.escapeLiteral(null, password, true).toString();
                    String createUser = String.format("create role %s %s login password '%s'", user,
                                                      replicationRole ? "WITH REPLICATION" : "",
                                                      escapedPassword);
                    stmt.execute(createUser);
                }
            }
        }
    }

    /**
     * @param conn     For connecting to the database server.
     * @param database The name of the database to be created
     * @param owner    The user which should own the database
     * @throws SQLException if the lookup or the creation of the database fails
     */
    public static void createDbIfNotExists(Connection conn, String database, String owner) throws SQLException {
        // Template databases are excluded, so a template of the same name does not count as the
        // database; the name is put into the DDL as a quoted identifier so its case is kept.
        String dbQuery = "SELECT count(*) as value FROM pg_database WHERE datistemplate = false and datname = ?";
        String createDb = String.format("create database %s owner %s", Utils.escapeIdentifier(null, database), owner);
        try (PreparedStatement query = conn.prepareStatement(dbQuery);
                Statement stmt = conn.createStatement()) {
            query.setString(1, database);
            try (ResultSet dbRs = query.executeQuery()) {
                // Only an exact count of 1 counts as present; a count of 0 leads to the create
                // statement.
                if (dbRs.next() && dbRs.getInt(1) == 1) {
                    LOG.info("PostgreSQL database is already configured");
                } else {
                    LOG.info("PostgreSQL database is not configured");
                    stmt.execute(createDb);
                }
            }
        }
    }

    /**
     * The count query returns one row whenever it runs, so the result is true exactly when the
     * table can be queried. A missing table or any other error is logged at debug level and gives
     * false.
     */
    public static boolean doesTableExist(Connection conn, String tableName) {
        String selectCountFromTable = String.format("SELECT COUNT(0) FROM %s;", tableName);

        try (Statement s = conn.createStatement();
            ResultSet rs = s.executeQuery(selectCountFromTable)) {
            if (rs.next()) {
                return true;
            }
        } catch (Exception e) {
            LOG.debug("Caught exception:", e);
        }
        return false;
    }

    public static void createOrUpdateSchema(Connection conn, SchemaProvider schema) throws Exception {
        if (doesTableExist(conn, "patch")) {
            performSchemaUpgrade(conn, schema);
        } else {
            createSchema(conn, schema);
        }
    }

    private static void createSchema(Connection conn, SchemaProvider schema) throws Exception {
        // The rollback resource is declared last, so it closes first. After the commit it has
        // nothing to undo, and on any exception it discards the partial schema before the
        // statements close.
        try (
            Statement schemaCreate = conn.createStatement();
            PreparedStatement prepareStatement = conn.prepareStatement("INSERT INTO patch (name, time_applied) VALUES ( ? , ? );");
            AutoCloseable rollback = conn::rollback) {
            conn.setAutoCommit(false);
            schemaCreate.executeUpdate(schema.getSchema());

            // One timestamp, in the ISO form that Joda's toString gives, is stored for every patch
            // in this run.
            String now = DateTime.now().toString();
            // Every patch name is marked as applied straight away, so a later upgrade run applies
            // none of them to this fresh schema.
            for (String name : schema.getPatchNames()) {
                prepareStatement.setString(1, name);
                prepareStatement.setString(2, now);
                prepareStatement.executeUpdate();
                prepareStatement.clearParameters();
            }

            conn.commit();
        }
    }

    private static void performSchemaUpgrade(Connection conn, SchemaProvider schema) throws Exception {
        try (AutoCloseable rollback = conn::rollback) {
            conn.setAutoCommit(false);

            // The names are read once, before the loop, and the filter below checks against this
            // snapshot.
            Set<String> appliedPatches = new HashSet<>();
            try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT name FROM patch")) {
                while (rs.next()) {
                    appliedPatches.add(rs.getString(1));
                }
                // Disable the statement timeout for the patches that follow
                stmt.execute("SET statement_timeout = 0;");
            }

            List<String> patchOrder = schema.getPatchNames();
            String now = DateTime.now().toString();

            try(PreparedStatement prepareStatement = conn.prepareStatement("INSERT INTO patch (name, time_applied) VALUES ( ? , ? );") ) {
                // Patches run in the schema provider's order, skipping names already in the table;
                // the cast lets a stream drive a for-each loop.
                for (String name : (Iterable<String>) patchOrder.stream().filter(name -> !appliedPatches.contains(name))::iterator) {
                    try {
                        LOG.info("Applying patch {}", name);
                        // A patch and its patch row commit together, so a name is recorded only
                        // when its patch applied.
                        schema.getPatch(name).apply(conn);

                        prepareStatement.setString(1, name);
                        prepareStatement.setString(2, now);
                        prepareStatement.executeUpdate();
                        prepareStatement.clearParameters();

                        conn.commit();
                    } catch (Exception e) {
                        // A failed patch is rolled back and the loop moves on. It stays
                        // unrecorded, so the next upgrade run tries it again.
                        LOG.error("Failed to apply patch: {}", name, e);
                        conn.rollback();
                    }
                }
            }
        }
    }
}
