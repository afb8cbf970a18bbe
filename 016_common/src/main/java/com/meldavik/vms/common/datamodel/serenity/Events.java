/*
 * Wraps a list of events, an optional collection header and links as a single EVENTS resource.
 * Instances come only from the private Jackson constructor, reached either by deserialization or
 * through Builder.build(), which passes the builder's links, events and header straight in. The
 * event list is required, while the header is held as an Optional, so an absent JSON property or
 * an unset builder field becomes absent. Builder.copy lets a caller start from an existing
 * instance and replace parts of it.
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
 * Value object to represent List of Events
 */
public class Events extends SerenityResource implements SerenityResourceCollection {

    /**
     * Property names shared by the Jackson annotations and toString, so JSON and log output use
     * the same labels.
     */
    public static final String EVENTS_PROPERTY_NAME = "events";
    public static final String COLLECTION_HEADER_PROPERTY_NAME = "collection_header";

    private final ImmutableList<Event> events;
    private final Optional<CollectionHeader> collectionHeader;

    @JsonCreator
    private Events(@JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
                     @JsonProperty(EVENTS_PROPERTY_NAME) final ImmutableList<Event> events,
                     @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME) final CollectionHeader collectionHeader) {
        super(ResourceTypeEnum.EVENTS, NULL_ETAG, links);
        // A missing "events" property, or a build() without events(...), fails here with
        // NullPointerException.
        this.events = Preconditions.checkNotNull(events);
        this.collectionHeader = Optional.fromNullable(collectionHeader);
    }

    @JsonProperty(EVENTS_PROPERTY_NAME)
    public ImmutableList<Event> getEvents() {
        return this.events;
    }

    @Override
    @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME)
    public Optional<CollectionHeader> getCollectionHeader() {
        return this.collectionHeader;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Events)) {
            return false;
        }
        final Events that = (Events) other;
        return super.equals(other) && Objects.equal(events, that.events) &&
                        Objects.equal(collectionHeader, that.collectionHeader);
    }

    @Override
    public int hashCode() {
        // Sums the superclass hash with a hash of this class's two fields, matching equals, which
        // compares both fields as well as the superclass state.
        return super.hashCode() +
                        com.google.common.base.Objects.hashCode(events, collectionHeader);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(EVENTS_PROPERTY_NAME, events)
                .add(COLLECTION_HEADER_PROPERTY_NAME, collectionHeader)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private ImmutableList<Event> events;
        private ImmutableMap<SerenityRelationEnum, URI> links;
        private CollectionHeader collectionHeader;

        private Builder() {
        }

        /**
         * Reuses the source's immutable list and unwraps its Optional links and header to nullable
         * values, so build() recreates the same absent or present states.
         */
        public Builder copy(final Events copyFrom) {
            this.events = copyFrom.events;
            this.links = copyFrom.links.orNull();
            this.collectionHeader = copyFrom.collectionHeader.orNull();
            return this;
        }

        public Events build() {
            return new Events(this.links, this.events, this.collectionHeader);
        }

        public Builder events(final ImmutableList<Event> events) {
            this.events = events;
            return this;
        }

        public Builder collectionHeader(final CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder links(final ImmutableList<SerenityLink> links) {
            // Converts the link list into the relation-to-URI map the constructor expects, and
            // rejects a null list immediately rather than at build().
            this.links = SerenityResource.toMap(Preconditions.checkNotNull(links));
            return this;
        }

    }

}
