package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Kinds of object an analytic behavior looks for.
 */
public enum AnalyticObjectTypeEnum {
    /** People, as the cameras' analytics name them. */
    PERSON("person"),
    /** Vehicles. */
    VEHICLE("vehicle"),
    __INVALID("An unknown value");

    private final String value;

    AnalyticObjectTypeEnum(String value) {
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
    public static Optional<AnalyticObjectTypeEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
