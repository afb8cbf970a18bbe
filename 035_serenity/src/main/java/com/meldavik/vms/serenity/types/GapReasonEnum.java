package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Why a recording has a gap.
 */
public enum GapReasonEnum {
    CAMERA_OFFLINE("camera_offline"),
    STREAM_LOSS("stream_loss"),
    STREAM_SOURCE_CHANGED("stream_source_changed"),
    TRANSPORT_CHANGED("transport_changed"),
    STORAGE_OFFLINE("storage_offline"),
    WRITE_ERROR("write_error"),
    TIME_JUMP("time_jump"),
    UNKNOWN("unknown");

    private final String value;

    GapReasonEnum(String value) {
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
    public static Optional<GapReasonEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
