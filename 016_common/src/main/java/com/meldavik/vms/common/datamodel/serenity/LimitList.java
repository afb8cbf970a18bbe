/*
 * Describes a size limit on a list-valued field: a required field name and optional minimum and
 * maximum item counts, read from the JSON keys min_items and max_items. Instances come from JSON
 * through the Jackson creator or from the Builder, and both routes share the constructor checks on
 * _type and field_name. Counts left out or set to null are held as absent Optionals, and no bound
 * is compared with another.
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
 * Serenity LimitList resource.
 */
public class LimitList extends SerenityResource {
    private static final String FIELD_NAME_PROPERTY_NAME = "field_name";
    /**
     * The JSON keys are min_items and max_items, not the min and max used by the numeric limits,
     * and the getters write the same keys back.
     */
    private static final String MIN_PROPERTY_NAME = "min_items";
    private static final String MAX_PROPERTY_NAME = "max_items";

    private final String fieldName;
    private final Optional<Integer> maxItems;
    private final Optional<Integer> minItems;

    @JsonCreator
    private LimitList(@JsonProperty(value = "_type") final String type,
                      @JsonProperty(value = FIELD_NAME_PROPERTY_NAME) final String fieldName,
                      @JsonProperty(value = MIN_PROPERTY_NAME) final Integer minItems,
                      @JsonProperty(value = MAX_PROPERTY_NAME) final Integer maxItems) {
        // Always tagged LIMIT_LIST, with null as the second superclass argument.
        super(ResourceTypeEnum.LIMIT_LIST, null);

        checkArgument(!checkNotNull(type, "_type").isEmpty(), "_type");
        // An unset or empty field name stops construction with NullPointerException or
        // IllegalArgumentException respectively.
        checkArgument(!checkNotNull(fieldName, FIELD_NAME_PROPERTY_NAME).isEmpty(), FIELD_NAME_PROPERTY_NAME);

        this.fieldName = fieldName;
        // Example: JSON with "min_items": 1 and no max_items gives minItems = Optional.of(1) and
        // maxItems = Optional.absent().
        this.minItems = fromNullable(minItems);
        this.maxItems = fromNullable(maxItems);
    }

    @JsonProperty(value = FIELD_NAME_PROPERTY_NAME)
    public String getFieldName() {
        return fieldName;
    }

    @JsonProperty(value = MIN_PROPERTY_NAME)
    public Optional<Integer> getMinItems() {
        return minItems;
    }

    @JsonProperty(value = MAX_PROPERTY_NAME)
    public Optional<Integer> getMaxItems() {
        return maxItems;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LimitList)) {
            return false;
        }
        final LimitList that = (LimitList) other;
        // Compares the superclass state first, then the field name and both counts, where an
        // absent count never equals a present one.
        return super.equals(other)
                && Objects.equal(fieldName, that.fieldName)
                && Objects.equal(minItems, that.minItems)
                && Objects.equal(maxItems, that.maxItems);
    }

    @Override
    public int hashCode() {
        return super.hashCode() +
                Objects.hashCode(fieldName, minItems, maxItems);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(FIELD_NAME_PROPERTY_NAME, fieldName)
                .add(MIN_PROPERTY_NAME, minItems)
                .add(MAX_PROPERTY_NAME, maxItems)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String fieldName;
        private Integer maxItems;
        private Integer minItems;

        private Builder() {
        }

        public LimitList build() {
            // Passes minItems before maxItems to match the constructor's parameter order; the
            // fields are declared the other way round, so take care when editing this call.
            return new LimitList("Limit.List", fieldName, minItems, maxItems);
        }

        public Builder fieldName(final String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder maxItems(final Integer maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        public Builder minItems(final Integer minItems) {
            this.minItems = minItems;
            return this;
        }
    }
}
