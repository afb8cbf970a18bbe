package com.meldavik.vms.pelcotools.api;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;

import java.net.InetAddress;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The drivers the tool keeps open for devices, keyed by device id; empty when no driver could be
 * had.
 */
public interface DeviceManager {

    Optional<DeviceDriver> getManagedDriver(String deviceId);

    /**
     * Returns the managed driver of the device, or creates one that must report this device id.
     */
    Optional<DeviceDriver> createDeviceDriver(String deviceId, UUID driverId, InetAddress address,
            Optional<Credentials> credentials);

    /**
     * Creates a driver with the given driver id, or with the first driver that supports the
     * device when the id is null.
     */
    Optional<DeviceDriver> createDeviceDriver(UUID driverId, InetAddress address, Optional<Credentials> credentials);

    void removeDriver(String deviceId);

    /**
     * Addresses tried recently enough that discovery should not try them again yet.
     */
    List<InetAddress> getNonExpiredDriverIps();
}
