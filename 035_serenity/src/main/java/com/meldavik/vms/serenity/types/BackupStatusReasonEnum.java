/*
 * Lists backup status reasons, currently only UNKNOWN, each carrying the text it has in JSON.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum BackupStatusReasonEnum {
    UNKNOWN("unknown");

    private final String value;

    private BackupStatusReasonEnum(String value) {
        this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
        return this.value;
    }

    /**
     * Lookup is delegated to EnumUtil.toEnum over all constants and returned as an Optional.
     */
    public static Optional<BackupStatusReasonEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(BackupStatusReasonEnum.values(), stringValue);
    }
}
