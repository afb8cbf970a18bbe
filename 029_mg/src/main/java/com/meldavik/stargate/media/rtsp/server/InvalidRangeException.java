package com.meldavik.stargate.media.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * The Range header cannot be read or lies outside the presentation (457 Invalid Range).
 */
public class InvalidRangeException extends RtspServerException {
    private static final long serialVersionUID = 1L;

    public InvalidRangeException(String message, Throwable cause) {
        super(RtspResponseStatuses.INVALID_RANGE, message, cause);
    }

    public InvalidRangeException(Throwable cause) {
        super(RtspResponseStatuses.INVALID_RANGE, cause);
    }
}
