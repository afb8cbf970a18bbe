/*
 * Immutable JSON-bound collection resource that lists PTZ patterns along with an optional
 * collection header and links. The Jackson creator and Builder both go through one private
 * constructor, which requires the pattern list and turns a missing header into absent. The getters
 * expose the stored values under the names held in Field.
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

public class PtzPatterns extends SerenityResource implements SerenityResourceCollection {

    /**
     * These property names are shared by the creator parameters, the getter annotations and the
     * toString keys.
     */
    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String PTZ_PATTERNS = "ptz_patterns";
    }

    private final Optional<CollectionHeader> collectionHeader;
    private final ImmutableList<PtzPattern> ptzPatterns;

    @JsonCreator
    private PtzPatterns(@JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
            @JsonProperty(Field.PTZ_PATTERNS) ImmutableList<PtzPattern> ptzPatterns,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // Uses the superclass's NULL_ETAG and passes links on as given, with no empty-map default,
        // so a builder whose links were never set passes null.
        super(ResourceTypeEnum.PTZ_PATTERNS, NULL_ETAG, links);
        this.collectionHeader = Optional.fromNullable(collectionHeader);
        // A null list fails with NullPointerException, so Builder.ptzPatterns must be called
        // before build; an empty list is accepted.
        this.ptzPatterns = Preconditions.checkNotNull(ptzPatterns);
    }

    /**
     * Implements the collection interface's header accessor and returns absent when the input had
     * no header.
     */
    @Override
    @JsonProperty(Field.COLLECTION_HEADER)
    public Optional<CollectionHeader> getCollectionHeader() {
        return this.collectionHeader;
    }

    @JsonProperty(Field.PTZ_PATTERNS)
    public ImmutableList<PtzPattern> getPtzPatterns() {
        return this.ptzPatterns;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof PtzPatterns))
            return false;

        PtzPatterns that = (PtzPatterns) other;
        // links is compared here on top of super.equals, and hashCode also mixes it in, which
        // keeps the two methods consistent.
        return super.equals(other)
                && Objects.equal(this.collectionHeader, that.collectionHeader)
                && Objects.equal(this.ptzPatterns, that.ptzPatterns)
                && Objects.equal(this.links, that.links);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(collectionHeader, ptzPatterns, links);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.COLLECTION_HEADER, collectionHeader)
                .add(Field.PTZ_PATTERNS, ptzPatterns)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds raw values until build; links are converted from a SerenityLink list through
     * SerenityResource.toMap when they are set.
     */
    public static final class Builder {

        private CollectionHeader collectionHeader;
        private ImmutableList<PtzPattern> ptzPatterns;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {}

        public PtzPatterns build() {
            return new PtzPatterns(collectionHeader, ptzPatterns, links);
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder ptzPatterns(ImmutableList<PtzPattern> ptzPatterns) {
            this.ptzPatterns = ptzPatterns;
            return this;
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(links);
            return this;
        }
    }
}
