/*
 * Holds three recorder settings that must all be non-null: a delay in seconds and two flags.
 * Jackson builds instances through the annotated constructor and writes them through the annotated
 * getters, and both use the names in Field. A JSON member that is missing arrives as null and is
 * rejected by the checks. Builder starts from defaults or from an existing instance and passes
 * through the same constructor.
 */
package com.meldavik.vms.framestore;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * POJO Immutable representation of the JSON model RecorderConfig
 */
public class RecorderConfig {
  /**
   * Value Object holding JSON object struct member names
   */
  public static final class Field {
    /**
     * Shared by the creator parameters and the getter annotations, so reading and writing use the
     * same JSON names.
     */
    public static final String DELAY_TIME_SECONDS = "delay_time_seconds";
    public static final String DELETE_LONELY_ROWS = "delete_lonely_rows";
    public static final String RECOVER_FILES = "recover_files";
  }

  private final Integer delayTimeSeconds;
  private final Boolean deleteLonelyRows;
  private final Boolean recoverFiles;

  @JsonCreator
  public RecorderConfig(@JsonProperty(Field.DELAY_TIME_SECONDS) Integer delayTimeSeconds,
      @JsonProperty(Field.DELETE_LONELY_ROWS) Boolean deleteLonelyRows,
      @JsonProperty(Field.RECOVER_FILES) Boolean recoverFiles) {
    // Throws NullPointerException with the given message on a null argument; this applies equally
    // to Jackson input and to Builder.build.
    Preconditions.checkNotNull(delayTimeSeconds, "delayTimeSeconds (Integer) is a required field");
    this.delayTimeSeconds = delayTimeSeconds;
    Preconditions.checkNotNull(deleteLonelyRows, "deleteLonelyRows (Boolean) is a required field");
    this.deleteLonelyRows = deleteLonelyRows;
    Preconditions.checkNotNull(recoverFiles, "recoverFiles (Boolean) is a required field");
    this.recoverFiles = recoverFiles;
  }

  @JsonProperty(Field.DELAY_TIME_SECONDS)
  public Integer getDelayTimeSeconds() {
    return delayTimeSeconds;
  }

  @JsonProperty(Field.DELETE_LONELY_ROWS)
  public Boolean isDeleteLonelyRows() {
    return deleteLonelyRows;
  }

  @JsonProperty(Field.RECOVER_FILES)
  public Boolean isRecoverFiles() {
    return recoverFiles;
  }

  public static class Builder {
    // Initialize with default values
    private Integer delayTimeSeconds = 30;
    private Boolean deleteLonelyRows = true;
    private Boolean recoverFiles = true;

    public Builder() {
    }

    /**
     * Copies all three values, so build() with no changes returns an instance equal to original.
     */
    public Builder(RecorderConfig original) {
      this.delayTimeSeconds = original.getDelayTimeSeconds();
      this.deleteLonelyRows = original.isDeleteLonelyRows();
      this.recoverFiles = original.isRecoverFiles();
    }

    /**
     * Accepts null without complaint; the null is only rejected when build() runs the constructor.
     */
    public Builder delayTimeSeconds(Integer delayTimeSeconds) {
      this.delayTimeSeconds = delayTimeSeconds;
      return this;
    }

    public Builder deleteLonelyRows(Boolean deleteLonelyRows) {
      this.deleteLonelyRows = deleteLonelyRows;
      return this;
    }

    public Builder recoverFiles(Boolean recoverFiles) {
      this.recoverFiles = recoverFiles;
      return this;
    }

    public RecorderConfig build() {
      return new RecorderConfig(this.delayTimeSeconds, this.deleteLonelyRows, this.recoverFiles);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof RecorderConfig))
      return false;

    RecorderConfig that = (RecorderConfig) o;

    // Compares all three values with null-tolerant Objects.equal and matches hashCode below, so
    // equal instances hash alike and work as map keys.
    return Objects.equal(delayTimeSeconds, that.delayTimeSeconds)
        && Objects.equal(deleteLonelyRows, that.deleteLonelyRows) && Objects.equal(recoverFiles, that.recoverFiles);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(delayTimeSeconds, deleteLonelyRows, recoverFiles);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(RecorderConfig.class)
        .add("delayTimeSeconds", delayTimeSeconds)
        .add("deleteLonelyRows", deleteLonelyRows)
        .add("recoverFiles", recoverFiles)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same as new Builder(copy); a null copy throws NullPointerException on its first getter call.
   */
  public static Builder builder(RecorderConfig copy) {
    return new Builder(copy);
  }
}
