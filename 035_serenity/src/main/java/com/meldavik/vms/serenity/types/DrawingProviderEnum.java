package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Who serves a drawing (map) and its image.
 */
public enum DrawingProviderEnum {
    SERENITY("serenity");

    private final String value;

    DrawingProviderEnum(String value) {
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
    public static Optional<DrawingProviderEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
