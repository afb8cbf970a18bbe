/*
 * Picks and builds a device driver for a host by trying a list of driver factories in turn.
 * Factories are sorted by usage order once, and each search appends whatever the supplier returns
 * at that moment, so the supplied factories are always tried last. getDeviceDriver either goes
 * straight to the factory that can build a requested driver id or asks each factory whether it
 * supports the device. tryCreateDeviceDriver instead tries discovered devices per factory, and
 * retries once with a driver's default credentials when init leaves it unauthenticated.
 */
package com.meldavik.vms.driver.management;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.threading.DeadlockMonitor;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceDriverFactoryManager {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceDriverFactoryManager.class);
    /**
     * Sorted ascending by getUsageOrder at construction; for example, usage orders 20, 5 and 10
     * are searched as 5, 10, 20. addFactory and the Resource it returns change this same list.
     */
    private List<DeviceDriverFactory> factories;
    /**
     * Called again on every getFactories call, so factories it returns later are picked up without
     * rebuilding this manager.
     */
    private Supplier<Set<DeviceDriverFactory>> fakeDrivers;

    @Inject
    public DeviceDriverFactoryManager(final Set<DeviceDriverFactory> factories,
                               final Supplier<Set<DeviceDriverFactory>> fakeDrivers) {
        this.fakeDrivers = fakeDrivers;
        this.factories = factories.stream()
                .sorted(DeviceDriverFactoryManager::sortFactories)
                .collect(Collectors.toList());
        LOG.info("Started with drivers {}", Lists.transform(this.factories, factory -> factory.getClass().getSimpleName()));
    }

    private static int sortFactories(DeviceDriverFactory one, DeviceDriverFactory two) {
        return Integer.compare(one.getUsageOrder(), two.getUsageOrder());
    }

    private List<DeviceDriverFactory> getFactories() {
        Set<DeviceDriverFactory> fakes = fakeDrivers.get();
        // A new list is built on each call, so a loop already running over it is not changed by
        // addFactory or its Resource.
        return Stream.concat(factories.stream(), fakes.stream()).collect(Collectors.toList());
    }

    /**
     * Puts the factory second in the search order, after the first sorted factory. The list must
     * already hold at least one factory, because inserting at index 1 into an empty list throws
     * IndexOutOfBoundsException.
     */
    public Resource addFactory(final DeviceDriverFactory factory) {
        factories.add(1, factory);
        return () -> factories.remove(factory);
    }

    /**
     * With a driver id, only the first factory whose canCreateDriver accepts that id is used, and
     * its result or failure ends the call. Without an id, the first factory whose supportsDevice
     * answers SUPPORTED builds the driver, and any other answer or any exception moves on to the
     * next factory. If nothing builds a driver, UnAuthorizedException is thrown when any factory
     * saw the device as unauthenticated; otherwise NoSuchDriverException is thrown.
     */
    public DeviceDriver getDeviceDriver(final Host host, DriverInitializationData initializationData) throws DeviceNotSupportedException {
        UUID driverIdOrNull = initializationData.getDriverType().orElse(null);
        // The placeholder id is cleared both locally and in the initialization data, so it falls
        // through to untargeted probing.
        if (DriverManager.PLACEHOLDER_DRIVER_ID.equals(driverIdOrNull)) {
            LOG.warn("Using placeholder is wrong!");
            driverIdOrNull = null;
            initializationData = DriverInitializationData.builder(initializationData).driverType(null).build();
        }
        boolean unauthenticated = false;
        for (DeviceDriverFactory factory : getFactories()) {
            // If we are targeting a specific driver and the factory can't create it, move on.
            if (driverIdOrNull != null && !factory.canCreateDriver(driverIdOrNull)) {
                continue;
            }
            try {
                // Every factory call runs under a five-minute deadlock timer that closes on
                // return, continue or throw.
                try (Resource guard = DeadlockMonitor.startTimer(5, TimeUnit.MINUTES)) {
                    // If we aren't targeting a driver, check if the driver supports the device
                    if (driverIdOrNull == null) {
                        DeviceDriverFactory.DeviceSupportEnum supportEnum = factory.supportsDevice(initializationData);
                        if (supportEnum == DeviceDriverFactory.DeviceSupportEnum.SUPPORTED) {
                            return factory.getDeviceDriver(initializationData);
                        } else {
                            // The |= keeps the flag set once any factory answers UNAUTHENTICATED,
                            // even if later factories answer otherwise.
                            unauthenticated |= supportEnum == DeviceDriverFactory.DeviceSupportEnum.UNAUTHENTICATED;
                            continue;
                        }
                    } else {
                        // If we are targeting a specific driver, target that one.
                        try {
                            return factory.getDeviceDriver(initializationData);
                        } catch (DriverNotFoundException e) {
                            // The RuntimeException goes to the outer catch, which wraps it in
                            // DeviceNotSupportedException.
                            LOG.error("Factory {} which supports {} refused to create driver", factory.getClass().getName(), driverIdOrNull);
                            throw new RuntimeException(e); // This should never happen, the driver claimed support for the driver id
                        }
                    }
                }
            } catch (DriverNotFoundException | RuntimeException ex) {
                // A targeted search tries no further factory. Not-supported and unauthorized
                // errors propagate unchanged, and anything else becomes the cause of a
                // DeviceNotSupportedException.
                if (driverIdOrNull != null) {
                    // If we couldn't find the driver, we are unable to support device.
                    Throwables.throwIfInstanceOf(ex, DeviceNotSupportedException.class);
                    Throwables.throwIfInstanceOf(ex, UnAuthorizedException.class);
                    throw new DeviceNotSupportedException(ex);
                } else {
                    unauthenticated |= ex instanceof UnAuthorizedException;
                    LOG.warn("Factory {} threw while attempting to establish communication with {}", factory.getClass().getName(), host, ex);
                    continue;
                }
            }
        }
        if (unauthenticated) {
            LOG.warn("Failed to create driver for {} because it is unauthenticated", host);
            throw new UnAuthorizedException();
        } else {
            throw new NoSuchDriverException("No factories found that support the requested driver: " + driverIdOrNull);
        }
    }

    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        ImmutableList.Builder<DriverDescription> deviceDriverListBuilder = ImmutableList.builder();
        for (DeviceDriverFactory factory : getFactories()) {
            deviceDriverListBuilder.addAll(factory.getProvidedDriverDescriptions());
        }
        return deviceDriverListBuilder.build();
    }

    /**
     * For each factory in search order, it first tries a host-only driver when the device list is
     * empty, then walks the discovered devices. The first Optional returned by either helper ends
     * the search, even an empty one. A rejection only moves on: DeviceNotSupportedException on
     * either path, or DriverNotFoundException on the host-only path.
     */
    public Optional<DeviceDriver> tryCreateDeviceDriver(List<DiscoveredDevice> discoveredDevice, DriverInitializationData initializationData) {
        DdfRootDevice rootDevice = null;
        for (DeviceDriverFactory factory : getFactories()) {

            //if no discoveredDevices try it with the host name or address
            if (discoveredDevice.isEmpty()) {
                try {
                    return getDriverWithNoDiscoveredDevice(initializationData, factory);
                } catch (DeviceNotSupportedException | DriverNotFoundException ex) {
                    LOG.debug("Device at {} not supported by {} factory", initializationData.getHost(), factory);
                }
            }

            // Iterate through all the discovered devices and try to create a driver
            for (DiscoveredDevice deviceInfo : discoveredDevice) {
                boolean skipSSDPDevice = false;

                try {
                    //SSDP devices with include a root device, but any SSDP devices without a root device should be skipped.
                    //Only SSDP devices should cause this conditional as their discoveredDevices list wont be empty
                    if (deviceInfo.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.SSDP) {
                        // rootDevice is used only for this null test. An SSDP entry without a root
                        // device is skipped for this factory.
                        rootDevice = ((SSDPDiscoveredDeviceInfo) deviceInfo).getDdfRootDevice().orElse(null);
                        if (rootDevice == null) {
                            skipSSDPDevice = true;
                        }
                    }

                    if (skipSSDPDevice) {
                        continue;
                    }

                    return getDriverWithDiscoveredDevice(deviceInfo, initializationData, factory);

                } catch (DeviceNotSupportedException ex) {
                    LOG.debug("Discovered Device at {} not supported by {} factory", deviceInfo.getHost(), factory);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * If init leaves the driver unauthenticated and it offers default credentials, a second driver
     * is built with those credentials and initialised. That second driver is returned whether or
     * not it authenticates. Any exception other than the two rethrown is logged, and the driver
     * built so far is returned; the result is empty if creation itself threw.
     */
    private Optional<DeviceDriver> getDriverWithNoDiscoveredDevice(DriverInitializationData initializationData, DeviceDriverFactory factory) throws DriverNotFoundException {
        DeviceDriver driver = null;
        try {
            driver = factory.getDeviceDriver(initializationData);

            // An unauthorized init is only logged, so isAuthenticated below decides whether to
            // retry.
            initSuppressingUnauthenticatedException(driver);
            //Retry with default credentials if authentication failed.
            if (!driver.isAuthenticated() && driver.getDefaultCredentials().isPresent()) {
                initializationData = DriverInitializationData.builder(initializationData).credentials(driver.getDefaultCredentials().get()).build();

                driver = factory.getDeviceDriver(initializationData);

                initSuppressingUnauthenticatedException(driver);
            }
        } catch (DeviceNotSupportedException | DriverNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Driver factory threw after claiming support", ex);
            return Optional.ofNullable(driver);
        }

        return Optional.ofNullable(driver);
    }

    /**
     * Same flow as getDriverWithNoDiscoveredDevice, but each driver is built from the discovered
     * device as well, and only DeviceNotSupportedException propagates.
     */
    private Optional<DeviceDriver> getDriverWithDiscoveredDevice(DiscoveredDevice discoveredDevice, DriverInitializationData initializationData, DeviceDriverFactory factory) {
        DeviceDriver driver = null;
        try {
            driver = factory.getDeviceDriver(discoveredDevice, initializationData);

            initSuppressingUnauthenticatedException(driver);
            //Retry with default credentials if authentication failed.
            if (!driver.isAuthenticated() && driver.getDefaultCredentials().isPresent()) {
                initializationData = DriverInitializationData.builder(initializationData).credentials(driver.getDefaultCredentials().get()).build();

                driver = factory.getDeviceDriver(discoveredDevice, initializationData);

                initSuppressingUnauthenticatedException(driver);
            }
        } catch (DeviceNotSupportedException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Driver factory threw after claiming support", ex);
            return Optional.ofNullable(driver);
        }

        return Optional.ofNullable(driver);

    }

    private void initSuppressingUnauthenticatedException(DeviceDriver driver) {
        try {
            driver.init();
        } catch (UnAuthorizedException ex) {
            LOG.warn("Discovered device at {} requires credentials", driver.getHost());
        }
    }
}
