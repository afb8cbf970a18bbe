package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * State of an access point as its access control system reports it.
 */
public enum AccessStatusEnum {
    LOCKED("locked"),
    UNLOCKED("unlocked"),
    OPENED("opened"),
    CLOSED("closed"),
    FORCED("forced"),
    PROPPED("propped"),
    FAULTED("faulted"),
    UNKNOWN("unknown");

    private final String value;

    AccessStatusEnum(String value) {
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
    public static Optional<AccessStatusEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }

    /**
     * The number an access-control system uses for it: the position in this list.
     */
    public int value() {
        return ordinal();
    }
}
