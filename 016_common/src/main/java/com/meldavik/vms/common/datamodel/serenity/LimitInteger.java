/*
 * Describes an integer limit on one named field: a required field name with an optional default
 * value, lower bound and upper bound. JSON input comes in through the Jackson creator and code
 * input through the Builder, and both go through one validating constructor. That constructor
 * stores nulls as absent Optionals and compares no bound with another. Equality and hashing cover
 * the superclass state plus all four values, so two limits match only if every value matches,
 * including which values are absent.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Serenity LimitInteger resource.
 */
public class LimitInteger extends SerenityResource {
    private static final String FIELD_NAME_PROPERTY_NAME = "field_name";
    private static final String DEFAULT_VALUE_PROPERTY_NAME = "default_value";
    private static final String MIN_PROPERTY_NAME = "min";
    private static final String MAX_PROPERTY_NAME = "max";

    private final String fieldName;
    private final Optional<Integer> defaultValue;
    private final Optional<Integer> max;
    private final Optional<Integer> min;

    @JsonCreator
    private LimitInteger(@JsonProperty(value = "_type") final String type,
                         @JsonProperty(value = FIELD_NAME_PROPERTY_NAME) final String fieldName,
                         @JsonProperty(value = DEFAULT_VALUE_PROPERTY_NAME) final Integer defaultValue,
                         @JsonProperty(value = MIN_PROPERTY_NAME) final Integer min,
                         @JsonProperty(value = MAX_PROPERTY_NAME) final Integer max) {
        // The kind is always LIMIT_INTEGER, whatever _type holds; the _type text is only checked,
        // never kept.
        super(ResourceTypeEnum.LIMIT_INTEGER, null);

        checkArgument(!checkNotNull(type, "_type").isEmpty(), "_type");
        // Order matters: null is rejected with NullPointerException before the emptiness test,
        // which raises IllegalArgumentException carrying the property name as its message.
        checkArgument(!checkNotNull(fieldName, FIELD_NAME_PROPERTY_NAME).isEmpty(), FIELD_NAME_PROPERTY_NAME);

        this.fieldName = fieldName;
        // Example: a default of 5 is stored as Optional.of(5), and a null default as
        // Optional.absent().
        this.defaultValue = fromNullable(defaultValue);
        this.min = fromNullable(min);
        this.max = fromNullable(max);
    }

    @JsonProperty(value = FIELD_NAME_PROPERTY_NAME)
    public String getFieldName() {
        return fieldName;
    }

    @JsonProperty(value = DEFAULT_VALUE_PROPERTY_NAME)
    public Optional<Integer> getDefaultValue() {
        return defaultValue;
    }

    @JsonProperty(value = MIN_PROPERTY_NAME)
    public Optional<Integer> getMin() {
        return min;
    }

    @JsonProperty(value = MAX_PROPERTY_NAME)
    public Optional<Integer> getMax() {
        return max;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LimitInteger)) {
            return false;
        }
        final LimitInteger that = (LimitInteger) other;
        // Absent and present are distinct, so min 1 with no max does not equal min 1 with max 0.
        return super.equals(other)
                && Objects.equal(fieldName, that.fieldName)
                && Objects.equal(defaultValue, that.defaultValue)
                && Objects.equal(min, that.min)
                && Objects.equal(max, that.max);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the field hashes by plain int addition, which can wrap
        // without error.
        return super.hashCode() +
                Objects.hashCode(fieldName, defaultValue, min, max);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(FIELD_NAME_PROPERTY_NAME, fieldName)
                .add(DEFAULT_VALUE_PROPERTY_NAME, defaultValue)
                .add(MIN_PROPERTY_NAME, min)
                .add(MAX_PROPERTY_NAME, max)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String fieldName;
        private Integer defaultValue;
        private Integer max;
        private Integer min;

        private Builder() {
        }

        public LimitInteger build() {
            // Builds a fresh object from the current settings each time with the tag
            // "Limit.Integer"; the builder can be reused, and later calls see later setter values.
            return new LimitInteger("Limit.Integer", fieldName, defaultValue, min, max);
        }

        /**
         * Takes a boxed Integer so that null can mean "no default", which the constructor turns
         * into an absent Optional.
         */
        public Builder defaultValue(final Integer defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder fieldName(final String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder max(final Integer max) {
            this.max = max;
            return this;
        }

        public Builder min(final Integer min) {
            this.min = min;
            return this;
        }
    }
}
