package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * The days of a week, Monday first as in ISO 8601.
 */
public enum DayOfWeekEnum {
    MONDAY("monday"),
    TUESDAY("tuesday"),
    WEDNESDAY("wednesday"),
    THURSDAY("thursday"),
    FRIDAY("friday"),
    SATURDAY("saturday"),
    SUNDAY("sunday");

    private final String value;

    DayOfWeekEnum(String value) {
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
    public static Optional<DayOfWeekEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }

    /**
     * The ISO day number, 1 for Monday to 7 for Sunday, as Joda-Time's getDayOfWeek gives it.
     */
    public int getOrdinal() {
        return ordinal() + 1;
    }

    public java.time.DayOfWeek toJavaDayOfWeek() {
        return java.time.DayOfWeek.of(getOrdinal());
    }
}
