package com.meldavik.stargate.media.rtsp;

/**
 * A failure of an RTSP exchange.
 */
public class RtspException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RtspException(String message) {
        super(message);
    }

    public RtspException(String message, Throwable cause) {
        super(message, cause);
    }

    public RtspException(Throwable cause) {
        super(cause);
    }
}
