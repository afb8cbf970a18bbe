package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Analytics a camera can run.
 */
public enum AnalyticCapabilityEnum {
    __INVALID("An unknown value");

    private final String value;

    AnalyticCapabilityEnum(String value) {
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
    public static Optional<AnalyticCapabilityEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
