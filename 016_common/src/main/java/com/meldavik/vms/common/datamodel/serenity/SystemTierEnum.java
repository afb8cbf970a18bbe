package com.meldavik.vms.common.datamodel.serenity;

/**
 * The licensing tier a feature belongs to: enterprise, ultimate, or none for the grace-period
 * features that belong to no tier.
 */
public enum SystemTierEnum {
    ENT,
    ULT,
    NONE
}
