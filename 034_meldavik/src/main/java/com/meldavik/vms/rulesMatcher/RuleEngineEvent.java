/*
 * Holds one situation event together with time values worked out once at construction, so rule
 * checks can read plain numbers. A thread-safe queue collects the ids of matching rules, and
 * getRuleIds returns a copy of it with duplicates removed.
 */
package com.meldavik.vms.rulesMatcher;

import com.google.common.base.MoreObjects;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RuleEngineEvent {
  private final String situationType;
  private final String sourceDeviceId;
  private final Map<String, Object> properties;
  private final String sourceUserName;
  private final String generatorDeviceId;
  private final ZonedDateTime eventTime;
  /**
   * Computed in the constructor, so eventTime must not be null.
   */
  private final long eventTimeEpochSeconds;
  private final LocalDateTime localDateTime;
  /**
   * Minutes since midnight in the local time, for example 14:30 gives 14*60+30 = 870, within 0 to
   * 1439.
   */
  private final int minuteOfDay;
  /**
   * ISO day number from 1 (Monday) to 7 (Sunday), taken from localDateTime rather than eventTime.
   */
  private final int dayOfWeek;
  /**
   * A ConcurrentLinkedQueue lets addRuleId run from several threads and keeps repeated ids.
   */
  private ConcurrentLinkedQueue<String> ruleIds;

  public RuleEngineEvent(String situationType, String currentDeviceId, String userName,
      String generatorDeviceId, Map<String, Object> properties, ZonedDateTime eventTime,
      LocalDateTime localDateTime) {
    super();
    this.situationType = situationType;
    this.sourceDeviceId = currentDeviceId;
    this.sourceUserName = userName;
    this.generatorDeviceId = generatorDeviceId;
    // Kept as passed, so changes the caller makes to the map later show through getProperties.
    this.properties = properties;
    this.eventTime = eventTime;
    eventTimeEpochSeconds = eventTime.toEpochSecond();
    // Nothing checks that localDateTime describes the same instant as eventTime.
    this.localDateTime = localDateTime;
    minuteOfDay = localDateTime.get(ChronoField.MINUTE_OF_DAY);
    dayOfWeek = localDateTime.getDayOfWeek().getValue();
    this.ruleIds = new ConcurrentLinkedQueue<>();
  }

  public void addRuleId(String id) {
    ruleIds.add(id);
  }

  public Set<String> getRuleIds() {
    // Returns a new HashSet on each call, so adding "r1" twice yields {"r1"}, and changes to the
    // returned set do not reach the queue.
    return new HashSet<>(ruleIds);
  }

  public String getSituationType() {
    return situationType;
  }

  public String getSourceDeviceId() {
    return sourceDeviceId;
  }

  public String getSourceUserName() {
    return sourceUserName;
  }

  public String getGeneratorDeviceId() {
    return generatorDeviceId;
  }

  public ZonedDateTime getEventTime() {
    return eventTime;
  }

  public long getEventTimeEpochSeconds() {
    return eventTimeEpochSeconds;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public int getDayOfWeek() {
    return dayOfWeek;
  }

  public int getMinuteOfDay() {
    return minuteOfDay;
  }

  public LocalDateTime getLocalDateTime() {
    return localDateTime;
  }

  @Override
  public String toString() {
    // Leaves out properties and the zoned eventTime.
    return MoreObjects.toStringHelper(getClass()).add("situation", situationType)
        .add("time", localDateTime).add("sourceDeviceId", sourceDeviceId)
        .add("generatorDeviceId", generatorDeviceId).add("sourceUserName", sourceUserName)
        .add("rules", ruleIds).add("dayOfWeek", dayOfWeek).add("minuteOfDay", minuteOfDay)
        .add("eventTimeEpochSeconds", eventTimeEpochSeconds).omitNullValues().toString();
  }
}
