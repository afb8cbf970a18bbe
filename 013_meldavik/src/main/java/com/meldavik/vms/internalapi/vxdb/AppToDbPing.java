/*
 * Wraps an optional checkStatus flag in an immutable JSON message. It has no required field, so
 * the constructor, Jackson and an empty Builder all accept null, and the getter then returns an
 * empty Optional.
 */
package com.meldavik.vms.internalapi.vxdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Optional;

public class AppToDbPing {
    private final Boolean checkStatus;

    public static final class Field {
        public static final String CHECK_STATUS = "check_status";
    }

    @JsonCreator
    public AppToDbPing(@JsonProperty(Field.CHECK_STATUS) final Boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    @JsonProperty(Field.CHECK_STATUS)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isCheckStatus() {
        return Optional.ofNullable(checkStatus);
    }

    public static class Builder {
        private Boolean checkStatus;

        public Builder() {}

        public Builder(AppToDbPing original) {
            // Keeps null for an absent flag, so a copy rebuilds into an object equal to the
            // original.
            checkStatus = original.isCheckStatus().orElse(null);
        }

        public Builder checkStatus(Boolean checkStatus) {
            this.checkStatus = checkStatus;
            return this;
        }

        public AppToDbPing build() {
            return new AppToDbPing(checkStatus);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppToDbPing)) {
            return false;
        }
        AppToDbPing that = (AppToDbPing) other;
        return Objects.equal(checkStatus, that.checkStatus);
    }

    @Override
    public int hashCode() {
        // The hash is 31 plus the flag's hash: 1262 for true (1231 + 31), 1268 for false (1237 +
        // 31) and 31 when the flag is absent.
        return Objects.hashCode(checkStatus);
    }

    @Override
    public String toString() {
        // With no flag the result is AppToDbPing{}, since omitNullValues drops the only field.
        return MoreObjects.toStringHelper(AppToDbPing.class).add("checkStatus", checkStatus).omitNullValues().toString();
    }

    /**
     * Constructs a new builder for {@link AppToDbPing}.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AppToDbPing copy) {
        return new Builder(copy);
    }
}
