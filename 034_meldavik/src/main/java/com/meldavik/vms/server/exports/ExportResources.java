/*
 * A mutable value object holding four required Integer figures: the maximum disk usage percentage,
 * the used disk space percentage, the maximum export consumers and the available export consumers.
 * Jackson builds it through the annotated constructor and reads or writes it through getters and
 * setters bound to the same property names. The nested Builder gathers values and then calls that
 * constructor, so both paths reject a null field at creation time. The setters skip that check
 * afterwards. equals, hashCode and toString all cover the same four fields.
 */
package com.meldavik.vms.server.exports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Used for storing / comparing Export Resources data on a per host basis.
 *
 */
public class ExportResources {
    
    /**
     * A helper class for field names on the class {@link ExportResources}
     * 
     *
     */
    public static final class Field {
        public static final String MAX_DISK_USAGE_PERCENTAGE = "maxDiskUsagePercentage";
        public static final String USED_DISK_SPACE_PERCENTAGE = "usedDiskSpacePercentage";
        public static final String MAX_EXPORT_CONSUMERS = "maxExportConsumers";
        public static final String AVAILABLE_EXPORT_CONSUMERS = "availableExportConsumers";
    }
    
    /**
     * The fields are not final. The constructor guarantees they are non-null at creation, but the
     * chained setters can later store any value, including null.
     */
    private Integer maxDiskUsagePercentage;
    
    private Integer usedDiskSpacePercentage;
    
    private Integer maxExportConsumers;
    
    private Integer availableExportConsumers;
    
    /**
     * Jackson calls this constructor on deserialization, passing null for any property missing
     * from the input. The matching checkNotNull then throws and the read fails.
     */
    @JsonCreator
    public ExportResources(
            @JsonProperty("maxDiskUsagePercentage") Integer maxDiskUsagePercentage,
            @JsonProperty("usedDiskSpacePercentage") Integer usedDiskSpacePercentage,
            @JsonProperty("maxExportConsumers") Integer maxExportConsumers,
            @JsonProperty("availableExportConsumers") Integer availableExportConsumers) {
        // Each field is checked just before it is assigned, in declaration order, so only the
        // first null argument is reported.
        Preconditions.checkNotNull(maxDiskUsagePercentage, "maxDiskUsagePercentage (Integer) is a required field");
        this.maxDiskUsagePercentage = maxDiskUsagePercentage;
        Preconditions.checkNotNull(usedDiskSpacePercentage, "usedDiskSpacePercentage (Integer) is a required field");
        this.usedDiskSpacePercentage = usedDiskSpacePercentage;
        Preconditions.checkNotNull(maxExportConsumers, "maxExportConsumers (Integer) is a required field");
        this.maxExportConsumers = maxExportConsumers;
        Preconditions.checkNotNull(availableExportConsumers, "availableExportConsumers (Integer) is a required field");
        this.availableExportConsumers = availableExportConsumers;
    }
    
    /**
     * On the getters, the annotation sets the property name used when the object is serialized.
     */
    @JsonProperty("maxDiskUsagePercentage")
    public Integer getMaxDiskUsagePercentage(){
        return maxDiskUsagePercentage;
    }
    
    @JsonProperty("usedDiskSpacePercentage")
    public Integer getUsedDiskSpacePercentage(){
        return usedDiskSpacePercentage;
    }
    
    @JsonProperty("maxExportConsumers")
    public Integer getMaxExportConsumers(){
        return maxExportConsumers;
    }
    
    @JsonProperty("availableExportConsumers")
    public Integer getAvailableExportConsumers(){
        return availableExportConsumers;
    }
    
    /**
     * Each setter returns this so calls can be chained. None of them validates its argument, and a
     * change alters the result of hashCode for an instance already stored in a hash-based
     * collection.
     */
    @JsonProperty("maxDiskUsagePercentage")
    public ExportResources setMaxDiskUsagePercentage(Integer maxDiskUsagePercentage) {
        this.maxDiskUsagePercentage = maxDiskUsagePercentage;
        return this;
    }
    
    @JsonProperty("usedDiskSpacePercentage")
    public ExportResources setUsedDiskSpacePercentage(Integer usedDiskSpacePercentage) {
        this.usedDiskSpacePercentage = usedDiskSpacePercentage;
        return this;
    }
    
    @JsonProperty("maxExportConsumers")
    public ExportResources setMaxExportConsumers(Integer maxExportConsumers) {
        this.maxExportConsumers = maxExportConsumers;
        return this;
    }
    
    @JsonProperty("availableExportConsumers")
    public ExportResources setAvailableExportConsumers(Integer availableExportConsumers) {
        this.availableExportConsumers = availableExportConsumers;
        return this;
    }
    
    
    /**
     * Basic builder of ExportResources objects
     * 
     *
     */
    public static class Builder {
    
        /**
         * Builder fields start as null, apart from the used disk percentage. Calling build()
         * without setting the other three throws a NullPointerException from the constructor.
         */
        private Integer maxDiskUsagePercentage;
        /**
         * Defaults to 100, meaning fully used. ResourceChecker builds its instance without setting
         * this field, so it starts at 100 until the first measurement overwrites it.
         */
        private Integer usedDiskSpacePercentage = 100;
        private Integer maxExportConsumers;
        private Integer availableExportConsumers;
    
    
        public Builder() {}
        
        
        /**
         * Copies the four values through the getters, so original must not be null. If original
         * had a field set to null through a setter, build() on this builder throws.
         */
        public Builder(ExportResources original) {
            maxDiskUsagePercentage = original.getMaxDiskUsagePercentage();
            usedDiskSpacePercentage = original.getUsedDiskSpacePercentage();
            maxExportConsumers = original.getMaxExportConsumers();
            availableExportConsumers = original.getAvailableExportConsumers();
        }
        
        public Builder maxDiskUsagePercentage(Integer maxDiskUsagePercentage){
            this.maxDiskUsagePercentage = maxDiskUsagePercentage;
            return this;
        }
        
        public Builder usedDiskSpacePercentage(Integer usedDiskSpacePercentage){
            this.usedDiskSpacePercentage = usedDiskSpacePercentage;
            return this;
        }
        
        public Builder maxExportConsumers(Integer maxExportConsumers){
            this.maxExportConsumers = maxExportConsumers;
            return this;
        }
        
        public Builder availableExportConsumers(Integer availableExportConsumers){
            this.availableExportConsumers = availableExportConsumers;
            return this;
        }
        
        /**
         * No validation happens in the builder itself; the constructor's null checks are the only
         * gate.
         */
        public ExportResources build() {
            return new ExportResources(
                    maxDiskUsagePercentage,
                    usedDiskSpacePercentage,
                    maxExportConsumers,
                    availableExportConsumers
                    );
        }
    }




    @Override
    public boolean equals(Object other) {
        // The identity test short-circuits comparing an instance with itself.
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExportResources)) {
            return false;
        }
        ExportResources that = (ExportResources) other;
        // Objects.equal is null-safe, so two instances that both hold null in the same field still
        // compare equal.
        return Objects.equal(maxDiskUsagePercentage, that.maxDiskUsagePercentage)
                        && Objects.equal(usedDiskSpacePercentage, that.usedDiskSpacePercentage)
                        && Objects.equal(maxExportConsumers, that.maxExportConsumers)
                        && Objects.equal(availableExportConsumers, that.availableExportConsumers);
    }
    
    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, which keeps the two consistent.
        return Objects.hashCode(maxDiskUsagePercentage,
                        usedDiskSpacePercentage,
                        maxExportConsumers,
                        availableExportConsumers);
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields from the output instead of printing "null".
        return MoreObjects.toStringHelper(ExportResources.class)
                .add("maxDiskUsagePercentage", maxDiskUsagePercentage)
                .add("usedDiskSpacePercentage", usedDiskSpacePercentage)
                .add("maxExportConsumers", maxExportConsumers)
                .add("availableExportConsumers", availableExportConsumers)
                .omitNullValues().toString();
    }
    
    public static Builder builder() {
        return new Builder();
    }
        
    /**
     * Same as new Builder(copy): the builder starts from the four current values of copy.
     */
    public static Builder builder(ExportResources copy) {
        return new Builder(copy);
    }
}
