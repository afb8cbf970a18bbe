package com.meldavik.vms.util.tasks;

import com.meldavik.vms.util.threading.ThreadUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A scheduled thread pool whose threads are named after it ("name-0", "name-1" ...) and which can
 * run {@link AbstractTask}s so that they can cancel, reschedule or run themselves early. Cancelled
 * runs leave the queue at once.
 */
public class TaskScheduler extends ScheduledThreadPoolExecutor {

    public TaskScheduler(int threads, String name) {
        super(threads, ThreadUtils.newNamingThreadFactory(name + "-%d"));
        setRemoveOnCancelPolicy(true);
    }

    /**
     * Runs the task every period, the first time after initialDelay. When the task reschedules
     * itself, the same rate starts again after the delay it asks for, in the same unit. Returns
     * the task.
     */
    public <T extends AbstractTask> T scheduleTaskAtFixedRate(T task, long initialDelay, long period, TimeUnit unit) {
        task.setReschedule(delay -> scheduleAtFixedRate(task, delay, period, unit));
        task.runAfterDelay(Math.toIntExact(initialDelay));
        return task;
    }

    /**
     * Runs the task with the given delay between the end of one run and the start of the next, the
     * first time after initialDelay; otherwise as {@link #scheduleTaskAtFixedRate}.
     */
    public <T extends AbstractTask> T scheduleTaskWithFixedDelay(T task, long initialDelay, long delay, TimeUnit unit) {
        task.setReschedule(firstDelay -> scheduleWithFixedDelay(task, firstDelay, delay, unit));
        task.runAfterDelay(Math.toIntExact(initialDelay));
        return task;
    }
}
