/*
 * Maps one row of the data_source table, which belongs to a device, and carries typed field
 * metadata, a builder, change tracking and copy or merge helpers. Instances come from the Builder,
 * which fills defaults and goes through the null-checking constructor, or from JPA through the
 * protected constructor. Every setter reports the old and new value with its Field to modified
 * before it assigns. modified(Enum) also flags the owning device's DATA_SOURCES field. merge
 * copies chosen fields from another instance through those setters, and shadow makes a detached
 * copy without the key and the device. The Field enum lets generic code read and write properties
 * by name, type, optionality and join flag.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.grpc.DataSource;
import com.meldavik.vms.util.expressions.Operation;

import java.net.InetAddress;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
 * Hibernate fetches uninitialized instances of this entity in batches of up to 555 per query.
 */
@Entity
@Table(name = "data_source")
@BatchSize(size = 555)
public class DataSourceDbObject extends EntityWithId {

    /**
     * With allocationSize 1, Hibernate asks the sequence for every new key instead of reserving a
     * block. The key stays null until the row is saved, which is why getDataSourceId returns
     * Optional.
     */
    @Id
    @SequenceGenerator(name = "data_source_data_source_id_seq", sequenceName = "data_source_data_source_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_source_data_source_id_seq")
    @Column(name = "data_source_id")
    private Long dataSourceId;

    /**
     * Held apart from the generated key. The constructor requires it non-null, and getId overrides
     * the base class accessor.
     */
    private String id;

    private InetAddress ip;

    /**
     * Loaded eagerly together with the data source. It is the only join field (Field.DEVICE has
     * isJoin true) and is left out of equals, hashCode, toString, shadow and merge.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "device_id_fk")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceDbObject device;

    /**
     * name through live, and deviceEndpoint, may be null. Their getters wrap them in Optional and
     * their Field constants are flagged optional.
     */
    private String name;

    private Integer number;

    private Boolean enabled;

    private Boolean capturing;

    private Boolean recording;

    private Boolean recorded;

    private Boolean live;

    /**
     * ptz and panoramic are required by the constructor and default to FALSE in the Builder.
     */
    private Boolean ptz;

    private Boolean panoramic;

    /**
     * Stored as the constant's name, so renaming a DataSource.Type constant leaves rows holding
     * the old name without a matching constant.
     */
    @Enumerated(EnumType.STRING)
    private DataSource.Type type;

    @Column(name = "device_endpoint")
    private String deviceEndpoint;

    /**
     * Each constant pairs a property name with its Java type, whether it may be null, whether it
     * is a join, and getter and setter references. For optional fields the accessor returns the
     * Optional produced by the getter, while the setter takes the bare value.
     */
    public enum Field implements DbField<DataSourceDbObject> {

        DATA_SOURCE_ID("dataSourceId", Long.class, true, false, DataSourceDbObject::getDataSourceId, DataSourceDbObject::setDataSourceId),

        ID("id", String.class, false, false, DataSourceDbObject::getId, DataSourceDbObject::setId),

        IP("ip", InetAddress.class, false, false, DataSourceDbObject::getIp, DataSourceDbObject::setIp),

        DEVICE("device", DeviceDbObject.class, false, true, DataSourceDbObject::getDevice, DataSourceDbObject::setDevice),

        NAME("name", String.class, true, false, DataSourceDbObject::getName, DataSourceDbObject::setName),

        NUMBER("number", Integer.class, true, false, DataSourceDbObject::getNumber, DataSourceDbObject::setNumber),

        ENABLED("enabled", Boolean.class, true, false, DataSourceDbObject::isEnabled, DataSourceDbObject::setEnabled),

        CAPTURING("capturing", Boolean.class, true, false, DataSourceDbObject::isCapturing, DataSourceDbObject::setCapturing),

        RECORDING("recording", Boolean.class, true, false, DataSourceDbObject::isRecording, DataSourceDbObject::setRecording),

        RECORDED("recorded", Boolean.class, true, false, DataSourceDbObject::isRecorded, DataSourceDbObject::setRecorded),

        LIVE("live", Boolean.class, true, false, DataSourceDbObject::isLive, DataSourceDbObject::setLive),

        PTZ("ptz", Boolean.class, false, false, DataSourceDbObject::isPtz, DataSourceDbObject::setPtz),

        PANORAMIC("panoramic", Boolean.class, false, false, DataSourceDbObject::isPanoramic, DataSourceDbObject::setPanoramic),

        TYPE("type", DataSource.Type.class, false, false, DataSourceDbObject::getType, DataSourceDbObject::setType),

        DEVICE_ENDPOINT("deviceEndpoint", String.class, true, false, DataSourceDbObject::getDeviceEndpoint, DataSourceDbObject::setDeviceEndpoint);

        private final String name;

        private final Class<?> type;

        private final Function<DataSourceDbObject, Object> accessor;

        private final BiConsumer<DataSourceDbObject, Object> setter;

        private final boolean optional;

        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DataSourceDbObject, Object> accessor, BiConsumer<DataSourceDbObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // V is inferred per constant from the setter reference, and the setter is then cast to
            // accept Object. A value of the wrong class fails with ClassCastException only when
            // the setter runs.
            this.setter = (BiConsumer<DataSourceDbObject, Object>) setter;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public boolean isOptional() {
            return optional;
        }

        public boolean isJoin() {
            return isJoin;
        }

        public Class<DataSourceDbObject> getEntityClass() {
            return DataSourceDbObject.class;
        }

        public Function<DataSourceDbObject, Object> getAccessor() {
            return accessor;
        }

        public BiConsumer<DataSourceDbObject, Object> getSetter() {
            return setter;
        }

    }

    /**
     * Used by JPA and by shadow(), and it skips the null checks of the public constructor.
     */
    protected DataSourceDbObject() {}

    /**
     * Rejects a null id, ip, device, ptz, panoramic or type with NullPointerException from
     * checkNotNull. dataSourceId may be null for a row not yet saved. Fields are assigned
     * directly, so no change is recorded.
     */
    public DataSourceDbObject(Long dataSourceId, String id, InetAddress ip, DeviceDbObject device, String name, Integer number, Boolean enabled, Boolean capturing, Boolean recording, Boolean recorded, Boolean live, Boolean ptz, Boolean panoramic, DataSource.Type type, String deviceEndpoint) {
        this.dataSourceId = dataSourceId;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.ip = Preconditions.checkNotNull(ip, "ip (InetAddress) is a required field");
        this.device = Preconditions.checkNotNull(device, "device (DeviceDbObject) is a required field");
        this.name = name;
        this.number = number;
        this.enabled = enabled;
        this.capturing = capturing;
        this.recording = recording;
        this.recorded = recorded;
        this.live = live;
        this.ptz = Preconditions.checkNotNull(ptz, "ptz (Boolean) is a required field");
        this.panoramic = Preconditions.checkNotNull(panoramic, "panoramic (Boolean) is a required field");
        this.type = Preconditions.checkNotNull(type, "type (DataSource.Type) is a required field");
        this.deviceEndpoint = deviceEndpoint;
    }

    /**
     * Empty until the sequence has assigned a key, for example on an object fresh from the
     * Builder.
     */
    public Optional<Long> getDataSourceId() {
        return Optional.ofNullable(dataSourceId);
    }

    @Override
    public String getId() {
        return id;
    }

    public InetAddress getIp() {
        return ip;
    }

    public DeviceDbObject getDevice() {
        return device;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Optional<Integer> getNumber() {
        return Optional.ofNullable(number);
    }

    public Optional<Boolean> isEnabled() {
        return Optional.ofNullable(enabled);
    }

    public Optional<Boolean> isCapturing() {
        return Optional.ofNullable(capturing);
    }

    public Optional<Boolean> isRecording() {
        return Optional.ofNullable(recording);
    }

    public Optional<Boolean> isRecorded() {
        return Optional.ofNullable(recorded);
    }

    public Optional<Boolean> isLive() {
        return Optional.ofNullable(live);
    }

    public Boolean isPtz() {
        return ptz;
    }

    public Boolean isPanoramic() {
        return panoramic;
    }

    public DataSource.Type getType() {
        return type;
    }

    public Optional<String> getDeviceEndpoint() {
        return Optional.ofNullable(deviceEndpoint);
    }
    /**
     * Each setter passes the old value, the new value and its Field to modified before assigning,
     * so the old value must still be in the field at that call. Unlike the constructor, setters
     * accept null, and each returns this for chaining.
     */
    public DataSourceDbObject setDataSourceId(Long dataSourceId) {
        modified(this.dataSourceId, dataSourceId, Field.DATA_SOURCE_ID);
        this.dataSourceId = dataSourceId;
        return this;
    }

    @Override
    public DataSourceDbObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public DataSourceDbObject setIp(InetAddress ip) {
        modified(this.ip, ip, Field.IP);
        this.ip = ip;
        return this;
    }

    public DataSourceDbObject setDevice(DeviceDbObject device) {
        modified(this.device, device, Field.DEVICE);
        this.device = device;
        return this;
    }

    public DataSourceDbObject setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public DataSourceDbObject setNumber(Integer number) {
        modified(this.number, number, Field.NUMBER);
        this.number = number;
        return this;
    }

    public DataSourceDbObject setEnabled(Boolean enabled) {
        modified(this.enabled, enabled, Field.ENABLED);
        this.enabled = enabled;
        return this;
    }

    public DataSourceDbObject setCapturing(Boolean capturing) {
        modified(this.capturing, capturing, Field.CAPTURING);
        this.capturing = capturing;
        return this;
    }

    public DataSourceDbObject setRecording(Boolean recording) {
        modified(this.recording, recording, Field.RECORDING);
        this.recording = recording;
        return this;
    }

    public DataSourceDbObject setRecorded(Boolean recorded) {
        modified(this.recorded, recorded, Field.RECORDED);
        this.recorded = recorded;
        return this;
    }

    public DataSourceDbObject setLive(Boolean live) {
        modified(this.live, live, Field.LIVE);
        this.live = live;
        return this;
    }

    public DataSourceDbObject setPtz(Boolean ptz) {
        modified(this.ptz, ptz, Field.PTZ);
        this.ptz = ptz;
        return this;
    }

    public DataSourceDbObject setPanoramic(Boolean panoramic) {
        modified(this.panoramic, panoramic, Field.PANORAMIC);
        this.panoramic = panoramic;
        return this;
    }

    public DataSourceDbObject setType(DataSource.Type type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    public DataSourceDbObject setDeviceEndpoint(String deviceEndpoint) {
        modified(this.deviceEndpoint, deviceEndpoint, Field.DEVICE_ENDPOINT);
        this.deviceEndpoint = deviceEndpoint;
        return this;
    }

    /**
     * The defaults for live, ptz, panoramic and type already satisfy the constructor's checks. id,
     * ip and device have no defaults, so build() throws NullPointerException unless all three are
     * set.
     */
    public static class Builder {

        private Long dataSourceId;

        private String id;

        private InetAddress ip;

        private DeviceDbObject device;

        private String name;

        private Integer number;

        private Boolean enabled;

        private Boolean capturing;

        private Boolean recording;

        private Boolean recorded;

        /**
         * The Builder defaults live to FALSE, although the entity itself allows null here.
         */
        private Boolean live = Boolean.FALSE;

        private Boolean ptz = Boolean.FALSE;

        private Boolean panoramic = Boolean.FALSE;

        private DataSource.Type type = DataSource.Type.UNKNOWN;

        private String deviceEndpoint;

        public Builder() {}

        /**
         * Copies every field and unwraps Optionals to null, except live, which becomes FALSE when
         * absent. So copying an object whose live is null yields one whose live is false, and the
         * copy is not equal to the original. The device reference is shared, not copied.
         */
        public Builder(DataSourceDbObject original) {
            this.dataSourceId = original.getDataSourceId().orElse(null);
            this.id = original.getId();
            this.ip = original.getIp();
            this.device = original.getDevice();
            this.name = original.getName().orElse(null);
            this.number = original.getNumber().orElse(null);
            this.enabled = original.isEnabled().orElse(null);
            this.capturing = original.isCapturing().orElse(null);
            this.recording = original.isRecording().orElse(null);
            this.recorded = original.isRecorded().orElse(null);
            this.live = original.isLive().orElse(Boolean.FALSE);
            this.ptz = original.isPtz();
            this.panoramic = original.isPanoramic();
            this.type = original.getType();
            this.deviceEndpoint = original.getDeviceEndpoint().orElse(null);
        }

        public Builder dataSourceId(Long dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder ip(InetAddress ip) {
            this.ip = ip;
            return this;
        }

        public Builder device(DeviceDbObject device) {
            this.device = device;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder number(Integer number) {
            this.number = number;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder capturing(Boolean capturing) {
            this.capturing = capturing;
            return this;
        }

        public Builder recording(Boolean recording) {
            this.recording = recording;
            return this;
        }

        public Builder recorded(Boolean recorded) {
            this.recorded = recorded;
            return this;
        }

        public Builder live(Boolean live) {
            this.live = live;
            return this;
        }

        public Builder ptz(Boolean ptz) {
            this.ptz = ptz;
            return this;
        }

        public Builder panoramic(Boolean panoramic) {
            this.panoramic = panoramic;
            return this;
        }

        public Builder type(DataSource.Type type) {
            this.type = type;
            return this;
        }

        public Builder deviceEndpoint(String deviceEndpoint) {
            this.deviceEndpoint = deviceEndpoint;
            return this;
        }
        /**
         * Delegates to the public constructor, so the required-field checks run here, not in the
         * Builder's setter methods.
         */
        public DataSourceDbObject build() {
            return new DataSourceDbObject(
                    this.dataSourceId,
                    this.id,
                    this.ip,
                    this.device,
                    this.name,
                    this.number,
                    this.enabled,
                    this.capturing,
                    this.recording,
                    this.recorded,
                    this.live,
                    this.ptz,
                    this.panoramic,
                    this.type,
                    this.deviceEndpoint
                );
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataSourceDbObject)) {
            return false;
        }

        DataSourceDbObject that = (DataSourceDbObject) other;
        // Compares every persistent field except device, dataSourceId included. Two otherwise
        // identical objects, one saved with key 7 and one whose key is still null, are unequal.
        return Objects.equal(this.dataSourceId, that.dataSourceId) && Objects.equal(this.id, that.id) && Objects.equal(this.ip, that.ip) && Objects.equal(this.name, that.name) && Objects.equal(this.number, that.number) && Objects.equal(this.enabled, that.enabled) && Objects.equal(this.capturing, that.capturing) && Objects.equal(this.recording, that.recording) && Objects.equal(this.recorded, that.recorded) && Objects.equal(this.live, that.live) && Objects.equal(this.ptz, that.ptz) && Objects.equal(this.panoramic, that.panoramic) && Objects.equal(this.type, that.type) && Objects.equal(this.deviceEndpoint, that.deviceEndpoint);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals. All of them are mutable, so any setter call changes
        // the hash, and an instance should not be altered while it is held in a hash-based
        // collection.
        return Objects.hashCode(this.dataSourceId, this.id, this.ip, this.name, this.number, this.enabled, this.capturing, this.recording, this.recorded, this.live, this.ptz, this.panoramic, this.type, this.deviceEndpoint);
    }

    @Override
    public String toString() {
        // Null fields are omitted from the output, and device is not printed.
        return MoreObjects.toStringHelper(DataSourceDbObject.class)
            .add("dataSourceId", dataSourceId)
            .add("id", id)
            .add("ip", ip)
            .add("name", name)
            .add("number", number)
            .add("enabled", enabled)
            .add("capturing", capturing)
            .add("recording", recording)
            .add("recorded", recorded)
            .add("live", live)
            .add("ptz", ptz)
            .add("panoramic", panoramic)
            .add("type", type)
            .add("deviceEndpoint", deviceEndpoint)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DataSourceDbObject copy) {
        return new Builder(copy);
    }

    // Any change to a data source also marks the owning device's data source list as modified.
    @Override
    public void modified(Enum field) {

        // Shadow copies, and objects whose device was set to null, have no device, so they skip
        // the propagation.
        if (device != null) {
            device.modified(DeviceDbObject.Field.DATA_SOURCES);
        }
        super.modified(field);
    }

    @SuppressWarnings("unchecked")
    public Operation<DataSourceDbObject> identity() {
        // Builds a query condition matching rows whose DATA_SOURCE_ID equals this object's key,
        // through the Field constant's isEqualTo. The raw cast adapts the Operation's type to this
        // entity.
        return (Operation) Field.DATA_SOURCE_ID.isEqualTo(dataSourceId);
    }

    @Override
    public DataSourceDbObject shadow() {
        // The copy has no key and no device. It is built through the protected constructor, so the
        // required-field checks are skipped and values are assigned directly with no modification
        // recorded. Because its device is null, modified on the shadow does not reach any device.
        DataSourceDbObject shadow = new DataSourceDbObject();
            shadow.dataSourceId = null;
            shadow.id = this.id;
            shadow.ip = this.ip;
            shadow.device = null;
            shadow.name = this.name;
            shadow.number = this.number;
            shadow.enabled = this.enabled;
            shadow.capturing = this.capturing;
            shadow.recording = this.recording;
            shadow.recorded = this.recorded;
            shadow.live = this.live;
            shadow.ptz = this.ptz;
            shadow.panoramic = this.panoramic;
            shadow.type = this.type;
            shadow.deviceEndpoint = this.deviceEndpoint;
        return shadow;
    }

    @Override
    public DataSourceDbObject merge(EntityBase that) {
        // Throws IllegalArgumentException for null or for any other entity type, since instanceof
        // is false for both.
        Preconditions.checkArgument(that instanceof DataSourceDbObject);
        return merge((DataSourceDbObject) that);
    }

    public DataSourceDbObject merge(DataSourceDbObject that) {
        // Passes the full Field set, but DATA_SOURCE_ID and DEVICE have no branch in the
        // three-argument merge, so only the other thirteen fields are copied.
        return merge(that, EnumSet.allOf(Field.class));
    }

    public DataSourceDbObject merge(DataSourceDbObject that, Set<Field> fieldsToMerge) {
        // Copies each listed field from that through its setter, so every copy is tracked by
        // modified, nulls included. For example, a null name in that clears this name when NAME is
        // listed. merge(other, EnumSet.of(NAME, DEVICE)) changes only the name.
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.IP)) {
            setIp(that.ip);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.NUMBER)) {
            setNumber(that.number);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            setEnabled(that.enabled);
        }
        if (fieldsToMerge.contains(Field.CAPTURING)) {
            setCapturing(that.capturing);
        }
        if (fieldsToMerge.contains(Field.RECORDING)) {
            setRecording(that.recording);
        }
        if (fieldsToMerge.contains(Field.RECORDED)) {
            setRecorded(that.recorded);
        }
        if (fieldsToMerge.contains(Field.LIVE)) {
            setLive(that.live);
        }
        if (fieldsToMerge.contains(Field.PTZ)) {
            setPtz(that.ptz);
        }
        if (fieldsToMerge.contains(Field.PANORAMIC)) {
            setPanoramic(that.panoramic);
        }
        if (fieldsToMerge.contains(Field.TYPE)) {
            setType(that.type);
        }
        if (fieldsToMerge.contains(Field.DEVICE_ENDPOINT)) {
            setDeviceEndpoint(that.deviceEndpoint);
        }
        return this;
    }

}
