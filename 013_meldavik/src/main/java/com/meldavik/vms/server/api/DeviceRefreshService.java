package com.meldavik.vms.server.api;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

/**
 * Reads a device's information again from the device itself.
 */
@Cardinality(optional = true)
public interface DeviceRefreshService {

    void refreshDevice(DeviceInfo device);
}
