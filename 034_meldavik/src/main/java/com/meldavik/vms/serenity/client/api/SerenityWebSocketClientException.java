package com.meldavik.vms.serenity.client.api;

/**
 * The event web socket of a serenity system could not be opened.
 */
public class SerenityWebSocketClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SerenityWebSocketClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
