package com.meldavik.vms.collection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Configuration for the garbage collector.
 *
 */
public class GcConfig {

    /**
     * JSON property names. These keys must stay in sync with the stored configuration.
     */
    public static final class Field {
        public static final String FILE_CACHE_SIZE = "file_cache_size";
        public static final String FILES_PER_CYCLE = "files_per_cycle";
        public static final String ARCHIVER_THREAD_COUNT = "archiver_thread_count";
    }

    private final Integer fileCacheSize;
    private final Integer filesToDeletePerCycle;
    private final Integer archiverThreadCount;

    @JsonCreator
    public GcConfig(
            @JsonProperty(Field.FILE_CACHE_SIZE) Integer fileCacheSize,
            @JsonProperty(Field.FILES_PER_CYCLE) Integer filesToDeletePerCycle,
            @JsonProperty(Field.ARCHIVER_THREAD_COUNT) Integer archiverThreadCount) {
        // All three values are required. A JSON document that omits any of them fails to build
        // with a NullPointerException, so partial configs must go through the Builder defaults.
        this.fileCacheSize = Preconditions.checkNotNull(fileCacheSize, "fileCacheSize (Integer) is a required field");
        this.filesToDeletePerCycle = Preconditions.checkNotNull(filesToDeletePerCycle, "filesToDeletePerCycle (Integer) is a required field");
        this.archiverThreadCount = Preconditions.checkNotNull(archiverThreadCount, "archiverThreadCount (Integer) is a required field");
    }

    /**
     * Number of files for the garbage collector to cache in memory.
     */
    @JsonProperty(Field.FILE_CACHE_SIZE)
    public Integer getFileCacheSize() {
        return this.fileCacheSize;
    }

    /**
     * Maximum number of files to delete per cycle.
     */
    @JsonProperty(Field.FILES_PER_CYCLE)
    public Integer getFilesToDeletePerCycle() {
        return this.filesToDeletePerCycle;
    }

    /**
     * Number of archiver threads.
     */
    @JsonProperty(Field.ARCHIVER_THREAD_COUNT)
    public Integer getArchiverThreadCount() {
        return this.archiverThreadCount;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GcConfig)) return false;
        GcConfig that = (GcConfig) other;
        return Objects.equal(this.fileCacheSize, that.fileCacheSize)
                && Objects.equal(this.filesToDeletePerCycle, that.filesToDeletePerCycle)
                && Objects.equal(this.archiverThreadCount, that.archiverThreadCount);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fileCacheSize, filesToDeletePerCycle, archiverThreadCount);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(GcConfig.class)
                .add("fileCacheSize", fileCacheSize)
                .add("filesToDeletePerCycle", filesToDeletePerCycle)
                .add("archiverThreadCount", archiverThreadCount)
                .omitNullValues()
                .toString();
    }

    public static class Builder {

        /**
         * Defaults used when no stored configuration exists: 1000 cached files, 100 deletions per
         * cycle and 5 archiver threads.
         */
        private Integer fileCacheSize = 1000;
        private Integer filesToDeletePerCycle = 100;
        private Integer archiverThreadCount = 5;


        public Builder() {
        }

        /**
         * Copies every field, so a single setting can be overridden while the others keep their
         * current values.
         */
        public Builder(GcConfig original) {
            this.fileCacheSize = original.getFileCacheSize();
            this.filesToDeletePerCycle = original.getFilesToDeletePerCycle();
            this.archiverThreadCount = original.getArchiverThreadCount();
        }

        /**
         * Sets the {@code fileCacheSize} field on this builder.
         *
         * @param fileCacheSize the value to use
         * @return this {@code Builder} for use in a chained invocation
         */
        public Builder fileCacheSize(Integer fileCacheSize) {
            this.fileCacheSize = fileCacheSize;
            return this;
        }

        /**
         * Sets the {@code filesToDeletePerCycle} field on this builder.
         *
         * @param filesToDeletePerCycle the value to use
         * @return this {@code Builder} for use in a chained invocation
         */
        public Builder filesToDeletePerCycle(Integer filesToDeletePerCycle) {
            this.filesToDeletePerCycle = filesToDeletePerCycle;
            return this;
        }

        /**
         * Sets the {@code archiverThreadCount} field on this builder.
         *
         * @param archiverThreadCount the value to use
         * @return this {@code Builder} for use in a chained invocation
         */
        public Builder archiverThreadCount(Integer archiverThreadCount) {
            this.archiverThreadCount = archiverThreadCount;
            return this;
        }

        /**
         * Fails if any field was set to null, just like JSON creation does.
         */
        public GcConfig build() {
            return new GcConfig(
                    fileCacheSize,
                    filesToDeletePerCycle,
                    archiverThreadCount
            );
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(GcConfig copy) {
        return new Builder(copy);
    }
}
