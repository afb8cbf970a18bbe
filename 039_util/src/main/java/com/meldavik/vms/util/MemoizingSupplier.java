/*
 * Caches the value of a delegate and calls it again only after a fixed interval has passed, timed
 * with MonotonicInstant so that changes to the wall clock do not shift refreshes. The constructor
 * invalidates at once, so the first get always calls the delegate. invalidate makes the next get
 * reload.
 */
package com.meldavik.vms.util;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.joda.time.Duration;

public class MemoizingSupplier<T> implements Supplier<T> {

  private T ref;
  private Callable<T> delegate;
  private Duration refreshInterval;
  private MonotonicInstant nextRefreshTime;

  public MemoizingSupplier(Supplier<T> delegate, int interval, TimeUnit unit) {
    this((Callable<T>) delegate::get, interval, unit);
  }

  private MemoizingSupplier(Callable<T> delegate, int interval, TimeUnit unit) {
    Preconditions.checkArgument(interval > 0, "Interval must be positive");
    this.delegate = Preconditions.checkNotNull(delegate, "Delegate must be provided");
    // The period is kept in milliseconds, for example 5 SECONDS becomes 5000 ms.
    this.refreshInterval = Duration.millis(unit.toMillis(interval));
    invalidate();
  }

  @Override
  public synchronized T get() {

    if (isTimeToRefresh()) {
      // If the delegate throws, ref and nextRefreshTime stay as they were, so the next get tries
      // again.
      try {
        ref = delegate.call();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      // The interval is counted from when the call returns, so a slow delegate does not eat into
      // it.
      nextRefreshTime = MonotonicInstant.now().plus(refreshInterval);
    }
    return ref;

  }

  public synchronized void invalidate() {
    // An end one interval in the past is already before now, so the next get refreshes.
    nextRefreshTime = MonotonicInstant.now().minus(refreshInterval);
  }

  private boolean isTimeToRefresh() {
    return nextRefreshTime.isBefore(MonotonicInstant.now());
  }

  public static <T> MemoizingSupplier<T> fromCallable(Callable<T> supplier, int time, TimeUnit unit) {
    return new MemoizingSupplier<>(supplier, time, unit);
  }

}
