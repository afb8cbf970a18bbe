package com.meldavik.vms.pelcotools.upgradeTracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.pelcotools.changeStream.ChangeEventListenerImpl;
import com.meldavik.vms.pelcotools.db.HsqlDataStoreManager;
import com.meldavik.vms.pelcotools.db.HsqlSchemaProvider;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.devicemanagement.DeviceManagerProvider;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.util.network.Host;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A device put in the maintenance registry (after a reboot) is checked again through a new
 * driver once its time is up: back online when the same device answers, offline when another one
 * answers at its address; either way it leaves the registry.
 */
class DeviceMonitorServiceTest {

    private static final UUID DRIVER = UUID.randomUUID();

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static HsqlDataStoreManager dataStoreMgr;
    static DeviceMonitorService monitor;
    static String answeringId;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"toolboxmonitor\"}");
        HsqlSchemaProvider schema = new HsqlSchemaProvider();
        schema.start();
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(schema);
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        dataStoreMgr = new HsqlDataStoreManager();
        dataStoreMgr.bindDataStore(dataStore);
        dataStoreMgr.bindCacheEventListener(new ChangeEventListenerImpl());

        DeviceManagerProvider devices = new DeviceManagerProvider() {
            {
                setDeviceDriverFactories(Set.of(factory()));
            }
        };
        monitor = new DeviceMonitorService();
        monitor.bindDataStore(dataStoreMgr);
        monitor.setDeviceManager(devices);
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void sameDeviceAnsweringComesBackOnline() throws Exception {
        insert("cam-1", "10.0.0.7");
        answeringId = "cam-1";
        check("cam-1");

        DeviceDbObject device = dataStoreMgr.getDevice("cam-1").get();
        assertEquals(DeviceState.ONLINE, device.getState());
        assertFalse(device.getStatus().contains(Device.Status.UNAUTHENTICATED));
        assertEquals("M-2", device.getModel().get());
        assertFalse(DeviceMaintenanceRegistry.maintenanceRegistry.getUpgradeDevices().containsKey("cam-1"));
    }

    @Test
    void otherDeviceAtTheAddressLeavesItOffline() throws Exception {
        insert("cam-2", "10.0.0.8");
        answeringId = "someone-else";
        check("cam-2");

        DeviceDbObject device = dataStoreMgr.getDevice("cam-2").get();
        assertEquals(DeviceState.OFFLINE, device.getState());
        assertTrue(device.getStatus().contains(Device.Status.UNAUTHENTICATED));
        assertFalse(device.getModel().isPresent());
        assertFalse(DeviceMaintenanceRegistry.maintenanceRegistry.getUpgradeDevices().containsKey("cam-2"));
    }

    private static void check(String id) {
        // registered as after a reboot, with its waiting time already over
        DeviceMaintenanceRegistry.maintenanceRegistry.add(id, new DeviceExpiryHolder(id) {
            @Override
            public boolean isExpired() {
                return true;
            }
        });
        monitor.upgradeDevice();
    }

    private static void insert(String id, String ip) throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceDbObject.builder().id(id).ddid(id).ip(InetAddress.getByName(ip))
                    .type(Device.Type.CAMERA).state(DeviceState.OFFLINE).driverId(DRIVER)
                    .addStatus(Device.Status.UNAUTHENTICATED).build());
            tx.commit();
        }
    }

    /** The camera's maker driver: reports the device that answers at the address. */
    private static DeviceDriverFactory factory() {
        return proxy(DeviceDriverFactory.class, (name, args) -> {
            switch (name) {
                case "canCreateDriver":
                    return DRIVER.equals(args[0]);
                case "getDeviceDriver":
                    return driver(((com.meldavik.camera.driver.api.DriverInitializationData) args[0]).getHost());
                default:
                    throw new UnsupportedOperationException(name);
            }
        });
    }

    private static DeviceDriver driver(Host host) {
        DeviceInformation info = DeviceInformation.builder().withId(answeringId).withModelNumber("M-2")
                .withVendor("V").withDeviceType(DeviceTypeEnum.CAMERA).build();
        return proxy(DeviceDriver.class, (name, args) -> {
            switch (name) {
                case "getDeviceInformation":
                    return info;
                case "isAuthenticated":
                    return true;
                case "getDriverId":
                    return DRIVER;
                case "getHost":
                    return host;
                case "init":
                case "close":
                    return null;
                case "getCameraDevices":
                case "getAudioInputDevices":
                case "getMetadataDevices":
                case "getAlarmInputs":
                case "getRelayOutputs":
                    return ImmutableList.of();
                case "getWebappUrl":
                case "getCredentials":
                case "getOpaqueInitializationData":
                case "getPort":
                    return Optional.empty();
                default:
                    throw new UnsupportedOperationException(name);
            }
        });
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> answer.answer(m.getName(), a));
    }
}
