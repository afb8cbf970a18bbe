package com.meldavik.vms.driver.management.api;

import java.net.InetAddress;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks the set of devices this instance manages, keyed by device id. Starting a device registers
 * it with its run level, driver, address and optional credentials; removing it stops the device.
 * dropCache clears the whole index, so the ids returned afterwards reflect only devices started
 * again.
 */
public interface DriverManagerControl {

    /**
     * Returns device IDs of every device managed by this instance.
     * 
     * @return Set of IDs
     */
    Set<String> getManagedDeviceIds();

    /**
     * Returns the {@link ManagedDevice} object corresponding to the given {@code deviceId}, if any.
     */
    Optional<ManagedDevice> getManagedDevice(String deviceId);

    /**
     * Stops the specified device
     * 
     * @param deviceId
     *            ID of device to remove from this manager
     */
    void removeManagedDevice(String deviceId);

    /**
     * Starts managing the specified device.
     * 
     * @param deviceId
     *            Device ID
     * @param runLevel
     *            The device's {@link DriverRunLevel}
     * @param driverId
     *            ID of driver responsible for device
     * @param ipAddress
     *            Address of device to be added
     * @param user
     *            Username for configuration connection to device 
     * @param pass
     *            Password for configuration connection to device
     * @return The started managed device
     */
    ManagedDevice startManagedDevice(String deviceId, DriverRunLevel runLevel, UUID driverId, InetAddress ipAddress, Optional<String> user, Optional<String> pass);

    /**
     * Removes all entities from the index
     */
    void dropCache();
}
