package com.meldavik.vms.licensing;

/**
 * An aggregated device must first be commissioned at the system that owns it.
 */
public class RemoteLicenseRequiredException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemoteLicenseRequiredException(String message) {
        super(message);
    }
}
