package com.meldavik.vms.db.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.TextPatch;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.scr.LifecycleModule;
import com.meldavik.vms.serviceruntime.ServiceRuntime;
import com.meldavik.vms.util.expressions.Query;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data store as the programs run it on the embedded database: the runtime creates the HSQL
 * provider where its configuration exists, the provider creates the schema from the "hsql" schema
 * provider, and the data store reads and writes entities through it.
 */
class JpaDataStoreImplTest {

    @TempDir
    static Path config;
    static HsqlDatabaseProvider provider;
    static DataStore dataStore;

    @BeforeAll
    static void startDataStore() throws Exception {
        // One patch exists before the schema is created: a new database counts it as applied.
        HsqlTestSchemaProvider.PATCHES.put("first", new TextPatch("ALTER TABLE note ADD COLUMN never_added integer"));
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"),
                "{\"databaseName\":\"storetest\"}");
        System.setProperty("root.package", "com.meldavik.vms.db");
        ServiceRuntime.initRuntimeIfNeeded();
        provider = ServiceRuntime.locate(HsqlDatabaseProvider.class).get(0);
        dataStore = ServiceRuntime.locate(DataStore.class).get(0);
        assertTrue(dataStore.isAvailable());
        assertEquals("jdbc:hsqldb:mem:storetest", provider.getConnectionUrl());
    }

    @AfterAll
    static void stopDataStore() {
        ServiceRuntime.locate(LifecycleModule.class).get(0).shutdownCleanly();
        assertFalse(dataStore.isAvailable());
    }

    @BeforeEach
    void clear() {
        dataStore.removeAll(NoteInfo.class, Query.all());
    }

    private List<String> ids(List<NoteInfo> notes) {
        return notes.stream().map(NoteInfo::getId).collect(Collectors.toList());
    }

    @Test
    void insertsQueriesUpdatesAndRemoves() {
        dataStore.insert(new NoteInfo("a", "first note", 1));
        dataStore.insert(new NoteInfo("b", "second note", 3));
        dataStore.insert(new NoteInfo("c", "third", 2));

        Query<NoteInfo> important = Query.<NoteInfo>and(NoteInfo.Field.PRIORITY.greaterThan(1))
                .orderDesc(NoteInfo.Field.PRIORITY);
        assertEquals(List.of("b", "c"), ids(dataStore.readAll(NoteInfo.class, important)));
        assertEquals(List.of("a", "b"), ids(dataStore.readAll(NoteInfo.class,
                Query.<NoteInfo>and(NoteInfo.Field.TEXT.like("NOTE")).orderAsc(NoteInfo.Field.ID))));
        assertEquals(List.of("a", "c"), ids(dataStore.readAll(NoteInfo.class,
                Query.<NoteInfo>or(NoteInfo.Field.ID.isEqualTo("a"), NoteInfo.Field.ID.isIn(List.of("c", "x")))
                        .orderAsc(NoteInfo.Field.ID))));
        assertEquals(List.of(), dataStore.readAll(NoteInfo.class, NoteInfo.Field.ID.isIn(List.of())));
        assertEquals(3L, dataStore.select(NoteInfo.Field.ID.count(), Query.all()).get());
        assertEquals(3, dataStore.select(NoteInfo.Field.PRIORITY.max(Integer.class), Query.all()).get());

        assertTrue(dataStore.update(NoteInfo.class, NoteInfo.Field.ID.isEqualTo("c"), NoteInfo.Field.TEXT.set("changed")));
        assertEquals("changed", dataStore.getById(NoteInfo.class, "c").get().getText());
        assertFalse(dataStore.update(NoteInfo.class, NoteInfo.Field.ID.isEqualTo("x"), NoteInfo.Field.TEXT.set("none")));

        assertTrue(dataStore.removeById(NoteInfo.class, "a"));
        assertFalse(dataStore.exists(NoteInfo.class, "a"));
        assertEquals(1, dataStore.removeAll(NoteInfo.class, NoteInfo.Field.PRIORITY.lessThanOrEqual(2)));
        assertEquals(List.of("b"), ids(dataStore.readAll(NoteInfo.class)));
    }

    @Test
    void blockCommitsOnlyWhenAsked() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(new NoteInfo("kept", "x", 1));
            tx.commit();
            dataStore.insert(new NoteInfo("dropped", "x", 1));
            // Writable blocks do not nest.
            assertThrows(IllegalStateException.class, () -> dataStore.beginReadWriteTransaction());
        }
        assertEquals(List.of("kept"), ids(dataStore.readAll(NoteInfo.class)));

        // A unique column violated is reported as such.
        assertThrows(DataStoreConstraintViolationException.class, () -> dataStore.insert(new NoteInfo("kept", "y", 2)));
    }

    @Test
    void hooksSeeInsertsUpdatesAndRemovals() {
        List<String> seen = new ArrayList<>();
        DbHook<NoteInfo> hook = new DbHook<NoteInfo>() {
            @Override
            public void postInsert(NoteInfo entity) {
                seen.add("insert " + entity.getId());
            }

            @Override
            public void postUpdate(NoteInfo original, NoteInfo modified) {
                seen.add("update " + original.getText() + " -> " + modified.getText());
            }

            @Override
            public void postRemove(NoteInfo entity) {
                seen.add("remove " + entity.getId());
            }
        };
        dataStore.registerDbHook(NoteInfo.class, hook);
        try {
            dataStore.insert(new NoteInfo("h", "before", 1));
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                dataStore.getById(NoteInfo.class, "h").get().setText("after");
                tx.commit();
            }
            // With a hook, a filtered update goes through the entities so the hook sees it.
            dataStore.update(NoteInfo.class, NoteInfo.Field.ID.isEqualTo("h"), NoteInfo.Field.TEXT.set("again"));
            dataStore.removeById(NoteInfo.class, "h");
        } finally {
            dataStore.unregisterDbHook(NoteInfo.class, hook);
        }
        assertEquals(List.of("insert h", "update before -> after", "update after -> again", "remove h"), seen);
    }

    @Test
    void newPatchesAreAppliedOnceOnTheExistingSchema() throws Exception {
        HsqlTestSchemaProvider.PATCHES.put("second", new TextPatch("ALTER TABLE note ADD COLUMN colour varchar(16)"));
        provider.checkSchema();
        provider.checkSchema();
        try (Connection c = DriverManager.getConnection(provider.getConnectionUrl(), provider.getUser(), provider.getPassword());
                Statement s = c.createStatement()) {
            List<String> applied = new ArrayList<>();
            try (ResultSet rs = s.executeQuery("SELECT name FROM patch ORDER BY name")) {
                while (rs.next()) {
                    applied.add(rs.getString(1));
                }
            }
            assertEquals(List.of("first", "second"), applied);
            try (ResultSet rs = s.executeQuery("SELECT colour FROM note")) {
                assertFalse(rs.next());
            }
            // The patch known when the schema was created was never run.
            assertThrows(Exception.class, () -> s.executeQuery("SELECT never_added FROM note"));
        }
    }
}
