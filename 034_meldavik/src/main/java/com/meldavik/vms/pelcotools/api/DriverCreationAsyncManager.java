package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.grpc.Device;

/**
 * Creates the driver of a site's device in the background.
 */
public interface DriverCreationAsyncManager {

    void createDriver(String deviceId, Device device);
}
