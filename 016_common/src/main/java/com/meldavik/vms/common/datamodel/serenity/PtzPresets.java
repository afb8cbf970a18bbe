/*
 * Immutable JSON-bound collection resource that lists PTZ presets along with an optional
 * collection header and links. Jackson and Builder both reach one private constructor, which
 * requires the preset list and turns a missing header into absent. The getters publish the stored
 * values under the same Field names the creator reads.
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

public class PtzPresets extends SerenityResource implements SerenityResourceCollection {

    /**
     * These property names are shared by the creator parameters, the getter annotations and the
     * toString keys.
     */
    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String PTZ_PRESETS = "ptz_presets";
    }

    private final Optional<CollectionHeader> collectionHeader;
    private final ImmutableList<PtzPreset> ptzPresets;

    @JsonCreator
    private PtzPresets(@JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
            @JsonProperty(Field.PTZ_PRESETS) ImmutableList<PtzPreset> ptzPresets,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // Passes the superclass's NULL_ETAG and the links unchanged, so a builder whose links were
        // never set passes null.
        super(ResourceTypeEnum.PTZ_PRESETS, NULL_ETAG, links);
        this.collectionHeader = Optional.fromNullable(collectionHeader);
        // A null list fails with NullPointerException, so Builder.ptzPresets must be called before
        // build; an empty list is accepted.
        this.ptzPresets = Preconditions.checkNotNull(ptzPresets);
    }

    /**
     * Implements the collection interface's header accessor and returns absent when no header was
     * supplied.
     */
    @Override
    @JsonProperty(Field.COLLECTION_HEADER)
    public Optional<CollectionHeader> getCollectionHeader() {
        return this.collectionHeader;
    }

    @JsonProperty(Field.PTZ_PRESETS)
    public ImmutableList<PtzPreset> getPtzPresets() {
        return this.ptzPresets;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PtzPresets)) return false;

        PtzPresets that = (PtzPresets) other;
        // links is compared in addition to super.equals, and hashCode includes it too, so equal
        // instances hash alike.
        return super.equals(other) &&
                Objects.equal(this.collectionHeader, that.collectionHeader) &&
                Objects.equal(this.ptzPresets, that.ptzPresets) &&
                Objects.equal(this.links, that.links);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(collectionHeader, ptzPresets, links);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.COLLECTION_HEADER, collectionHeader)
                .add(Field.PTZ_PRESETS, ptzPresets)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds raw values until build; setting links converts the SerenityLink list to the
     * relation-keyed map at once.
     */
    public static final class Builder {

        private CollectionHeader collectionHeader;
        private ImmutableList<PtzPreset> ptzPresets;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {}

        public PtzPresets build() {
            return new PtzPresets(collectionHeader, ptzPresets, links);
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder ptzPresets(ImmutableList<PtzPreset> ptzPresets) {
            this.ptzPresets = ptzPresets;
            return this;
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(links);
            return this;
        }
    }
}
