package com.meldavik.vms.licensing.flexera.processor.api;

/**
 * Custom exception which is thrown when the FNO operation requested for use in activation
 * fails.
 */
public class FnoOperationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Wraps the FlxException from a failed FNO exchange whose message is not the unknown-host one.
     */
    public FnoOperationFailedException(String message, Exception e) {

        super(message, e);
    }
}
