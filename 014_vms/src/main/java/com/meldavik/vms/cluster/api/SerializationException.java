/*
 * Unchecked exception that wraps a cause, so callers need not declare it.
 */
package com.meldavik.vms.cluster.api;

public class SerializationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SerializationException(Throwable e) {
        super(e);
    }
}
