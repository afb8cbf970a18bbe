package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * State of filling a recording gap from a camera's own storage.
 */
public enum GapFillerStatusEnum {
    PENDING("pending"),
    DISABLED("disabled"),
    UNAVAILABLE("unavailable"),
    FAILED("failed");

    private final String value;

    GapFillerStatusEnum(String value) {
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
    public static Optional<GapFillerStatusEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
