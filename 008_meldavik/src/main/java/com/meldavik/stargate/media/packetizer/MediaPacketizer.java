package com.meldavik.stargate.media.packetizer;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.rtp.RtpPayloadType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the packetizer for a media type: H.264 (RFC 6184, single NAL units and FU-A), H.265
 * (RFC 7798, single NAL units and FUs), JPEG (RFC 2435), and the plain one for everything else,
 * which sends an audio frame whole and cuts other frames at the MTU.
 */
public final class MediaPacketizer {
    private static final int START_CODE_SHORT = 3;

    private MediaPacketizer() {
    }

    public static GenericPacketizer getPacketizerFor(MediaType mediaType) {
        if (mediaType.is(MediaTypes.H264)) {
            return new H264Packetizer();
        } else if (mediaType.is(MediaTypes.H265)) {
            return new H265Packetizer();
        } else if (mediaType.is(MediaTypes.MJPEG) || mediaType.is(MediaType.create("video", "jpeg"))
                || mediaType.is(MediaType.JPEG)) {
            GenericPacketizer jpeg = new JpegPacketizer();
            jpeg.setPayloadType(RtpPayloadType.JPEG);
            return jpeg;
        } else if (mediaType.is(MediaType.ANY_AUDIO_TYPE)) {
            return new GenericPacketizer() {
                @Override
                protected List<ByteBuf> payloads(ByteBuf frame) {
                    List<ByteBuf> out = new ArrayList<>(1);
                    out.add(frame);
                    return out;
                }
            };
        }
        return new GenericPacketizer();
    }

    /**
     * The NAL units of an Annex B byte stream, without their start codes.
     */
    static List<ByteBuf> nalUnits(ByteBuf stream) {
        List<ByteBuf> nals = new ArrayList<>();
        int start = -1;
        int end = stream.writerIndex();
        int i = stream.readerIndex();
        while (i + START_CODE_SHORT <= end) {
            if (stream.getByte(i) == 0 && stream.getByte(i + 1) == 0 && stream.getByte(i + 2) == 1) {
                if (start >= 0) {
                    int nalEnd = i;
                    // A 4-byte start code leaves its leading zero at the end of the NAL before.
                    while (nalEnd > start && stream.getByte(nalEnd - 1) == 0) {
                        nalEnd--;
                    }
                    nals.add(stream.slice(start, nalEnd - start));
                }
                i += START_CODE_SHORT;
                start = i;
            } else {
                i++;
            }
        }
        if (start >= 0 && start < end) {
            nals.add(stream.slice(start, end - start));
        } else if (start < 0 && stream.isReadable()) {
            // No start code: the frame is a single NAL unit.
            nals.add(stream.slice());
        }
        return nals;
    }

    private static final class H264Packetizer extends GenericPacketizer {
        private static final int FU_A = 28;

        @Override
        protected List<ByteBuf> payloads(ByteBuf frame) {
            List<ByteBuf> out = new ArrayList<>();
            for (ByteBuf nal : nalUnits(frame)) {
                if (nal.readableBytes() <= MTU) {
                    out.add(nal);
                    continue;
                }
                int header = nal.readUnsignedByte();
                boolean first = true;
                while (nal.isReadable()) {
                    int size = Math.min(MTU - 2, nal.readableBytes());
                    ByteBuf fragment = Unpooled.buffer(size + 2);
                    fragment.writeByte((header & 0xE0) | FU_A);
                    boolean last = size == nal.readableBytes();
                    fragment.writeByte((first ? 0x80 : 0) | (last ? 0x40 : 0) | (header & 0x1F));
                    fragment.writeBytes(nal, size);
                    out.add(fragment);
                    first = false;
                }
            }
            return out;
        }
    }

    private static final class H265Packetizer extends GenericPacketizer {
        private static final int FU = 49;

        @Override
        protected List<ByteBuf> payloads(ByteBuf frame) {
            List<ByteBuf> out = new ArrayList<>();
            for (ByteBuf nal : nalUnits(frame)) {
                if (nal.readableBytes() <= MTU) {
                    out.add(nal);
                    continue;
                }
                int header0 = nal.readUnsignedByte();
                int header1 = nal.readUnsignedByte();
                int type = (header0 >> 1) & 0x3F;
                boolean first = true;
                while (nal.isReadable()) {
                    int size = Math.min(MTU - 3, nal.readableBytes());
                    ByteBuf fragment = Unpooled.buffer(size + 3);
                    fragment.writeByte((header0 & 0x81) | (FU << 1));
                    fragment.writeByte(header1);
                    boolean last = size == nal.readableBytes();
                    fragment.writeByte((first ? 0x80 : 0) | (last ? 0x40 : 0) | type);
                    fragment.writeBytes(nal, size);
                    out.add(fragment);
                    first = false;
                }
            }
            return out;
        }
    }

    /**
     * RFC 2435: the scan data of a baseline JPEG behind the 8-byte JPEG header (type 0 for 4:2:2,
     * 1 for 4:2:0, +64 with a restart interval), the quantization tables sent in band (Q 255) in
     * the first packet.
     */
    private static final class JpegPacketizer extends GenericPacketizer {
        private static final int MARKER = 0xFF;
        private static final int SOF0 = 0xC0;
        private static final int DQT = 0xDB;
        private static final int DRI = 0xDD;
        private static final int SOS = 0xDA;
        private static final int EOI = 0xD9;
        private static final int SOI = 0xD8;
        private static final int TABLE_SIZE = 64;
        private static final int RESTART_TYPE_OFFSET = 64;
        private static final int IN_BAND_TABLES_Q = 255;

        @Override
        protected List<ByteBuf> payloads(ByteBuf jpeg) {
            ByteBuf tables = Unpooled.buffer(2 * TABLE_SIZE);
            int width = 0;
            int height = 0;
            int type = 0;
            int restartInterval = 0;
            ByteBuf scan = null;
            int i = jpeg.readerIndex();
            int end = jpeg.writerIndex();
            while (i + 4 <= end && scan == null) {
                if (jpeg.getUnsignedByte(i) != MARKER) {
                    i++;
                    continue;
                }
                int marker = jpeg.getUnsignedByte(i + 1);
                if (marker == SOI || marker == MARKER) {
                    i += marker == SOI ? 2 : 1;
                    continue;
                }
                int length = jpeg.getUnsignedShort(i + 2);
                int body = i + 4;
                if (marker == DQT) {
                    for (int t = body; t + 1 + TABLE_SIZE <= i + 2 + length; t += 1 + TABLE_SIZE) {
                        tables.writeBytes(jpeg, t + 1, TABLE_SIZE);
                    }
                } else if (marker == SOF0) {
                    height = jpeg.getUnsignedShort(body + 1);
                    width = jpeg.getUnsignedShort(body + 3);
                    type = jpeg.getUnsignedByte(body + 7) == 0x21 ? 0 : 1;
                } else if (marker == DRI) {
                    restartInterval = jpeg.getUnsignedShort(body);
                } else if (marker == SOS) {
                    int scanStart = i + 2 + length;
                    int scanEnd = end;
                    if (end - 2 >= scanStart && jpeg.getUnsignedByte(end - 2) == MARKER
                            && jpeg.getUnsignedByte(end - 1) == EOI) {
                        scanEnd = end - 2;
                    }
                    scan = jpeg.slice(scanStart, scanEnd - scanStart);
                }
                i += 2 + length;
            }
            List<ByteBuf> out = new ArrayList<>();
            if (scan == null) {
                return out;
            }
            if (tables.readableBytes() == TABLE_SIZE) {
                // One table for all components: the chrominance table (RFC 2435 types 0 and 1) is the same.
                tables.writeBytes(tables.copy());
            }
            int offset = 0;
            do {
                ByteBuf payload = Unpooled.buffer(MTU);
                payload.writeByte(0);
                payload.writeMedium(offset);
                payload.writeByte(type + (restartInterval != 0 ? RESTART_TYPE_OFFSET : 0));
                payload.writeByte(IN_BAND_TABLES_Q);
                payload.writeByte(width / 8);
                payload.writeByte(height / 8);
                if (restartInterval != 0) {
                    payload.writeShort(restartInterval);
                    payload.writeShort(0xFFFF);
                }
                if (offset == 0) {
                    payload.writeByte(0);
                    payload.writeByte(0);
                    payload.writeShort(tables.readableBytes());
                    payload.writeBytes(tables.slice());
                }
                int size = Math.min(MTU - payload.writerIndex(), scan.readableBytes());
                payload.writeBytes(scan, size);
                offset += size;
                out.add(payload);
            } while (scan.isReadable());
            return out;
        }
    }
}
