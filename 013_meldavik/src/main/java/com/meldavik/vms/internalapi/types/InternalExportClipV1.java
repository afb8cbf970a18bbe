/*
 * Holds one exported clip as an immutable value that Jackson reads and writes as JSON, with a
 * Builder for making or copying instances in code. JSON input goes through the annotated
 * constructor, which requires id, dataSourceId, endTime and startTime and lets the playback and
 * audio fields stay null. Getters hand out those nullable fields as Optional, and the copy Builder
 * unwraps them back to null, so builder(clip).build() equals clip. equals, hashCode and toString
 * all work over the same seven fields.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Export Clip
 *
 */
public class InternalExportClipV1 {

    /**
     * JSON key names used on both the constructor parameters and the getters, so the key read in
     * and the key written out match; changing a constant renames that key in both directions.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String PLAYBACK_URI = "playback_uri";
        public static final String AUDIO_DATA_SOURCE_ID = "audio_data_source_id";
        public static final String AUDIO_PLAYBACK_URI = "audio_playback_uri";
        public static final String END_TIME = "end_time";
        public static final String START_TIME = "start_time";
    }

    /**
     * Assigned GUID for the archive clip
     */
    private final String id;

    /**
     * Identifies video source for clip
     */
    private final String dataSourceId;

    /**
     * URI for export of remote visual media.
     */
    private final URI playbackUri;

    /**
     * Identifies audio source for clip, if present
     * Should be absent if there is no audio
     */
    private final String audioDataSourceId;

    /**
     * URI for export of remote audio media.
     * Should be absent if there is no audio
     */
    private final URI audioPlaybackUri;

    /**
     * End time of the clip
     */
    private final DateTime endTime;

    /**
     * Start time of the clip
     */
    private final DateTime startTime;

    /**
     * Jackson calls this with each key's value, or null for a key missing from the JSON, and a
     * null required field makes checkNotNull throw NullPointerException with the message given, so
     * no object is built. Parameters are positional with endTime before startTime, so a direct
     * call that passes start then end builds a clip with the times swapped and raises no error.
     */
    @JsonCreator
    public InternalExportClipV1(
        @JsonProperty(Field.ID) String id,
        @JsonProperty(Field.DATA_SOURCE_ID) String dataSourceId,
        @JsonProperty(Field.PLAYBACK_URI) URI playbackUri,
        @JsonProperty(Field.AUDIO_DATA_SOURCE_ID) String audioDataSourceId,
        @JsonProperty(Field.AUDIO_PLAYBACK_URI) URI audioPlaybackUri,
        @JsonProperty(Field.END_TIME) DateTime endTime,
        @JsonProperty(Field.START_TIME) DateTime startTime) {
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.dataSourceId = Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        // The playback and audio fields may be null; only the required fields are checked for
        // null, and the two times are not compared with each other.
        this.playbackUri = playbackUri;
        this.audioDataSourceId = audioDataSourceId;
        this.audioPlaybackUri = audioPlaybackUri;
        this.endTime = Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.startTime = Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return this.id;
    }

    @JsonProperty(Field.DATA_SOURCE_ID)
    public String getDataSourceId() {
        return this.dataSourceId;
    }

    /**
     * With NON_EMPTY the key is left out of the written JSON when there is no URI, instead of
     * being written as null.
     */
    @JsonProperty(Field.PLAYBACK_URI)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<URI> getPlaybackUri() {
        return Optional.ofNullable(this.playbackUri);
    }

    @JsonProperty(Field.AUDIO_DATA_SOURCE_ID)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getAudioDataSourceId() {
        return Optional.ofNullable(this.audioDataSourceId);
    }

    @JsonProperty(Field.AUDIO_PLAYBACK_URI)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<URI> getAudioPlaybackUri() {
        return Optional.ofNullable(this.audioPlaybackUri);
    }

    @JsonProperty(Field.END_TIME)
    public DateTime getEndTime() {
        return this.endTime;
    }

    @JsonProperty(Field.START_TIME)
    public DateTime getStartTime() {
        return this.startTime;
    }

    /**
     * Mutable holder for the seven values with no checks until build(), which hands them to the
     * constructor; builder().id("a").build() with nothing else set throws NullPointerException
     * naming dataSourceId.
     */
    public static class Builder {
        private String id;
        private String dataSourceId;
        private URI playbackUri;
        private String audioDataSourceId;
        private URI audioPlaybackUri;
        private DateTime endTime;
        private DateTime startTime;

        public Builder() {
        }

        /**
         * Unwraps each Optional with orElse(null), so a field absent in the source stays null here
         * and a rebuilt copy equals the source unless a setter changes something.
         */
        public Builder(final InternalExportClipV1 ctorArg) {
            this.id = ctorArg.getId();
            this.dataSourceId = ctorArg.getDataSourceId();
            this.playbackUri = ctorArg.getPlaybackUri().orElse(null);
            this.audioDataSourceId = ctorArg.getAudioDataSourceId().orElse(null);
            this.audioPlaybackUri = ctorArg.getAudioPlaybackUri().orElse(null);
            this.endTime = ctorArg.getEndTime();
            this.startTime = ctorArg.getStartTime();
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder playbackUri(URI playbackUri) {
            this.playbackUri = playbackUri;
            return this;
        }

        public Builder audioDataSourceId(String audioDataSourceId) {
            this.audioDataSourceId = audioDataSourceId;
            return this;
        }

        /**
         * Accepts null, so builder(clip).audioPlaybackUri(null).audioDataSourceId(null).build()
         * gives the same clip without audio.
         */
        public Builder audioPlaybackUri(URI audioPlaybackUri) {
            this.audioPlaybackUri = audioPlaybackUri;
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

        /**
         * May be called more than once; each call makes a new instance from the values set so far,
         * and later setter calls leave instances already built unchanged.
         */
        public InternalExportClipV1 build() {
            return new InternalExportClipV1(this.id, this.dataSourceId, this.playbackUri, this.audioDataSourceId, this.audioPlaybackUri, this.endTime, this.startTime);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if (!(other instanceof InternalExportClipV1)) {
            return false;
        }
        final InternalExportClipV1 that = (InternalExportClipV1) other;
        // Objects.equal treats two nulls as equal, so two clips that both lack audio can still
        // compare equal.
        return Objects.equal(this.id, that.id)
            && Objects.equal(this.dataSourceId, that.dataSourceId)
            && Objects.equal(this.playbackUri, that.playbackUri)
            && Objects.equal(this.audioDataSourceId, that.audioDataSourceId)
            && Objects.equal(this.audioPlaybackUri, that.audioPlaybackUri)
            && Objects.equal(this.endTime, that.endTime)
            && Objects.equal(this.startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal clips get equal hash codes.
        return Objects.hashCode(this.id, this.dataSourceId, this.playbackUri, this.audioDataSourceId, this.audioPlaybackUri, this.endTime, this.startTime);
    }

    @Override
    public String toString() {
        // omitNullValues drops absent fields, so a clip without playback or audio prints only id,
        // dataSourceId, endTime and startTime.
        return MoreObjects.toStringHelper(InternalExportClipV1.class)
            .add("id", this.id)
            .add("dataSourceId", this.dataSourceId)
            .add("playbackUri", this.playbackUri)
            .add("audioDataSourceId", this.audioDataSourceId)
            .add("audioPlaybackUri", this.audioPlaybackUri)
            .add("endTime", this.endTime)
            .add("startTime", this.startTime)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final InternalExportClipV1 copy) {
        return new Builder(copy);
    }

}
