package com.meldavik.vms.exports.viewmodel;

/**
 * The export could not be signed, or its password could not be read.
 */
public class ExportSignatureException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExportSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
