package com.meldavik.vms.media.access.api;

/**
 * The data source exists but cannot stream now (it is starting, or failed and waits to retry).
 */
public class DataSourceNotReadyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataSourceNotReadyException(String message) {
        super(message);
    }

    public DataSourceNotReadyException(Throwable cause) {
        super(cause);
    }
}
