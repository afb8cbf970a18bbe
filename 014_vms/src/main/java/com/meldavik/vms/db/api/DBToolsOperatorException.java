package com.meldavik.vms.db.api;

/**
 * Signals that a database tool operation, such as a restore or a rebuild, failed.
 */
public class DBToolsOperatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public DBToolsOperatorException(String msg) {
        super(msg);
    }
}
