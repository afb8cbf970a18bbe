package com.meldavik.stargate.media.rtsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.stargate.media.rtp.RtpPayloadType;

import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.URI;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class RtspMessageTest {
    private static final URI URI_LIVE = URI.create("rtsp://10.0.0.5:554/live?ds=7");

    @Test
    void requestSerializesRequestLineHeadersAndBody() {
        RtspRequest request = new RtspRequestBuilder(RtspMethods.SET_PARAMETER, URI_LIVE)
                .session("abc123")
                .header("CSeq", 4)
                .build();
        request.setContent("barparam: barstuff\r\n");

        assertEquals("SET_PARAMETER rtsp://10.0.0.5:554/live?ds=7 RTSP/1.0\r\n"
                + "Session: abc123\r\n"
                + "CSeq: 4\r\n"
                + "Content-Length: 20\r\n"
                + "\r\n"
                + "barparam: barstuff\r\n", request.toString());

        request.setContent(new byte[0]);
        assertFalse(request.containsHeader("content-length"), "an empty body drops Content-Length");
    }

    @Test
    void headersReadBackAsSessionRangeAndScale() {
        RtspRequest request = RtspRequest.builder(RtspMethods.PLAY, URI_LIVE)
                .session("12345678;timeout=30")
                .build();
        assertFalse(request.isPlaybackRequest());

        request.setRange(Range.fromStartTime(new DateTime(2020, 1, 2, 3, 4, 5, 6, DateTimeZone.UTC)));
        request.setScale(-2.0);

        assertEquals("12345678", request.getSession().get().id());
        assertEquals(30, request.getSession().get().timeoutInSeconds());
        assertEquals("clock=20200102T030405.006Z-", request.getRange().get());
        assertEquals(Range.RangeType.CLOCK, request.getRangeAsInst().get().getRangeType());
        assertEquals(-2.0, request.getScale().get());
        assertTrue(request.isPlaybackRequest());
    }

    @Test
    void rangeParsesClockNptAndRejectsMalformed() {
        Range clock = Range.fromString("clock=20090615T114900.44Z-20090615T115000Z;time=19970123T153600Z");
        assertEquals(new DateTime(2009, 6, 15, 11, 49, 0, 440, DateTimeZone.UTC), clock.startTimeAsDateTime());
        assertEquals(new DateTime(2009, 6, 15, 11, 50, 0, 0, DateTimeZone.UTC), clock.endTimeAsDateTime().get());
        assertEquals("clock=20090615T114900.440Z-20090615T115000.000Z",
                Range.fromParts(clock.startTimeAsDateTime(), clock.endTimeAsDateTime().get()).toString());

        Range npt = Range.fromString("npt=now-");
        assertEquals(Range.RangeType.NPT, npt.getRangeType());
        assertEquals("npt=now-", npt.toString());
        assertThrows(IllegalStateException.class, npt::startTimeAsDateTime);

        assertThrows(IllegalArgumentException.class, () -> Range.fromString("clock=yesterday-"));
        assertThrows(IllegalArgumentException.class, () -> Range.fromString("npt=10"));
        assertThrows(IllegalArgumentException.class, () -> Range.fromString("time=10-20"));
    }

    @Test
    void responseCopyIsIndependentAndPrintsStatusLine() {
        RtspResponse response = new RtspResponseBuilder(RtspResponseStatuses.OK)
                .header("CSeq", "2")
                .text("hello")
                .result();
        RtspResponse copy = response.copy();
        assertEquals(response, copy);

        copy.setHeader("CSeq", "3");
        assertNotEquals(response, copy);
        assertEquals("2", response.getCSeq().get());
        assertTrue(response.toString().startsWith("RTSP/1.0 200 OK\r\nCSeq: 2\r\n"));
        assertTrue(response.toString().endsWith("\r\n\r\nhello"));
    }

    @Test
    void rtpMapsFollowTheirPayloadTypes() {
        SdpRtpMap h264 = SdpRtpMap.decode("97 H264/90000");
        assertEquals(RtpPayloadType.DYNAMIC, h264.getPayloadType());
        assertEquals(90000, h264.getClockRate());
        assertEquals("97 H264/90000", h264.toString());

        assertEquals("8 PCMA/8000/1", SdpRtpMap.fromPayloadType(RtpPayloadType.fromOrdinal(8)).toString());
        assertEquals(RtpPayloadType.UNDEFINED, RtpPayloadType.fromOrdinal(20));
    }

    @Test
    void transportWithoutTtlPrintsAndACopyKeepsItsSsrc() {
        TransportParameters multicast = TransportParameters.parse("RTP/AVP;multicast;destination=239.1.1.1;port=5000-5001");
        assertEquals(multicast, TransportParameters.parse(multicast.toString()));

        TransportParameters unicast = TransportParameters.parse("RTP/AVP;unicast;client_port=4000-4001;ssrc=1A2B3C4D");
        assertEquals(unicast, TransportParameters.builder(unicast).build());
    }

    @Test
    void tcpTransportWithoutInterleavedChannelsPrints() {
        assertEquals("RTP/AVP/TCP;destination=10.0.0.9",
                TransportParameters.parse("RTP/AVP/TCP;unicast;destination=10.0.0.9").toString());
    }
}
