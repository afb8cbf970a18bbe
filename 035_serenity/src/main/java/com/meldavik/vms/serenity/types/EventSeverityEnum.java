/*
 * Models ten event severity levels numbered 1 to 10. Jackson serializes each level as the decimal
 * string of its number through toString, so SEVERITY_3 is written as "3".
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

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

    EventSeverityEnum(int severity) {
        this.severity = severity;
    }

    public Integer intValue() {
        return this.severity;
    }

    /**
     * Scans the constants in declaration order and returns the first whose number matches. Any
     * number outside 1 to 10, such as 0 or 11, returns an empty Optional.
     */
    public static Optional<EventSeverityEnum> fromInteger(int severityInteger) {
        for (EventSeverityEnum severityEnum : EventSeverityEnum.values()) {
            if (severityEnum.severity == severityInteger) {
                return Optional.of(severityEnum);
            }
        }

        return Optional.empty();
    }

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(this.severity);
    }
}
