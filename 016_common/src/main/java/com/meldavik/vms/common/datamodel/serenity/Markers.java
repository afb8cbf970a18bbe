/*
 * Models a collection of markers: a required, possibly empty, list of Marker objects with an
 * optional collection header and a links map. It can be read from JSON through the Jackson creator
 * or put together through the Builder, and has no etag of its own. The list is held as given, and
 * equality covers the superclass state, the header and every marker in order.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Serenity Markers resource.
 */
public class Markers extends SerenityResource implements SerenityResourceCollection {
    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String MARKERS = "markers";
    }

    private final Optional<CollectionHeader> collectionHeader;
    private final ImmutableList<Marker> markers;

    @JsonCreator
    private Markers(@JsonProperty(value = Field.COLLECTION_HEADER)
                      final CollectionHeader collectionHeader,
                      @JsonProperty(value = Field.MARKERS) final ImmutableList<Marker> markers,
                      @JsonProperty(value = "_links")
                      final ImmutableMap<SerenityRelationEnum, URI> links) {
        // Always the MARKERS kind with a null etag; the links map goes to the superclass as
        // received.
        super(ResourceTypeEnum.MARKERS,
                null,
                links);

        this.collectionHeader = fromNullable(collectionHeader);
        // The list must be non-null, so building without calling markers() throws
        // NullPointerException; an empty list is accepted.
        this.markers = checkNotNull(markers);
    }

    /**
     * Satisfies SerenityResourceCollection, and absent means no collection_header was given.
     */
    @Override
    @JsonProperty(value = Field.COLLECTION_HEADER)
    public Optional<CollectionHeader> getCollectionHeader() {
        return collectionHeader;
    }

    @JsonProperty(value = Field.MARKERS)
    public ImmutableList<Marker> getMarkers() {
        return markers;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Markers)) {
            return false;
        }
        final Markers that = (Markers) other;
        // Lists are compared in order and element by element through Marker.equals.
        return super.equals(other)
                && Objects.equal(collectionHeader, that.collectionHeader)
                && Objects.equal(markers, that.markers);
    }

    @Override
    public int hashCode() {
        // The superclass hash is added to the hash of the header and list, and overflow wraps.
        return super.hashCode() +
                Objects.hashCode(collectionHeader, markers);
    }

    @Override
    public String toString() {
        return super.toStringHelper().add(Field.COLLECTION_HEADER, collectionHeader)
                .add(Field.MARKERS, markers)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private CollectionHeader collectionHeader;
        private ImmutableList<Marker> markers;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
        }

        public Markers build() {
            // Hands the current header, markers and links to the constructor, whose null check on
            // markers is the only one here.
            return new Markers(collectionHeader, markers, links);
        }

        public Builder collectionHeader(final CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder markers(final ImmutableList<Marker> markers) {
            this.markers = markers;
            return this;
        }

        /**
         * Converts the link list into the map form through SerenityResource.toMap and rejects a
         * null list at once.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(checkNotNull(links));
            return this;
        }
    }
}
