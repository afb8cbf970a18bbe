package com.meldavik.vms.framestore.gapfill;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Immutable model object with builder pattern support to store "controls" for the Gap Filler process.
 * Controls are values that impact how aggressive an how the files are pulled as well as cutoffs and what not to pull.
 * They don't impact the logic in anyway, just the ability to choose what "data" it works with.
 */
public class GapFillConfig {
    /**
     * Files with frames prior (by this many milliseconds) to a gap will not be downloaded.
     * These frames are probably in the process of encoding.  If a device had dir page cache,
     * then might not be a good indication.
     */
    private final Integer downloadCutoffMs;
    /**
     * Examining gap files will usually pick one extra before the gap so that frames in the file will be entered past
     * the gap.  This can be used to control how far past the gap a file will be considered and will pick up a file if it
     * is within this number of seconds past the gap.
     */
    private final Integer downloadOverlapSecs;
    /**
     * attempt to download again if file has not been attempted it within this number of seconds
     */
    private final Integer lastAttemptCutoffSecs;
    /**
     * Ignore gaps that have a last_attempt longer than this number of seconds from now
     * move it into the stale segment
     */
    private final Integer staleGapCutoffSecs;

    /**
     * These strings are the JSON keys shared by the constructor and the getters. Renaming one
     * changes the serialized form and breaks reading stored configs.
     */
    public static final class Field {
        public static final String DOWNLOAD_CUTOFF_MS = "download_cutoff_ms";
        public static final String DOWNLOAD_OVERLAP_SECS = "download_overlap_secs";
        public static final String LAST_ATTEMPT_CUTOFF_SECS = "last_attempt_cutoff_secs";
        public static final String STALE_GAP_CUTOFF_SECS = "stale_gap_cutoff_secs";
    }

    /**
     * Immutable model object with builder pattern support to store "controls" for the Gap Filler process.
     * Controls are values that impact how aggressive an how the files are pulled as well as cutoffs and what not to pull.
     * They don't impact the logic in anyway, just the ability to choose what "data" it works with.
     *
     * @param downloadCutoffMs Files with frames prior (by this many milliseconds) to a gap will not be downloaded.
     *                         These frames are probably in the process of encoding.  If a device had dir page cache,
     *                         then might not be a good indication.
     * @param downloadOverlapSecs Examining gap files will usually pick one extra before the gap so that frames in the file will be entered past
     *                            the gap.  This can be used to control how far past the gap a file will be considered and will pick up a file if it
     *                            is within this number of seconds past the gap.
     * @param lastAttemptCutoffSecs attempt to download again if file has not been attempted it within this number of seconds
     * @param staleGapCutoffSecs Ignore gaps that have a last_attempt longer than this number of seconds from now
     */
    @JsonCreator
    public GapFillConfig(@JsonProperty(Field.DOWNLOAD_CUTOFF_MS) Integer downloadCutoffMs,
                         @JsonProperty(Field.DOWNLOAD_OVERLAP_SECS) Integer downloadOverlapSecs,
                         @JsonProperty(Field.LAST_ATTEMPT_CUTOFF_SECS) Integer lastAttemptCutoffSecs,
                         @JsonProperty(Field.STALE_GAP_CUTOFF_SECS) Integer staleGapCutoffSecs) {
        // All four controls are required. A null throws NullPointerException from Guava here, and
        // because the Builder setters accept null, that failure surfaces at build().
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
     * Files with frames prior (by this many milliseconds) to a gap will not be downloaded.
     * These frames are probably in the process of encoding.  If a device had dir page cache,
     * then might not be a good indication.
     *
     * @return {@link Integer} downloadCutoffMs
     */
    @JsonProperty(Field.DOWNLOAD_CUTOFF_MS)
    public Integer getDownloadCutoffMs() {
        return downloadCutoffMs;
    }

    /**
     * Examining gap files will usually pick one extra before the gap so that frames in the file will be entered past
     * the gap.  This can be used to control how far past the gap a file will be considered and will pick up a file if it
     * is within this number of seconds past the gap.
     *
     * @return {@link Integer} downloadOverlapSecs
     */
    @JsonProperty(Field.DOWNLOAD_OVERLAP_SECS)
    public Integer getDownloadOverlapSecs() {
        return downloadOverlapSecs;
    }

    /**
     * attempt to download again if file has not been attempted it within this number of seconds
     *
     * @return {@link Integer} lastAttemptCutoffSecs
     */
    @JsonProperty(Field.LAST_ATTEMPT_CUTOFF_SECS)
    public Integer getLastAttemptCutoffSecs() {
        return lastAttemptCutoffSecs;
    }

    /**
     * Ignore gaps that have a last_attempt longer than this number of seconds from now
     * move it into the stale segment
     *
     * @return {@link Integer} staleGapCutoffSecs
     */
    @JsonProperty(Field.STALE_GAP_CUTOFF_SECS)
    public Integer getStaleGapCutoffSecs() {
        return staleGapCutoffSecs;
    }

    public static class Builder {
        /**
         * Default units differ: this one is in milliseconds, the others in seconds. 3600000 ms is
         * one hour, the same span as lastAttemptCutoffSecs' 3600 s.
         */
        private Integer downloadCutoffMs = 3600000;
        /**
         * Default overlap is 5 seconds past the gap.
         */
        private Integer downloadOverlapSecs = 5;
        /**
         * Default retry cutoff is 3600 s, or one hour.
         */
        private Integer lastAttemptCutoffSecs = 3600;
        /**
         * Default stale cutoff is 259200 s, which is 3 days (3 × 86400).
         */
        private Integer staleGapCutoffSecs = 259200;

        /**
         * A fresh builder starts from the defaults above, so build() with no setters always
         * succeeds.
         */
        public Builder() {
            // Purposely do nothing here
        }

        /**
         * Copies every value from an existing config so a caller can change one control and build
         * a new instance without touching the original.
         */
        public Builder(GapFillConfig original) {
            this.downloadCutoffMs = original.getDownloadCutoffMs();
            this.downloadOverlapSecs = original.getDownloadOverlapSecs();
            this.lastAttemptCutoffSecs = original.getLastAttemptCutoffSecs();
            this.staleGapCutoffSecs = original.getStaleGapCutoffSecs();
        }

        /**
         * Files with frames prior (by this many milliseconds) to a gap will not be downloaded.
         * These frames are probably in the process of encoding.  If a device had dir page cache,
         * then might not be a good indication.
         *
         * @param downloadCutoffMs the {@link Integer} downloadCutoffMs
         */
        public Builder downloadCutoffMs(final Integer downloadCutoffMs) {
            this.downloadCutoffMs = downloadCutoffMs;
            return this;
        }

        /**
         * Examining gap files will usually pick one extra before the gap so that frames in the file will be entered past
         * the gap.  This can be used to control how far past the gap a file will be considered and will pick up a file if it
         * is within this number of seconds past the gap.
         *
         * @param downloadOverlapSecs the {@link Integer} downloadOverlapSecs
         */
        public Builder downloadOverlapSecs(final Integer downloadOverlapSecs) {
            this.downloadOverlapSecs = downloadOverlapSecs;
            return this;
        }

        /**
         * attempt to download again if file has not been attempted it within this number of seconds
         *
         * @param lastAttemptCutoffSecs the {@link Integer} lastAttemptCutoffSecs
         */
        public Builder lastAttemptCutoffSecs(final Integer lastAttemptCutoffSecs) {
            this.lastAttemptCutoffSecs = lastAttemptCutoffSecs;
            return this;
        }

        /**
         * Ignore gaps that have a last_attempt longer than this number of seconds from now
         * move it into the stale segment
         *
         * @param staleGapCutoffSecs the {@link Integer} staleGapCutoffSecs
         */
        public Builder staleGapCutoffSecs(final Integer staleGapCutoffSecs) {
            this.staleGapCutoffSecs = staleGapCutoffSecs;
            return this;
        }

        public GapFillConfig build() {
            return new GapFillConfig(downloadCutoffMs, downloadOverlapSecs, lastAttemptCutoffSecs, staleGapCutoffSecs);
        }
    }

    /**
     * Equality covers all four controls, matching the fields hashed in hashCode.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) { return true; }
        if (!(other instanceof GapFillConfig)) { return false; }
        final GapFillConfig that = (GapFillConfig) other;

        return
            Objects.equal(this.downloadCutoffMs, that.downloadCutoffMs) &&
            Objects.equal(this.downloadOverlapSecs, that.downloadOverlapSecs) &&
            Objects.equal(this.lastAttemptCutoffSecs, that.lastAttemptCutoffSecs) &&
            Objects.equal(this.staleGapCutoffSecs, that.staleGapCutoffSecs);
    }

    @Override
    public int hashCode() {
        // This must hash the same fields that equals compares, or equal configs would land in
        // different hash buckets.
        return Objects.hashCode(downloadCutoffMs, downloadOverlapSecs, lastAttemptCutoffSecs, staleGapCutoffSecs);
    }

    @Override
    public String toString() {
        // The constructor rejects nulls, so omitNullValues never drops a field here and all four
        // always appear.
        return MoreObjects.toStringHelper(GapFillConfig.class)
                .add("downloadCutoffMs", downloadCutoffMs)
                .add("downloadOverlapSecs", downloadOverlapSecs)
                .add("lastAttemptCutoffSecs", lastAttemptCutoffSecs)
                .add("staleGapCutoffSecs", staleGapCutoffSecs)
                .omitNullValues()
                .toString();
    }

    /**
     * Creates a builder to build an immutable {@link GapFillConfig}.
     *
     * @return created builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder to build an immutable {@link GapFillConfig}
     * initialized with the given value.
     *
     * @return created builder
     */
    public static Builder builder(GapFillConfig copy) {
        // The copy must be non-null because the Builder copy constructor calls its getters
        // directly.
        return new Builder(copy);
    }
}
