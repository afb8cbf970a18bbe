package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paces frames to their time references at the playback speed: a frame stamped ten seconds after
 * the first goes out ten seconds after it at speed 1, five seconds after it at speed 2; in reverse
 * play (negative speed) the times run backwards. Frames without a time reference pass at once.
 * A jump in the stream time beyond what the clock would wait restarts the pacing there.
 */
public class RateController extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(RateController.class);
    private static final long MAX_WAIT_MILLIS = 5000;

    private volatile double speed = 1.0;
    private volatile Optional<DateTime> streamStart = Optional.empty();
    private volatile boolean dontDelayNext = false;

    /** Stream time and wall clock time of the frame the pacing is measured from. */
    private long referenceStreamMillis;
    private long referenceWallMillis;
    private boolean referenceSet = false;

    /**
     * Sets where the stream starts (empty: at its first frame) and its speed (empty: unchanged);
     * the pacing starts again from there.
     */
    public synchronized void setStreamClockParameters(Optional<DateTime> startTime, Optional<Double> speedOpt) {
        this.streamStart = startTime;
        speedOpt.filter(s -> s != 0.0).ifPresent(s -> this.speed = s);
        this.referenceSet = false;
        LOG.debug("Stream clock from {} at speed {}", startTime, speed);
    }

    /**
     * Lets the next frame through without waiting (e.g. the first frame after a seek); pacing goes
     * on from it.
     */
    public void dontDelayNextFrame() {
        dontDelayNext = true;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        if (!buf.getTimeReferenceOpt().isPresent()) {
            return pushBuffer(buf);
        }
        long frameMillis = buf.getTimeReferenceOpt().get().getMillis();
        long waitMillis;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (!referenceSet || dontDelayNext) {
                // The first frame is paced from the stream start when that is near; a frame that
                // must not wait starts the pacing itself.
                referenceStreamMillis = streamStart.map(DateTime::getMillis)
                        .filter(start -> !dontDelayNext
                                && Math.abs(frameMillis - start) / Math.abs(speed) <= MAX_WAIT_MILLIS)
                        .orElse(frameMillis);
                referenceWallMillis = now;
                referenceSet = true;
                dontDelayNext = false;
            }
            double streamElapsed = (frameMillis - referenceStreamMillis) / speed;
            long due = referenceWallMillis + Math.round(streamElapsed);
            waitMillis = due - now;
            if (streamElapsed < 0 || waitMillis > MAX_WAIT_MILLIS) {
                // The stream jumped (backwards for the direction played, or far ahead): pace from
                // this frame on.
                referenceStreamMillis = frameMillis;
                referenceWallMillis = now;
                waitMillis = 0;
            }
        }
        if (waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return pushBuffer(buf);
    }
}
