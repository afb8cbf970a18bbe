package com.meldavik.vms.util.crypto;

/**
 * A failure of the platform's cryptography (missing algorithm, unusable key store ...), which
 * callers cannot recover from.
 */
public class CryptoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
