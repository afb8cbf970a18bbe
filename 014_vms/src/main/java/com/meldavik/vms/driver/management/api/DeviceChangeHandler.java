package com.meldavik.vms.driver.management.api;

import com.meldavik.camera.driver.api.DeviceDriver;

/**
 * Brings the stored record of a device in line with what its driver reports. The driver manager
 * and the device monitor call it whenever a device's driver is created, replaced or found to
 * report something new.
 */
public interface DeviceChangeHandler {

    /**
     * Called with the device's current driver.
     *
     * @param majorChange true when the driver was newly created or replaced, so that everything it
     *            reports is taken up again; false when the monitor saw a change in what it reports
     */
    void onUpdate(String deviceId, DeviceDriver driver, boolean majorChange);

    /**
     * Called when no driver could be initialized for the device.
     *
     * @param unauthenticated true when the device refused the credentials
     */
    void onDeviceFailedToInitialize(String deviceId, boolean unauthenticated);
}
