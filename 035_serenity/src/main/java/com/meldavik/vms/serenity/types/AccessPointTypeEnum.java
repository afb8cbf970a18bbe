package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Kinds of access point of an access control system.
 */
public enum AccessPointTypeEnum {
    DOOR_DEVICE("door_device"),
    DOOR_WITH_READER("door_with_reader"),
    GATE("gate"),
    UNKNOWN("unknown");

    private final String value;

    AccessPointTypeEnum(String value) {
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
    public static Optional<AccessPointTypeEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }

    /**
     * The number an access-control system uses for it: the position in this list.
     */
    public int value() {
        return ordinal();
    }
}
