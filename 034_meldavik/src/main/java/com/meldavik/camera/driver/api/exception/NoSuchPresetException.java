package com.meldavik.camera.driver.api.exception;

/**
 * No PTZ preset of the given id or index on the camera.
 */
public class NoSuchPresetException extends DriverException {

    private static final long serialVersionUID = 1L;

    public NoSuchPresetException() {
        super();
    }

    public NoSuchPresetException(String msg) {
        super(msg);
    }

    public NoSuchPresetException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
