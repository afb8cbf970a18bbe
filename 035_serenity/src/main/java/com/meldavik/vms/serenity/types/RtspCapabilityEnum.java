package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * The RTSP transports a member server offers.
 */
public enum RtspCapabilityEnum {
    TCP("tcp"),
    __INVALID("An unknown value");

    private final String value;

    RtspCapabilityEnum(String value) {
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
    public static Optional<RtspCapabilityEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
