package com.meldavik.vms.exports.viewmodel;

/**
 * The export storage has no room left for the export; the export fails without a retry.
 */
public class DiskFullException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DiskFullException(String message) {
        super(message);
    }
}
