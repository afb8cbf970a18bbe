/*
 * Models event severity as ten constants holding levels 1 to 10, with lookup from an int and JSON
 * output as the level's decimal text.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;

/**
 * EventSeverityEnum range is from 1 to 10
 */
public enum EventSeverityEnum {

    SEVERITY_1(1),
    SEVERITY_2(2),
    SEVERITY_3(3),
    SEVERITY_4(4),
    SEVERITY_5(5),
    SEVERITY_6(6),
    SEVERITY_7(7),
    SEVERITY_8(8),
    SEVERITY_9(9),
    SEVERITY_10(10);

    private final int severity;

    EventSeverityEnum(final int severity) {
        this.severity = severity;
    }

    public Integer intValue() {
        return this.severity;
    }

    /**
     * Scans all constants for a matching level, so out-of-range input such as 0 or 11 yields an
     * absent Optional rather than an exception.
     */
    public static Optional<EventSeverityEnum> fromInteger(final int severityInteger) {
        for (EventSeverityEnum severityEnum : EventSeverityEnum.values()) {
            if (severityEnum.severity == severityInteger) {
                return Optional.of(severityEnum);
            }
        }
        return Optional.absent();
    }

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(severity);
    }

}
