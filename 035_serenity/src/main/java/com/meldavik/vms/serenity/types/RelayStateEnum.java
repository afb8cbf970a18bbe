/*
 * Three relay states, each with a fixed lowercase string that toString returns and Jackson writes
 * as the JSON value; fromString leaves parsing to EnumUtil over all constants.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum RelayStateEnum { 


    ACTIVE("active"),
    INACTIVE("inactive"),
    UNKNOWN("unknown"),;

    public static Optional<RelayStateEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(RelayStateEnum.values(), stringValue);     
    }

    private final String name;

    private RelayStateEnum(String name) {
        this.name = name;
    }

    @Override
    @JsonValue
    public String toString() {
        return name;
    }
}
