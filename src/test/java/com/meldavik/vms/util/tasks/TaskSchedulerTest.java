package com.meldavik.vms.util.tasks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TaskSchedulerTest {
    private final TaskScheduler scheduler = new TaskScheduler(2, "TaskSchedulerTest");

    @AfterEach
    void stop() {
        scheduler.shutdownNow();
    }

    /** Counts its runs; on its first run it asks for the next one sooner, as a device task does. */
    static class CountingTask extends AbstractTask {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch twice = new CountDownLatch(2);
        final int firstRescheduleDelay;

        CountingTask(int firstRescheduleDelay) {
            this.firstRescheduleDelay = firstRescheduleDelay;
        }

        @Override
        protected void runTask() {
            if (runs.incrementAndGet() == 1 && firstRescheduleDelay >= 0) {
                rescheduleOwnNextRun(firstRescheduleDelay);
            }
            twice.countDown();
        }
    }

    @Test
    void taskReschedulesItsOwnNextRunInTheScheduleUnit() throws Exception {
        // A one-hour period would never give a second run; the task's reschedule of 20 ms does.
        CountingTask task = scheduler.scheduleTaskAtFixedRate(new CountingTask(20), 0, 3_600_000, TimeUnit.MILLISECONDS);
        assertTrue(task.twice.await(5, TimeUnit.SECONDS));
        // After the second run the hourly rate goes on.
        long deadline = System.currentTimeMillis() + 5_000;
        while (task.getTimeUntilNextRun().getMillis() < 60_000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(task.getTimeUntilNextRun().getMillis() > 60_000);
    }

    @Test
    void runImmediatelyAndCancel() throws Exception {
        CountingTask task = scheduler.scheduleTaskWithFixedDelay(new CountingTask(-1), 3_600_000, 3_600_000, TimeUnit.MILLISECONDS);
        task.runImmediately();
        long deadline = System.currentTimeMillis() + 5_000;
        while (task.runs.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        task.runImmediately();
        assertTrue(task.twice.await(5, TimeUnit.SECONDS));

        task.cancel();
        assertThrows(IllegalStateException.class, task::runImmediately);
        assertTrue(task.waitForCompletion(1, TimeUnit.SECONDS));
    }

    @Test
    void runInterruptedBeforeItStartsIsNotLeftInProgress() throws Exception {
        CountingTask task = new CountingTask(-1);
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, task::runWithCatch);
        assertFalse(task.isInProgress());
        assertTrue(task.waitForCompletion(1, TimeUnit.SECONDS));
    }

    @Test
    void onlyScheduledTasksReschedule() {
        assertThrows(IllegalStateException.class, new CountingTask(-1)::runImmediately);
    }
}
