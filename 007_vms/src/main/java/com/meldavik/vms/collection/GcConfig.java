/*
 * Holds the two garbage collector settings, file cache size and files deleted per cycle, as an
 * immutable value that Jackson reads and writes under the key names in Field. The constructor
 * rejects a missing value, and Builder either starts from defaults of 30 and 1000 or copies an
 * existing config so single settings can be changed.
 */
package com.meldavik.vms.collection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * The configuration for the Garbage Collector.
 */
public class GcConfig {

    /**
     * This class contains the names of all the fields of the {@link GcConfig} class.
     */
    public static final class Field {
        /**
         * Shared by the constructor and the getters, so JSON is read and written under the same
         * keys.
         */
        public static final String FILE_CACHE_SIZE = "file_cache_size";
        public static final String FILES_PER_CYCLE = "files_per_cycle";
    }

    private final Integer fileCacheSize;
    private final Integer filesToDeletePerCycle;

    @JsonCreator
    public GcConfig(

            @JsonProperty(Field.FILE_CACHE_SIZE)
            final Integer fileCacheSize,

            @JsonProperty(Field.FILES_PER_CYCLE)
            final Integer filesToDeletePerCycle
    ) {

        // A JSON document lacking either key fails here with a NullPointerException; no range
        // check is made, so zero or negative values are accepted.
        Preconditions.checkNotNull(fileCacheSize, "fileCacheSize (Integer) is a required field");
        this.fileCacheSize = fileCacheSize;
        Preconditions.checkNotNull(filesToDeletePerCycle, "filesToDeletePerCycle (Integer) is a required field");
        this.filesToDeletePerCycle = filesToDeletePerCycle;

    }

    @JsonProperty(Field.FILE_CACHE_SIZE)
    public Integer getFileCacheSize() {
        return this.fileCacheSize;
    }

    @JsonProperty(Field.FILES_PER_CYCLE)
    public Integer getFilesToDeletePerCycle() {
        return this.filesToDeletePerCycle;
    }

    @Override
    public boolean equals(final Object other) {

        if (this == other) {
            return true;
        }

        // check if Object 'other' is of proper class and not null
        if (!(other instanceof GcConfig)) {
            return false;
        }

        // perform cast, one-by-one compare
        GcConfig that = (GcConfig) other;

        // Objects.equal is null-safe, and equal configs also get equal hash codes because hashCode
        // uses the same two fields.
        return Objects.equal(fileCacheSize, that.fileCacheSize)
                && Objects.equal(filesToDeletePerCycle, that.filesToDeletePerCycle);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                fileCacheSize, filesToDeletePerCycle
        );
    }

    @Override
    public String toString() {
        // The constructor rejects nulls, so both fields always appear in the output.
        return MoreObjects.toStringHelper(GcConfig.class)
                .add("fileCacheSize", fileCacheSize)
                .add("filesToDeletePerCycle", filesToDeletePerCycle)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(GcConfig copy) {
        return new Builder(copy);
    }

    public static class Builder {
        /**
         * These defaults are what builder().build() yields, and GarbageCollectorImpl.start uses
         * that as its fallback config.
         */
        private Integer fileCacheSize = 30;
        private Integer filesToDeletePerCycle = 1000;

        public Builder() {

        }

        /**
         * Copies both values, so builder(c).filesToDeletePerCycle(500).build() keeps c's cache
         * size and changes only the other setting.
         */
        public Builder(GcConfig original) {
            this.fileCacheSize = original.getFileCacheSize();
            this.filesToDeletePerCycle = original.getFilesToDeletePerCycle();
        }

        /**
         * Null is accepted here but makes build fail in the constructor check.
         */
        public Builder fileCacheSize(
                final Integer fileCacheSize) {
            this.fileCacheSize = fileCacheSize;
            return this;
        }

        public Builder filesToDeletePerCycle(
                final Integer filesToDeletePerCycle) {
            this.filesToDeletePerCycle = filesToDeletePerCycle;
            return this;
        }

        public GcConfig build() {
            return new GcConfig(
                    fileCacheSize, filesToDeletePerCycle);
        }
    }
}
