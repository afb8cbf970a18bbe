package com.meldavik.stargate.media.pipeline.util;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes buffers on unchanged while measuring the bit rate over windows of ten seconds; at the end
 * of each window the rate becomes the one reported and goes to the subscribers.
 */
public class BitrateTracker extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(BitrateTracker.class);
    private static final long WINDOW_MILLIS = 10_000;
    private static final int BITS_IN_BYTE = 8;
    private static final double MILLIS_IN_SECOND = 1000.0;

    private final List<Consumer<Double>> subscribers = new CopyOnWriteArrayList<>();

    private long windowStart = System.currentTimeMillis();
    private long windowBytes = 0;
    private volatile double bitRate = 0.0;

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        Double completed = null;
        synchronized (this) {
            windowBytes += buf.getBufferForRead().readableBytes();
            long now = System.currentTimeMillis();
            long elapsed = now - windowStart;
            if (elapsed >= WINDOW_MILLIS) {
                bitRate = windowBytes * BITS_IN_BYTE * MILLIS_IN_SECOND / elapsed;
                completed = bitRate;
                windowBytes = 0;
                windowStart = now;
            }
        }
        if (completed != null) {
            for (Consumer<Double> subscriber : subscribers) {
                try {
                    subscriber.accept(completed);
                } catch (RuntimeException e) {
                    LOG.warn("Bitrate subscriber failed", e);
                }
            }
        }
        return pushBuffer(buf);
    }

    /**
     * @return the bit rate (bits per second) of the last complete window, 0 before the first
     */
    public double getBitRate() {
        return bitRate;
    }

    /**
     * Starts measuring again, forgetting the rate measured so far.
     */
    public synchronized void reset() {
        windowBytes = 0;
        windowStart = System.currentTimeMillis();
        bitRate = 0.0;
    }

    /**
     * The consumer gets the bit rate of every window completed from now on.
     */
    public void subscribeToBitrateUpdates(Consumer<Double> subscriber) {
        subscribers.add(subscriber);
    }
}
