package com.meldavik.vms.licensing;

/**
 * A licence or feature does not fit this kind of VMS.
 */
public class IncompatibleLicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public IncompatibleLicenseException(String message) {
        super(message);
    }
}
