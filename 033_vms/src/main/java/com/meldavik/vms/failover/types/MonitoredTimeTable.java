/*
 * Wraps a single required TimeTable as an immutable value that Jackson maps to and from the
 * "time_table" key. The Builder and the static builder methods give a way to build or copy it, and
 * equals, hashCode and toString all delegate to the wrapped table.
 */
package com.meldavik.vms.failover.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.types.TimeTable;

public class MonitoredTimeTable {
  private final TimeTable timeTable;

  @JsonCreator
  public MonitoredTimeTable(@JsonProperty(Field.TIME_TABLE) TimeTable timeTable) {
    Preconditions.checkNotNull(timeTable, "timeTable (TimeTable) is a required field");
    this.timeTable = timeTable;
  }

  @JsonProperty(Field.TIME_TABLE)
  public TimeTable getTimeTable() {
    return timeTable;
  }

  public static final class Field {
    public static final String TIME_TABLE = "time_table";
  }

  public static class Builder {
    private TimeTable timeTable;

    /**
     * Leaves timeTable null, so build() throws NullPointerException unless timeTable() is called
     * with a non-null value first.
     */
    public Builder() {}

    public Builder(MonitoredTimeTable original) {
      this.timeTable = original.getTimeTable();
    }

    public Builder timeTable(TimeTable timeTable) {
      this.timeTable = timeTable;
      return this;
    }

    public MonitoredTimeTable build() {
      return new MonitoredTimeTable(this.timeTable);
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
    if (!(other instanceof MonitoredTimeTable)) {
      return false;
    }
    MonitoredTimeTable that = (MonitoredTimeTable) other;
    // Two wrappers are equal exactly when their tables are equal under the table's own equals.
    return Objects.equal(this.timeTable, that.timeTable);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(this.timeTable);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(MonitoredTimeTable.class)
        .add("timeTable", this.timeTable)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(MonitoredTimeTable copy) {
    return new Builder(copy);
  }
}
