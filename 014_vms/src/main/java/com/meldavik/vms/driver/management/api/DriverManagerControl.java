package com.meldavik.vms.driver.management.api;

import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;

import java.util.Optional;
import java.util.Set;

/**
 * Tracks the set of devices this instance manages, keyed by device id. Starting a device registers
 * it with its run level and the data its driver is created from; removing it stops the device.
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
     * Starts managing the specified device, creating its driver from the initialization data. A device already managed
     * keeps its driver and is raised to the given run level if that is higher.
     * 
     * @param deviceId
     *            Device ID
     * @param runLevel
     *            The device's {@link DriverRunLevel}
     * @param initializationData
     *            Address, credentials and driver of the device
     * @return The started managed device
     */
    ManagedDevice startManagedDevice(String deviceId, DriverRunLevel runLevel, DriverInitializationData initializationData);

    /**
     * Starts managing the specified device with a driver that is already created and initialized.
     */
    void manageDevice(String deviceId, DriverRunLevel runLevel, DriverInitializationData initializationData, DeviceDriver driver);

    /**
     * Replaces the driver of the specified device with one created from new initialization data, keeping its run
     * level.
     */
    void updateDevice(String deviceId, DriverInitializationData initializationData) throws DeviceNotSupportedException;

    /**
     * Sets whether streams are preferably received by multicast or unicast, for the drivers running now and those
     * created later.
     */
    void setTransportPreference(TransportPreference transportPreference);

    /**
     * Asks the managed device's driver to refresh now; does nothing for a device not managed.
     */
    void refreshDevice(String deviceId);

    /**
     * Removes all entities from the index
     */
    void dropCache();
}
