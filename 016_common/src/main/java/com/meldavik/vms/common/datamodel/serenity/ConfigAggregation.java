/*
 * Immutable resource listing the ids of commissioned data sources, along with an etag, links and
 * limits. It is read from JSON or built through Builder. The id list is optional and is wrapped at
 * construction. Limits arrive as a LimitsContainer, which the builder creates from a plain map at
 * build time. Builder.copy takes ids, limits and links from an existing instance, so a modified
 * version can be built.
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

public class ConfigAggregation extends SerenityResource {
    /**
     * JSON key for the id list, shared by the constructor parameter, the getter and toString.
     */
    public static final String FIELD_NAME_COMMISSIONED_DATA_SOURCE_IDS = "commissioned_data_source_ids";

    private final Optional<ImmutableList<String>> ids;

    @JsonCreator
    private ConfigAggregation(@JsonProperty("etag") String etag,
                              @JsonProperty(FIELD_NAME_COMMISSIONED_DATA_SOURCE_IDS) ImmutableList<String> ids,
                              @JsonProperty("_limits") LimitsContainer limits,
                              @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // Passes limits to the base resource alongside the etag and links.
        super(ResourceTypeEnum.CONFIG_AGGREGATION, etag, links, limits);

        // A missing list becomes absent while an empty list stays present, so [] and an omitted
        // key remain distinct.
        this.ids = Optional.fromNullable(ids);
    }

    @JsonProperty(FIELD_NAME_COMMISSIONED_DATA_SOURCE_IDS)
    public Optional<ImmutableList<String>> getIds() {
        return ids;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof ConfigAggregation)) {
            return false;
        }

        final ConfigAggregation that = (ConfigAggregation) other;

        // Instances must match in inherited state and in the optional id list; an absent list
        // equals only another absent list.
        return super.equals(that) &&
                Objects.equal(ids, that.ids);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(ids);
    }

    @Override
    public String toString() {
        return this.toStringHelper().add(FIELD_NAME_COMMISSIONED_DATA_SOURCE_IDS, ids).toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String etag;
        private ImmutableList<String> ids;
        private ImmutableMap<String, SerenityResource> limits;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        /**
         * Unwraps the ids and the inherited limits and links Optionals with orNull; a null other
         * throws NullPointerException.
         */
        public Builder copy(final ConfigAggregation other) {
            this.ids = other.ids.orNull();
            this.limits = other.limits.orNull();
            this.links = other.links.orNull();

            return this;
        }

        public Builder ids(final ImmutableList<String> ids) {
            this.ids = ids;
            return this;
        }

        /**
         * Takes the raw map, which is wrapped into a LimitsContainer only in build.
         */
        public Builder limits(final ImmutableMap<String, SerenityResource> limits) {
            this.limits = limits;
            return this;
        }

        /**
         * Converts the link list into the relation-keyed map the constructor takes.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(links);
            return this;
        }

        public ConfigAggregation build() {
            // A new LimitsContainer is made on every build, even when limits is null, so the
            // constructor always receives a container object.
            return new ConfigAggregation(etag, ids, new LimitsContainer(limits), links);
        }
    }
}

// EOF
