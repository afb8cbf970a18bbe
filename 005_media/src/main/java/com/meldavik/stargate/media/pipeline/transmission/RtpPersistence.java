package com.meldavik.stargate.media.pipeline.transmission;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a re-encoded RTP stream in line with the one it was made from: the saver notes the SSRC
 * and the RTP timestamp of every frame time of the incoming packets, the restorer writes them back
 * into the packets coming out of the packetizer, so a client sees the same SSRC and timing whether
 * it gets the original or the transcoded stream. Use one instance for both ends of one stream.
 */
public class RtpPersistence {
    private static final Logger LOG = LoggerFactory.getLogger(RtpPersistence.class);
    private static final int REMEMBERED_FRAMES = 256;
    private static final int VIDEO_CLOCK_RATE = 90000;
    private static final int TIMESTAMP_OFFSET = 4;
    private static final int SSRC_OFFSET = 8;

    private volatile Long ssrc;
    private final Map<Long, Long> timestampsByTime = new LinkedHashMap<Long, Long>(REMEMBERED_FRAMES, 0.75f, false) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
            return size() > REMEMBERED_FRAMES;
        }
    };
    private long lastTimeMillis = -1;
    private long lastTimestamp = -1;

    public Transform rtpSaver() {
        return new AbstractTransform() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                try {
                    RtpPacket packet = RtpPacket.decode(buf.getBufferForRead().slice());
                    ssrc = packet.ssrc();
                    buf.getTimeReferenceOpt().ifPresent(time -> remember(time.getMillis(), packet.timestamp()));
                } catch (IllegalArgumentException e) {
                    LOG.debug("Not saving a packet that is not RTP: {}", e.getMessage());
                }
                return pushBuffer(buf);
            }
        };
    }

    public Transform rtpRestorer() {
        return new AbstractTransform() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                Long savedSsrc = ssrc;
                if (savedSsrc != null && buf.getBufferForRead().readableBytes() >= SSRC_OFFSET + 4) {
                    ByteBuf out = buf.getBufferForWrite();
                    int base = out.readerIndex();
                    out.setInt(base + SSRC_OFFSET, savedSsrc.intValue());
                    if (buf.getTimeReferenceOpt().isPresent()) {
                        Long timestamp = timestampFor(buf.getTimeReferenceOpt().get().getMillis());
                        if (timestamp != null) {
                            out.setInt(base + TIMESTAMP_OFFSET, timestamp.intValue());
                        }
                    }
                }
                return pushBuffer(buf);
            }
        };
    }

    private synchronized void remember(long timeMillis, long timestamp) {
        timestampsByTime.put(timeMillis, timestamp);
        lastTimeMillis = timeMillis;
        lastTimestamp = timestamp;
    }

    /**
     * The timestamp saved for the frame time, or, for a time not seen, the last saved one moved by
     * the time difference on the 90 kHz video clock; null before anything was saved.
     */
    private synchronized Long timestampFor(long timeMillis) {
        Long saved = timestampsByTime.get(timeMillis);
        if (saved != null) {
            return saved;
        }
        if (lastTimeMillis < 0) {
            return null;
        }
        return (lastTimestamp + (timeMillis - lastTimeMillis) * VIDEO_CLOCK_RATE / 1000) & 0xFFFFFFFFL;
    }
}
