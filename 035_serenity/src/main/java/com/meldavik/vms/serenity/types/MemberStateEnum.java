/*
 * Lists the states a member can report, each bound to a lowercase wire string. toString returns
 * that string, and @JsonValue makes Jackson write it.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum MemberStateEnum {

    ONLINE("online"),
    PENDING("pending"),
    UNAVAILABLE("unavailable"),
    UNAUTHORIZED("unauthorized"),
    UNKNOWN("unknown"),
    REMOVING("removing");

    private final String value;

    MemberStateEnum(String value) {
        this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    /**
     * Lookup by wire string is delegated to EnumUtil and returns an Optional instead of a bare
     * constant.
     */
    public static Optional<MemberStateEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(values(), stringValue);
    }
}
