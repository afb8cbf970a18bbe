package com.meldavik.vms.internal.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The failover check a peer recorder asks of this one (/internal/failover/check): the cameras
 * assigned to this recorder's own data storage that cannot record now.
 */
class FailoverCheckHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"failovercheck\"}");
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
    void listsOnlyTheLocallyAssignedCamerasThatCannotRecord() {
        DataStorageInfo local = storage("local-storage", true);
        DataStorageInfo peer = storage("peer-storage", false);
        DeviceInfo ready = camera("cam-ready");
        DeviceInfo stalled = camera("cam-stalled");
        DeviceInfo elsewhere = camera("cam-elsewhere");
        dataStore.insert(local);
        dataStore.insert(peer);
        dataStore.insert(ready);
        dataStore.insert(stalled);
        dataStore.insert(elsewhere);
        dataStore.insert(assignment("a1", ready, local));
        dataStore.insert(assignment("a2", stalled, local));
        dataStore.insert(assignment("a3", elsewhere, peer));

        // Only cam-ready has a volume for its next file; the others would need failover.
        Volume volume = (Volume) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Volume.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getSnapshot")) {
                        return Proxy.newProxyInstance(getClass().getClassLoader(),
                                new Class<?>[] {com.meldavik.vms.recorder.api.VolumeSnapshot.class},
                                (p, m, a) -> m.getName().equals("isAvailable") ? Boolean.TRUE : null);
                    }
                    return null;
                });
        VolumeManager volumes = (VolumeManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {VolumeManager.class},
                (proxy, method, args) -> {
                    if (method.isDefault()) {
                        return java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    if (method.getName().equals("getVolumeForNextFile")) {
                        return "cam-ready".equals(args[0]) ? Optional.of(volume) : Optional.empty();
                    }
                    throw new UnsupportedOperationException(method.getName());
                });

        FailoverCheckHandler handler = new FailoverCheckHandler();
        handler.setDataStore(dataStore);
        handler.setVolumeManager(volumes);

        assertEquals(List.of("cam-stalled"), handler.check().getEntity());
    }

    private static DataStorageInfo storage(String id, boolean local) {
        return DataStorageInfo.builder().id(id).local(local).type(DataStorageTypeEnum.VXS).lastModified(DateTime.now()).build();
    }

    private static DeviceInfo camera(String id) {
        return DeviceInfo.builder().id(id).ip(new Ip("10.0.0.5")).build();
    }

    private static DeviceAssignmentInfo assignment(String id, DeviceInfo camera, DataStorageInfo storage) {
        return DeviceAssignmentInfo.builder().id(id).camera(camera).dataStorage(storage)
                .since(DateTime.now()).lastModified(DateTime.now()).build();
    }
}
