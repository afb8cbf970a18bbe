package com.meldavik.vms.licensing;

/**
 * No active feature may license the device.
 */
public class NoEligibleFeatureException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoEligibleFeatureException(String message) {
        super(message);
    }
}
