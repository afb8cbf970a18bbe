package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * The SNMP version a system's agent answers; NONE turns the agent off.
 */
public enum SnmpVersionEnum {
    NONE("none"),
    SNMP2C("snmp2c"),
    SNMP3("snmp3"),
    __INVALID("An unknown value");

    private final String value;

    SnmpVersionEnum(String value) {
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
    public static Optional<SnmpVersionEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
