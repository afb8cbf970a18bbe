/*
 * Holds a collection of Privilege resources together with an optional collection header and
 * relation links, mapped to and from JSON by Jackson. The constructor is protected, so code
 * outside the package and its subclasses builds instances through the Builder, which can start
 * from a copy of an existing collection. Unlike Privilege, links reach the superclass unchanged,
 * without checkLinks, and the etag is always NULL_ETAG.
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

public class Privileges extends SerenityResource implements SerenityResourceCollection {

    public static final class Field {

        public static final String PRIVILEGES = "privileges";

    }

    @JsonProperty("collection_header")
    private final Optional<CollectionHeader> collectionHeader;

    /**
     * Stored as given, so a collection built without calling privileges() holds null here rather
     * than an empty list.
     */
    @JsonProperty(Field.PRIVILEGES)
    private final ImmutableList<Privilege> privileges;

    @JsonCreator
    protected Privileges(@JsonProperty("collection_header") CollectionHeader collectionHeader,
                         @JsonProperty(Field.PRIVILEGES) ImmutableList<Privilege> privileges,
                         @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        super(ResourceTypeEnum.PRIVILEGES, NULL_ETAG, links);
        this.collectionHeader = Optional.fromNullable(collectionHeader);
        this.privileges = privileges;
    }

    /**
     * Overrides the inherited accessor; the header is absent when the JSON has no
     * "collection_header" key or the Builder never set one.
     */
    @Override
    @JsonProperty("collection_header")
    public Optional<CollectionHeader> getCollectionHeader() {
        return collectionHeader;
    }

    @JsonProperty(Field.PRIVILEGES)
    public ImmutableList<Privilege> getPrivileges() {
        return privileges;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Privileges)) {
            return false;
        }
        Privileges that = (Privileges) other;
        // Compares superclass state first, then the header and the privilege list element by
        // element.
        return super.equals(other)
                && Objects.equal(this.collectionHeader, that.collectionHeader)
                && Objects.equal(this.privileges, that.privileges);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the hashes of the parts equals compares, keeping the
        // two consistent.
        return super.hashCode() + Objects.hashCode(collectionHeader, privileges);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add("collection_header", collectionHeader)
                .add(Field.PRIVILEGES, privileges)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private CollectionHeader collectionHeader;

        private ImmutableList<Privilege> privileges;

        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
            //Nothing to init
        }

        public Privileges build() {
            return new Privileges(this.collectionHeader, this.privileges, this.links);
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder privileges(ImmutableList<Privilege> privileges) {
            this.privileges = privileges;
            return this;
        }

        public Builder copy(Privileges copy) {
            // Unwraps the header and the inherited links Optional to nullable values, since
            // build() hands raw values to the constructor; the privileges list reference is
            // reused, not rebuilt.
            this.collectionHeader = copy.collectionHeader.orNull();
            this.privileges = copy.privileges;
            this.links = copy.links.orNull();
            return this;
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            // checkNotNull makes a null list fail here with a NullPointerException before toMap
            // runs, so a missing list never becomes a map.
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }
    }

}
