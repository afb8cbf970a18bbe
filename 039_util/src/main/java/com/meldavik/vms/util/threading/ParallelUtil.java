package com.meldavik.vms.util.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ParallelUtil.class);

    private ParallelUtil() {
    }

    /**
     * Queues each element on a fixed pool and returns it already shut down; await termination on
     * it to know when all are done. What the consumer throws for one element is logged.
     */
    public static <T> ExecutorService doForEachParallel(Stream<? extends T> stuff, ConsumerWithCatch<T> consumer,
            int numThreads) {
        LOG.debug("Doing something for some stuff with {} threads", numThreads);
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        // The whole stream is consumed here, while the tasks themselves run asynchronously.
        stuff.forEach(thing -> executor.execute(() -> consumer.accept(thing)));
        executor.shutdown();
        return executor;
    }
    
    /**
     * Runs a single task on a new thread; the returned future completes when the task ends.
     */
    public static Future<?> doAsynchronous(RunnableWithCatch run) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(run);
        executor.shutdown();
        return future;
    }

}
