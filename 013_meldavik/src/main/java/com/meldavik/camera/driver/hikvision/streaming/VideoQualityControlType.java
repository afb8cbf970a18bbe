package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Enums;

/**
 * The bit rate control of an ISAPI streaming channel: constant or variable.
 */
public enum VideoQualityControlType {
    CBR,
    VBR;

    /**
     * Any other or empty value gives null, as a missing one does.
     */
    @JsonCreator
    public static VideoQualityControlType fromString(String value) {
        return value == null ? null : Enums.getIfPresent(VideoQualityControlType.class, value.trim().toUpperCase()).orNull();
    }
}
