package com.meldavik.stargate.media.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * The presentation or stream the URI names does not exist (404 Not Found).
 */
public class ResourceNotFoundException extends RtspServerException {
    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message) {
        super(RtspResponseStatuses.NOT_FOUND, message);
    }

    public ResourceNotFoundException(String message, Throwable cause) {
        super(RtspResponseStatuses.NOT_FOUND, message, cause);
    }

    public ResourceNotFoundException(Throwable cause) {
        super(RtspResponseStatuses.NOT_FOUND, cause);
    }
}
