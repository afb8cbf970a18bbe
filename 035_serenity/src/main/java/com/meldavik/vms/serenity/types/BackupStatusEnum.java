package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Status of a database backup.
 */
public enum BackupStatusEnum {
    IN_PROGRESS("in_progress"),
    SUCCESSFUL("successful"),
    FAILED("failed"),
    UNKNOWN("unknown");

    private final String value;

    BackupStatusEnum(String value) {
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
    public static Optional<BackupStatusEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
