package com.meldavik.vms.server.api;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.Set;

/**
 * Refreshes the devices of the types it names in its own way, in place of the general refresh.
 */
@Cardinality(multiple = true)
public interface SpecializedDeviceRefresher {

    /**
     * @param local true when the refresh runs on the node that was asked for it
     */
    void refreshDevice(DeviceInfo device, boolean local);

    Set<DeviceTypeEnum> getTypesHandled();
}
