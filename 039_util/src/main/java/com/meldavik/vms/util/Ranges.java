/*
 * Builds Guava ranges whose missing ends come in as empty Optionals, and reads range ends back as
 * Optionals. A missing end leaves the range unbounded on that side, and with both ends missing the
 * result is Range.all(). The open versions leave out the ends given and the closed versions take
 * them in.
 */
package com.meldavik.vms.util;

import com.google.common.collect.Range;

import java.util.Optional;

public class Ranges {

  private Ranges() {}
  
  public static <T extends Comparable<? super T>> Range<T> open(T lower, Optional<T> optUpper) {
    if (optUpper.isPresent()) {
      // Range.open throws when lower is not below upper, for example open(5, Optional.of(5)),
      // because that range would hold nothing.
      return Range.open(lower, optUpper.get());
    }
    return Range.greaterThan(lower);
  }

  public static <T extends Comparable<? super T>> Range<T> closed(T lower, Optional<T> optUpper) {
    if (optUpper.isPresent()) {
      // Equal ends are allowed here, so closed(5, Optional.of(5)) holds only 5; a lower end above
      // the upper throws.
      return Range.closed(lower, optUpper.get());
    }
    return Range.atLeast(lower);
  }

  public static <T extends Comparable<? super T>> Range<T> open(Optional<T> lower, Optional<T> optUpper) {
    if (lower.isPresent()) {
      // The upper end is handled by the overload that takes a plain lower end, so that logic sits
      // in one place.
      return Ranges.open(lower.get(), optUpper);
    } else {
      if (optUpper.isPresent()) {
        return Range.lessThan(optUpper.get());
      } else {
        return Range.all();
      }
    }
  }

  public static <T extends Comparable<? super T>> Range<T> closed(Optional<T> lower, Optional<T> optUpper) {
    if (lower.isPresent()) {
      return Ranges.closed(lower.get(), optUpper);
    } else {
      if (optUpper.isPresent()) {
        return Range.atMost(optUpper.get());
      } else {
        return Range.all();
      }
    }
  }

  /**
   * The lower end of the range, or empty when it has none (as in Range.atMost).
   */
  public static <T extends Comparable<? super T>> Optional<T> lowerEndpointIfPresent(Range<T> range) {
    return range.hasLowerBound() ? Optional.of(range.lowerEndpoint()) : Optional.empty();
  }

  /**
   * The upper end of the range, or empty when it has none (as in Range.atLeast).
   */
  public static <T extends Comparable<? super T>> Optional<T> upperEndpointIfPresent(Range<T> range) {
    return range.hasUpperBound() ? Optional.of(range.upperEndpoint()) : Optional.empty();
  }

}
