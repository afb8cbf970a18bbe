package com.meldavik.camera.driver.api;

/**
 * No driver of the id asked is known, or the factory asked can't create it.
 */
public class DriverNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DriverNotFoundException() {
        super();
    }

    public DriverNotFoundException(String message) {
        super(message);
    }
}
