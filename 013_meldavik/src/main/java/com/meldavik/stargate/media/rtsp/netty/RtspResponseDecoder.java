package com.meldavik.stargate.media.rtsp.netty;

/**
 * The decoder on the client side of an RTSP connection: the server's responses come out as
 * RtspResponse, requests the server sends as RtspRequest, interleaved media as WrappedBuffer.
 */
public class RtspResponseDecoder extends RtspObjectDecoder {
}
