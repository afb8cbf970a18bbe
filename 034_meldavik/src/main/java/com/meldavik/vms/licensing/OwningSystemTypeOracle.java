package com.meldavik.vms.licensing;

import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

/**
 * Tells which kind of system owns a device, so an aggregated device is licensed as coming from a
 * core server or from a pro system.
 */
public interface OwningSystemTypeOracle {

    DeviceTypeEnum getOwner(DeviceInfo device);
}
