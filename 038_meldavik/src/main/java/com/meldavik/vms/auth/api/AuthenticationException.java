package com.meldavik.vms.auth.api;

/**
 * The presented credentials do not authenticate a user (unknown user, wrong password, disabled
 * account, malformed token ...). Unchecked, so it passes through caches and lambdas.
 */
public class AuthenticationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
