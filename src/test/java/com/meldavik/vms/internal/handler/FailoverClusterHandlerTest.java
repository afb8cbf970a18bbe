package com.meldavik.vms.internal.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.failover.types.FailoverConfig;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.NotFoundException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The failover group's cluster a joining recorder asks of this one (/vxs/internal/failover/cluster):
 * the name and password this recorder's failover mode keeps.
 */
class FailoverClusterHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"failovercluster\"}");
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
    void answersTheClusterOnlyInFailoverMode() {
        FailoverClusterHandler handler = new FailoverClusterHandler();
        handler.setDataStore(dataStore);
        assertThrows(NotFoundException.class, handler::getCluster);

        dataStore.insert(new PropertyInfo("failover_name", "group-1"));
        dataStore.insert(new PropertyInfo("failover_password", "secret-1"));
        assertEquals(new FailoverConfig("group-1", "secret-1"), handler.getCluster());
    }
}
