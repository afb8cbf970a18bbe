package com.meldavik.vms.serenity.handler.devices;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;

import javax.ws.rs.core.Response;

/**
 * Adds the devices of one type that need more than the generic addition (an analytic server, for
 * example). DevicesHandler hands a new device of that type to it; at most one handler per type.
 */
@Cardinality(multiple = true)
public interface SpecializedDeviceAdditionHandler {

    /**
     * The answer to the POST that added the device.
     */
    Response addDevice(NewDevice newDevice);

    DeviceTypeEnum getTypeHandled();
}
