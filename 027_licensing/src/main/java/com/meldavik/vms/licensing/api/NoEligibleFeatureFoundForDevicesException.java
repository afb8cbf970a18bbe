/*
 * Checked exception that carries, besides its message, the devices for which no eligible feature
 * was found.
 */
package com.meldavik.vms.licensing.api;

import java.util.Set;

public class NoEligibleFeatureFoundForDevicesException extends LicensingException {
    private static final long serialVersionUID = 1L;
    private final Set<LicensingDevice> devices;

    public NoEligibleFeatureFoundForDevicesException(String message, final Set<LicensingDevice> devices) {
        super(message);

        // Stores the caller's set as given, with no copy, so later changes to that set show
        // through the getter.
        this.devices = devices;
    }

    /**
     * Returns the same set passed to the constructor, which may be null if the caller passed null.
     */
    public Set<LicensingDevice> getUncommissionedDevices() {
        return this.devices;
    }
}
