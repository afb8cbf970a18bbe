package com.meldavik.vms.server.manager.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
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

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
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
 * failed with the reason, a discovered device is matched to the stored one it is, and one found by SSDP is kept.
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

    @Test
    void deviceFoundBySsdpIsKeptWithItsDescription() throws Exception {
        byte[] ddf = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>Door camera</friendlyName>"
                + "<manufacturer>Meldavik</manufacturer><modelName>SC-100</modelName><serialNumber>SC0200000042</serialNumber>"
                + "<UDN>uuid:5d1c9e5e-0000-4000-8000-000000000042</UDN></device></root>").getBytes(StandardCharsets.UTF_8);
        HttpServer camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        camera.createContext("/Device.xml", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, ddf.length);
            exchange.getResponseBody().write(ddf);
            exchange.close();
        });
        camera.start();
        DriverManager drivers = (DriverManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DriverManager.class}, (proxy, method, args) -> Optional.empty());
        EventReporting events = (EventReporting) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> null);
        ConfigStore configs = (ConfigStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConfigStore.class}, (proxy, method, args) -> args[1]);
        ProductInformation vxs = (ProductInformation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProductInformation.class},
                (proxy, method, args) -> method.getName().equals("getProductType") ? ProductInformation.ProductType.VXS : null);
        DiscoveryHelper helper = new DiscoveryHelper(drivers, dataStore, new DeviceMatchingService(dataStore), null, null,
                null, vxs, configs, events);
        helper.start();
        try {
            SSDPDiscoveredDeviceInfo answer = SSDPDiscoveredDeviceInfo.builder().withHost(new Host("127.0.0.1"))
                    .withLocation(URI.create("http://127.0.0.1:" + camera.getAddress().getPort() + "/Device.xml"))
                    .withUsn("uuid:5d1c9e5e-0000-4000-8000-000000000042::upnp:rootdevice").build();
            try {
                helper.onDiscoveryForDeviceAtHost(List.of(answer), new Host("127.0.0.1"), Optional.empty(),
                        Optional.empty(), Optional.empty());
            } catch (DeviceNotAvailableException e) {
                // no driver answers it here: it stays, unauthenticated
            }
        } finally {
            helper.stop();
            camera.stop(0);
        }

        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            DeviceInfo stored = dataStore.readOne(DeviceInfo.class, DeviceInfo.Field.IP.isEqualTo(new Ip("127.0.0.1"))).get();
            assertEquals(Optional.of("SC0200000042"), stored.getSerial());
        }
    }
}
