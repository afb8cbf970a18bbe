package com.meldavik.vms.collection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Immutable settings read from configuration by Jackson. All three values are required.
 */
public class GcConfig {
    private final Integer fileCacheSize;
    private final Integer filesToDeletePerCycle;
    private final Integer archiverThreadCount;
    
    /**
     * These are the JSON keys of the stored configuration. Renaming one stops existing
     * configurations from loading, because a missing key reaches the constructor as null and is
     * rejected.
     */
    public static final class Field {
        
        public static final String FILE_CACHE_SIZE = "file_cache_size";
        public static final String FILES_PER_CYCLE = "files_per_cycle";
        public static final String ARCHIVER_THREAD_COUNT = "archiver_thread_count";
        
    }
    
    /**
     * Create an instance of GcConfig.
     *
     * @param fileCacheSize
     *            The number of files to cache.
     * @param filesToDeletePerCycle
     *            The maximum number of files to delete per cycle.
     * @param archiverThreadCount
     *            The maximum number of threads used to archive/delete.
     */
    @JsonCreator
    public GcConfig(@JsonProperty(Field.FILE_CACHE_SIZE) Integer fileCacheSize,
            @JsonProperty(Field.FILES_PER_CYCLE) Integer filesToDeletePerCycle,
            @JsonProperty(Field.ARCHIVER_THREAD_COUNT) Integer archiverThreadCount
    ) {
        // A null value, including one from a key missing in the JSON, fails construction with
        // NullPointerException.
        Preconditions.checkNotNull(fileCacheSize, "fileCacheSize (Integer) is a required field");
        this.fileCacheSize = fileCacheSize;
        Preconditions.checkNotNull(filesToDeletePerCycle, "filesToDeletePerCycle (Integer) is a required field");
        this.filesToDeletePerCycle = filesToDeletePerCycle;
        Preconditions.checkNotNull(archiverThreadCount, "archiverThreadCount (Integer) is a required field");
        this.archiverThreadCount = archiverThreadCount;
    }
    
    /**
     * Get the number of files to cache.
     *
     * @return The number of files to cache.
     */
    @JsonProperty(Field.FILE_CACHE_SIZE)
    public Integer getFileCacheSize() {
        return this.fileCacheSize;
    }
    
    /**
     * Get the maximum number of files to delete per cycle.
     *
     * @return The maximum number of files to delete per cycle.
     */
    @JsonProperty(Field.FILES_PER_CYCLE)
    public Integer getFilesToDeletePerCycle() {
        return this.filesToDeletePerCycle;
    }
    
    /**
     * Get the maximum number of threads used to archive/delete.
     *
     * @return The maximum number of threads used to archive/delete.
     */
    @JsonProperty(Field.ARCHIVER_THREAD_COUNT)
    public Integer getArchiverThreadCount() {
        return this.archiverThreadCount;
    }
    
    /**
     * Defaults are 1000 cached files, 100 deletions per cycle and 5 archiver threads. builder()
     * with no setters yields exactly these.
     */
    public static class Builder {
        private Integer fileCacheSize = 1000;
        private Integer filesToDeletePerCycle = 100;
        private Integer archiverThreadCount = 5;
        
        public Builder() {
        }
        
        /**
         * Starts from the original's values; the original is not changed.
         */
        public Builder(GcConfig original) {
            this.fileCacheSize = original.getFileCacheSize();
            this.filesToDeletePerCycle = original.getFilesToDeletePerCycle();
            this.archiverThreadCount = original.getArchiverThreadCount();
        }

        /**
         * Set the number of files to cache.
         *
         * @param fileCacheSize The number of files to cache.
         * @return This Builder for easy chaining.
         */
        public Builder fileCacheSize(Integer fileCacheSize) {
            this.fileCacheSize = fileCacheSize;
            return this;
        }

        /**
         * Set the maximum number of files to delete per cycle.
         *
         * @param filesToDeletePerCycle The maximum number of files to delete per cycle.
         * @return This Builder for easy chaining.
         */
        public Builder filesToDeletePerCycle(Integer filesToDeletePerCycle) {
            this.filesToDeletePerCycle = filesToDeletePerCycle;
            return this;
        }

        /**
         * Set the maximum number of threads used to archive/delete.
         *
         * @param archiverThreadCount The maximum number of threads used to archive/delete.
         * @return This Builder for easy chaining.
         */
        public Builder archiverThreadCount(Integer archiverThreadCount) {
            this.archiverThreadCount = archiverThreadCount;
            return this;
        }
        
        /**
         * Build the instance of GcConfig.
         *
         * @return An immutable GcConfig.
         */
        public GcConfig build() {
            // Goes through the constructor, so a null set on the builder fails here rather than at
            // the setter.
            return new GcConfig(fileCacheSize, filesToDeletePerCycle, archiverThreadCount);
        }
    }
    
    /**
     * Determine if this object is the same as another one.
     *
     * @param other
     *            The other object.
     * @return Whether or not they are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GcConfig)) {
            return false;
        }
        GcConfig that = (GcConfig) other;
        // Compares all three values. hashCode below must use the same set so equal configs hash
        // alike.
        return Objects.equal(this.fileCacheSize, that.fileCacheSize) &&
                Objects.equal(this.filesToDeletePerCycle, that.filesToDeletePerCycle) &&
                Objects.equal(this.archiverThreadCount, that.archiverThreadCount);
    }
    
    /**
     * Get the hash code of this object.
     *
     * @return The computed hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.fileCacheSize, this.filesToDeletePerCycle, this.archiverThreadCount);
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
    
    public static Builder builder() {
        return new Builder();
    }
    
    public static Builder builder(GcConfig copy) {
        return new Builder(copy);
    }
    
}
