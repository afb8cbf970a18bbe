package com.meldavik.stargate.media.rtp;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * A decoded RTP packet (RFC 3550). The header fields are read once by decode; the extension data
 * and payload are slices of the decoded buffer, so they share its bytes.
 */
public final class RtpPacket {
    private static final int VERSION = 2;
    private static final int FIXED_HEADER_BYTES = 12;
    private static final int CSRC_BYTES = 4;
    private static final int EXTENSION_HEADER_BYTES = 4;
    private static final int EXTENSION_WORD_BYTES = 4;

    private final boolean extension;
    private final boolean marker;
    private final int payloadType;
    private final int sequenceNumber;
    private final long timestamp;
    private final long ssrc;
    private final int extensionHeaderData;
    private final ByteBuf extensionData;
    private final ByteBuf data;

    private RtpPacket(boolean extension, boolean marker, int payloadType, int sequenceNumber,
                      long timestamp, long ssrc, int extensionHeaderData, ByteBuf extensionData, ByteBuf data) {
        this.extension = extension;
        this.marker = marker;
        this.payloadType = payloadType;
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.ssrc = ssrc;
        this.extensionHeaderData = extensionHeaderData;
        this.extensionData = extensionData;
        this.data = data;
    }

    /**
     * Reads one packet from the buffer's reader index to its writer index, moving the reader index
     * to the end. Throws IllegalArgumentException when the bytes are not an RTP version 2 packet or
     * are shorter than their header says.
     */
    public static RtpPacket decode(ByteBuf buf) {
        Preconditions.checkNotNull(buf);
        Preconditions.checkArgument(buf.readableBytes() >= FIXED_HEADER_BYTES, "Too short for an RTP header");

        int b0 = buf.readUnsignedByte();
        int b1 = buf.readUnsignedByte();
        Preconditions.checkArgument((b0 >> 6) == VERSION, "Not an RTP version 2 packet");
        boolean padding = (b0 & 0x20) != 0;
        boolean extension = (b0 & 0x10) != 0;
        int csrcCount = b0 & 0x0F;
        boolean marker = (b1 & 0x80) != 0;
        int payloadType = b1 & 0x7F;
        int sequenceNumber = buf.readUnsignedShort();
        long timestamp = buf.readUnsignedInt();
        long ssrc = buf.readUnsignedInt();

        // contributing sources are not kept
        Preconditions.checkArgument(buf.readableBytes() >= csrcCount * CSRC_BYTES, "Truncated CSRC list");
        buf.skipBytes(csrcCount * CSRC_BYTES);

        int extensionHeaderData = 0;
        ByteBuf extensionData = Unpooled.EMPTY_BUFFER;
        if (extension) {
            Preconditions.checkArgument(buf.readableBytes() >= EXTENSION_HEADER_BYTES, "Truncated header extension");
            extensionHeaderData = buf.readUnsignedShort();
            // The length counts 32-bit words and excludes the 4-byte extension header itself.
            int extensionLength = buf.readUnsignedShort() * EXTENSION_WORD_BYTES;
            Preconditions.checkArgument(buf.readableBytes() >= extensionLength, "Truncated header extension");
            extensionData = buf.readSlice(extensionLength);
        }

        int payloadLength = buf.readableBytes();
        if (padding && payloadLength > 0) {
            // The last byte counts the padding bytes, itself included.
            int paddingLength = buf.getUnsignedByte(buf.writerIndex() - 1);
            Preconditions.checkArgument(paddingLength <= payloadLength, "Padding longer than the payload");
            payloadLength -= paddingLength;
        }
        ByteBuf data = buf.readSlice(payloadLength);
        buf.readerIndex(buf.writerIndex());

        return new RtpPacket(extension, marker, payloadType, sequenceNumber, timestamp, ssrc,
                extensionHeaderData, extensionData, data);
    }

    public boolean hasExtension() {
        return extension;
    }

    public boolean marker() {
        return marker;
    }

    public int payloadType() {
        return payloadType;
    }

    /**
     * The 16-bit sequence number, from 0 to 65535.
     */
    public int sequenceNumber() {
        return sequenceNumber;
    }

    /**
     * The 32-bit RTP timestamp as an unsigned value.
     */
    public long timestamp() {
        return timestamp;
    }

    /**
     * The 32-bit synchronization source as an unsigned value.
     */
    public long ssrc() {
        return ssrc;
    }

    /**
     * The profile-defined 16 bits that open a header extension (0 without one).
     */
    public int extensionHeaderData() {
        return extensionHeaderData;
    }

    /**
     * The header extension's data words, without its 4-byte header; empty without an extension.
     */
    public ByteBuf extensionData() {
        return extensionData.duplicate();
    }

    /**
     * The payload, without padding.
     */
    public ByteBuf data() {
        return data.duplicate();
    }
}
