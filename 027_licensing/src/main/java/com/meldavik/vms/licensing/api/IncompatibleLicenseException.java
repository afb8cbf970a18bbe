/*
 * Checked licensing exception built from a message, optionally with the underlying cause.
 */
package com.meldavik.vms.licensing.api;

public class IncompatibleLicenseException extends LicensingException {
    private static final long serialVersionUID = 1L;
    public IncompatibleLicenseException(String message) {
        super(message);
    }
    /**
     * Keeps the original Throwable as the cause, so its stack trace stays available.
     */
    public IncompatibleLicenseException(String message, Throwable e) {
        super(message, e);
    }
}
