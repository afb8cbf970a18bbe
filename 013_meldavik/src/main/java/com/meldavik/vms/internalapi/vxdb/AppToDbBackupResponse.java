/*
 * Reports the outcome of a database backup as an immutable JSON message, with a required success
 * flag and an optional reason. Jackson and Builder.build() both reach the constructor, which
 * throws NullPointerException when success is null. A null reason is kept and read back as an
 * empty Optional.
 */
package com.meldavik.vms.internalapi.vxdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class AppToDbBackupResponse {
    private final Boolean success;
    private final String reason;

    public static final class Field {
        public static final String SUCCESS = "success";
        public static final String REASON = "reason";
    }

    @JsonCreator
    public AppToDbBackupResponse(@JsonProperty(Field.SUCCESS) final Boolean success,
            @JsonProperty(Field.REASON) final String reason) {
        // A Builder left empty fails here, because its success starts as null rather than false.
        Preconditions.checkNotNull(success, "success (Boolean) is a required field");
        this.success = success;
        this.reason = reason;
    }

    @JsonProperty(Field.SUCCESS)
    public Boolean isSuccess() {
        return success;
    }

    @JsonProperty(Field.REASON)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getReason() {
        return Optional.ofNullable(reason);
    }

    public static class Builder {
        private Boolean success;
        private String reason;

        public Builder() {}

        public Builder(AppToDbBackupResponse original) {
            success = original.isSuccess();
            // An absent reason maps back to null, so rebuilding a copy gives an object equal to
            // the original.
            reason = original.getReason().orElse(null);
        }

        public Builder success(Boolean success) {
            this.success = success;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public AppToDbBackupResponse build() {
            return new AppToDbBackupResponse(success, reason);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppToDbBackupResponse)) {
            return false;
        }
        AppToDbBackupResponse that = (AppToDbBackupResponse) other;
        // Both fields compare by value with nulls equal to each other; hashCode below uses the
        // same pair.
        return Objects.equal(success, that.success) && Objects.equal(reason, that.reason);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(success, reason);
    }

    @Override
    public String toString() {
        // A null reason is dropped from the text; for example, success true with no reason prints
        // AppToDbBackupResponse{success=true}.
        return MoreObjects.toStringHelper(AppToDbBackupResponse.class).add("success", success).add("reason", reason)
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AppToDbBackupResponse copy) {
        return new Builder(copy);
    }
}
