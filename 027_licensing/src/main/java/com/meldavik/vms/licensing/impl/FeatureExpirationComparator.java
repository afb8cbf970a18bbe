/*
 * Orders features by expiration, comparing only the UTC calendar date. Features with a date sort
 * before features with none, and two features without a date compare equal. Dates are compared by
 * year and then by day of year, which matches calendar order. Two instants ten hours apart on the
 * same UTC day compare as 0.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.Feature;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.util.Comparator;

public class FeatureExpirationComparator implements Comparator<Feature> {

  @Override
  public int compare(Feature left, Feature right) {
    Instant leftInstant = left.getExpirationTime().orElse(null);
    Instant rightInstant = right.getExpirationTime().orElse(null);
    // The time of day is dropped here, so only the UTC date affects the result.
    LocalDate leftExpiration = leftInstant == null ? null : LocalDate.from(leftInstant.atOffset(ZoneOffset.UTC));
    LocalDate rightExpiration = rightInstant == null ? null : LocalDate.from(rightInstant.atOffset(ZoneOffset.UTC));
    if (leftExpiration != null && rightExpiration == null) {
      return -1;
    } else if (leftExpiration == null && rightExpiration != null) {
      return 1;
    } else if (leftExpiration == null && rightExpiration == null) {
      return 0;
    } else {
      // Expiration year
      if ((leftExpiration.get(ChronoField.YEAR)) < (rightExpiration.get(ChronoField.YEAR))) {
        return -1;
      } else if ((leftExpiration.get(ChronoField.YEAR)) > (rightExpiration.get(ChronoField.YEAR))) {
        return 1;
      }
      // Expiration day of year
      if ((leftExpiration.get(ChronoField.DAY_OF_YEAR)) < (rightExpiration.get(ChronoField.DAY_OF_YEAR))) {
        return -1;
      } else if ((leftExpiration.get(ChronoField.DAY_OF_YEAR)) > (rightExpiration.get(ChronoField.DAY_OF_YEAR))) {
        return 1;
      }

      return 0;
    }
  }
}
