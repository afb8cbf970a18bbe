/*
 * Holds a request to create a tag: a name and an optional list of resource references. Jackson,
 * through the private creator, and the Builder both reach the same constructor, so the name check
 * always runs. The resource type is fixed to NEW_TAG with NULL_ETAG. Equality, hash and string
 * output extend the base class's results with the two fields.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceRef;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

/**
 * Represents new tag request. Used internally and should not be interpreted as direct JSON
 * mapping representation
 */
public class NewTag extends SerenityResource {

    /**
     * JSON property names shared by the creator parameters, the getter annotations and the
     * toString labels.
     */
    public static final class Field {

        public static final String NAME = "name";

        public static final String RESOURCE_REFS = "resource_refs";

    }

    private final String name;

    /**
     * Absent when resource_refs was not given; an empty list stays present, so absent and empty
     * are unequal in equals.
     */
    private final Optional<ImmutableList<ResourceRef>> resourceRefs;

    @JsonCreator
    private NewTag(@JsonProperty(Field.NAME) String name,
                   @JsonProperty(Field.RESOURCE_REFS) ImmutableList<ResourceRef> resourceRefs) {

        super(ResourceTypeEnum.NEW_TAG, NULL_ETAG);

        // TagValueValidator decides what name is stored and whether construction fails.
        this.name = TagValueValidator.validateTagName(name);

        // fromNullable stores a missing list as absent rather than null.
        this.resourceRefs = Optional.<ImmutableList<ResourceRef>>fromNullable(resourceRefs);
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(Field.RESOURCE_REFS)
    public Optional<ImmutableList<ResourceRef>> getResourceRefs() {
        return resourceRefs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewTag)) {
            return false;
        }
        NewTag that = (NewTag) other;
        return super.equals(other)

                && Objects.equal(this.name, that.name)

                && Objects.equal(this.resourceRefs, that.resourceRefs);
    }

    @Override
    public int hashCode() {
        // Adds the base hash to the field hashes; equal objects still hash alike because equals
        // compares the same three parts.
        return super.hashCode()

                + Objects.hashCode(this.name)

                + Objects.hashCode(this.resourceRefs);
    }

    @Override
    public String toString() {
        return super.toStringHelper()

                .add(Field.NAME, name).add(Field.RESOURCE_REFS, resourceRefs).toString();

    }

    /**
     * @return builder
     */
    public static Builder builder() {

        return new Builder();

    }

    /**
     * Builds instances of {@link NewTag}
     */
    public static final class Builder {

        private String name;

        private ImmutableList<ResourceRef> resourceRefs;

        private Builder() {
        }

        /**
         * build instance
         * @return new tag
         */
        public NewTag build() {

            // The Builder does no checks of its own, so a name the validator rejects fails here at
            // build time.
            return new NewTag(name, resourceRefs);

        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * apply resource references to this tag
         * @param resourceRefs - list of resource references
         * @return builder
         */
        public Builder resourceRefs(ImmutableList<ResourceRef> resourceRefs) {
            this.resourceRefs = resourceRefs;
            return this;
        }

    }

}
