/*
 * Describes a set of changes to an export as an immutable JSON value in which each of nine fields
 * is either present or absent. No field is required and none is checked, so builder().build()
 * gives a patch with nothing set and Jackson accepts any subset of the keys. Getters return every
 * field as Optional, and with NON_EMPTY an absent one is left out of the written JSON, so only the
 * set fields are sent. The copy Builder unwraps those Optionals to null, making a rebuilt copy
 * equal to its source; equals, hashCode and toString all use the same nine fields.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.serenity.types.ExportFormatEnum;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;

import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Set of possible values that can be patched on an export
 *
 */
public class InternalExportPatchV1 {

    /**
     * Two keys differ from the field names: "percent_complete" maps to estimatedPercentComplete
     * and "remaining" to estimatedSecondsRemaining, so the JSON key, not the Java name, is what
     * appears in the data.
     */
    public static final class Field {
        public static final String COMPLETED = "completed";
        public static final String PERCENT_COMPLETE = "percent_complete";
        public static final String REMAINING = "remaining";
        public static final String SIZE = "size";
        public static final String STATUS = "status";
        public static final String STATUS_REASON = "status_reason";
        public static final String FORMAT = "format";
        public static final String EXPORT_SERVICE_ID = "export_service_id";
        public static final String FAILURE_COUNT = "failure_count";
    }

    /**
     * Time the export completed
     */
    private final DateTime completed;

    /**
     * percent_complete of export
     */
    private final Double estimatedPercentComplete;

    /**
     * Estimated remaining seconds to complete export
     */
    private final Integer estimatedSecondsRemaining;

    /**
     * bytes
     */
    private final Integer size;

    /**
     * Status value for this export
     */
    private final ExportStatusEnum status;

    /**
     * Status reason value for this export
     */
    private final ExportStatusReasonEnum statusReason;

    /**
     * Export Format
     */
    private final ExportFormatEnum format;

    /**
     * Assigned ID for Export Service instance.
     */
    private final UUID exportServiceId;

    /**
     * Number of failed attempts to complete this export
     */
    private final Integer failureCount;

    /**
     * Jackson passes null for any key missing from the input and nothing here rejects null, so the
     * JSON object {} becomes an all-absent patch. Values are taken as given: no range check
     * applies to the percentage, the seconds, the size or the failure count.
     */
    @JsonCreator
    public InternalExportPatchV1(
        @JsonProperty(Field.COMPLETED) DateTime completed,
        @JsonProperty(Field.PERCENT_COMPLETE) Double estimatedPercentComplete,
        @JsonProperty(Field.REMAINING) Integer estimatedSecondsRemaining,
        @JsonProperty(Field.SIZE) Integer size,
        @JsonProperty(Field.STATUS) ExportStatusEnum status,
        @JsonProperty(Field.STATUS_REASON) ExportStatusReasonEnum statusReason,
        @JsonProperty(Field.FORMAT) ExportFormatEnum format,
        @JsonProperty(Field.EXPORT_SERVICE_ID) UUID exportServiceId,
        @JsonProperty(Field.FAILURE_COUNT) Integer failureCount) {
        this.completed = completed;
        this.estimatedPercentComplete = estimatedPercentComplete;
        this.estimatedSecondsRemaining = estimatedSecondsRemaining;
        // As an Integer count of bytes, size can hold at most 2147483647, just under 2 GiB.
        this.size = size;
        this.status = status;
        this.statusReason = statusReason;
        this.format = format;
        this.exportServiceId = exportServiceId;
        this.failureCount = failureCount;
    }

    @JsonProperty(Field.COMPLETED)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<DateTime> getCompleted() {
        return Optional.ofNullable(this.completed);
    }

    /**
     * The Optional is empty both when percent_complete was missing and when it was an explicit
     * null, so a reader cannot tell those two inputs apart.
     */
    @JsonProperty(Field.PERCENT_COMPLETE)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Double> getEstimatedPercentComplete() {
        return Optional.ofNullable(this.estimatedPercentComplete);
    }

    @JsonProperty(Field.REMAINING)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Integer> getEstimatedSecondsRemaining() {
        return Optional.ofNullable(this.estimatedSecondsRemaining);
    }

    @JsonProperty(Field.SIZE)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Integer> getSize() {
        return Optional.ofNullable(this.size);
    }

    /**
     * status and statusReason are separate fields with nothing tying one to the other, so a patch
     * may carry a reason without a status.
     */
    @JsonProperty(Field.STATUS)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ExportStatusEnum> getStatus() {
        return Optional.ofNullable(this.status);
    }

    @JsonProperty(Field.STATUS_REASON)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ExportStatusReasonEnum> getStatusReason() {
        return Optional.ofNullable(this.statusReason);
    }

    @JsonProperty(Field.FORMAT)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ExportFormatEnum> getFormat() {
        return Optional.ofNullable(this.format);
    }

    @JsonProperty(Field.EXPORT_SERVICE_ID)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<UUID> getExportServiceId() {
        return Optional.ofNullable(this.exportServiceId);
    }

    /**
     * Returns Optional.empty() when the count was never set, which is distinct from a present
     * count of zero.
     */
    @JsonProperty(Field.FAILURE_COUNT)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Integer> getFailureCount() {
        return Optional.ofNullable(this.failureCount);
    }

    /**
     * Collects any subset of the nine values; build() never throws, since the constructor has no
     * required fields.
     */
    public static class Builder {
        private DateTime completed;
        private Double estimatedPercentComplete;
        private Integer estimatedSecondsRemaining;
        private Integer size;
        private ExportStatusEnum status;
        private ExportStatusReasonEnum statusReason;
        private ExportFormatEnum format;
        private UUID exportServiceId;
        private Integer failureCount;

        public Builder() {
        }

        /**
         * Unwraps each Optional to null so a field absent in the source stays absent, and
         * builder(patch).build() equals patch.
         */
        public Builder(final InternalExportPatchV1 ctorArg) {
            this.completed = ctorArg.getCompleted().orElse(null);
            this.estimatedPercentComplete = ctorArg.getEstimatedPercentComplete().orElse(null);
            this.estimatedSecondsRemaining = ctorArg.getEstimatedSecondsRemaining().orElse(null);
            this.size = ctorArg.getSize().orElse(null);
            this.status = ctorArg.getStatus().orElse(null);
            this.statusReason = ctorArg.getStatusReason().orElse(null);
            this.format = ctorArg.getFormat().orElse(null);
            this.exportServiceId = ctorArg.getExportServiceId().orElse(null);
            this.failureCount = ctorArg.getFailureCount().orElse(null);
        }

        public Builder completed(DateTime completed) {
            this.completed = completed;
            return this;
        }

        public Builder estimatedPercentComplete(Double estimatedPercentComplete) {
            this.estimatedPercentComplete = estimatedPercentComplete;
            return this;
        }

        public Builder estimatedSecondsRemaining(Integer estimatedSecondsRemaining) {
            this.estimatedSecondsRemaining = estimatedSecondsRemaining;
            return this;
        }

        public Builder size(Integer size) {
            this.size = size;
            return this;
        }

        /**
         * Returns this for chaining; passing null makes status absent again, so it is left out of
         * the JSON written for the next built patch.
         */
        public Builder status(ExportStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder statusReason(ExportStatusReasonEnum statusReason) {
            this.statusReason = statusReason;
            return this;
        }

        public Builder format(ExportFormatEnum format) {
            this.format = format;
            return this;
        }

        public Builder exportServiceId(UUID exportServiceId) {
            this.exportServiceId = exportServiceId;
            return this;
        }

        public Builder failureCount(Integer failureCount) {
            this.failureCount = failureCount;
            return this;
        }

        /**
         * Passes the values positionally in constructor order; a new field has to be added here,
         * in the constructor, equals, hashCode and toString together.
         */
        public InternalExportPatchV1 build() {
            return new InternalExportPatchV1(this.completed, this.estimatedPercentComplete, this.estimatedSecondsRemaining, this.size, this.status, this.statusReason, this.format, this.exportServiceId, this.failureCount);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InternalExportPatchV1)) {
            return false;
        }
        final InternalExportPatchV1 that = (InternalExportPatchV1) other;
        // Objects.equal treats two absent values as equal, so two empty patches compare equal;
        // estimatedPercentComplete goes through Double.equals, where 0.0 and -0.0 differ and NaN
        // equals NaN.
        return Objects.equal(this.completed, that.completed)
            && Objects.equal(this.estimatedPercentComplete, that.estimatedPercentComplete)
            && Objects.equal(this.estimatedSecondsRemaining, that.estimatedSecondsRemaining)
            && Objects.equal(this.size, that.size)
            && Objects.equal(this.status, that.status)
            && Objects.equal(this.statusReason, that.statusReason)
            && Objects.equal(this.format, that.format)
            && Objects.equal(this.exportServiceId, that.exportServiceId)
            && Objects.equal(this.failureCount, that.failureCount);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the nine fields equals compares, so equal patches hash alike.
        return Objects.hashCode(this.completed, this.estimatedPercentComplete, this.estimatedSecondsRemaining, this.size, this.status, this.statusReason, this.format, this.exportServiceId, this.failureCount);
    }

    @Override
    public String toString() {
        // omitNullValues prints only the fields that are set; a patch with just status and
        // failureCount set prints those two alone.
        return MoreObjects.toStringHelper(InternalExportPatchV1.class)
            .add("completed", this.completed)
            .add("estimatedPercentComplete", this.estimatedPercentComplete)
            .add("estimatedSecondsRemaining", this.estimatedSecondsRemaining)
            .add("size", this.size)
            .add("status", this.status)
            .add("statusReason", this.statusReason)
            .add("format", this.format)
            .add("exportServiceId", this.exportServiceId)
            .add("failureCount", this.failureCount)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a Builder from every value of copy, ready for changes before build().
     */
    public static Builder builder(final InternalExportPatchV1 copy) {
        return new Builder(copy);
    }

}
