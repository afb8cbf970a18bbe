/*
 * Holds a request to export a clip: a data source id plus a start time and an end time, all three
 * required. Jackson creates instances through the private annotated constructor and writes them
 * out through the annotated getters. Code creates them through Builder, whose build() calls that
 * same constructor, so both paths share its null checks. equals, hashCode and toString cover the
 * three fields on top of what the parent class contributes.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

import org.joda.time.DateTime;

public class NewExportClip extends SerenityResource {
    private final String dataSourceId;
    private final DateTime endTime;
    private final DateTime startTime;

    /**
     * JSON property names shared by the constructor parameters, the getters and toString, so each
     * wire name is defined in one place.
     */
    public static class Fields {
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String END_TIME = "end_time";
        public static final String START_TIME = "start_time";
    }

    /**
     * Jackson's entry point for deserialization and the target of Builder.build(). The resource
     * type is fixed and the etag goes to the parent unchanged. A missing data source id, start
     * time or end time throws NullPointerException here, whether the call comes from JSON or from
     * the builder.
     */
    @JsonCreator
    private NewExportClip(@JsonProperty("etag") String etag,
                          @JsonProperty(Fields.DATA_SOURCE_ID) String dataSourceId,
                          @JsonProperty(Fields.END_TIME) DateTime endTime,
                          @JsonProperty(Fields.START_TIME) DateTime startTime) {
        super(ResourceTypeEnum.NEW_EXPORT_CLIP, etag);
        this.dataSourceId = Preconditions.checkNotNull(dataSourceId);
        this.endTime = Preconditions.checkNotNull(endTime);
        this.startTime = Preconditions.checkNotNull(startTime);
    }

    @JsonProperty(Fields.DATA_SOURCE_ID)
    public String getDataSourceId() {return dataSourceId;}

    @JsonProperty(Fields.END_TIME)
    public DateTime getEndTime() {return endTime;}

    @JsonProperty(Fields.START_TIME)
    public DateTime getStartTime() {return startTime;}

    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof NewExportClip)) { return false; }
        NewExportClip that = (NewExportClip) other;
        return super.equals(other) &&
                Objects.equal(this.dataSourceId, that.dataSourceId) &&
                Objects.equal(this.endTime, that.endTime) &&
                Objects.equal(this.startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        // Adds the parent's hash to a hash of the three fields that equals also compares.
        return super.hashCode() + Objects.hashCode(dataSourceId,endTime,startTime);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(Fields.DATA_SOURCE_ID,dataSourceId)
                .add(Fields.END_TIME,endTime)
                .add(Fields.START_TIME,startTime)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable staging area whose values are not checked until build(). It has no etag setter, so
     * etag is only non-null when copy() took it from an existing clip.
     */
    public static class Builder {
        private String etag;
        private String dataSourceId;
        private DateTime endTime;
        private DateTime startTime;

        /**
         * Takes all four values, including the inherited etag, from an existing clip, so a caller
         * can change one field and build a new instance.
         */
        public Builder copy(NewExportClip newExportClip) {
            this.etag = newExportClip.etag;
            this.dataSourceId = newExportClip.dataSourceId;
            this.endTime = newExportClip.endTime;
            this.startTime = newExportClip.startTime;
            return this;
        }

        public NewExportClip build() {
            return new NewExportClip(etag,dataSourceId,endTime,startTime);
        }
        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }
        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }
        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }
    }
}
