package com.meldavik.vms.driver.management;

import com.meldavik.camera.driver.api.DeviceDriver;

/**
 * Told when a managed device has a driver: a newly created one, or the one it was started with.
 */
@FunctionalInterface
public interface DeviceInitializedCallback {

    void deviceInitialized(String deviceId, DeviceDriver driver);
}
