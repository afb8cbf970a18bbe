package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Analytic settings of an analytic server device. It has no id of its own: it is addressed
 * through its device.
 */
public class ConfigAnalytic extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String X_RESOLUTION = "x_resolution";
    }

    public enum FieldEnum implements SerenityField<ConfigAnalytic> {

        X_RESOLUTION(Field.X_RESOLUTION, Integer.class, ConfigAnalytic::getXResolution, ReadWriteEnum.RW),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<ConfigAnalytic, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ConfigAnalytic, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<ConfigAnalytic, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update of the writable fields. The patch key set records which fields were supplied,
     * so a field explicitly set to null differs from a field that was left out.
     */
    public static class Patch extends SerenityPatch {

        private Integer xResolution;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, Integer xResolution) {
            super(patchKeys);
            this.xResolution = xResolution;
        }

        @JsonProperty(Field.X_RESOLUTION)
        public Patch setXResolution(Integer xResolution) {
            addKey(Field.X_RESOLUTION);
            this.xResolution = xResolution;
            return this;
        }

        public boolean isXResolutionSet() {
            return isSet(Field.X_RESOLUTION);
        }

        public OptionallySet<Integer> getXResolution() {
            return OptionallySet.of(xResolution, isSet(Field.X_RESOLUTION));
        }

        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private Integer xResolution;

            public Builder() {
                // Nothing
            }

            public Builder(Patch original) {
                this.patchKeys.addAll(original.getPatchKeys());
                this.xResolution = original.getXResolution().orElse(null);
            }

            public Builder xResolution(Integer xResolution) {
                this.patchKeys.add(Field.X_RESOLUTION);
                this.xResolution = xResolution;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, xResolution);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                    && Objects.equal(this.xResolution, that.xResolution);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), xResolution);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("xResolution", xResolution)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.X_RESOLUTION, this.xResolution);
        }

        /**
         * An unknown property is recorded as a patch key, so patch validation can refuse it; its
         * value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    private final Integer xResolution;

    @JsonCreator
    public ConfigAnalytic(@JsonProperty("_type") ResourceTypeEnum resourceType,
                          @JsonProperty("_last_modified") DateTime lastModified,
                          @JsonProperty("_system_id") String systemId,
                          @JsonProperty("_tenant_id") String tenantId,
                          @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                          @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                          @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                          @JsonProperty("_trash") Boolean trash,
                          @JsonProperty(Field.X_RESOLUTION) Integer xResolution) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.xResolution = xResolution;
    }

    /**
     * Horizontal resolution, in pixels, the analytics run at.
     */
    @JsonProperty(Field.X_RESOLUTION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getXResolution() {
        return Optional.ofNullable(xResolution);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_ANALYTIC;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer xResolution;

        public Builder() {
            // Nothing
        }

        public Builder(ConfigAnalytic original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.xResolution = original.getXResolution().orElse(null);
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

        public Builder xResolution(Integer xResolution) {
            this.xResolution = xResolution;
            return this;
        }

        public ConfigAnalytic build() {
            return new ConfigAnalytic(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    xResolution);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigAnalytic)) {
            return false;
        }
        ConfigAnalytic that = (ConfigAnalytic) other;
        return super.equals(that)
                && Objects.equal(this.xResolution, that.xResolution);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), xResolution);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ConfigAnalytic.class)
                .add("xResolution", xResolution)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ConfigAnalytic copy) {
        return new Builder(copy);
    }
}
