package com.meldavik.stargate.media.packetizer;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader;
import com.meldavik.stargate.media.rtp.RtpPayloadType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Turns frames into RTP packets (RFC 3550): the payloads a frame is cut into each get a header
 * with the next sequence number, the frame's timestamp from the clock, the SSRC and the payload
 * type; the last one carries the marker bit. Replayed streams also get the ONVIF replay header
 * extension (frame time, clean point, end and discontinuity bits, the PLAY CSeq).
 * <p>
 * This class cuts frames into pieces of at most the MTU; subclasses override {@link #payloads}
 * for the payload formats that say how (H.264, H.265, JPEG).
 */
public class GenericPacketizer extends AbstractTransform {
    protected static final int MTU = 1400;
    private static final int RTP_VERSION_BITS = 0x80;
    private static final int EXTENSION_BIT = 0x10;
    private static final int MARKER_BIT = 0x80;
    private static final int ONVIF_EXTENSION_ID = 0xABAC;
    private static final int ONVIF_EXTENSION_WORDS = 3;
    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;
    private static final double NTP_FRACTION_UNIT = 4294967296.0;
    private static final int C_BIT = 0x80;
    private static final int E_BIT = 0x40;
    private static final int D_BIT = 0x20;

    /**
     * Sequence number and timestamp of the first packet sent, for the RTP-Info header of a PLAY
     * response.
     */
    public static class FirstPacketInfo {
        private final int packetSequenceNumber;
        private final long rtpTimestamp;

        FirstPacketInfo(int packetSequenceNumber, long rtpTimestamp) {
            this.packetSequenceNumber = packetSequenceNumber;
            this.rtpTimestamp = rtpTimestamp;
        }

        public int getPacketSequenceNumber() {
            return packetSequenceNumber;
        }

        public long getRtpTimestamp() {
            return rtpTimestamp;
        }

        @Override
        public String toString() {
            return String.format("seq=%d;rtptime=%d", packetSequenceNumber, rtpTimestamp);
        }
    }

    private PlaybackRtpClock clock = new PlaybackRtpClock(90000);
    private long ssrc = ThreadLocalRandom.current().nextLong(0x100000000L);
    private int payloadType = RtpPayloadType.DYNAMIC.value();
    private int sequence = ThreadLocalRandom.current().nextInt(0x10000);
    private boolean firstPacketInfoEnabled = false;
    private volatile FirstPacketInfo firstPacketInfo;

    public void setClock(PlaybackRtpClock clock) {
        this.clock = clock;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc & 0xFFFFFFFFL;
    }

    public void setPayloadType(RtpPayloadType payloadType) {
        this.payloadType = payloadType.value() & 0x7F;
    }

    /**
     * Keeps the sequence number and timestamp of the next packet sent (the first one after this
     * call), read through {@link #getFirstPacketInfo()}.
     */
    public void enableFirstPacketInfo(boolean enable) {
        this.firstPacketInfoEnabled = enable;
        this.firstPacketInfo = null;
    }

    /**
     * @return the first packet's numbers, or null while none was sent
     */
    public FirstPacketInfo getFirstPacketInfo() {
        return firstPacketInfo;
    }

    @Override
    public synchronized boolean writeBuffer(WrappedBuffer frame) {
        long timestamp = clock.timestampFor(frame);
        boolean discontinuity = clock.takeDiscontinuity();
        List<ByteBuf> payloads = payloads(frame.getBufferForRead().slice());
        boolean pushed = false;
        for (int i = 0; i < payloads.size(); i++) {
            boolean last = i == payloads.size() - 1;
            ByteBuf packet = Unpooled.buffer(payloads.get(i).readableBytes() + 32);
            boolean replay = clock.isReplay();
            packet.writeByte(RTP_VERSION_BITS | (replay ? EXTENSION_BIT : 0));
            packet.writeByte((last ? MARKER_BIT : 0) | payloadType);
            packet.writeShort(sequence);
            packet.writeInt((int) timestamp);
            packet.writeInt((int) ssrc);
            if (replay) {
                writeReplayExtension(packet, frame, discontinuity && i == 0);
            }
            packet.writeBytes(payloads.get(i));
            if (firstPacketInfoEnabled && firstPacketInfo == null) {
                firstPacketInfo = new FirstPacketInfo(sequence, timestamp);
            }
            sequence = (sequence + 1) & 0xFFFF;
            WrappedBuffer out = WrappedBuffer.wrap(packet);
            out.copyMetadata(frame);
            pushed |= pushBuffer(out);
        }
        return pushed;
    }

    private void writeReplayExtension(ByteBuf packet, WrappedBuffer frame, boolean discontinuity) {
        long millis = frame.getTimeReferenceOpt().map(t -> t.getMillis()).orElse(clock.getLastFrameMillis());
        long seconds = Math.floorDiv(millis, 1000L) + NTP_TO_UNIX_SECONDS;
        long fraction = Math.round(Math.floorMod(millis, 1000L) / 1000.0 * NTP_FRACTION_UNIT);
        int flags = (frame.getIsCleanPoint().orElse(false) ? C_BIT : 0)
                | (frame.hasFlag(OnvifPlaybackRtpHeader.FrameFlags.END) ? E_BIT : 0)
                | (discontinuity || frame.hasFlag(OnvifPlaybackRtpHeader.FrameFlags.DISCONTINUITY) ? D_BIT : 0);
        packet.writeShort(ONVIF_EXTENSION_ID);
        packet.writeShort(ONVIF_EXTENSION_WORDS);
        packet.writeInt((int) seconds);
        packet.writeInt((int) Math.min(fraction, 0xFFFFFFFFL));
        packet.writeByte(flags);
        packet.writeByte(clock.getCSeq() & 0xFF);
        packet.writeShort(0);
    }

    /**
     * The payloads of the frame's packets, in order.
     */
    protected List<ByteBuf> payloads(ByteBuf frame) {
        List<ByteBuf> out = new ArrayList<>();
        do {
            out.add(frame.readSlice(Math.min(MTU, frame.readableBytes())));
        } while (frame.isReadable());
        return out;
    }
}
