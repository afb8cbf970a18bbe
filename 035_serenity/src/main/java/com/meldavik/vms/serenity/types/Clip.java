/*
 * Holds a clip resource's data on top of the shared SerenityResource state. It has a required data
 * source id, start and end times, event, priority and type, plus an optional source name, two
 * storage ids, a framerate and data interfaces. Jackson builds instances through the annotated
 * constructor and serializes them through the annotated getters; optional fields are returned as
 * Optional and left out of the output when unset or empty. Builder gathers the same arguments in
 * mutable fields and hands them to that constructor in build(), so both routes pass the same null
 * checks. FieldEnum maps each field to its JSON name, type and getter, and equals, hashCode and
 * toString extend the superclass versions field by field.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * All clip fields are final and set once in the constructor; the only way to get a changed clip is
 * to copy it into a Builder and build a new one.
 */
public class Clip extends SerenityResource {

    /**
     * May be null; its getter wraps it in Optional. An empty list is kept as given and counts in
     * equals, even though NON_EMPTY leaves it out of the JSON.
     */
    private final ImmutableList<DataInterface> dataInterfaces;
    private final String dataSourceId;
    private final String dataSourceName;
    private final String dataStorageId;
    private final DateTime endTime;
    private final RecordType event;
    private final RecordFramerateEnum framerate;
    private final RetentionPriority priority;
    private final String sourceDataStorageId;
    private final DateTime startTime;
    private final String type;

    /**
     * JSON property names, shared by the constructor, the getters and FieldEnum so the three stay
     * in step.
     */
    public static final class Field {
        public static final String DATA_INTERFACES = "data_interfaces";
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String DATA_SOURCE_NAME = "data_source_name";
        public static final String DATA_STORAGE_ID = "data_storage_id";
        public static final String END_TIME = "end_time";
        public static final String EVENT = "event";
        public static final String FRAMERATE = "framerate";
        public static final String PRIORITY = "priority";
        public static final String SOURCE_DATA_STORAGE_ID = "source_data_storage_id";
        public static final String START_TIME = "start_time";
        public static final String TYPE = "type";
    }

    /**
     * One entry per clip field, in the same order as Field, each pairing a name, a Java type and a
     * getter. Every entry carries ReadWriteEnum.R.
     */
    public enum FieldEnum implements SerenityField<Clip> {
        /**
         * Optional-valued getters such as this one make the accessor return an Optional, not the
         * raw value, while the registered type is the unwrapped class.
         */
        DATA_INTERFACES(Field.DATA_INTERFACES, ImmutableList.class, Clip::getDataInterfaces, ReadWriteEnum.R),
        DATA_SOURCE_ID(Field.DATA_SOURCE_ID, String.class, Clip::getDataSourceId, ReadWriteEnum.R),
        DATA_SOURCE_NAME(Field.DATA_SOURCE_NAME, String.class, Clip::getDataSourceName, ReadWriteEnum.R),
        DATA_STORAGE_ID(Field.DATA_STORAGE_ID, String.class, Clip::getDataStorageId, ReadWriteEnum.R),
        END_TIME(Field.END_TIME, DateTime.class, Clip::getEndTime, ReadWriteEnum.R),
        EVENT(Field.EVENT, RecordType.class, Clip::getEvent, ReadWriteEnum.R),
        FRAMERATE(Field.FRAMERATE, RecordFramerateEnum.class, Clip::getFramerate, ReadWriteEnum.R),
        PRIORITY(Field.PRIORITY, RetentionPriority.class, Clip::getPriority, ReadWriteEnum.R),
        SOURCE_DATA_STORAGE_ID(Field.SOURCE_DATA_STORAGE_ID, String.class, Clip::getSourceDataStorageId, ReadWriteEnum.R),
        START_TIME(Field.START_TIME, DateTime.class, Clip::getStartTime, ReadWriteEnum.R),
        TYPE(Field.TYPE, String.class, Clip::getType, ReadWriteEnum.R),;

        private String name;
        private Class<?> type;
        private Function<Clip, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(final String name, final Class<?> type, final Function<Clip, Object> accessor,
                final ReadWriteEnum rw) {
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
        public Function<Clip, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Jackson passes null for any property missing from the input, so the six required clip fields
     * are checked below and the rest stay nullable. The underscore-prefixed properties go to the
     * superclass constructor, with _links parsed by LinksDeserializer.
     */
    @JsonCreator
    @SuppressWarnings("unchecked")
    public Clip(
            @JsonProperty("_type") final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") final DateTime lastModified,
            @JsonProperty("_system_id") final String systemId,
            @JsonProperty("_links") @JsonDeserialize(
                    using = LinksDeserializer.class) final ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") final Boolean trash,
            @JsonProperty(Field.DATA_INTERFACES) final ImmutableList<DataInterface> dataInterfaces,
            @JsonProperty(Field.DATA_SOURCE_ID) final String dataSourceId,
            @JsonProperty(Field.DATA_SOURCE_NAME) final String dataSourceName,
            @JsonProperty(Field.DATA_STORAGE_ID) final String dataStorageId,
            @JsonProperty(Field.END_TIME) final DateTime endTime,
            @JsonProperty(Field.EVENT) final RecordType event,
            @JsonProperty(Field.FRAMERATE) final RecordFramerateEnum framerate,
            @JsonProperty(Field.PRIORITY) final RetentionPriority priority,
            @JsonProperty(Field.SOURCE_DATA_STORAGE_ID) final String sourceDataStorageId,
            @JsonProperty(Field.START_TIME) final DateTime startTime,
            @JsonProperty(Field.TYPE) final String type ) {
        // Java requires this call first, so superclass validation runs before any clip field is
        // checked.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.dataInterfaces = dataInterfaces;
        // Checks run in field order, so only the first missing required field is reported. For
        // example, with both endTime and type null, the NullPointerException names endTime.
        Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        // Nullable: dataSourceName, dataStorageId, framerate and sourceDataStorageId are stored
        // without checks.
        this.dataSourceName = dataSourceName;
        this.dataStorageId = dataStorageId;
        Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.endTime = endTime;
        Preconditions.checkNotNull(event, "event (RecordType) is a required field");
        this.event = event;
        this.framerate = framerate;
        Preconditions.checkNotNull(priority, "priority (RetentionPriority) is a required field");
        this.priority = priority;
        this.sourceDataStorageId = sourceDataStorageId;
        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
        Preconditions.checkNotNull(type, "type (String) is a required field");
        this.type = type;
    }

    /**
     * NON_EMPTY makes Jackson skip the property when there is no list or the list is empty.
     */
    @JsonProperty(Field.DATA_INTERFACES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DataInterface>> getDataInterfaces() {
        // Optional.ofNullable turns the stored null into Optional.empty(), so callers never get
        // null from the optional getters.
        return Optional.ofNullable(dataInterfaces);
    }

    /**
     * Required fields are returned as-is, with no Optional, because the constructor has already
     * ruled out null.
     */
    @JsonProperty(Field.DATA_SOURCE_ID)
    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Same pattern as the other optional getters: a null or empty string is left out of the
     * serialized JSON.
     */
    @JsonProperty(Field.DATA_SOURCE_NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataSourceName() {
        return Optional.ofNullable(dataSourceName);
    }

    @JsonProperty(Field.DATA_STORAGE_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataStorageId() {
        return Optional.ofNullable(dataStorageId);
    }

    @JsonProperty(Field.END_TIME)
    public DateTime getEndTime() {
        return endTime;
    }

    @JsonProperty(Field.EVENT)
    public RecordType getEvent() {
        return event;
    }

    @JsonProperty(Field.FRAMERATE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<RecordFramerateEnum> getFramerate() {
        return Optional.ofNullable(framerate);
    }

    @JsonProperty(Field.PRIORITY)
    public RetentionPriority getPriority() {
        return priority;
    }

    @JsonProperty(Field.SOURCE_DATA_STORAGE_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSourceDataStorageId() {
        return Optional.ofNullable(sourceDataStorageId);
    }

    @JsonProperty(Field.START_TIME)
    public DateTime getStartTime() {
        return startTime;
    }

    @JsonProperty(Field.TYPE)
    public String getType() {
        return type;
    }

    /**
     * Chainable collector of clip arguments with no checks of its own; required-field errors
     * surface only when build() calls the constructor.
     */
    public static class Builder {

        /**
         * Defaults to CLIP; the protected resourceType setter and the copy constructor are the
         * only places that change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.CLIP;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;

        /**
         * Clip-specific values start as null, so a plain builder must set all six required fields
         * before build() succeeds.
         */
        private ImmutableList<DataInterface> dataInterfaces;
        private String dataSourceId;
        private String dataSourceName;
        private String dataStorageId;
        private DateTime endTime;
        private RecordType event;
        private RecordFramerateEnum framerate;
        private RetentionPriority priority;
        private String sourceDataStorageId;
        private DateTime startTime;
        private String type;

        public Builder() {
        }

        /**
         * Copies every field from an existing clip. Optional getters are unwrapped back to null
         * with orElse(null), so a copied builder rebuilds an equal clip unless something is
         * changed.
         */
        public Builder(final Clip original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            // The same list instance is reused; an ImmutableList cannot be changed, so sharing it
            // does not tie the two clips together.
            dataInterfaces = original.getDataInterfaces().orElse(null);
            dataSourceId = original.getDataSourceId();
            dataSourceName = original.getDataSourceName().orElse(null);
            dataStorageId = original.getDataStorageId().orElse(null);
            endTime = original.getEndTime();
            event = original.getEvent();
            framerate = original.getFramerate().orElse(null);
            priority = original.getPriority();
            sourceDataStorageId = original.getSourceDataStorageId().orElse(null);
            startTime = original.getStartTime();
            type = original.getType();
        }

        /**
         * Protected, so only code in this package or a subclass can build a clip under another
         * resource type.
         */
        protected Builder resourceType(final ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(final DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(final String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * HashMap.put replaces any earlier URI for the same relation. A null URI is accepted here
         * but makes ImmutableMap.copyOf in build() throw NullPointerException.
         */
        public Builder addLinks(final SerenityRelationEnum k, final URI v) {
            links.put(k, v);
            return this;
        }

        public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(final SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            links.clear();
            return this;
        }

        public Builder addEmbedded(final SerenityRelationEnum k, final SerenityResource v) {
            embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(final Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(final SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            embedded.clear();
            return this;
        }

        public Builder addLimits(final String k, final SerenityResource v) {
            limits.put(k, v);
            return this;
        }

        public Builder addLimits(final Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(final String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            limits.clear();
            return this;
        }

        public Builder trash(final Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * Takes an ImmutableList, so the built clip cannot be changed through a list held by the
         * caller.
         */
        public Builder dataInterfaces(final ImmutableList<DataInterface> dataInterfaces) {
            this.dataInterfaces = dataInterfaces;
            return this;
        }

        public Builder dataSourceId(final String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder dataSourceName(final String dataSourceName) {
            this.dataSourceName = dataSourceName;
            return this;
        }

        public Builder dataStorageId(final String dataStorageId) {
            this.dataStorageId = dataStorageId;
            return this;
        }

        public Builder endTime(final DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder event(final RecordType event) {
            this.event = event;
            return this;
        }

        public Builder framerate(final RecordFramerateEnum framerate) {
            this.framerate = framerate;
            return this;
        }

        public Builder priority(final RetentionPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder sourceDataStorageId(final String sourceDataStorageId) {
            this.sourceDataStorageId = sourceDataStorageId;
            return this;
        }

        public Builder startTime(final DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder type(final String type) {
            this.type = type;
            return this;
        }

        /**
         * Replaces the links instead of merging them: the map is cleared, then each rel is mapped
         * to its href. When two links share a rel, the later one in iteration order wins, and a
         * null collection throws before anything is cleared.
         */
        public Builder links(final Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Snapshots links and limits as ImmutableMaps, so later builder changes don't reach the
         * clip. Null keys or values in either map make copyOf throw, and a missing required field
         * makes the constructor throw NullPointerException.
         */
        public Clip build() {
            return new Clip(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits),
                    trash, dataInterfaces, dataSourceId, dataSourceName, dataStorageId, endTime, event, framerate, priority, sourceDataStorageId, startTime, type);
        }
    }

    
    /**
     * Equal only to a Clip whose superclass state and every clip field match; Objects.equal treats
     * two nulls as equal, so two clips that both lack a framerate still compare equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Clip)) {
            return false;
        }
        Clip that = (Clip) other;
        return super.equals(that) &&
            Objects.equal(dataInterfaces, that.dataInterfaces) &&
            Objects.equal(dataSourceId, that.dataSourceId) &&
            Objects.equal(dataSourceName, that.dataSourceName) &&
            Objects.equal(dataStorageId, that.dataStorageId) &&
            Objects.equal(endTime, that.endTime) &&
            Objects.equal(event, that.event) &&
            Objects.equal(framerate, that.framerate) &&
            Objects.equal(priority, that.priority) &&
            Objects.equal(sourceDataStorageId, that.sourceDataStorageId) &&
            Objects.equal(startTime, that.startTime) &&
            Objects.equal(type, that.type);
    }

    /**
     * Hashes the superclass hash plus the same eleven fields that equals compares, so equal clips
     * always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), dataInterfaces, dataSourceId, dataSourceName, dataStorageId, endTime, event, framerate, priority, sourceDataStorageId, startTime, type);
    }

    /**
     * omitNullValues drops unset optional fields from the text, and the superclass string is
     * nested under the key "super".
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Clip.class).add("dataInterfaces", dataInterfaces).add("dataSourceId", dataSourceId).add("dataSourceName", dataSourceName).add("dataStorageId", dataStorageId).add("endTime", endTime).add("event", event).add("framerate", framerate).add("priority", priority).add("sourceDataStorageId", sourceDataStorageId).add("startTime", startTime).add("type", type)
                        .add("super", super.toString()).omitNullValues().toString();
    }

    /**
     * Starts an empty builder whose resource type is CLIP.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder pre-filled from copy, for deriving a changed clip without touching the
     * original.
     */
    public static Builder builder(final Clip copy) {
        return new Builder(copy);
    }
}
