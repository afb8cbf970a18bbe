package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Controls a data source (camera) offers.
 */
public enum DataSourceCapabilityEnum {
    PAN_TILT("pan_tilt"),
    ZOOM("zoom"),
    FOCUS("focus"),
    IRIS("iris"),
    UNKNOWN("unknown");

    private final String value;

    DataSourceCapabilityEnum(String value) {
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
    public static Optional<DataSourceCapabilityEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
