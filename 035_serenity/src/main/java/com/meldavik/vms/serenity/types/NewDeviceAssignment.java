/*
 * Immutable resource for one device assignment, readable from and writable to JSON: a required
 * device id plus an optional data-source id list, driver type and volume group id, on top of the
 * common fields handed to SerenityResource. Jackson creates instances through the annotated
 * constructor, and code creates them through the nested Builder, whose build() feeds the same
 * constructor. Optional fields are stored as nullable references and returned as Optional, with a
 * NON_EMPTY inclusion rule on their getters. Field and FieldEnum expose each JSON name, value
 * class, accessor and read-write flag for generic access through SerenityField.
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

public class NewDeviceAssignment
    extends SerenityResource
{
    /**
     * Null when the JSON or builder supplied no list; getDataSourceIds turns that into
     * Optional.empty.
     */
    private final ImmutableList<String> dataSourceIds;
    private final String deviceId;
    private final String driverType;
    private final String volumeGroupId;

    /**
     * Jackson maps each JSON property to the matching parameter; both deserialization and
     * Builder.build() land here, so the deviceId check below applies to both paths.
     */
    @JsonCreator
    public NewDeviceAssignment(
            @JsonProperty("_type")ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified")DateTime lastModified,
            @JsonProperty("_system_id")String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links")ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded")Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits")ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash")Boolean trash,
            @JsonProperty("data_source_ids")ImmutableList<String> dataSourceIds,
            @JsonProperty("device_id")String deviceId,
            @JsonProperty("driver_type")String driverType,
            @JsonProperty("volume_group_id")String volumeGroupId) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.dataSourceIds = dataSourceIds;
        // Runs after the superclass and dataSourceIds are set, so a missing device_id throws
        // NullPointerException with this message and no instance is created; the other three
        // fields may stay null.
        Preconditions.checkNotNull(deviceId, "deviceId (String) is a required field");
        this.deviceId = deviceId;
        this.driverType = driverType;
        this.volumeGroupId = volumeGroupId;
    }

    @JsonProperty("data_source_ids")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getDataSourceIds() {
        return Optional.ofNullable(dataSourceIds);
    }

    @JsonProperty("device_id")
    public String getDeviceId() {
        // Returned bare, not wrapped in Optional, because the constructor guarantees it is
        // non-null.
        return deviceId;
    }

    @JsonProperty("driver_type")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDriverType() {
        return Optional.ofNullable(driverType);
    }

    @JsonProperty("volume_group_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getVolumeGroupId() {
        return Optional.ofNullable(volumeGroupId);
    }

    /**
     * Mutable, chainable builder: every setter returns this, and nothing is checked until build(),
     * so a builder may pass through incomplete states.
     */
    public static class Builder {

        /**
         * Defaults to this class's resource type; only the protected resourceType method can
         * change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_DEVICE_ASSIGNMENT;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private ImmutableList<String> dataSourceIds;
        private String deviceId;
        private String driverType;
        private String volumeGroupId;

        public Builder() {  }

        /**
         * Copies every value of an existing instance so it can be edited into a new one: Optional
         * getters are unwrapped back to null, and links, embedded and limits are added into this
         * builder's own HashMaps, so later edits here change only the builder.
         */
        public Builder(NewDeviceAssignment original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.dataSourceIds = original.getDataSourceIds().orElse(null);
            this.deviceId = original.getDeviceId();
            this.driverType = original.getDriverType().orElse(null);
            this.volumeGroupId = original.getVolumeGroupId().orElse(null);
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

        /**
         * put replaces any URI already stored for the same relation.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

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

        public Builder dataSourceIds(ImmutableList<String> dataSourceIds) {
            this.dataSourceIds = dataSourceIds;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder driverType(String driverType) {
            this.driverType = driverType;
            return this;
        }

        public Builder volumeGroupId(String volumeGroupId) {
            this.volumeGroupId = volumeGroupId;
            return this;
        }

        /**
         * Replaces all links rather than adding to them: the map is cleared, then each link's rel
         * maps to its href. When two links share a rel, the later one wins; for example rel X with
         * href a, then rel X with href b, leaves X mapped to b. A null collection throws
         * NullPointerException before anything is cleared.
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
         * Links and limits are frozen with ImmutableMap.copyOf, so the builder can keep being
         * edited or reused after build(); copyOf throws NullPointerException on a null key or
         * value. A null deviceId fails in the constructor.
         */
        public NewDeviceAssignment build() {
            return new NewDeviceAssignment(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, dataSourceIds, deviceId, driverType, volumeGroupId);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof NewDeviceAssignment)) {
            return false;
        }

        NewDeviceAssignment that = (NewDeviceAssignment) other;

        // Combines the superclass comparison with the four fields declared here; hashCode uses the
        // same set so equal objects hash alike.
        return super.equals(that) &&
                Objects.equal(this.dataSourceIds, that.dataSourceIds) &&
                Objects.equal(this.deviceId, that.deviceId) &&
                Objects.equal(this.driverType, that.driverType) &&
                Objects.equal(this.volumeGroupId, that.volumeGroupId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.dataSourceIds, this.deviceId, this.driverType, this.volumeGroupId);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset optional fields; with only deviceId set, the output shows
        // deviceId and the superclass text.
        return MoreObjects.toStringHelper(NewDeviceAssignment.class)
                .add("dataSourceIds", dataSourceIds)
                .add("deviceId", deviceId)
                .add("driverType", driverType)
                .add("volumeGroupId", volumeGroupId)
                .add("super", super.toString()).omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NewDeviceAssignment copy) {
        return new Builder(copy);
    }

    public static final class Field {
        public static final String DATA_SOURCE_IDS = "data_source_ids";
        public static final String DEVICE_ID = "device_id";
        public static final String DRIVER_TYPE = "driver_type";
        public static final String VOLUME_GROUP_ID = "volume_group_id";
    }

    /**
     * All four entries are read-only (R). For the three optional fields the accessor returns the
     * Optional from the getter, while the declared type is the bare class; for example DRIVER_TYPE
     * declares String.class but its accessor yields Optional<String>.
     */
    public enum FieldEnum implements SerenityField<NewDeviceAssignment> {
        DATA_SOURCE_IDS(Field.DATA_SOURCE_IDS, ImmutableList.class, NewDeviceAssignment::getDataSourceIds, ReadWriteEnum.R),
        DEVICE_ID(Field.DEVICE_ID, String.class, NewDeviceAssignment::getDeviceId, ReadWriteEnum.R),
        DRIVER_TYPE(Field.DRIVER_TYPE, String.class, NewDeviceAssignment::getDriverType, ReadWriteEnum.R),
        VOLUME_GROUP_ID(Field.VOLUME_GROUP_ID, String.class, NewDeviceAssignment::getVolumeGroupId, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewDeviceAssignment, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewDeviceAssignment, Object> accessor,
                ReadWriteEnum rw) {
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
        public Function<NewDeviceAssignment, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }
}
