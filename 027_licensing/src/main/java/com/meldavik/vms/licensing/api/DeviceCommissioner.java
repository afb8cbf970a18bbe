/*
 * Declares commissioning and decommissioning of a device set under an activation id,
 * decommissioning of a single device, and re-evaluation of one device's commissioning. Only
 * commission and reevaluateCommissioning declare checked exceptions: no eligible feature, and
 * count exceeded.
 */
package com.meldavik.vms.licensing.api;

import java.util.Set;

public interface DeviceCommissioner {
    void commission(final String activationId, final Set<LicensingDevice> devices) throws NoEligibleFeatureFoundForDevicesException;

    void decommission(final String activationId, final Set<LicensingDevice> devices);

    void decommission(final LicensingDevice device);

    void reevaluateCommissioning(final LicensingDevice device) throws LicenseCountExceededException;
}
