/*
 * Single-method callback, usable as a lambda, that receives a commissioning action with the
 * affected devices.
 */
package com.meldavik.vms.licensing.api;

import java.util.Set;

@FunctionalInterface
public interface CommissionActivityCallback {
    void respondToDeviceCommissionChange(CommissionAction action, Set<LicensingDevice> devices);
}
