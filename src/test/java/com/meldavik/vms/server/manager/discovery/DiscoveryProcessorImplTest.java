package com.meldavik.vms.server.manager.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.InitializationStatusReasonEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DiscoveryStatusInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Device discovery on the embedded database: a run cut short by a server stop is cleared again, its devices marked
 * failed with the reason, and a discovered device is matched to the stored one it is.
 */
class DiscoveryProcessorImplTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"discovery\"}");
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
    void discoveryCutShortIsResetAndItsDevicesFail() {
        DeviceInfo core;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            core = dataStore.insert(DeviceInfo.builder().id("core").ip(new Ip("10.0.0.1")).type(DeviceTypeEnum.CORE_SERVER).build());
            dataStore.insert(DeviceInfo.builder().id("cam").ip(new Ip("10.0.0.9")).type(DeviceTypeEnum.CAMERA)
                    .addStatus(DeviceStatusEnum.INITIALIZING).discovered(DateTime.now()).build());
            dataStore.insert(DiscoveryStatusInfo.builder().device(core).initiated(DateTime.now()).discovering(true)
                    .discovered(1).build());
            tx.commit();
        }

        new DiscoveryProcessorImpl(dataStore, null, Set.of(), null, null, null).resetIfNecessary(core);

        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            DiscoveryStatusInfo status = dataStore.readOne(DiscoveryStatusInfo.class).get();
            assertFalse(status.isDiscovering());
            assertEquals(Integer.valueOf(1), status.getDiscovered());
            DeviceInfo cam = dataStore.getById(DeviceInfo.class, "cam").get();
            assertEquals(Set.of(DeviceStatusEnum.FAILED_TO_INITIALIZE), cam.getStatus());
            assertEquals(DeviceTypeEnum.UNKNOWN, cam.getType());
            assertEquals(Optional.of(InitializationStatusReasonEnum.SERVER_OFFLINE), cam.getInitializationStatusReason());
        }
    }

    @Test
    void discoveredDeviceMatchesTheStoredOneByMacAddressUnlessTheVendorDiffers() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceInfo.builder().id("enc").ip(new Ip("10.0.1.5")).type(DeviceTypeEnum.ENCODER)
                    .vendor("Meldavik").macAddress("00:1A:2B:3C:4D:5E").build());
            tx.commit();
        }
        DeviceMatchingService matching = new DeviceMatchingService(dataStore);

        // At its own address the MAC address may be written another way; elsewhere it is looked up as it is.
        assertEquals("enc", matching.findMatchingDevice(DeviceInformation.builder().withId("other-ddid")
                .withVendor("meldavik").withMacAddress("001a2b3c4d5e").build(), new Host("10.0.1.5")).get().getId());
        assertEquals("enc", matching.findMatchingDevice(DeviceInformation.builder().withId("other-ddid")
                .withVendor("meldavik").withMacAddress("00:1a:2b:3c:4d:5e").build(), new Host("10.0.1.77")).get().getId());
        assertEquals(Optional.empty(), matching.findMatchingDevice(DeviceInformation.builder().withId("other-ddid")
                .withVendor("Acme").withMacAddress("001a2b3c4d5e").build(), new Host("10.0.1.5")));
    }

    @Test
    void deviceSearchedAtAnAddressIsProbedWithTheCredentialsGiven() {
        AtomicReference<DriverInitializationData> probed = new AtomicReference<>();
        DriverManager drivers = (DriverManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DriverManager.class}, (proxy, method, args) -> {
                    probed.set((DriverInitializationData) args[1]);
                    return Optional.empty();
                });
        EventReporting events = (EventReporting) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> null);

        // Nothing answers the probe there, so the device is kept as one that didn't initialize.
        assertThrows(DeviceNotAvailableException.class, () -> new DiscoveryHelper(drivers, dataStore, null, null,
                null, null, null, null, events).onDiscoveryForDeviceAtHost(List.of(), new Host("10.0.2.7"),
                Optional.of(8080), Optional.of("operator"), Optional.of("s3cret")));

        Credentials credentials = probed.get().getCredentials().get();
        assertEquals("operator", credentials.getUser());
        assertEquals("s3cret", credentials.getPassword());
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            DeviceInfo stored = dataStore.readOne(DeviceInfo.class, DeviceInfo.Field.IP.isEqualTo(new Ip("10.0.2.7"))).get();
            assertEquals("s3cret", CryptoUtil.decryptString(stored.getPassword().get()));
        }
    }
}
