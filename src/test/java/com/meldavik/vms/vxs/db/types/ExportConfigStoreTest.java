package com.meldavik.vms.vxs.db.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The export settings row on the embedded database, as the exports manager creates it on first
 * start and the exports handler reads it: no forced protection and no default password until set.
 */
class ExportConfigStoreTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"exportconfig\"}");
        System.setProperty("hibernate.hbm2ddl.auto", "validate");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void initialEntryForcesNothingUntilProtectionIsSet() {
        dataStore.insert(ExportConfigInfo.builder().build());

        ExportConfigInfo initial = dataStore.readOne(ExportConfigInfo.class).get();
        assertFalse(initial.isForceProtect());
        assertEquals(Optional.empty(), initial.getPassword());

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.readOne(ExportConfigInfo.class).get().setForceProtect(true).setPassword("secret");
            tx.commit();
        }
        ExportConfigInfo updated = dataStore.readOne(ExportConfigInfo.class).get();
        assertTrue(updated.isForceProtect());
        assertEquals(Optional.of("secret"), updated.getPassword());
    }
}
