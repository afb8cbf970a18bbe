package com.meldavik.camera.driver.api.exception;

/**
 * No PTZ pattern of the given id on the camera.
 */
public class NoSuchPatternException extends DriverException {

    private static final long serialVersionUID = 1L;

    public NoSuchPatternException() {
        super();
    }

    public NoSuchPatternException(String msg) {
        super(msg);
    }

    public NoSuchPatternException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
