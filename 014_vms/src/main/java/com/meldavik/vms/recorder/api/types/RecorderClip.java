package com.meldavik.vms.recorder.api.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * One recorded clip of a data source as the recorder reports it: a span of time recorded for one
 * reason, at one frame rate, from one media source. The picture size and media frame rate may be
 * unknown and are exposed as Optional.
 */
public class RecorderClip {

    private final DateTime startTime;
    private final DateTime endTime;
    private final RecordType recordType;
    private final RecordFramerateEnum recordedFramerate;
    private final String mimeType;
    private final MediaSourceEnum dataEncoding;
    private final Integer xDimension;
    private final Integer yDimension;
    private final Double mediaFramerate;

    public RecorderClip(DateTime startTime, DateTime endTime, RecordType recordType, RecordFramerateEnum recordedFramerate,
                        String mimeType, MediaSourceEnum dataEncoding, Integer xDimension, Integer yDimension,
                        Double mediaFramerate) {
        this.startTime = Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.endTime = Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.recordType = Preconditions.checkNotNull(recordType, "recordType (RecordType) is a required field");
        this.recordedFramerate = Preconditions.checkNotNull(recordedFramerate, "recordedFramerate (RecordFramerateEnum) is a required field");
        this.mimeType = Preconditions.checkNotNull(mimeType, "mimeType (String) is a required field");
        this.dataEncoding = Preconditions.checkNotNull(dataEncoding, "dataEncoding (MediaSourceEnum) is a required field");
        this.xDimension = xDimension;
        this.yDimension = yDimension;
        this.mediaFramerate = mediaFramerate;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public RecordFramerateEnum getRecordedFramerate() {
        return recordedFramerate;
    }

    /**
     * The codec of the recorded media.
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * The media source the clip was recorded from.
     */
    public MediaSourceEnum getDataEncoding() {
        return dataEncoding;
    }

    public Optional<Integer> getXDimension() {
        return Optional.ofNullable(xDimension);
    }

    public Optional<Integer> getYDimension() {
        return Optional.ofNullable(yDimension);
    }

    public Optional<Double> getMediaFramerate() {
        return Optional.ofNullable(mediaFramerate);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecorderClip)) {
            return false;
        }
        RecorderClip that = (RecorderClip) other;
        return Objects.equal(this.startTime, that.startTime)
                && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.recordType, that.recordType)
                && Objects.equal(this.recordedFramerate, that.recordedFramerate)
                && Objects.equal(this.mimeType, that.mimeType)
                && Objects.equal(this.dataEncoding, that.dataEncoding)
                && Objects.equal(this.xDimension, that.xDimension)
                && Objects.equal(this.yDimension, that.yDimension)
                && Objects.equal(this.mediaFramerate, that.mediaFramerate);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(startTime, endTime, recordType, recordedFramerate, mimeType, dataEncoding, xDimension,
                yDimension, mediaFramerate);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(RecorderClip.class)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .add("recordType", recordType)
                .add("recordedFramerate", recordedFramerate)
                .add("mimeType", mimeType)
                .add("dataEncoding", dataEncoding)
                .add("xDimension", xDimension)
                .add("yDimension", yDimension)
                .add("mediaFramerate", mediaFramerate)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private DateTime startTime;
        private DateTime endTime;
        private RecordType recordType;
        private RecordFramerateEnum recordedFramerate;
        private String mimeType;
        private MediaSourceEnum dataEncoding;
        private Integer xDimension;
        private Integer yDimension;
        private Double mediaFramerate;

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder recordType(RecordType recordType) {
            this.recordType = recordType;
            return this;
        }

        public Builder recordedFramerate(RecordFramerateEnum recordedFramerate) {
            this.recordedFramerate = recordedFramerate;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder dataEncoding(MediaSourceEnum dataEncoding) {
            this.dataEncoding = dataEncoding;
            return this;
        }

        public Builder xDimension(Integer xDimension) {
            this.xDimension = xDimension;
            return this;
        }

        public Builder yDimension(Integer yDimension) {
            this.yDimension = yDimension;
            return this;
        }

        public Builder mediaFramerate(Double mediaFramerate) {
            this.mediaFramerate = mediaFramerate;
            return this;
        }

        /**
         * A builder may be built more than once; each clip gets the values set so far.
         */
        public RecorderClip build() {
            return new RecorderClip(startTime, endTime, recordType, recordedFramerate, mimeType, dataEncoding,
                    xDimension, yDimension, mediaFramerate);
        }
    }
}
