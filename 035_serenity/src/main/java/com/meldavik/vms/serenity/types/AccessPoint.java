package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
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
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * An access point (a door, a gate ...) of an access control device. The id is required; the
 * others may be absent. Name and type may be patched; state is the owning device's state and status
 * the door states the access control system last reported.
 */
public class AccessPoint extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String STATE = "state";
        public static final String STATUS = "status";
        public static final String TYPE = "type";
    }

    public enum FieldEnum implements SerenityField<AccessPoint> {

        ID(Field.ID, String.class, AccessPoint::getId, ReadWriteEnum.R),

        NAME(Field.NAME, String.class, AccessPoint::getName, ReadWriteEnum.RW),

        STATE(Field.STATE, DeviceStateEnum.class, AccessPoint::getState, ReadWriteEnum.R),

        STATUS(Field.STATUS, ImmutableList.class, AccessPoint::getStatus, ReadWriteEnum.R),

        TYPE(Field.TYPE, AccessPointTypeEnum.class, AccessPoint::getType, ReadWriteEnum.RW),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<AccessPoint, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<AccessPoint, Object> accessor, ReadWriteEnum rw) {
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
        public Function<AccessPoint, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update of the writable fields. The patch key set records which fields were supplied,
     * so a field explicitly set to null differs from a field that was left out.
     */
    public static class Patch extends SerenityPatch {

        private String name;

        private AccessPointTypeEnum type;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, String name, AccessPointTypeEnum type) {
            super(patchKeys);
            this.name = name;
            this.type = type;
        }

        @JsonProperty(Field.NAME)
        public Patch setName(String name) {
            addKey(Field.NAME);
            this.name = name;
            return this;
        }

        @JsonProperty(Field.TYPE)
        public Patch setType(AccessPointTypeEnum type) {
            addKey(Field.TYPE);
            this.type = type;
            return this;
        }

        public boolean isNameSet() {
            return isSet(Field.NAME);
        }

        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet(Field.NAME));
        }

        public boolean isTypeSet() {
            return isSet(Field.TYPE);
        }

        public OptionallySet<AccessPointTypeEnum> getType() {
            return OptionallySet.of(type, isSet(Field.TYPE));
        }

        /**
         * Checks the values supplied; an unset or null field passes. A bad value is answered with
         * INVALID_VALUE naming the field.
         */
        public void validate() {
            SerenityPreconditions.checkLength(this.name, 0, 64, Field.NAME, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.NAME));
        }

        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private String name;

            private AccessPointTypeEnum type;

            public Builder() {
                // Nothing
            }

            public Builder(Patch original) {
                this.patchKeys.addAll(original.getPatchKeys());
                this.name = original.getName().orElse(null);
                this.type = original.getType().orElse(null);
            }

            public Builder name(String name) {
                this.patchKeys.add(Field.NAME);
                this.name = name;
                return this;
            }

            public Builder type(AccessPointTypeEnum type) {
                this.patchKeys.add(Field.TYPE);
                this.type = type;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, name, type);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                    && Objects.equal(this.name, that.name)
                    && Objects.equal(this.type, that.type);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), name, type);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("name", name)
                    .add("type", type)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.NAME, this.name);
            out.accept(Field.TYPE, this.type);
        }

        /**
         * An unknown property is recorded as a patch key, so patch validation can refuse it; its
         * value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    private final String id;
    private final String name;
    private final DeviceStateEnum state;
    private final ImmutableList<AccessStatusEnum> status;
    private final AccessPointTypeEnum type;

    @JsonCreator
    public AccessPoint(@JsonProperty("_type") ResourceTypeEnum resourceType,
                       @JsonProperty("_last_modified") DateTime lastModified,
                       @JsonProperty("_system_id") String systemId,
                       @JsonProperty("_tenant_id") String tenantId,
                       @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                       @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                       @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                       @JsonProperty("_trash") Boolean trash,
                       @JsonProperty(Field.ID) String id,
                       @JsonProperty(Field.NAME) String name,
                       @JsonProperty(Field.STATE) DeviceStateEnum state,
                       @JsonProperty(Field.STATUS) ImmutableList<AccessStatusEnum> status,
                       @JsonProperty(Field.TYPE) AccessPointTypeEnum type) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.name = name;
        this.state = state;
        this.status = status;
        this.type = type;
    }

    /**
     * Serenity ID of the access point.
     */
    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    /**
     * Name of the access point.
     */
    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * State of the device the access point belongs to.
     */
    @JsonProperty(Field.STATE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DeviceStateEnum> getState() {
        return Optional.ofNullable(state);
    }

    /**
     * Door states last reported (opened, locked ...).
     */
    @JsonProperty(Field.STATUS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<AccessStatusEnum>> getStatus() {
        return Optional.ofNullable(status);
    }

    /**
     * What the access point is: a door, a door with a reader, a gate ...
     */
    @JsonProperty(Field.TYPE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<AccessPointTypeEnum> getType() {
        return Optional.ofNullable(type);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.ACCESS_POINT;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String id;
        private String name;
        private DeviceStateEnum state;
        private List<AccessStatusEnum> status;
        private AccessPointTypeEnum type;

        public Builder() {
            // Nothing
        }

        public Builder(AccessPoint original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.state = original.getState().orElse(null);
            this.status = original.getStatus().map(ArrayList::new).orElse(null);
            this.type = original.getType().orElse(null);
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

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder state(DeviceStateEnum state) {
            this.state = state;
            return this;
        }

        public Builder addStatus(AccessStatusEnum status) {
            if (this.status == null) {
                this.status = new ArrayList<>();
            }
            this.status.add(status);
            return this;
        }

        public Builder addStatus(Collection<AccessStatusEnum> status) {
            if (this.status == null) {
                this.status = new ArrayList<>();
            }
            this.status.addAll(status);
            return this;
        }

        public Builder status(Collection<? extends AccessStatusEnum> status) {
            this.status = status == null ? null : new ArrayList<>(status);
            return this;
        }

        public Builder clearStatus() {
            this.status = null;
            return this;
        }

        public Builder type(AccessPointTypeEnum type) {
            this.type = type;
            return this;
        }

        public AccessPoint build() {
            return new AccessPoint(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    id,
                    name,
                    state,
                    status == null ? null : ImmutableList.copyOf(status),
                    type);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccessPoint)) {
            return false;
        }
        AccessPoint that = (AccessPoint) other;
        return super.equals(that)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.state, that.state)
                && Objects.equal(this.status, that.status)
                && Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), id, name, state, status, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AccessPoint.class)
                .add("id", id)
                .add("name", name)
                .add("state", state)
                .add("status", status)
                .add("type", type)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AccessPoint copy) {
        return new Builder(copy);
    }
}
