/*
 * Unchecked exception signalling that the native library is unavailable, so callers need not
 * declare or catch it.
 */
package com.meldavik.vms.util;

public class MeldavikNativeException extends RuntimeException {

    private static final long serialVersionUID = 4394904070912660687L;

    public MeldavikNativeException(String message) {
        super(message);
    }

    public MeldavikNativeException(String message, Throwable ex) {
        super(message, ex);
    }

}
