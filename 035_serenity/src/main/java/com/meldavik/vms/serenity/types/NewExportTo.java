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
 * Request to make an export and write it to a network storage location other than the export
 * directory.
 */
public class NewExportTo extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String ALTERNATE_LOCATION = "alternate_location";
        public static final String EXPORT_CLIPS = "export_clips";
        public static final String FORMAT = "format";
        public static final String NAME = "name";
        public static final String PROTECT = "protect";
    }

    private final NetworkStorageInfo alternateLocation;
    private final ImmutableList<NewExportClip> exportClips;
    private final ExportFormatEnum format;
    private final String name;
    private final String protect;

    @JsonCreator
    public NewExportTo(@JsonProperty("_type") ResourceTypeEnum resourceType,
                       @JsonProperty("_last_modified") DateTime lastModified,
                       @JsonProperty("_system_id") String systemId,
                       @JsonProperty("_tenant_id") String tenantId,
                       @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                       @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                       @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                       @JsonProperty("_trash") Boolean trash,
                       @JsonProperty(Field.ALTERNATE_LOCATION) NetworkStorageInfo alternateLocation,
                       @JsonProperty(Field.EXPORT_CLIPS) ImmutableList<NewExportClip> exportClips,
                       @JsonProperty(Field.FORMAT) ExportFormatEnum format,
                       @JsonProperty(Field.NAME) String name,
                       @JsonProperty(Field.PROTECT) String protect) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.alternateLocation = Preconditions.checkNotNull(alternateLocation, "alternateLocation (NetworkStorageInfo) is a required field");
        this.exportClips = exportClips;
        this.format = Preconditions.checkNotNull(format, "format (ExportFormatEnum) is a required field");
        this.name = name;
        this.protect = protect;
    }

    /**
     * Where the export is written.
     */
    @JsonProperty(Field.ALTERNATE_LOCATION)
    public NetworkStorageInfo getAlternateLocation() {
        return alternateLocation;
    }

    @JsonProperty(Field.EXPORT_CLIPS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<NewExportClip>> getExportClips() {
        return Optional.ofNullable(exportClips);
    }

    @JsonProperty(Field.FORMAT)
    public ExportFormatEnum getFormat() {
        return format;
    }

    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Password the export is protected with.
     */
    @JsonProperty(Field.PROTECT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getProtect() {
        return Optional.ofNullable(protect);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_EXPORT_TO;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private NetworkStorageInfo alternateLocation;
        private List<NewExportClip> exportClips;
        private ExportFormatEnum format;
        private String name;
        private String protect;

        public Builder() {
            // Nothing
        }

        public Builder(NewExportTo original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.alternateLocation = original.getAlternateLocation();
            this.exportClips = original.getExportClips().map(ArrayList::new).orElse(null);
            this.format = original.getFormat();
            this.name = original.getName().orElse(null);
            this.protect = original.getProtect().orElse(null);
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

        public Builder alternateLocation(NetworkStorageInfo alternateLocation) {
            this.alternateLocation = alternateLocation;
            return this;
        }

        public Builder addExportClips(NewExportClip exportClips) {
            if (this.exportClips == null) {
                this.exportClips = new ArrayList<>();
            }
            this.exportClips.add(exportClips);
            return this;
        }

        public Builder addExportClips(Collection<NewExportClip> exportClips) {
            if (this.exportClips == null) {
                this.exportClips = new ArrayList<>();
            }
            this.exportClips.addAll(exportClips);
            return this;
        }

        public Builder exportClips(Collection<? extends NewExportClip> exportClips) {
            this.exportClips = exportClips == null ? null : new ArrayList<>(exportClips);
            return this;
        }

        public Builder clearExportClips() {
            this.exportClips = null;
            return this;
        }

        public Builder format(ExportFormatEnum format) {
            this.format = format;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder protect(String protect) {
            this.protect = protect;
            return this;
        }

        public NewExportTo build() {
            return new NewExportTo(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    alternateLocation,
                    exportClips == null ? null : ImmutableList.copyOf(exportClips),
                    format,
                    name,
                    protect);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewExportTo)) {
            return false;
        }
        NewExportTo that = (NewExportTo) other;
        return super.equals(that)
                && Objects.equal(this.alternateLocation, that.alternateLocation)
                && Objects.equal(this.exportClips, that.exportClips)
                && Objects.equal(this.format, that.format)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.protect, that.protect);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), alternateLocation, exportClips, format, name, protect);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewExportTo.class)
                .add("alternateLocation", alternateLocation)
                .add("exportClips", exportClips)
                .add("format", format)
                .add("name", name)
                .add("protect", protect)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NewExportTo copy) {
        return new Builder(copy);
    }
}
