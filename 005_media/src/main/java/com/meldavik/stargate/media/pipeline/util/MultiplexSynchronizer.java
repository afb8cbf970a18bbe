package com.meldavik.stargate.media.pipeline.util;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interleaves the tracks of one presentation in time order. Each track goes through its own
 * transform from {@link #getSyncTransform()}; the buffers wait there, and the service thread sends
 * on the earliest of the tracks' first buffers (the latest when playing in reverse), so the tracks
 * reach their sinks in step. A track with nothing waiting holds the others back for at most half a
 * second, so a track that ended or sends rarely does not stop the rest. Buffers without a time
 * reference go on at once. While paused, nothing is sent.
 */
public class MultiplexSynchronizer extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(MultiplexSynchronizer.class);
    private static final int QUEUE_CAPACITY = 100;
    private static final long STALL_MILLIS = 500;
    private static final long POLL_MILLIS = 10;

    private final boolean blockWhenFull;
    private final List<SyncTransform> tracks = new CopyOnWriteArrayList<>();
    private final Object signal = new Object();
    private volatile boolean forward = true;
    private volatile boolean paused = false;

    public MultiplexSynchronizer() {
        this(false);
    }

    /**
     * @param blockWhenFull true: a track whose queue is full makes its writer wait (holding back
     *                      the source); false: its queue keeps growing
     */
    public MultiplexSynchronizer(boolean blockWhenFull) {
        this.blockWhenFull = blockWhenFull;
    }

    public Transform getSyncTransform() {
        SyncTransform track = new SyncTransform();
        tracks.add(track);
        return track;
    }

    public void setIsForward(boolean forward) {
        this.forward = forward;
        wake();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        wake();
    }

    private void wake() {
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {
            SyncTransform next = paused ? null : pickNext();
            if (next == null) {
                synchronized (signal) {
                    signal.wait(POLL_MILLIS);
                }
                continue;
            }
            WrappedBuffer buf = next.queue.poll();
            if (buf != null) {
                try {
                    next.send(buf);
                } catch (PipelineException e) {
                    e.log(LOG);
                    next.stop();
                }
            }
        }
    }

    @Override
    protected void triggerShutdown() {
        wake();
    }

    /**
     * The track whose first buffer goes next, or null when a track still worth waiting for has
     * nothing queued.
     */
    private SyncTransform pickNext() {
        SyncTransform best = null;
        long bestTime = 0;
        long now = System.currentTimeMillis();
        for (SyncTransform track : tracks) {
            if (track.stopped) {
                continue;
            }
            WrappedBuffer head = track.queue.peek();
            if (head == null) {
                if (now - track.lastActivity < STALL_MILLIS) {
                    return null;
                }
                continue;
            }
            if (!head.getTimeReferenceOpt().isPresent()) {
                return track;
            }
            long time = head.getTimeReferenceOpt().get().getMillis();
            if (best == null || (forward ? time < bestTime : time > bestTime)) {
                best = track;
                bestTime = time;
            }
        }
        return best;
    }

    private final class SyncTransform extends AbstractTransform {
        private final LinkedBlockingDeque<WrappedBuffer> queue =
                new LinkedBlockingDeque<>(blockWhenFull ? QUEUE_CAPACITY : Integer.MAX_VALUE);
        private volatile long lastActivity = System.currentTimeMillis();
        private volatile boolean stopped = false;

        @Override
        public void start() {
            super.start();
            stopped = false;
            lastActivity = System.currentTimeMillis();
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            if (stopped) {
                return false;
            }
            lastActivity = System.currentTimeMillis();
            try {
                // Waits while full, giving up when the synchronizer is no longer running.
                while (!queue.offer(buf, POLL_MILLIS, TimeUnit.MILLISECONDS)) {
                    if (stopped || !MultiplexSynchronizer.this.isRunning()) {
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            wake();
            return true;
        }

        boolean send(WrappedBuffer buf) {
            lastActivity = System.currentTimeMillis();
            return pushBuffer(buf);
        }

        @Override
        public void setFlushing(boolean flushing) {
            if (flushing) {
                queue.clear();
            }
            super.setFlushing(flushing);
        }

        @Override
        public void stop() {
            stopped = true;
            queue.clear();
            super.stop();
        }
    }
}
