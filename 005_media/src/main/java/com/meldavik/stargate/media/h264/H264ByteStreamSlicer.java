package com.meldavik.stargate.media.h264;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

/**
 * Cuts H.264 access units into NAL units. Two layouts are handled: Annex B, where each NAL follows
 * a 00 00 00 01 (or 00 00 01) start code, and AVCC, where each NAL follows its 4-byte big-endian
 * length. The NALs returned carry neither start code nor length.
 */
public final class H264ByteStreamSlicer {

    public enum H264ByteStreamFormat {
        ANNEXB, AVCC
    }

    public static final byte[] H264_NAL_START_CODE = { 0, 0, 0, 1 };

    private static final int AVCC_LENGTH_BYTES = 4;
    private static final int NAL_TYPE_MASK = 0x1F;

    private H264ByteStreamSlicer() {
    }

    /**
     * Annex B when the readable bytes open with a 4-byte start code, AVCC otherwise.
     */
    public static H264ByteStreamFormat detectFormat(ByteBuf buf) {
        Preconditions.checkNotNull(buf);
        int i = buf.readerIndex();
        if (buf.readableBytes() >= H264_NAL_START_CODE.length
                && buf.getByte(i) == 0 && buf.getByte(i + 1) == 0 && buf.getByte(i + 2) == 0 && buf.getByte(i + 3) == 1) {
            return H264ByteStreamFormat.ANNEXB;
        }
        return H264ByteStreamFormat.AVCC;
    }

    /**
     * Reads the NAL at the reader index, which must be at a start code, and leaves the reader
     * index at the start code of the next NAL (or at the end).
     */
    public static ByteBuf sliceNalAnnexB(ByteBuf buf) {
        Preconditions.checkNotNull(buf);
        int start = buf.readerIndex();
        int end = buf.writerIndex();
        int skip;
        if (end - start >= 4 && buf.getByte(start) == 0 && buf.getByte(start + 1) == 0
                && buf.getByte(start + 2) == 0 && buf.getByte(start + 3) == 1) {
            skip = 4;
        } else if (end - start >= 3 && buf.getByte(start) == 0 && buf.getByte(start + 1) == 0
                && buf.getByte(start + 2) == 1) {
            skip = 3;
        } else {
            throw new IllegalArgumentException("No start code at the reader index");
        }
        buf.skipBytes(skip);

        int nalEnd = nextStartCode(buf, buf.readerIndex());
        return buf.readSlice(nalEnd - buf.readerIndex());
    }

    /**
     * Reads the length-prefixed NAL at the reader index and leaves the reader index after it.
     */
    public static ByteBuf sliceNalAVCC(ByteBuf buf) {
        Preconditions.checkNotNull(buf);
        Preconditions.checkArgument(buf.readableBytes() >= AVCC_LENGTH_BYTES, "No NAL length at the reader index");
        long length = buf.readUnsignedInt();
        Preconditions.checkArgument(length <= buf.readableBytes(), "NAL length %s runs past the data", length);
        return buf.readSlice((int) length);
    }

    /**
     * Finds the first NAL of the given type in an access unit of either layout and returns a copy
     * of it. The buffer's reader index is left where it was.
     */
    public static Optional<ByteBuf> extractNal(ByteBuf buf, H264NalUnitType type) {
        Preconditions.checkNotNull(buf);
        Preconditions.checkNotNull(type);
        ByteBuf data = buf.duplicate();
        boolean annexB = detectFormat(data) == H264ByteStreamFormat.ANNEXB;
        while (data.isReadable()) {
            ByteBuf nal = annexB ? sliceNalAnnexB(data) : sliceNalAVCC(data);
            if (nal.isReadable() && H264NalUnitType.fromOrdinal(nal.getByte(nal.readerIndex()) & NAL_TYPE_MASK) == type) {
                return Optional.of(nal.copy());
            }
        }
        return Optional.empty();
    }

    /**
     * The index of the next start code at or after from, or the writer index when there is none.
     * A zero byte just before a 00 00 01 belongs to a 4-byte start code, not to the NAL.
     */
    private static int nextStartCode(ByteBuf buf, int from) {
        int end = buf.writerIndex();
        for (int i = from; i + 2 < end; i++) {
            if (buf.getByte(i) == 0 && buf.getByte(i + 1) == 0 && buf.getByte(i + 2) == 1) {
                return (i > from && buf.getByte(i - 1) == 0) ? i - 1 : i;
            }
        }
        return end;
    }
}
