package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * How readily recorded data is given up when storage runs short.
 */
public enum RetentionPriority {
    LOW("low");

    private final String value;

    RetentionPriority(String value) {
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
    public static Optional<RetentionPriority> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
