/*
 * Unchecked exception that carries a message, a cause, or both, so callers can signal failures
 * without declaring them in method signatures.
 */
package com.meldavik.vms.mg.rtsp;

/**
 * Internal application specific {@link RuntimeException} extension.
 */
public class StargateException extends RuntimeException {

    private static final long serialVersionUID = -4862922628159362287L;

    public StargateException(final String msg) {
        super(msg);
    }

    public StargateException(final Throwable cause) {
        super(cause);
    }

    public StargateException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

}
