package com.meldavik.cia.client;

/**
 * A request to the Core internal API (CIA) failed: no Core host answered, or the answer could not
 * be read.
 */
public class CiaClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CiaClientException(String message) {
        super(message);
    }

    public CiaClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
