/*
 * Describes a metadata device: an id, a media type, an immutable list of data sources and an
 * optional associated device. Values are collected in a self-typed BaseBuilder whose chained
 * methods return the concrete builder type. Builder.build() checks that id and type are set before
 * calling the constructor, which copies the builder's fields and freezes its source list. After
 * construction the id and the association can still be replaced but the source list cannot, and
 * shutdown() hands each source's stop() to Suppressor.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

public class MetadataDevice {

    private String id;
    private MediaType type;
    private ImmutableList<MetadataDataSource> sources;
    private Optional<DeviceAssociation> associatedDevice;

    /**
     * The constructor is public and accepts any BaseBuilder, so calling it directly skips the id
     * and type checks in Builder.build(). A null associated device becomes Optional.empty().
     */
    public MetadataDevice(BaseBuilder<?> builder) {
        super();
        this.id = builder.id;
        this.type = builder.type;
        this.sources = builder.sources.build();
        this.associatedDevice = Optional.ofNullable(builder.associatedDevice);
    }

    public String getId() {
        return id;
    }

    public void setId(String newId) {
        this.id = newId;
    }

    public MediaType getType() {
        return this.type;
    }

    public Optional<DeviceAssociation> getAssociatedDevice() {
        return associatedDevice;
    }

    /**
     * Takes the Optional itself, so clearing the association means passing Optional.empty(); a
     * null argument throws NullPointerException.
     */
    public void setAssociatedDevice(Optional<DeviceAssociation> assoc) {
        this.associatedDevice = Objects.requireNonNull(assoc);
    }

    public ImmutableList<MetadataDataSource> getDataSources() {
        return sources;
    }

    /**
     * A device counts as enabled only while it has at least one data source; with none added this
     * returns false.
     */
    public boolean isEnabled() {
        return !sources.isEmpty();
    }

    public boolean isOnline() {
        return true;
    }

    public void shutdown() {
        Suppressor.start().doSuppressedForEach(sources, mds -> mds.stop()).suppress();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * T is the concrete builder type, so each unchecked cast to T returns that subclass and
     * chained calls keep its methods, such as build(), available.
     */
    public static class BaseBuilder<T extends BaseBuilder<?>> {

        protected String id;
        protected MediaType type;
        protected DeviceAssociation associatedDevice;
        protected ImmutableList.Builder<MetadataDataSource> sources;

        protected BaseBuilder() {
            this.sources = ImmutableList.builder();
        }

        public T withId(String id) {
            this.id = Objects.requireNonNull(id);
            return (T) this;
        }

        public T withAssociatedDevice(DeviceAssociation assoc) {
            this.associatedDevice = assoc;
            return (T) this;
        }

        public T withMediaType(MediaType type) {
            this.type = Objects.requireNonNull(type);
            return (T) this;
        }

        public T add(MetadataDataSource src) {
            this.sources.add(Objects.requireNonNull(src));
            return (T) this;
        }

        /**
         * Elements go into a Guava ImmutableList.Builder, which rejects null elements with
         * NullPointerException, so this path refuses nulls too, although it lacks the explicit
         * check that add makes.
         */
        public T addAll(Collection<MetadataDataSource> sources) {
            this.sources.addAll(sources);
            return (T) this;
        }
    }

    public static class Builder extends BaseBuilder<Builder> {

        public MetadataDevice build() {
            Preconditions.checkState(id != null, "Id must be set");
            Preconditions.checkState(type != null, "Type must be set");
            return new MetadataDevice(this);
        }
    }
}
