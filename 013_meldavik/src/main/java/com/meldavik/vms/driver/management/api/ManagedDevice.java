/*
 * Exposes a device's id, its driver, a readable and settable run level, and whether it is
 * initialized or failed.
 */
package com.meldavik.vms.driver.management.api;

import com.meldavik.camera.driver.api.DeviceDriver;

public interface ManagedDevice {
    DriverRunLevel getRunLevel();

    String getId();

    void setRunLevel(DriverRunLevel level);

    boolean isInitialized();

    DeviceDriver getDriver();

    boolean isFailed();
}
