/*
 * Caches one value computed from the datastore by a function the caller passes in. It computes the
 * value again at most once per expiry period. When the datastore is unbound or the function
 * returns null, it serves the last good value, which starts as the default.
 */
package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.util.MonotonicInstant;
import com.meldavik.vms.util.osgi.DynamicReference;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatastoreQueryCache<T> {

  private static final Logger LOG = LoggerFactory.getLogger(DatastoreQueryCache.class);

  private final DynamicReference<DataStore> dataStore;
  private final Function<DataStore, T> fn;

  private T value;
  private MonotonicInstant nextRefreshTime;
  private Duration expiry;

  public DatastoreQueryCache(final DynamicReference<DataStore> dataStore, final Function<DataStore, T> fn, final T defaultValue, final long time, final TimeUnit unit) {
    this.dataStore = dataStore;
    this.fn = fn;
    this.value = defaultValue;
    this.expiry = Duration.millis(unit.toMillis(time));
    // Setting the refresh time one period in the past makes the first get query the datastore at
    // once.
    nextRefreshTime = MonotonicInstant.now().minus(expiry);
  }

  public synchronized T get() {
    final MonotonicInstant now = MonotonicInstant.now();

    if (now.isBefore(nextRefreshTime)) {
      return value;
    }

    final Optional<DataStore> dsOpt = dataStore.get();
    if (dsOpt.isPresent()) {
      final T newValue = fn.apply(dsOpt.get());
      // A null result leaves nextRefreshTime unchanged, so the next call tries again instead of
      // waiting a full period.
      if (newValue != null) {
        LOG.trace("Refreshed value as {}", newValue);

        value = newValue;
        nextRefreshTime = now.plus(expiry);
      }
    }

    return value;
  }

  public void invalidate() {
    // Only moves the refresh time back; the old value stays and is served again if the next query
    // returns null.
    nextRefreshTime = MonotonicInstant.now().minus(expiry);
  }
}
