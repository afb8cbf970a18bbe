/*
 * Immutable JSON-bound lock on a resource, with a required id and owner, plus an etag and links
 * that are handed to the superclass. Jackson and Builder both reach the single private
 * constructor, which rejects a null or empty id or owner. Equality, hashing and the string form
 * add those two fields to the inherited state.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * Provides an abstraction for locking a resource, holding the lock id and its owner.
 */
public class ResourceLock extends SerenityResource {

    /**
     * These property names are shared by the creator, the getter annotations and toString.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String OWNER = "owner";
    }

    private final String id;
    private final String owner;

    @JsonCreator
    private ResourceLock(@JsonProperty(Field.ID) String id,
            @JsonProperty(Field.OWNER) String owner,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("etag") String etag) {
        // The superclass call must come first, so etag and links are handed over before id and
        // owner are checked; each null test runs before its isEmpty call, and both failures throw
        // IllegalArgumentException because checkArgument is used for the null tests too.
        super(ResourceTypeEnum.RESOURCE_LOCK, etag, links);
        Preconditions.checkArgument(id != null);
        Preconditions.checkArgument(!id.isEmpty());
        Preconditions.checkArgument(owner != null);
        Preconditions.checkArgument(!owner.isEmpty());
        this.id = id;
        this.owner = owner;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return this.id;
    }

    @JsonProperty(Field.OWNER)
    public String getOwner() {
        return this.owner;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ResourceLock)) return false;

        ResourceLock that = (ResourceLock) other;
        return super.equals(other) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.owner, that.owner);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(id, owner);
    }

    @Override
    public String toString() {
        return super.toStringHelper().add(Field.ID, id).add(Field.OWNER, owner).toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * build throws IllegalArgumentException unless both id and owner have been set to non-empty
     * strings.
     */
    public static final class Builder {

        private String id;
        private String owner;
        private String etag;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {}

        public ResourceLock build() {
            return new ResourceLock(id, owner, links, etag);
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        /**
         * Converts the link list into the relation-keyed map that the constructor expects.
         */
        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(links);
            return this;
        }
    }
}
