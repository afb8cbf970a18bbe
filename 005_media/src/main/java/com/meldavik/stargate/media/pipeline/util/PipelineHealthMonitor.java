/*
 * Passes each buffer downstream unchanged while recording how many bytes went through and when the
 * last write happened. isHealthy consumes an activity flag that every write sets. A poll after new
 * traffic returns true and restarts the grace period. Later polls stay true until the timeout
 * passes with no writes. isActive reads the write time without touching the flag, and getBitRate
 * averages the bytes over the time since start.
 */
package com.meldavik.stargate.media.pipeline.util;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.MonotonicInstant;

import org.joda.time.Duration;
import org.joda.time.Interval;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineHealthMonitor extends AbstractTransform {
    private static final int BITS_IN_BYTE = 8;
    private static final int MILLIS_IN_SECOND = 1000;
    private static final Logger LOG = LoggerFactory.getLogger(PipelineHealthMonitor.class);

    private final Duration timeout;
    private final String channelName;

    private long bytesWritten = 0;
    private MonotonicInstant startTime = MonotonicInstant.now();

    private boolean healthy = true;
    private MonotonicInstant lastHealthy;
    /**
     * Volatile so that isActive, which reads without locking, sees the latest write time from
     * another thread.
     */
    private volatile MonotonicInstant lastWrite;

    public PipelineHealthMonitor(Duration timeout, String channelName) {
        Preconditions.checkNotNull(timeout);

        this.timeout = timeout;
        this.channelName = channelName;
    }

    @Override
    public void start() {
        super.start();
        // Resets the start time so the bit rate is measured from start rather than from
        // construction.
        startTime = MonotonicInstant.now();
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        bytesWritten += buf.getBufferForRead().readableBytes();
        healthy = true;
        lastWrite = MonotonicInstant.now();
        return pushBuffer(buf);
    }

    public boolean isHealthy() {
        if (healthy) {
            LOG.trace("Pipeline is healthy now");
            healthy = false;
            lastHealthy = MonotonicInstant.now();
            return true;
        }

        // healthy starts true, so the first call takes the branch above and lastHealthy is set
        // before this line is reached.
        boolean nowHealthy = lastHealthy.plus(timeout).isAfter(MonotonicInstant.now());
        LOG.trace("Pipeline {} last confirmed healthy at {}; now healthy? {}", channelName, lastHealthy, nowHealthy);
        return nowHealthy;
    }

    /**
     * Whether data arrived within the timeout; unlike isHealthy this does not consume the
     * activity flag.
     */
    public boolean isActive() {
        MonotonicInstant last = lastWrite;
        return last != null && last.plus(timeout).isAfter(MonotonicInstant.now());
    }

    public double getBitRate() {
        // For example, 125000 bytes over 1000 ms gives 125000 × 8 × 1000 / 1000 = 1,000,000 bits
        // per second. The floor of 1 ms avoids dividing by zero right after start.
        return (bytesWritten * (double) BITS_IN_BYTE * MILLIS_IN_SECOND) / Math.max(new Interval(startTime, MonotonicInstant.now()).toDuration().getMillis(), 1);
    }
}
