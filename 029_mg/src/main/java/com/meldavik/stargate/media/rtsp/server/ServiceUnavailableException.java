package com.meldavik.stargate.media.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * A service the request depends on cannot be reached now (503 Service Unavailable).
 */
public class ServiceUnavailableException extends RtspServerException {
    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException(String message) {
        super(RtspResponseStatuses.SERVICE_UNAVAILABLE, message);
    }
}
