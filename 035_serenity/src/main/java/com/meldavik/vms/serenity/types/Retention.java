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
 * How far back the recordings of one resource (a data source) reach on a data storage.
 */
public class Retention extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String OLDEST_RECORDING = "oldest_recording";
        public static final String RESOURCE_REF = "resource_ref";
    }

    private final DateTime oldestRecording;
    private final ResourceRef resourceRef;

    @JsonCreator
    public Retention(@JsonProperty("_type") ResourceTypeEnum resourceType,
                     @JsonProperty("_last_modified") DateTime lastModified,
                     @JsonProperty("_system_id") String systemId,
                     @JsonProperty("_tenant_id") String tenantId,
                     @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                     @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                     @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                     @JsonProperty("_trash") Boolean trash,
                     @JsonProperty(Field.OLDEST_RECORDING) DateTime oldestRecording,
                     @JsonProperty(Field.RESOURCE_REF) ResourceRef resourceRef) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.oldestRecording = Preconditions.checkNotNull(oldestRecording, "oldestRecording (DateTime) is a required field");
        this.resourceRef = Preconditions.checkNotNull(resourceRef, "resourceRef (ResourceRef) is a required field");
    }

    /**
     * Start of the oldest recording kept.
     */
    @JsonProperty(Field.OLDEST_RECORDING)
    public DateTime getOldestRecording() {
        return oldestRecording;
    }

    /**
     * The resource the recordings belong to.
     */
    @JsonProperty(Field.RESOURCE_REF)
    public ResourceRef getResourceRef() {
        return resourceRef;
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.RETENTION;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private DateTime oldestRecording;
        private ResourceRef resourceRef;

        public Builder() {
            // Nothing
        }

        public Builder(Retention original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.oldestRecording = original.getOldestRecording();
            this.resourceRef = original.getResourceRef();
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

        public Builder oldestRecording(DateTime oldestRecording) {
            this.oldestRecording = oldestRecording;
            return this;
        }

        public Builder resourceRef(ResourceRef resourceRef) {
            this.resourceRef = resourceRef;
            return this;
        }

        public Retention build() {
            return new Retention(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    oldestRecording,
                    resourceRef);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Retention)) {
            return false;
        }
        Retention that = (Retention) other;
        return super.equals(that)
                && Objects.equal(this.oldestRecording, that.oldestRecording)
                && Objects.equal(this.resourceRef, that.resourceRef);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), oldestRecording, resourceRef);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Retention.class)
                .add("oldestRecording", oldestRecording)
                .add("resourceRef", resourceRef)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Retention copy) {
        return new Builder(copy);
    }
}
