/*
 * Two constants naming the direction of a commissioning change, passed to
 * CommissionActivityCallback.
 */
package com.meldavik.vms.licensing.api;

public enum CommissionAction {
    commission,
    decommission;
}
