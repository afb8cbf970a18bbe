package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * This provides a typesafe way to specify the status of an export as a String.
 *
 */
public enum ExportStatusEnum {

    EXPORTING("exporting"),
    FAILED("failed"),
    PENDING("pending"),
    SUCCESSFUL("successful"),
    __INVALID("An unknown value");

    private final String exportStatus;

    ExportStatusEnum(String exportStatus) {

        this.exportStatus = exportStatus;
    }

    /**
     * The lowercase wire value is both the string form and the JSON representation, for example
     * FAILED serializes as "failed".
     */
    @Override
    @JsonValue
    public String toString() {

        return this.exportStatus;
    }

    /**
     * Converts the specified string to an ExportStatusEnum.
     *
     * @param stringValue string value to be converted to ExportStatusEnum
     * @return the corresponding ExportStatusEnum value if string matches the
     * corresponding value of an ExportStatusEnum. Otherwise, return Optional.empty().
     */
    public static Optional<ExportStatusEnum> fromString(final String stringValue) {
        return EnumUtil.toEnum(values(), stringValue);
    }
}
