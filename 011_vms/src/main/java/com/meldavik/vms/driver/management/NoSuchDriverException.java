package com.meldavik.vms.driver.management;

import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;

/**
 * No driver factory could create a driver for the device, so the device is not supported.
 */
public class NoSuchDriverException extends DeviceNotSupportedException {

    public NoSuchDriverException(String message) {
        super(message);
    }
}
