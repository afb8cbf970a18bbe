/*
 * Maps each analytic behavior type to its wire string. toString returns that string and Jackson
 * writes it through @JsonValue, while fromString passes the raw string and all constants to
 * EnumUtil.toEnum to look up the reverse.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum AnalyticBehaviorTypeEnum {
    /** The Object Counter analytic behavior.*/
    OBJECT_COUNTER("object_counter"),
    /** The Object In-Zone analytic behavior.*/
    OBJECT_IN_ZONE("object_in_zone"),
    /** An unknown value. */
    __INVALID("An unknown value");

    private final String type;

    private AnalyticBehaviorTypeEnum(String type) {
        this.type = type;
    }

    public static Optional<AnalyticBehaviorTypeEnum> fromString(String value) {
        return EnumUtil.toEnum(AnalyticBehaviorTypeEnum.values(), value);
    }

    /**
     * name() still gives the constant name, such as OBJECT_IN_ZONE, while this gives
     * object_in_zone.
     */
    @JsonValue
    public String toString() {
        return type;
    }

}
