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
import com.meldavik.vms.serenity.SerenityLink;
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
 * Request to search the network for devices: by multicast, or at the given addresses when
 * search_at is present, with the given protocols (all the system knows when absent).
 */
public class DiscoveryRequest extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String PROTOCOLS = "protocols";
        public static final String SEARCH_AT = "search_at";
    }

    private final ImmutableList<DiscoveryProtocolEnum> protocols;
    private final ImmutableList<DeviceSearch> searchAt;

    @JsonCreator
    public DiscoveryRequest(@JsonProperty("_type") ResourceTypeEnum resourceType,
                            @JsonProperty("_last_modified") DateTime lastModified,
                            @JsonProperty("_system_id") String systemId,
                            @JsonProperty("_tenant_id") String tenantId,
                            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                            @JsonProperty("_trash") Boolean trash,
                            @JsonProperty(Field.PROTOCOLS) ImmutableList<DiscoveryProtocolEnum> protocols,
                            @JsonProperty(Field.SEARCH_AT) ImmutableList<DeviceSearch> searchAt) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.protocols = protocols;
        this.searchAt = searchAt;
    }

    @JsonProperty(Field.PROTOCOLS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DiscoveryProtocolEnum>> getProtocols() {
        return Optional.ofNullable(protocols);
    }

    /**
     * Addresses to search at instead of multicast.
     */
    @JsonProperty(Field.SEARCH_AT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DeviceSearch>> getSearchAt() {
        return Optional.ofNullable(searchAt);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.DISCOVERY_REQUEST;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private List<DiscoveryProtocolEnum> protocols;
        private List<DeviceSearch> searchAt;

        public Builder() {
            // Nothing
        }

        public Builder(DiscoveryRequest original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.protocols = original.getProtocols().map(ArrayList::new).orElse(null);
            this.searchAt = original.getSearchAt().map(ArrayList::new).orElse(null);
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

        public Builder addProtocols(DiscoveryProtocolEnum protocols) {
            if (this.protocols == null) {
                this.protocols = new ArrayList<>();
            }
            this.protocols.add(protocols);
            return this;
        }

        public Builder addProtocols(Collection<DiscoveryProtocolEnum> protocols) {
            if (this.protocols == null) {
                this.protocols = new ArrayList<>();
            }
            this.protocols.addAll(protocols);
            return this;
        }

        public Builder protocols(Collection<? extends DiscoveryProtocolEnum> protocols) {
            this.protocols = protocols == null ? null : new ArrayList<>(protocols);
            return this;
        }

        public Builder clearProtocols() {
            this.protocols = null;
            return this;
        }

        public Builder addSearchAt(DeviceSearch searchAt) {
            if (this.searchAt == null) {
                this.searchAt = new ArrayList<>();
            }
            this.searchAt.add(searchAt);
            return this;
        }

        public Builder addSearchAt(Collection<DeviceSearch> searchAt) {
            if (this.searchAt == null) {
                this.searchAt = new ArrayList<>();
            }
            this.searchAt.addAll(searchAt);
            return this;
        }

        public Builder searchAt(Collection<? extends DeviceSearch> searchAt) {
            this.searchAt = searchAt == null ? null : new ArrayList<>(searchAt);
            return this;
        }

        public Builder clearSearchAt() {
            this.searchAt = null;
            return this;
        }

        public DiscoveryRequest build() {
            return new DiscoveryRequest(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    protocols == null ? null : ImmutableList.copyOf(protocols),
                    searchAt == null ? null : ImmutableList.copyOf(searchAt));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiscoveryRequest)) {
            return false;
        }
        DiscoveryRequest that = (DiscoveryRequest) other;
        return super.equals(that)
                && Objects.equal(this.protocols, that.protocols)
                && Objects.equal(this.searchAt, that.searchAt);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), protocols, searchAt);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DiscoveryRequest.class)
                .add("protocols", protocols)
                .add("searchAt", searchAt)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DiscoveryRequest copy) {
        return new Builder(copy);
    }
}
