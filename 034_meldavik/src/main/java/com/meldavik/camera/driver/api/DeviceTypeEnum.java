package com.meldavik.camera.driver.api;

/**
 * The kind of device a driver talks to. GENERIC is a device driven only through stream URIs given
 * by hand; UNKNOWN is one whose kind the driver can't tell.
 */
public enum DeviceTypeEnum {
    CAMERA,
    ENCODER,
    GENERIC,
    UNKNOWN
}
