package com.meldavik.vms.rulesMatcher;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.Objects;

/**
 * A weekly range on one day, from and to in local time; a "to" of 00:00 means the end of the day.
 */
public class SimpleTimeRange {
  private final DayOfWeek day;
  private final LocalTime from;
  private final LocalTime to;

  public SimpleTimeRange(DayOfWeek day, LocalTime from, LocalTime to) {
    this.day = day;
    this.from = from;
    this.to = to;
  }

  public DayOfWeek getDay() {
    return day;
  }

  public LocalTime getFrom() {
    return from;
  }

  public LocalTime getTo() {
    return to;
  }

  @Override
  public int hashCode() {
    return Objects.hash(day, from, to);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    SimpleTimeRange other = (SimpleTimeRange) obj;
    return day == other.day && Objects.equals(from, other.from) && Objects.equals(to, other.to);
  }

  @Override
  public String toString() {
    return "SimpleTimeRange [day=" + day + ", from=" + from + ", to=" + to + "]";
  }
}
