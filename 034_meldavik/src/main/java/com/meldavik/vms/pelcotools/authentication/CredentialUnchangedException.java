package com.meldavik.vms.pelcotools.authentication;

/**
 * A credential update that would leave the user's name and password as they are.
 */
public class CredentialUnchangedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CredentialUnchangedException(String message) {
        super(message);
    }
}
