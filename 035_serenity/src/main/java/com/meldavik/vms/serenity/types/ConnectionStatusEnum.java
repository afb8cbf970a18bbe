package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * State of a connection to another system.
 */
public enum ConnectionStatusEnum {
    PENDING("pending"),
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    DISABLED("disabled"),
    DISABLED_REMOTELY("disabled_remotely"),
    FAILED("failed");

    private final String value;

    ConnectionStatusEnum(String value) {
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
    public static Optional<ConnectionStatusEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
