package com.meldavik.vms.licensing.flexera.processor.api;

/**
 * Custom exception for throwing when a license is invalid.
 */
public class InvalidLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause attached to the invalid-license message.
     */
    public InvalidLicenseException(String str, Throwable t) {
        super(str, t);
    }
}
