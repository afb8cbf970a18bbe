package com.meldavik.vms.util;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import org.joda.time.Chronology;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.ReadableInstant;
import org.joda.time.chrono.ISOChronology;

/**
 * This is an immutable instant that implements the interface
 * {@link ReadableInstant}, backed by a {@link System#nanoTime()} value.
 * 
 * This implements comparison by using the value from the more stable
 * {@link System#nanoTime()} value as opposed to trying to compare the
 * traditional wall clock time.
 * 
 * The getMillis will return a value calculated by subtracting the time elapsed
 * since this instant, measured using {@link System#nanoTime()}, from
 * {@link System#currentTimeMillis()} to make things a bit more tolerant of
 * weird things like reseting the system clock and such
 */
public class MonotonicInstant implements ReadableInstant {

  /**
   * A System.nanoTime reading. It has an arbitrary origin, so it only means something inside this
   * JVM.
   */
  private final long nanos;

  private MonotonicInstant(long nanos) {
    this.nanos = nanos;
  }

  @Override
  public int compareTo(ReadableInstant other) {

    if (other instanceof MonotonicInstant) {
      return Long.compare(this.nanos, ((MonotonicInstant) other).nanos);
    }
    // For other instant types the wall-clock estimate from getMillis is compared. It is recomputed
    // on every call.
    return Long.compare(getMillis(), other.getMillis());
  }

  @Override
  public long getMillis() {
    long nowNanos =  System.nanoTime();
    long nowMillis = System.currentTimeMillis();
    // Recomputed per call, so it follows wall-clock changes. For example, made 2,000,000,000 ns
    // ago with currentTimeMillis at 1,000,005,000, this gives 1,000,003,000.
    return nowMillis - TimeUnit.NANOSECONDS.toMillis(nowNanos - nanos);
  }

  @Override
  public Chronology getChronology() {
    return ISOChronology.getInstanceUTC();
  }

  @Override
  public DateTimeZone getZone() {
    return DateTimeZone.UTC;
  }

  @Override
  public int get(DateTimeFieldType type) {
    return type.getField(getChronology()).get(getMillis());
  }

  @Override
  public boolean isSupported(DateTimeFieldType field) {
    return field.isSupported(getChronology());
  }

  @Override
  public Instant toInstant() {
    return new Instant(getMillis());
  }

  @Override
  public boolean isEqual(ReadableInstant instant) {
    return compareTo(instant) == 0;
  }

  @Override
  public boolean isAfter(ReadableInstant instant) {
    return compareTo(instant) > 0;
  }

  @Override
  public boolean isBefore(ReadableInstant instant) {
    return compareTo(instant) < 0;
  }

  public MonotonicInstant plus(Duration duration) {
    return new MonotonicInstant(nanos + TimeUnit.MILLISECONDS.toNanos(duration.getMillis()));
  }
  
  /**
   * duration is in milliseconds.
   */
  public MonotonicInstant plus(long duration) {
    return new MonotonicInstant(nanos + TimeUnit.MILLISECONDS.toNanos(duration));
  }
  
  public MonotonicInstant minus(Duration duration) {
    return new MonotonicInstant(nanos - TimeUnit.MILLISECONDS.toNanos(duration.getMillis()));
  }

  public MonotonicInstant minus(long duration) {
    return new MonotonicInstant(nanos - TimeUnit.MILLISECONDS.toNanos(duration));
  }

  public Duration since(MonotonicInstant then) {
    // Truncated to whole millis. It is negative when then is later; Timer.remaining relies on
    // this.
    return Duration.millis(TimeUnit.NANOSECONDS.toMillis(nanos - then.nanos));
  }

  /**
   * @param then last time compared to this one.
   * @return difference in nanos between them
   */
  public long nanosSince(MonotonicInstant then) {
    return nanos - then.nanos;
  }

  public static MonotonicInstant now() {
    return new MonotonicInstant(System.nanoTime());
  }

  @Override
  public String toString() {
    // Locale-grouped raw nanos, for example "1,234,567", not a wall time.
    return NumberFormat.getIntegerInstance().format(nanos);
  }

  public static MonotonicInstant fromInstant(Instant then) {
    long nowNanos =  System.nanoTime();
    long nowMsecs = System.currentTimeMillis();
    // Steps back from the current nanoTime by the wall-clock age of then, inverting getMillis.
    return new MonotonicInstant(nowNanos - TimeUnit.MILLISECONDS.toNanos(nowMsecs - then.getMillis()));
  }

}
