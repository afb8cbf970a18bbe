/*
 * Holds a float limit on one named field: a required field name plus an optional default, minimum
 * and maximum. Jackson builds it from JSON through the private creator, and code builds it through
 * the Builder. Both paths end in the same constructor, which checks the type tag and the field
 * name and wraps each nullable number in a Guava Optional. So a missing JSON property and an unset
 * builder value both become absent. The class has no setters, and equals, hashCode and toString
 * combine the superclass state with these four values.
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
 * Serenity LimitFloat resource.
 */
public class LimitFloat extends SerenityResource {
    private static final String FIELD_NAME_PROPERTY_NAME = "field_name";
    private static final String DEFAULT_VALUE_PROPERTY_NAME = "default_value";
    private static final String MIN_PROPERTY_NAME = "min";
    private static final String MAX_PROPERTY_NAME = "max";

    private final String fieldName;
    private final Optional<Float> defaultValue;
    private final Optional<Float> max;
    private final Optional<Float> min;

    @JsonCreator
    private LimitFloat(@JsonProperty(value = "_type") final String type,
                       @JsonProperty(value = FIELD_NAME_PROPERTY_NAME) final String fieldName,
                       @JsonProperty(value = DEFAULT_VALUE_PROPERTY_NAME) final Float defaultValue,
                       @JsonProperty(value = MIN_PROPERTY_NAME) final Float min,
                       @JsonProperty(value = MAX_PROPERTY_NAME) final Float max) {
        // The resource kind is fixed here whatever the incoming _type text says, and null is
        // passed as the second superclass argument.
        super(ResourceTypeEnum.LIMIT_FLOAT, null);

        // _type must be non-null (NullPointerException) and non-empty (IllegalArgumentException),
        // but it is not stored anywhere after this check.
        checkArgument(!checkNotNull(type, "_type").isEmpty(), "_type");
        // A builder that never set fieldName fails here with NullPointerException, and an empty
        // name fails with IllegalArgumentException.
        checkArgument(!checkNotNull(fieldName, FIELD_NAME_PROPERTY_NAME).isEmpty(), FIELD_NAME_PROPERTY_NAME);

        this.fieldName = fieldName;
        // A null becomes Optional.absent(); default, min and max are kept as given and are not
        // compared with one another here.
        this.defaultValue = fromNullable(defaultValue);
        this.min = fromNullable(min);
        this.max = fromNullable(max);
    }

    @JsonProperty(value = FIELD_NAME_PROPERTY_NAME)
    public String getFieldName() {
        return fieldName;
    }

    @JsonProperty(value = DEFAULT_VALUE_PROPERTY_NAME)
    public Optional<Float> getDefaultValue() {
        return defaultValue;
    }

    @JsonProperty(value = MIN_PROPERTY_NAME)
    public Optional<Float> getMin() {
        return min;
    }

    @JsonProperty(value = MAX_PROPERTY_NAME)
    public Optional<Float> getMax() {
        return max;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LimitFloat)) {
            return false;
        }
        final LimitFloat that = (LimitFloat) other;
        // Optional equality compares the wrapped values with Float.equals, so Optional.of(0.0f)
        // and Optional.of(-0.0f) differ, while two NaN values count as equal.
        return super.equals(other)
                && Objects.equal(fieldName, that.fieldName)
                && Objects.equal(defaultValue, that.defaultValue)
                && Objects.equal(min, that.min)
                && Objects.equal(max, that.max);
    }

    @Override
    public int hashCode() {
        // The superclass hash is added to the combined hash of the four fields; int addition wraps
        // silently on overflow.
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
        private Float defaultValue;
        private Float max;
        private Float min;

        private Builder() {
        }

        /**
         * Each call makes a new instance from the builder's current fields and always supplies
         * "Limit.Float", so only the field name can fail validation.
         */
        public LimitFloat build() {
            return new LimitFloat("Limit.Float", fieldName, defaultValue, min, max);
        }

        /**
         * None of these setters check their argument; passing null simply leaves that value absent
         * in the built object.
         */
        public Builder defaultValue(final Float defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder fieldName(final String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder max(final Float max) {
            this.max = max;
            return this;
        }

        public Builder min(final Float min) {
            this.min = min;
            return this;
        }
    }
}
