package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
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
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Estimated size of an export, and whether it is too large to be made.
 */
public class ExportEstimate extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String SIZE = "size";
        public static final String TOO_LARGE = "too_large";
    }

    private final Integer size;
    private final Boolean tooLarge;

    @JsonCreator
    public ExportEstimate(@JsonProperty("_type") ResourceTypeEnum resourceType,
                          @JsonProperty("_last_modified") DateTime lastModified,
                          @JsonProperty("_system_id") String systemId,
                          @JsonProperty("_tenant_id") String tenantId,
                          @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                          @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                          @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                          @JsonProperty("_trash") Boolean trash,
                          @JsonProperty(Field.SIZE) Integer size,
                          @JsonProperty(Field.TOO_LARGE) Boolean tooLarge) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.size = size;
        this.tooLarge = tooLarge;
    }

    /**
     * Estimated size in kilobytes.
     */
    @JsonProperty(Field.SIZE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getSize() {
        return Optional.ofNullable(size);
    }

    /**
     * Whether the export would exceed the largest size allowed.
     */
    @JsonProperty(Field.TOO_LARGE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isTooLarge() {
        return Optional.ofNullable(tooLarge);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.EXPORT_ESTIMATE;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer size;
        private Boolean tooLarge;

        public Builder() {
            // Nothing
        }

        public Builder(ExportEstimate original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.size = original.getSize().orElse(null);
            this.tooLarge = original.isTooLarge().orElse(null);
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

        public Builder size(Integer size) {
            this.size = size;
            return this;
        }

        public Builder tooLarge(Boolean tooLarge) {
            this.tooLarge = tooLarge;
            return this;
        }

        public ExportEstimate build() {
            return new ExportEstimate(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    size,
                    tooLarge);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExportEstimate)) {
            return false;
        }
        ExportEstimate that = (ExportEstimate) other;
        return super.equals(that)
                && Objects.equal(this.size, that.size)
                && Objects.equal(this.tooLarge, that.tooLarge);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), size, tooLarge);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ExportEstimate.class)
                .add("size", size)
                .add("tooLarge", tooLarge)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ExportEstimate copy) {
        return new Builder(copy);
    }
}
