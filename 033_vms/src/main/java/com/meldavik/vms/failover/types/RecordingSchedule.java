/*
 * Ties a Schedule to one recorder id and a set of data source ids, as an immutable value that
 * Jackson maps through the keys in Field. All three fields are required. The constructor copies
 * the incoming set and the getter returns a read-only view, so neither the caller's set nor the
 * builder's set can change a built object. The Builder gathers ids one at a time or in bulk before
 * build(); builder(copy) starts from an existing schedule's ids.
 */
package com.meldavik.vms.failover.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.types.Schedule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RecordingSchedule {
  private final Schedule schedule;

  private final String recorderId;

  private final Set<String> dataSourceIds;

  @JsonCreator
  public RecordingSchedule(
      @JsonProperty(Field.SCHEDULE) Schedule schedule,
      @JsonProperty(Field.RECORDER_ID) String recorderId,
      @JsonProperty(Field.DATA_SOURCE_IDS) Set<String> dataSourceIds) {
    Preconditions.checkNotNull(schedule, "schedule (Schedule) is a required field");
    this.schedule = schedule;
    Preconditions.checkNotNull(recorderId, "recorderId (String) is a required field");
    this.recorderId = recorderId;
    Preconditions.checkNotNull(dataSourceIds, "dataSourceIds (Set<String>) is a required field");
    // Copying into a new HashSet means the builder's own set, passed in by build(), can keep
    // changing without affecting this object; duplicates collapse, e.g. ["a","b","a"] from JSON
    // becomes {"a","b"}.
    this.dataSourceIds = new HashSet<String>(dataSourceIds);
  }

  @JsonProperty(Field.SCHEDULE)
  public Schedule getSchedule() {
    return schedule;
  }

  @JsonProperty(Field.RECORDER_ID)
  public String getRecorderId() {
    return recorderId;
  }

  @JsonProperty(Field.DATA_SOURCE_IDS)
  public Set<String> getDataSourceIds() {
    // Any attempt to add or remove through the returned view throws UnsupportedOperationException.
    return Collections.unmodifiableSet(dataSourceIds);
  }

  public static final class Field {
    public static final String SCHEDULE = "schedule";

    public static final String RECORDER_ID = "recorder_id";

    public static final String DATA_SOURCE_IDS = "data_source_ids";
  }

  public static class Builder {
    private Schedule schedule;

    private String recorderId;

    /**
     * Starts empty rather than null, so build() passes the data source check even when no id was
     * added; schedule and recorderId have no default and must be set.
     */
    private Set<String> dataSourceIds = new HashSet<String>();

    public Builder() {}

    public Builder(RecordingSchedule original) {
      this.schedule = original.getSchedule();
      this.recorderId = original.getRecorderId();
      addDataSourceIds(original.getDataSourceIds());
    }

    public Builder schedule(Schedule schedule) {
      this.schedule = schedule;
      return this;
    }

    public Builder recorderId(String recorderId) {
      this.recorderId = recorderId;
      return this;
    }

    /**
     * Adding an id already present leaves the set unchanged; a null collection passed to the
     * overload below throws NullPointerException from addAll.
     */
    public Builder addDataSourceIds(String dataSourceIds) {
      this.dataSourceIds.add(dataSourceIds);
      return this;
    }

    public Builder addDataSourceIds(Collection<String> dataSourceIds) {
      this.dataSourceIds.addAll(dataSourceIds);
      return this;
    }

    public Builder removeDataSourceIds(String dataSourceIds) {
      this.dataSourceIds.remove(dataSourceIds);
      return this;
    }

    public Builder clearDataSourceIds() {
      this.dataSourceIds.clear();
      return this;
    }

    public RecordingSchedule build() {
      // The constructor copies this set, so later add, remove or clear calls on the builder do not
      // reach an object already built.
      return new RecordingSchedule(this.schedule, this.recorderId, this.dataSourceIds);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof RecordingSchedule)) {
      return false;
    }
    RecordingSchedule that = (RecordingSchedule) other;
    // Set equality ignores order, so ids added in different orders still compare equal.
    return Objects.equal(this.schedule, that.schedule)
        && Objects.equal(this.recorderId, that.recorderId)
        && Objects.equal(this.dataSourceIds, that.dataSourceIds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(this.schedule, this.recorderId, this.dataSourceIds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(RecordingSchedule.class)
        .add("schedule", this.schedule)
        .add("recorderId", this.recorderId)
        .add("dataSourceIds", this.dataSourceIds)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(RecordingSchedule copy) {
    return new Builder(copy);
  }
}
