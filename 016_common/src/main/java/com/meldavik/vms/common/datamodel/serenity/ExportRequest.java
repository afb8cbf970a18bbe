/*
 * Describes a request to export data from one data source between a start and an end time in a
 * given format, with an optional free-text comment, as an EXPORT_REQUEST resource. Instances come
 * either from JSON through the private annotated constructor or from the Builder, whose build
 * method calls that same constructor, so both paths get the same null checks. The Fields constants
 * name the JSON properties and also label the toString output. The Builder has no etag setter, so
 * an etag reaches a built request only through copy or from JSON.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

import org.joda.time.DateTime;

public class ExportRequest extends SerenityResource {

    private final Optional<String> comment;
    private final String dataSourceId;
    private final DateTime endTime;
    private final String format;
    private final DateTime startTime;

    /**
     * Shared by the creator parameters, the getters' JSON names and toString, so renaming a
     * constant changes the wire format and the log labels together.
     */
    public static class Fields {
        public static final String START_TIME = "start_time";
        public static final String FORMAT = "format";
        public static final String END_TIME = "end_time";
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String COMMENT = "comment";
    }

    /**
     * Private, so Jackson and Builder.build are the only ways in; data_source_id, end_time, format
     * and start_time are required and a null in any of them throws NullPointerException, while
     * etag and comment may be null.
     */
    @JsonCreator
    private ExportRequest(@JsonProperty("etag") final String etag,
                          @JsonProperty(Fields.COMMENT) final String comment,
                          @JsonProperty(Fields.DATA_SOURCE_ID) final String dataSourceId,
                          @JsonProperty(Fields.END_TIME) final DateTime endTime,
                          @JsonProperty(Fields.FORMAT) final String format,
                          @JsonProperty(Fields.START_TIME) final DateTime startTime) {
        super(ResourceTypeEnum.EXPORT_REQUEST, etag);
        // Stored as an Optional so that the getter and equals deal with Optional.absent rather
        // than null when no comment was given.
        this.comment = Optional.fromNullable(comment);
        this.dataSourceId = Preconditions.checkNotNull(dataSourceId);
        this.endTime = Preconditions.checkNotNull(endTime);
        this.format = Preconditions.checkNotNull(format);
        this.startTime = Preconditions.checkNotNull(startTime);
    }

    @JsonProperty(Fields.COMMENT)
    public Optional<String> getComment() {
        return comment;
    }

    @JsonProperty(Fields.DATA_SOURCE_ID)
    public String getDataSourceId() {
        return dataSourceId;
    }

    @JsonProperty(Fields.END_TIME)
    public DateTime getEndTime() {
        return endTime;
    }

    @JsonProperty(Fields.FORMAT)
    public String getFormat() {
        return format;
    }

    @JsonProperty(Fields.START_TIME)
    public DateTime getStartTime() {
        return startTime;
    }


    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExportRequest)) {
            return false;
        }
        final ExportRequest that = (ExportRequest) other;
        return super.equals(other)
                && Objects.equal(this.comment, that.comment)
                && Objects.equal(this.dataSourceId, that.dataSourceId)
                && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.format, that.format)
                && Objects.equal(this.startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(comment, dataSourceId, endTime, format, startTime);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(Fields.COMMENT, comment)
                .add(Fields.DATA_SOURCE_ID, dataSourceId)
                .add(Fields.END_TIME, endTime)
                .add(Fields.FORMAT, format)
                .add(Fields.START_TIME, startTime)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String etag;
        private String comment;
        private String dataSourceId;
        private DateTime startTime;
        private String format;
        private DateTime endTime;


        /**
         * Fills every field from an existing request, including its etag, and unwraps the comment
         * back to a possibly null string so that build wraps it again; followed by setters, this
         * yields a modified copy that keeps the original etag.
         */
        public Builder copy(final ExportRequest exportRequest) {
            etag = exportRequest.etag;
            comment = exportRequest.comment.orNull();
            dataSourceId = exportRequest.dataSourceId;
            endTime = exportRequest.endTime;
            format = exportRequest.format;
            startTime = exportRequest.startTime;
            return this;
        }

        /**
         * Throws NullPointerException if any of dataSourceId, endTime, format or startTime was
         * never set; a builder holding only a comment therefore fails here.
         */
        public ExportRequest build() {
            return new ExportRequest(etag, comment, dataSourceId, endTime, format, startTime);
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder format(String format) {
            this.format = format;
            return this;
        }
    }
}
