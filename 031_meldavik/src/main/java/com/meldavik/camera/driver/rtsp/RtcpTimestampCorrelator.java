package com.meldavik.camera.driver.rtsp;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.util.RtspControlUri;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stamps the RTP buffers of the tracks of one data source with wall-clock time. Once a track's
 * clock has a sender report, its RTP timestamps are converted through it; until then the first
 * packet of the track is anchored to its arrival time and later packets are placed from their
 * timestamp distance, so frames keep their spacing from the start.
 */
public class RtcpTimestampCorrelator {
    private static final Logger LOG = LoggerFactory.getLogger(RtcpTimestampCorrelator.class);
    private static final int RTP_HEADER_SIZE = 12;

    /**
     * @return the transform that takes the track's RTP buffers, stamps them and passes them on
     */
    public Transform getTrackTransform(LiveRtpClock clock, RtspControlUri controlUri) {
        return new TrackTransform(clock, controlUri);
    }

    /**
     * @return a transform that stamps each depacketized frame with the time the given decoder reads from the frame
     *         itself, or with its arrival time when the frame carries none
     */
    public Transform getFramesTransform(Function<WrappedBuffer, Optional<DateTime>> frameTimeDecoder) {
        return new AbstractTransform() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                buf.setTimeReference(frameTimeDecoder.apply(buf).orElseGet(() -> DateTime.now(DateTimeZone.UTC)));
                return pushBuffer(buf);
            }
        };
    }

    /**
     * The time of one RTP timestamp of a track.
     */
    protected DateTime correlate(LiveRtpClock clock, long rtpTimestamp, TrackTransform track) {
        return clock.toDateTime(rtpTimestamp).orElseGet(() -> track.anchoredTime(rtpTimestamp, clock.getClockRate()));
    }

    protected class TrackTransform extends AbstractTransform {
        private final LiveRtpClock clock;
        private final RtspControlUri controlUri;
        private boolean anchored;
        private long anchorRtpTimestamp;
        private long anchorMillis;

        TrackTransform(LiveRtpClock clock, RtspControlUri controlUri) {
            this.clock = clock;
            this.controlUri = controlUri;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            ByteBuf rtp = buf.getBufferForRead();
            if (rtp.readableBytes() < RTP_HEADER_SIZE) {
                LOG.debug("Dropping short RTP packet on {}", controlUri);
                return true;
            }
            long rtpTimestamp = rtp.getUnsignedInt(rtp.readerIndex() + 4);
            buf.setTimeReference(correlate(clock, rtpTimestamp, this));
            return pushBuffer(buf);
        }

        synchronized DateTime anchoredTime(long rtpTimestamp, int clockRate) {
            if (!anchored || clockRate <= 0) {
                anchored = true;
                anchorRtpTimestamp = rtpTimestamp;
                anchorMillis = System.currentTimeMillis();
            }
            long diff = (int) (rtpTimestamp - anchorRtpTimestamp);
            return new DateTime(anchorMillis + (clockRate > 0 ? diff * 1000L / clockRate : 0), DateTimeZone.UTC);
        }
    }
}
