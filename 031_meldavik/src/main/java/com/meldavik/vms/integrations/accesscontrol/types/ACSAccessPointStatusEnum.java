package com.meldavik.vms.integrations.accesscontrol.types;

/**
 * State of an access point as the access-control protocol numbers it. The number is the position
 * in this list, in the same order as {@link com.meldavik.vms.serenity.types.AccessStatusEnum}, so
 * that a number received maps back with AccessStatusEnum's value.
 */
public enum ACSAccessPointStatusEnum {
    LOCKED,
    UNLOCKED,
    OPENED,
    CLOSED,
    FORCED,
    PROPPED,
    FAULTED,
    UNKNOWN;

    public int getValue() {
        return ordinal();
    }
}
