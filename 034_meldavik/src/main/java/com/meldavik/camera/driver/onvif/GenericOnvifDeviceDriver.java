package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.UUID;

/**
 * The driver for ONVIF devices of any vendor: everything it does is the ONVIF driver's, the
 * vendor differences coming from the driver configuration.
 */
public class GenericOnvifDeviceDriver extends OnvifDeviceDriver {

    /**
     * The id the devices this driver handles are stored with; it must never change.
     */
    public static final UUID ID = UUID.fromString("42b0fb4f-9e34-4cbb-be5a-bbf417deb3f3");

    /**
     * The version of the data this driver keeps per device.
     */
    static final int VERSION = 2;

    public GenericOnvifDeviceDriver(OnvifDriverConfiguration config, OnvifService deviceService,
            DriverContext driverContext) {
        super(config, deviceService, driverContext);
    }

    @Override
    public UUID getDriverId() {
        return ID;
    }

    @Override
    public int getDriverVersion() {
        return VERSION;
    }
}
