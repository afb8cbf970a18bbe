/*
 * Holds a page of exports with an optional collection header and a relation-to-URI link map, as an
 * EXPORTS resource that also serves as a SerenityResourceCollection through getCollectionHeader.
 * The constructor is private, so instances come only from JSON, where the links arrive under
 * "_links", or from the Builder, whose build feeds that same constructor. The exports list must be
 * non-null, while the header and the links may be missing.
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

public class Exports extends SerenityResource implements SerenityResourceCollection {
    private static final String EXPORTS_PROPERTY_NAME = "exports";
    private static final String COLLECTION_HEADER_PROPERTY_NAME = "collection_header";

    private final ImmutableList<Export> exports;
    private final Optional<CollectionHeader> collectionHeader;


    @JsonCreator
    private Exports(@JsonProperty(COLLECTION_HEADER_PROPERTY_NAME) CollectionHeader collectionHeader,
                           @JsonProperty(EXPORTS_PROPERTY_NAME) ImmutableList<Export> exports,
                           @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // The etag is passed as null, so it is never taken from JSON or from the Builder.
        super(ResourceTypeEnum.EXPORTS, null, links);
        this.exports = Preconditions.checkNotNull(exports);
        this.collectionHeader = Optional.fromNullable(collectionHeader);
    }

    @JsonProperty(EXPORTS_PROPERTY_NAME)
    public ImmutableList<Export> getExports() {
        return exports;
    }

    @Override
    @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME)
    public Optional<CollectionHeader> getCollectionHeader() {
        return collectionHeader;
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add("exports", exports)
                .add("collectionHeader", collectionHeader)
                .toString();
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(exports, collectionHeader);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Exports)) {
            return false;
        }
        final Exports that = (Exports) other;
        return super.equals(other)
                && Objects.equal(this.exports, that.exports)
                && Objects.equal(this.collectionHeader, that.collectionHeader);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder fields start null; build fails with NullPointerException unless exports was set
     * directly or through copy.
     */
    public static class Builder {
        private CollectionHeader collectionHeader;
        private ImmutableMap<SerenityRelationEnum, URI> links;
        private ImmutableList<Export> exports;

        private Builder() {
        }

        public Exports build() {
            return new Exports(collectionHeader, exports, links);
        }

        /**
         * A header absent on the source leaves any header this builder already held in place, so
         * copy followed by build mirrors the source exactly only on a fresh builder. The exports
         * list is the same immutable instance, not a copy, and the links are unwrapped to a
         * possibly null map.
         */
        public Builder copy(final Exports other) {
            if (other.collectionHeader.isPresent()) {
                this.collectionHeader = other.collectionHeader.get();
            }
            exports = other.exports;
            this.links = other.links.orNull();
            return this;
        }

        public Builder exports(final ImmutableList<Export> exports) {
            this.exports = exports;
            return this;
        }

        /**
         * Rejects a null list at once and converts the links with toMap into the map form that the
         * constructor takes.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder collectionHeader(final CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }
    }
}
