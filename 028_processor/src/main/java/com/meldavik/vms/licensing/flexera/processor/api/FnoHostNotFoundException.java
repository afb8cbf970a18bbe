package com.meldavik.vms.licensing.flexera.processor.api;

/**
 * Custom exception which is thrown when the hostname specified by a FNO user for use in activation
 * can't be reached.
 */
public class FnoHostNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Matched case-insensitively against the FlxException message in autoActivateThroughFno; any
     * other message becomes a FnoOperationFailedException instead.
     */
    public static final String EXCEPTION_MESSAGE = "Http error: Unknown host";

    public FnoHostNotFoundException(String message, Exception e) {
        super(message, e);
    }
}
