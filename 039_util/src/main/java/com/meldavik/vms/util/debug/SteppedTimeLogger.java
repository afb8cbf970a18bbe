package com.meldavik.vms.util.debug;

import com.google.common.base.Stopwatch;
import com.meldavik.vms.util.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Times a block and the steps within it. On close, a block that took thresholdMs or longer is
 * logged at info with its total time and the time at which each checkpoint was reached, e.g.
 * "CollectingTrash on /vol1 took 6200 ms [Prepared to collect trash on /vol1 at 150 ms]";
 * a quicker one only at trace. The message is formatted with String.format only when logged.
 */
public class SteppedTimeLogger implements Resource {
    private final Logger log;
    private final long thresholdMs;
    private final String format;
    private final Object[] args;
    private final Stopwatch stopwatch = Stopwatch.createStarted();
    private final List<String> steps = new ArrayList<>();

    public SteppedTimeLogger(Logger log, long thresholdMs, String format, Object... args) {
        this.log = log;
        this.thresholdMs = thresholdMs;
        this.format = format;
        this.args = args;
    }

    /**
     * Records that the step described by format and args was reached now.
     */
    public synchronized void checkpoint(String format, Object... args) {
        steps.add(String.format(format, args) + " at " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
    }

    @Override
    public synchronized void close() {
        long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        boolean slow = elapsedMs >= thresholdMs;
        if (slow ? log.isInfoEnabled() : log.isTraceEnabled()) {
            String message = String.format(format, args) + " took " + elapsedMs + " ms"
                    + (steps.isEmpty() ? "" : " " + steps);
            if (slow) {
                log.info(message);
            } else {
                log.trace(message);
            }
        }
    }
}
