/*
 * Fans one stream out to many clients. Each started ReplicatorSource adds itself to a concurrent
 * set, and writeBuffer hands every member its own wrap of the same buffer. Each source queues work
 * on its own single-thread executor with a bounded queue, so a slow client delays only itself.
 * When the replicator is source-paced, a full queue drops the buffer and counts it. Otherwise the
 * writing thread waits for queue space. Stopping the replicator stops every registered client and
 * empties the set.
 */
package com.meldavik.stargate.media.pipeline.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends data from one source to multiple destinations, each of which have access to the same
 * buffers at the same time.
 */
public class Replicator implements Sink {
    private static final Logger LOG = LoggerFactory.getLogger(Replicator.class);
    private static final int DEFAULT_QUEUE_SIZE = 50;

    /**
     * A concurrent set lets clients join or leave while writeBuffer or stop is iterating over it.
     */
    private final Set<Sink> replicatedClients = Collections.newSetFromMap(new ConcurrentHashMap<Sink, Boolean>());
    private final boolean sourcePaced;
    /**
     * Read when each source is built, so setQueueSize affects only sources created afterwards.
     * ArrayBlockingQueue rejects a capacity below 1.
     */
    private int queueSize = DEFAULT_QUEUE_SIZE;
    private Optional<String> name = Optional.empty();

    public Replicator(boolean sourcePaced) {
        this.sourcePaced = sourcePaced;
    }

    public Replicator() {
        this.sourcePaced = true;
    }

    /**
     * A source-paced replicator whose client threads are named after the given name.
     */
    public Replicator(String name) {
        this.sourcePaced = true;
        this.name = Optional.of(name);
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getClientCount() {
        return replicatedClients.size();
    }
    public boolean hasClients() {
        return !replicatedClients.isEmpty();
    }

    public Source createSource() {
        return new ReplicatorSource(false);
    }

    public Source createSource(boolean awaitOnStop) {
        return new ReplicatorSource(awaitOnStop);
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        for (Sink sink : replicatedClients) {
            // The results from the clients are ignored, so this method returns true even when a
            // client drops the buffer.
            sink.writeBuffer(WrappedBuffer.wrap(buf));
        }
        return true;
    }

    /**
     * Replaces discarding policy to block in the queue
     */
    private static class BlockingPolicy implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // After shutdown, a rejected task is simply dropped.
            if (!executor.isShutdown()) {
                try {
                    LOG.debug("Re-adding rejected task to queue");
                    // put blocks the writing thread until the worker frees a slot. If that wait is
                    // interrupted, the flag is restored and the task is lost.
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
    
    public class ReplicatorSource extends AbstractTransform {
        /**
         * Thread names get a random suffix from 0 to 9999, for example "replicator-4821". Two
         * sources can draw the same suffix.
         */
        private static final int MAX_RAND_THREAD_ID = 10000;
        final ThreadPoolExecutor executor;

        private boolean awaitOnStop;
        private String name;
        private final AtomicInteger droppedBuffers = new AtomicInteger();

        ReplicatorSource(boolean awaitOnStop) {
            super();
            this.awaitOnStop = awaitOnStop;

            // With the default capacity of 50, a client can fall 50 buffers behind its single
            // running task before the queue is full.
            BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(queueSize);

            if (sourcePaced) {
                // Use the default ThreadPoolExecutor behavior which throws an exception if the queue
                // full. That exception gets handled below because we want to discard packets if the
                // downstream is not keeping up.
                executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, queue);
            } else {
                // Block the source until buffer space is available.
                executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, queue, new BlockingPolicy());
            }

            name = String.format("%s-%d", Replicator.this.name.orElse("replicator"),
                    ThreadLocalRandom.current().nextInt(MAX_RAND_THREAD_ID));

            // An exception that escapes the worker stops this client while the executor is live.
            // After shutdown, the exception is only logged at debug level.
            executor.setThreadFactory(new ThreadFactoryBuilder().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    if (!executor.isShutdown()) {
                        LOG.error(String.format("Caught pipeline exception on %s", name), ex);
                        ReplicatorSource.this.stop();
                    } else {
                        LOG.debug(String.format("Caught pipeline exception on %s after executor shut down", name), ex);
                    }
                }
            }).setNameFormat(name).build());
        }

        /**
         * @return the buffers dropped because this client's queue was full since the last call
         */
        public int getAndResetDroppedBufferCount() {
            // Reading and zeroing happen as one atomic step, so no drop is counted twice or lost
            // between calls.
            return droppedBuffers.getAndSet(0);
        }

        @Override
        public void start() {
            LOG.debug("Starting replicated client source {}", name);
            super.start();
            // The source joins the set only after super.start, so it receives buffers once it is
            // started.
            replicatedClients.add(this);
        }

        @Override
        public void stop() {
            LOG.debug("Stopping replicated client source {}", name);
            super.stop();
            // Leaving the set stops new submissions. shutdown still lets already queued writes
            // run, and awaitOnStop waits up to one minute for them.
            replicatedClients.remove(this);

            executor.shutdown();
            if (awaitOnStop) {
                try {
                    executor.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            LOG.debug("Replicated client source {} stopped", name);
        }

        @Override
        public void setFlushing(boolean flushing) {
            super.setFlushing(flushing);
            executor.purge();
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            try {
                LOG.trace("Adding new task for {} (completed = {}, queued = {})", name, executor.getCompletedTaskCount(), executor.getQueue().size());
                // While the worker is busy, the task waits in the queue. When the queue is full,
                // the default policy throws and the buffer is dropped below, while BlockingPolicy
                // instead makes this call wait.
                executor.execute(new ReplicatorWriteAction(buf));
                return true;
            } catch (RejectedExecutionException ex) {
                LOG.debug("{} Dropping a packet: buffers are full!", name);
                droppedBuffers.incrementAndGet();
                return false;
            }
        }

        class ReplicatorWriteAction implements Runnable {
            private final WrappedBuffer buf;

            ReplicatorWriteAction(WrappedBuffer buf) {
                this.buf = buf;
            }

            @Override
            public void run() {
                try {
                    // Runs on this client's worker thread. A PipelineException is logged and stops
                    // only this client, while other exceptions reach the uncaught handler.
                    pushBuffer(buf);
                } catch (PipelineException ex) {
                    ex.log(LOG);
                    stop();
                }
            }
        }
    }

    @Override
    public void stop() {
        // A ReplicatorSource removes itself from the set as it stops, which the concurrent set
        // tolerates during this loop. The clear that follows covers any other kind of sink.
        for (Sink client : replicatedClients) {
            LOG.debug("Stopping replicated client");
            client.stop();
        }
        replicatedClients.clear();
    }
}
