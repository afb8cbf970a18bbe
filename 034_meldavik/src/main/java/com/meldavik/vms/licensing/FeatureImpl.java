/*
 * Mutable holder for one license feature: id, optional count, expiration and version, installation
 * time, used count, per-device counts and a no-tampering flag. Both constructors copy the device
 * map, and getDeviceToCount and setDeviceToCount copy it again, so callers never share the
 * internal map. equals, hashCode and toString use every field, including the mutable usedCount,
 * noTampering and device map, so changing any of them after the object is placed in a hash set
 * changes its hash.
 */
package com.meldavik.vms.licensing;

import com.google.common.base.MoreObjects;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

class FeatureImpl implements Feature {
  private final String id, version;
  private final Integer count;
  private final Instant expiration, installation;
  private final String featureName;
  private int usedCount;
  private boolean noTampering;
  /**
   * Device keys mapped to counts, held only as a private copy.
   */
  private Map<String, Integer> deviceToCount;

  FeatureImpl(String id, Integer count, Instant installation, Instant expiration, String featureName, int usedCount,
              Map<String, Integer> deviceToCount, String version) {
    this.id = id;
    this.count = count;
    this.expiration = expiration;
    this.installation = installation;
    this.featureName = featureName;
    this.usedCount = usedCount;
    // A null map becomes empty; the copy constructor and setDeviceToCount also build a new
    // HashMap, so this field is never null.
    this.deviceToCount = deviceToCount == null ? new HashMap<>() : new HashMap<>(deviceToCount);
    // Features built through this constructor start marked as not tampered.
    this.noTampering = true;
    this.version = version;
  }

  /**
   * Unwraps each Optional back into a nullable field. noTampering is not assigned here, so a copy
   * starts with the default false.
   */
  FeatureImpl(Feature rhs) {
    id = rhs.getId();
    count = rhs.getCount().orElse(null);
    expiration = rhs.getExpirationTime().orElse(null);
    installation = rhs.getInstallationTime();
    featureName = rhs.getFeatureName();
    usedCount = rhs.getUsedCount();
    deviceToCount = new HashMap<>(rhs.getDeviceToCount());
    version = rhs.getVersion().orElse(null);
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
  public FeatureImpl setUsedCount(int usedCount) {
    this.usedCount = usedCount;
    return this;
  }

  @Override
  public boolean isNoTampering() {
    return noTampering;
  }

  /**
   * Not part of the Feature interface, so only code holding a FeatureImpl can change the flag.
   */
  public void setNoTampering(boolean noTampering) {
    this.noTampering = noTampering;
  }

  @Override
  public Optional<String> getVersion() {
    return Optional.ofNullable(version);
  }

  @Override
  public Map<String, Integer> getDeviceToCount() {
    // Returns a fresh copy, so edits by the caller do not reach this object.
    return new HashMap<>(deviceToCount);
  }

  @Override
  public Feature setDeviceToCount(Map<String, Integer> deviceToCount) {
    this.deviceToCount = new HashMap<>(deviceToCount);
    return this;
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        id,
        count,
        expiration,
        installation,
        featureName,
        usedCount,
        noTampering,
        version,
        deviceToCount);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof FeatureImpl)) {
      return false;
    }

    FeatureImpl that = (FeatureImpl) obj;
    // usedCount and noTampering are primitives boxed for Objects.equals, so they are still
    // compared by value.
    return
        Objects.equals(this.id, that.id) &&
        Objects.equals(this.count, that.count) &&
        Objects.equals(this.expiration, that.expiration) &&
        Objects.equals(this.installation, that.installation) &&
        Objects.equals(this.featureName, that.featureName) &&
        Objects.equals(this.usedCount, that.usedCount) &&
        Objects.equals(this.noTampering, that.noTampering) &&
        Objects.equals(this.version, that.version) &&
        Objects.equals(this.deviceToCount, that.deviceToCount);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(FeatureImpl.class)
        .add("id", id)
        .add("count", count)
        .add("expiration", expiration)
        .add("installation", installation)
        .add("featureName", featureName)
        .add("usedCount", usedCount)
        .add("noTampering", noTampering)
        .add("version", version)
        .add("deviceToCount", deviceToCount)
        .omitNullValues().toString();
  }
}
