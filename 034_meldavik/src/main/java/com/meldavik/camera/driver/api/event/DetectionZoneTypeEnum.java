/*
 * Names the kinds of object a detection zone targets, each with a lowercase label that toString
 * returns; fromString maps text to a constant.
 */
package com.meldavik.camera.driver.api.event;

import com.meldavik.vms.util.serialization.EnumUtil;

public enum DetectionZoneTypeEnum {
    PERSON("person"),
    VEHICLE("vehicle"),
    UNKNOWN("unknown");

    private final String type;

    DetectionZoneTypeEnum(final String type) {
        this.type = type;
    }

    /**
     * When EnumUtil.toEnum returns an empty Optional the result is UNKNOWN, so this method never
     * returns null.
     */
    public static DetectionZoneTypeEnum fromString(final String value) {
        return EnumUtil.toEnum(DetectionZoneTypeEnum.values(), value).orElse(UNKNOWN);
    }

    @Override
    public String toString() {
        return this.type;
    }
}
