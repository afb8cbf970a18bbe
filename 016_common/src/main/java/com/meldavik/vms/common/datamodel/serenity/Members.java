/*
 * Models a collection of members: a required list of Member objects, an optional collection header
 * and a links map passed to the superclass with a null etag. Jackson reads it from JSON through
 * the private creator, and the Builder gives the same construction path. The Builder has two ways
 * to set links: from a link list, or as an empty map.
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

public class Members extends SerenityResource implements SerenityResourceCollection {
    private final ImmutableList<Member> members;
    private final Optional<CollectionHeader> collectionHeader;

    @JsonCreator
    private Members(@JsonProperty(value = "collection_header") CollectionHeader
                            collectionHeader,
                    @JsonProperty(value = "_links")
                    final ImmutableMap<SerenityRelationEnum, URI> links,
                    @JsonProperty(value = "members") final ImmutableList<Member> members) {
        // The constructor parameters come in the order header, links, members; Builder.build must
        // keep that order.
        super(ResourceTypeEnum.MEMBERS, null, links);
        // A null member list throws NullPointerException, while an empty list is allowed.
        this.members = checkNotNull(members);
        this.collectionHeader = fromNullable(collectionHeader);
    }

    @JsonProperty(value = "members")
    public ImmutableList<Member> getMembers() {
        return members;
    }

    @Override
    @JsonProperty(value = "collection_header")
    public Optional<CollectionHeader> getCollectionHeader() {
        return collectionHeader;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Members)) {
            return false;
        }
        final Members that = (Members) other;
        // Equal only when the superclass state matches and both the ordered member lists and the
        // headers match.
        return super.equals(other)
                && Objects.equal(members, that.members)
                && Objects.equal(collectionHeader, that.collectionHeader);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to the field hash, with silent int overflow.
        return super.hashCode() +
                Objects.hashCode(members, collectionHeader);
    }

    @Override
    public String toString() {
        // Labels the header "collectionHeader" here, while JSON uses "collection_header".
        return toStringHelper()
                .add("members", members)
                .add("collectionHeader", collectionHeader)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ImmutableMap<SerenityRelationEnum, URI> links;
        private ImmutableList<Member> members;
        private CollectionHeader collectionHeader;

        private Builder() {
        }

        public Members build() {
            // If no links method was called, null is passed as links; the constructor has no check
            // on it.
            return new Members(collectionHeader, links, members);
        }

        /**
         * Sets an empty map, which is not the same as never calling a links method, where null
         * reaches the constructor.
         */
        public Builder links() {
            this.links = ImmutableMap.of();
            return this;
        }

        /**
         * A null list is rejected here; otherwise the list is turned into the map form with toMap.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = toMap(checkNotNull(links));
            return this;
        }

        public Builder collectionHeader(final CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder members(final ImmutableList<Member> members) {
            this.members = members;
            return this;
        }
    }
}
