package com.meldavik.vms.db.api;

/**
 * Signals that a write broke a database constraint. Because it extends DataStoreException, callers
 * catching DataStoreException also receive it.
 */
public class DataStoreConstraintViolationException extends DataStoreException {
    private static final long serialVersionUID = 1L;

    public DataStoreConstraintViolationException(Throwable e) {
        super(e);
    }

    public DataStoreConstraintViolationException(String msg) {
        super(msg);
    }
}
