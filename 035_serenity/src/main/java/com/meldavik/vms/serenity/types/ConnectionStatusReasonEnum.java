package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Why a connection to another system is in its current state.
 */
public enum ConnectionStatusReasonEnum {
    CREDENTIAL_INVALID("credential_invalid"),
    DENIED("denied"),
    EXPIRED("expired"),
    MISSING("missing"),
    REMOVED("removed"),
    UNAVAILABLE("unavailable"),
    UNKNOWN("unknown");

    private final String value;

    ConnectionStatusReasonEnum(String value) {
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
    public static Optional<ConnectionStatusReasonEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
