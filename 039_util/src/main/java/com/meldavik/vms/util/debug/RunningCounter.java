package com.meldavik.vms.util.debug;

import com.google.common.base.Preconditions;

import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;

/**
 * Counts how often something happens, as a rate over a sliding window: getCount(HOURS) with a
 * five minute window and 30 increments in the last five minutes gives 360. At most maxSamples
 * times are kept; once more arrive in the window, the rate is taken over the span the kept
 * ones cover, so memory stays bounded however busy it gets.
 */
public class RunningCounter {
    private final long windowMs;
    private final int maxSamples;
    /**
     * Oldest first, so increments that arrive out of time order are still dropped oldest first.
     */
    private final PriorityQueue<Long> samples = new PriorityQueue<>();

    public RunningCounter(Duration window, int maxSamples) {
        Preconditions.checkArgument(window.getMillis() > 0, "window must be positive");
        Preconditions.checkArgument(maxSamples > 0, "maxSamples must be positive");
        this.windowMs = window.getMillis();
        this.maxSamples = maxSamples;
    }

    public synchronized void increment(DateTime time) {
        samples.add(time.getMillis());
        while (samples.size() > maxSamples) {
            samples.poll();
        }
    }

    /**
     * The number of increments per one unit of time, e.g. per hour for TimeUnit.HOURS, at the
     * rate seen over the window ending now.
     */
    public synchronized long getCount(TimeUnit unit) {
        long now = DateTimeUtils.currentTimeMillis();
        while (!samples.isEmpty() && samples.peek() < now - windowMs) {
            samples.poll();
        }
        if (samples.isEmpty()) {
            return 0;
        }
        // A full queue may have dropped increments within the window: its samples stand for the
        // span from the oldest kept one to now.
        long spanMs = samples.size() >= maxSamples ? Math.max(now - samples.peek(), 1) : windowMs;
        return samples.size() * unit.toMillis(1) / spanMs;
    }
}
