package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;

/**
 * A handler for part of the server's URI space (live streams, playback, spoofed sessions ...);
 * a {@link SelectiveHandlerContainer} sends each request to the first handler that takes it.
 */
public interface SelectiveRtspHandler extends IRtspRequestHandler {

    boolean handles(RtspRequest request);
}
