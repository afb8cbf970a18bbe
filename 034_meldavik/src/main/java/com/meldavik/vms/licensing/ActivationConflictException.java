package com.meldavik.vms.licensing;

/**
 * A licence with the same activation id is already in the system.
 */
public class ActivationConflictException extends Exception {
    private static final long serialVersionUID = 1L;

    public ActivationConflictException(String message) {
        super(message);
    }
}
