package com.meldavik.vms.integrations.accesscontrol.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.integrations.accesscontrol.types.ACSAccessPointStatusEnum;
import com.meldavik.vms.serenity.handler.accesspoints.AccessPointsHandler;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.translator.AccessPointTranslator;
import com.meldavik.vms.serenity.types.AccessPoint;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.AccessPointTypeEnum;
import com.meldavik.vms.serenity.types.AccessStatusEnum;
import com.meldavik.vms.serenity.types.AlarmInputTypeEnum;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceInteger;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.AccessPointInfo;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The access-control integration on the embedded database, with a local peer on 127.0.0.1 standing in for the
 * access-control system: the manager syncs the system's doors and alarms when an access controller
 * is added, a door is locked through the REST handler, and the situations the controller reports
 * set the stored door and alarm states.
 */
class AccessControlIntegrationTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static LocalCluster cluster;
    static AccessControlManagerImpl manager;
    static AccessPointsHandler handler;
    static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"accesscontrol\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        cluster = new LocalCluster();
        cluster.start();
        manager = new AccessControlManagerImpl(dataStore, cluster);
        manager.start();
        Authorization permitAll = (Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        EventReporting events = (EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> null);
        handler = new AccessPointsHandler(dataStore, permitAll, new SerenityPagingHelper(dataStore), events, manager,
                new AccessPointTranslator(permitAll));
        RequestContext.getContext().setVersion(SerenityVersion.V5_1);
    }

    @AfterAll
    static void stop() {
        RequestContext.clearContext();
        manager.stop();
        cluster.close();
        dataStore.stop();
    }

    @Test
    void doorsAndAlarmsAreSyncedAndADoorIsLockedThroughTheHandler() throws Exception {
        BlockingQueue<JsonNode> requests = new LinkedBlockingQueue<>();
        ServerSocket server = peer(requests, request -> {
            String name = request.get("Request").asText();
            int page = request.get("Command").get("Page").asInt();
            switch (name) {
                case "ACSGetAccessPointList":
                    // Two pages: a door watched by a camera, then a gate.
                    return page == 1
                            ? "{\"Response\":{\"Success\":true,\"Page\":1,\"Pages\":2,\"AccessPoints\":[{\"Id\":\"door-1\","
                                    + "\"Name\":\"Front door\",\"AccessPointDeviceType\":0,\"Status\":3,"
                                    + "\"AssociatedCameras\":[\"cam-1/video/1\"]}]}}"
                            : "{\"Response\":{\"Success\":true,\"Page\":2,\"Pages\":2,\"AccessPoints\":[{\"Id\":\"gate-1\","
                                    + "\"Name\":\"Yard gate\",\"AccessPointDeviceType\":2,\"Status\":0,\"AssociatedCameras\":[]}]}}";
                case "ACSGetAlarmList":
                    return "{\"Response\":{\"Success\":true,\"Page\":1,\"Pages\":1,\"Alarms\":[{\"Id\":\"alarm-1\","
                            + "\"Name\":\"Fire panel\",\"Type\":2,\"State\":0}]}}";
                default:
                    return "{\"Response\":{\"Success\":true,\"Message\":\"done\"}}";
            }
        });
        DeviceInfo camera = DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).build();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(camera);
            dataStore.insert(DataSourceInfo.builder().id("cam-1/video/1").parent(camera).streamType(DataSourceTypeEnum.VIDEO).build());
            dataStore.insert(DeviceInfo.builder().id("acs-1").ip(new Ip("127.0.0.1")).port(server.getLocalPort())
                    .type(DeviceTypeEnum.ACCESS_CONTROLLER).state(DeviceStateEnum.OFFLINE).build());
            tx.commit();
        }

        // Adding the controller starts its sync at once: both pages of doors, then the alarms.
        assertEquals("ACSGetAccessPointList", requests.take().get("Request").asText());
        assertEquals(2, requests.take().get("Command").get("Page").asInt());
        assertEquals("ACSGetAlarmList", requests.take().get("Request").asText());
        waitFor(() -> dataStore.getById(DeviceInfo.class, "acs-1").get().getState() == DeviceStateEnum.ONLINE);

        AccessPoint door = handler.getAccessPoint(null, "door-1");
        assertEquals(Optional.of("Front door"), door.getName());
        assertEquals(List.of(AccessStatusEnum.CLOSED), door.getStatus().get());
        assertEquals(Optional.of(AccessPointTypeEnum.DOOR_DEVICE), door.getType());
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            assertEquals(List.of("cam-1/video/1"), dataStore.getById(AccessPointInfo.class, "door-1").get()
                    .getLinkedDataSources().stream().map(DataSourceInfo::getId).collect(Collectors.toList()));
        }
        assertEquals(Optional.of(AccessPointTypeEnum.GATE), handler.getAccessPoint(null, "gate-1").getType());
        AlarmInputInfo alarm = dataStore.getById(AlarmInputInfo.class, "alarm-1").get();
        assertEquals(Optional.of(AlarmInputTypeEnum.FIRE), alarm.getType());
        assertEquals(AlarmStateEnum.ACTIVE, alarm.getState());

        // Locking the door for 30 s sends the door with the locked status to the system.
        Response locked = handler.lockAccessPoint("door-1", new ResourceInteger.Builder().value(30).build());
        assertEquals(Response.Status.ACCEPTED.getStatusCode(), locked.getStatus());
        JsonNode lock = requests.take();
        assertEquals("ACSSetAccessPointCondition", lock.get("Request").asText());
        JsonNode sent = lock.get("Command").get("AccessPoint");
        assertEquals("door-1", sent.get("Id").asText());
        assertEquals(ACSAccessPointStatusEnum.LOCKED.getValue(), sent.get("Status").asInt());
        assertEquals(30, sent.get("RestoreStateTime").asInt());
        assertEquals("cam-1/video/1", sent.get("AssociatedCameras").get(0).asText());
        server.close();
    }

    @Test
    void aRefusedAlarmListStillSyncsTheDoorsAndAnUnreachableControllerGoesOffline() throws Exception {
        BlockingQueue<JsonNode> requests = new LinkedBlockingQueue<>();
        ServerSocket server = peer(requests, request -> request.get("Request").asText().equals("ACSGetAlarmList")
                ? "{\"Response\":{\"Success\":false,\"Message\":\"alarms not licensed\"}}"
                : "{\"Response\":{\"Success\":true,\"Page\":1,\"Pages\":1,\"AccessPoints\":[{\"Id\":\"door-9\","
                        + "\"Name\":\"Back door\",\"AccessPointDeviceType\":1,\"Status\":1,\"AssociatedCameras\":[]}]}}");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo controller = dataStore.insert(DeviceInfo.builder().id("acs-2").ip(new Ip("127.0.0.1"))
                    .port(server.getLocalPort()).type(DeviceTypeEnum.ACCESS_CONTROLLER).state(DeviceStateEnum.OFFLINE).build());
            // A door stored earlier that the system no longer reports.
            dataStore.insert(AccessPointInfo.builder().id("door-8").name("Old door").parent(controller)
                    .type(AccessPointTypeEnum.DOOR_DEVICE).build());
            tx.commit();
        }

        // The refusal of the alarms is only logged: the doors are kept and the controller is online.
        waitFor(() -> dataStore.getById(DeviceInfo.class, "acs-2").get().getState() == DeviceStateEnum.ONLINE);
        assertEquals(List.of(AccessStatusEnum.UNLOCKED), handler.getAccessPoint(null, "door-9").getStatus().get());
        assertTrue(dataStore.getById(AccessPointInfo.class, "door-8").isEmpty());

        // Once nothing answers on its port, the next sync marks it offline.
        server.close();
        AccessControlManagerTaskData due = new AccessControlManagerTaskData();
        manager.sync("acs-2", due);
        assertEquals(DeviceStateEnum.OFFLINE, dataStore.getById(DeviceInfo.class, "acs-2").get().getState());
        assertEquals(0, due.getNextResyncTime());
    }

    @Test
    void aControllerThatNeverAnswersGoesOffline() throws Exception {
        // The peer reads the requests but sends nothing back.
        ServerSocket server = peer(new LinkedBlockingQueue<>(), request -> "");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceInfo.builder().id("acs-4").ip(new Ip("127.0.0.1")).port(server.getLocalPort())
                    .type(DeviceTypeEnum.ACCESS_CONTROLLER).state(DeviceStateEnum.ONLINE).build());
            tx.commit();
        }
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> manager.sync("acs-4", new AccessControlManagerTaskData()));
        assertEquals(DeviceStateEnum.OFFLINE, dataStore.getById(DeviceInfo.class, "acs-4").get().getState());
        server.close();
    }

    @Test
    void situationsFromTheControllerSetTheDoorStatusAndTheAlarmState() throws Exception {
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        unused.close();
        DeviceInfo controller = DeviceInfo.builder().id("acs-3").ip(new Ip("127.0.0.1")).port(unused.getLocalPort())
                .type(DeviceTypeEnum.ACCESS_CONTROLLER).build();
        DeviceInfo camera = DeviceInfo.builder().id("cam-3").ip(new Ip("10.0.0.7")).build();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(controller);
            dataStore.insert(camera);
            dataStore.insert(AccessPointInfo.builder().id("door-3").name("Side door").parent(controller)
                    .addStatus(AccessStatusEnum.LOCKED).type(AccessPointTypeEnum.DOOR_DEVICE).build());
            dataStore.insert(AlarmInputInfo.builder().ddid("alarm-3").id("alarm-3").name("Panic button").parent(controller)
                    .type(AlarmInputTypeEnum.ALARM).state(AlarmStateEnum.INACTIVE).build());
            tx.commit();
        }

        // A door situation that a camera reports is not the controller's: the door keeps its status.
        manager.notify(event(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_OPENED, camera, "access_point_id", "door-3"));
        assertEquals(List.of(AccessStatusEnum.LOCKED), handler.getAccessPoint(null, "door-3").getStatus().get());

        manager.notify(event(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_FORCED, controller, "access_point_id", "door-3"));
        manager.notify(event(InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE, controller, "alarm_input_id", "alarm-3"));
        assertEquals(List.of(AccessStatusEnum.FORCED), handler.getAccessPoint(null, "door-3").getStatus().get());
        assertEquals(AlarmStateEnum.ACTIVE, dataStore.getById(AlarmInputInfo.class, "alarm-3").get().getState());
    }

    private static EventInfo event(InternalSituationTypeEnum situation, DeviceInfo source, String property, String id) {
        DateTime now = DateTime.now();
        return EventInfo.builder().id(UUID.randomUUID().toString()).ackState(AckStateEnum.NO_ACK_NEEDED).ackTime(now)
                .eventTime(now).audibleNotify(false).severity(1).situationType(situation.getType())
                .situation(SituationInfo.builder().type(situation.getType()).build()).sourceId(source.getId())
                .sourceDevice(source).addEventProperties(property, id).initial(true).lastModified(now).build();
    }

    /**
     * A peer that answers each JSON request on a connection with the JSON that answer gives,
     * keeping every request it read.
     */
    private static ServerSocket peer(BlockingQueue<JsonNode> requests, Function<JsonNode, String> answer) throws IOException {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    JsonParser parser = JSON.getFactory().createParser(socket.getInputStream());
                    parser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
                    OutputStream out = socket.getOutputStream();
                    JsonNode request;
                    while ((request = JSON.readTree(parser)) != null) {
                        requests.add(request);
                        out.write(answer.apply(request).getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                } catch (IOException e) {
                    // the client went away: wait for the next one
                }
            }
        }, "access-control-peer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
