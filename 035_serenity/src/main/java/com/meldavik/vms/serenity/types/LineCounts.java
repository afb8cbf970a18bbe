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
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * The counts of the object line counters asked for, interval by interval.
 */
public class LineCounts extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String LINE_COUNTS = "line_counts";
        public static final String COLLECTION_HEADER = "collection_header";
    }

    public enum FieldEnum implements SerenityField<LineCounts> {

        LINE_COUNTS(Field.LINE_COUNTS, ImmutableList.class, LineCounts::getLineCounts, ReadWriteEnum.R),

        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, LineCounts::getCollectionHeader, ReadWriteEnum.R),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<LineCounts, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<LineCounts, Object> accessor, ReadWriteEnum rw) {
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
        public Function<LineCounts, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    private final ImmutableList<LineCount> lineCounts;
    private final CollectionHeader collectionHeader;

    @JsonCreator
    public LineCounts(@JsonProperty("_type") ResourceTypeEnum resourceType,
                      @JsonProperty("_last_modified") DateTime lastModified,
                      @JsonProperty("_system_id") String systemId,
                      @JsonProperty("_tenant_id") String tenantId,
                      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                      @JsonProperty("_trash") Boolean trash,
                      @JsonProperty(Field.LINE_COUNTS) ImmutableList<LineCount> lineCounts,
                      @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.lineCounts = Preconditions.checkNotNull(lineCounts, "lineCounts (ImmutableList<LineCount>) is a required field");
        this.collectionHeader = collectionHeader;
    }

    @JsonProperty(Field.LINE_COUNTS)
    public ImmutableList<LineCount> getLineCounts() {
        return lineCounts;
    }

    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.LINE_COUNTS;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private List<LineCount> lineCounts = new ArrayList<>();
        private CollectionHeader collectionHeader;

        public Builder() {
            // Nothing
        }

        public Builder(LineCounts original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.lineCounts = original.getLineCounts() == null ? null : new ArrayList<>(original.getLineCounts());
            this.collectionHeader = original.getCollectionHeader().orElse(null);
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

        public Builder addLineCounts(LineCount lineCounts) {
            if (this.lineCounts == null) {
                this.lineCounts = new ArrayList<>();
            }
            this.lineCounts.add(lineCounts);
            return this;
        }

        public Builder addLineCounts(Collection<LineCount> lineCounts) {
            if (this.lineCounts == null) {
                this.lineCounts = new ArrayList<>();
            }
            this.lineCounts.addAll(lineCounts);
            return this;
        }

        public Builder lineCounts(Collection<? extends LineCount> lineCounts) {
            this.lineCounts = lineCounts == null ? null : new ArrayList<>(lineCounts);
            return this;
        }

        public Builder clearLineCounts() {
            this.lineCounts = new ArrayList<>();
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public LineCounts build() {
            return new LineCounts(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    lineCounts == null ? null : ImmutableList.copyOf(lineCounts),
                    collectionHeader);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LineCounts)) {
            return false;
        }
        LineCounts that = (LineCounts) other;
        return super.equals(that)
                && Objects.equal(this.lineCounts, that.lineCounts)
                && Objects.equal(this.collectionHeader, that.collectionHeader);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), lineCounts, collectionHeader);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LineCounts.class)
                .add("lineCounts", lineCounts)
                .add("collectionHeader", collectionHeader)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(LineCounts copy) {
        return new Builder(copy);
    }
}
