package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * A reference to a resource of any type, so that other rows (markers on a drawing) can point at a device,
 * data source, drawing, alarm input, access point or relay output alike. Exactly the relation that matches the
 * type is set.
 */
@Entity
@Table(name = "resource_ref")
@BatchSize(size = 555)
public class ResourceRefInfo extends EntityWithId {

    @Id
    @SequenceGenerator(name = "resource_ref_resource_ref_id_seq", sequenceName = "resource_ref_resource_ref_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "resource_ref_resource_ref_id_seq")
    @Column(name = "resource_ref_id")
    private Long resourceRefId;

    /**
     * The id of the resource referred to.
     */
    @Column(name = "id")
    private String id;

    @Column(name = "type")
    @Convert(converter = Converters.ResourceTypeEnumConverter.class)
    private ResourceTypeEnum type;

    /**
     * For a resource that belongs to a device (data source, alarm input, relay output, access point),
     * the id of that device.
     */
    @Column(name = "parent_id")
    private String parentId;

    @BatchSize(size = 555)
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DeviceInfo device;

    @BatchSize(size = 555)
    @JoinColumn(name = "data_source_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DataSourceInfo dataSource;

    @BatchSize(size = 555)
    @JoinColumn(name = "drawing_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DrawingInfo drawing;

    @BatchSize(size = 555)
    @JoinColumn(name = "alarm_input_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private AlarmInputInfo alarm;

    @BatchSize(size = 555)
    @JoinColumn(name = "access_point_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private AccessPointInfo accessPoint;

    @BatchSize(size = 555)
    @JoinColumn(name = "relay_output_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private RelayOutputInfo relay;

    public enum Field implements DbField<ResourceRefInfo> {
        RESOURCE_REF_ID("resourceRefId", Long.class, true, false, ResourceRefInfo::getResourceRefId, ResourceRefInfo::setResourceRefId),
        ID("id", String.class, false, false, ResourceRefInfo::getId, ResourceRefInfo::setId),
        TYPE("type", ResourceTypeEnum.class, false, false, ResourceRefInfo::getType, ResourceRefInfo::setType),
        PARENT_ID("parentId", String.class, true, false, ResourceRefInfo::getParentId, ResourceRefInfo::setParentId),
        DEVICE("device", DeviceInfo.class, true, true, ResourceRefInfo::getDevice, ResourceRefInfo::setDevice),
        DATA_SOURCE("dataSource", DataSourceInfo.class, true, true, ResourceRefInfo::getDataSource, ResourceRefInfo::setDataSource),
        DRAWING("drawing", DrawingInfo.class, true, true, ResourceRefInfo::getDrawing, ResourceRefInfo::setDrawing),
        ALARM("alarm", AlarmInputInfo.class, true, true, ResourceRefInfo::getAlarm, ResourceRefInfo::setAlarm),
        ACCESS_POINT("accessPoint", AccessPointInfo.class, true, true, ResourceRefInfo::getAccessPoint, ResourceRefInfo::setAccessPoint),
        RELAY("relay", RelayOutputInfo.class, true, true, ResourceRefInfo::getRelay, ResourceRefInfo::setRelay);

        private final String name;
        private final Class<?> type;
        private final Function<ResourceRefInfo, Object> accessor;
        private final BiConsumer<ResourceRefInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<ResourceRefInfo, Object> accessor, BiConsumer<ResourceRefInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ResourceRefInfo, Object>) setter;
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
        public boolean isOptional() {
            return optional;
        }

        @Override
        public boolean isJoin() {
            return isJoin;
        }

        @Override
        public Class<ResourceRefInfo> getEntityClass() {
            return ResourceRefInfo.class;
        }

        @Override
        public Function<ResourceRefInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<ResourceRefInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected ResourceRefInfo() {
    }

    /**
     * Every argument but the optional ones (resourceRefId, parentId, device, dataSource, drawing, alarm, accessPoint, relay) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public ResourceRefInfo(Long resourceRefId, String id, ResourceTypeEnum type, String parentId, DeviceInfo device, DataSourceInfo dataSource, DrawingInfo drawing, AlarmInputInfo alarm, AccessPointInfo accessPoint, RelayOutputInfo relay) {
        this.resourceRefId = resourceRefId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(type, "type (ResourceTypeEnum) is a required field");
        this.type = type;
        this.parentId = parentId;
        this.device = device;
        this.dataSource = dataSource;
        this.drawing = drawing;
        this.alarm = alarm;
        this.accessPoint = accessPoint;
        this.relay = relay;
    }

    public Optional<Long> getResourceRefId() {
        return Optional.ofNullable(resourceRefId);
    }

    @Override
    public String getId() {
        return id;
    }

    public ResourceTypeEnum getType() {
        return type;
    }

    public Optional<String> getParentId() {
        return Optional.ofNullable(parentId);
    }

    public Optional<DeviceInfo> getDevice() {
        return Optional.ofNullable(device);
    }

    public Optional<DataSourceInfo> getDataSource() {
        return Optional.ofNullable(dataSource);
    }

    public Optional<DrawingInfo> getDrawing() {
        return Optional.ofNullable(drawing);
    }

    public Optional<AlarmInputInfo> getAlarm() {
        return Optional.ofNullable(alarm);
    }

    public Optional<AccessPointInfo> getAccessPoint() {
        return Optional.ofNullable(accessPoint);
    }

    public Optional<RelayOutputInfo> getRelay() {
        return Optional.ofNullable(relay);
    }

    public ResourceRefInfo setResourceRefId(Long resourceRefId) {
        modified(this.resourceRefId, resourceRefId, Field.RESOURCE_REF_ID);
        this.resourceRefId = resourceRefId;
        return this;
    }

    @Override
    public ResourceRefInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public ResourceRefInfo setType(ResourceTypeEnum type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    public ResourceRefInfo setParentId(String parentId) {
        modified(this.parentId, parentId, Field.PARENT_ID);
        this.parentId = parentId;
        return this;
    }

    public ResourceRefInfo setDevice(DeviceInfo device) {
        modified(this.device, device, Field.DEVICE);
        this.device = device;
        return this;
    }

    public ResourceRefInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    public ResourceRefInfo setDrawing(DrawingInfo drawing) {
        modified(this.drawing, drawing, Field.DRAWING);
        this.drawing = drawing;
        return this;
    }

    public ResourceRefInfo setAlarm(AlarmInputInfo alarm) {
        modified(this.alarm, alarm, Field.ALARM);
        this.alarm = alarm;
        return this;
    }

    public ResourceRefInfo setAccessPoint(AccessPointInfo accessPoint) {
        modified(this.accessPoint, accessPoint, Field.ACCESS_POINT);
        this.accessPoint = accessPoint;
        return this;
    }

    public ResourceRefInfo setRelay(RelayOutputInfo relay) {
        modified(this.relay, relay, Field.RELAY);
        this.relay = relay;
        return this;
    }

    public static class Builder {
        private Long resourceRefId;
        private String id;
        private ResourceTypeEnum type;
        private String parentId;
        private DeviceInfo device;
        private DataSourceInfo dataSource;
        private DrawingInfo drawing;
        private AlarmInputInfo alarm;
        private AccessPointInfo accessPoint;
        private RelayOutputInfo relay;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(ResourceRefInfo original) {
            resourceRefId = original.getResourceRefId().orElse(null);
            id = original.id;
            type = original.type;
            parentId = original.getParentId().orElse(null);
            device = original.getDevice().orElse(null);
            dataSource = original.getDataSource().orElse(null);
            drawing = original.getDrawing().orElse(null);
            alarm = original.getAlarm().orElse(null);
            accessPoint = original.getAccessPoint().orElse(null);
            relay = original.getRelay().orElse(null);
        }

        public Builder resourceRefId(Long resourceRefId) {
            this.resourceRefId = resourceRefId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder type(ResourceTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder parentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public Builder device(DeviceInfo device) {
            this.device = device;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder drawing(DrawingInfo drawing) {
            this.drawing = drawing;
            return this;
        }

        public Builder alarm(AlarmInputInfo alarm) {
            this.alarm = alarm;
            return this;
        }

        public Builder accessPoint(AccessPointInfo accessPoint) {
            this.accessPoint = accessPoint;
            return this;
        }

        public Builder relay(RelayOutputInfo relay) {
            this.relay = relay;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public ResourceRefInfo build() {
            return new ResourceRefInfo(resourceRefId, id, type, parentId, device, dataSource, drawing, alarm, accessPoint, relay);
        }
    }

    /**
     * Compares the key and the column values; relations and collections are left out, so comparing never loads them.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResourceRefInfo)) {
            return false;
        }
        ResourceRefInfo that = (ResourceRefInfo) other;
        return Objects.equal(resourceRefId, that.resourceRefId)
                && Objects.equal(id, that.id)
                && Objects.equal(type, that.type)
                && Objects.equal(parentId, that.parentId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(resourceRefId, id, type, parentId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ResourceRefInfo.class)
                .add("resourceRefId", resourceRefId)
                .add("id", id)
                .add("type", type)
                .add("parentId", parentId)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ResourceRefInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<ResourceRefInfo> identity() {
        return Field.RESOURCE_REF_ID.isEqualTo(resourceRefId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public ResourceRefInfo shadow() {
        ResourceRefInfo shadow = new ResourceRefInfo();
        shadow.resourceRefId = resourceRefId;
        shadow.id = id;
        shadow.type = type;
        shadow.parentId = parentId;
        shadow.device = device;
        shadow.dataSource = dataSource;
        shadow.drawing = drawing;
        shadow.alarm = alarm;
        shadow.accessPoint = accessPoint;
        shadow.relay = relay;
        return shadow;
    }

    @Override
    public ResourceRefInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof ResourceRefInfo);
        return merge((ResourceRefInfo) that);
    }

    public ResourceRefInfo merge(ResourceRefInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public ResourceRefInfo merge(ResourceRefInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.TYPE)) {
            setType(that.type);
        }
        if (fieldsToMerge.contains(Field.PARENT_ID)) {
            setParentId(that.parentId);
        }
        if (fieldsToMerge.contains(Field.DEVICE)) {
            setDevice(that.device);
        }
        if (fieldsToMerge.contains(Field.DATA_SOURCE)) {
            setDataSource(that.dataSource);
        }
        if (fieldsToMerge.contains(Field.DRAWING)) {
            setDrawing(that.drawing);
        }
        if (fieldsToMerge.contains(Field.ALARM)) {
            setAlarm(that.alarm);
        }
        if (fieldsToMerge.contains(Field.ACCESS_POINT)) {
            setAccessPoint(that.accessPoint);
        }
        if (fieldsToMerge.contains(Field.RELAY)) {
            setRelay(that.relay);
        }
        return this;
    }
}
