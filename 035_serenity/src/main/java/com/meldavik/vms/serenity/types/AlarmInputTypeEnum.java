package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * What an alarm input reports: a general alarm or a fire alarm.
 */
public enum AlarmInputTypeEnum {
    UNKNOWN("unknown"),
    ALARM("alarm"),
    FIRE("fire"),
    __INVALID("An unknown value");

    private final String value;

    AlarmInputTypeEnum(String value) {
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
    public static Optional<AlarmInputTypeEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }

    /**
     * The type of the number an access-control system uses for it (the position in this list);
     * an unknown number gives empty.
     */
    public static Optional<AlarmInputTypeEnum> fromValue(int value) {
        return EnumUtil.toEnum(AlarmInputTypeEnum.class, value);
    }
}
