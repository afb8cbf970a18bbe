/*
 * Describes when something is active, with an optional start and end instant and an optional set
 * of time ranges. Any of the three may be null, and the getters expose that as an empty Optional
 * instead of returning null. equals and hashCode compare all three fields with null-aware checks,
 * so the class works as a value type, as long as the time-range set is not changed after the
 * object is used as a key.
 */
package com.meldavik.vms.rulesMatcher;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;

public class SimpleTimeTable {
  private Instant startActive;
  private Instant endActive;
  /**
   * Stored as passed, so the hash follows later changes to this set and the hashCode of its
   * elements.
   */
  private Set<SimpleTimeRange> timeRanges;

  public SimpleTimeTable(Instant startActive, Instant endActive, Set<SimpleTimeRange> timeRanges) {
    this.startActive = startActive;
    this.endActive = endActive;
    this.timeRanges = timeRanges;
  }

  public Optional<Instant> getStartActive() {
    return Optional.ofNullable(startActive);
  }

  public Optional<Instant> getEndActive() {
    return Optional.ofNullable(endActive);
  }

  public Optional<Set<SimpleTimeRange>> getTimeRanges() {
    return Optional.ofNullable(timeRanges);
  }

  @Override
  public int hashCode() {
    // With all three fields null the result is 31*(31*(31*1+0)+0)+0 = 29791.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((endActive == null) ? 0 : endActive.hashCode());
    result = prime * result + ((startActive == null) ? 0 : startActive.hashCode());
    result = prime * result + ((timeRanges == null) ? 0 : timeRanges.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // A class comparison, so a subclass instance never equals an instance of this class.
    if (getClass() != obj.getClass())
      return false;
    SimpleTimeTable other = (SimpleTimeTable) obj;
    if (endActive == null) {
      if (other.endActive != null)
        return false;
    } else if (!endActive.equals(other.endActive))
      return false;
    if (startActive == null) {
      if (other.startActive != null)
        return false;
    } else if (!startActive.equals(other.startActive))
      return false;
    if (timeRanges == null) {
      if (other.timeRanges != null)
        return false;
    } else if (!timeRanges.equals(other.timeRanges))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "SimpleTimeTable [startActive=" + startActive + ", endActive=" + endActive
        + ", timeRanges=" + timeRanges + "]";
  }

}
