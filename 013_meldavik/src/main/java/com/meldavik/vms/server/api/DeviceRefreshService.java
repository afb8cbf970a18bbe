package com.meldavik.vms.server.api;

import com.meldavik.vms.vxs.db.types.DeviceInfo;

/**
 * Reads a device's information again from the device itself.
 */
public interface DeviceRefreshService {

    void refreshDevice(DeviceInfo device);
}
