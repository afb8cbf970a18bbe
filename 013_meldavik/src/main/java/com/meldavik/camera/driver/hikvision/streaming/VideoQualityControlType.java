package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The bit rate control of an ISAPI streaming channel: constant or variable.
 */
public enum VideoQualityControlType {
    CBR,
    VBR;

    @JsonCreator
    public static VideoQualityControlType fromString(String value) {
        return value == null ? null : valueOf(value.trim().toUpperCase());
    }
}
