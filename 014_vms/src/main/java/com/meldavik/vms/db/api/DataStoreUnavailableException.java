package com.meldavik.vms.db.api;

/**
 * Signals that the data store cannot be used at the moment, for example while it is stopped for
 * maintenance.
 */
public class DataStoreUnavailableException extends DataStoreException {
    private static final long serialVersionUID = 1L;

    public DataStoreUnavailableException(String msg) {
        super(msg);
    }
}
