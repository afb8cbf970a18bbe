/*
 * Models a collection response that pairs an optional paging header with a required list of
 * monitor walls, on top of the common resource fields passed to SerenityResource. Jackson creates
 * instances through the annotated constructor, and the same getters drive serialization. In code,
 * instances come from Builder, which starts from empty mutable collections, takes changes in any
 * order and freezes them into immutable copies in build(). FieldEnum exposes each property by name
 * with a getter function, so generic code can read fields without knowing this class.
 */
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

public class MonitorWalls extends SerenityResource {
    private final CollectionHeader collectionHeader;
    private final ImmutableList<MonitorWall> monitorWalls;

    /**
     * These constants match the JSON keys in the constructor and getter annotations, so renaming
     * one without the other splits lookup by name from the wire format.
     */
    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String MONITOR_WALLS = "monitor_walls";
    }

    /**
     * Both entries are marked read-only, and each accessor returns whatever its getter returns, so
     * the header entry yields an Optional.
     */
    public enum FieldEnum implements SerenityField<MonitorWalls> {
        COLLECTION_HEADER (Field.COLLECTION_HEADER, CollectionHeader.class, MonitorWalls::getCollectionHeader, ReadWriteEnum.R),
        MONITOR_WALLS (Field.MONITOR_WALLS, ImmutableList.class, MonitorWalls::getMonitorWalls, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<MonitorWalls, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<MonitorWalls, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {return this.name;}

        public Class<?> getType() {return this.type;}

        @Override
        public Function<MonitorWalls, Object> getAccessor() {return this.accessor;}

        @Override
        public ReadWriteEnum getReadWrite() {return this.rw;}
    }

    /**
     * Jackson passes null for any key missing from the input. A missing header is accepted and
     * stays null, but a missing "monitor_walls" throws a NullPointerException with the message
     * below, so an empty collection must arrive as an empty array.
     */
    @JsonCreator
    public MonitorWalls(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("collection_header") CollectionHeader collectionHeader,
        @JsonProperty("monitor_walls") ImmutableList<MonitorWall> monitorWalls
        ) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        this.monitorWalls = Preconditions.checkNotNull(monitorWalls, "monitorWalls (ImmutableList<MonitorWall>) is a required field");
    }

    /**
     * Wraps the nullable field on each call, so callers never get null. NON_EMPTY asks Jackson to
     * leave the key out when the value counts as empty.
     */
    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty("monitor_walls")
    public ImmutableList<MonitorWall> getMonitorWalls() {return monitorWalls;}

    /**
     * Mutable staging area that validates nothing until build(); build() can be called repeatedly,
     * each time giving a separate snapshot of the current contents.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links;
        private Map<SerenityRelationEnum, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List<MonitorWall> monitorWalls;

        /**
         * Collections start empty rather than null so the add, remove and clear methods need no
         * checks, and the type is preset so callers need not set it.
         */
        public Builder() {
            resourceType = ResourceTypeEnum.MONITOR_WALLS;
            links = new HashMap<>();
            embedded = new HashMap<>();
            limits = new HashMap<>();

            monitorWalls = new ArrayList<>();
        }

        /**
         * this() runs first so the maps and list exist before the add methods copy into them. The
         * header is copied as is, so build() will not recount it even if walls are later added or
         * removed.
         */
        public Builder(MonitorWalls original) {
            this();
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            collectionHeader = original.getCollectionHeader().orElse(null);
            addMonitorWalls(original.getMonitorWalls());
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) { this.resourceType = resourceType; return this; }
        public Builder lastModified(DateTime lastModified) { this.lastModified = lastModified; return this; }
        public Builder systemId(String systemId) { this.systemId = systemId; return this; }
        public Builder addLinks(SerenityRelationEnum k, URI v) { links.put(k, v); return this; }
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) { this.links.putAll(links); return this; }
        public Builder removeLinks(SerenityRelationEnum links) { this.links.remove(links); return this; }
        public Builder clearLinks() { links.clear(); return this; }
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) { embedded.put(k, v); return this; }
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) { this.embedded.putAll(embedded); return this; }
        public Builder removeEmbedded(SerenityRelationEnum embedded) { this.embedded.remove(embedded); return this; }
        public Builder clearEmbedded() { embedded.clear(); return this; }
        public Builder addLimits(String k, SerenityResource v) { limits.put(k, v); return this; }
        public Builder addLimits(Map<String, SerenityResource> limits) { this.limits.putAll(limits); return this; }
        public Builder removeLimits(String limits) { this.limits.remove(limits); return this; }
        public Builder clearLimits() { limits.clear(); return this; }
        public Builder trash(Boolean trash) { this.trash = trash; return this; }
        public Builder collectionHeader(CollectionHeader collectionHeader) { this.collectionHeader = collectionHeader; return this; }
        /**
         * A null wall is accepted here but makes ImmutableList.copyOf in build() throw a
         * NullPointerException.
         */
        public Builder addMonitorWalls(MonitorWall monitorWalls) { this.monitorWalls.add(monitorWalls); return this; }
        public Builder addMonitorWalls(Collection<MonitorWall> monitorWalls) { this.monitorWalls.addAll(monitorWalls); return this; }
        public Builder removeMonitorWalls(MonitorWall monitorWalls) { this.monitorWalls.remove(monitorWalls); return this; }
        public Builder clearMonitorWalls() { monitorWalls.clear(); return this; }

        /**
         * Replaces all existing links instead of merging. When two links share a relation, the
         * later one in iteration order wins. A null collection fails the check before the clear,
         * so the old links survive.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * The default header is computed only when none was set. For example, 3 walls give
         * totalItems 3 and startIndex 0.
         */
        public MonitorWalls build() {
            // Working on a local keeps the builder's own header null, so a later build() after
            // more walls are added counts again. An explicitly set header passes through
            // unchanged: one with totalItems 10 stays 10 even with 2 walls.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                // Create default
                collectionHeader = CollectionHeader.builder().totalItems(monitorWalls.size()).startIndex(0).build();
            }
            // links, limits and the wall list are copied into immutable collections, so later
            // builder changes do not reach the built object; Guava's copyOf throws a
            // NullPointerException on null keys, values or elements.
            return new MonitorWalls(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(monitorWalls));
        }
    }

    /**
     * instanceof lets a subclass instance compare equal; the inherited fields are checked through
     * super.equals before the header and list.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MonitorWalls)) return false;
        MonitorWalls that = (MonitorWalls) other;
        return super.equals(that) &&
            Objects.equal(this.collectionHeader, that.collectionHeader) &&
            Objects.equal(this.monitorWalls, that.monitorWalls);
    }

    @Override
    public int hashCode() { return Objects.hashCode(super.hashCode(), collectionHeader, monitorWalls); }

    /**
     * omitNullValues drops a null header from the text; the inherited fields appear nested under
     * "super".
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(MonitorWalls.class)
            .add("collectionHeader", collectionHeader)
            .add("monitorWalls", monitorWalls)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * The second overload pre-fills a builder from an existing instance for copy-and-modify.
     */
    public static Builder builder() { return new MonitorWalls.Builder(); }
    public static Builder builder(MonitorWalls copy) { return new MonitorWalls.Builder(copy); }
}
