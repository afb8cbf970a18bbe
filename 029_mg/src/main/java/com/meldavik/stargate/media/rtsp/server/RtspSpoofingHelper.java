package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Answers for a handler that starts no stream itself but leads the client through the RTSP
 * exchange up to a PLAY that sends it elsewhere: OPTIONS lists the methods, DESCRIBE gives one
 * H.264 video track (on a multicast group for multicast requests), SETUP accepts the client's
 * transport under a new session, and the other methods succeed without doing anything.
 */
public final class RtspSpoofingHelper {
    private static final String OPTIONS = "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER";
    private static final String MULTICAST_GROUP = "239.168.0.42";
    private static final int MULTICAST_PORT = 4242;
    private static final int MULTICAST_TTL = 10;

    private RtspSpoofingHelper() {
    }

    public static RtspResponse handleOptions(RtspRequest request) {
        return RtspResponse.builder().setPublic(OPTIONS).build();
    }

    public static RtspResponse handleDescribe(RtspRequest request, boolean multicast) {
        String connection = multicast
                ? String.format("c=IN IP4 %s/%d\r\n", MULTICAST_GROUP, MULTICAST_TTL)
                : "c=IN IP4 0.0.0.0\r\n";
        String sdp = "v=0\r\n"
                + "o=- 0 0 IN IP4 0.0.0.0\r\n"
                + "s=Spoofed session\r\n"
                + "t=0 0\r\n"
                + "a=control:*\r\n"
                + connection
                + String.format("m=video %d RTP/AVP 96\r\n", multicast ? MULTICAST_PORT : 0)
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=control:track1\r\n";
        return RtspResponse.builder()
                .contentBase(request.uri())
                .header("Content-Type", "application/sdp")
                .content(Unpooled.copiedBuffer(sdp, StandardCharsets.UTF_8))
                .build();
    }

    /**
     * Accepts the transport the client asked for (the spoofed multicast group for multicast) and
     * opens a session, named by the client's Session header when it sent one.
     */
    public static RtspResponse handleSetup(RtspRequest request) {
        Preconditions.checkBadRequest(request.getTransport().isPresent(), "Transport header must be present during SETUP");
        TransportParameters requested = TransportParameters.parse(request.getTransport().get());
        TransportParameters answer = requested.getTransportType() == TransportTypeEnum.UDP_MULTICAST
                ? TransportParameters.builder()
                        .transportType(TransportTypeEnum.UDP_MULTICAST)
                        .destination(MULTICAST_GROUP)
                        .multicastPorts(Pair.of(MULTICAST_PORT, MULTICAST_PORT + 1))
                        .ttl(MULTICAST_TTL)
                        .build()
                : requested;
        String sessionId = request.getSession().map(Session::id)
                .orElseGet(() -> UUID.nameUUIDFromBytes(request.uri().toString().getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", "").substring(0, 16));
        return RtspResponse.builder().transport(answer).session(sessionId).build();
    }

    /**
     * Succeeds, echoing the session when the request named one.
     */
    public static RtspResponse handleGeneric(RtspRequest request) {
        RtspResponse.RtspResponseBuilder builder = RtspResponse.builder(RtspResponseStatuses.OK);
        request.getSession().ifPresent(session -> builder.session(session.id()));
        return builder.build();
    }
}
