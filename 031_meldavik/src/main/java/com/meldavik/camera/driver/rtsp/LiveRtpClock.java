package com.meldavik.camera.driver.rtsp;

import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The wall clock of a live RTP track. It is the RTCP sink of the track: every sender report
 * (RFC 3550, section 6.4.1) pairs an NTP time with an RTP timestamp, and later RTP timestamps are
 * turned into wall-clock time from the latest such pair and the track's clock rate.
 */
public class LiveRtpClock implements Sink {
    static final int RTCP_SENDER_REPORT = 200;
    /** Seconds from the NTP epoch (1900) to the Unix epoch (1970). */
    private static final long NTP_TO_UNIX_SECONDS = 2_208_988_800L;

    private final int clockRate;
    private volatile long srRtpTimestamp;
    private volatile long srTimeMillis;
    private volatile boolean synced;

    public LiveRtpClock(int clockRate) {
        this.clockRate = clockRate;
    }

    public int getClockRate() {
        return clockRate;
    }

    /**
     * Reads each sender report of a (possibly compound) RTCP packet.
     */
    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        ByteBuf rtcp = buf.getBufferForRead();
        int offset = rtcp.readerIndex();
        int end = rtcp.writerIndex();
        while (offset + 20 <= end) {
            int packetType = rtcp.getUnsignedByte(offset + 1);
            int lengthBytes = (rtcp.getUnsignedShort(offset + 2) + 1) * 4;
            if (packetType == RTCP_SENDER_REPORT && offset + 20 <= end) {
                long ntpSeconds = rtcp.getUnsignedInt(offset + 8);
                long ntpFraction = rtcp.getUnsignedInt(offset + 12);
                long rtpTimestamp = rtcp.getUnsignedInt(offset + 16);
                synchronized (this) {
                    srTimeMillis = (ntpSeconds - NTP_TO_UNIX_SECONDS) * 1000L + ((ntpFraction * 1000L) >>> 32);
                    srRtpTimestamp = rtpTimestamp;
                    synced = true;
                }
            }
            offset += lengthBytes;
        }
        return true;
    }

    @Override
    public void stop() {
        synced = false;
    }

    public boolean isSynchronized() {
        return synced;
    }

    /**
     * The wall-clock time of an RTP timestamp, once a sender report has arrived. The difference to
     * the report's timestamp is taken as a signed 32-bit value, so wrap-around is handled.
     */
    public synchronized Optional<DateTime> toDateTime(long rtpTimestamp) {
        if (!synced || clockRate <= 0) {
            return Optional.empty();
        }
        long diff = (int) (rtpTimestamp - srRtpTimestamp);
        return Optional.of(new DateTime(srTimeMillis + diff * 1000L / clockRate, DateTimeZone.UTC));
    }
}
