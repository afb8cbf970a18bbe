package com.meldavik.vms.exports.viewmodel;

/**
 * The finished export could not be stored, for example because its record no longer exists.
 */
public class ExportFinalizationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExportFinalizationException(String message) {
        super(message);
    }
}
