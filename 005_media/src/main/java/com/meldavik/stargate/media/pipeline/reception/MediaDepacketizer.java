package com.meldavik.stargate.media.pipeline.reception;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns RTP packets back into the frames they carry: H.264 (RFC 6184: single NAL units, STAP-A,
 * FU-A) and H.265 (RFC 7798: single NAL units, aggregation and fragmentation units) come out as
 * Annex B byte streams with 4-byte start codes, JPEG (RFC 2435) as complete JPEG images, AAC
 * (RFC 3640, mpeg4-generic) as the access units without their AU headers, everything else as the
 * payloads of the frame's packets joined together.
 * <p>
 * A video or application frame ends with the packet carrying the marker bit, or where the frame
 * start detector sees a new frame begin; an audio packet is a frame of its own. Frames are marked
 * as clean points when they hold a key frame (always for other media) and DAMAGED when a packet
 * of theirs went missing. The clock stamps each frame from its first packet; the default clock
 * keeps the time reference of that packet's buffer.
 */
public class MediaDepacketizer extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(MediaDepacketizer.class);
    private static final byte[] START_CODE = { 0, 0, 0, 1 };

    /**
     * Decides from the packet before and the packet now whether the packet now begins a new frame.
     */
    @FunctionalInterface
    public interface FrameStartDetector {
        boolean isFrameStart(RtpPacket previous, RtpPacket current);
    }

    /**
     * A new frame begins when the RTP timestamp changes, which finds frame ends even when the
     * packet with the marker bit was lost.
     */
    public static FrameStartDetector timestampDemarcator() {
        return (previous, current) -> previous.timestamp() != current.timestamp();
    }

    public static Builder builder(MediaType mediaType) {
        return new Builder(mediaType);
    }

    public static Transform getDepacketizerFor(MediaType mediaType) {
        return builder(mediaType).build();
    }

    public static Transform getDepacketizerFor(MediaType mediaType, RtpClock clock) {
        return builder(mediaType).withClock(clock).build();
    }

    public static final class Builder {
        private final MediaType mediaType;
        private RtpClock clock = RtpClock.BUFFER_TIME;
        private FrameStartDetector frameStartDetector = (previous, current) -> false;

        private Builder(MediaType mediaType) {
            this.mediaType = Preconditions.checkNotNull(mediaType);
        }

        public Builder withClock(RtpClock clock) {
            this.clock = Preconditions.checkNotNull(clock);
            return this;
        }

        public Builder withFrameStartDetector(FrameStartDetector frameStartDetector) {
            this.frameStartDetector = Preconditions.checkNotNull(frameStartDetector);
            return this;
        }

        public MediaDepacketizer build() {
            return new MediaDepacketizer(mediaType, clock, frameStartDetector);
        }
    }

    private final MediaType mediaType;
    private final RtpClock clock;
    private final FrameStartDetector frameStartDetector;
    private final boolean packetPerFrame;
    private final PayloadFormat format;

    private RtpPacket previous;
    private ByteBuf frame;
    private boolean frameClean;
    private boolean frameDamaged;
    private WrappedBuffer frameFirstBuffer;
    private Consumer<WrappedBuffer> frameStamper;

    private MediaDepacketizer(MediaType mediaType, RtpClock clock, FrameStartDetector frameStartDetector) {
        this.mediaType = mediaType;
        this.clock = clock;
        this.frameStartDetector = frameStartDetector;
        this.packetPerFrame = mediaType.is(MediaType.ANY_AUDIO_TYPE);
        if (mediaType.is(MediaTypes.H264)) {
            format = new H264Format();
        } else if (mediaType.is(MediaTypes.H265)) {
            format = new H265Format();
        } else if (mediaType.is(MediaTypes.MJPEG) || mediaType.is(MediaType.create("video", "jpeg"))) {
            format = new JpegFormat();
        } else if (mediaType.is(MediaTypes.AAC) || "mpeg4-generic".equalsIgnoreCase(mediaType.subtype())) {
            format = new AacFormat();
        } else {
            format = new PlainFormat();
        }
    }

    @Override
    public synchronized boolean writeBuffer(WrappedBuffer buf) {
        RtpPacket packet;
        try {
            packet = RtpPacket.decode(buf.getBufferForRead().slice());
        } catch (IllegalArgumentException e) {
            LOG.debug("Dropping a packet that is not RTP: {}", e.getMessage());
            return false;
        }
        boolean pushed = false;
        boolean lost = previous != null && packet.sequenceNumber() != ((previous.sequenceNumber() + 1) & 0xFFFF);
        if (frame != null && previous != null && frameStartDetector.isFrameStart(previous, packet)) {
            // Where packets went missing, this frame's last one is among them; the new frame lost some only if more did.
            frameDamaged |= lost;
            lost &= packet.sequenceNumber() != ((previous.sequenceNumber() + 2) & 0xFFFF);
            pushed = finishFrame();
        }
        if (frame != null && lost) {
            frameDamaged = true;
        }
        if (frame == null) {
            frame = Unpooled.buffer();
            frameClean = false;
            frameDamaged = lost;
            frameFirstBuffer = buf;
            frameStamper = clock.stamper(packet, buf);
        }
        try {
            format.append(packet, frame);
        } catch (RuntimeException e) {
            LOG.debug("Malformed {} payload in packet {}: {}", mediaType, packet.sequenceNumber(), e.getMessage());
            frameDamaged = true;
        }
        previous = packet;
        if (packetPerFrame || packet.marker()) {
            pushed |= finishFrame();
        }
        return pushed;
    }

    private boolean finishFrame() {
        ByteBuf data = format.finish(frame);
        WrappedBuffer out = WrappedBuffer.wrap(data);
        out.copyMetadata(frameFirstBuffer);
        out.setIsCleanPoint(format.isKeyFrameAware() ? frameClean : Boolean.TRUE);
        if (frameDamaged) {
            out.setFlag(FrameCondition.DAMAGED);
        }
        frameStamper.accept(out);
        frame = null;
        frameFirstBuffer = null;
        frameStamper = null;
        if (!data.isReadable()) {
            return false;
        }
        return pushBuffer(out);
    }

    @Override
    public synchronized void setFlushing(boolean flushing) {
        if (flushing) {
            // A frame half built when the stream is flushed is dropped.
            frame = null;
            frameFirstBuffer = null;
            previous = null;
        }
        super.setFlushing(flushing);
    }

    /**
     * One RTP payload format: appends each packet's payload to the frame being built, and turns
     * the built bytes into the frame given out.
     */
    private interface PayloadFormat {
        void append(RtpPacket packet, ByteBuf frame);

        default ByteBuf finish(ByteBuf frame) {
            return frame;
        }

        default boolean isKeyFrameAware() {
            return false;
        }
    }

    private static final class PlainFormat implements PayloadFormat {
        @Override
        public void append(RtpPacket packet, ByteBuf frame) {
            frame.writeBytes(packet.data());
        }
    }

    private final class H264Format implements PayloadFormat {
        private static final int STAP_A = 24;
        private static final int FU_A = 28;
        private static final int IDR = 5;

        @Override
        public void append(RtpPacket packet, ByteBuf frame) {
            ByteBuf payload = packet.data();
            int header = payload.getUnsignedByte(payload.readerIndex());
            int type = header & 0x1F;
            if (type == STAP_A) {
                payload.skipBytes(1);
                while (payload.readableBytes() > 2) {
                    int size = payload.readUnsignedShort();
                    nal(payload.readSlice(size), frame);
                }
            } else if (type == FU_A) {
                int fuHeader = payload.getUnsignedByte(payload.readerIndex() + 1);
                int nalType = fuHeader & 0x1F;
                boolean start = (fuHeader & 0x80) != 0;
                if (start) {
                    frame.writeBytes(START_CODE);
                    frame.writeByte((header & 0xE0) | nalType);
                    noteType(nalType);
                } else if (frame.writerIndex() == 0) {
                    // The start of this NAL unit was lost.
                    frameDamaged = true;
                }
                frame.writeBytes(payload, payload.readerIndex() + 2, payload.readableBytes() - 2);
            } else {
                nal(payload, frame);
            }
        }

        private void nal(ByteBuf nal, ByteBuf frame) {
            if (nal.isReadable()) {
                noteType(nal.getUnsignedByte(nal.readerIndex()) & 0x1F);
                frame.writeBytes(START_CODE);
                frame.writeBytes(nal);
            }
        }

        private void noteType(int nalType) {
            if (nalType == IDR) {
                frameClean = true;
            }
        }

        @Override
        public boolean isKeyFrameAware() {
            return true;
        }
    }

    private final class H265Format implements PayloadFormat {
        private static final int AP = 48;
        private static final int FU = 49;
        private static final int IRAP_FIRST = 16;
        private static final int IRAP_LAST = 23;

        @Override
        public void append(RtpPacket packet, ByteBuf frame) {
            ByteBuf payload = packet.data();
            int header0 = payload.getUnsignedByte(payload.readerIndex());
            int header1 = payload.getUnsignedByte(payload.readerIndex() + 1);
            int type = (header0 >> 1) & 0x3F;
            if (type == AP) {
                payload.skipBytes(2);
                while (payload.readableBytes() > 2) {
                    int size = payload.readUnsignedShort();
                    nal(payload.readSlice(size), frame);
                }
            } else if (type == FU) {
                int fuHeader = payload.getUnsignedByte(payload.readerIndex() + 2);
                int nalType = fuHeader & 0x3F;
                if ((fuHeader & 0x80) != 0) {
                    frame.writeBytes(START_CODE);
                    frame.writeByte((header0 & 0x81) | (nalType << 1));
                    frame.writeByte(header1);
                    noteType(nalType);
                } else if (frame.writerIndex() == 0) {
                    frameDamaged = true;
                }
                frame.writeBytes(payload, payload.readerIndex() + 3, payload.readableBytes() - 3);
            } else {
                nal(payload, frame);
            }
        }

        private void nal(ByteBuf nal, ByteBuf frame) {
            if (nal.isReadable()) {
                noteType((nal.getUnsignedByte(nal.readerIndex()) >> 1) & 0x3F);
                frame.writeBytes(START_CODE);
                frame.writeBytes(nal);
            }
        }

        private void noteType(int nalType) {
            if (nalType >= IRAP_FIRST && nalType <= IRAP_LAST) {
                frameClean = true;
            }
        }

        @Override
        public boolean isKeyFrameAware() {
            return true;
        }
    }

    /**
     * RFC 3640 AAC-hbr: a 16-bit AU-headers-length in bits, 16-bit AU headers (13 bits of size, 3
     * of index), then the access units.
     */
    private static final class AacFormat implements PayloadFormat {
        private static final int AU_HEADER_BITS = 16;
        private static final int SIZE_SHIFT = 3;

        @Override
        public void append(RtpPacket packet, ByteBuf frame) {
            ByteBuf payload = packet.data();
            int headerBits = payload.readUnsignedShort();
            int headerCount = headerBits / AU_HEADER_BITS;
            ByteBuf headers = payload.readSlice((headerBits + 7) / 8);
            for (int i = 0; i < headerCount && payload.isReadable(); i++) {
                int size = headers.readUnsignedShort() >> SIZE_SHIFT;
                frame.writeBytes(payload, Math.min(size, payload.readableBytes()));
            }
        }
    }

    /**
     * RFC 2435: rebuilds the JPEG headers (quantization tables, frame and scan headers, the
     * standard Huffman tables) from the 8-byte RTP JPEG header, then appends the scan data.
     */
    private final class JpegFormat implements PayloadFormat {
        private ByteBuf scan;
        private int type;
        private int quality;
        private int width;
        private int height;
        private int restartInterval;
        private byte[] tables;

        @Override
        public void append(RtpPacket packet, ByteBuf frame) {
            ByteBuf payload = packet.data();
            payload.skipBytes(1);
            int offset = payload.readUnsignedMedium();
            int packetType = payload.readUnsignedByte();
            int q = payload.readUnsignedByte();
            int w = payload.readUnsignedByte() * 8;
            int h = payload.readUnsignedByte() * 8;
            int dri = 0;
            if (packetType >= 64 && packetType < 128) {
                dri = payload.readUnsignedShort();
                payload.skipBytes(2);
            }
            if (offset == 0) {
                type = packetType & 0x3F;
                quality = q;
                width = w;
                height = h;
                restartInterval = dri;
                tables = null;
                if (q >= 128) {
                    payload.skipBytes(2);
                    int length = payload.readUnsignedShort();
                    tables = new byte[length];
                    payload.readBytes(tables);
                }
                scan = frame;
            } else if (scan == null || frame.writerIndex() != offset) {
                frameDamaged = true;
            }
            frame.writeBytes(payload);
        }

        @Override
        public ByteBuf finish(ByteBuf frame) {
            if (scan == null) {
                return Unpooled.EMPTY_BUFFER;
            }
            scan = null;
            ByteBuf jpeg = Unpooled.buffer(frame.readableBytes() + 1024);
            JpegHeaders.write(jpeg, type, width, height, quality, tables, restartInterval);
            jpeg.writeBytes(frame);
            if (jpeg.getUnsignedByte(jpeg.writerIndex() - 2) != 0xFF
                    || jpeg.getUnsignedByte(jpeg.writerIndex() - 1) != 0xD9) {
                jpeg.writeByte(0xFF).writeByte(0xD9);
            }
            return jpeg;
        }
    }
}
