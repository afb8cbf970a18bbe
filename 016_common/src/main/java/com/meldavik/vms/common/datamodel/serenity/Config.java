/*
 * Immutable configuration resource holding a list of ConfigInterface entries and its links.
 * Jackson and Builder both create it through the one private constructor, which always uses
 * NULL_ETAG. Builder starts from an empty interface list and ignores null, so a built Config
 * always has a list, while JSON without "interfaces" passes null straight through.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * Entity carrying info about Serenity configuration
 */
public class Config extends SerenityResource {

    public static final class Field {
        public static final String INTERFACES = "interfaces";
    }

    private final ImmutableList<ConfigInterface> interfaces;

    @JsonCreator
    private Config(@JsonProperty(Field.INTERFACES) ImmutableList<ConfigInterface> interfaces,
                         @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // The etag is fixed, and links pass through checkLinks before reaching the base resource.
        super(ResourceTypeEnum.CONFIG, NULL_ETAG, checkLinks(links));

        this.interfaces = interfaces;
    }

    @JsonProperty(Field.INTERFACES)
    public ImmutableList<ConfigInterface> getInterfaces() {
        return interfaces;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Config)) {
            return false;
        }

        final Config that = (Config) other;

        // Objects.equal treats two null lists as equal, so configs read from JSON without
        // interfaces still match on that field.
        return super.equals(other) && Objects.equal(interfaces, that.interfaces);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(interfaces);
    }

    @Override
    public String toString() {
        return super.toStringHelper().add(Field.INTERFACES, interfaces).toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Starts empty, so build never receives null interfaces from this builder.
         */
        private ImmutableList<ConfigInterface> interfaces = ImmutableList.of();
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
        }

        public Builder interfaces(final ImmutableList<ConfigInterface> interfaces) {
            // A null argument is ignored and the earlier list kept, so interfaces(null) cannot
            // clear a value that was already set.
            if (interfaces != null) {
                this.interfaces = interfaces;
            }

            return this;
        }

        /**
         * Converts the link list into the relation-keyed map; if this is never called, build
         * passes null links to the constructor.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(links);
            return this;
        }

        public Config build() {
            return new Config(interfaces, this.links);
        }
    }
}

// EOF
