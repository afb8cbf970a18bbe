/*
 * Carries a company name, a Joda lock duration and an optional lock id for pre-configuring a node,
 * read and written by Jackson under the Field keys. Both Jackson and Builder.build() create
 * instances through the annotated constructor, which requires companyName and lockDuration and
 * lets lockId be null. getLockId wraps null as an empty Optional and the copying Builder unwraps
 * it back, so copying and rebuilding keeps an absent lock id absent.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Optional;

import org.joda.time.Duration;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * POJO encapsulating pre-configuration of a node.
 */
public class PreConfigureNodeRequest {

    public static final class Field {
        public static final String COMPANY_NAME = "company_name";
        public static final String LOCK_DURATION = "lock_duration";
        public static final String LOCK_ID = "lock_id";
    }

    /**
     * The name of the company to use for pre-configuration.
     */
    private final String companyName;
    /**
     * The amount of time to lock the company pre-configuration.
     */
    private final Duration lockDuration;
    /**
     * An optional lock id.
     */
    private final String lockId;

    @JsonCreator
    public PreConfigureNodeRequest(@JsonProperty(Field.COMPANY_NAME) String companyName,
                                   @JsonProperty(Field.LOCK_DURATION) Duration lockDuration,
                                   @JsonProperty(Field.LOCK_ID) String lockId) {
        // Guava's checkNotNull throws NullPointerException with this message, so JSON without
        // company_name cannot produce an instance.
        checkNotNull(companyName, "companyName (String) is a required field");
        this.companyName = companyName;

        checkNotNull(lockDuration, "lockDuration (Duration) is a required field");
        this.lockDuration = lockDuration;

        // No check here: a missing lock_id leaves this null, and the getter turns that into an
        // empty Optional.
        this.lockId = lockId;
    }

    /**
     * The name of the company to use for pre-configuration.
     * @return String
     */
    @JsonProperty(Field.COMPANY_NAME)
    public String getCompanyName() {
        return companyName;
    }

    /**
     * The amount of time to lock the company pre-configuration.
     * @return Duration
     */
    @JsonProperty(Field.LOCK_DURATION)
    public Duration getLockDuration() {
        return lockDuration;
    }

    /**
     * An optional lock id.
     * @return optional String
     */
    @JsonProperty(Field.LOCK_ID)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getLockId() {
        // With NON_EMPTY, an absent lock id leaves lock_id out of the written JSON instead of
        // writing null.
        return Optional.ofNullable(lockId);
    }

    /**
     * Has no defaults, so build() throws NullPointerException unless companyName and lockDuration
     * are both set, either through their setters or by copying an existing request.
     */
    public static class Builder {
        private String companyName;
        private Duration lockDuration;
        private String lockId;

        public Builder() {
            super();
        }

        public Builder(PreConfigureNodeRequest original) {
            companyName = original.getCompanyName();
            lockDuration = original.getLockDuration();
            lockId = original.getLockId().orElse(null);
        }

        public Builder companyName(String companyName) {
            this.companyName = companyName;
            return this;
        }

        public Builder lockDuration(Duration lockDuration) {
            this.lockDuration = lockDuration;
            return this;
        }

        public Builder lockId(String lockId) {
            this.lockId = lockId;
            return this;
        }

        public PreConfigureNodeRequest build() {
            return new PreConfigureNodeRequest(companyName, lockDuration, lockId);
        }
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreConfigureNodeRequest)) {
            return false;
        }

        PreConfigureNodeRequest that = (PreConfigureNodeRequest) other;
        // Joda Duration equality compares the length in milliseconds, so two requests locking for
        // the same span match however each Duration was created.
        return Objects.equal(companyName, that.companyName) &&
                Objects.equal(lockDuration, that.lockDuration) &&
                Objects.equal(lockId, that.lockId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(companyName, lockDuration, lockId);
    }

    @Override
    public String toString() {
        // omitNullValues hides lockId when it is null, so a request without a lock id prints only
        // the two required fields.
        return MoreObjects.toStringHelper(PreConfigureNodeRequest.class)
                .add("companyName", companyName)
                .add("lockDuration", lockDuration)
                .add("lockId", lockId)
                .omitNullValues()
                .toString();
    }

    /**
     * Create a builder for this class.
     * @return PreConfigureNodeRequest builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a builder for this class.
     * @param copy The PreConfigureNodeRequest object to copy
     * @return PreConfigureNodeRequest builder
     */
    public static Builder builder(PreConfigureNodeRequest copy) {
        // The returned builder holds all three values of the given request, so changing one setter
        // and calling build() gives a new request with the other values unchanged.
        return new Builder(copy);
    }

}
