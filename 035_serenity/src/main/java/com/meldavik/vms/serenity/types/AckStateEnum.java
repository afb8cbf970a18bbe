/*
 * Maps acknowledgement states to lowercase wire names, which toString returns and Jackson writes
 * through @JsonValue; fromString does the reverse lookup.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

public enum AckStateEnum {

    ACKED("acked"),
    ACK_NEEDED("ack_needed"),
    NO_ACK_NEEDED("no_ack_needed"),
    AUTO_ACKED("auto_acked"),
    SILENCED("silenced"),
    __INVALID("An unknown value");

    private final String ackName;

    AckStateEnum(String ackName) {
        this.ackName = ackName;
    }


    @Override
    @JsonValue
    public String toString() {
        return this.ackName;
    }

    /**
     * Scans the constants for an exact, case-sensitive match, so "ACKED" gives empty while "acked"
     * gives ACKED; a null value throws NullPointerException.
     */
    public static Optional<AckStateEnum> fromString(String value) {
        Preconditions.checkNotNull(value);
        Optional<AckStateEnum> ackStateEnumOpt = Optional.empty();
        for(AckStateEnum ackStateEnum : AckStateEnum.values()) {
            if (Objects.equal(ackStateEnum.ackName, value)) {
                ackStateEnumOpt = Optional.of(ackStateEnum);
                break;
            }
        }
        return ackStateEnumOpt;
    }
}
