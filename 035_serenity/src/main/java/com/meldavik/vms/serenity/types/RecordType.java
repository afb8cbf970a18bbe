package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Each constant carries its wire string explicitly, so renaming a constant does not change the
 * JSON value.
 */
public enum RecordType { 


    ALARM("alarm"),
    ANALYTIC("analytic"),
    EVENT("event"),
    MANUAL("manual"),
    MOTION("motion"),
    TIMED("timed"),;

    private final String value;

    private RecordType(String value) {
        this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    /**
     * Parses a wire string back to a constant through EnumUtil; the result is an Optional rather
     * than an exception.
     */
    public static Optional<RecordType> fromString(String stringValue) {
        return EnumUtil.toEnum(values(), stringValue);     
    }

    /**
     * The record type of recordings a situation type starts: alarm situations give ALARM, motion
     * (and its end) MOTION, other analytics ANALYTIC. Any other situation gives empty; callers
     * count it as EVENT.
     */
    public static Optional<RecordType> fromSituationType(String situationType) {
        if (situationType == null) {
            return Optional.empty();
        }
        if (situationType.startsWith("system/alarm_")) {
            return Optional.of(ALARM);
        }
        if (situationType.matches("analytic/(no_motion|motion)")) {
            return Optional.of(MOTION);
        }
        if (situationType.startsWith("analytic/")) {
            return Optional.of(ANALYTIC);
        }
        return Optional.empty();
    }
}
