package com.meldavik.vms.db.api;

/**
 * Signals that the database rolled a transaction back, so none of its changes were made. The
 * operation may succeed when tried again.
 */
public class DataStoreTransactionRollbackException extends DataStoreException {
    private static final long serialVersionUID = 1L;

    public DataStoreTransactionRollbackException(Throwable e) {
        super(e);
    }
}
