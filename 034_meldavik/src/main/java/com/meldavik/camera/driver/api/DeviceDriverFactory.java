package com.meldavik.camera.driver.api;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;

import java.util.UUID;

/**
 * Creates the drivers it describes (getProvidedDriverDescriptions) for devices it supports. The
 * program asks its factories in ascending getUsageOrder; the first that supports a device drives
 * it.
 */
public interface DeviceDriverFactory {

    /**
     * Answer of a support check. UNAUTHENTICATED: the device may be supported, but refused the
     * credentials.
     */
    enum DeviceSupportEnum {
        SUPPORTED,
        NOT_SUPPORTED,
        UNAUTHENTICATED;

        public static DeviceSupportEnum supported(boolean supported) {
            return supported ? SUPPORTED : NOT_SUPPORTED;
        }

        public static DeviceSupportEnum unauthenticated(boolean unauthenticated) {
            return unauthenticated ? UNAUTHENTICATED : NOT_SUPPORTED;
        }
    }

    ImmutableList<DriverDescription> getProvidedDriverDescriptions();

    /**
     * Whether this factory creates the driver of the given id.
     */
    boolean canCreateDriver(UUID deviceDriverId);

    /**
     * Checks, by contacting the device, whether this factory can drive it.
     */
    DeviceSupportEnum supportsDevice(DriverInitializationData initializationData);

    /**
     * Checks a device found by discovery, from what the discovery found.
     */
    DeviceSupportEnum supportsDevice(DiscoveredDevice device, DriverInitializationData initializationData);

    /**
     * Creates a driver (not yet initialized) for the device; when the data names a driver type,
     * this factory must create it or throw DriverNotFoundException.
     */
    DeviceDriver getDeviceDriver(DriverInitializationData initializationData)
            throws DeviceNotSupportedException, DriverNotFoundException;

    DeviceDriver getDeviceDriver(DiscoveredDevice device, DriverInitializationData initializationData)
            throws DeviceNotSupportedException;

    /**
     * Factories with a lower order are asked first.
     */
    default int getUsageOrder() {
        return 0;
    }
}
