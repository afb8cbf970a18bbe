/*
 * Holds an immutable list of Situation resources plus an optional collection header, read from and
 * written to JSON under the 'situations', 'collection_header' and '_links' keys. Jackson makes
 * instances through the private creator, and Builder.build() calls that same creator, so both
 * paths apply the same checks. Builder.copy unwraps a built instance's Optional fields back into
 * nullable values, so a caller can change one field and rebuild. Equality, hashing and toString
 * each combine the superclass state with the two fields.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * Serenity correlate of type 'situations'.
 */
public class Situations extends SerenityResource implements SerenityResourceCollection {
    /**
     * Used by both the creator parameter and the getter, so the JSON key is the same on read and
     * on write.
     */
    private static final String SITUATIONS_PROPERTY_NAME = "situations";
    private static final String COLLECTION_HEADER_PROPERTY_NAME = "collection_header";

    private final ImmutableList<Situation> situations;
    private final Optional<CollectionHeader> collectionHeader;

    @JsonCreator
    private Situations(@JsonProperty(SITUATIONS_PROPERTY_NAME) ImmutableList<Situation> situations,
            @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME) CollectionHeader collectionHeader,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // No etag is passed; the links map goes to the superclass as given.
        super(ResourceTypeEnum.SITUATIONS, null, links);
        // A missing 'situations' key or an unset builder list fails here with
        // NullPointerException; an empty list is accepted.
        this.situations = Preconditions.checkNotNull(situations);
        // The header is optional: null becomes absent, so getCollectionHeader never returns null.
        this.collectionHeader = Optional.fromNullable(collectionHeader);
    }

    @JsonProperty(SITUATIONS_PROPERTY_NAME)
    public ImmutableList<Situation> getSituations() {
        return situations;
    }

    @Override
    @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME)
    public Optional<CollectionHeader> getCollectionHeader() {
        return collectionHeader;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Situations)) {
            return false;
        }

        Situations that = (Situations) other;
        // Equal only when the superclass state, the list (element by element, in order) and the
        // header all match; two absent headers count as equal.
        return super.equals(other)
                && Objects.equal(this.situations, that.situations)
                && Objects.equal(this.collectionHeader, that.collectionHeader);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to the field hash; int overflow simply wraps around.
        return super.hashCode() + Objects.hashCode(situations, collectionHeader);
    }

    @Override
    public String toString() {
        return super.toStringHelper().add(SITUATIONS_PROPERTY_NAME, situations)
                .add(COLLECTION_HEADER_PROPERTY_NAME, collectionHeader)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ImmutableList<Situation> situations;
        private CollectionHeader collectionHeader;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
        }

        public Builder copy(Situations copyFrom){
            this.situations = copyFrom.situations;
            // orNull turns the stored Optional back into the nullable form that the creator
            // expects.
            this.collectionHeader = copyFrom.collectionHeader.orNull();
            this.links = copyFrom.links.orNull();
            return this;
        }

        public Situations build() {
            return new Situations(situations, collectionHeader, links);
        }

        public Builder situations(ImmutableList<Situation> situations) {
            this.situations = situations;
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * The list of links is converted into the relation-to-URI map that the creator takes.
         */
        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = toMap(links);
            return this;
        }
    }
}
