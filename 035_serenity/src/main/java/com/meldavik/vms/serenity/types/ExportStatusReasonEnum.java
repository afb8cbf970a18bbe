package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Why an export is in its current status.
 */
public enum ExportStatusReasonEnum {
    STORAGE_UNAVAILABLE("storage_unavailable"),
    STORAGE_FULL("storage_full"),
    STORAGE_UNAUTHENTICATED("storage_unauthenticated"),
    UNRETRIEVABLE("unretrievable"),
    __INVALID("An unknown value");

    private final String value;

    ExportStatusReasonEnum(String value) {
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
    public static Optional<ExportStatusReasonEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
