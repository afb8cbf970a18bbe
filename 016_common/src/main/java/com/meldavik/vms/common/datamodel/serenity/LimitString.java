/*
 * Describes a string limit on one named field: a required field name, an optional default string
 * and an optional list of allowed options. Jackson fills it from JSON through the private creator,
 * and code fills it through the Builder; both pass through one constructor. That constructor
 * checks the type tag and field name and wraps the nullable parts in Optionals. The default is not
 * checked against the options list.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Serenity LimitString resource.
 */
public class LimitString extends SerenityResource {
    private static final String FIELD_NAME_PROPERTY_NAME = "field_name";
    private static final String DEFAULT_VALUE_PROPERTY_NAME = "default_value";
    private static final String OPTIONS_PROPERTY_NAME = "options";

    private final String fieldName;
    private final Optional<String> defaultValue;
    /**
     * Holds an Optional of a whole list: a missing list is absent, and an empty list is present
     * but empty.
     */
    private final Optional<ImmutableList<String>> options;

    @JsonCreator
    private LimitString(@JsonProperty(value = "_type") final String type,
                        @JsonProperty(value = FIELD_NAME_PROPERTY_NAME) final String fieldName,
                        @JsonProperty(value = DEFAULT_VALUE_PROPERTY_NAME) final String defaultValue,
                        @JsonProperty(value = OPTIONS_PROPERTY_NAME) final ImmutableList<String> options) {
        // The kind is fixed to LIMIT_STRING, and null goes as the second superclass argument.
        super(ResourceTypeEnum.LIMIT_STRING, null);

        checkArgument(!checkNotNull(type, "_type").isEmpty(), "_type");
        // Both _type and field_name must be non-null and non-empty, or construction throws before
        // any field is assigned.
        checkArgument(!checkNotNull(fieldName, FIELD_NAME_PROPERTY_NAME).isEmpty(), FIELD_NAME_PROPERTY_NAME);

        this.fieldName = fieldName;
        this.defaultValue = fromNullable(defaultValue);
        // Example: null gives Optional.absent(), while ImmutableList.of() gives Optional.of(an
        // empty list), and equals treats these two as different.
        this.options = fromNullable(options);
    }

    @JsonProperty(value = FIELD_NAME_PROPERTY_NAME)
    public String getFieldName() {
        return fieldName;
    }

    @JsonProperty(value = DEFAULT_VALUE_PROPERTY_NAME)
    public Optional<String> getDefaultValue() {
        return defaultValue;
    }

    @JsonProperty(value = OPTIONS_PROPERTY_NAME)
    public Optional<ImmutableList<String>> getOptions() {
        return options;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LimitString)) {
            return false;
        }
        final LimitString that = (LimitString) other;
        // Options are compared as ordered lists, so ["a","b"] and ["b","a"] make two limits
        // unequal.
        return super.equals(other)
                && Objects.equal(fieldName, that.fieldName)
                && Objects.equal(defaultValue, that.defaultValue)
                && Objects.equal(options, that.options);
    }

    @Override
    public int hashCode() {
        // The superclass hash is added to the field hash, and overflow wraps.
        return super.hashCode() +
                Objects.hashCode(fieldName, defaultValue, options);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(FIELD_NAME_PROPERTY_NAME, fieldName)
                .add(DEFAULT_VALUE_PROPERTY_NAME, defaultValue)
                .add(OPTIONS_PROPERTY_NAME, options)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String fieldName;
        private String defaultValue;
        private ImmutableList<String> options;

        private Builder() {
        }

        public LimitString build() {
            // Each call tags the new instance "Limit.String" and hands over the current default
            // and options as they are.
            return new LimitString("Limit.String", fieldName, defaultValue, options);
        }

        public Builder defaultValue(final String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder fieldName(final String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        /**
         * Takes an ImmutableList, so later changes elsewhere cannot alter the list held by a built
         * limit.
         */
        public Builder options(final ImmutableList<String> options) {
            this.options = options;
            return this;
        }
    }
}
