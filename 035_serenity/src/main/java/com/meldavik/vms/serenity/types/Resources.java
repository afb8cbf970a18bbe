package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A collection of resources of mixed types (the resources tagged with a tag, linked to a feature or
 * a situation, or listed in a preload file); each item is read by its own "_type".
 */
public class Resources extends SerenityResource implements SerenityCollection {

    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String RESOURCES = "resources";
    }

    private final CollectionHeader collectionHeader;
    private final ImmutableList<SerenityResource> resources;

    @JsonCreator
    public Resources(@JsonProperty("_type") ResourceTypeEnum resourceType,
                     @JsonProperty("_last_modified") DateTime lastModified,
                     @JsonProperty("_system_id") String systemId,
                     @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                     @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                     @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                     @JsonProperty("_trash") Boolean trash,
                     @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
                     @JsonProperty(Field.RESOURCES) ImmutableList<SerenityResource> resources) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        this.resources = Preconditions.checkNotNull(resources, "resources (ImmutableList<SerenityResource>) is a required field");
    }

    @Override
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty(Field.RESOURCES)
    public ImmutableList<SerenityResource> getResources() {
        return resources;
    }

    @Override
    public List<SerenityResource> getItems() {
        return resources;
    }

    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.RESOURCES;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List<SerenityResource> resources = new ArrayList<>();

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum rel, URI uri) {
            this.links.put(rel, uri);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum rel, SerenityResource resource) {
            this.embedded.put(rel, resource);
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder addResources(SerenityResource resource) {
            this.resources.add(resource);
            return this;
        }

        public Builder addResources(Collection<? extends SerenityResource> resources) {
            this.resources.addAll(resources);
            return this;
        }

        public Resources build() {
            return new Resources(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(resources));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Resources)) {
            return false;
        }
        Resources that = (Resources) other;
        return super.equals(that)
                && Objects.equal(collectionHeader, that.collectionHeader)
                && Objects.equal(resources, that.resources);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), collectionHeader, resources);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Resources.class)
                .add("collectionHeader", collectionHeader)
                .add("resources", resources)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }
}
