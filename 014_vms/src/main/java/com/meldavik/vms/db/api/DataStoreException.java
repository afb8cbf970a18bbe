package com.meldavik.vms.db.api;

/**
 * Unchecked exception for a failed data store operation. Backend exceptions are wrapped as its
 * cause; the subclasses tell the failures that callers handle apart.
 */
public class DataStoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataStoreException(Throwable e) {
        super(e);
    }

    public DataStoreException(String msg) {
        super(msg);
    }
}
