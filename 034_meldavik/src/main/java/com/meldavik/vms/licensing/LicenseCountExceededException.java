package com.meldavik.vms.licensing;

/**
 * Eligible features lack the count a device needs.
 */
public class LicenseCountExceededException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseCountExceededException() {
    }

    public LicenseCountExceededException(String message) {
        super(message);
    }
}
