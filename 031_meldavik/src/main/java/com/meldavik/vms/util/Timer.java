package com.meldavik.vms.util;

import com.meldavik.vms.util.debug.AutoScale;

import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

/**
 * This timer is an instant in the future which is used to measure the time
 * remaining until reaching that instant.  The methods {@code expire} and {@code reset}
 * are used to modify the instant in time.  This is not thread safe.
 */
public class Timer {

    private Duration duration;

    /**
     * This is the deadline. duration is the length that reset() and resetIfExpired() add to the
     * current time.
     */
    private MonotonicInstant expire;

    public Timer(final Duration duration, final MonotonicInstant expire) {
        this.duration = duration;
        this.expire = expire;
    }

    public boolean hasExpired() {
        // The comparison is strict: at the exact deadline the timer has not expired yet.
        return expire.isBefore(MonotonicInstant.now());
    }

    public void reset() {
        this.expire = MonotonicInstant.now().plus(duration);
    }

    public boolean resetIfExpired() {
        MonotonicInstant now = MonotonicInstant.now();
        if (expire.isBefore(now)) {
            // The new deadline counts from now, not from the old deadline, so missed periods are
            // not caught up.
            this.expire = now.plus(duration);
            return true;
        }

        return false;
    }

    public Duration remaining() {
        return expire.since(MonotonicInstant.now());
    }

    public long waitMillis() {
        // Never below 1, even once the deadline has passed, so a caller never waits 0 or a
        // negative amount.
        return Math.max(1, remaining().getMillis());
    }

    public Duration elapsed() {
        return duration.minus(remaining());
    }

    public static Timer createExpired(final int time, final TimeUnit unit) {
        // The deadline is the creation time, so the timer reads as expired as soon as the clock
        // moves past it.
        return new Timer(Duration.millis(unit.toMillis(time)), MonotonicInstant.now());
    }

    public static Timer createStarted(final int time, final TimeUnit unit) {
        return createStarted(Duration.millis(unit.toMillis(time)));
    }

    public static Timer createStarted(final Duration duration) {
        return new Timer(duration, MonotonicInstant.now().plus(duration));
    }

    public void expire() {
        expire = MonotonicInstant.now();
    }

    @Override
    public String toString() {
        return AutoScale.duration(elapsed());
    }
}
