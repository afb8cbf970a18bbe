package com.meldavik.vms.db.api;

/**
 * Signals that a write broke a database constraint. Because it extends DataStoreException, callers
 * catching DataStoreException also receive it.
 */
public class DataStoreContraintVolationException extends DataStoreException {
    private static final long serialVersionUID = 1L;

    public DataStoreContraintVolationException(Throwable e) {
        super(e);
    }

    public DataStoreContraintVolationException(String msg) {
        super(msg);
    }
}
