package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The videoCodecType of an ISAPI streaming channel ("H.264", "MPEG4", "MJPEG", "H.265" ...).
 */
public enum VideoCodecType {
    H264("H.264"),
    H265("H.265"),
    MPEG4("MPEG4"),
    MJPEG("MJPEG"),
    UNKNOWN("");

    private final String value;

    VideoCodecType(String value) {
        this.value = value;
    }

    @JsonCreator
    public static VideoCodecType fromString(String value) {
        for (VideoCodecType type : values()) {
            if (type != UNKNOWN && type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
