package com.meldavik.stargate.media.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * The method is not valid in the state the session is in, e.g. PLAY before SETUP (455 Method Not Valid in This State).
 */
public class MethodNotValidException extends RtspServerException {
    private static final long serialVersionUID = 1L;

    public MethodNotValidException(String message) {
        super(RtspResponseStatuses.METHOD_NOT_VALID, message);
    }
}
