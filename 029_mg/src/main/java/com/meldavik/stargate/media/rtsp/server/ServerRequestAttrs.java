package com.meldavik.stargate.media.rtsp.server;

/**
 * Names of the request attributes the server sets on every request before it reaches a handler.
 */
public final class ServerRequestAttrs {
    /** The Netty channel the request came in on (interleaved data goes back through it). */
    public static final String CHANNEL = "CHANNEL";
    /** The client's address, an InetSocketAddress. */
    public static final String REMOTE_ADDRESS = "REMOTE_ADDRESS";
    /** The server address the client connected to, an InetSocketAddress. */
    public static final String LOCAL_ADDRESS = "LOCAL_ADDRESS";

    private ServerRequestAttrs() {
    }
}
