package com.meldavik.vms.driver.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.CommandHandlerRegistration;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.hikvision.HikvisionDriverConfig;
import com.meldavik.camera.driver.hikvision.HikvisionDriverFactory;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.driver.management.api.DeviceChangeHandler;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Driver management: a device added by address is driven by the driver the first supporting factory creates (here
 * the ISAPI factory against a local peer), is kept as a managed device under its id, and the change handler hears of
 * it; a device no factory supports is refused and not kept.
 */
class DriverManagerImplTest {
    private static final String NS = " xmlns=\"http://www.hikvision.com/ver20/XMLSchema\"";

    private HttpServer server;
    private HikvisionDriverFactory factory;
    private DriverManagerImpl manager;
    private final LocalEnvironment environment = new LocalEnvironment();
    private volatile String apiVersion = "2.0";
    private final List<String> updates = new CopyOnWriteArrayList<>();
    private final List<DeviceDriver> updatedDrivers = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ISAPI/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body;
            if (path.endsWith("/System/deviceInfo")) {
                body = "<DeviceInfo version=\"" + apiVersion + "\"" + NS + "><deviceName>Gate</deviceName>"
                        + "<model>DS-2CD</model><serialNumber>SN42</serialNumber><macAddress>aa:bb:cc:dd:ee:ff</macAddress>"
                        + "<firmwareVersion>V5.5</firmwareVersion><deviceType>IPCamera</deviceType></DeviceInfo>";
            } else if (path.endsWith("/System/Video/inputs/channels")) {
                body = "<VideoInputChannelList" + NS + "><VideoInputChannel><id>1</id></VideoInputChannel></VideoInputChannelList>";
            } else if (path.endsWith("/Streaming/channels")) {
                body = "<StreamingChannelList" + NS + "><StreamingChannel><id>101</id><Video>"
                        + "<videoInputChannelID>1</videoInputChannelID><videoCodecType>H.264</videoCodecType>"
                        + "<videoResolutionWidth>1920</videoResolutionWidth><videoResolutionHeight>1080</videoResolutionHeight>"
                        + "<videoQualityControlType>CBR</videoQualityControlType><constantBitRate>4096</constantBitRate>"
                        + "<vbrUpperCap>4096</vbrUpperCap><maxFrameRate>2500</maxFrameRate></Video></StreamingChannel>"
                        + "</StreamingChannelList>";
            } else if (path.endsWith("/PTZCtrl/channels")) {
                body = "<PTZChannelList" + NS + "></PTZChannelList>";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        factory = new HikvisionDriverFactory();
        factory.setDriverEnvironment(environment);
        factory.start(HikvisionDriverConfig.builder().build());

        DeviceChangeHandler changeHandler = new DeviceChangeHandler() {
            @Override
            public void onUpdate(String deviceId, DeviceDriver driver, boolean majorChange) {
                updates.add(deviceId);
                updatedDrivers.add(driver);
            }

            @Override
            public void onDeviceFailedToInitialize(String deviceId, boolean unauthenticated) {
            }
        };
        ConfigStore configStore = new ConfigStore() {
            @Override
            public void storeConfig(String path, Object config) {
            }

            @Override
            public <T> T getConfig(String path, T defaultConfig) {
                return defaultConfig;
            }
        };
        manager = new DriverManagerImpl(new DeviceDriverFactoryManager(ImmutableSet.of(factory), Collections::emptySet),
                new NoEvents(), changeHandler, configStore, new DefaultEventRoutingHelper());
    }

    @AfterEach
    void stop() {
        manager.stop();
        factory.stop();
        environment.executor.shutdownNow();
        server.stop(0);
    }

    private DriverInitializationData device() {
        return new DriverInitializationData.Builder().host(new Host("127.0.0.1")).port(server.getAddress().getPort()).build();
    }

    @Test
    void addedDeviceIsDrivenByTheSupportingFactorysDriver() {
        DeviceDriver driver = manager.addNewDevice(device(), "dev1", DriverRunLevel.MONITOR);

        assertEquals("SN42", driver.getDeviceInformation().getSerialNumber());
        assertEquals(1, driver.getCameraDevices().size());
        assertTrue(manager.getManagedDeviceIds().contains("dev1"));
        assertEquals(driver, manager.getDriverFromDeviceId("dev1").get());
        assertEquals(List.of("dev1"), updates);
    }

    @Test
    void deviceNoFactorySupportsIsRefused() {
        apiVersion = "1.0";

        assertThrows(DeviceNotSupportedException.class,
                () -> manager.addNewDevice(device(), "dev2", DriverRunLevel.MONITOR));
        assertFalse(manager.getManagedDeviceIds().contains("dev2"));
        assertTrue(updates.isEmpty());
    }

    @Test
    void deviceTakenDownAndBroughtBackIsMonitoredWithItsNewDriver() throws Exception {
        DeviceDriver first = manager.addNewDevice(device(), "dev3", DriverRunLevel.MONITOR);
        ManagedDeviceImpl managed = (ManagedDeviceImpl) manager.getManagedDevice("dev3").get();

        managed.setRunLevel(DriverRunLevel.NONE);
        await(() -> !managed.isInitialized());
        managed.setRunLevel(DriverRunLevel.MONITOR);
        await(managed::isInitialized);
        DeviceDriver second = managed.getDriver();
        await(() -> updatedDrivers.contains(second));
        updatedDrivers.clear();

        manager.refreshDevice("dev3");
        await(() -> !updatedDrivers.isEmpty());
        assertTrue(first != second);
        assertSame(second, updatedDrivers.get(0));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached in time");
            Thread.sleep(20);
        }
    }

    /**
     * What the host program hands the drivers: this machine, a scheduler and a key-value store.
     */
    private static class LocalEnvironment implements DriverEnvironment {
        private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        private final Map<String, String> data = new ConcurrentHashMap<>();

        @Override
        public InetAddress getHostIp() {
            return InetAddress.getLoopbackAddress();
        }

        @Override
        public ScheduledExecutorService getExecutor() {
            return executor;
        }

        @Override
        public ScheduledFuture<?> scheduleRefresh(RunnableWithCatch refreshMethod) {
            return executor.scheduleWithFixedDelay(refreshMethod, 60, 60, TimeUnit.SECONDS);
        }

        @Override
        public URI registerWebServiceHandler(Object object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void unregisterWebServiceHandler(Object object) {
        }

        @Override
        public void saveData(String key, String value) {
            data.put(key, value);
        }

        @Override
        public Optional<String> getData(String key) {
            return Optional.ofNullable(data.get(key));
        }

        @Override
        public CommandHandlerRegistration registerCommandHandler(Object handler, String scope, String... commands) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Takes the driver manager's status events and keeps none.
     */
    private static class NoEvents implements EventManager {
        @Override
        public void addEvent(EventTopicEnum topic, Event event) {
        }

        @Override
        public String register(EventTopicEnum topic, EventConsumer consumer, Predicate<Event> filter) {
            return "none";
        }

        @Override
        public void unregister(String subscriptionId) {
        }

        @Override
        public void clearEventCache() {
        }

        @Override
        public Stream<Event> getCachedEvents(EventTopicEnum topic, Predicate<Event> filter) {
            return Stream.empty();
        }
    }
}
