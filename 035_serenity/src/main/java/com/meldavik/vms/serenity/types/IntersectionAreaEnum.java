package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Which part of an object must cross an ObjectCounter's line for it to be counted.
 */
public enum IntersectionAreaEnum {
    __INVALID("An unknown value");

    private final String value;

    IntersectionAreaEnum(String value) {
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
    public static Optional<IntersectionAreaEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
