package com.meldavik.camera.driver.rtsp;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;

/**
 * Keeps the reception statistics of one RTP stream (RFC 3550, appendix A.3 and A.8) as its packets
 * pass on the RTP path, and answers each sender report arriving on the RTCP path with a receiver
 * report sent to the server's RTCP port, so the server sees the session as alive and can adapt.
 */
public class RtcpReceiptionQualityMonitor extends AbstractTransform {
    private static final int RTCP_RECEIVER_REPORT = 201;
    private static final long LOCAL_SSRC = Double.doubleToLongBits(Math.random()) & 0xFFFFFFFFL;

    private final Sink rtcpSink;
    private final int clockRate;

    private boolean started;
    private long ssrc;
    private int maxSeq;
    private long cycles;
    private long baseSeq;
    private long received;
    private long expectedPrior;
    private long receivedPrior;
    private double jitter;
    private long lastTransit;
    private boolean haveTransit;
    private long lastSrMiddle;
    private long lastSrArrivalMillis;

    public RtcpReceiptionQualityMonitor(Sink rtcpSink, int clockRate) {
        this.rtcpSink = rtcpSink;
        this.clockRate = clockRate;
    }

    /**
     * Counts an RTP packet and passes it on unchanged.
     */
    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        ByteBuf rtp = buf.getBufferForRead();
        int at = rtp.readerIndex();
        if (rtp.readableBytes() >= 12) {
            update(rtp.getUnsignedShort(at + 2), rtp.getUnsignedInt(at + 4), rtp.getUnsignedInt(at + 8));
        }
        return pushBuffer(buf);
    }

    private synchronized void update(int seq, long rtpTimestamp, long packetSsrc) {
        if (!started || packetSsrc != ssrc) {
            started = true;
            ssrc = packetSsrc;
            baseSeq = seq;
            maxSeq = seq;
            cycles = 0;
            received = 0;
            expectedPrior = 0;
            receivedPrior = 0;
            haveTransit = false;
            jitter = 0;
        }
        int delta = (seq - maxSeq) & 0xFFFF;
        if (delta < 0x8000) {
            if (seq < maxSeq) {
                cycles += 0x10000;
            }
            maxSeq = seq;
        }
        received++;

        long arrival = System.currentTimeMillis() * clockRate / 1000L;
        long transit = arrival - rtpTimestamp;
        if (haveTransit) {
            long d = Math.abs((int) (transit - lastTransit));
            jitter += (d - jitter) / 16.0;
        }
        lastTransit = transit;
        haveTransit = true;
    }

    /**
     * @return the transform for the RTCP path: it notes each sender report, answers it with a
     *         receiver report and passes the RTCP packet on
     */
    public Transform getRtcpTransform() {
        return new AbstractTransform() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                ByteBuf rtcp = buf.getBufferForRead();
                int offset = rtcp.readerIndex();
                int end = rtcp.writerIndex();
                boolean senderReport = false;
                while (offset + 8 <= end) {
                    int packetType = rtcp.getUnsignedByte(offset + 1);
                    if (packetType == LiveRtpClock.RTCP_SENDER_REPORT && offset + 16 <= end) {
                        long ntpMiddle = ((rtcp.getUnsignedInt(offset + 8) & 0xFFFF) << 16)
                                | (rtcp.getUnsignedInt(offset + 12) >>> 16);
                        synchronized (RtcpReceiptionQualityMonitor.this) {
                            lastSrMiddle = ntpMiddle;
                            lastSrArrivalMillis = System.currentTimeMillis();
                        }
                        senderReport = true;
                    }
                    offset += (rtcp.getUnsignedShort(offset + 2) + 1) * 4;
                }
                if (senderReport) {
                    WrappedBuffer report = buildReceiverReport();
                    if (report != null) {
                        rtcpSink.writeBuffer(report);
                    }
                }
                return pushBuffer(buf);
            }
        };
    }

    synchronized WrappedBuffer buildReceiverReport() {
        if (!started) {
            return null;
        }
        long extendedMax = cycles + maxSeq;
        long expected = extendedMax - baseSeq + 1;
        long lost = Math.max(0, Math.min(expected - received, 0x7FFFFF));
        long expectedInterval = expected - expectedPrior;
        long receivedInterval = received - receivedPrior;
        expectedPrior = expected;
        receivedPrior = received;
        long lostInterval = expectedInterval - receivedInterval;
        int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int) ((lostInterval << 8) / expectedInterval);
        long dlsr = lastSrArrivalMillis == 0 ? 0 : (System.currentTimeMillis() - lastSrArrivalMillis) * 65536L / 1000L;

        WrappedBuffer out = WrappedBuffer.allocateBuffer(32);
        ByteBuf b = out.getBufferForWrite();
        b.writeByte(0x81); // version 2, one report block
        b.writeByte(RTCP_RECEIVER_REPORT);
        b.writeShort(7); // 8 words minus one
        b.writeInt((int) LOCAL_SSRC);
        b.writeInt((int) ssrc);
        b.writeByte(Math.min(fraction, 255));
        b.writeMedium((int) lost);
        b.writeInt((int) extendedMax);
        b.writeInt((int) jitter);
        b.writeInt((int) lastSrMiddle);
        b.writeInt((int) dlsr);
        return out;
    }
}
