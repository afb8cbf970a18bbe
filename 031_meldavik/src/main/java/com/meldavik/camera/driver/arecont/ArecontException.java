package com.meldavik.camera.driver.arecont;

import com.meldavik.camera.driver.api.exception.DriverException;

/**
 * An error an Arecont camera reports, as an HTTP 404 or as an "Error:" body in a successful
 * response.
 */
public class ArecontException extends DriverException {

    private static final long serialVersionUID = 1L;

    public ArecontException(String msg) {
        super(msg);
    }
}
