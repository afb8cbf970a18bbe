package com.meldavik.stargate.media.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * The Session header is missing or names no live session (454 Session Not Found).
 */
public class SessionNotFoundException extends RtspServerException {
    private static final long serialVersionUID = 1L;

    public SessionNotFoundException() {
        super(RtspResponseStatuses.SESSION_NOT_FOUND);
    }

    public SessionNotFoundException(String sessionId) {
        super(RtspResponseStatuses.SESSION_NOT_FOUND, "Session not found: " + sessionId);
    }
}
