/*
 * Two recording frame rates, written to JSON as the lowercased constant name, so LOW becomes
 * "low"; parsing a string back is left to EnumUtil.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum RecordFramerateEnum { 


    LOW,
    NORMAL,;

    @Override
    @JsonValue
    public String toString() {
        return this.name().toLowerCase();
    }

    public static Optional<RecordFramerateEnum> fromString(String stringValue) {

        return EnumUtil.toEnum(values(), stringValue);     
    }
}
