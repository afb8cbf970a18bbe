package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Status of the stream that serves an export for playback.
 */
public enum ExportStreamStatusEnum {
    NEEDS_PREPARATION("needs_preparation"),
    PREPARING("preparing"),
    READY("ready"),
    FAILED("failed"),
    __INVALID("An unknown value");

    private final String value;

    ExportStreamStatusEnum(String value) {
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
    public static Optional<ExportStreamStatusEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
