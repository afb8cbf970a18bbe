/*
 * Camera categories, each flagged by whether it needs ONVIF support: ONVIF, ONVIF_CAT2 and OPTERA
 * do, the other four do not. Values are written to JSON as lower-case names and read back through
 * fromString.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

public enum MeldavikCameraCategoryEnum {
    ATLAS_CAMERA(false),
    ATLAS_ENCODER(false),
    MELDAVIK_RTSP(false),
    UDI(false),
    ONVIF(true),
    ONVIF_CAT2(true),
    OPTERA(true);

    private static EnumUtil<MeldavikCameraCategoryEnum> util = new EnumUtil<>(values());
    private final boolean requiresOnvif;

    MeldavikCameraCategoryEnum(boolean requiresOnvif) {
        this.requiresOnvif = requiresOnvif;
    }

    @Override
    @JsonValue
    public String toString() {
        return this.name().toLowerCase();
    }

    /**
     * Any text EnumUtil.toEnum cannot match raises IllegalArgumentException with no message, so
     * reading an unknown category from JSON fails.
     */
    @JsonCreator
    public static MeldavikCameraCategoryEnum fromString(String string) {
        return util.toEnum(string).orElseThrow(IllegalArgumentException::new);
    }

    public boolean requiresOnvif() {
        return requiresOnvif;
    }
}
