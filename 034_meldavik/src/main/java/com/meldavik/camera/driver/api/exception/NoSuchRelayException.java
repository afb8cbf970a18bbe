package com.meldavik.camera.driver.api.exception;

/**
 * No relay output of the given id on the device.
 */
public class NoSuchRelayException extends DriverException {

    private static final long serialVersionUID = 1L;

    public NoSuchRelayException() {
        super();
    }

    public NoSuchRelayException(String msg) {
        super(msg);
    }

    public NoSuchRelayException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
