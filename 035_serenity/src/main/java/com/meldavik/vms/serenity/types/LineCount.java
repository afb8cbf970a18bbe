package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Objects an object line counter counted in one interval: a single count for a counter of one
 * direction, in and out counts for a counter of both. The corrections are the counts the camera
 * adjusted.
 */
public class LineCount {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String ANALYTIC_BEHAVIOR_REF = "analytic_behavior_ref";
        public static final String COUNT = "count";
        public static final String COUNT_CORRECTION = "count_correction";
        public static final String END_TIME = "end_time";
        public static final String IN_COUNT = "in_count";
        public static final String IN_COUNT_CORRECTION = "in_count_correction";
        public static final String OUT_COUNT = "out_count";
        public static final String OUT_COUNT_CORRECTION = "out_count_correction";
        public static final String START_TIME = "start_time";
    }

    private final ResourceRef analyticBehaviorRef;
    private final Integer count;
    private final Integer countCorrection;
    private final DateTime endTime;
    private final Integer inCount;
    private final Integer inCountCorrection;
    private final Integer outCount;
    private final Integer outCountCorrection;
    private final DateTime startTime;

    @JsonCreator
    public LineCount(@JsonProperty(Field.ANALYTIC_BEHAVIOR_REF) ResourceRef analyticBehaviorRef,
                     @JsonProperty(Field.COUNT) Integer count,
                     @JsonProperty(Field.COUNT_CORRECTION) Integer countCorrection,
                     @JsonProperty(Field.END_TIME) DateTime endTime,
                     @JsonProperty(Field.IN_COUNT) Integer inCount,
                     @JsonProperty(Field.IN_COUNT_CORRECTION) Integer inCountCorrection,
                     @JsonProperty(Field.OUT_COUNT) Integer outCount,
                     @JsonProperty(Field.OUT_COUNT_CORRECTION) Integer outCountCorrection,
                     @JsonProperty(Field.START_TIME) DateTime startTime) {
        this.analyticBehaviorRef = Preconditions.checkNotNull(analyticBehaviorRef, "analyticBehaviorRef (ResourceRef) is a required field");
        this.count = count;
        this.countCorrection = countCorrection;
        this.endTime = Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.inCount = inCount;
        this.inCountCorrection = inCountCorrection;
        this.outCount = outCount;
        this.outCountCorrection = outCountCorrection;
        this.startTime = Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
    }

    @JsonProperty(Field.ANALYTIC_BEHAVIOR_REF)
    public ResourceRef getAnalyticBehaviorRef() {
        return analyticBehaviorRef;
    }

    @JsonProperty(Field.COUNT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getCount() {
        return Optional.ofNullable(count);
    }

    @JsonProperty(Field.COUNT_CORRECTION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getCountCorrection() {
        return Optional.ofNullable(countCorrection);
    }

    @JsonProperty(Field.END_TIME)
    public DateTime getEndTime() {
        return endTime;
    }

    @JsonProperty(Field.IN_COUNT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getInCount() {
        return Optional.ofNullable(inCount);
    }

    @JsonProperty(Field.IN_COUNT_CORRECTION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getInCountCorrection() {
        return Optional.ofNullable(inCountCorrection);
    }

    @JsonProperty(Field.OUT_COUNT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getOutCount() {
        return Optional.ofNullable(outCount);
    }

    @JsonProperty(Field.OUT_COUNT_CORRECTION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getOutCountCorrection() {
        return Optional.ofNullable(outCountCorrection);
    }

    @JsonProperty(Field.START_TIME)
    public DateTime getStartTime() {
        return startTime;
    }

    public static class Builder {

        private ResourceRef analyticBehaviorRef;
        private Integer count;
        private Integer countCorrection;
        private DateTime endTime;
        private Integer inCount;
        private Integer inCountCorrection;
        private Integer outCount;
        private Integer outCountCorrection;
        private DateTime startTime;

        public Builder() {
            // Nothing
        }

        public Builder(LineCount original) {
            this.analyticBehaviorRef = original.getAnalyticBehaviorRef();
            this.count = original.getCount().orElse(null);
            this.countCorrection = original.getCountCorrection().orElse(null);
            this.endTime = original.getEndTime();
            this.inCount = original.getInCount().orElse(null);
            this.inCountCorrection = original.getInCountCorrection().orElse(null);
            this.outCount = original.getOutCount().orElse(null);
            this.outCountCorrection = original.getOutCountCorrection().orElse(null);
            this.startTime = original.getStartTime();
        }

        public Builder analyticBehaviorRef(ResourceRef analyticBehaviorRef) {
            this.analyticBehaviorRef = analyticBehaviorRef;
            return this;
        }

        public Builder count(Integer count) {
            this.count = count;
            return this;
        }

        public Builder countCorrection(Integer countCorrection) {
            this.countCorrection = countCorrection;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder inCount(Integer inCount) {
            this.inCount = inCount;
            return this;
        }

        public Builder inCountCorrection(Integer inCountCorrection) {
            this.inCountCorrection = inCountCorrection;
            return this;
        }

        public Builder outCount(Integer outCount) {
            this.outCount = outCount;
            return this;
        }

        public Builder outCountCorrection(Integer outCountCorrection) {
            this.outCountCorrection = outCountCorrection;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public LineCount build() {
            return new LineCount(analyticBehaviorRef,
                    count,
                    countCorrection,
                    endTime,
                    inCount,
                    inCountCorrection,
                    outCount,
                    outCountCorrection,
                    startTime);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LineCount)) {
            return false;
        }
        LineCount that = (LineCount) other;
        return Objects.equal(this.analyticBehaviorRef, that.analyticBehaviorRef)
                && Objects.equal(this.count, that.count)
                && Objects.equal(this.countCorrection, that.countCorrection)
                && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.inCount, that.inCount)
                && Objects.equal(this.inCountCorrection, that.inCountCorrection)
                && Objects.equal(this.outCount, that.outCount)
                && Objects.equal(this.outCountCorrection, that.outCountCorrection)
                && Objects.equal(this.startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(analyticBehaviorRef, count, countCorrection, endTime, inCount, inCountCorrection, outCount, outCountCorrection, startTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LineCount.class)
                .add("analyticBehaviorRef", analyticBehaviorRef)
                .add("count", count)
                .add("countCorrection", countCorrection)
                .add("endTime", endTime)
                .add("inCount", inCount)
                .add("inCountCorrection", inCountCorrection)
                .add("outCount", outCount)
                .add("outCountCorrection", outCountCorrection)
                .add("startTime", startTime)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(LineCount copy) {
        return new Builder(copy);
    }
}
