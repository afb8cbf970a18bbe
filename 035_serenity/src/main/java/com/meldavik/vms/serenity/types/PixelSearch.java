package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A pixel search session; its clips link lists the clips found so far.
 */
public class PixelSearch extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String STATUS = "status";
    }

    private final SearchStatusEnum status;

    @JsonCreator
    public PixelSearch(@JsonProperty("_type") ResourceTypeEnum resourceType,
                       @JsonProperty("_last_modified") DateTime lastModified,
                       @JsonProperty("_system_id") String systemId,
                       @JsonProperty("_tenant_id") String tenantId,
                       @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                       @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                       @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                       @JsonProperty("_trash") Boolean trash,
                       @JsonProperty(Field.STATUS) SearchStatusEnum status) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.status = Preconditions.checkNotNull(status, "status (SearchStatusEnum) is a required field");
    }

    @JsonProperty(Field.STATUS)
    public SearchStatusEnum getStatus() {
        return status;
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.PIXEL_SEARCH;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private SearchStatusEnum status;

        public Builder() {
            // Nothing
        }

        public Builder(PixelSearch original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.status = original.getStatus();
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum key, URI value) {
            this.links.put(key, value);
            return this;
        }

        public Builder addLinks(Map<? extends SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum key) {
            this.links.remove(key);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        /**
         * Replaces every existing link. With two links of the same rel, the later one wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
            this.embedded.put(key, value);
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRelationEnum, ? extends SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String key, SerenityResource value) {
            this.limits.put(key, value);
            return this;
        }

        public Builder addLimits(Map<String, ? extends SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder status(SearchStatusEnum status) {
            this.status = status;
            return this;
        }

        public PixelSearch build() {
            return new PixelSearch(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    status);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PixelSearch)) {
            return false;
        }
        PixelSearch that = (PixelSearch) other;
        return super.equals(that)
                && Objects.equal(this.status, that.status);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), status);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PixelSearch.class)
                .add("status", status)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PixelSearch copy) {
        return new Builder(copy);
    }
}
