package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Why a discovered device could not be initialized.
 */
public enum InitializationStatusReasonEnum {
    UNAUTHENTICATED("unauthenticated"),
    CONNECT_FAILED("connect_failed"),
    TIMED_OUT("timed_out"),
    NOT_SUPPORTED("not_supported"),
    SERVER_OFFLINE("server_offline"),
    UNKNOWN("unknown");

    private final String value;

    InitializationStatusReasonEnum(String value) {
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
    public static Optional<InitializationStatusReasonEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
