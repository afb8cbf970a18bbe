/*
 * Holds one manual recording as an immutable resource: a data source id, an id, an owner, an
 * optional time, and the base resource fields that are passed to SerenityResource. Jackson builds
 * it through the @JsonCreator constructor from snake_case keys, and the annotated getters write it
 * back under the same keys. FieldEnum pairs each wire name with a type and a getter, and marks
 * every field R. Builder collects values in mutable fields and maps, then calls the same
 * constructor, so the null checks apply to JSON input and to built objects alike.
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

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class ManualRecording extends SerenityResource {

    /**
     * After construction dataSourceId, id and owner are never null, because the constructor
     * rejects null for each; time may be null and leaves the class only as an Optional.
     */
    private final String dataSourceId;
    private final String id;
    private final DateTime time;
    private final String owner;

    public static final class Field {
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String ID = "id";
        public static final String TIME = "time";
        public static final String OWNER = "owner";
    }

    /**
     * Each accessor is the public getter, so TIME's accessor yields the Optional returned by
     * getTime rather than the bare DateTime.
     */
    public enum FieldEnum implements SerenityField<ManualRecording>
    {
        DATA_SOURCE_ID(Field.DATA_SOURCE_ID, String.class, ManualRecording::getDataSourceId, ReadWriteEnum.R),
        ID(Field.ID, String.class, ManualRecording::getId, ReadWriteEnum.R),
        TIME(Field.TIME, DateTime.class, ManualRecording::getTime, ReadWriteEnum.R),
        OWNER(Field.OWNER, String.class, ManualRecording::getOwner, ReadWriteEnum.R),
        ;

        private String name;
        private Class<?> type;
        private Function<ManualRecording, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum ( String name, Class<?> type, Function<ManualRecording, Object> accessor,
                ReadWriteEnum rw ) {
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
        public Function<ManualRecording, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Java requires the base fields to go to super first; the field checks follow, and a missing
     * required key in the JSON fails here with a NullPointerException naming the field.
     */
    @JsonCreator
    public ManualRecording(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("data_source_id") String dataSourceId,
            @JsonProperty("id") String id,
            @JsonProperty("time") DateTime time,
            @JsonProperty("owner") String owner) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        // A null time is accepted, so JSON without a time key still deserializes.
        this.time = time;
        Preconditions.checkNotNull(owner, "owner (String) is a required field");
        this.owner = owner;
    }

    @JsonProperty("data_source_id")
    public String getDataSourceId() {
        return dataSourceId;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * Only this property carries NON_EMPTY; the three required getters have no inclusion rule of
     * their own.
     */
    @JsonProperty("time")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getTime() {
        return Optional.ofNullable(time);
    }

    @JsonProperty("owner")
    public String getOwner() {
        return owner;
    }

    /**
     * Starts with resourceType MANUAL_RECORDING and empty maps; dataSourceId, id and owner start
     * null, so they must all be set before build or the constructor throws.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.MANUAL_RECORDING;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String dataSourceId;
        private String id;
        private DateTime time;
        private String owner;

        public Builder() {
        }

        /**
         * Unwraps each Optional back to a nullable field and merges the maps into this builder's
         * own HashMaps, so edits to the builder leave the original unchanged.
         */
        public Builder(ManualRecording original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse((DateTime) null);
            this.systemId = original.getSystemId().orElse((String) null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse((Boolean) null);
            this.dataSourceId = original.getDataSourceId();
            this.id = original.getId();
            this.time = original.getTime().orElse((DateTime) null);
            this.owner = original.getOwner();
        }

        /**
         * Protected, so outside the package and subclasses the type stays at its default or the
         * value copied from an original.
         */
        protected Builder resourceType( final ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified( final DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId( final String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * put replaces any link already stored under the same relation.
         */
        public Builder addLinks( final SerenityRelationEnum k, final URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * putAll merges and overwrites on equal keys; a null map throws a NullPointerException.
         */
        public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present does nothing.
         */
        public Builder removeLinks(final SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded( final SerenityRelationEnum k, final SerenityResource v) {
            this.embedded.put(k, v);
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
            this.embedded.clear();
            return this;
        }

        public Builder addLimits( final String k, final SerenityResource v) {
            this.limits.put(k, v);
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
            this.limits.clear();
            return this;
        }

        public Builder trash( final Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder dataSourceId( final String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder id( final String id) {
            this.id = id;
            return this;
        }

        public Builder time( final DateTime time) {
            this.time = time;
            return this;
        }

        public Builder owner( final String owner) {
            this.owner = owner;
            return this;
        }

        /**
         * Replaces every link rather than merging. The null check runs before clear, so a null
         * collection leaves the current links in place. If two links share a rel, the later one
         * wins.
         */
        public Builder links(final Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * ImmutableMap.copyOf detaches links and limits from the builder and throws on a null key
         * or value, so such entries surface here rather than when they were added.
         */
        public ManualRecording build() {
            return new ManualRecording(resourceType, lastModified, systemId, ImmutableMap.copyOf(links),
                embedded, ImmutableMap.copyOf(limits), trash, dataSourceId, id,
                time, owner);
        }

    }

    /**
     * Uses instanceof, so the base fields are compared by super.equals and the four own fields by
     * Objects.equal; a null time equals only a null time.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManualRecording)) {
            return false;
        }
        ManualRecording that = (ManualRecording) other;
        return super.equals(that) &&
            Objects.equal(dataSourceId, that.dataSourceId) &&
            Objects.equal(id, that.id) &&
            Objects.equal(time, that.time) &&
            Objects.equal(owner, that.owner);
    }

    /**
     * Hashes the same fields that equals compares, with the base hash as the first element, so
     * equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            dataSourceId,
            id,
            time,
            owner);
    }

    /**
     * omitNullValues drops time when it is null; the base resource's text is nested under the key
     * super.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ManualRecording.class)
            .add("dataSourceId", dataSourceId)
            .add("id", id)
            .add("time", time)
            .add("owner", owner)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Returns an empty builder; dataSourceId, id and owner must be supplied before build.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * For copy-and-modify: the builder starts with all of copy's values, and build gives a new
     * instance.
     */
    public static Builder builder(final ManualRecording copy) {
        return new Builder(copy);
    }

}
