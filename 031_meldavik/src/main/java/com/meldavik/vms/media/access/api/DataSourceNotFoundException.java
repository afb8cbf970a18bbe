package com.meldavik.vms.media.access.api;

/**
 * The data source asked for does not exist (no such device, driver or data source).
 */
public class DataSourceNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataSourceNotFoundException(String message) {
        super(message);
    }

    public DataSourceNotFoundException(Throwable cause) {
        super(cause);
    }
}
