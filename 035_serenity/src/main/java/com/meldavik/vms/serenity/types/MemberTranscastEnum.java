/*
 * Enumerates the two transcast modes, each bound to the lowercase string that toString returns and
 * Jackson writes through @JsonValue.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum MemberTranscastEnum {

    MULTICAST_MULTICAST("multicast_multicast"),
    UNICAST_UNICAST("unicast_unicast");

    private final String value;

    MemberTranscastEnum(String value) {
        this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    /**
     * Maps a string back to a constant through EnumUtil and returns an Optional.
     */
    public static Optional<MemberTranscastEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(values(), stringValue);
    }
}
