package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Progress of recovering orphaned recording files.
 */
public enum FileRecoveryStatusEnum {
    IDLE("idle"),
    INPROGRESS("inprogress"),
    SUCCESS("success"),
    FAILED("failed");

    private final String value;

    FileRecoveryStatusEnum(String value) {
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
    public static Optional<FileRecoveryStatusEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
