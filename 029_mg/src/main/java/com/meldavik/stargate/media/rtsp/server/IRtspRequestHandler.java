package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;

import java.util.Optional;

/**
 * Answers the requests the RTSP server receives, one method per RTSP method. A method a handler
 * does not implement answers 405 Method Not Allowed. Exceptions thrown by a method first go
 * through {@link #filterThrownException}; an {@link RtspServerException} becomes a response with
 * its status, anything else a 500 Internal Server Error.
 */
public interface IRtspRequestHandler {

    /**
     * Runs before the method's handler; a response given here is sent instead of calling it.
     */
    default Optional<RtspResponse> beforeHandle(RtspRequest request) throws Exception {
        return Optional.empty();
    }

    default RtspResponse handleOptions(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    default RtspResponse handleDescribe(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    default RtspResponse handleAnnounce(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    default RtspResponse handleSetup(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    default RtspResponse handlePlay(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    default RtspResponse handlePause(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    default RtspResponse handleTeardown(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    default RtspResponse handleGetParameter(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    default RtspResponse handleSetParameter(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    default RtspResponse handleRedirect(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    default RtspResponse handleRecord(RtspRequest request) throws Exception {
        throw new MethodNotAllowedException();
    }

    /**
     * Lets the handler turn an exception of its own into the one the client is answered with
     * (e.g. a missing data source into 404); by default the exception is kept.
     */
    default Exception filterThrownException(RtspRequest requestContext, Exception ex) {
        return ex;
    }

    /**
     * Releases what the handler holds when the server stops.
     */
    void shutdown();
}
