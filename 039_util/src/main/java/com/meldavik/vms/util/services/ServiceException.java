package com.meldavik.vms.util.services;

/**
 * An operating system service could not be created, started, stopped, deleted or queried.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
