/*
 * Static helpers for a PostgreSQL JDBC connection. They classify exceptions by the message of
 * their root cause, and they create a role or database only after a catalog count shows it is
 * absent. They also create or upgrade a schema whose applied patch names are kept in a "patch"
 * table. createOrUpdateSchema uses a probe of that table to pick one of two paths. Either it runs
 * the whole schema and records every patch name, or it applies only the unrecorded patches in
 * provider order, committing each one separately.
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

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private PgUtils(){}

    public static boolean doesExceptionIndicateCorruption(Throwable t){
        // Only the innermost cause is inspected, and only when its class is exactly PSQLException,
        // so a subclass or any other driver error yields false; the null check covers a missing
        // root cause.
        t = ExceptionUtils.getRootCause(t);
        if(t != null && t.getClass() == PSQLException.class){
            return t.getMessage().contains("invalid page");
        }
        return false;
    }

    public static boolean doesExceptionIndicateReadOnlyMode(Throwable t){
        t = ExceptionUtils.getRootCause(t);
        if(t != null && t.getClass() == PSQLException.class){
            // Same root-cause rule as the corruption check, matching PostgreSQL's "read-only
            // transaction" error text instead.
            return t.getMessage().contains("read-only transaction");
        }
        return false;
    }

    public static void createRoleIfNotExists(Connection conn, String user, String password,
                                             boolean replicationRole) throws SQLException {
        // Counts pg_user rows with this name rather than selecting the row, so the result always
        // has one row.
        String userQuery = String.format("SELECT count(*) as value FROM pg_user WHERE usename = '%s';", user);
        try (Statement statement = conn.createStatement()) {
            try (ResultSet roleRs = statement.executeQuery(userQuery)) {
                // Only a count of exactly 1 counts as existing; a missing row or any other count
                // falls through to creation.
                if (roleRs.next() && roleRs.getInt(1) == 1) {
                    LOG.debug("Role exists");
                } else {
                    // With standard-conforming strings, escapeLiteral doubles single quotes so the
                    // password stays inside the quoted literal below; a null builder makes it
                    // return a fresh one.
                    password = Utils.escapeLiteral(null, password, true).toString();
                    // The replication flag only inserts "WITH REPLICATION", e.g. "create role rep
                    // WITH REPLICATION login password 'x'"; otherwise an empty string leaves a
                    // double space.
                    String createUser = String.format("create role %s %s login password '%s'",
                            user, replicationRole ? "WITH REPLICATION" : "", password);
                    statement.execute(createUser);
                }
            }
        }
    }

    public static void createDbIfNotExists(Connection conn, String database, String owner) throws SQLException {
        // Template databases are excluded, so a template that happens to have the same name does
        // not count as the database.
        String dbQuery = String.format("SELECT count(*) as value FROM pg_database WHERE " +
                "datistemplate = false and datname = '%s'", database);

        // PostgreSQL refuses CREATE DATABASE inside a transaction block, so the connection must be
        // in autocommit mode when this runs.
        String createDb = String.format("create database %s owner %s", database, owner);

        try (Statement statement = conn.createStatement()) {
            try (ResultSet dbRs = statement.executeQuery(dbQuery)) {
                if (dbRs.next() && dbRs.getInt(1) == 1) {
                    LOG.info("PostgreSQL database is already configured");
                } else {
                    LOG.info("PostgreSQL database is not configured");
                    statement.execute(createDb);
                }
            }
        }
    }

    /**
     * Returns true if the given table can be queried, otherwise false.
     */
    public static boolean doesTableExist(Connection conn, String tableName) {
        // Any failure, whether the table is missing, permission is denied or the name is bad, is
        // logged at debug and reported as false, so the result means "queryable", not strictly
        // "exists".
        String selectCountFromTable = String.format("SELECT COUNT(0) FROM %s;", tableName);
        try (Statement statement = conn.createStatement()) {
            try (ResultSet countRs = statement.executeQuery(selectCountFromTable)) {
                if (countRs.next()) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOG.debug("Caught exception:", e);
        }
        return false;
    }


    public static void createOrUpdateSchema(Connection conn, SchemaProvider schema)
            throws Exception {

        // The presence of the patch table is the sole signal that a schema was created earlier.
        if (doesTableExist(conn, "patch")) {
            performSchemaUpgrade(conn, schema);
        } else {
            createSchema(conn, schema);
        }
    }
    
    private static void createSchema(Connection conn, SchemaProvider schema) throws Exception {
        try (Statement schemaCreate = conn.createStatement();
             PreparedStatement prepareStatement = conn.prepareStatement(
                     "INSERT INTO patch (name, time_applied) VALUES ( ? , ? );")) {

            // Closing this resource calls rollback, undoing the schema and patch rows if any step
            // throws; after the commit there is nothing left to undo.
            try (AutoCloseable rollback = conn::rollback) {
                conn.setAutoCommit(false);
                schemaCreate.executeUpdate(schema.getSchema());
                // One timestamp, stored as an ISO string, is shared by every row written in this
                // run.
                String now = DateTime.now().toString();
                // Every patch name is recorded as applied without running it, so the full schema
                // must already include all patches.
                for (String name : schema.getPatchNames()) {
                    prepareStatement.setString(1, name);
                    prepareStatement.setString(2, now);
                    prepareStatement.executeUpdate();
                    prepareStatement.clearParameters();
                }
                conn.commit();
            }
        }
    }
    
    private static void performSchemaUpgrade(Connection conn, SchemaProvider schema) throws Exception {
        // The rollback-on-close guard also discards anything left uncommitted if reading the patch
        // table fails.
        try (AutoCloseable rollback = conn::rollback) {
            conn.setAutoCommit(false);
            Set<String> appliedPatches = new HashSet<>();
            try (Statement selectStmt = conn.createStatement();
                 ResultSet appliedRs = selectStmt.executeQuery("SELECT name FROM patch")) {
                while (appliedRs.next()) { appliedPatches.add(appliedRs.getString(1)); }
                // A statement_timeout of 0 disables the server-side timeout for this session, so a
                // long patch is not cancelled.
                selectStmt.execute("SET statement_timeout = 0;");
            }
            List<String> patchOrder = schema.getPatchNames();
            String now = DateTime.now().toString();

            try (PreparedStatement prepareStatement = conn.prepareStatement(
                    "INSERT INTO patch (name, time_applied) VALUES ( ? , ? );")){
                // The stream filter keeps the provider's order and skips recorded names; the
                // method reference is cast so it can be used as an Iterable in the for loop.
                for (String name : (Iterable<String>) patchOrder.stream().filter(e-> !appliedPatches.contains(e))::iterator) {
                    try {
                        LOG.info("Applying patch {}", name);
                        // The patch's changes and its patch row are committed together, so a patch
                        // is recorded only if it applied.
                        schema.getPatch(name).apply(conn);
                        prepareStatement.setString(1, name);
                        prepareStatement.setString(2, now);
                        prepareStatement.executeUpdate();
                        prepareStatement.clearParameters();
                        conn.commit();
                    } catch (Exception e) {
                        // A failed patch is rolled back and logged, and the loop goes on to later
                        // patches; the failed one stays unrecorded and is attempted again on the
                        // next upgrade.
                        LOG.error("Failed to apply patch: {}", name, e);
                        conn.rollback();
                    }
                }
            }
        }
    }
}
