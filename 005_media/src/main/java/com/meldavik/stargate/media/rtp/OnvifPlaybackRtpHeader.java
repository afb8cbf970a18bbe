package com.meldavik.stargate.media.rtp;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The ONVIF replay RTP header extension (profile identifier 0xABAC): an NTP timestamp of the
 * recorded frame, then the C (clean point), E (end of a contiguous section), D (discontinuity) and
 * T (termination) bits and the low byte of the RTSP CSeq that started the playback.
 */
public final class OnvifPlaybackRtpHeader {
    /**
     * Marks that frames carry through a pipeline for the E and D bits of this header.
     */
    public enum FrameFlags {
        END,
        DISCONTINUITY
    }

    /**
     * Seconds from the NTP epoch (1900-01-01) to the Unix epoch (1970-01-01).
     */
    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;
    private static final long MILLIS_IN_SECOND = 1000L;
    private static final double NTP_FRACTION_UNIT = 4294967296.0;
    private static final int EXTENSION_BYTES = 12;
    private static final int E_BIT = 0x40;

    private final DateTime time;
    private final boolean eBit;

    private OnvifPlaybackRtpHeader(DateTime time, boolean eBit) {
        this.time = time;
        this.eBit = eBit;
    }

    /**
     * Reads the 12 data bytes of the extension (the part after its 4-byte header, as
     * RtpPacket.extensionData gives it).
     */
    public static OnvifPlaybackRtpHeader decode(ByteBuf extensionData) {
        Preconditions.checkNotNull(extensionData);
        Preconditions.checkArgument(extensionData.readableBytes() >= EXTENSION_BYTES,
                "ONVIF replay extension needs 12 bytes");
        long seconds = extensionData.readUnsignedInt();
        long fraction = extensionData.readUnsignedInt();
        int flags = extensionData.readUnsignedByte();
        // then the CSeq byte and two bytes of padding
        extensionData.skipBytes(3);

        long millis = (seconds - NTP_TO_UNIX_SECONDS) * MILLIS_IN_SECOND
                + Math.round(fraction * MILLIS_IN_SECOND / NTP_FRACTION_UNIT);
        return new OnvifPlaybackRtpHeader(new DateTime(millis, DateTimeZone.UTC), (flags & E_BIT) != 0);
    }

    public DateTime getTime() {
        return time;
    }

    public boolean isEBitSet() {
        return eBit;
    }
}
