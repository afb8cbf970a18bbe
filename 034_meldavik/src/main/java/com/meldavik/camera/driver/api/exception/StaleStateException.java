package com.meldavik.camera.driver.api.exception;

/**
 * What the driver cached about the device no longer matches the device.
 */
public class StaleStateException extends DriverException {

    private static final long serialVersionUID = 1L;

    public StaleStateException() {
        super();
    }

    public StaleStateException(String msg) {
        super(msg);
    }

    public StaleStateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
