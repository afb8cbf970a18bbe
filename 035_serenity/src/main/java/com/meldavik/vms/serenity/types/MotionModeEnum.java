package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Where motion detection runs for a data source.
 */
public enum MotionModeEnum {
    CAMERA("camera"),
    RECORDER("recorder"),
    DISABLED("disabled");

    private final String value;

    MotionModeEnum(String value) {
        this.value = value;
    }

    /**
     * The wire form, used in JSON as well.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    /**
     * Case-insensitive match on the wire form; an unknown value gives empty.
     */
    public static Optional<MotionModeEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
