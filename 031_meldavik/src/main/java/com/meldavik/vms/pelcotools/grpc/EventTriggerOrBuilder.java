package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.Duration;
import com.google.protobuf.DurationOrBuilder;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by EventTrigger and its Builder, so callers can read either without
 * building first.
 */
public interface EventTriggerOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>bool enabled = 1;</code>
   */
  boolean getEnabled();

  /**
   * <code>uint32 maximum_threshold = 2;</code>
   */
  int getMaximumThreshold();

  /**
   * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
   */
  boolean hasTimeIntervalDuration();
  /**
   * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
   */
  Duration getTimeIntervalDuration();
  /**
   * <code>.google.protobuf.Duration time_interval_duration = 3;</code>
   */
  DurationOrBuilder getTimeIntervalDurationOrBuilder();
}
