package com.meldavik.stargate.media.rtsp.netty;

/**
 * The decoder on the server side of an RTSP connection: the requests of the client come out as
 * RtspRequest, data the client sends interleaved (RTCP receiver reports) as WrappedBuffer.
 */
public class RtspRequestDecoder extends RtspObjectDecoder {
}
