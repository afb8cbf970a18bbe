/*
 * Holds four required integer settings for gap filling and builds them from JSON through the
 * annotated constructor. The getters serialize them back under the same snake_case keys defined in
 * Field. The nested Builder starts from fixed defaults, or from a copy of an existing instance,
 * and always ends in the same constructor, so the null checks apply on every construction path.
 * equals, hashCode and toString each cover all four values.
 */
package com.meldavik.vms.framestore.gapfill;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class GapFillConfig {

    /**
     * The only value whose name carries a millisecond unit; the other three are named in seconds,
     * so conversions must not mix them up.
     */
    private final Integer downloadCutoffMs;

    private final Integer downloadOverlapSecs;

    private final Integer lastAttemptCutoffSecs;

    private final Integer staleGapCutoffSecs;

    @JsonCreator
    public GapFillConfig(
            @JsonProperty(Field.DOWNLOAD_CUTOFF_MS) Integer downloadCutoffMs,
            @JsonProperty(Field.DOWNLOAD_OVERLAP_SECS) Integer downloadOverlapSecs,
            @JsonProperty(Field.LAST_ATTEMPT_CUTOFF_SECS) Integer lastAttemptCutoffSecs,
            @JsonProperty(Field.STALE_GAP_CUTOFF_SECS) Integer staleGapCutoffSecs)
    {
        // A JSON document that leaves out a key passes null for that Integer, so construction
        // fails here with a NullPointerException carrying this message instead of producing a
        // partly filled object. The same applies to a Builder setter given null.
        Preconditions.checkNotNull(downloadCutoffMs, "downloadCutoffMs (Integer) is a required field");
        this.downloadCutoffMs = downloadCutoffMs;
        Preconditions.checkNotNull(downloadOverlapSecs, "downloadOverlapSecs (Integer) is a required field");
        this.downloadOverlapSecs = downloadOverlapSecs;
        Preconditions.checkNotNull(lastAttemptCutoffSecs, "lastAttemptCutoffSecs (Integer) is a required field");
        this.lastAttemptCutoffSecs = lastAttemptCutoffSecs;
        Preconditions.checkNotNull(staleGapCutoffSecs, "staleGapCutoffSecs (Integer) is a required field");
        this.staleGapCutoffSecs = staleGapCutoffSecs;
    }

    /**
     * The getter uses the same key as the constructor parameter, so serializing and then
     * deserializing keeps every value under its original name.
     */
    @JsonProperty(Field.DOWNLOAD_CUTOFF_MS)
    public Integer getDownloadCutoffMs() {
        return downloadCutoffMs;
    }

    @JsonProperty(Field.DOWNLOAD_OVERLAP_SECS)
    public Integer getDownloadOverlapSecs() {
        return downloadOverlapSecs;
    }

    @JsonProperty(Field.LAST_ATTEMPT_CUTOFF_SECS)
    public Integer getLastAttemptCutoffSecs() {
        return lastAttemptCutoffSecs;
    }

    @JsonProperty(Field.STALE_GAP_CUTOFF_SECS)
    public Integer getStaleGapCutoffSecs() {
        return staleGapCutoffSecs;
    }

    /**
     * Key constants shared by the constructor parameters and the getters; changing one changes the
     * JSON format for both reading and writing.
     */
    public static final class Field {
        public static final String DOWNLOAD_CUTOFF_MS = "download_cutoff_ms";
        public static final String DOWNLOAD_OVERLAP_SECS = "download_overlap_secs";
        public static final String LAST_ATTEMPT_CUTOFF_SECS = "last_attempt_cutoff_secs";
        public static final String STALE_GAP_CUTOFF_SECS = "stale_gap_cutoff_secs";
    }

    public static class Builder {
        /**
         * Builder defaults: 3600000 ms is one hour, 3600 s is one hour and 259200 s is 72 hours,
         * which is three days.
         */
        private Integer downloadCutoffMs = 3600000;
        private Integer downloadOverlapSecs = 5;
        private Integer lastAttemptCutoffSecs = 3600;
        private Integer staleGapCutoffSecs = 259200;

        public Builder() {
            // empty constructor
        }

        /**
         * Copies every value from an existing instance, which must be non-null because its getters
         * are called directly.
         */
        public Builder(GapFillConfig original) {
            this.downloadCutoffMs = original.getDownloadCutoffMs();
            this.downloadOverlapSecs = original.getDownloadOverlapSecs();
            this.lastAttemptCutoffSecs = original.getLastAttemptCutoffSecs();
            this.staleGapCutoffSecs = original.getStaleGapCutoffSecs();
        }

        /**
         * Each setter returns the builder for chaining and accepts null without complaint; a null
         * value is rejected only when build() calls the constructor.
         */
        public Builder downloadCutoffMs(Integer downloadCutoffMs) {
            this.downloadCutoffMs = downloadCutoffMs;
            return this;
        }

        public Builder downloadOverlapSecs(Integer downloadOverlapSecs) {
            this.downloadOverlapSecs = downloadOverlapSecs;
            return this;
        }

        public Builder lastAttemptCutoffSecs(Integer lastAttemptCutoffSecs) {
            this.lastAttemptCutoffSecs = lastAttemptCutoffSecs;
            return this;
        }

        public Builder staleGapCutoffSecs(Integer staleGapCutoffSecs) {
            this.staleGapCutoffSecs = staleGapCutoffSecs;
            return this;
        }

        public GapFillConfig build() {
            return new GapFillConfig(
                    downloadCutoffMs,
                    downloadOverlapSecs,
                    lastAttemptCutoffSecs,
                    staleGapCutoffSecs);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GapFillConfig)) {
            return false;
        }
        GapFillConfig that = (GapFillConfig) other;
        // Objects.equal compares by value, so two separately built configs with the same four
        // numbers are equal and give the same hashCode.
        return Objects.equal(downloadCutoffMs, that.downloadCutoffMs)
                && Objects.equal(downloadOverlapSecs, that.downloadOverlapSecs)
                && Objects.equal(lastAttemptCutoffSecs, that.lastAttemptCutoffSecs)
                && Objects.equal(staleGapCutoffSecs, that.staleGapCutoffSecs);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(downloadCutoffMs, downloadOverlapSecs, lastAttemptCutoffSecs, staleGapCutoffSecs);
    }

    @Override
    public String toString() {
        // Produces text of the form GapFillConfig{downloadCutoffMs=3600000, downloadOverlapSecs=5,
        // ...} for the Builder defaults.
        return MoreObjects.toStringHelper(GapFillConfig.class)
                .add("downloadCutoffMs", downloadCutoffMs)
                .add("downloadOverlapSecs", downloadOverlapSecs)
                .add("lastAttemptCutoffSecs", lastAttemptCutoffSecs)
                .add("staleGapCutoffSecs", staleGapCutoffSecs)
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder preloaded with the values of copy, so callers can change a single setting
     * and build a new instance while the original stays as it was.
     */
    public static Builder builder(GapFillConfig copy) {
        return new Builder(copy);
    }
}
