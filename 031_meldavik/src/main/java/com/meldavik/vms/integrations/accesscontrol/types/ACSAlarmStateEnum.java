package com.meldavik.vms.integrations.accesscontrol.types;

/**
 * State of an alarm as the access-control protocol numbers it: the position in this list, in the
 * same order as {@link com.meldavik.vms.serenity.types.AlarmStateEnum}. Alarms arrive with the
 * number, which reads back to the constant at that position.
 */
public enum ACSAlarmStateEnum {
    ACTIVE,
    INACTIVE,
    UNKNOWN;

    public int getValue() {
        return ordinal();
    }
}
