package com.meldavik.vms.pelcotools.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import com.google.protobuf.StringValue;
import io.grpc.stub.StreamObserver;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 60: bulk settings streamed to SettingsProcessor (as DeviceRequestService creates it) reach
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
