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
 * A stretch of time a data source has no recording for on a data storage, why, and whether the
 * gap filler is fetching the missing media from the camera.
 */
public class Gap {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String DATA_STORAGE_ID = "data_storage_id";
        public static final String END_TIME = "end_time";
        public static final String GAP_FILLER_STATUS = "gap_filler_status";
        public static final String REASON = "reason";
        public static final String START_TIME = "start_time";
    }

    private final String dataSourceId;
    private final String dataStorageId;
    private final DateTime endTime;
    private final GapFillerStatusEnum gapFillerStatus;
    private final GapReasonEnum reason;
    private final DateTime startTime;

    @JsonCreator
    public Gap(@JsonProperty(Field.DATA_SOURCE_ID) String dataSourceId,
               @JsonProperty(Field.DATA_STORAGE_ID) String dataStorageId,
               @JsonProperty(Field.END_TIME) DateTime endTime,
               @JsonProperty(Field.GAP_FILLER_STATUS) GapFillerStatusEnum gapFillerStatus,
               @JsonProperty(Field.REASON) GapReasonEnum reason,
               @JsonProperty(Field.START_TIME) DateTime startTime) {
        this.dataSourceId = dataSourceId;
        this.dataStorageId = dataStorageId;
        this.endTime = Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.gapFillerStatus = gapFillerStatus;
        this.reason = reason;
        this.startTime = Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
    }

    @JsonProperty(Field.DATA_SOURCE_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataSourceId() {
        return Optional.ofNullable(dataSourceId);
    }

    @JsonProperty(Field.DATA_STORAGE_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataStorageId() {
        return Optional.ofNullable(dataStorageId);
    }

    @JsonProperty(Field.END_TIME)
    public DateTime getEndTime() {
        return endTime;
    }

    @JsonProperty(Field.GAP_FILLER_STATUS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<GapFillerStatusEnum> getGapFillerStatus() {
        return Optional.ofNullable(gapFillerStatus);
    }

    @JsonProperty(Field.REASON)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<GapReasonEnum> getReason() {
        return Optional.ofNullable(reason);
    }

    @JsonProperty(Field.START_TIME)
    public DateTime getStartTime() {
        return startTime;
    }

    public static class Builder {

        private String dataSourceId;
        private String dataStorageId;
        private DateTime endTime;
        private GapFillerStatusEnum gapFillerStatus;
        private GapReasonEnum reason;
        private DateTime startTime;

        public Builder() {
            // Nothing
        }

        public Builder(Gap original) {
            this.dataSourceId = original.getDataSourceId().orElse(null);
            this.dataStorageId = original.getDataStorageId().orElse(null);
            this.endTime = original.getEndTime();
            this.gapFillerStatus = original.getGapFillerStatus().orElse(null);
            this.reason = original.getReason().orElse(null);
            this.startTime = original.getStartTime();
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder dataStorageId(String dataStorageId) {
            this.dataStorageId = dataStorageId;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder gapFillerStatus(GapFillerStatusEnum gapFillerStatus) {
            this.gapFillerStatus = gapFillerStatus;
            return this;
        }

        public Builder reason(GapReasonEnum reason) {
            this.reason = reason;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Gap build() {
            return new Gap(dataSourceId,
                    dataStorageId,
                    endTime,
                    gapFillerStatus,
                    reason,
                    startTime);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Gap)) {
            return false;
        }
        Gap that = (Gap) other;
        return Objects.equal(this.dataSourceId, that.dataSourceId)
                && Objects.equal(this.dataStorageId, that.dataStorageId)
                && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.gapFillerStatus, that.gapFillerStatus)
                && Objects.equal(this.reason, that.reason)
                && Objects.equal(this.startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dataSourceId, dataStorageId, endTime, gapFillerStatus, reason, startTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Gap.class)
                .add("dataSourceId", dataSourceId)
                .add("dataStorageId", dataStorageId)
                .add("endTime", endTime)
                .add("gapFillerStatus", gapFillerStatus)
                .add("reason", reason)
                .add("startTime", startTime)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Gap copy) {
        return new Builder(copy);
    }
}
