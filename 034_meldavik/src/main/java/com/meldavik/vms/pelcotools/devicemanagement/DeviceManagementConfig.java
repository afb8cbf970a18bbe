/*
 * Holds three settings for device management: the refresh interval of device drivers in
 * milliseconds, how many driver refresh failures are allowed, and how long before a device can be
 * discovered again. Jackson builds instances through the annotated constructor and writes them
 * through the annotated getters, and both use the names in Field. The Builder starts from defaults
 * of 120000 ms, 2 attempts and 15, or copies an existing config. Every path ends in the
 * constructor, which rejects a null for any of the three values.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class DeviceManagementConfig {

  private final Integer driverRefreshIntervalMs;
  private final Integer maxDriverFailureAttempts;
  /**
   * No unit is given for this value, unlike the refresh interval, whose name ends in Ms.
   */
  private final Integer timeDriverEligibleForDiscovery;

  /**
   * These are the JSON property names shared by the constructor, the getters and toString, so
   * renaming one changes the JSON format on both the read and the write side.
   */
  public static final class Field {

    public static final String DRIVER_REFRESH_INTERVAL_MS = "driverRefreshIntervalMs";
    public static final String MAX_DRIVER_FAILURE_ATTEMPTS = "maxDriverFailureAttempts";
    public static final String TIME_DRIVER_ELIGIBLE_FOR_DISCOVERY = "timeDriverEligibleForDiscovery";

  }

  @JsonCreator
  public DeviceManagementConfig(@JsonProperty(Field.DRIVER_REFRESH_INTERVAL_MS) Integer driverRefreshIntervalMs,
      @JsonProperty(Field.MAX_DRIVER_FAILURE_ATTEMPTS) Integer maxDriverFailureAttempts,
      @JsonProperty(Field.TIME_DRIVER_ELIGIBLE_FOR_DISCOVERY) Integer timeDriverEligibleForDiscovery) {
    // Jackson passes null for an absent creator property by default, so JSON that omits any of the
    // three properties fails here with a NullPointerException carrying the message.
    Preconditions.checkNotNull(driverRefreshIntervalMs, "driverRefreshIntervalMs (Integer) is a required field");
    this.driverRefreshIntervalMs = driverRefreshIntervalMs;
    Preconditions.checkNotNull(maxDriverFailureAttempts, "maxDriverFailureAttempts (Integer) is a required field");
    this.maxDriverFailureAttempts = maxDriverFailureAttempts;
    Preconditions.checkNotNull(timeDriverEligibleForDiscovery,
        "timeDriverEligibleForDiscovery (Integer) is a required field");
    this.timeDriverEligibleForDiscovery = timeDriverEligibleForDiscovery;
  }

  /**
   * The amount of milliseconds to wait before refreshing a device driver.
   */
  @JsonProperty(Field.DRIVER_REFRESH_INTERVAL_MS)
  public Integer getDriverRefreshIntervalMs() {
    return driverRefreshIntervalMs;
  }

  /**
   * The number of driver refresh tries before we state the failure.
   */
  @JsonProperty(Field.MAX_DRIVER_FAILURE_ATTEMPTS)
  public Integer getMaxDriverFailureAttempts() {
    return maxDriverFailureAttempts;
  }

  /**
   * The amount of time before a device becomes eligible for discovery again.
   */
  @JsonProperty(Field.TIME_DRIVER_ELIGIBLE_FOR_DISCOVERY)
  public Integer getTimeDriverEligibleForDiscovery() {
    return timeDriverEligibleForDiscovery;
  }

  /**
   * The setters accept null without complaint, but build() then fails in the constructor's checks.
   * For example, builder().maxDriverFailureAttempts(5).build() gives 120000, 5 and 15.
   */
  public static class Builder {

    private Integer driverRefreshIntervalMs = 120000;
    private Integer maxDriverFailureAttempts = 2;
    private Integer timeDriverEligibleForDiscovery = 15;

    public Builder() {
    }

    /**
     * Copies the three values through the getters, so the result can be changed and built into a
     * new config without touching the original. Passing null throws a NullPointerException on the
     * first getter call.
     */
    public Builder(DeviceManagementConfig original) {
      driverRefreshIntervalMs = original.getDriverRefreshIntervalMs();
      maxDriverFailureAttempts = original.getMaxDriverFailureAttempts();
      timeDriverEligibleForDiscovery = original.getTimeDriverEligibleForDiscovery();
    }

    public Builder driverRefreshIntervalMs(Integer driverRefreshIntervalMs) {
      this.driverRefreshIntervalMs = driverRefreshIntervalMs;
      return this;
    }

    public Builder maxDriverFailureAttempts(Integer maxDriverFailureAttempts) {
      this.maxDriverFailureAttempts = maxDriverFailureAttempts;
      return this;
    }

    public Builder timeDriverEligibleForDiscovery(Integer timeDriverEligibleForDiscovery) {
      this.timeDriverEligibleForDiscovery = timeDriverEligibleForDiscovery;
      return this;
    }

    public DeviceManagementConfig build() {
      return new DeviceManagementConfig(driverRefreshIntervalMs, maxDriverFailureAttempts,
          timeDriverEligibleForDiscovery);
    }

  }

  /**
   * Compares all three fields with the null-safe Objects.equal, which matches hashCode over the
   * same fields, so equal configs behave as one key in hash collections.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DeviceManagementConfig)) {
      return false;
    }
    DeviceManagementConfig that = (DeviceManagementConfig) other;
    return Objects.equal(driverRefreshIntervalMs, that.driverRefreshIntervalMs)
        && Objects.equal(maxDriverFailureAttempts, that.maxDriverFailureAttempts)
        && Objects.equal(timeDriverEligibleForDiscovery, that.timeDriverEligibleForDiscovery);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(driverRefreshIntervalMs, maxDriverFailureAttempts, timeDriverEligibleForDiscovery);
  }

  /**
   * The constructor forbids nulls, so omitNullValues drops nothing. Output with defaults reads
   * DeviceManagementConfig{driverRefreshIntervalMs=120000, maxDriverFailureAttempts=2,
   * timeDriverEligibleForDiscovery=15}.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(DeviceManagementConfig.class)
        .add(Field.DRIVER_REFRESH_INTERVAL_MS, driverRefreshIntervalMs)
        .add(Field.MAX_DRIVER_FAILURE_ATTEMPTS, maxDriverFailureAttempts)
        .add(Field.TIME_DRIVER_ELIGIBLE_FOR_DISCOVERY, timeDriverEligibleForDiscovery)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(DeviceManagementConfig copy) {
    return new Builder(copy);
  }
}
