package com.meldavik.stargate.media.packetizer;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Turns frame times into RTP timestamps for a packetizer: the time elapsed since the frame the
 * clock was (re)set at, divided by the playback speed, counted in the clock rate (so at speed 2 a
 * second of recording spans half a second of RTP time, and reverse play still counts up). After
 * {@link #resetClockInfo} the count goes on from where it was, the next frame being marked as a
 * discontinuity.
 * <p>
 * Once a PLAY CSeq is set, the stream is a replay and its packets carry the ONVIF replay header
 * extension with the frame time, the CSeq and the D bit.
 */
public class PlaybackRtpClock {
    private static final double MILLIS_IN_SECOND = 1000.0;
    private static final long TIMESTAMP_MASK = 0xFFFFFFFFL;
    /** Timestamp step put between the frames on either side of a reset (a frame at 30 fps). */
    private static final int FRAMES_PER_SECOND_STEP = 30;

    private final int clockRate;
    private double speed = 1.0;
    private boolean rebase = true;
    private long baseTimestamp = ThreadLocalRandom.current().nextLong(TIMESTAMP_MASK + 1);
    private long referenceMillis;
    private long lastTimestamp = -1;
    private long lastFrameMillis;
    private boolean dBit = false;
    private boolean tripDBit = false;
    private Integer cseq;

    public PlaybackRtpClock(int clockRate) {
        this.clockRate = clockRate;
    }

    public int getClockRate() {
        return clockRate;
    }

    /**
     * Starts counting again from the next frame at the given speed (its sign only tells the
     * direction, which RTP time ignores).
     */
    public synchronized void resetClockInfo(double speed) {
        this.speed = speed == 0.0 ? 1.0 : Math.abs(speed);
        this.rebase = true;
        this.tripDBit = true;
    }

    /**
     * Marks every frame as a discontinuity (reverse play of key frames only) or none.
     */
    public synchronized void setDBit(boolean dBit) {
        this.dBit = dBit;
    }

    /**
     * Marks only the next frame as a discontinuity.
     */
    public synchronized void tripDBit() {
        this.tripDBit = true;
    }

    /**
     * The CSeq of the PLAY request the stream answers; from now on the packets carry the ONVIF
     * replay header.
     */
    public synchronized void setCSeq(int cseq) {
        this.cseq = cseq;
    }

    synchronized boolean isReplay() {
        return cseq != null;
    }

    synchronized int getCSeq() {
        return cseq == null ? 0 : cseq;
    }

    /**
     * Whether the frame starts a discontinuity; a one-shot mark is used up by this call.
     */
    synchronized boolean takeDiscontinuity() {
        boolean d = dBit || tripDBit;
        tripDBit = false;
        return d;
    }

    /**
     * The RTP timestamp of the frame; a frame without a time reference keeps the last timestamp.
     */
    public synchronized long timestampFor(WrappedBuffer frame) {
        if (!frame.getTimeReferenceOpt().isPresent()) {
            return lastTimestamp < 0 ? baseTimestamp : lastTimestamp;
        }
        long frameMillis = frame.getTimeReferenceOpt().get().getMillis();
        if (rebase) {
            rebase = false;
            if (lastTimestamp >= 0) {
                baseTimestamp = (lastTimestamp + clockRate / FRAMES_PER_SECOND_STEP) & TIMESTAMP_MASK;
            }
            referenceMillis = frameMillis;
        }
        long elapsed = Math.abs(frameMillis - referenceMillis);
        lastTimestamp = (baseTimestamp + Math.round(elapsed / speed * clockRate / MILLIS_IN_SECOND)) & TIMESTAMP_MASK;
        lastFrameMillis = frameMillis;
        return lastTimestamp;
    }

    synchronized long getLastFrameMillis() {
        return lastFrameMillis;
    }
}
