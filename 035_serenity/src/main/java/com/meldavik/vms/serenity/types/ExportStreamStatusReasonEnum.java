package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Why an export stream is in its current status.
 */
public enum ExportStreamStatusReasonEnum {
    EXPORT_DATA_UNRETRIEVABLE("export_data_unretrievable"),
    EXPORT_STREAM_FROM_RECORDER("export_stream_from_recorder"),
    EXPORT_TEMP_STORAGE_FULL("export_temp_storage_full"),
    __INVALID("An unknown value");

    private final String value;

    ExportStreamStatusReasonEnum(String value) {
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
    public static Optional<ExportStreamStatusReasonEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
