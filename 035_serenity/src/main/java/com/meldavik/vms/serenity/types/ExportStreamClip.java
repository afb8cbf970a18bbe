package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * One clip of a prepared export stream: its time span and the URLs its video and audio stream
 * from.
 */
public class ExportStreamClip {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String AUDIO_DATA_SOURCE_ID = "audio_data_source_id";
        public static final String AUDIO_URL = "audio_url";
        public static final String END_TIME = "end_time";
        public static final String RENDER_TYPE = "render_type";
        public static final String START_TIME = "start_time";
        public static final String VIDEO_DATA_SOURCE_ID = "video_data_source_id";
        public static final String VIDEO_URL = "video_url";
    }

    private final String audioDataSourceId;
    private final URI audioUrl;
    private final DateTime endTime;
    private final RenderTypeEnum renderType;
    private final DateTime startTime;
    private final String videoDataSourceId;
    private final URI videoUrl;

    @JsonCreator
    public ExportStreamClip(@JsonProperty(Field.AUDIO_DATA_SOURCE_ID) String audioDataSourceId,
                            @JsonProperty(Field.AUDIO_URL) URI audioUrl,
                            @JsonProperty(Field.END_TIME) DateTime endTime,
                            @JsonProperty(Field.RENDER_TYPE) RenderTypeEnum renderType,
                            @JsonProperty(Field.START_TIME) DateTime startTime,
                            @JsonProperty(Field.VIDEO_DATA_SOURCE_ID) String videoDataSourceId,
                            @JsonProperty(Field.VIDEO_URL) URI videoUrl) {
        this.audioDataSourceId = audioDataSourceId;
        this.audioUrl = audioUrl;
        this.endTime = Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.renderType = renderType;
        this.startTime = Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.videoDataSourceId = Preconditions.checkNotNull(videoDataSourceId, "videoDataSourceId (String) is a required field");
        this.videoUrl = Preconditions.checkNotNull(videoUrl, "videoUrl (URI) is a required field");
    }

    @JsonProperty(Field.AUDIO_DATA_SOURCE_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getAudioDataSourceId() {
        return Optional.ofNullable(audioDataSourceId);
    }

    @JsonProperty(Field.AUDIO_URL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<URI> getAudioUrl() {
        return Optional.ofNullable(audioUrl);
    }

    @JsonProperty(Field.END_TIME)
    public DateTime getEndTime() {
        return endTime;
    }

    @JsonProperty(Field.RENDER_TYPE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<RenderTypeEnum> getRenderType() {
        return Optional.ofNullable(renderType);
    }

    @JsonProperty(Field.START_TIME)
    public DateTime getStartTime() {
        return startTime;
    }

    @JsonProperty(Field.VIDEO_DATA_SOURCE_ID)
    public String getVideoDataSourceId() {
        return videoDataSourceId;
    }

    @JsonProperty(Field.VIDEO_URL)
    public URI getVideoUrl() {
        return videoUrl;
    }

    public static class Builder {

        private String audioDataSourceId;
        private URI audioUrl;
        private DateTime endTime;
        private RenderTypeEnum renderType;
        private DateTime startTime;
        private String videoDataSourceId;
        private URI videoUrl;

        public Builder() {
            // Nothing
        }

        public Builder(ExportStreamClip original) {
            this.audioDataSourceId = original.getAudioDataSourceId().orElse(null);
            this.audioUrl = original.getAudioUrl().orElse(null);
            this.endTime = original.getEndTime();
            this.renderType = original.getRenderType().orElse(null);
            this.startTime = original.getStartTime();
            this.videoDataSourceId = original.getVideoDataSourceId();
            this.videoUrl = original.getVideoUrl();
        }

        public Builder audioDataSourceId(String audioDataSourceId) {
            this.audioDataSourceId = audioDataSourceId;
            return this;
        }

        public Builder audioUrl(URI audioUrl) {
            this.audioUrl = audioUrl;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder renderType(RenderTypeEnum renderType) {
            this.renderType = renderType;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder videoDataSourceId(String videoDataSourceId) {
            this.videoDataSourceId = videoDataSourceId;
            return this;
        }

        public Builder videoUrl(URI videoUrl) {
            this.videoUrl = videoUrl;
            return this;
        }

        public ExportStreamClip build() {
            return new ExportStreamClip(audioDataSourceId,
                    audioUrl,
                    endTime,
                    renderType,
                    startTime,
                    videoDataSourceId,
                    videoUrl);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExportStreamClip)) {
            return false;
        }
        ExportStreamClip that = (ExportStreamClip) other;
        return Objects.equal(this.audioDataSourceId, that.audioDataSourceId)
                && Objects.equal(this.audioUrl, that.audioUrl)
                && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.renderType, that.renderType)
                && Objects.equal(this.startTime, that.startTime)
                && Objects.equal(this.videoDataSourceId, that.videoDataSourceId)
                && Objects.equal(this.videoUrl, that.videoUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(audioDataSourceId, audioUrl, endTime, renderType, startTime, videoDataSourceId, videoUrl);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ExportStreamClip.class)
                .add("audioDataSourceId", audioDataSourceId)
                .add("audioUrl", audioUrl)
                .add("endTime", endTime)
                .add("renderType", renderType)
                .add("startTime", startTime)
                .add("videoDataSourceId", videoDataSourceId)
                .add("videoUrl", videoUrl)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ExportStreamClip copy) {
        return new Builder(copy);
    }
}
