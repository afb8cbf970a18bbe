package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Progress of a search (device discovery, pixel search).
 */
public enum SearchStatusEnum {
    IN_PROGRESS("in_progress"),
    COMPLETE("complete");

    private final String value;

    SearchStatusEnum(String value) {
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
    public static Optional<SearchStatusEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
