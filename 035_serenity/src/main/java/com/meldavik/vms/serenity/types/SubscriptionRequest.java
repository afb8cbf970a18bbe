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
 * Request to subscribe to changes of a resource over the event websocket; with sync the current
 * state is sent at once as well.
 */
public class SubscriptionRequest extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String SYNC = "sync";
    }

    private final Boolean sync;

    @JsonCreator
    public SubscriptionRequest(@JsonProperty("_type") ResourceTypeEnum resourceType,
                               @JsonProperty("_last_modified") DateTime lastModified,
                               @JsonProperty("_system_id") String systemId,
                               @JsonProperty("_tenant_id") String tenantId,
                               @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                               @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                               @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                               @JsonProperty("_trash") Boolean trash,
                               @JsonProperty(Field.SYNC) Boolean sync) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.sync = sync;
    }

    @JsonProperty(Field.SYNC)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isSync() {
        return Optional.ofNullable(sync);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.SUBSCRIPTION_REQUEST;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean sync;

        public Builder() {
            // Nothing
        }

        public Builder(SubscriptionRequest original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.sync = original.isSync().orElse(null);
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

        public Builder sync(Boolean sync) {
            this.sync = sync;
            return this;
        }

        public SubscriptionRequest build() {
            return new SubscriptionRequest(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    sync);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SubscriptionRequest)) {
            return false;
        }
        SubscriptionRequest that = (SubscriptionRequest) other;
        return super.equals(that)
                && Objects.equal(this.sync, that.sync);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), sync);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(SubscriptionRequest.class)
                .add("sync", sync)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(SubscriptionRequest copy) {
        return new Builder(copy);
    }
}
