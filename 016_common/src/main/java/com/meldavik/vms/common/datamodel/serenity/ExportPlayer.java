/*
 * Describes a downloadable export player build by id, CPU architecture, operating system, size and
 * version, as an EXPORT_PLAYER resource with an etag and links. The private Jackson constructor
 * validates every field, so JSON input and Builder.build() are held to the same rules. The Builder
 * accepts the architecture and operating system as ArchType and OsType values and passes on their
 * toString text, while deserialized JSON supplies them as plain strings.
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
 * Value object to represent Export Player information
 * as defined by Serenity API.
 */
public class ExportPlayer extends SerenityResource {

    /**
     * Property names reused by the Jackson annotations and the toString labels.
     */
    private static final String ID_PROPERTY_NAME = "id";
    private static final String ARCH_PROPERTY_NAME = "arch";
    private static final String OS_PROPERTY_NAME = "os";
    private static final String SIZE_PROPERTY_NAME = "size";
    private static final String VERSION_PROPERTY_NAME = "version";

    private final String arch;
    private final String id;
    private final String os;
    private final Integer size;
    private final String version;

    @JsonCreator
    private ExportPlayer(@JsonProperty("etag") final String etag,
                         @JsonProperty(ID_PROPERTY_NAME) final String id,
                         @JsonProperty(ARCH_PROPERTY_NAME) final String arch,
                         @JsonProperty(OS_PROPERTY_NAME) final String os,
                         @JsonProperty(SIZE_PROPERTY_NAME) final Integer size,
                         @JsonProperty(VERSION_PROPERTY_NAME) final String version,
                         @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links) {
        super(ResourceTypeEnum.EXPORT_PLAYER, etag, links);
        // Each string field must be non-null and non-empty: null throws NullPointerException from
        // checkNotNull, and "" throws IllegalArgumentException.
        Preconditions.checkArgument(!Preconditions.checkNotNull(id).isEmpty());
        Preconditions.checkArgument(!Preconditions.checkNotNull(arch).isEmpty());
        Preconditions.checkArgument(!Preconditions.checkNotNull(os).isEmpty());
        // size must be present and at least zero; for example 0 passes, -1 throws
        // IllegalArgumentException and null throws NullPointerException.
        Preconditions.checkArgument(Preconditions.checkNotNull(size) >= 0);
        Preconditions.checkArgument(!Preconditions.checkNotNull(version).isEmpty());
        this.id = id;
        this.arch = arch;
        this.os = os;
        this.size = size;
        this.version = version;
    }

    @JsonProperty(ID_PROPERTY_NAME)
    public String getId() {
        return id;
    }

    @JsonProperty(ARCH_PROPERTY_NAME)
    public String getArch() {
        return arch;
    }

    @JsonProperty(OS_PROPERTY_NAME)
    public String getOs() {
        return os;
    }

    @JsonProperty(SIZE_PROPERTY_NAME)
    public Integer getSize() {
        return size;
    }

    @JsonProperty(VERSION_PROPERTY_NAME)
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ExportPlayer)) {
            return false;
        }
        final ExportPlayer that = (ExportPlayer) other;
        // Compares the five fields after the superclass state; hashCode sums the superclass hash
        // with a hash of the same five fields.
        return super.equals(other) &&
                        Objects.equal(this.id, that.id) &&
                        Objects.equal(this.arch, that.arch) &&
                        Objects.equal(this.os, that.os) &&
                        Objects.equal(this.size, that.size) &&
                        Objects.equal(this.version, that.version);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(id, arch, os, size, version);
    }

    @Override
    public String toString() {
        return toStringHelper()
                        .add(ID_PROPERTY_NAME, id)
                        .add(ARCH_PROPERTY_NAME, arch)
                        .add(OS_PROPERTY_NAME, os)
                        .add(SIZE_PROPERTY_NAME, size)
                        .add(VERSION_PROPERTY_NAME, version)
                        .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * No method of the builder assigns etag, so every player it builds passes a null etag.
         */
        private String etag;
        private String id;
        /**
         * Held as typed values and converted to strings only in build().
         */
        private ArchType arch;
        private OsType os;
        private Integer size;
        private ImmutableMap<SerenityRelationEnum, URI> links;
        private String version;

        private Builder() {
        }

        /**
         * arch.toString() and os.toString() run before the constructor, so leaving arch or os
         * unset throws NullPointerException here rather than in the constructor's checks; the
         * other fields reach those checks unchanged.
         */
        public ExportPlayer build() {
            return new ExportPlayer(etag, id, arch.toString(), os.toString(), size, version, links);
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        /**
         * Converts the list to the relation-to-URI map passed to the superclass; a null list is
         * rejected immediately.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder arch(final ArchType arch) {
            this.arch = arch;
            return this;
        }

        public Builder os(final OsType os) {
            this.os = os;
            return this;
        }

        /**
         * Validated only in build(), so a negative value fails there, not here.
         */
        public Builder size(final Integer size) {
            this.size = size;
            return this;
        }

        public Builder version(final String version) {
            this.version = version;
            return this;
        }

    }

}
