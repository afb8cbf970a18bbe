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
}
