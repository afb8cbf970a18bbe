package com.meldavik.vms.driver.management.api;

/**
 * Signals that a managed device has no data source of the requested id or type.
 */
public class NoSuchDeviceException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoSuchDeviceException(String message) {
        super(message);
    }
}
