package com.meldavik.camera.driver.rtsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * The wall-clock stamping of live RTP: sender reports map RTP timestamps to NTP time (also across
 * the 32-bit wrap), and before the first report frames keep their spacing from the first arrival.
 */
class RtcpTimestampCorrelatorTest {

    private static final long NTP_TO_UNIX_SECONDS = 2_208_988_800L;

    @Test
    void rtpTimeFollowsTheLatestSenderReportAcrossTheWrap() {
        LiveRtpClock clock = new LiveRtpClock(90000);
        DateTime reportTime = new DateTime(2024, 5, 1, 12, 0, 0, 500, DateTimeZone.UTC);
        long srRtp = 0xFFFFFF00L; // just before the 32-bit wrap
        clock.writeBuffer(WrappedBuffer.wrap(senderReport(reportTime, srRtp)));

        List<WrappedBuffer> out = stampThrough(clock, 0xFFFFFF00L + 90000L - 0x1_0000_0000L, srRtp - 45000);

        assertEquals(reportTime.plusSeconds(1), out.get(0).getTimeReferenceOpt().get());
        assertEquals(reportTime.minusMillis(500), out.get(1).getTimeReferenceOpt().get());
    }

    @Test
    void beforeAnyReportFramesKeepTheirSpacing() {
        LiveRtpClock clock = new LiveRtpClock(90000);
        long before = System.currentTimeMillis();

        List<WrappedBuffer> out = stampThrough(clock, 1000, 1000 + 9000);

        DateTime first = out.get(0).getTimeReferenceOpt().get();
        assertTrue(first.getMillis() >= before && first.getMillis() <= System.currentTimeMillis());
        assertEquals(first.plusMillis(100), out.get(1).getTimeReferenceOpt().get());
    }

    private static List<WrappedBuffer> stampThrough(LiveRtpClock clock, long... rtpTimestamps) {
        Transform xf = new RtcpTimestampCorrelator().getTrackTransform(clock, null);
        List<WrappedBuffer> out = new ArrayList<>();
        xf.setLinkOut(new Sink() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                return out.add(buf);
            }

            @Override
            public void stop() {
            }
        });
        for (long ts : rtpTimestamps) {
            xf.writeBuffer(WrappedBuffer.wrap(rtp(ts)));
        }
        return out;
    }

    private static ByteBuf rtp(long timestamp) {
        ByteBuf b = Unpooled.buffer(16);
        b.writeByte(0x80).writeByte(96).writeShort(1).writeInt((int) timestamp).writeInt(0x1234).writeInt(0);
        return b;
    }

    private static ByteBuf senderReport(DateTime time, long rtpTimestamp) {
        long seconds = time.getMillis() / 1000 + NTP_TO_UNIX_SECONDS;
        long fraction = ((time.getMillis() % 1000) << 32) / 1000;
        ByteBuf b = Unpooled.buffer(28);
        b.writeByte(0x80).writeByte(200).writeShort(6).writeInt(0x1234)
                .writeInt((int) seconds).writeInt((int) fraction).writeInt((int) rtpTimestamp)
                .writeInt(10).writeInt(1000);
        return b;
    }
}
