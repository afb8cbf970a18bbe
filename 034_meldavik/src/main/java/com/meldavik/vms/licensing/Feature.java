package com.meldavik.vms.licensing;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

/**
 * One installed licence feature as the licensing code reads it: an optional count (none means
 * unlimited), install and expiry times, and the count each device draws from it.
 */
interface Feature {

  String getId();

  /**
   * Empty when the feature carries no count.
   */
  Optional<Integer> getCount();

  Instant getInstallationTime();

  Optional<Instant> getExpirationTime();

  String getFeatureName();

  int getUsedCount();

  Feature setUsedCount(int usedCount);

  /**
   * Maps device id to the count that device consumes from this feature.
   */
  Map<String, Integer> getDeviceToCount();

  Feature setDeviceToCount(Map<String, Integer> deviceToCount);

  /**
   * False when the stored checksum no longer matches the feature's fields.
   */
  boolean isNoTampering();

  Optional<String> getVersion();
}
