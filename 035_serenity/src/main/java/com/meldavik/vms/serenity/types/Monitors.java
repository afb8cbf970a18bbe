/*
 * Represents a collection response holding a required list of monitors and an optional paging
 * header, with the shared resource fields handed to SerenityResource. Deserialization goes through
 * the annotated constructor, while Builder collects values in mutable maps and a list and turns
 * them into immutable copies when build() runs. FieldEnum lets generic code look up each property
 * by its JSON name and read it through a getter function.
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

public class Monitors extends SerenityResource {
    private final CollectionHeader collectionHeader;
    private final ImmutableList<Monitor> monitors;

    /**
     * The strings must stay equal to the JSON keys used in the annotations below, since FieldEnum
     * names and the wire format are meant to agree.
     */
    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String MONITORS = "monitors";
    }

    /**
     * Both fields are read-only; each accessor returns the getter's result, so the header entry
     * gives an Optional rather than the header itself.
     */
    public enum FieldEnum implements SerenityField<Monitors> {
        COLLECTION_HEADER (Field.COLLECTION_HEADER, CollectionHeader.class, Monitors::getCollectionHeader, ReadWriteEnum.R),
        MONITORS (Field.MONITORS, ImmutableList.class, Monitors::getMonitors, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Monitors, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Monitors, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {return this.name;}

        public Class<?> getType() {return this.type;}

        @Override
        public Function<Monitors, Object> getAccessor() {return this.accessor;}

        @Override
        public ReadWriteEnum getReadWrite() {return this.rw;}
    }

    /**
     * Keys absent from the input arrive as null. The header may be null, but a null monitor list
     * stops construction with a NullPointerException, so input must carry "monitors", even as an
     * empty array.
     */
    @JsonCreator
    public Monitors(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("collection_header") CollectionHeader collectionHeader,
        @JsonProperty("monitors") ImmutableList<Monitor> monitors
        ) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        this.monitors = Preconditions.checkNotNull(monitors, "monitors (ImmutableList<Monitor>) is a required field");
    }

    /**
     * The field may be null; this getter always hands back an Optional instead. NON_EMPTY lets
     * Jackson omit the key when its value counts as empty.
     */
    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty("monitors")
    public ImmutableList<Monitor> getMonitors() {return monitors;}

    /**
     * Holds values until build(); nothing is checked before then, and each build() produces an
     * independent snapshot.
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
        private List<Monitor> monitors;

        /**
         * Empty collections let the add, remove and clear methods run without null checks; the
         * type defaults to MONITORS.
         */
        public Builder() {
            resourceType = ResourceTypeEnum.MONITORS;
            links = new HashMap<>();
            embedded = new HashMap<>();
            limits = new HashMap<>();

            monitors = new ArrayList<>();
        }

        /**
         * Calls this() so the collections exist before copying. The original's header is copied
         * too, so later monitor changes will not trigger a recount in build().
         */
        public Builder(Monitors original) {
            this();
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            collectionHeader = original.getCollectionHeader().orElse(null);
            addMonitors(original.getMonitors());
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
        public Builder addMonitors(Monitor monitors) { this.monitors.add(monitors); return this; }
        /**
         * Appends in the collection's iteration order; null elements are only rejected later, when
         * build() copies the list.
         */
        public Builder addMonitors(Collection<Monitor> monitors) { this.monitors.addAll(monitors); return this; }
        public Builder removeMonitors(Monitor monitors) { this.monitors.remove(monitors); return this; }
        public Builder clearMonitors() { monitors.clear(); return this; }

        /**
         * Clears existing links, then adds each one keyed by relation; for a repeated relation the
         * last link wins. A null argument throws before anything is cleared.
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
         * Fills in a header only if none is set, for example 5 monitors give totalItems 5 and
         * startIndex 0.
         */
        public Monitors build() {
            // A local copy keeps the field null, so the default is recomputed on every build(). A
            // header set by hand is kept even if stale: totalItems 8 stays 8 with 3 monitors.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                // Create default
                collectionHeader = CollectionHeader.builder().totalItems(monitors.size()).startIndex(0).build();
            }
            // links, limits and monitors are snapshotted into Guava immutable collections, which
            // throw a NullPointerException for any null key, value or element.
            return new Monitors(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(monitors));
        }
    }

    /**
     * super.equals covers the inherited fields; instanceof means a subclass can compare equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Monitors)) return false;
        Monitors that = (Monitors) other;
        return super.equals(that) &&
            Objects.equal(this.collectionHeader, that.collectionHeader) &&
            Objects.equal(this.monitors, that.monitors);
    }

    @Override
    public int hashCode() { return Objects.hashCode(super.hashCode(), collectionHeader, monitors); }

    /**
     * A null header is skipped by omitNullValues; inherited fields show under "super".
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Monitors.class)
            .add("collectionHeader", collectionHeader)
            .add("monitors", monitors)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * The copy overload starts from an existing instance, for building a modified version.
     */
    public static Builder builder() { return new Monitors.Builder(); }
    public static Builder builder(Monitors copy) { return new Monitors.Builder(copy); }
}
