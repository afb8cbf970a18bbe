/*
 * Immutable activation resource carrying a count and an id. It is built either by Jackson from
 * JSON or through Builder, and both paths reach the one private constructor that validates the
 * values. The resource type is always ACTIVATION with NULL_ETAG, and equality and hashing combine
 * the inherited resource state with the two fields.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

/**
 * Activation representation
 */
public class Activation extends SerenityResource {

    public static final class Field {
        public static final String COUNT = "count";
        public static final String ID = "id";
    }

    private final Integer count;
    private final String id;

    @JsonCreator
    private Activation(
            final @JsonProperty(Field.COUNT) Integer count,
            final @JsonProperty(Field.ID) String id) {
        // The etag is fixed rather than taken from JSON, so no incoming etag is ever kept on an
        // activation.
        super(ResourceTypeEnum.ACTIVATION, NULL_ETAG);
        Preconditions.checkNotNull(count);
        // checkNotNull returns its argument, so this single line rejects a null id with
        // NullPointerException and an empty id with IllegalArgumentException.
        Preconditions.checkArgument(!Preconditions.checkNotNull(id).isEmpty());

        this.count = count;
        this.id = id;
    }

    @JsonProperty(Field.COUNT)
    public Integer getCount() {
        return count;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Activation)) {
            return false;
        }

        final Activation that = (Activation) other;

        // Both the inherited resource state and the two fields must match; Objects.equal also
        // treats two null values as equal.
        return super.equals(other) &&
                Objects.equal(count, that.count) &&
                Objects.equal(id, that.id);
    }

    @Override
    public int hashCode() {
        // Sum of the inherited hash and the field hash, so objects that are equal under equals
        // produce the same total.
        return super.hashCode() + Objects.hashCode(count, id);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.COUNT, count)
                .add(Field.ID, id)
                .toString();
    }

    /**
     * Mutable holder with no checks of its own; validation runs only in build, so an unset count
     * or id fails at build time.
     */
    public static final class Builder {
        private Integer count;
        private String id;

        private Builder() {
        }

        /**
         * Overwrites both values from an existing instance, so a later setter can change one of
         * them before build; a null instance throws NullPointerException.
         */
        public Builder copy(final Activation existingInstance) {
            Preconditions.checkNotNull(existingInstance);
            this.count = existingInstance.count;
            this.id = existingInstance.id;
            return this;
        }

        public Activation build() {
            return new Activation(count, id);
        }

        public Builder count(final Integer count) {
            this.count = count;
            return this;
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
