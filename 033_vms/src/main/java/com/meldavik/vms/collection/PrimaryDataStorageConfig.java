/*
 * Holds an immutable record of the primary data drive chosen by the GC handler and whether buffers
 * were already updated. Jackson reads and writes it under the names in Field. The builder defaults
 * to "None" and false, which the handler treats as "not yet chosen". Both fields are required: the
 * constructor rejects null, so a stored value missing either property cannot be read back.
 */
package com.meldavik.vms.collection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class PrimaryDataStorageConfig {
    private final String primaryDataVolume;
    private final Boolean hasUpdatedBuffers;

    public static final class Field {
        public static final String PRIMARY_DATA_VOLUME = "primary_data_volume";
        public static final String HAS_UPDATED_BUFFERS = "has_updated_buffers";
    }

    /**
     * Used by Jackson and by build(). Any null argument, from JSON or from a builder setter,
     * raises NullPointerException with the field's message.
     */
    @JsonCreator
    public PrimaryDataStorageConfig(
            @JsonProperty(Field.PRIMARY_DATA_VOLUME) String primaryDataVolume,
            @JsonProperty(Field.HAS_UPDATED_BUFFERS) Boolean hasUpdatedBuffers) {
        Preconditions.checkNotNull(primaryDataVolume, "primaryDataVolume (String) is a required field");
        this.primaryDataVolume = primaryDataVolume;
        Preconditions.checkNotNull(hasUpdatedBuffers, "hasUpdatedBuffers (Boolean) is a required field");
        this.hasUpdatedBuffers = hasUpdatedBuffers;
    }

    @JsonProperty(Field.PRIMARY_DATA_VOLUME)
    public String getPrimaryDataVolume() {
        return this.primaryDataVolume;
    }

    @JsonProperty(Field.HAS_UPDATED_BUFFERS)
    public Boolean isHasUpdatedBuffers() {
        return this.hasUpdatedBuffers;
    }

    public static class Builder {

        private String primaryDataVolume;
        private Boolean hasUpdatedBuffers;

        /**
         * These defaults form the fallback config and give a usable value when no setter is
         * called.
         */
        public Builder(){
            this.primaryDataVolume = "None";
            this.hasUpdatedBuffers = false;
        }

        /**
         * Copies both fields so a stored config can be altered and rebuilt.
         */
        public Builder(PrimaryDataStorageConfig original){
            this.primaryDataVolume = original.getPrimaryDataVolume();
            this.hasUpdatedBuffers = original.isHasUpdatedBuffers();
        }

        public Builder primaryDataVolume(String primaryDataVolume) {
            this.primaryDataVolume = primaryDataVolume;
            return this;
        }
        public Builder hasUpdatedBuffers(Boolean hasUpdatedBuffers) {
            this.hasUpdatedBuffers = hasUpdatedBuffers;
            return this;
        }

        /**
         * No validation happens here beyond the constructor's null checks.
         */
        public PrimaryDataStorageConfig build() {
            return new PrimaryDataStorageConfig(
                    this.primaryDataVolume,
                    this.hasUpdatedBuffers
            );
        }
    }

    /**
     * Two configs are equal when both the drive string and the flag match.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrimaryDataStorageConfig)) {
            return false;
        }
        PrimaryDataStorageConfig that = (PrimaryDataStorageConfig) other;
        return Objects.equal(this.primaryDataVolume, that.primaryDataVolume) &&
                Objects.equal(this.hasUpdatedBuffers, that.hasUpdatedBuffers);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                primaryDataVolume,
                hasUpdatedBuffers);
    }

    /**
     * Because the constructor rejects nulls, omitNullValues never drops a field.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PrimaryDataStorageConfig.class)
                .add("primaryDataVolume", primaryDataVolume)
                .add("hasUpdatedBuffers", hasUpdatedBuffers)
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PrimaryDataStorageConfig copy) {
        return new Builder(copy);
    }
}
