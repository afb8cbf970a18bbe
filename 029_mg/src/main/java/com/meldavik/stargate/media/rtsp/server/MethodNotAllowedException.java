package com.meldavik.stargate.media.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * The method is not supported for the resource (405 Method Not Allowed).
 */
public class MethodNotAllowedException extends RtspServerException {
    private static final long serialVersionUID = 1L;

    public MethodNotAllowedException() {
        super(RtspResponseStatuses.METHOD_NOT_ALLOWED);
    }
}
