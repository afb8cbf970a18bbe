/*
 * Lists three transcast modes by their wire strings plus a catch-all constant; toString supplies
 * the JSON value and fromString maps text back through EnumUtil.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum MgTranscastEnum {

    MULTICAST_MULTICAST("multicast_multicast"),
    MULTICAST_UNICAST("multicast_unicast"),
    UNICAST_UNICAST("unicast_unicast"),
    /**
     * The catch-all serializes as its descriptive text, not a snake_case code.
     */
    __INVALID("An unknown value");

    private final String value;

    MgTranscastEnum(String value) {
        this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    public static Optional<MgTranscastEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(MgTranscastEnum.values(), stringValue);
    }
}
