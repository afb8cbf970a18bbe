package com.meldavik.vms.integrations.accesscontrol.types;

/**
 * Kind of an alarm as the access-control protocol numbers it: the position in this list, in the
 * same order as {@link com.meldavik.vms.serenity.types.AlarmInputTypeEnum}. Alarms arrive with the
 * number, which reads back to the constant at that position.
 */
public enum ACSAlarmTypeEnum {
    UNKNOWN,
    ALARM,
    FIRE;

    public int getValue() {
        return ordinal();
    }
}
