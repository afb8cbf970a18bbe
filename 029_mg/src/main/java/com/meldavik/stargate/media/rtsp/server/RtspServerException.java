package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspException;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * A request the server could not serve, with the RTSP status the client is answered with
 * (500 Internal Server Error when none is given).
 */
public class RtspServerException extends RtspException {
    private static final long serialVersionUID = 1L;

    private final HttpResponseStatus status;

    public RtspServerException(HttpResponseStatus status) {
        super(status.toString());
        this.status = status;
    }

    public RtspServerException(HttpResponseStatus status, String message) {
        super(message);
        this.status = status;
    }

    public RtspServerException(HttpResponseStatus status, Throwable cause) {
        super(status.toString(), cause);
        this.status = status;
    }

    public RtspServerException(HttpResponseStatus status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public RtspServerException(String message) {
        this(RtspResponseStatuses.INTERNAL_SERVER_ERROR, message);
    }

    public RtspServerException(String message, Throwable cause) {
        this(RtspResponseStatuses.INTERNAL_SERVER_ERROR, message, cause);
    }

    public RtspServerException(Throwable cause) {
        this(RtspResponseStatuses.INTERNAL_SERVER_ERROR, cause);
    }

    public HttpResponseStatus getStatus() {
        return status;
    }
}
