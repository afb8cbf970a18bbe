package com.meldavik.vms.licensing;

import com.google.common.base.MoreObjects;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A stored licence feature seen through {@link Feature}. The values are read from the row when the
 * view is made; the device counts are read from the store only when first asked for. Setters
 * change this view, not the stored row.
 */
class LicensingFeatureImpl implements Feature {
  private final String id;
  private final Integer count;
  private final Instant installation;
  private final Instant expiration;
  private final String featureName;
  private final String version;
  private final boolean noTampering;
  private int usedCount;
  private Supplier<Map<String, Integer>> deviceToCount;

  LicensingFeatureImpl(LicenseFeatureInfo feature, String featureName, boolean noTampering,
                       Supplier<Map<String, Integer>> deviceToCount) {
    this.id = feature.getId();
    this.count = feature.getCount().orElse(null);
    // A feature is installed when its licence is.
    this.installation = feature.getParent() == null || feature.getParent().getInstallation() == null ? null
        : DateTimeUtil.toJava8Instant(feature.getParent().getInstallation());
    this.expiration = feature.getExpiration().map(DateTimeUtil::toJava8Instant).orElse(null);
    this.featureName = featureName;
    this.version = feature.getVersion();
    this.noTampering = noTampering;
    this.usedCount = feature.getUsed() == null ? 0 : feature.getUsed();
    this.deviceToCount = deviceToCount;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public Optional<Integer> getCount() {
    return Optional.ofNullable(count);
  }

  @Override
  public Instant getInstallationTime() {
    return installation;
  }

  @Override
  public Optional<Instant> getExpirationTime() {
    return Optional.ofNullable(expiration);
  }

  @Override
  public String getFeatureName() {
    return featureName;
  }

  @Override
  public int getUsedCount() {
    return usedCount;
  }

  @Override
  public Feature setUsedCount(int usedCount) {
    this.usedCount = usedCount;
    return this;
  }

  @Override
  public Map<String, Integer> getDeviceToCount() {
    return new HashMap<>(deviceToCount.get());
  }

  @Override
  public Feature setDeviceToCount(Map<String, Integer> deviceToCount) {
    Map<String, Integer> copy = new HashMap<>(deviceToCount);
    this.deviceToCount = () -> copy;
    return this;
  }

  @Override
  public boolean isNoTampering() {
    return noTampering;
  }

  @Override
  public Optional<String> getVersion() {
    return Optional.ofNullable(version);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(LicensingFeatureImpl.class)
        .add("id", id)
        .add("count", count)
        .add("expiration", expiration)
        .add("featureName", featureName)
        .add("usedCount", usedCount)
        .add("noTampering", noTampering)
        .add("version", version)
        .omitNullValues().toString();
  }
}
