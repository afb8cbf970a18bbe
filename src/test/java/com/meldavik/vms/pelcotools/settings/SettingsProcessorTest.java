package com.meldavik.vms.pelcotools.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.onvif.soap.OnvifDeviceManagementClient;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.SiteRequestManager;
import com.meldavik.vms.pelcotools.changeStream.ChangeEventListenerImpl;
import com.meldavik.vms.pelcotools.db.HsqlDataStoreManager;
import com.meldavik.vms.pelcotools.db.HsqlSchemaProvider;
import com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.ToolboxDeviceChangeHandler;
import com.meldavik.vms.pelcotools.db.types.RelayOutputDbObject;
import com.meldavik.vms.pelcotools.discovery.UpdateDeviceHandler;
import com.meldavik.vms.pelcotools.grpc.AlarmInput;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.GetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateAlarmInputRequest;
import com.meldavik.vms.pelcotools.upgradeTracker.DeviceMaintenanceRegistry;
import com.meldavik.vms.util.StringLocalization;

import com.google.common.collect.ImmutableSet;
import com.google.protobuf.StringValue;
import com.sun.net.httpserver.HttpServer;
import io.grpc.stub.StreamObserver;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bulk settings streamed to SettingsProcessor (as DeviceRequestService creates it) reach
 * the Toolbox store through the category handler and UpdateDeviceHandler, and are read back by
 * GetConfig; a batch with an invalid multicast value is refused for every host.
 */
class SettingsProcessorTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static HsqlDataStoreManager store;
    static ChangeEventListenerImpl listener;
    static DriverManager noDrivers;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        // backups are stored next to it, in files/backups
        System.setProperty("config.static", config.resolve("load").toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"toolboxsettings\"}");
        HsqlSchemaProvider schema = new HsqlSchemaProvider();
        schema.start();
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(schema);
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        listener = new ChangeEventListenerImpl();
        listener.start();
        store = new HsqlDataStoreManager();
        store.bindDataStore(dataStore);
        store.bindCacheEventListener(listener);
        // Local devices without a running driver: the relay settings need none.
        noDrivers = (DriverManager) Proxy.newProxyInstance(DriverManager.class.getClassLoader(),
                new Class<?>[] {DriverManager.class}, (p, m, a) -> {
                    if (m.getName().equals("getDriverFromDeviceId")) {
                        return Optional.empty();
                    }
                    throw new UnsupportedOperationException(m.getName());
                });
        store.insertNewDevice(DeviceDbObject.builder().id("cam-1").name("Lobby")
                .ip(InetAddress.getByName("10.0.0.5")).type(Device.Type.CAMERA).state(DeviceState.ONLINE).local(true)
                .addRelayOutputs(RelayOutputDbObject.builder().id("relay-1").name("relay-1").enabled(true)
                        .device(DeviceDbObject.builder().id("cam-1").ip(InetAddress.getByName("10.0.0.5")).build()).build())
                .addAlarmInputs(AlarmInputDbObject.builder().id("alarm-1").name("alarm-1").type(AlarmInput.Type.FIRE)
                        .device(DeviceDbObject.builder().id("cam-1").ip(InetAddress.getByName("10.0.0.5")).build()).build())
                .build());
    }

    @AfterAll
    static void stop() {
        listener.stop();
        dataStore.stop();
    }

    @Test
    void relaySettingsAreStoredAndReadBack() {
        Results results = new Results();
        StreamObserver<SetConfigRequest> requests = processor(results).setConfiguration(results.responses());
        requests.onNext(set("cam-1", "Relays|relay-1|NAME", "Gate"));
        requests.onNext(set("cam-1", "Relays|relay-1|STATUS", RelaySettingsHandler.statusValueDisabled));
        requests.onCompleted();

        assertTrue(results.completed);
        assertEquals(List.of(), results.errors);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            RelayOutputDbObject relay = store.getRelayOutput("relay-1").get();
            assertEquals(Optional.of("Gate"), relay.getName());
            assertFalse(relay.isEnabled());
        }

        Results read = new Results();
        processor(read).getConfiguration(GetConfigRequest.newBuilder().setHostId("relay-1").build());
        assertTrue(read.completed);
        assertEquals(1, read.settings.size());
        ConfigSetting name = read.settings.get(0).getChildSettingList().stream()
                .filter(c -> c.getId().equals("Relays|relay-1|NAME")).findFirst().get();
        assertEquals("Gate", name.getValueString());
    }

    @Test
    void renamingAnAlarmInputKeepsItsType() {
        Results results = new Results();
        StreamObserver<SetConfigRequest> requests = processor(results).setConfiguration(results.responses());
        requests.onNext(set("cam-1", "Alarms|alarm-1|NAME", "Back door"));
        requests.onCompleted();

        assertEquals(List.of(), results.errors);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            AlarmInputDbObject alarm = store.getAlarmInput("alarm-1").get();
            assertEquals(Optional.of("Back door"), alarm.getName());
            assertEquals(Optional.of(AlarmInput.Type.FIRE), alarm.getType());
        }
    }

    @Test
    void oddMulticastPortRefusesTheWholeBatch() {
        Results results = new Results();
        StreamObserver<SetConfigRequest> requests = processor(results).setConfiguration(results.responses());
        requests.onNext(SetConfigRequest.newBuilder().setHostId("cam-1").setId("Stream|video|MULTICAST_PORT").setNewValueInt32(5001).build());
        requests.onNext(set("cam-1", "Relays|relay-1|NAME", "Never stored"));
        requests.onCompleted();

        assertEquals(1, results.errors.size());
        assertEquals(SetConfigError.Status.INVALID_ARGUMENT, results.errors.get(0).getError().getStatus());
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            assertFalse(store.getRelayOutput("relay-1").get().getName().equals(Optional.of("Never stored")));
        }
    }

    @Test
    void anAlarmInputOfASiteDeviceAlsoFoundLocallyIsRenamedOnItsSite() throws Exception {
        store.insertNewDevice(DeviceDbObject.builder().id("cam-2").name("Dock")
                .ip(InetAddress.getByName("10.0.0.6")).type(Device.Type.CAMERA).state(DeviceState.ONLINE).local(true).siteId(7L)
                .addAlarmInputs(AlarmInputDbObject.builder().id("alarm-2").name("alarm-2")
                        .device(DeviceDbObject.builder().id("cam-2").ip(InetAddress.getByName("10.0.0.6")).build()).build())
                .build());
        List<Object> sitesAsked = new ArrayList<>();
        SiteRequestManager unreachable = (SiteRequestManager) Proxy.newProxyInstance(SiteRequestManager.class.getClassLoader(),
                new Class<?>[] {SiteRequestManager.class}, (p, m, a) -> {
                    sitesAsked.add(a[0]);
                    return Optional.empty();
                });
        UpdateDeviceHandler updates = new UpdateDeviceHandler(noDrivers, dataStore, store, unreachable, null);

        UpdateDeviceHandler.UpdateResult result = updates.updateAlarmInput(UpdateAlarmInputRequest.newBuilder()
                .setId("alarm-2").setName(StringValue.of("Dock door")).build());

        assertEquals(List.of(7L), sitesAsked);
        assertFalse(result.isUpdated());
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            assertEquals(Optional.of("alarm-2"), store.getAlarmInput("alarm-2").get().getName());
        }
    }

    @Test
    void applyingNoHeldCredentialsLeavesTheSiteDeviceAlone() throws Exception {
        store.insertNewDevice(DeviceDbObject.builder().id("cam-3").name("Gate")
                .ip(InetAddress.getByName("10.0.0.7")).type(Device.Type.CAMERA).state(DeviceState.ONLINE).siteId(7L).build());
        List<Object> sitesAsked = new ArrayList<>();
        SiteRequestManager sites = (SiteRequestManager) Proxy.newProxyInstance(SiteRequestManager.class.getClassLoader(),
                new Class<?>[] {SiteRequestManager.class}, (p, m, a) -> {
                    sitesAsked.add(a[0]);
                    return Optional.empty();
                });

        new UpdateDeviceHandler(noDrivers, dataStore, store, sites, null).applyDeviceCredentialsToSite("cam-3");

        assertEquals(List.of(), sitesAsked);
    }

    @Test
    void aBackupIsTheMtomPartItsIncludeNames() throws Exception {
        store.insertNewDevice(DeviceDbObject.builder().id("cam-4").name("Yard")
                .ip(InetAddress.getByName("10.0.0.8")).type(Device.Type.CAMERA).state(DeviceState.ONLINE).local(true).build());
        String[] include = {"cid:settings@cam"};
        HttpServer camera = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        camera.createContext("/onvif/device_service", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] body = ("--b1\r\nContent-Type: application/xop+xml; type=\"application/soap+xml\"\r\nContent-ID: <env>\r\n\r\n"
                    + "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body><tds:GetSystemBackupResponse"
                    + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"><tds:BackupFiles>"
                    + "<tt:Name>yard.cfg</tt:Name><tt:Data><xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\""
                    + include[0] + "\"/></tt:Data></tds:BackupFiles></tds:GetSystemBackupResponse></env:Body></env:Envelope>\r\n"
                    + "--b1\r\nContent-Type: text/plain\r\nContent-ID: <log@cam>\r\n\r\nnot the backup\r\n"
                    + "--b1\r\nContent-Type: application/octet-stream\r\nContent-ID: <settings@cam>\r\n\r\nusers=admin\r\n--b1--\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "multipart/related; type=\"application/xop+xml\"; boundary=b1; start=\"<env>\"");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        camera.start();
        OnvifDeviceManagementClient client = new OnvifDeviceManagementClient(new OnvifService(
                ClientBuilder.newClient().register(MultiPartFeature.class),
                URI.create("http://127.0.0.1:" + camera.getAddress().getPort() + "/onvif/device_service"), Optional.empty(),
                new AtomicInteger(), new AtomicBoolean()), 1000);
        DeviceDriver driver = (DeviceDriver) Proxy.newProxyInstance(DeviceDriver.class.getClassLoader(),
                new Class<?>[] {DeviceDriver.class}, (p, m, a) -> client.getDeviceBackup((Integer) a[0], (Integer) a[1]));
        DriverManager drivers = (DriverManager) Proxy.newProxyInstance(DriverManager.class.getClassLoader(),
                new Class<?>[] {DriverManager.class}, (p, m, a) -> Optional.of(driver));
        String backup = "Backup|" + StringLocalization.getString("DEVICE_SETTINGS_BACKUP_RESTORE_LABEL_E_BACKUP");
        try {
            Results named = new Results();
            StreamObserver<SetConfigRequest> requests = new SettingsProcessor(listener, drivers, store, null, null, "", "",
                    "false", 1000, 1000, 1000, named).setConfiguration(named.responses());
            requests.onNext(set("cam-4", backup, ""));
            requests.onCompleted();
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                Path file = store.getFileFromFileStore(named.errors.get(0).getFileId().getValue()).get().getPath().get();
                assertEquals("users=admin", Files.readString(file));
            }

            include[0] = "cid:gone@cam";
            Results missing = new Results();
            requests = new SettingsProcessor(listener, drivers, store, null, null, "", "", "false", 1000, 1000, 1000, missing)
                    .setConfiguration(missing.responses());
            requests.onNext(set("cam-4", backup, ""));
            requests.onCompleted();
            assertEquals(SetConfigError.Status.OPERATION_FAILED, missing.errors.get(0).getError().getStatus());
            assertEquals("Unable to retrive backup : The backup file content is missing from the response",
                    missing.errors.get(0).getError().getDescription());
        } finally {
            camera.stop(0);
        }
    }

    @Test
    void aRestoringDeviceKeepsItsStateWhenItsDriverIsRefreshed() throws Exception {
        store.insertNewDevice(DeviceDbObject.builder().id("cam-5").name("Hall")
                .ip(InetAddress.getByName("10.0.0.9")).type(Device.Type.CAMERA).state(DeviceState.ONLINE).local(true).build());
        store.insertFileToFileStore(FileDbObject.builder().id("hall-backup").filename("hall.cfg")
                .path(Files.writeString(config.resolve("hall.cfg"), "users=admin")).build());
        List<String> restored = new ArrayList<>();
        // the camera takes the file, then is down while it restarts
        DeviceDriver driver = (DeviceDriver) Proxy.newProxyInstance(DeviceDriver.class.getClassLoader(),
                new Class<?>[] {DeviceDriver.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "restore":
                            return restored.add(new String((byte[]) a[0], StandardCharsets.UTF_8));
                        case "getDeviceInformation":
                            return DeviceInformation.builder().withModelNumber("SC-100").build();
                        case "getDriverId":
                            return UUID.randomUUID();
                        case "isOnline":
                            return false;
                        default:
                            return ImmutableSet.of();
                    }
                });
        DriverManager drivers = (DriverManager) Proxy.newProxyInstance(DriverManager.class.getClassLoader(),
                new Class<?>[] {DriverManager.class}, (p, m, a) -> Optional.of(driver));
        Results results = new Results();
        StreamObserver<SetConfigRequest> requests = new SettingsProcessor(listener, drivers, store, null, null, "", "",
                "false", 1000, 1000, 1000, results).setConfiguration(results.responses());
        requests.onNext(set("cam-5", "Backup|" + StringLocalization.getString("DEVICE_SETTINGS_BACKUP_RESTORE_LABEL_RESTORE"),
                "hall-backup"));
        requests.onCompleted();

        new ToolboxDeviceChangeHandler(store, dataStore, null).onUpdate("cam-5", driver, false);

        assertEquals(List.of("users=admin"), restored);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            assertEquals(DeviceState.RESTORE, store.getDevice("cam-5").get().getState());
        }
        DeviceMaintenanceRegistry.maintenanceRegistry.remove("cam-5");
    }

    @Test
    void aManualTimeAtNoonIsSentAsNoon() throws Exception {
        store.insertNewDevice(DeviceDbObject.builder().id("cam-6").name("Roof")
                .ip(InetAddress.getByName("10.0.0.10")).type(Device.Type.CAMERA).state(DeviceState.ONLINE).local(true).build());
        List<Object> sent = new ArrayList<>();
        DeviceDriver driver = (DeviceDriver) Proxy.newProxyInstance(DeviceDriver.class.getClassLoader(),
                new Class<?>[] {DeviceDriver.class}, (p, m, a) -> switch (m.getName()) {
                    case "getSystemDateTime" -> new SystemDateTime(DateTimeSource.NTP, false, LocalDateTime.now(), null, null, null);
                    case "getDeviceInformation" -> DeviceInformation.builder().withModelNumber("SC-100").build();
                    case "setSystemDateTime" -> sent.add(a[2]);
                    default -> null;
                });
        DriverManager drivers = (DriverManager) Proxy.newProxyInstance(DriverManager.class.getClassLoader(),
                new Class<?>[] {DriverManager.class}, (p, m, a) -> Optional.of(driver));
        Results results = new Results();
        StreamObserver<SetConfigRequest> requests = new SettingsProcessor(listener, drivers, store, null, null, "", "",
                "false", 1000, 1000, 1000, results).setConfiguration(results.responses());
        requests.onNext(set("cam-6", "TimeSetting|CurrentTime", "12-14-2026 12:30"));
        requests.onCompleted();

        assertEquals(List.of(Optional.of(LocalDateTime.of(2026, 12, 14, 12, 30))), sent);
    }

    private static SettingsProcessor processor(Results results) {
        UpdateDeviceHandler updates = new UpdateDeviceHandler(noDrivers, dataStore, store, null, null);
        return new SettingsProcessor(listener, noDrivers, store, null, updates, "", "", "false", 1000, 1000, 1000, results);
    }

    private static SetConfigRequest set(String host, String id, String value) {
        return SetConfigRequest.newBuilder().setHostId(host).setId(id).setNewValueString(value).build();
    }

    /** Collects what SettingsProcessor reports, as DeviceRequestService's result handlers do. */
    static class Results implements ConfigSettingsResultHandler {
        final List<ConfigSetting> settings = new ArrayList<>();
        final List<SetConfigResponse> errors = new ArrayList<>();
        boolean completed;

        @Override
        public void onNewConfigReceived(ConfigSetting configSetting) {
            settings.add(configSetting);
        }

        @Override
        public void onCompleted() {
            completed = true;
        }

        @Override
        public void onError(String errorMessage) {
            errors.add(SetConfigResponse.newBuilder().setError(SetConfigError.newBuilder().setDescription(errorMessage)).build());
        }

        @Override
        public void onResponseReceived(SetConfigResponse response) {
            errors.add(response);
        }

        StreamObserver<SetConfigResponse> responses() {
            return new StreamObserver<>() {
                @Override
                public void onNext(SetConfigResponse value) {
                    errors.add(value);
                }

                @Override
                public void onError(Throwable t) {
                }

                @Override
                public void onCompleted() {
                    completed = true;
                }
            };
        }
    }
}
