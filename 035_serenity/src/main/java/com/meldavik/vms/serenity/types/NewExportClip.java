/*
 * Immutable model of one clip within a new export, mapped to and from JSON by Jackson. It holds a
 * required data source id, required start and end times and an optional data encoding id, on top
 * of the base resource fields. Jackson uses the annotated constructor to read and the annotated
 * getters to write. Builder gathers values and passes them to that same constructor, so the
 * required-field checks apply to both paths. Field and FieldEnum list the JSON names, types and
 * getters, while equals, hashCode and toString combine these fields with the base class result.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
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

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Optional.ofNullable;

/**
 * All fields are final. Build a modified copy through builder(NewExportClip) rather than changing
 * an instance.
 */
public class NewExportClip extends SerenityResource {
    /**
     * The only optional field of this class. It may be null and is read back through an Optional.
     */
    private final String dataEncodingId;
    private final String dataSourceId;
    private final DateTime endTime;
    private final DateTime startTime;

    @JsonCreator
    public NewExportClip(@JsonProperty("_type") ResourceTypeEnum resourceType,
                     @JsonProperty("_last_modified") DateTime lastModified,
                     @JsonProperty("_system_id") String systemId,
                     @JsonDeserialize(using = LinksDeserializer.class)
                     @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                     @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                     @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                     @JsonProperty("_trash") Boolean trash,
                     @JsonProperty("data_encoding_id") String dataEncodingId,
                     @JsonProperty("data_source_id") String dataSourceId,
                     @JsonProperty("end_time") DateTime endTime,
                     @JsonProperty("start_time") DateTime startTime) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        this.dataEncodingId = dataEncodingId;
        // Three fields are required, and each null throws NullPointerException with its own
        // message. They are checked in the order dataSourceId, endTime, startTime, so when all
        // three are missing the message names dataSourceId.
        this.dataSourceId = checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.endTime = checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.startTime = checkNotNull(startTime, "startTime (DateTime) is a required field");
    }

    public final static class Field {
        public final static String DATA_ENCODING_ID = "data_encoding_id";
        public final static String DATA_SOURCE_ID = "data_source_id";
        public final static String END_TIME = "end_time";
        public final static String START_TIME = "start_time";
    }

    /**
     * Every constant is marked R. DATA_ENCODING_ID's accessor yields an Optional<String>, while
     * the other three yield a bare String or DateTime, as their getters do.
     */
    public enum FieldEnum implements SerenityField<NewExportClip> {
        DATA_ENCODING_ID(Field.DATA_ENCODING_ID, String.class, NewExportClip::getDataEncodingId, SerenityField.ReadWriteEnum.R),
        DATA_SOURCE_ID(Field.DATA_SOURCE_ID, String.class, NewExportClip::getDataSourceId, SerenityField.ReadWriteEnum.R),
        END_TIME(Field.END_TIME, DateTime.class, NewExportClip::getEndTime, SerenityField.ReadWriteEnum.R),
        START_TIME(Field.START_TIME, DateTime.class, NewExportClip::getStartTime, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewExportClip, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewExportClip, Object> accessor, SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() { return name; }
        public Class<?> getType() { return type; }
        public Function<NewExportClip, Object> getAccessor() { return accessor; }
        public SerenityField.ReadWriteEnum getReadWrite() { return rw; }
    }

    /**
     * NON_EMPTY asks Jackson to leave data_encoding_id out of the output when the Optional holds
     * no value.
     */
    @JsonProperty("data_encoding_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataEncodingId() { return ofNullable(dataEncodingId); }

    /**
     * No Optional and no inclusion rule apply here. The constructor guarantees a value, and the
     * same holds for end_time and start_time below.
     */
    @JsonProperty("data_source_id")
    public String getDataSourceId() { return dataSourceId; }

    @JsonProperty("end_time")
    public DateTime getEndTime() { return endTime; }

    @JsonProperty("start_time")
    public DateTime getStartTime() { return startTime; }

    /**
     * Mutable accumulator with chained setters and no validation of its own. The required fields
     * stay null until set, and build() fails on the first one still missing. The default
     * resourceType is NEW_EXPORT_CLIP.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_EXPORT_CLIP;
        private DateTime lastModified;
        private String systemId;
        /**
         * Starts as an empty HashMap, like embedded and limits, so the add, remove and clear
         * methods never need a null check.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String dataEncodingId;
        private String dataSourceId;
        private DateTime endTime;
        private DateTime startTime;

        public Builder() {
        }

        /**
         * Copies every value from original. The optional encoding id is unwrapped back to null.
         */
        public Builder(NewExportClip original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            // Entries go into this builder's own HashMaps, so later edits here do not reach
            // original's maps.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            dataEncodingId = original.getDataEncodingId().orElse(null);
            // Read directly because a constructed clip's required getters never return null, which
            // also means a builder copied from a clip passes the required checks in build().
            dataSourceId = original.getDataSourceId();
            endTime = original.getEndTime();
            startTime = original.getStartTime();
        }

        /**
         * protected, so only code in this package or a subclass can override the clip's resource
         * type.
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

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);

            return this;
        }

        /**
         * Keys already present are overwritten and all other entries are kept. A null map throws
         * NullPointerException.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);

            return this;
        }

        /**
         * Removing an absent relation changes nothing.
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

        public Builder dataEncodingId(String dataEncodingId) {
            this.dataEncodingId = dataEncodingId;

            return this;
        }

        /**
         * Null is accepted here, as it is by endTime and startTime, but build() will throw while
         * any of the three is null.
         */
        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;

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
         * Replaces all links rather than merging them. It clears the map, then maps each link's
         * rel to its href, so an empty collection leaves no links, and for a repeated rel the last
         * href iterated is kept.
         */
        public Builder links(Collection<SerenityLink> links) {
            // A null collection throws here, before the current links are cleared.
            checkNotNull(links);

            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));

            return this;
        }

        /**
         * Required fields are checked only by the constructor. For example, a builder given
         * dataSourceId and startTime but no endTime throws NullPointerException naming endTime.
         * links and limits are copied into ImmutableMaps, which reject null keys and values.
         */
        public NewExportClip build() {
            return new NewExportClip(resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                dataEncodingId,
                dataSourceId,
                endTime,
                startTime
            );
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // instanceof lets a subclass instance compare equal when its base state and these four
        // fields match.
        if (!(o instanceof NewExportClip)) return false;

        NewExportClip that = (NewExportClip) o;

        // Base state is compared first. Objects.equal treats two null encoding ids as equal.
        return super.equals(that) &&
            Objects.equal(dataEncodingId, that.dataEncodingId) &&
            Objects.equal(dataSourceId, that.dataSourceId) &&
            Objects.equal(endTime, that.endTime) &&
            Objects.equal(startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals plus super.hashCode(), which keeps hashes consistent with
        // equality.
        return Objects.hashCode(super.hashCode(),
            dataEncodingId,
            dataSourceId,
            endTime,
            startTime
        );
    }

    @Override
    public String toString() {
        // omitNullValues hides a null dataEncodingId. The base class's string is nested under
        // "super".
        return MoreObjects.toStringHelper(NewExportClip.class)
            .add("dataEncodingId", dataEncodingId)
            .add("dataSourceId", dataSourceId)
            .add("endTime", endTime)
            .add("startTime", startTime)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Wraps new Builder(copy). Edits apply to the builder only, and copy stays as it was.
     */
    public static Builder builder(NewExportClip copy) {
        return new Builder(copy);
    }
}
