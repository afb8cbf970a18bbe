package com.meldavik.vms.framestore;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Configuration information sent/received from the recorder.
 */
public class RecorderConfig
{
    /**
     * Property Keys.
     */
    public static final class Field
    {
        /**
         * JSON property names, shared by the constructor and the getters so they stay in sync.
         */
        public static final String DELAY_TIME_SECONDS = "delay_time_seconds";
        public static final String DELETE_LONELY_ROWS = "delete_lonely_rows";
        public static final String RECOVER_FILES = "recover_files";
    }

    /**
     * Boxed types let null be detected in the constructor; once constructed, none is ever null.
     */
    private final Integer delayTimeSeconds;
    private final Boolean deleteLonelyRows;
    private final Boolean recoverFiles;

    /**
     * Constructor.
     * 
     * @param delayTimeSeconds
     *            constructor parameter for {@link #delayTimeSeconds}
     * @param deleteLonelyRows
     *            constructor parameter for {@link #deleteLonelyRows}
     * @param recoverFiles
     *            constructor parameter for {@link #recoverFiles}
     */
    @JsonCreator
    public RecorderConfig(
            @JsonProperty(Field.DELAY_TIME_SECONDS) final Integer delayTimeSeconds,
            @JsonProperty(Field.DELETE_LONELY_ROWS) final Boolean deleteLonelyRows,
            @JsonProperty(Field.RECOVER_FILES) final Boolean recoverFiles)
    {

        // Every field is required; a missing JSON property or a builder value set to null throws
        // NullPointerException here.
        this.delayTimeSeconds = Preconditions.checkNotNull(delayTimeSeconds, "delayTimeSeconds (Integer) is a required field");
        this.deleteLonelyRows = Preconditions.checkNotNull(deleteLonelyRows, "deleteLonelyRows (Boolean) is a required field");
        this.recoverFiles = Preconditions.checkNotNull(recoverFiles, "recoverFiles (Boolean) is a required field");

    }

    /**
     * Required.
     * 
     * @return {@link #delayTimeSeconds}
     */
    @JsonProperty(Field.DELAY_TIME_SECONDS)
    public Integer getDelayTimeSeconds()
    {

        return this.delayTimeSeconds;

    }

    /**
     * Required.
     * 
     * @return {@link #deleteLonelyRows}
     */
    @JsonProperty(Field.DELETE_LONELY_ROWS)
    public Boolean isDeleteLonelyRows()
    {

        return this.deleteLonelyRows;

    }

    /**
     * Required.
     * 
     * @return {@link #recoverFiles}
     */
    @JsonProperty(Field.RECOVER_FILES)
    public Boolean isRecoverFiles()
    {

        return this.recoverFiles;

    }

    /** Builder. */
    public static class Builder
    {

        private Integer delayTimeSeconds;
        private Boolean deleteLonelyRows;
        private Boolean recoverFiles;

        /**
         * Creates a new Builder, populated with the default values.
         */
        public Builder()
        {
            // Defaults: a 30 second delay, and both cleanup options on.
            delayTimeSeconds = 30;
            deleteLonelyRows = true;
            recoverFiles = true;
        }

        /**
         * Creates a new Builder, populated with values copied from the provided example.
         * 
         * @param orig
         *            the {@link RecorderConfig} instance from which to copy values
         */
        public Builder(RecorderConfig orig)
        {

            // Copies the three values; the new builder and the original do not share mutable
            // state.
            this.delayTimeSeconds = orig.getDelayTimeSeconds();
            this.deleteLonelyRows = orig.isDeleteLonelyRows();
            this.recoverFiles = orig.isRecoverFiles();

        }

        /**
         * Sets the delayTimeSeconds property.
         * 
         * @param delayTimeSeconds
         *            the new value for delayTimeSeconds
         * @return this
         */
        public Builder delayTimeSeconds(Integer delayTimeSeconds)
        {
            // Null is accepted here but rejected by build().
            this.delayTimeSeconds = delayTimeSeconds;
            return this;
        }

        /**
         * Sets the deleteLonelyRows property.
         * 
         * @param deleteLonelyRows
         *            the new value for deleteLonelyRows
         * @return this
         */
        public Builder deleteLonelyRows(Boolean deleteLonelyRows)
        {
            this.deleteLonelyRows = deleteLonelyRows;
            return this;
        }

        /**
         * Sets the recoverFiles property.
         * 
         * @param recoverFiles
         *            the new value for recoverFiles
         * @return this
         */
        public Builder recoverFiles(Boolean recoverFiles)
        {
            this.recoverFiles = recoverFiles;
            return this;
        }

        /**
         * Creates a new RecorderConfig, using this Builder for the constructor parameters.
         * 
         * @return the new model
         */
        public RecorderConfig build()
        {

            // Goes through the checking constructor, so build() throws if any value was set to
            // null.
            return new RecorderConfig(this.delayTimeSeconds, this.deleteLonelyRows, this.recoverFiles);

        }
    }

    /**
     * Uses the standard equals mechanism for Value Objects.
     * 
     * @param o
     *            object to compare
     * @return true if the objects' attributes are equal
     */
    @Override
    public boolean equals(Object o)

    {

        if (this == o)
        {

            return true;
        }

        if (!(o instanceof RecorderConfig))
        {

            return false;
        }

        final RecorderConfig that = (RecorderConfig) o;

        // Compares all three fields by value; must stay in step with hashCode.
        return Objects.equal(this.delayTimeSeconds, that.delayTimeSeconds) && Objects.equal(this.deleteLonelyRows, that.deleteLonelyRows) && Objects.equal(this.recoverFiles, that.recoverFiles);

    }

    /**
     * Uses the standard hashcode mechanism for Value Objects.
     * 
     * @return the object's hashcode
     */
    @Override
    public int hashCode()

    {

        // Hashes the same three fields that equals compares.
        return Objects.hashCode(this.delayTimeSeconds, this.deleteLonelyRows, this.recoverFiles);

    }

    /**
     * Uses the standard toString mechanism for Value Objects.
     * 
     * @return a String for the object
     */
    @Override
    public String toString()

    {

        // omitNullValues has no effect on a built instance, since every field is non-null.
        return MoreObjects.toStringHelper(RecorderConfig.class)

                .add("delayTimeSeconds", this.delayTimeSeconds)

                .add("deleteLonelyRows", this.deleteLonelyRows)

                .add("recoverFiles", this.recoverFiles)

                .omitNullValues()

                .toString();

    }

    /**
     * Returns a new builder, populated with the default values.
     * 
     * @return a new builder
     */
    public static Builder builder()

    {

        return new Builder();

    }

    /**
     * Returns a new builder, populated with the values of the given instance.
     * 
     * @param copy
     *            the instance from which to copy values
     * @return a new builder
     */
    public static Builder builder(RecorderConfig copy)

    {

        return new Builder(copy);

    }

}
