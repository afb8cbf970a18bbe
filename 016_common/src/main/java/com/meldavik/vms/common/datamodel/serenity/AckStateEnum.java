/*
 * Maps each acknowledgement state to a lowercase wire string that Jackson writes through toString
 * and that fromString turns back into a constant.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public enum AckStateEnum
{
    ACKED("acked"),
    ACK_NEEDED("ack_needed"),
    NO_ACK_NEEDED("no_ack_needed"),
    AUTO_ACKED("auto_acked"),
    SILENCED("silenced");

    private final String ackName;

    private AckStateEnum(final String ackName)
    {
        this.ackName = ackName;
    }

    @Override
    @JsonValue
    public String toString()
    {
        return ackName;
    }

    /**
     * Scans the constants for an exact, case-sensitive match of value, so "acked" gives ACKED
     * while "ACKED" gives absent rather than an exception; a null value throws
     * NullPointerException before the scan.
     */
    public static Optional<AckStateEnum> fromString(final String value)
    {
        Preconditions.checkNotNull(value);
        Optional<AckStateEnum> ackStateEnumOpt = Optional.absent();

        for (AckStateEnum ackStateEnum : values())
        {
            if (Objects.equal(ackStateEnum.ackName, value))
            {
                ackStateEnumOpt = Optional.of(ackStateEnum);
                break;
            }
        }

        return ackStateEnumOpt;
    }
}
