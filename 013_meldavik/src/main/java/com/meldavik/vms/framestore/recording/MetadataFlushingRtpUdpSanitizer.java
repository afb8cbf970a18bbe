package com.meldavik.vms.framestore.recording;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.RtpUdpSanitizer;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sanitizer that flushes buffers stuck in the reorder queue, as a sparse
 * metadata stream may not push them out.
 *
 * Every 5 seconds, buffers whose time reference is older than 1 second are
 * pushed on.
 *
 */
public class MetadataFlushingRtpUdpSanitizer extends RtpUdpSanitizer {

    private static final Logger LOG = LoggerFactory.getLogger(MetadataFlushingRtpUdpSanitizer.class);

    /**
     * One shared thread serves every instance, so a slow flush delays the flushes of all the
     * others.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    private Future<?> flushFuture;

    public MetadataFlushingRtpUdpSanitizer() {
        // Two limits are passed to the superclass; their meaning is defined there.
        super(20, 1000);
    }

    public void start() {
        flushFuture = executor.scheduleWithFixedDelay(() -> flush(), 5, 5, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        if (flushFuture != null) {
            // cancel(false) lets a running flush finish; the lock below then keeps super.stop from
            // overlapping it.
            flushFuture.cancel(false);
        }
        synchronized (this) {
            super.stop();
        }
    }

    @Override
    public synchronized boolean writeBuffer(WrappedBuffer buf) {
        return super.writeBuffer(buf);
    }

    private synchronized void flush() {
        // flush buffers older than 1 second
        DateTime maxFlushTime = DateTime.now().minusSeconds(1);

        while (!this.reorderQueue.isEmpty()
                && this.reorderQueue.peek().getTimeReferenceOpt().get().isBefore(maxFlushTime)) {
            LOG.debug("Flushing buffer that got stuck in reorder buffer due to sparse metadata stream");
            this.pushBuffer(this.reorderQueue.poll());
        }
    }
}
