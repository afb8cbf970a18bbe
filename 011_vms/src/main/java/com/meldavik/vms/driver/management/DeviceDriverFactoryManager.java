package com.meldavik.vms.driver.management;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.threading.DeadlockMonitor;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles finding instances of <code>{@link DeviceDriverFactory}</code> and
 * coordinating requests between them such that requests to get a driver for a device
 * are routed to the appropriate <code>{@link DeviceDriverFactory}</code> for creation;
 * it also lists the driver descriptions provided by all available factories.
 */
@Component(service = DeviceDriverFactoryManager.class)
public class DeviceDriverFactoryManager {

    /**
     * Logger instance
     */
    private static final Logger LOG = LoggerFactory.getLogger(DeviceDriverFactoryManager.class);
    /**
     * Tracks every registered DeviceDriverFactory service; valid only between start and stop.
     */
    private ServiceTracker<DeviceDriverFactory, ?> cameraDriverServiceTracker;

    /**
     * Acquire the driver manager's OSGi BundleContext so that we can acquire services and register with them
     *
     * @param context BundleContext that represents this bundle's view of the OSGi environment
     */
    @Activate
    protected void start(BundleContext context) {
        cameraDriverServiceTracker = new ServiceTracker<>(context, DeviceDriverFactory.class, null);
        // Opening with true tracks all services of the class, including ones whose package wiring
        // differs from this bundle's.
        cameraDriverServiceTracker.open(true);
    }

    @Deactivate
    protected void stop() {
        cameraDriverServiceTracker.close();
    }

    private List<Object> getFactories() {
        // acquire all drivers
        Object[] factories = cameraDriverServiceTracker.getServices();
        // getServices returns null rather than an empty array when nothing is tracked, so no
        // factories is reported as an exception.
        if (factories == null) {
            LOG.warn("No drivers installed!");
            throw new RuntimeException("No drivers installed");
        }
        List<Object> driverFactories = Arrays.asList(factories);

        // make sure the meldavik driver is first in the list
        int meldavikIndex = findMeldavikFactoryIndex(factories);
        if (meldavikIndex != -1) {
            // Arrays.asList is backed by the array, so swapping is allowed (unlike adding or
            // removing) and moves the first factory whose class name contains "Meldavik" to the
            // front, where it is asked first.
            Collections.swap(driverFactories, 0, meldavikIndex);
        }
        return driverFactories;
    }

    /**
     * With a driver id, only factories that can create it are tried, and the first one's result or
     * failure is final. Without one, the first factory supporting the address wins, and a factory
     * that throws is skipped.
     */
    public DeviceDriver getDeviceDriver(InetAddress address, Optional<Credentials> apiCredentials, Optional<UUID> driverIdOpt) throws DeviceNotSupportedException {
        List<Object> factories = getFactories();

        for (Object service : factories) {
            if (DeviceDriverFactory.class.isAssignableFrom(service.getClass())) {
                DeviceDriverFactory factory = (DeviceDriverFactory) service;
                // if they've asked for a particular driver, they will provide a driver UUID to match
                if (driverIdOpt.isPresent() && !factory.canCreateDriver(driverIdOpt.get())) {
                    // skip non-matching factories
                    continue;
                }
                // Each factory attempt is watched by the deadlock monitor for up to five minutes;
                // the timer ends when the resource closes.
                try (final Resource r = DeadlockMonitor.startTimer(5, TimeUnit.MINUTES)) {
                    // when we have a driver UUID, we're looking for it in particular and it needs to either succeed
                    // or throw a moderately informative exception -- not ignoring the exception will let the caller know
                    // they need to try something different
                    if (driverIdOpt.isPresent()) {
                        try {
                            return factory.getDeviceDriver(driverIdOpt.get(), address, apiCredentials);
                        } catch (DriverNotFoundException e) {
                            LOG.error("This should never happen!!!");
                            // canCreateDriver just said yes, so a not-found here is turned into an
                            // unchecked error; the RuntimeException catch below then reports it as
                            // DeviceNotSupportedException.
                            throw new RuntimeException(e);
                        }
                    }
                    // in this case we're asking "is there a driver for X anywhere?" ...
                    if (factory.supportsDevice(address, apiCredentials)) {
                        return factory.getDeviceDriver(address, apiCredentials);
                    }
                    // otherwise, skip this driver
                } catch (RuntimeException ex) {
                    LOG.warn("Factory {} threw while attempting to establish communication with {}", factory.getClass().getName(), address, ex);
                    if (driverIdOpt.isPresent()) {
                        // a specific driver was requested, so its failure is reported to the caller
                        throw new DeviceNotSupportedException(ex);
                    }
                    // ignore it and move on
                }
            } else {
                LOG.debug("This is not the factory you're looking for: {}", service.getClass());
            }
        }

        // Reached when no factory matched or all of them failed or declined.
        throw new NoSuchDriverException("No factories found that support the requested driver");
    }

    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        ImmutableList.Builder<DriverDescription> deviceDriverListBuilder = ImmutableList.builder();

        List<Object> factories = getFactories();

        for (Object service : factories) {

            // Tracked services that are not DeviceDriverFactory instances are skipped.
            if (DeviceDriverFactory.class.isAssignableFrom(service.getClass())) {
                DeviceDriverFactory factory = (DeviceDriverFactory) service;
                deviceDriverListBuilder.addAll(factory.getProvidedDriverDescriptions());
            }
        }

        return deviceDriverListBuilder.build();
    }

    private int findMeldavikFactoryIndex(Object[] factories) {
        // search array for the meldavik factory
        for (int i = 0; i < factories.length; i++) {
            if (factories[i].getClass().getName().contains("Meldavik")) {
                return i;
            }
        }
        // return -1 not found
        return -1;
    }

}
