package com.meldavik.vms.cluster.api;

/**
 * Unchecked exception thrown when a cluster lock or permit is not acquired in time, or the wait for
 * it is interrupted.
 */
public class TimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
