package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * What a schedule trigger does while its schedule is active: record continuously, or record when its event source fires.
 */
public enum ScheduleActionEnum {
    RECORD("record"),
    EVENT_SOURCE_RECORD("event_source_record");

    private final String value;

    ScheduleActionEnum(String value) {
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
    public static Optional<ScheduleActionEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
