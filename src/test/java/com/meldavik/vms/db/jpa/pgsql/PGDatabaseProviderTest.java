package com.meldavik.vms.db.jpa.pgsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.TextPatch;
import com.meldavik.vms.db.jpa.NoteInfo;
import com.meldavik.vms.scr.LifecycleModule;
import com.meldavik.vms.serviceruntime.ServiceRuntime;
import com.meldavik.vms.util.expressions.Query;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data store on PostgreSQL, as VxPro runs it: the runtime creates the PostgreSQL provider where
 * its configuration exists, which creates the role, the database and the schema. Needs a PostgreSQL server on 127.0.0.1:5432
 * whose superuser "postgres" has the password "pgtest" (.ci/run starts one).
 */
class PGDatabaseProviderTest {
    static final String PASSWORD = "pgtest";
    static final String DATABASE = "vms_pgtest";

    @TempDir
    static Path folder;
    static PGDatabaseProvider provider;
    static DataStore dataStore;

    static Connection connect(String database, String user) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, user, PASSWORD);
    }

    @BeforeAll
    static void startDataStore() throws Exception {
        try (Connection c = connect("template1", "postgres"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DATABASE);
        } catch (SQLException ex) {
            fail("Needs PostgreSQL on 127.0.0.1:5432 with superuser postgres/" + PASSWORD, ex);
        }
        // The provider reads its settings as the program does, from the read-write config folder.
        System.setProperty("config.rw", folder.toString());
        Files.writeString(folder.resolve(PGDatabaseProvider.CONFIG_NAME + ".json"), String.format(
                "{\"user\":\"vms_pgtest\",\"password\":\"%s\",\"database\":\"%s\",\"host\":\"127.0.0.1\",\"port\":5432,"
                        + "\"backupPath\":\"%s\",\"numBackupsToKeep\":8,\"serviceStartRetryInterval\":60}",
                PASSWORD, DATABASE, folder.resolve("backups")));

        System.setProperty("root.package", "com.meldavik.vms.db");
        ServiceRuntime.initRuntimeIfNeeded();
        provider = ServiceRuntime.locate(PGDatabaseProvider.class).get(0);
        dataStore = ServiceRuntime.locate(DataStore.class).get(0);
    }

    @AfterAll
    static void stopDataStore() {
        ServiceRuntime.locate(LifecycleModule.class).get(0).shutdownCleanly();
    }

    @Test
    void createsRoleDatabaseAndSchemaAndStores() throws Exception {
        assertTrue(dataStore.isAvailable());
        dataStore.insert(new NoteInfo("p1", "on postgres", 2));
        dataStore.insert(new NoteInfo("p2", "also", 5));
        assertEquals(List.of("p2"), dataStore.readAll(NoteInfo.class,
                Query.<NoteInfo>and(NoteInfo.Field.PRIORITY.greaterThanOrEqual(3), NoteInfo.Field.TEXT.like("LS")))
                .stream().map(NoteInfo::getId).collect(Collectors.toList()));
        // The database belongs to the configured user, who reaches it with the configured password.
        try (Connection c = connect(DATABASE, "vms_pgtest"); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT count(*) FROM note")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
        dataStore.removeAll(NoteInfo.class, Query.all());
    }

    @Test
    void eachSchemaCheckRunsTheCleanupAndNewPatches() throws Exception {
        dataStore.insert(new NoteInfo("discard", "negative", -1));
        dataStore.insert(new NoteInfo("keep", "positive", 1));
        PgTestSchemaProvider.PATCHES.put("colour", new TextPatch("ALTER TABLE note ADD COLUMN colour varchar(16)"));

        provider.checkSchema();

        assertFalse(dataStore.exists(NoteInfo.class, "discard"));
        assertTrue(dataStore.exists(NoteInfo.class, "keep"));
        try (Connection c = connect(DATABASE, "vms_pgtest"); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT name FROM patch")) {
            assertTrue(rs.next());
            assertEquals("colour", rs.getString(1));
            assertFalse(rs.next());
        }
        dataStore.removeAll(NoteInfo.class, Query.all());
    }
}
