/*
 * Overlay types as JSON strings: each constant serializes through toString to its stored value.
 * __INVALID is the constant Jackson falls back to for unrecognized strings when unknown-enum
 * defaulting is enabled.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum OverlayTypeEnum {
    MOTION("motion"),
    @JsonEnumDefaultValue __INVALID("An unknown value");
    
    private final String value;
    
    OverlayTypeEnum(String value) {
        this.value = value;
    }
    
    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    /**
     * Matching is left to EnumUtil.toEnum over every constant, __INVALID included.
     */
    public static Optional<OverlayTypeEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(values(), stringValue);
    }
}
