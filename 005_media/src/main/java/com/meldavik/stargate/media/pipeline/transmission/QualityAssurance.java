package com.meldavik.stargate.media.pipeline.transmission;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;
import com.meldavik.stargate.media.rtp.SequenceNumber;

import io.netty.buffer.ByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps what goes downstream decodable: nothing passes before the first clean point, and once
 * something was lost (a damaged frame, a gap in the RTP sequence, a buffer the next stage did not
 * take) everything is dropped up to the next clean point, instead of sending data that would only
 * decode into garbage.
 * <p>
 * {@code new QualityAssurance()} works on frames (their clean point and DAMAGED marks);
 * {@link #create} works on the RTP packets of a stream, finding key frame starts in the H.264 or
 * H.265 payloads. Streams other than those two are all clean points.
 */
public class QualityAssurance extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(QualityAssurance.class);

    private boolean synced = false;
    private long droppedSinceSync = 0;

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        boolean clean = buf.getIsCleanPoint().orElse(false) && !buf.hasFlag(FrameCondition.DAMAGED);
        if (!synced && !clean) {
            droppedSinceSync++;
            return false;
        }
        if (buf.hasFlag(FrameCondition.DAMAGED)) {
            lose("damaged frame");
            return false;
        }
        return pass(buf);
    }

    protected boolean pass(WrappedBuffer buf) {
        if (!synced) {
            LOG.debug("Clean point reached after dropping {} buffers", droppedSinceSync);
            synced = true;
            droppedSinceSync = 0;
        }
        if (!pushBuffer(buf)) {
            lose("buffer refused downstream");
            return false;
        }
        return true;
    }

    protected void lose(String why) {
        if (synced) {
            LOG.debug("Waiting for the next clean point: {}", why);
        }
        synced = false;
        droppedSinceSync++;
    }

    protected boolean isSynced() {
        return synced;
    }

    /**
     * A check on the RTP packets of a stream of the given type and RTP clock rate.
     */
    public static QualityAssurance create(MediaType mediaType, int clockRate) {
        return new RtpQualityAssurance(mediaType, clockRate);
    }

    private static final class RtpQualityAssurance extends QualityAssurance {
        private static final int H264_IDR = 5;
        private static final int H264_SPS = 7;
        private static final int H264_STAP_A = 24;
        private static final int H264_FU_A = 28;
        private static final int H265_AP = 48;
        private static final int H265_FU = 49;
        private static final int H265_IRAP_FIRST = 16;
        private static final int H265_IRAP_LAST = 23;
        private static final int H265_VPS = 32;

        private final MediaType mediaType;
        private final int clockRate;
        private int lastSequence = -1;
        private long lostAtTimestamp = -1;

        RtpQualityAssurance(MediaType mediaType, int clockRate) {
            this.mediaType = mediaType;
            this.clockRate = clockRate;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            RtpPacket packet;
            try {
                packet = RtpPacket.decode(buf.getBufferForRead().slice());
            } catch (IllegalArgumentException e) {
                LOG.debug("Dropping a packet that is not RTP: {}", e.getMessage());
                return false;
            }
            boolean gap = lastSequence >= 0 && packet.sequenceNumber() != ((lastSequence + 1) & 0xFFFF)
                    && SequenceNumber.compare(packet.sequenceNumber(), lastSequence) > 0;
            lastSequence = packet.sequenceNumber();
            if (gap) {
                lose("sequence gap before " + packet.sequenceNumber());
            }
            if (!isSynced()) {
                if (!startsKeyFrame(packet.data())) {
                    if (lostAtTimestamp < 0) {
                        lostAtTimestamp = packet.timestamp();
                    }
                    lose("no key frame yet");
                    return false;
                }
                if (lostAtTimestamp >= 0 && clockRate > 0) {
                    LOG.debug("Resynchronized after {} ms of media",
                            ((packet.timestamp() - lostAtTimestamp) & 0xFFFFFFFFL) * 1000 / clockRate);
                }
                lostAtTimestamp = -1;
            }
            return pass(buf);
        }

        /**
         * Whether decoding can start with this payload: the first packet of an IDR or of the
         * parameter sets in front of one (H.264), of an IRAP picture or its VPS (H.265); any packet
         * of other media.
         */
        private boolean startsKeyFrame(ByteBuf payload) {
            if (!payload.isReadable()) {
                return false;
            }
            if (mediaType.is(MediaTypes.H264)) {
                int type = payload.getByte(payload.readerIndex()) & 0x1F;
                if (type == H264_STAP_A && payload.readableBytes() > 3) {
                    type = payload.getByte(payload.readerIndex() + 3) & 0x1F;
                } else if (type == H264_FU_A && payload.readableBytes() > 1) {
                    int fuHeader = payload.getByte(payload.readerIndex() + 1);
                    if ((fuHeader & 0x80) == 0) {
                        return false;
                    }
                    type = fuHeader & 0x1F;
                }
                return type == H264_IDR || type == H264_SPS;
            }
            if (mediaType.is(MediaTypes.H265)) {
                int type = (payload.getByte(payload.readerIndex()) >> 1) & 0x3F;
                if (type == H265_AP && payload.readableBytes() > 4) {
                    type = (payload.getByte(payload.readerIndex() + 4) >> 1) & 0x3F;
                } else if (type == H265_FU && payload.readableBytes() > 2) {
                    int fuHeader = payload.getByte(payload.readerIndex() + 2);
                    if ((fuHeader & 0x80) == 0) {
                        return false;
                    }
                    type = fuHeader & 0x3F;
                }
                return (type >= H265_IRAP_FIRST && type <= H265_IRAP_LAST) || type == H265_VPS;
            }
            return true;
        }
    }
}
