package com.meldavik.vms.driver.management.api;

import com.meldavik.camera.driver.api.DeviceDriver;

/**
 * A device that is added, initialized, and connected for this VMS to use
 *
 */
public interface ManagedDevice {
    /**
     * get the runlevel of the device
     *
     * @return the current {@link DriverRunLevel}
     */
    DriverRunLevel getRunLevel();

    /**
     * get the unique id of this device
     */
    String getId();

    /**
     * set the runlevel of this device
     */
    void setRunLevel(DriverRunLevel runLevel);

    /**
     * is the device currently initialized
     */
    boolean isInitialized();

    /**
     * get the {@link DeviceDriver} associated to this device
     */
    DeviceDriver getDriver();
}
