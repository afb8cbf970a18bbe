package com.meldavik.vms.business.api;

/**
 * A licensing operation failed; the failure code tells why.
 */
public class LicensingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final LicensingFailureCode failureCode;

    public LicensingException(LicensingFailureCode failureCode, String message) {
        super(message);
        this.failureCode = failureCode;
    }

    public LicensingException(LicensingFailureCode failureCode, Throwable cause) {
        super(cause);
        this.failureCode = failureCode;
    }

    public LicensingFailureCode getFailureCode() {
        return failureCode;
    }
}
