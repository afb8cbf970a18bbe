package com.meldavik.vms.volume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.Service;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The volume manager on the embedded database: a volume of a group is monitored, and
 * leaving its group stops its monitor, which no longer probes the path.
 */
class VolumeManagerImplTest {

    @TempDir
    static Path config;
    @TempDir
    static Path folder;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"volumemanager\"}");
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
    void aVolumeLeavingItsGroupIsNoLongerMonitored() throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo local = dataStore.insert(DataStorageInfo.builder().id("local").local(true)
                    .type(DataStorageTypeEnum.VXS).build());
            VolumeInfo volume = dataStore.insert(VolumeInfo.builder().id("vol-1").path(folder.toString()).dataStorage(local).build());
            dataStore.insert(VolumeGroupInfo.builder().id("group-1").name("recording").addVolumes(volume).build());
            tx.commit();
        }
        DeadlockMonitor monitor = new DeadlockMonitor() {
            @Override
            public Heartbeat register(Duration timeout) {
                return new Heartbeat() {
                    @Override
                    public HeartbeatClose open() {
                        return () -> { };
                    }

                    @Override
                    public boolean isHealthy() {
                        return true;
                    }
                };
            }

            @Override
            public void unregister(Heartbeat beat) {
            }

            @Override
            public Resource beginMonitoredBlock(int time, TimeUnit unit) {
                return Resource.NO_OP;
            }
        };
        VolumeManagerImpl manager = new VolumeManagerImpl(dataStore, monitor,
                proxy(EventManager.class, "subscription"), proxy(AssignmentController.class, 0),
                () -> new SharedBandwidthPool(100_000_000L, 10_000_000L));
        manager.start();
        try {
            assertEquals(1, manager.getVolumes().size());
            Volume volume = manager.getVolumes().iterator().next();
            ((Service) volume).awaitRunning(10, TimeUnit.SECONDS);
            // The volume's first probe stores its availability from the row it read before; the
            // group is changed only after that write and the refresh it starts, so neither puts
            // the old group back.
            for (int i = 0; i < 100 && !volume.getSnapshot().isAvailable(); i++) {
                Thread.sleep(100);
            }
            manager.refresh();

            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                VolumeGroupInfo group = dataStore.getById(VolumeGroupInfo.class, "group-1").get();
                group.removeVolumes(dataStore.getById(VolumeInfo.class, "vol-1").get());
                tx.commit();
            }
            manager.refresh();

            assertTrue(manager.getVolumes().isEmpty());
            ((Service) volume).awaitTerminated(10, TimeUnit.SECONDS);
        } finally {
            manager.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> method.getReturnType().isInstance(answer)
                        || method.getReturnType() == int.class ? answer : null);
    }
}
