/*
 * Carries the parameters of a request for recordings from a device: an optional time window, the
 * required source id and source type, and optional limits on result count and waiting time in
 * seconds. Nullable values are stored as given and exposed as Optional, so an empty result from a
 * getter means no such bound was set. The nested Builder collects values and hands them to the
 * constructor in build(), where the two required fields are checked; builder(copy) starts from an
 * existing instance. Equality, hashing and printing cover all six fields.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Options for a device recording request.
 */
public class RecordingQueryOptions {

    /**
     * Either end of the window may be null, and the constructor does not compare the two times
     * with each other.
     */
    private final DateTime startTime;
    private final DateTime endTime;
    private final String sourceId;
    private final DataSourceType sourceType;
    /**
     * Stored as given with no range check, so zero or negative values reach whatever reads
     * getMaxResults().
     */
    private final Integer maxResults;
    private final Integer maxWaitTimeSeconds;

    public RecordingQueryOptions(DateTime startTime, DateTime endTime, String sourceId, DataSourceType sourceType, Integer maxResults, Integer maxWaitTimeSeconds) {
        super();
        this.startTime = startTime;
        this.endTime = endTime;
        // sourceId is checked before sourceType, so when both are missing the NullPointerException
        // names sourceId.
        Preconditions.checkNotNull(sourceId, "sourceId (String) is a required field");
        this.sourceId = sourceId;
        Preconditions.checkNotNull(sourceType, "sourceType (DataSourceType) is a required field");
        this.sourceType = sourceType;
        this.maxResults = maxResults;
        this.maxWaitTimeSeconds = maxWaitTimeSeconds;
    }

    public Optional<DateTime> getStartTime() {
        return Optional.ofNullable(startTime);
    }

    public Optional<DateTime> getEndTime() {
        return Optional.ofNullable(endTime);
    }

    public String getSourceId() {
        return sourceId;
    }

    public DataSourceType getSourceType() {
        return sourceType;
    }

    public Optional<Integer> getMaxResults() {
        return Optional.ofNullable(maxResults);
    }

    public Optional<Integer> getMaxWaitTimeSeconds() {
        return Optional.ofNullable(maxWaitTimeSeconds);
    }

    public static class Builder {
        private DateTime startTime;
        private DateTime endTime;
        private String sourceId;
        private DataSourceType sourceType;
        private Integer maxResults;
        private Integer maxWaitTimeSeconds;

        public Builder() {
        }

        /**
         * Copies every field and unwraps Optionals to null, so
         * builder(options).maxResults(50).build() yields options with only the result limit
         * changed.
         */
        public Builder(RecordingQueryOptions original) {
            this.startTime = original.getStartTime().orElse(null);
            this.endTime = original.getEndTime().orElse(null);
            this.sourceId = original.getSourceId();
            this.sourceType = original.getSourceType();
            this.maxResults = original.getMaxResults().orElse(null);
            this.maxWaitTimeSeconds = original.getMaxWaitTimeSeconds().orElse(null);
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder sourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder sourceType(DataSourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder maxResults(Integer maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public Builder maxWaitTimeSeconds(Integer maxWaitTimeSeconds) {
            this.maxWaitTimeSeconds = maxWaitTimeSeconds;
            return this;
        }

        /**
         * builder().startTime(a).endTime(b).build() throws NullPointerException because sourceId
         * was never set; adding sourceId and sourceType makes it succeed with the result limit and
         * wait time empty.
         */
        public RecordingQueryOptions build() {
            return new RecordingQueryOptions(startTime, endTime, sourceId, sourceType, maxResults, maxWaitTimeSeconds);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordingQueryOptions))
            return false;
        RecordingQueryOptions that = (RecordingQueryOptions) other;
        // All six fields are compared null-safely; the time bounds use DateTime.equals, so equal
        // instants in different zones make two option objects unequal.
        return Objects.equal(this.startTime, that.startTime) &&
                Objects.equal(this.endTime, that.endTime) &&
                Objects.equal(this.sourceId, that.sourceId) &&
                Objects.equal(this.sourceType, that.sourceType) &&
                Objects.equal(this.maxResults, that.maxResults) &&
                Objects.equal(this.maxWaitTimeSeconds, that.maxWaitTimeSeconds);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal options hash alike and can serve as map keys.
        return Objects.hashCode(startTime, endTime, sourceId, sourceType, maxResults, maxWaitTimeSeconds);
    }

    @Override
    public String toString() {
        // Unset optional fields are left out of the text.
        return MoreObjects.toStringHelper(RecordingQueryOptions.class)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .add("sourceId", sourceId)
                .add("sourceType", sourceType)
                .add("maxResults", maxResults)
                .add("maxWaitTimeSeconds", maxWaitTimeSeconds)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(RecordingQueryOptions copy) {
        return new Builder(copy);
    }
}
