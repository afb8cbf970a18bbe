package com.meldavik.vms.util.threading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.util.concurrent.Service;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The RTSP keep-alives stop after three failures in a row: only consecutive errors count, a good
 * iteration resets the count.
 */
class PeriodicExecutorErrorsTest {

    /** Fails on the iterations marked 'x' in the pattern, succeeds on '.', then keeps failing. */
    private static final class Task extends PeriodicExecutor {
        private final String pattern;
        final AtomicInteger runs = new AtomicInteger();

        Task(String pattern) {
            super(1, TimeUnit.MILLISECONDS);
            this.pattern = pattern;
            stopAfterConsecutiveErrors(3);
        }

        @Override
        protected void onInterval() {
            int i = runs.getAndIncrement();
            if (i >= pattern.length() || pattern.charAt(i) == 'x') {
                reportError();
            }
        }
    }

    @Test
    void stopsOnlyAfterThreeErrorsInARow() throws Exception {
        Task task = new Task("xx.xx.");
        task.startAsync();
        task.awaitTerminated(5, TimeUnit.SECONDS);

        assertEquals(Service.State.TERMINATED, task.state());
        // six patterned runs, then three failures in a row
        assertEquals(9, task.runs.get());
    }
}
