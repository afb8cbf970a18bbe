package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Alarm input states. The lowercase strings are the values used on the wire.
 */
public enum AlarmStateEnum {

    ACTIVE("active"),

    INACTIVE("inactive"),

    UNKNOWN("unknown"),

    ;

    private final String name;

    private AlarmStateEnum(String name) {
        this.name = name;
    }

    /**
     * Returns empty rather than throwing when the string matches no state, as far as
     * EnumUtil.toEnum reports it.
     */
    public static Optional<AlarmStateEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(AlarmStateEnum.values(), stringValue);
    }

    @Override
    @JsonValue
    public String toString() {
        return name;
    }

    /**
     * The state of the number an access-control system uses for it (the position in this list);
     * an unknown number gives empty.
     */
    public static Optional<AlarmStateEnum> fromValue(int value) {
        return EnumUtil.toEnum(AlarmStateEnum.class, value);
    }
}
