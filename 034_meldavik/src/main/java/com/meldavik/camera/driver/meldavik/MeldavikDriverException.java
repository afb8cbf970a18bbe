package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.api.exception.DriverException;

/**
 * A Meldavik device answered or described itself in a way the driver can't use.
 */
public class MeldavikDriverException extends DriverException {
    private static final long serialVersionUID = 1L;

    public MeldavikDriverException() {
    }

    public MeldavikDriverException(String msg) {
        super(msg);
    }

    public MeldavikDriverException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
