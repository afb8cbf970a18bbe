package com.meldavik.vms.recordermanager.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.resource.management.ResourceManagerImpl;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.util.collections.PagedCollection;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FailoverPoolInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A VxS that joined a failover group (its pool monitored by itself and the group's
 * recorder) switches failover off again through its vxsconfig; a pixel search's clips are fetched
 * after the request that started it.
 */
class LocalRecorderManagerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"localrecorder\"}");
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
    void failoverIsSwitchedOffAfterAJoin() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo local = dataStore.insert(DataStorageInfo.builder().id("local").local(true)
                    .type(DataStorageTypeEnum.VXS).videoStreamSource(StreamSourceEnum.PRIMARY).failoverEnabled(true).build());
            DataStorageInfo peer = dataStore.insert(DataStorageInfo.builder().id("peer").local(false)
                    .type(DataStorageTypeEnum.VXS).failoverEnabled(true).build());
            dataStore.insert(DeviceInfo.builder().id("vxs").ip(new Ip("10.0.8.1")).type(DeviceTypeEnum.RECORDER)
                    .dataStorage(local).deleted(false).build());
            dataStore.insert(DeviceInfo.builder().id("peer-vxs").ip(new Ip("10.0.8.2")).type(DeviceTypeEnum.RECORDER)
                    .dataStorage(peer).deleted(false).build());
            FailoverPoolInfo pool = dataStore.insert(FailoverPoolInfo.builder().addMonitors(local).addMonitors(peer).build());
            local.setFailoverPool(pool);
            peer.setFailoverPool(pool);
            tx.commit();
        }
        ProductInformation product = (ProductInformation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProductInformation.class}, (p, method, args) ->
                        method.getName().equals("getProductType") ? ProductInformation.ProductType.VXS
                                : method.getName().equals("getDeviceId") ? "vxs" : null);
        ResourceManagerImpl resources = new ResourceManagerImpl();
        resources.start();
        LocalRecorderManager recorderManager = new LocalRecorderManager(null, null, null, null, product, dataStore,
                resources, null, null, null, null, null, null, null, Optional.empty(), null);
        recorderManager.start();
        try {
            recorderManager.patchVxsConfig("vxs", ConfigVxStorage.Patch.builder().failoverEnabled(false).build());
        } finally {
            recorderManager.stop();
        }

        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            assertEquals(0, dataStore.readAll(FailoverPoolInfo.class).size());
            DataStorageInfo local = dataStore.getById(DataStorageInfo.class, "local").get();
            assertFalse(local.getFailoverPool().isPresent());
            assertFalse(local.isFailoverEnabled());
            assertFalse(dataStore.getById(DataStorageInfo.class, "peer").get().getFailoverPool().isPresent());
        }
    }

    /** A failover VxS monitoring two recorders is set to monitor one, then none. */
    @Test
    void theMonitoredSetIsMadeSmaller() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo local = dataStore.insert(DataStorageInfo.builder().id("monitor").local(true)
                    .type(DataStorageTypeEnum.VXS).videoStreamSource(StreamSourceEnum.PRIMARY).failoverEnabled(true).build());
            dataStore.insert(DeviceInfo.builder().id("monitor-vxs").ip(new Ip("10.0.7.1")).type(DeviceTypeEnum.RECORDER)
                    .dataStorage(local).deleted(false).build());
            FailoverPoolInfo pool = dataStore.insert(FailoverPoolInfo.builder().addMonitors(local).build());
            local.setFailoverPool(pool);
            for (int i = 2; i <= 3; i++) {
                DataStorageInfo subject = dataStore.insert(DataStorageInfo.builder().id("subject" + i).local(false)
                        .type(DataStorageTypeEnum.VXS).build());
                dataStore.insert(DeviceInfo.builder().id("subject" + i + "-vxs").ip(new Ip("10.0.7." + i))
                        .type(DeviceTypeEnum.RECORDER).dataStorage(subject).deleted(false).build());
                pool.addSubjects(subject);
            }
            tx.commit();
        }
        ProductInformation product = (ProductInformation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProductInformation.class}, (p, method, args) ->
                        method.getName().equals("getProductType") ? ProductInformation.ProductType.VXS
                                : method.getName().equals("getDeviceId") ? "monitor-vxs" : null);
        ResourceManagerImpl resources = new ResourceManagerImpl();
        resources.start();
        LocalRecorderManager recorderManager = new LocalRecorderManager(null, null, null, null, product, dataStore,
                resources, null, null, null, null, null, null, null, Optional.empty(), null);
        recorderManager.start();
        try {
            recorderManager.patchVxsConfig("monitor-vxs", ConfigVxStorage.Patch.builder()
                    .failoverMonitor(ImmutableList.of("subject2-vxs")).build());
            assertEquals(List.of("subject2-vxs"), recorderManager.getVxsConfig("monitor-vxs").getFailoverMonitor().get());
            recorderManager.patchVxsConfig("monitor-vxs", ConfigVxStorage.Patch.builder()
                    .failoverMonitor(ImmutableList.of()).build());
            assertEquals(List.of(), recorderManager.getVxsConfig("monitor-vxs").getFailoverMonitor().get());
            recorderManager.patchVxsConfig("monitor-vxs", ConfigVxStorage.Patch.builder().failoverEnabled(false).build());
        } finally {
            recorderManager.stop();
        }
    }

    @Test
    void pixelSearchClipsAreFetchedLater() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam").ip(new Ip("10.0.6.2"))
                    .type(DeviceTypeEnum.CAMERA).deleted(false).build());
            dataStore.insert(DataSourceInfo.builder().id("cam:video").parent(camera).streamType(DataSourceTypeEnum.VIDEO).build());
            tx.commit();
        }
        // As newPixelSearch does, the search holds a data source read outside any block.
        PixelSearchSessionImpl search = new PixelSearchSessionImpl(dataStore.getById(DataSourceInfo.class, "cam:video").get(),
                PagedCollection.wrap(List.of()), Resource.NO_OP);
        SessionManager sessions = (SessionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SessionManager.class}, (p, method, args) -> Optional.of(search));
        LocalRecorderManager recorderManager = new LocalRecorderManager(null, null, null, null, null, dataStore,
                null, sessions, null, null, null, null, null, null, Optional.empty(), null);
        try {
            assertEquals(List.of(), recorderManager.getPixelSearchClips(search.getId()));
        } finally {
            search.shutdown();
        }
    }
}
