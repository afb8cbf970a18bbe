/*
 * Holds one weekday together with a start and an end LocalTime, and all three are required.
 * Instances come from the JSON keys day, from and to, or from TimeRange.Builder, which stores
 * values unchecked; the constructor then throws NullPointerException for any missing value, so
 * build fails until all three are set. Equality, hashing and toString all use the three fields.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class TimeRange
{

    /**
    * Field names.
    */
    public static final class Field
    {
        public static final String DAY = "day";
        public static final String FROM = "from";
        public static final String TO = "to";
    }

    private final DayOfWeekEnum day;
    private final org.joda.time.LocalTime from;
    private final org.joda.time.LocalTime to;

    @JsonCreator
    public TimeRange(
        @JsonProperty(TimeRange.Field.DAY) DayOfWeekEnum day,
        @JsonProperty(TimeRange.Field.FROM) org.joda.time.LocalTime from,
        @JsonProperty(TimeRange.Field.TO) org.joda.time.LocalTime to)
    {

        // The checks run in the order day, from, to, so the first null in that order decides which
        // message is thrown.
        Preconditions.checkNotNull(day, "day (DayOfWeekEnum) is a required field");
        this.day = day;
        Preconditions.checkNotNull(from, "from (LocalTime) is a required field");
        this.from = from;
        Preconditions.checkNotNull(to, "to (LocalTime) is a required field");
        this.to = to;

    }

    @JsonProperty(TimeRange.Field.DAY)
    public DayOfWeekEnum getDay()
    {
        return this.day;
    }

    @JsonProperty(TimeRange.Field.FROM)
    public org.joda.time.LocalTime getFrom()
    {
        return this.from;
    }

    @JsonProperty(TimeRange.Field.TO)
    public org.joda.time.LocalTime getTo()
    {
        return this.to;
    }

    public static class Builder
    {

        private DayOfWeekEnum day;
        private org.joda.time.LocalTime from;
        private org.joda.time.LocalTime to;

        public Builder()
        {
        }

        /**
         * Copies the three references; Joda LocalTime is immutable, so the copy and the original
         * cannot change each other.
         */
        public Builder(TimeRange original)
        {
            this.day = original.getDay();
            this.from = original.getFrom();
            this.to = original.getTo();
        }

        public TimeRange.Builder day(DayOfWeekEnum day)
        {
            this.day = day;
            return this;
        }

        public TimeRange.Builder from(org.joda.time.LocalTime from)
        {
            this.from = from;
            return this;
        }

        public TimeRange.Builder to(org.joda.time.LocalTime to)
        {
            this.to = to;
            return this;
        }

        public TimeRange build()
        {
            // Throws NullPointerException from the constructor if day, from or to was never set.
            return new TimeRange(this.day,
                    this.from,
                    this.to);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (!(other instanceof TimeRange)) return false;

        TimeRange that = (TimeRange) other;

        return Objects.equal(this.day, that.day)
            && Objects.equal(this.from, that.from)
            && Objects.equal(this.to, that.to);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(
            day,
            from,
            to);
    }

    @Override
    public String toString()
    {
        // omitNullValues never removes anything here, because the constructor forbids null fields.
        return MoreObjects.toStringHelper(TimeRange.class)
            .add("day", day)
            .add("from", from)
            .add("to", to)
            .omitNullValues().toString();
    }

    public static TimeRange.Builder builder()
    {
        return new Builder();
    }

    public static TimeRange.Builder builder(TimeRange copy)
    {
        return new Builder(copy);
    }

}
