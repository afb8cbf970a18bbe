package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Whether an object line counter counts crossings in one direction or in both (kept apart as
 * left and right counts).
 */
public enum LineCounterTypeEnum {
    UNI_DIRECTIONAL("uni_directional"),
    BI_DIRECTIONAL("bi_directional"),
    __INVALID("An unknown value");

    private final String value;

    LineCounterTypeEnum(String value) {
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
    public static Optional<LineCounterTypeEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
