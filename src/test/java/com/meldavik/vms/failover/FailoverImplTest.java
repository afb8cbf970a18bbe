package com.meldavik.vms.failover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.assignment.AssignmentControllerImpl;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.ClusterFactory;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.failover.types.MonitoredRecorderConfig;
import com.meldavik.vms.failover.types.MonitoredTimeTable;
import com.meldavik.vms.failover.types.RecordingSchedule;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.FailoverPoolInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.uri.UriComponent;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A VxS joining a failover group first asks the group's recorder for its own device, by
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

    /**
     * A VxS with a schedule of its own (made through REST: no recorder device, its trigger
     * on its time table) joins a group and leaves failover mode again. Its schedule and time table
     * stay; copies of monitored recorders' schedules (naming their recorder) and time tables
     * ("id@recorder") go.
     */
    @Test
    void theOwnScheduleWithItsTimeTableOutlastsAGroup() throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo own = dataStore.insert(DataStorageInfo.builder().id("own").local(true)
                    .type(DataStorageTypeEnum.VXS).failoverEnabled(true).build());
            dataStore.insert(DeviceInfo.builder().id("own-vxs").ip(new Ip("10.0.9.3")).type(DeviceTypeEnum.RECORDER)
                    .dataStorage(own).deleted(false).build());
            own.setFailoverPool(dataStore.insert(FailoverPoolInfo.builder().addMonitors(own).build()));
            TimeTableInfo timeTable = dataStore.insert(TimeTableInfo.builder().id("always").name("always").build());
            ScheduleInfo schedule = dataStore.insert(ScheduleInfo.builder().id("own-schedule").allDataSources(true).build());
            schedule.addScheduleTriggers(dataStore.insert(ScheduleTriggerInfo.builder().id("own-trigger")
                    .framerate(RecordFramerateEnum.NORMAL).schedule(schedule).timeTable(timeTable).build()));
            dataStore.insert(TimeTableInfo.builder().id("always@peer-vxs").name("always").build());
            tx.commit();
        }
        LocalCluster cluster = new LocalCluster();
        cluster.start();
        // Joining a group whose stores hold none of these, the VxS cleans its copies of the group's.
        new RecordingScheduleListener(dataStore).preclean(cluster.getKVStore("schedules", RecordingSchedule.class));
        new MonitoredTimeTableListener(dataStore).preclean(cluster.getKVStore("timetables", MonitoredTimeTable.class));
        assertFalse(dataStore.getById(TimeTableInfo.class, "always@peer-vxs").isPresent());
        dataStore.insert(TimeTableInfo.builder().id("weekdays@peer-vxs").name("weekdays").build());

        ProductInformation product = proxy(ProductInformation.class, (p, method, args) -> "own-vxs");
        HttpConfig http = proxy(HttpConfig.class, (p, method, args) -> 9091);
        ClusterFactory clusters = proxy(ClusterFactory.class, (p, method, args) -> cluster);
        // Entering and then leaving failover mode each end by refreshing the local assignments.
        CountDownLatch left = new CountDownLatch(2);
        AssignmentControllerImpl assignments = new AssignmentControllerImpl(dataStore, null, null, product, Optional.empty()) {
            @Override
            public synchronized void refreshLocal(DataStorageInfo local) {
                left.countDown();
            }
        };
        FailoverImpl failover = new FailoverImpl(null, clusters, dataStore, null, assignments, http, product, null);
        failover.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // The group still held this VxS's schedule from a time it was monitored: a copy came in.
            dataStore.insert(ScheduleInfo.builder().id("own-schedule@own-vxs").allDataSources(true)
                    .recorderDevice(dataStore.getById(DeviceInfo.class, "own-vxs").get()).build());
            FailoverPoolInfo pool = dataStore.getById(DataStorageInfo.class, "own").get().getFailoverPool().get();
            pool.getMonitors().forEach(monitor -> monitor.setFailoverPool(null));
            dataStore.remove(pool);
            tx.commit();
        }
        try {
            assertTrue(left.await(20, TimeUnit.SECONDS), "left failover mode");
        } finally {
            failover.stopService();
        }

        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            ScheduleInfo schedule = dataStore.getById(ScheduleInfo.class, "own-schedule").get();
            assertEquals(Optional.of("always"), schedule.getScheduleTriggers().iterator().next().getTimeTable()
                    .map(TimeTableInfo::getId));
            assertFalse(dataStore.getById(ScheduleInfo.class, "own-schedule@own-vxs").isPresent());
            assertFalse(dataStore.getById(TimeTableInfo.class, "weekdays@peer-vxs").isPresent());
        }
    }

    /**
     * A member that left the group leaves this VxS's pool, also when events still name its
     * device (its device_offline from a time it was monitored).
     */
    @Test
    void aDepartedMemberNamedByEventsLeavesThePool() throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo gone = dataStore.insert(DataStorageInfo.builder().id("gone").type(DataStorageTypeEnum.VXS)
                    .failoverEnabled(true).build());
            DeviceInfo device = dataStore.insert(DeviceInfo.builder().id("gone").ip(new Ip("10.0.9.5"))
                    .type(DeviceTypeEnum.RECORDER).dataStorage(gone).deleted(false).build());
            gone.setFailoverPool(dataStore.insert(FailoverPoolInfo.builder().addMonitors(gone).build()));
            DateTime now = DateTime.now();
            dataStore.insert(EventInfo.builder().id("gone-offline").ackState(AckStateEnum.NO_ACK_NEEDED).ackTime(now)
                    .eventTime(now).audibleNotify(false).severity(1).situationType("system/device_offline")
                    .sourceId("gone").sourceDevice(device).initial(true).lastModified(now).build());
            tx.commit();
        }
        new RecorderConfigListener(dataStore, false, null).onRemove("gone", Optional.of(
                MonitoredRecorderConfig.builder().id("gone").host(new Ip("10.0.9.5").toHost()).build()));
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            assertFalse(dataStore.getById(DataStorageInfo.class, "gone").get().getFailoverPool().isPresent());
        }
    }

    /**
     * A time table that the database fails to store fails its add, so the store's caller is told.
     */
    @Test
    void aTimeTableTheDatabaseFailsToStoreFailsItsAdd() {
        DataStore failing = proxy(DataStore.class, (p, method, args) -> switch (method.getName()) {
            case "beginReadWriteTransaction" -> proxy(DbTransaction.class, (t, m, a) -> null);
            case "getById" -> Optional.empty();
            default -> throw new DataStoreException("disk full");
        });
        MonitoredTimeTable timeTable = MonitoredTimeTable.builder()
                .timeTable(TimeTable.builder().id("always").name("always").build()).build();
        assertThrows(DataStoreException.class,
                () -> new MonitoredTimeTableListener(failing).onAdd("always@peer-vxs", Optional.of(timeTable)));
    }
}
