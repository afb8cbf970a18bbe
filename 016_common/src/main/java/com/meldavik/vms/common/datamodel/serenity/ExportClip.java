/*
 * Describes one clip requested in an export: a data source and the time span to take from it, plus
 * the clip's own id. Construction goes through the private Jackson constructor, which both
 * deserialization and Builder.build() use. All four fields are required, so a missing one throws
 * NullPointerException. Builder.copy takes every field, including the etag, from an existing clip,
 * so callers can change one value and rebuild.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

import org.joda.time.DateTime;

/**
 * Value object to represent export video clip source properties in export request.
 */
public class ExportClip extends SerenityResource {

    /**
     * JSON property names shared by the constructor annotations, the getters and the id label in
     * toString.
     */
    public static final class Field {
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String END_TIME = "end_time";
        public static final String ID = "id";
        public static final String START_TIME = "start_time";
    }

    private final String dataSourceId;
    private final DateTime endTime;
    private final String id;
    private final DateTime startTime;

    @JsonCreator
    private ExportClip(@JsonProperty("etag") final String etag,
                       @JsonProperty(Field.DATA_SOURCE_ID) final String dataSourceId,
                       @JsonProperty(Field.END_TIME) final DateTime endTime,
                       @JsonProperty(Field.ID) final String id,
                       @JsonProperty(Field.START_TIME) final DateTime startTime) {
        // Uses the two-argument superclass constructor, so the clip carries an etag but no links.
        super(ResourceTypeEnum.EXPORT_CLIP, etag);
        // Only presence is checked here; no ordering between startTime and endTime is enforced.
        this.dataSourceId = Preconditions.checkNotNull(dataSourceId);
        this.startTime = Preconditions.checkNotNull(startTime);
        this.id = Preconditions.checkNotNull(id);
        this.endTime = Preconditions.checkNotNull(endTime);
    }

    @JsonProperty(Field.DATA_SOURCE_ID)
    public String getDataSourceId() {
        return dataSourceId;
    }

    @JsonProperty(Field.END_TIME)
    public DateTime getEndTime() {
        return endTime;
    }

    @JsonProperty(Field.START_TIME)
    public DateTime getStartTime() {
        return startTime;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return toStringHelper()
                        .add(Field.ID, id)
                        .add("dataSourceId", dataSourceId)
                        .add("startTime", startTime)
                        .add("endTime", endTime)
                        .toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExportClip)) {
            return false;
        }
        final ExportClip that = (ExportClip) o;
        // Equal only when the superclass state and all four fields match; hashCode combines the
        // same fields with the superclass hash.
        return super.equals(o) &&
                        Objects.equal(this.dataSourceId, that.dataSourceId) &&
                        Objects.equal(this.endTime, that.endTime) &&
                        Objects.equal(this.id, that.id) &&
                        Objects.equal(this.startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(dataSourceId, endTime, id, startTime);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Only copy sets the etag, so a clip built from scratch passes a null etag to the
         * constructor.
         */
        private String etag;
        private String dataSourceId;
        private DateTime endTime;
        private String id;
        private DateTime startTime;

        /**
         * Private, so builder() is the only way to obtain one.
         */
        private Builder() {
        }

        public ExportClip build() {
            return new ExportClip(this.etag, dataSourceId, endTime, id, startTime);
        }

        /**
         * Copies fields directly; sharing the immutable Joda DateTime instances means neither clip
         * can change the other's times.
         */
        public Builder copy(final ExportClip exportClip) {
            this.etag = exportClip.etag;
            this.dataSourceId = exportClip.dataSourceId;
            this.endTime = exportClip.endTime;
            this.id = exportClip.id;
            this.startTime = exportClip.startTime;
            return this;
        }

        public Builder dataSourceId(final String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        /**
         * endTime and startTime are checked only at build(), so leaving either one unset makes
         * build() throw NullPointerException.
         */
        public Builder endTime(final DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder id(final String id) {
            // A null id is rejected with NullPointerException when it is set, not only at build();
            // calling toString on a String returns the same text.
            this.id = Preconditions.checkNotNull(id).toString();
            return this;
        }

        public Builder startTime(final DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

    }

}
