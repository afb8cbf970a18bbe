/*
 * Represents a listing of schedules as an immutable resource: the schedule entries, a list of
 * available event names and an optional collection header, on top of the common resource fields
 * handled by the superclass. Jackson creates it through the annotated constructor, which requires
 * available_events and schedules, and writes it through the annotated getters. Schedules.Builder
 * holds the same data in mutable form and, when no header was given, derives one from the schedule
 * count at build time. FieldEnum marks all three fields read-only.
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

/**
 * When Jackson reads the schedules array, each entry goes through Schedule's own constructor, so
 * one entry lacking action, id or schedule_triggers fails the whole listing.
 */
public class Schedules extends SerenityResource {

    private final ImmutableList<String> availableEvents;

    private final CollectionHeader collectionHeader;

    private final ImmutableList<Schedule> schedules;

    /**
     * JSON names used by the annotations and FieldEnum. Of the three, toString uses only SCHEDULES
     * as a label.
     */
    public static final class Field {
        public static final String AVAILABLE_EVENTS = "available_events";
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String SCHEDULES = "schedules";
    }

    /**
     * Every field is R and, unlike Schedule, this class defines no Patch. The COLLECTION_HEADER
     * accessor yields an Optional rather than the header itself.
     */
    public enum FieldEnum implements SerenityField<Schedules> {
        AVAILABLE_EVENTS(Field.AVAILABLE_EVENTS, ImmutableList.class,
                Schedules::getAvailableEvents, ReadWriteEnum.R),
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class,
                Schedules::getCollectionHeader, ReadWriteEnum.R),
        SCHEDULES(Field.SCHEDULES, ImmutableList.class,
                Schedules::getSchedules, ReadWriteEnum.R),
        ;
        private String name;
        private Class<?> type;
        private Function<Schedules, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Schedules, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<Schedules, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Only availableEvents and schedules are null-checked, and an empty JSON array passes.
     * collectionHeader may be null when read from JSON, because only Builder.build supplies a
     * default header.
     */
    @JsonCreator
    public Schedules(@JsonProperty("_type") ResourceTypeEnum resourceType,
                    @JsonProperty("_last_modified") DateTime lastModified,
                    @JsonProperty("_system_id") String systemId,
                    @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                    @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                    @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                    @JsonProperty("_trash") Boolean trash,
                    @JsonProperty("available_events") ImmutableList<String> availableEvents,
                    @JsonProperty("collection_header") CollectionHeader collectionHeader,
                    @JsonProperty("schedules") ImmutableList<Schedule> schedules) {

        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        Preconditions.checkNotNull(availableEvents, "availableEvents (ImmutableList<String>) is a required field");

        this.availableEvents = availableEvents;
        this.collectionHeader = collectionHeader;

        Preconditions.checkNotNull(schedules, "schedules (ImmutableList<Schedule>) is a required field");

        this.schedules = schedules;

    }

    @JsonProperty(Field.AVAILABLE_EVENTS)
    public ImmutableList<String> getAvailableEvents() {
        return availableEvents;
    }

    /**
     * A missing header reads as Optional.empty, and NON_EMPTY asks Jackson to omit it when
     * writing.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty(Field.SCHEDULES)
    public ImmutableList<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * resourceType defaults to SCHEDULES. availableEvents and schedules start as empty lists, so
     * build satisfies the constructor's null checks even when nothing is added.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.SCHEDULES;

        private DateTime lastModified;

        private String systemId;

        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private List<String> availableEvents = new ArrayList<>();

        private CollectionHeader collectionHeader;

        private List<Schedule> schedules = new ArrayList<>();

        public Builder() {

        }

        /**
         * The original's header is copied as-is, so adding or removing schedules afterwards does
         * not change it. For example, a copy of a 3-schedule listing keeps totalItems 3 after one
         * more add, unless collectionHeader(null) is called so build derives a fresh header.
         */
        public Builder(Schedules original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            addAvailableEvents(original.getAvailableEvents());
            collectionHeader = original.getCollectionHeader().orElse(null);
            addSchedules(original.getSchedules());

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

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder addAvailableEvents(String availableEvents) {
            this.availableEvents.add(availableEvents);
            return this;
        }

        public Builder addAvailableEvents(Collection<String> availableEvents) {
            this.availableEvents.addAll(availableEvents);
            return this;
        }

        /**
         * Removes only the first equal event name. Any duplicates after it stay.
         */
        public Builder removeAvailableEvents(String availableEvents) {
            this.availableEvents.remove(availableEvents);
            return this;
        }

        public Builder clearAvailableEvents() {
            this.availableEvents.clear();
            return this;
        }

        /**
         * Passing null restores the default, where build derives the header from the schedule
         * count.
         */
        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder addSchedules(Schedule schedules) {
            this.schedules.add(schedules);
            return this;
        }

        public Builder addSchedules(Collection<Schedule> schedules) {
            this.schedules.addAll(schedules);
            return this;
        }

        /**
         * Uses Schedule.equals, which compares every field, so an entry that differs in any field,
         * such as name, is not removed.
         */
        public Builder removeSchedules(Schedule schedules) {
            this.schedules.remove(schedules);
            return this;
        }

        public Builder clearSchedules() {
            this.schedules.clear();
            return this;
        }

        /**
         * Replaces all existing links. When two links share a rel, the later one in iteration
         * order wins, and a null collection throws NullPointerException at once.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * When no header was set, build() makes one covering the whole list, e.g. 3 schedules
         * gives totalItems 3 and startIndex 0.
         */
        public Schedules build() {
            // The default is kept in a local and never stored back, so this.collectionHeader stays
            // null. Calling build again after two more addSchedules on a 3-entry builder then
            // gives totalItems 5, not 3.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null)
                collectionHeader = CollectionHeader.builder().totalItems(schedules.size()).startIndex(0)
                        .build();
            // ImmutableList.copyOf throws NullPointerException if a null schedule or event name
            // was added, and the same holds for null keys or values in links and limits.
            return new Schedules(resourceType, lastModified, systemId, ImmutableMap.copyOf(links),
                        embedded, ImmutableMap.copyOf(limits), trash, ImmutableList.copyOf(availableEvents),
                        collectionHeader, ImmutableList.copyOf(schedules));

        }
    }

    /**
     * The header is compared through its own equals. hashCode below mixes the same three fields
     * plus superclass state.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Schedules)) {
            return false;
        }
        Schedules that = (Schedules)other;
        return super.equals(that)
                    && Objects.equal(availableEvents, that.availableEvents)
                    && Objects.equal(collectionHeader, that.collectionHeader)
                    && Objects.equal(schedules, that.schedules);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), availableEvents, collectionHeader, schedules);

    }

    /**
     * omitNullValues would drop a null header, but every instance made by Builder.build carries
     * one, so only JSON-read listings can lack it.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Schedules.class)
                    .add("availableEvents", availableEvents)
                    .add("collectionHeader", collectionHeader)
                    .add(Field.SCHEDULES, schedules)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Pre-fills a builder from copy, header included, so the copy keeps the original header rather
     * than deriving a new one.
     */
    public static Builder builder(Schedules copy) {
        return new Builder(copy);
    }
}
