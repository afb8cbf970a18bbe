package com.meldavik.vms.failover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FailoverPoolInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.uri.UriComponent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 47: a VxS joining a failover group first asks the group's recorder for its own device, by
 * embedding its devices filtered by the recorder's address in GET /system.
 */
class FailoverImplTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"failover\"}");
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

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, answers);
    }

    @Test
    void joiningAGroupAsksForTheRecorderByItsAddressInAnEmbedTheRecorderReads() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo local = dataStore.insert(DataStorageInfo.builder().id("local").local(true)
                    .type(DataStorageTypeEnum.VXS).failoverEnabled(true).build());
            dataStore.insert(DeviceInfo.builder().id("vxs").ip(new Ip("10.0.9.1")).type(DeviceTypeEnum.RECORDER)
                    .dataStorage(local).deleted(false).build());
            local.setFailoverPool(dataStore.insert(FailoverPoolInfo.builder().addMonitors(local).build()));
            tx.commit();
        }
        DeviceInfo peer = DeviceInfo.builder().id("peer-vxs").ip(new Ip("10.0.9.2")).type(DeviceTypeEnum.RECORDER)
                .deleted(false).build();
        DataStorageInfo peerStorage = DataStorageInfo.builder().id("peer").type(DataStorageTypeEnum.VXS).build();

        // The peer's client keeps the request and goes no further.
        List<URI> asked = new ArrayList<>();
        SerenityClient client = proxy(SerenityClient.class, (p, method, args) -> {
            asked.add((URI) args[0]);
            throw new IllegalStateException("not reached");
        });
        SerenityClientBuilder clients = proxy(SerenityClientBuilder.class, (p, method, args) ->
                method.getName().equals("build") ? client : p);
        ProductInformation product = proxy(ProductInformation.class, (p, method, args) -> "vxs");
        HttpConfig http = proxy(HttpConfig.class, (p, method, args) -> 9091);
        FailoverImpl failover = new FailoverImpl(clients, null, dataStore, null, null, http, product, null);

        assertThrows(IllegalStateException.class, () -> failover.joinGroup(peerStorage, peer));

        // The peer reads the embed query parameter as its EmbedUtil does.
        UriInfo request = proxy(UriInfo.class, (p, method, args) ->
                UriComponent.decodeQuery(asked.get(0), true));
        assertEquals(Optional.of(Map.of("/meldavik/rel/devices", Map.of("ip", "10.0.9.2"))),
                EmbedUtil.getEmbedParam(request));
    }
}
