/*
 * Holds the request for creating a locked bookmark over a time range on one data source. Jackson
 * reads it from JSON through the annotated constructor and writes it back through the annotated
 * getters. The constructor requires the data source id, start time and end time. Description,
 * group id, name and time may be absent and come back as empty Optionals. The Builder gathers the
 * same values one by one, or copies an existing instance, and build() goes through that
 * constructor, so the same required-field checks apply. Length limits live in validate(), which
 * neither the constructor nor build() calls.
 */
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
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewLockedBookmark extends SerenityResource {

    /**
     * Each field is final, set once in the constructor and kept exactly as received, nulls
     * included, so equals, hashCode and toString all see the raw input.
     */
    private final String dataSourceId;
    private final String description;
    private final DateTime endTime;
    private final String groupId;
    private final String name;
    private final DateTime startTime;
    private final DateTime time;

    /**
     * These limits are enforced only in validate(), never at construction, so an over-long name
     * still builds and deserializes.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 255;
    private static final int MAX_NAME_LENGTH = 64;

    public static final class Field {

        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String DESCRIPTION = "description";
        public static final String END_TIME = "end_time";
        public static final String GROUP_ID = "group_id";
        public static final String NAME = "name";
        public static final String START_TIME = "start_time";
        public static final String TIME = "time";

    }

    /**
     * Describes each property for generic code: JSON name, declared type, getter, and
     * ReadWriteEnum.R on every constant. For DESCRIPTION, GROUP_ID and NAME the accessor yields
     * the getter's Optional, not the bare String given as type. TIME's accessor goes through
     * getTime(), so it yields the midpoint when no time was sent.
     */
    public enum FieldEnum implements SerenityField<NewLockedBookmark> {

        DATA_SOURCE_ID("data_source_id", String.class, NewLockedBookmark::getDataSourceId,
                ReadWriteEnum.R),
        DESCRIPTION("description", String.class, NewLockedBookmark::getDescription, ReadWriteEnum.R),
        END_TIME("end_time", DateTime.class, NewLockedBookmark::getEndTime, ReadWriteEnum.R),
        GROUP_ID("group_id", String.class, NewLockedBookmark::getGroupId, ReadWriteEnum.R),
        NAME("name", String.class, NewLockedBookmark::getName, ReadWriteEnum.R),
        START_TIME("start_time", DateTime.class, NewLockedBookmark::getStartTime, ReadWriteEnum.R),
        TIME("time", DateTime.class, NewLockedBookmark::getTime, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewLockedBookmark, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewLockedBookmark, Object> accessor,
                ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return this.name;
        }

        public Class<?> getType() {
            return this.type;
        }

        @Override
        public Function<NewLockedBookmark, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Jackson calls this with the underscore-prefixed properties, which go to SerenityResource,
     * and the bookmark properties, which are stored here. A missing data_source_id, start_time or
     * end_time makes this throw NullPointerException with the given message, which fails the
     * deserialization.
     */
    @JsonCreator
    public NewLockedBookmark(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash, @JsonProperty("data_source_id") String dataSourceId,
            @JsonProperty("description") String description,
            @JsonProperty("end_time") DateTime endTime, @JsonProperty("group_id") String groupId,
            @JsonProperty("name") String name, @JsonProperty("start_time") DateTime startTime,
            @JsonProperty("time") DateTime time) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;

        // Null means no description; the getter exposes it as an empty Optional.
        this.description = description;

        Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.endTime = endTime;

        this.groupId = groupId;

        this.name = name;

        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
        // Stays null when not sent. getTime() fills in the midpoint on read, not here, so the
        // stored field still tells an omitted time from an explicit one.
        this.time = time;
    }

    @JsonProperty("data_source_id")
    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * NON_EMPTY leaves the property out of the output when the Optional is absent.
     */
    @JsonProperty("description")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    @JsonProperty("end_time")
    public DateTime getEndTime() {
        return endTime;
    }

    @JsonProperty("group_id")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getGroupId() {
        return Optional.ofNullable(groupId);
    }

    @JsonProperty("name")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @JsonProperty("start_time")
    public DateTime getStartTime() {
        return startTime;
    }

    /**
     * The single time the bookmark marks. A request that gives none marks the midpoint of the
     * locked range in epoch millis: a start of 1000 and an end of 3000 give 2000.
     */
    @JsonProperty("time")
    public DateTime getTime() {
        // An explicit time is returned as given, with no check that it lies between start and end.
        if (time != null) {
            return time;
        }
        // Millis are summed as longs and halved with integer division, so an odd sum drops its
        // half: 1000 and 2001 give 3001 / 2 = 1500. DateTime(long) places the result in the
        // default time zone.
        return new DateTime((startTime.getMillis() + endTime.getMillis()) / 2);
    }

    /**
     * Refuses, with 400 Bad Request, a description longer than 255 characters or a name longer
     * than 64.
     */
    public void validate() {
        // The raw fields are passed, so an absent description or name reaches checkLength as null.
        SerenityPreconditions.checkLength(description, MAX_DESCRIPTION_LENGTH, Field.DESCRIPTION);
        SerenityPreconditions.checkLength(name, MAX_NAME_LENGTH, Field.NAME);
    }

    /**
     * Mutable collector for the constructor arguments. Nothing is checked until build(), so
     * required fields may be set in any order.
     */
    public static class Builder {

        /**
         * Defaults to NEW_LOCKED_BOOKMARK. Only subclasses or code in this package can change it,
         * through the protected setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_LOCKED_BOOKMARK;
        private DateTime lastModified;
        private String systemId;
        /**
         * Plain HashMaps, so entries can be added and removed one at a time; build() takes
         * immutable snapshots of links and limits.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String dataSourceId;
        private String description;
        private DateTime endTime;
        private String groupId;
        private String name;
        private DateTime startTime;
        private DateTime time;

        public Builder() {
        }

        /**
         * Unwraps each Optional getter with orElse(null), so an absent value stays null in the
         * builder instead of turning into an empty Optional.
         */
        public Builder(NewLockedBookmark original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // Entries are copied into this builder's own HashMaps, so later edits here do not
            // touch the original's maps.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.dataSourceId = original.getDataSourceId();
            this.description = original.getDescription().orElse(null);
            this.endTime = original.getEndTime();
            this.groupId = original.getGroupId().orElse(null);
            this.name = original.getName().orElse(null);
            this.startTime = original.getStartTime();
            // Reads the field rather than getTime(), so a bookmark sent without a time has none in
            // the copy either. Changing startTime or endTime on the builder then also moves the
            // derived time.
            this.time = original.time;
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

        /**
         * putAll replaces any entry with the same relation, and a null map throws
         * NullPointerException.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present does nothing.
         */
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

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        /**
         * Replaces all links with the given collection; when two links share a rel, the later one
         * in iteration order wins. A null collection fails checkNotNull before the current links
         * are cleared.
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
         * Throws NullPointerException, from the constructor's checks, when dataSourceId, startTime
         * or endTime was never set. ImmutableMap.copyOf also rejects null keys or values in links
         * or limits. Because of the snapshots, the builder can be edited and reused afterwards
         * without changing the links or limits of an instance already built.
         */
        public NewLockedBookmark build() {
            return new NewLockedBookmark(resourceType, lastModified, systemId,
                    ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash,
                    dataSourceId, description, endTime, groupId, name, startTime, time);
        }
    }

    /**
     * Compares the raw fields, so a bookmark with no time differs from one whose explicit time
     * equals the midpoint, even though getTime() returns the same value for both.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other instanceof NewLockedBookmark) == false) {
            return false;
        }
        NewLockedBookmark that = (NewLockedBookmark) other;
        return super.equals(that) && Objects.equal(this.dataSourceId, that.dataSourceId)
                && Objects.equal(this.description, that.description) && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.groupId, that.groupId) && Objects.equal(this.name, that.name)
                && Objects.equal(this.startTime, that.startTime) && Objects.equal(this.time, that.time);
    }

    /**
     * Hashes the same fields that equals() compares, plus the base hash, which keeps the two
     * consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), dataSourceId, description, endTime, groupId, name,
                startTime, time);
    }

    /**
     * omitNullValues skips unset fields, and time is printed raw, so a derived midpoint never
     * appears here.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewLockedBookmark.class)
                .add("dataSourceId", dataSourceId).add("description", description)
                .add("endTime", endTime).add("groupId", groupId).add("name", name)
                .add("startTime", startTime).add("time", time).add("super", super.toString()).omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The new builder holds its own copies of the values, so editing it leaves copy unchanged.
     */
    public static Builder builder(NewLockedBookmark copy) {
        return new Builder(copy);
    }

}
