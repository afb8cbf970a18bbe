/*
 * License tiers of a system, each paired with the lowercase string used in JSON. toString gives
 * the string, and fromString maps it back through EnumUtil.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum SystemTypeEnum {

    ENT("ent"),
    ULT("ult"),
    PRO("pro"),
    UNLICENSED("unlicensed");

    private final String tier;

    private SystemTypeEnum(String tier) {
        this.tier = tier;
    }

    @JsonValue
    @Override
    public String toString() {
        return tier;
    }

    public static Optional<SystemTypeEnum> fromString(String value) {
        return EnumUtil.toEnum(SystemTypeEnum.values(), value);
    }

}
