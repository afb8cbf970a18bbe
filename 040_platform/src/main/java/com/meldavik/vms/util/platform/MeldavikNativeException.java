package com.meldavik.vms.util.platform;

/**
 * An exception describing an error that occurred in the Meldavik native library.
 */
public class MeldavikNativeException extends RuntimeException {
    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 4394904070912660687L;

    /**
     * Constructs a new Exception with the given detail message.
     *
     * @param message
     *            The exception's detail message
     */
    public MeldavikNativeException(final String message) {
        super(message);
    }

    /**
     * Constructs a new Exception with the given detail message and cause.
     *
     * @param message
     *            The exception's detail message
     * @param ex
     *            The throwable that caused this exception, or null if the
     *            cause is nonexistent or unknown
     */
    public MeldavikNativeException(final String message, final Throwable ex) {
        // Keeps the underlying failure available through getCause while giving a library-level
        // message.
        super(message, ex);
    }

}
