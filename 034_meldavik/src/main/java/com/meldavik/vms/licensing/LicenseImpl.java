/*
 * Holds one license record: id, activation id, pending flag, request and license binaries, its
 * features and the requested count. The constructor copies the feature set, turning null into an
 * empty set, but getFeatures hands out that internal set itself. The byte arrays are stored and
 * returned as given, without copying. equals and hashCode pass the arrays to Objects.equals and
 * Objects.hash, which compare and hash arrays by identity, so two licenses holding equal bytes in
 * different arrays do not compare equal.
 */
package com.meldavik.vms.licensing;

import com.google.common.base.MoreObjects;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Package scope write, public read-only getters
 */
class LicenseImpl implements License {
  private final String id;
  private final String activationId;
  private final boolean pending;
  /**
   * May be null; getRequestBinary wraps it in an Optional.
   */
  private final byte[] requestBinary;
  private final byte[] licenseBinary;
  private final Set<Feature> features;
  private final int requestedCount;

  LicenseImpl(String id,
              String activationId,
              boolean pending,
              byte[] requestBinary,
              byte[] licenseBinary,
              Set<Feature> features,
              int requestedCount) {
    this.id = id;
    this.activationId = activationId;
    this.pending = pending;
    this.requestBinary = requestBinary;
    this.licenseBinary = licenseBinary;
    // Null becomes an empty set; later changes to the caller's set do not reach this one.
    this.features = features == null ? new HashSet<>() : new HashSet<>(features);
    this.requestedCount = requestedCount;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getActivationId() {
    return activationId;
  }

  @Override
  public boolean isPending() {
    return pending;
  }

  @Override
  public Optional<byte[]> getRequestBinary() {
    return Optional.ofNullable(requestBinary);
  }

  @Override
  public Optional<byte[]> getLicenseBinary() {
    return Optional.ofNullable(licenseBinary);
  }

  @Override
  public Set<Feature> getFeatures() {
    // Returns the internal set itself, so a caller can add or remove features on this license even
    // though the field is final.
    return features;
  }

  @Override
  public int getRequestedCount() {
    return requestedCount;
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        id,
        activationId,
        pending,
        requestBinary,
        licenseBinary,
        features,
        requestedCount);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof LicenseImpl)) {
      return false;
    }

    LicenseImpl that = (LicenseImpl) obj;
    return
        Objects.equals(this.id, that.id) &&
        Objects.equals(this.activationId, that.activationId) &&
        Objects.equals(this.pending, that.pending) &&
        Objects.equals(this.requestBinary, that.requestBinary) &&
        Objects.equals(this.licenseBinary, that.licenseBinary) &&
        Objects.equals(this.features, that.features) &&
        Objects.equals(this.requestedCount, that.requestedCount);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(LicenseImpl.class)
        .add("id", id)
        .add("activationId", activationId)
        .add("pending", pending)
        .add("requestBinary", requestBinary)
        .add("licenseBinary", licenseBinary)
        .add("features", features)
        .add("requestedCount", requestedCount)
        .omitNullValues().toString();
  }
}
