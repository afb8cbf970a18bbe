package com.meldavik.stargate.media.pipeline;

import java.util.concurrent.TimeUnit;

/**
 * One step of a buffer's trip through a pipeline: which stage handled it, for whom (the thread or
 * service driving the stage), on which thread, and how long the stage held it. Opened around the
 * work in a try-with-resources block and attached to the buffers produced there, so a buffer's
 * diagnostics tell where it spent its time.
 */
public class PipelineDiagnosticFrame implements AutoCloseable {

    private final String context;
    private final String stage;
    private final String thread;
    private final long startNanos;
    private volatile long endNanos = -1;

    public PipelineDiagnosticFrame(Object context, Object stage) {
        this.context = describe(context);
        this.stage = describe(stage);
        this.thread = Thread.currentThread().getName();
        this.startNanos = System.nanoTime();
    }

    private static String describe(Object o) {
        return o == null ? "-" : o.getClass().getSimpleName().isEmpty() ? o.getClass().getName()
                : o.getClass().getSimpleName();
    }

    /**
     * @return how long the frame was open, or has been open so far
     */
    public long getElapsedMillis() {
        long end = endNanos < 0 ? System.nanoTime() : endNanos;
        return TimeUnit.NANOSECONDS.toMillis(end - startNanos);
    }

    public boolean isOpen() {
        return endNanos < 0;
    }

    @Override
    public void close() {
        if (endNanos < 0) {
            endNanos = System.nanoTime();
        }
    }

    @Override
    public String toString() {
        return String.format("%s in %s on %s: %d ms%s", stage, context, thread, getElapsedMillis(),
                isOpen() ? " (open)" : "");
    }
}
