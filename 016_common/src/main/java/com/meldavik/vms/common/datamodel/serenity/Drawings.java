/*
 * Represents a collection of drawings: an immutable list of Drawing items, an optional collection
 * header, and the links held by SerenityResource, with no etag. Jackson uses the private
 * constructor. Other code uses Builder, whose build() applies the same checks.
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

public class Drawings extends SerenityResource
        implements SerenityResourceCollection {

    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String DRAWINGS = "drawings";
    }

    private final ImmutableList<Drawing> drawings;
    private final Optional<CollectionHeader> collectionHeader;

    @JsonCreator
    private Drawings(
            @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
            @JsonProperty(Field.DRAWINGS) ImmutableList<Drawing> drawings,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // Unlike drawings, links are passed on without a null check here. A builder that never had
        // links() called therefore hands null to the superclass.
        super(ResourceTypeEnum.DRAWINGS, null, links);

        this.collectionHeader = Optional.fromNullable(collectionHeader);
        // A null drawing list fails with NullPointerException, so Builder.drawings() must be
        // called before build().
        this.drawings = Preconditions.checkNotNull(drawings);
    }

    @Override
    @JsonProperty(Field.COLLECTION_HEADER)
    public Optional<CollectionHeader> getCollectionHeader() {
        return collectionHeader;
    }

    @JsonProperty(Field.DRAWINGS)
    public ImmutableList<Drawing> getDrawings() {
        return drawings;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Drawings)) {
            return false;
        }

        Drawings that = (Drawings) other;

        // Equality adds the header, the drawing list and the inherited links on top of
        // super.equals. hashCode mixes the same three into the superclass hash.
        return super.equals(other) && Objects.equal(collectionHeader, that.collectionHeader) && Objects.equal(drawings, that.drawings) && Objects.equal(links, that.links);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(collectionHeader, drawings, links);
    }

    @Override public String toString() {
        return super.toStringHelper()
                .add(Field.COLLECTION_HEADER, collectionHeader)
                .add(Field.DRAWINGS, drawings)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder. The header may stay null, and the constructor turns that into
     * Optional.absent().
     */
    public static final class Builder {
        private CollectionHeader collectionHeader;
        private ImmutableList<Drawing> drawings;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() { }

        public Drawings build() {
            return new Drawings(this.collectionHeader, this.drawings, this.links);
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder drawings(ImmutableList<Drawing> drawings) {
            this.drawings = drawings;
            return this;
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            // Converts the link list into the relation-keyed map the constructor expects. Unlike
            // the Devices and Drawing builders, this one does no null check on the list before
            // converting it.
            this.links = toMap(links);
            return this;
        }
    }
}
