package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Events in the life of a software upgrade plan (SUP) licence.
 */
public enum SupEventTypeEnum {
    INSTALLED_SUP1("installed_sup1"),
    INSTALLED_SUP3("installed_sup3"),
    EXTENDED_SUP("extended_sup"),
    EXPIRED_SUP1("expired_sup1"),
    EXPIRED_SUP3("expired_sup3"),
    COMMISSIONED("commissioned"),
    DECOMMISSIONED("decommissioned"),
    __INVALID("An unknown value");

    private final String value;

    SupEventTypeEnum(String value) {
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
    public static Optional<SupEventTypeEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
