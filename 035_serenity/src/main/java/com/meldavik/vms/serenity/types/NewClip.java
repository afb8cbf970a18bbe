/*
 * An immutable resource holding a data source id, a data storage id and an end and start time, on
 * top of the shared type, timestamp, id, links, embedded, limits and trash fields kept by
 * SerenityResource. Jackson creates it from JSON through the annotated constructor, and the
 * getters' JsonProperty names write the same keys back out. The nested Builder gathers values in
 * plain fields and HashMaps, and build() hands them to that same constructor, so its null checks
 * guard both paths. FieldEnum maps each JSON key to its value type and getter, so generic code can
 * read a field from its key.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewClip extends SerenityResource {

    /**
     * All four are required: the constructor throws on null, so the getters below never return
     * null.
     */
    private final String dataSourceId;
    private final String dataStorageId;
    private final DateTime endTime;
    private final DateTime startTime;

    public static final class Field {
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String DATA_STORAGE_ID = "data_storage_id";
        public static final String END_TIME = "end_time";
        public static final String START_TIME = "start_time";
    }

    /**
     * Each entry pairs a key from Field with its Java type and getter, all marked ReadWriteEnum.R;
     * getAccessor().apply(clip) returns the value boxed as Object, so callers cast using
     * getType().
     */
    public enum FieldEnum implements SerenityField<NewClip> {
        DATA_SOURCE_ID(Field.DATA_SOURCE_ID, String.class, NewClip::getDataSourceId, ReadWriteEnum.R),
        DATA_STORAGE_ID(Field.DATA_STORAGE_ID, String.class, NewClip::getDataStorageId, ReadWriteEnum.R),
        END_TIME(Field.END_TIME, DateTime.class, NewClip::getEndTime, ReadWriteEnum.R),
        START_TIME(Field.START_TIME, DateTime.class, NewClip::getStartTime, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewClip, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewClip, Object> accessor, ReadWriteEnum rw) {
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
        public Function<NewClip, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }
    /**
     * Keys starting with an underscore go to SerenityResource; the other four fill this class. A
     * key missing from the JSON arrives as null by default, and the matching check below then
     * throws NullPointerException with its message.
     */
    @JsonCreator
    public NewClip(
            @JsonProperty("_type")
            final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified")
            final DateTime lastModified,
            @JsonProperty("_system_id")
            final String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links")
            final ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded")
            final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits")
            final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash")
            final Boolean trash,
            @JsonProperty("data_source_id")
            final String dataSourceId,
            @JsonProperty("data_storage_id")
            final String dataStorageId,
            @JsonProperty("end_time")
            final DateTime endTime,
            @JsonProperty("start_time")
            final DateTime startTime
    ) {
        // Java requires the super call to come first, so any failure in the base constructor is
        // raised before these four fields are checked.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Checks run in field order, so with several nulls only the first, dataSourceId, is
        // reported.
        Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        Preconditions.checkNotNull(dataStorageId, "dataStorageId (String) is a required field");
        this.dataStorageId = dataStorageId;
        Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.endTime = endTime;
        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
    }

    @JsonProperty("data_source_id")
    public String getDataSourceId() {
        return dataSourceId;
    }

    @JsonProperty("data_storage_id")
    public String getDataStorageId() {
        return dataStorageId;
    }

    @JsonProperty("end_time")
    public DateTime getEndTime() {
        return endTime;
    }

    @JsonProperty("start_time")
    public DateTime getStartTime() {
        return startTime;
    }

    public static class Builder {

        /**
         * Defaults to NEW_CLIP; only the protected setter or the copy constructor changes it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_CLIP;
        private DateTime lastModified;
        private String systemId;
        /**
         * build() copies links and limits into ImmutableMaps but passes the embedded map object
         * itself to the constructor.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String dataSourceId;
        private String dataStorageId;
        private DateTime endTime;
        private DateTime startTime;

        public Builder() {
        }

        /**
         * Optional base values are unwrapped to null when absent, and the map contents are copied
         * into this builder's own HashMaps, so later add, remove or clear calls change only the
         * builder.
         */
        public Builder(NewClip original) {
            this.resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            dataSourceId = original.getDataSourceId();
            dataStorageId = original.getDataStorageId();
            endTime = original.getEndTime();
            startTime = original.getStartTime();
        }

        /**
         * Protected, so callers outside the package or a subclass keep the NEW_CLIP default.
         */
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

        /**
         * put replaces any earlier URI for the same relation; a null key or value is accepted here
         * but makes ImmutableMap.copyOf in build() throw.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Entries are merged, with incoming values overwriting ones that share a relation; a null
         * map makes putAll throw.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged.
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

        public Builder dataStorageId(String dataStorageId) {
            this.dataStorageId = dataStorageId;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Replaces every existing link, not just those named; if two links share a rel, the later
         * href wins, e.g. rel X with a then b leaves X mapped to b.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Fails with NullPointerException if any of the four required fields was never set;
         * ImmutableMap.copyOf also throws on null keys or values in links or limits.
         */
        public NewClip build() {
            return new NewClip(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, dataSourceId, dataStorageId, endTime, startTime);
        }

    }

    /**
     * Compares the base fields through super.equals and then the four own fields; instanceof lets
     * subclass instances take part.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewClip)) {
            return false;
        }
        NewClip that = (NewClip) other;

        return super.equals(that)
                && Objects.equal(dataSourceId, that.dataSourceId)
                && Objects.equal(dataStorageId, that.dataStorageId)
                && Objects.equal(endTime, that.endTime)
                && Objects.equal(startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the same four fields equals compares, so equal objects hash
        // alike.
        return Objects.hashCode(super.hashCode(), dataSourceId, dataStorageId, endTime, startTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewClip.class)
                .add("dataSourceId", dataSourceId)
                .add("dataStorageId", dataStorageId)
                .add("endTime", endTime)
                .add("startTime", startTime)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Starts from defaults, so build() fails until all four required fields are given.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NewClip copy) {
        return new Builder(copy);
    }

}
