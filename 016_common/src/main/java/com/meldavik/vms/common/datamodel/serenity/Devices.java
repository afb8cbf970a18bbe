/*
 * Holds a devices collection resource: an immutable list of Device entries, an auto-enable flag,
 * an optional collection header, and the relation-to-URI links that are handed to SerenityResource
 * with a null etag. Jackson builds it through the annotated constructor and writes it back through
 * the annotated getters, so the same three property-name constants govern both directions. Code
 * that builds it by hand goes through Builder, whose build() runs the same constructor checks.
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

public class Devices extends SerenityResource implements SerenityResourceCollection {
    private static final String COLLECTION_HEADER_PROPERTY_NAME = "collection_header";
    private static final String DEVICES_PROPERTY_NAME = "devices";
    private static final String AUTO_ENABLE_PROPERTY_NAME = "auto_enable";

    private final ImmutableList<Device> devices;
    private final Optional<CollectionHeader> collectionHeader;
    private final boolean autoEnable;

    @JsonCreator
    public Devices(
            @JsonProperty(DEVICES_PROPERTY_NAME) ImmutableList<Device> devices,
            @JsonProperty(AUTO_ENABLE_PROPERTY_NAME) boolean autoEnable,
            @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME) CollectionHeader collectionHeader,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links)  {
        // Links are required. A null map fails here with NullPointerException, which is what
        // happens when Builder.build() runs without links() having been called.
        super(ResourceTypeEnum.DEVICES, null, Preconditions.checkNotNull(links));

        this.devices = Preconditions.checkNotNull(devices);
        this.autoEnable = Preconditions.checkNotNull(autoEnable);
        // A missing collection header is kept as Optional.absent() rather than null, so
        // getCollectionHeader() never returns null.
        this.collectionHeader = Optional.fromNullable(collectionHeader);
    }

    @JsonProperty(AUTO_ENABLE_PROPERTY_NAME)
    public boolean isAutoEnable() {
        return autoEnable;
    }

    @JsonProperty(DEVICES_PROPERTY_NAME)
    public ImmutableList<Device> getDevices() {
        return this.devices;
    }

    @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME)
    @Override
    public Optional<CollectionHeader> getCollectionHeader() {
        return collectionHeader;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if ( !(other instanceof Devices)) {
            return false;
        }

        Devices that = (Devices) other;

        // Equality combines the superclass comparison with the three local fields. hashCode below
        // adds the same fields to the superclass hash, which keeps the two consistent.
        return super.equals(other) &&
                Objects.equal(this.devices, that.devices) &&
                Objects.equal(this.autoEnable, that.autoEnable) &&
                Objects.equal(this.collectionHeader, that.collectionHeader);
    }

    @Override public int hashCode() {
        return super.hashCode() + Objects.hashCode(devices, autoEnable, collectionHeader);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(DEVICES_PROPERTY_NAME, devices)
                .add(AUTO_ENABLE_PROPERTY_NAME, autoEnable)
                .add(COLLECTION_HEADER_PROPERTY_NAME, collectionHeader)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder. devices and links must be set before build(), the header may stay null, and
     * autoEnable stays false unless it is set.
     */
    public static class Builder {
        private ImmutableList<Device> devices;
        private boolean autoEnable;
        private CollectionHeader collectionHeader;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {}

        public Devices build() {
            return new Devices(devices, autoEnable, collectionHeader, links);
        }

        /**
         * Converts the link list into the relation-keyed map that the constructor takes. A null
         * list fails immediately here rather than later at build().
         */
        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder devices(ImmutableList<Device> devices) {
            this.devices = devices;
            return this;
        }

        public Builder autoEnable(boolean autoEnable) {
            this.autoEnable = autoEnable;
            return this;
        }

    }
}
