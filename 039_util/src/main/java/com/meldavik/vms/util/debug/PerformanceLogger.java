package com.meldavik.vms.util.debug;

import com.google.common.base.Stopwatch;
import com.meldavik.vms.util.Resource;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Times a block: closing the returned Resource reports how long the block took, through the
 * given log method, when that reaches thresholdMs. For example
 * try (Resource log = PerformanceLogger.log("Get Next Volume", LOG::debug, 50)) { ... }
 */
public class PerformanceLogger {

    private PerformanceLogger() {
    }

    public static Resource log(String name, Consumer<String> log, long thresholdMs) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        return () -> {
            long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            // Faster blocks are not reported, so only the slow ones reach the log.
            if (elapsedMs >= thresholdMs) {
                log.accept(String.format("%s took %d ms", name, elapsedMs));
            }
        };
    }
}
