/*
 * Lists the database states, each with the lowercase string it is written to JSON as; fromString
 * maps a string back to its constant and returns an Optional.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum DbStatusEnum {
    OK("ok"),
    FAILED("failed"),
    REBUILDING("rebuilding"),
    RECOVERING("recovering"),;

    private final String name;

    private DbStatusEnum(String name) {
        this.name = name;
    }

    public static Optional<DbStatusEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(values(), stringValue);
    }

    @Override
    @JsonValue
    public String toString() {
        return name;
    }
}
