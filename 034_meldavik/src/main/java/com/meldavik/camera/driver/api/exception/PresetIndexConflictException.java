package com.meldavik.camera.driver.api.exception;

/**
 * A PTZ preset already holds the index asked for a new preset.
 */
public class PresetIndexConflictException extends DriverException {

    private static final long serialVersionUID = 1L;

    public PresetIndexConflictException() {
        super();
    }

    public PresetIndexConflictException(String msg) {
        super(msg);
    }

    public PresetIndexConflictException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
