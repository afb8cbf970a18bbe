package com.meldavik.stargate.media.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * The request is malformed or lacks what it needs (400 Bad Request).
 */
public class BadRequestException extends RtspServerException {
    private static final long serialVersionUID = 1L;

    public BadRequestException() {
        super(RtspResponseStatuses.BAD_REQUEST);
    }

    public BadRequestException(String message) {
        super(RtspResponseStatuses.BAD_REQUEST, message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(RtspResponseStatuses.BAD_REQUEST, message, cause);
    }

    public BadRequestException(Throwable cause) {
        super(RtspResponseStatuses.BAD_REQUEST, cause);
    }
}
