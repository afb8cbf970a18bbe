package com.meldavik.vms.integrations.accesscontrol.client;

/**
 * The access-control system could not be reached, or it did not answer a request as asked; the
 * cause, when there is one, tells which.
 */
public class IntegrationClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IntegrationClientException(String message) {
        super(message);
    }

    public IntegrationClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
