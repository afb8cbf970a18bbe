package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * How a monitor cell takes the input chosen for it in a MonitorSelectionRequest.
 */
public enum CellInputModeEnum {
    __INVALID("An unknown value");

    private final String value;

    CellInputModeEnum(String value) {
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
    public static Optional<CellInputModeEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
