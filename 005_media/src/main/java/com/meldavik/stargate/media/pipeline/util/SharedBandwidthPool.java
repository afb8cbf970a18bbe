package com.meldavik.stargate.media.pipeline.util;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.Resource;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The outgoing bandwidth of the server, shared by three kinds of users:
 * <ul>
 * <li>live streams check out their bit rate ({@link #checkOut}) and are refused when it does not
 * fit;</li>
 * <li>a reserved rate ({@link #setReservedBitsPerSecond}) is kept for copying recordings, which go
 * through {@link #getReservedThrottledOutputStream};</li>
 * <li>playback streams take what is left, split evenly between them, but never less than the
 * minimum playback rate, through {@link #getOpportunisticBandwidthConsumerLimiter()}.</li>
 * </ul>
 * Live check-outs may not eat into the minimum playback rate or the reserve.
 */
public class SharedBandwidthPool {
    private static final Logger LOG = LoggerFactory.getLogger(SharedBandwidthPool.class);
    private static final int BITS_IN_BYTE = 8;

    /**
     * Thrown when a live stream's bit rate does not fit in what is left.
     */
    public static class BandwidthLimitExceededException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public BandwidthLimitExceededException(String message) {
            super(message);
        }
    }

    private long maxBitsPerSecond;
    private long minPlaybackBitsPerSecond;
    private long reservedBitsPerSecond = 0;
    private long checkedOutBitsPerSecond = 0;
    private int opportunisticConsumers = 0;

    public SharedBandwidthPool(long maxBitsPerSecond, long minPlaybackBitsPerSecond) {
        setThroughput(maxBitsPerSecond, minPlaybackBitsPerSecond);
    }

    public synchronized void setThroughput(long maxBitsPerSecond, long minPlaybackBitsPerSecond) {
        this.maxBitsPerSecond = maxBitsPerSecond;
        this.minPlaybackBitsPerSecond = minPlaybackBitsPerSecond;
        LOG.info("Bandwidth pool of {} bps, at least {} bps for playback", maxBitsPerSecond, minPlaybackBitsPerSecond);
    }

    public synchronized void setReservedBitsPerSecond(long reservedBitsPerSecond) {
        this.reservedBitsPerSecond = Math.max(0, reservedBitsPerSecond);
    }

    /**
     * Takes the bit rate of a live stream out of the pool until the returned resource is closed.
     *
     * @throws BandwidthLimitExceededException when it does not fit
     */
    public synchronized Resource checkOut(long bitsPerSecond) {
        long available = maxBitsPerSecond - minPlaybackBitsPerSecond - reservedBitsPerSecond - checkedOutBitsPerSecond;
        if (bitsPerSecond > available) {
            throw new BandwidthLimitExceededException(String.format(
                    "A stream of %d bps does not fit, %d bps are left", bitsPerSecond, Math.max(0, available)));
        }
        checkedOutBitsPerSecond += bitsPerSecond;
        LOG.debug("Checked out {} bps, {} bps checked out in all", bitsPerSecond, checkedOutBitsPerSecond);
        AtomicBoolean returned = new AtomicBoolean(false);
        return () -> {
            if (!returned.getAndSet(true)) {
                release(bitsPerSecond);
            }
        };
    }

    private synchronized void release(long bitsPerSecond) {
        checkedOutBitsPerSecond -= bitsPerSecond;
        LOG.debug("Returned {} bps, {} bps checked out in all", bitsPerSecond, checkedOutBitsPerSecond);
    }

    /**
     * The rate one playback stream may use now.
     */
    private synchronized long opportunisticShare() {
        long left = Math.max(maxBitsPerSecond - reservedBitsPerSecond - checkedOutBitsPerSecond, minPlaybackBitsPerSecond);
        return left / Math.max(1, opportunisticConsumers);
    }

    private synchronized void addOpportunisticConsumer(int delta) {
        opportunisticConsumers += delta;
    }

    private synchronized long reserved() {
        return reservedBitsPerSecond;
    }

    /**
     * A stage that holds each buffer back as long as the playback share of the bandwidth asks;
     * it counts as a playback stream while started.
     */
    public Transform getOpportunisticBandwidthConsumerLimiter() {
        return new AbstractTransform() {
            private final Pacer pacer = new Pacer();
            private boolean counted = false;

            @Override
            public synchronized void start() {
                super.start();
                if (!counted) {
                    counted = true;
                    addOpportunisticConsumer(1);
                }
            }

            @Override
            public synchronized void stop() {
                super.stop();
                if (counted) {
                    counted = false;
                    addOpportunisticConsumer(-1);
                }
            }

            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                try {
                    pacer.pace((long) buf.getBufferForRead().readableBytes() * BITS_IN_BYTE, opportunisticShare());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                return pushBuffer(buf);
            }
        };
    }

    /**
     * Wraps the stream so that writing through it goes no faster than the reserved rate (unlimited
     * while nothing is reserved), in pieces of the given size.
     */
    public OutputStream getReservedThrottledOutputStream(OutputStream out, int chunkBytes) {
        return new FilterOutputStream(out) {
            private final Pacer pacer = new Pacer();

            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                int done = 0;
                while (done < length) {
                    int piece = Math.min(chunkBytes, length - done);
                    try {
                        pacer.pace((long) piece * BITS_IN_BYTE, reserved());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Interrupted while throttled");
                    }
                    out.write(bytes, offset + done, piece);
                    done += piece;
                }
            }
        };
    }

    /**
     * Spaces out sends so they average the given rate: each send moves the earliest time of the
     * next one by its duration at that rate. Idle time is not saved up beyond one second.
     */
    private static final class Pacer {
        private static final long MAX_CREDIT_NANOS = 1_000_000_000L;
        private long nextFreeNanos = System.nanoTime();

        void pace(long bits, long bitsPerSecond) throws InterruptedException {
            if (bitsPerSecond <= 0) {
                return;
            }
            long now = System.nanoTime();
            long wait;
            synchronized (this) {
                nextFreeNanos = Math.max(nextFreeNanos, now - MAX_CREDIT_NANOS);
                wait = nextFreeNanos - now;
                nextFreeNanos += bits * 1_000_000_000L / bitsPerSecond;
            }
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }
}
