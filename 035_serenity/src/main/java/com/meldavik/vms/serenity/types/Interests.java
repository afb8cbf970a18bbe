package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityRel;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The situation types this system is interested in hearing about from other systems; its
 * subscribe link delivers the set again whenever it changes.
 */
public class Interests extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String SITUATION_TYPES = "situation_types";
    }

    /**
     * Reads "_links" keyed by the relations any resource may carry (BaseRel), or the shared ones.
     */
    public static class RelDeserializer extends RelsDeserializer<BaseRel> {
        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(BaseRel.util);
        }
    }

    public static class EmbedRelDeserializer extends EmbedDeserializer<BaseRel> {
        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(BaseRel.util);
        }
    }

    private final ImmutableList<String> situationTypes;

    @JsonCreator
    public Interests(@JsonProperty("_type") ResourceTypeEnum resourceType,
                     @JsonProperty("_last_modified") DateTime lastModified,
                     @JsonProperty("_system_id") String systemId,
                     @JsonProperty("_tenant_id") String tenantId,
                     @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
                     @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
                     @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                     @JsonProperty("_trash") Boolean trash,
                     @JsonProperty(Field.SITUATION_TYPES) ImmutableList<String> situationTypes) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.situationTypes = Preconditions.checkNotNull(situationTypes, "situationTypes (ImmutableList<String>) is a required field");
    }

    @JsonProperty(Field.SITUATION_TYPES)
    public ImmutableList<String> getSituationTypes() {
        return situationTypes;
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.INTERESTS;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private List<String> situationTypes = new ArrayList<>();

        public Builder() {
            // Nothing
        }

        public Builder(Interests original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.situationTypes = original.getSituationTypes() == null ? null : new ArrayList<>(original.getSituationTypes());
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

        public Builder addLinks(SerenityRel key, URI value) {
            this.links.put(key, value);
            return this;
        }

        public Builder addLinks(Map<? extends SerenityRel, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRel key) {
            this.links.remove(key);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRel key, SerenityResource value) {
            this.embedded.put(key, value);
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRel, ? extends SerenityResource> embedded) {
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

        public Builder addSituationTypes(String situationTypes) {
            if (this.situationTypes == null) {
                this.situationTypes = new ArrayList<>();
            }
            this.situationTypes.add(situationTypes);
            return this;
        }

        public Builder addSituationTypes(Collection<String> situationTypes) {
            if (this.situationTypes == null) {
                this.situationTypes = new ArrayList<>();
            }
            this.situationTypes.addAll(situationTypes);
            return this;
        }

        public Builder situationTypes(Collection<? extends String> situationTypes) {
            this.situationTypes = situationTypes == null ? null : new ArrayList<>(situationTypes);
            return this;
        }

        public Builder clearSituationTypes() {
            this.situationTypes = new ArrayList<>();
            return this;
        }

        public Interests build() {
            return new Interests(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    situationTypes == null ? null : ImmutableList.copyOf(situationTypes));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Interests)) {
            return false;
        }
        Interests that = (Interests) other;
        return super.equals(that)
                && Objects.equal(this.situationTypes, that.situationTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), situationTypes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Interests.class)
                .add("situationTypes", situationTypes)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Interests copy) {
        return new Builder(copy);
    }
}
