package com.meldavik.vms.driver.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.util.network.Host;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The rules by which the driver management picks a factory for a device.
 */
class DeviceDriverFactoryManagerTest {

    private static final Host HOST = new Host("10.1.2.3");
    private static final Credentials DEFAULTS = new Credentials("admin", "admin");

    /** Records the factories asked, in order. */
    private final List<String> asked = new ArrayList<>();

    /** A device that accepts only the default credentials when it has any. */
    private DeviceDriver driver(String name, Optional<Credentials> given, boolean hasDefaults) {
        boolean authenticated = !hasDefaults || given.equals(Optional.of(DEFAULTS));
        return (DeviceDriver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DeviceDriver.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "init":
                            if (!authenticated) {
                                throw new UnAuthorizedException();
                            }
                            return null;
                        case "isAuthenticated":
                            return authenticated;
                        case "getDefaultCredentials":
                            return hasDefaults ? Optional.of(DEFAULTS) : Optional.empty();
                        case "getCredentials":
                            return given;
                        case "getHost":
                            return HOST;
                        case "toString":
                            return name;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private class TestFactory implements DeviceDriverFactory {
        final String name;
        final UUID id = UUID.randomUUID();
        final int order;
        final DeviceSupportEnum support;
        final boolean hasDefaults;

        TestFactory(String name, int order, DeviceSupportEnum support, boolean hasDefaults) {
            this.name = name;
            this.order = order;
            this.support = support;
            this.hasDefaults = hasDefaults;
        }

        @Override
        public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
            return ImmutableList.of(DriverDescription.builder().driverId(id).name(name).build());
        }

        @Override
        public boolean canCreateDriver(UUID deviceDriverId) {
            return id.equals(deviceDriverId);
        }

        @Override
        public DeviceSupportEnum supportsDevice(DriverInitializationData initializationData) {
            asked.add(name);
            return support;
        }

        @Override
        public DeviceSupportEnum supportsDevice(DiscoveredDevice device, DriverInitializationData initializationData) {
            return support;
        }

        @Override
        public DeviceDriver getDeviceDriver(DriverInitializationData data) throws DriverNotFoundException {
            if (data.getDriverType().isPresent() && !canCreateDriver(data.getDriverType().get())) {
                throw new DriverNotFoundException();
            }
            return driver(name, data.getCredentials(), hasDefaults);
        }

        @Override
        public DeviceDriver getDeviceDriver(DiscoveredDevice device, DriverInitializationData data) {
            return driver(name, data.getCredentials(), hasDefaults);
        }

        @Override
        public int getUsageOrder() {
            return order;
        }
    }

    private static DriverInitializationData data(UUID driverType) {
        return DriverInitializationData.builder().host(HOST).driverType(driverType).build();
    }

    @Test
    void factoriesAreAskedInUsageOrderThenFakesAndTheFirstSupportingOneDrives() throws Exception {
        TestFactory generic = new TestFactory("generic", 0, DeviceDriverFactory.DeviceSupportEnum.SUPPORTED, false);
        TestFactory brand = new TestFactory("brand", -1, DeviceDriverFactory.DeviceSupportEnum.NOT_SUPPORTED, false);
        Set<DeviceDriverFactory> fakes = new HashSet<>();
        DeviceDriverFactoryManager manager = new DeviceDriverFactoryManager(new LinkedHashSet<>(List.of(generic, brand)), () -> fakes);

        assertEquals("generic", manager.getDeviceDriver(HOST, data(null)).toString());
        assertEquals(List.of("brand", "generic"), asked);

        // Fake factories come after the registered ones, and are taken as they are when asked.
        TestFactory fake = new TestFactory("fake", -5, DeviceDriverFactory.DeviceSupportEnum.SUPPORTED, false);
        fakes.add(fake);
        asked.clear();
        assertEquals("generic", manager.getDeviceDriver(HOST, data(null)).toString());
        assertEquals(List.of("brand", "generic"), asked);
        assertEquals(3, manager.getProvidedDriverDescriptions().size());
    }

    @Test
    void aDriverTypeSelectsItsFactoryAndThePlaceholderSelectsNone() throws Exception {
        TestFactory first = new TestFactory("first", 0, DeviceDriverFactory.DeviceSupportEnum.SUPPORTED, false);
        TestFactory second = new TestFactory("second", 1, DeviceDriverFactory.DeviceSupportEnum.NOT_SUPPORTED, false);
        DeviceDriverFactoryManager manager = new DeviceDriverFactoryManager(new LinkedHashSet<>(List.of(first, second)), Set::of);

        // The named factory creates the driver without being asked whether it supports the device.
        assertEquals("second", manager.getDeviceDriver(HOST, data(second.id)).toString());
        assertTrue(asked.isEmpty());

        assertEquals("first", manager.getDeviceDriver(HOST, data(DriverManager.PLACEHOLDER_DRIVER_ID)).toString());

        assertThrows(NoSuchDriverException.class, () -> manager.getDeviceDriver(HOST, data(UUID.randomUUID())));
    }

    @Test
    void noSupportingFactoryIsUnauthorizedWhenOneRefusedTheCredentials() {
        TestFactory refusing = new TestFactory("refusing", 0, DeviceDriverFactory.DeviceSupportEnum.UNAUTHENTICATED, false);
        TestFactory other = new TestFactory("other", 1, DeviceDriverFactory.DeviceSupportEnum.NOT_SUPPORTED, false);

        assertThrows(UnAuthorizedException.class, () -> new DeviceDriverFactoryManager(
                new LinkedHashSet<>(List.of(refusing, other)), Set::of).getDeviceDriver(HOST, data(null)));
        assertThrows(NoSuchDriverException.class, () -> new DeviceDriverFactoryManager(
                new LinkedHashSet<>(List.of(other)), Set::of).getDeviceDriver(HOST, data(null)));
    }

    @Test
    void probingRetriesWithTheDefaultCredentialsTheDeviceComesWith() {
        TestFactory factory = new TestFactory("brand", 0, DeviceDriverFactory.DeviceSupportEnum.SUPPORTED, true);
        DeviceDriverFactoryManager manager = new DeviceDriverFactoryManager(new LinkedHashSet<>(List.of(factory)), Set::of);

        DriverInitializationData given = DriverInitializationData.builder().host(HOST)
                .credentials(new Credentials("user", "wrong")).build();
        DeviceDriver driver = manager.tryCreateDeviceDriver(List.of(), given).get();

        assertTrue(driver.isAuthenticated());
        assertEquals(Optional.of(DEFAULTS), driver.getCredentials());
        assertSame(HOST, driver.getHost());
    }
}
