/*
 * Counts down a fixed duration on the monotonic clock. expire holds the instant the period ends,
 * and hasExpired turns true once that instant is strictly in the past. reset and resetIfExpired
 * start a new period from now, while expire and createExpired set the end to now.
 */
package com.meldavik.vms.util;

import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

public class Timer {

  private Duration duration;
  private MonotonicInstant expire;

  public Timer(Duration duration, MonotonicInstant expire) {
    this.duration = duration;
    this.expire = expire;
  }

  public boolean hasExpired() {
    return expire.isBefore(MonotonicInstant.now());
  }

  public void reset() {
    this.expire = MonotonicInstant.now().plus(duration);
  }

  public boolean resetIfExpired() {
    final MonotonicInstant now = MonotonicInstant.now();
    // One reading of now serves both the check and the new end.
    if (expire.isBefore(now)) {
      expire = now.plus(duration);
      return true;
    }
    return false;
  }

  public Duration remaining() {
    return expire.since(MonotonicInstant.now());
  }

  public Duration elapsed() {
    // After the end has passed, remaining is negative, so elapsed grows larger than duration.
    return duration.minus(remaining());
  }

  public static Timer createExpired(int time, TimeUnit unit) {
    return new Timer(Duration.millis(unit.toMillis(time)), MonotonicInstant.now());
  }

  public static Timer createStarted(int time, TimeUnit unit) {
    return createStarted(Duration.millis(unit.toMillis(time)));
  }

  public static Timer createStarted(Duration duration) {
    return new Timer(duration, MonotonicInstant.now().plus(duration));
  }

  public void expire() {
    this.expire = MonotonicInstant.now();
  }

}
