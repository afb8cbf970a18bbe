package com.meldavik.vms.server.common.elevate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.serenity.types.ConnectionStatusReasonEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.VxConnectionConfigInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Requesting the remote connection as the config handler does, with the remote service out of
 * reach: the request fails and the stored connection is marked failed.
 */
class ConnectionManagerImplTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static LocalCluster cluster;
    static CurrentVxConnectionConfig currentConfig;
    static ConnectionManagerImpl manager;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"elevate\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        cluster = new LocalCluster();
        cluster.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceInfo.builder().id("system").ip(new Ip("127.0.0.1")).build());
            tx.commit();
        }
        currentConfig = new CurrentVxConnectionConfig(dataStore, cluster);
        currentConfig.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Nothing answers HTTPS on this host, so every call to the remote service fails.
            dataStore.readOne(VxConnectionConfigInfo.class).get().setHost("127.0.0.1");
            tx.commit();
        }
        currentConfig.invalidateAll();
        ElevateClientFactory factory = new ElevateClientFactory(currentConfig, ClientBuilder.newClient());
        manager = new ConnectionManagerImpl(dataStore, product(), cluster, currentConfig, factory);
        manager.start();
    }

    @AfterAll
    static void stop() {
        manager.stop();
        dataStore.stop();
    }

    @Test
    void unreachableRemoteMarksTheConnectionFailed() {
        assertThrows(WebApplicationException.class, () -> manager.requestConnection());

        VxConnectionConfigInfo stored = dataStore.readOne(VxConnectionConfigInfo.class).get();
        assertEquals(ConnectionStatusEnum.FAILED, stored.getStatus());
        assertEquals(ConnectionStatusReasonEnum.UNKNOWN, stored.getStatusReason().orElse(null));
    }

    private static ProductInformation product() {
        return new ProductInformation() {
            public String getModelName() {
                return "test";
            }

            public String getName() {
                return "test";
            }

            public ProductType getProductType() {
                return ProductType.VXPRO;
            }

            public String getVersion() {
                return "1";
            }

            public String getDeviceId() {
                return "system";
            }
        };
    }
}
