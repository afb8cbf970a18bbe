package com.meldavik.camera.driver.hikvision;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The deviceType an ISAPI device reports in its device information.
 */
public enum DeviceType {
    IPCamera,
    IPDome,
    IPZoom,
    DVR,
    NVR,
    Unknown;

    @JsonCreator
    public static DeviceType fromString(String value) {
        for (DeviceType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return Unknown;
    }
}
