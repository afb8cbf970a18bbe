package com.meldavik.stargate.media.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.util.Optional;

public final class Preconditions {

    private Preconditions() { }

    /**
     * Throws SessionNotFoundException if the given optional is empty. Otherwise the value is unwrapped
     * and returned.
     *
     * Useful for when you wish to raise an exception that results in a given response if a given value
     * is not present.
     *
     * @param session the optional session
     * @param <T> the session type
     * @return the unwrapped session
     */
    public static <T> T checkSession(Optional<T> session) {
        // An empty Optional becomes SessionNotFoundException, so callers never unwrap an absent
        // session.
        if (!session.isPresent()) {
            throw new SessionNotFoundException();
        }
        return session.get();
    }

    /**
     * Throws BadRequestException if the given expression is false.
     * You should pass a descriptive message.
     *
     * It replaces:
     *
     * if (!(something)) {
     *     throw new BadRequestException("Something was wrong");
     * }
     * similar to Guava's Preconditions.
     *
     * @param expr the condition that must hold
     * @param msg the message of the exception
     */
    public static void checkBadRequest(boolean expr, String msg) {
        // Evaluated eagerly: msg is built even when expr holds, so callers should avoid costly
        // message construction.
        if (!expr) {
            throw new BadRequestException(msg);
        }
    }

    /**
     * Like checkBadRequest, but a false expression is reported as a 500 Internal Server Error
     * carrying msg rather than a 400.
     */
    public static void checkServerError(boolean expr, String msg) {
        if (!expr) {
            throw new RtspServerException(RtspResponseStatuses.INTERNAL_SERVER_ERROR, msg);
        }
    }

}
