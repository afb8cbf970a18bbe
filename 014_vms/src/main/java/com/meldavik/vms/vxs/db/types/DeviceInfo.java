/*
 * Maps one row of the device table to a JPA entity, holding a device's identifiers, address,
 * lifecycle flags, type and state, status set, hardware details, credential and tags. The nested
 * Field enum describes every property to the generic database API: its name, Java type, whether it
 * may be absent, a getter, and for tags the joined entity and its back-reference. Builder collects
 * values over defaults and hands them to the constructor, which rejects nulls in required
 * properties; copyBuilder and builder(copy) go back the other way for edits. equals, hashCode and
 * toString cover every property except tags, and identity() matches a device by its generated key.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Ip;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * JOINED inheritance means any subclass keeps its own columns in a separate table, joined to
 * device on the primary key.
 */
@Entity
@Table(name = "device")
@Inheritance(strategy = InheritanceType.JOINED)
public class DeviceInfo extends EntityWithId implements Taggable {

    /**
     * Each constant's optional flag is true for exactly the properties whose getters return
     * Optional (deviceId, ip, name, serial, credential), and false for the ones the constructor
     * null-checks.
     */
    public enum Field implements DbField<DeviceInfo> {
        DEVICE_ID("deviceId", Long.class, true, DeviceInfo::getDeviceId) ,
        ID("id", String.class, false, DeviceInfo::getId) ,
        IP("ip", Ip.class, true, DeviceInfo::getIp) ,
        NAME("name", String.class, true, DeviceInfo::getName) ,
        COMMISSIONED("commissioned", Boolean.class, false, DeviceInfo::isCommissioned) ,
        DELETED("deleted", Boolean.class, false, DeviceInfo::isDeleted) ,
        TYPE("type", DeviceTypeEnum.class, false, DeviceInfo::getType) ,
        SERIAL("serial", String.class, true, DeviceInfo::getSerial) ,
        STATE("state", DeviceStateEnum.class, false, DeviceInfo::getState) ,
        /**
         * Set.class and List.class are raw, so these constants carry no element type; for TAGS the
         * join type TagInfo supplies it, while STATUS has no join type at all.
         */
        STATUS("status", Set.class, false, DeviceInfo::getStatus) ,
        MODEL("model", String.class, false, DeviceInfo::getModel) ,
        VENDOR("vendor", String.class, false, DeviceInfo::getVendor) ,
        VERSION("version", String.class, false, DeviceInfo::getVersion) ,
        MELDAVIK_HARDWARE("meldavikHardware", Boolean.class, false, DeviceInfo::isMeldavikHardware) ,
        LAST_MODIFIED("lastModified", DateTime.class, false, DeviceInfo::getLastModified) ,
        CREDENTIAL("credential", CredentialInfo.class, true, DeviceInfo::getCredential) ,
        /**
         * TAGS is the only constant built with the six-argument constructor, so it is the only one
         * whose getJoinType and getBackRef are non-empty.
         */
        TAGS("tags", List.class, false, DeviceInfo::getTags, TagInfo.class, TagInfo.Field.DEVICES);

        private final String name;
        private final Class<?> type;
        private final Function<DeviceInfo, Object> accessor;
        private final boolean optional;
        /**
         * Not final because the four-argument constructor never assigns them, leaving them null;
         * the getters turn that null into an empty Optional.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * The casts are unchecked and only widen the wildcard types to EntityBase to fit the
         * DbField signatures; nothing checks the element type at run time.
         */
        @SuppressWarnings("unchecked")
        Field(String name, Class<?> type, boolean optional, Function<DeviceInfo, Object> accessor, Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        Field(String name, Class<?> type, boolean optional, Function<DeviceInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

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
        public Class<DeviceInfo> getEntityClass() {
            return DeviceInfo.class;
        }

        /**
         * For optional properties the accessor yields the Optional returned by the getter, not the
         * raw value; DEVICE_ID declares Long.class but its accessor gives an Optional<Long>.
         */
        public Function<DeviceInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            return Optional.ofNullable(joinType);
        }

        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /**
     * Taken from a database sequence with allocationSize 1, so every insert fetches one new value;
     * it stays null on a new entity until JPA persists it.
     */
    @Id
    @SequenceGenerator(name="device_device_id_seq", sequenceName="device_device_id_seq", allocationSize=1)
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="device_device_id_seq")
    @Column(name="device_id")
    private Long deviceId;
    /**
     * A required String identifier, separate from the numeric primary key; only the constructor
     * enforces that it is non-null.
     */
    private String id;
    private Ip ip;
    private String name;
    private Boolean commissioned;
    private Boolean deleted;
    /**
     * Enums are stored by constant name, so renaming a DeviceTypeEnum or DeviceStateEnum constant
     * leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private DeviceTypeEnum type;
    private String serial;
    @Enumerated(EnumType.STRING)
    private DeviceStateEnum state;
    /**
     * Stored one value per row in device_status, keyed by device_id, and loaded together with the
     * device because fetching is eager.
     */
    @Enumerated(EnumType.STRING)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name="device_status", joinColumns = @JoinColumn(name="device_id"))
    @Column(name="status")
    private Set<DeviceStatusEnum> status;
    private String model;
    private String vendor;
    private String version;
    @Column(name="meldavik_hardware")
    private Boolean meldavikHardware;
    /**
     * DateTimeConverter maps the Joda DateTime to and from the column value.
     */
    @Column(name="last_modified")
    @Convert(converter=DateTimeConverter.class)
    private DateTime lastModified;
    /**
     * CredentialInfo's device field owns this link; with cascade ALL and orphanRemoval, persisting
     * or removing the device does the same to its credential, and replacing it through
     * setCredential deletes the old credential row on flush.
     */
    @OneToOne(fetch=FetchType.EAGER,orphanRemoval=true,optional=true,mappedBy="device",cascade=CascadeType.ALL)
    private CredentialInfo credential;
    /**
     * This is the inverse side of TagInfo.devices, so JPA writes the join only from the TagInfo
     * side; tags added here alone are not saved unless the matching TagInfo lists this device too.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "devices")
    private List<TagInfo> tags;


    /**
     * Used by JPA to create an empty instance that it then fills from the row.
     */
    @SuppressWarnings("unused")
    protected DeviceInfo() {
        // empty
    }

    /**
     * Checks each required argument and throws NullPointerException with the named message for the
     * first null one. The status set and tags list are kept by reference, not copied, so the
     * caller's collections become this entity's.
     */
    public DeviceInfo(final Long deviceId, final String id, final Ip ip, final String name, final Boolean commissioned, final Boolean deleted, final DeviceTypeEnum type, final String serial, final DeviceStateEnum state, final Set<DeviceStatusEnum> status, final String model, final String vendor, final String version, final Boolean meldavikHardware, final DateTime lastModified, final CredentialInfo credential, final List<TagInfo> tags) {
        this.deviceId = deviceId;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.ip = ip;
        this.name = name;
        this.commissioned = Preconditions.checkNotNull(commissioned, "commissioned (Boolean) is a required field");
        this.deleted = Preconditions.checkNotNull(deleted, "deleted (Boolean) is a required field");
        this.type = Preconditions.checkNotNull(type, "type (DeviceTypeEnum) is a required field");
        this.serial = serial;
        this.state = Preconditions.checkNotNull(state, "state (DeviceStateEnum) is a required field");
        this.status = Preconditions.checkNotNull(status, "status (Set<DeviceStatusEnum>) is a required field");
        this.model = Preconditions.checkNotNull(model, "model (String) is a required field");
        this.vendor = Preconditions.checkNotNull(vendor, "vendor (String) is a required field");
        this.version = Preconditions.checkNotNull(version, "version (String) is a required field");
        this.meldavikHardware = Preconditions.checkNotNull(meldavikHardware, "meldavikHardware (Boolean) is a required field");
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.credential = credential;
        this.tags = Preconditions.checkNotNull(tags, "tags (List<TagInfo>) is a required field");
    }

    /**
     * Nullable properties come back wrapped in Optional; required ones come back as stored.
     */
    public Optional<Long> getDeviceId() {
        return Optional.ofNullable(deviceId);
    }

    @Override
    public String getId() {
        return id;
    }

    public Optional<Ip> getIp() {
        return Optional.ofNullable(ip);
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Boolean isCommissioned() {
        return commissioned;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public DeviceTypeEnum getType() {
        return type;
    }

    public Optional<String> getSerial() {
        return Optional.ofNullable(serial);
    }

    public DeviceStateEnum getState() {
        return state;
    }

    /**
     * Returns a read-only live view: later addStatus calls show through it, and trying to change
     * it throws UnsupportedOperationException.
     */
    public Set<DeviceStatusEnum> getStatus() {
        return Collections.unmodifiableSet(status);
    }

    public String getModel() {
        return model;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    public Boolean isMeldavikHardware() {
        return meldavikHardware;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public Optional<CredentialInfo> getCredential() {
        return Optional.ofNullable(credential);
    }

    @Override
    public List<TagInfo> getTags() {
        return Collections.unmodifiableList(tags);
    }

    /**
     * The setters return this for chaining but skip the constructor's checks, so setId(null) or
     * setModel(null) is accepted.
     */
    public DeviceInfo setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public DeviceInfo setId(String id) {
        this.id = id;
        return this;
    }

    public DeviceInfo setIp(Ip ip) {
        this.ip = ip;
        return this;
    }

    public DeviceInfo setName(String name) {
        this.name = name;
        return this;
    }

    public DeviceInfo setCommissioned(Boolean commissioned) {
        this.commissioned = commissioned;
        return this;
    }

    public DeviceInfo setDeleted(Boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public DeviceInfo setType(DeviceTypeEnum type) {
        this.type = type;
        return this;
    }

    public DeviceInfo setSerial(String serial) {
        this.serial = serial;
        return this;
    }

    public DeviceInfo setState(DeviceStateEnum state) {
        this.state = state;
        return this;
    }

    /**
     * Changes the stored set in place; since the constructor keeps the builder's set, a builder
     * holding the same set sees these changes.
     */
    public DeviceInfo addStatus(DeviceStatusEnum status) {
        this.status.add(status);
        return this;
    }

    public DeviceInfo addStatus(Collection<DeviceStatusEnum> status) {
        this.status.addAll(status);
        return this;
    }

    public DeviceInfo removeStatus(DeviceStatusEnum status) {
        this.status.remove(status);
        return this;
    }

    public DeviceInfo clearStatus() {
        this.status.clear();
        return this;
    }

    public DeviceInfo setModel(String model) {
        this.model = model;
        return this;
    }

    public DeviceInfo setVendor(String vendor) {
        this.vendor = vendor;
        return this;
    }

    public DeviceInfo setVersion(String version) {
        this.version = version;
        return this;
    }

    public DeviceInfo setMeldavikHardware(Boolean meldavikHardware) {
        this.meldavikHardware = meldavikHardware;
        return this;
    }

    public DeviceInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public DeviceInfo setCredential(CredentialInfo credential) {
        this.credential = credential;
        return this;
    }

    /**
     * Tags sit in a List, so duplicates are allowed: adding the same tag twice gives two entries,
     * and one removeTags call then removes only the first.
     */
    @Override
    public DeviceInfo addTags(TagInfo tags) {
        this.tags.add(tags);
        return this;
    }

    public DeviceInfo addTags(Collection<TagInfo> tags) {
        this.tags.addAll(tags);
        return this;
    }

    @Override
    public DeviceInfo removeTags(TagInfo tags) {
        this.tags.remove(tags);
        return this;
    }

    @Override
    public DeviceInfo clearTags() {
        this.tags.clear();
        return this;
    }

    /**
     * Collects values for the constructor, starting from defaults: not commissioned, not deleted,
     * CAMERA, ONLINE, "unknown" for model, vendor and version, and empty status and tags. id has
     * no default, so build() throws NullPointerException unless id() was called or the builder was
     * copied from an entity.
     */
    public static class Builder {
        protected Long deviceId = null;
        protected String id;
        protected Ip ip = null;
        protected String name = null;
        protected Boolean commissioned = Boolean.valueOf(false);
        protected Boolean deleted = Boolean.valueOf(false);
        protected DeviceTypeEnum type = DeviceTypeEnum.CAMERA;
        protected String serial = null;
        protected DeviceStateEnum state = DeviceStateEnum.ONLINE;
        protected Set<DeviceStatusEnum> status = new HashSet<>();
        protected String model = "unknown";
        protected String vendor = "unknown";
        protected String version = "unknown";
        protected Boolean meldavikHardware = Boolean.valueOf(false);
        /**
         * Set when the builder is created, not when build() runs, so a builder kept and built
         * later stamps the earlier time.
         */
        protected DateTime lastModified = DateTime.now();
        protected CredentialInfo credential = null;
        protected List<TagInfo> tags = new ArrayList<>();

        public Builder() {
            // do nothing
        }

        /**
         * Field initializers run first and give fresh collections, into which addStatus and
         * addTags copy the original's values, so this builder does not share the original's status
         * set or tags list. Optionals are unwrapped back to null; the credential object itself is
         * shared.
         */
        public Builder(DeviceInfo original) {
            this.deviceId = original.getDeviceId().orElse(null);
            this.id = original.getId();
            this.ip = original.getIp().orElse(null);
            this.name = original.getName().orElse(null);
            this.commissioned = original.isCommissioned();
            this.deleted = original.isDeleted();
            this.type = original.getType();
            this.serial = original.getSerial().orElse(null);
            this.state = original.getState();
            this.addStatus(original.getStatus());
            this.model = original.getModel();
            this.vendor = original.getVendor();
            this.version = original.getVersion();
            this.meldavikHardware = original.isMeldavikHardware();
            this.lastModified = original.getLastModified();
            this.credential = original.getCredential().orElse(null);
            this.addTags(original.getTags());
        }

        public Builder deviceId(Long deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder ip(Ip ip) {
            this.ip = ip;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder commissioned(Boolean commissioned) {
            this.commissioned = commissioned;
            return this;
        }

        public Builder deleted(Boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public Builder type(DeviceTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder serial(String serial) {
            this.serial = serial;
            return this;
        }

        public Builder state(DeviceStateEnum state) {
            this.state = state;
            return this;
        }

        public Builder addStatus(DeviceStatusEnum status) {
            this.status.add(status);
            return this;
        }

        public Builder addStatus(Collection<DeviceStatusEnum> status) {
            this.status.addAll(status);
            return this;
        }

        public Builder removeStatus(DeviceStatusEnum status) {
            this.status.remove(status);
            return this;
        }

        public Builder clearStatus() {
            this.status.clear();
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder vendor(String vendor) {
            this.vendor = vendor;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder meldavikHardware(Boolean meldavikHardware) {
            this.meldavikHardware = meldavikHardware;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder credential(CredentialInfo credential) {
            this.credential = credential;
            return this;
        }

        public Builder addTags(TagInfo tags) {
            this.tags.add(tags);
            return this;
        }

        public Builder addTags(Collection<TagInfo> tags) {
            this.tags.addAll(tags);
            return this;
        }

        public Builder removeTags(TagInfo tags) {
            this.tags.remove(tags);
            return this;
        }

        public Builder clearTags() {
            this.tags.clear();
            return this;
        }

        /**
         * Passes the builder's own collections, so two build() calls give two entities sharing one
         * status set and one tags list, and later builder changes reach both.
         */
        public DeviceInfo build() {
            return new DeviceInfo(this.deviceId, this.id, this.ip, this.name, this.commissioned, this.deleted, this.type, this.serial, this.state, this.status, this.model, this.vendor, this.version, this.meldavikHardware, this.lastModified, this.credential, this.tags);
        }
    }

    /**
     * Same as builder(this): returns an independent builder preloaded with this entity's values.
     */
    public Builder copyBuilder() {
        return new Builder(this);
    }

    /**
     * instanceof also accepts subclass instances. Tags are left out, so two devices that differ
     * only in tags are equal; status is compared with Set equality, ignoring order.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceInfo)) {
            return false;
        }
        final DeviceInfo that = (DeviceInfo) other;
        return Objects.equal(this.deviceId, that.deviceId)
            && Objects.equal(this.id, that.id)
            && Objects.equal(this.ip, that.ip)
            && Objects.equal(this.name, that.name)
            && Objects.equal(this.commissioned, that.commissioned)
            && Objects.equal(this.deleted, that.deleted)
            && Objects.equal(this.type, that.type)
            && Objects.equal(this.serial, that.serial)
            && Objects.equal(this.state, that.state)
            && Objects.equal(this.status, that.status)
            && Objects.equal(this.model, that.model)
            && Objects.equal(this.vendor, that.vendor)
            && Objects.equal(this.version, that.version)
            && Objects.equal(this.meldavikHardware, that.meldavikHardware)
            && Objects.equal(this.lastModified, that.lastModified)
            && Objects.equal(this.credential, that.credential);
    }

    /**
     * Built from the same properties as equals so the two agree. The hash changes when a setter
     * runs or when persisting assigns deviceId, so an entity placed in a hash-based collection
     * before that stops being found there.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(deviceId, id, ip, name, commissioned, deleted, type, serial, state, status, model, vendor, version, meldavikHardware, lastModified, credential);
    }

    /**
     * omitNullValues drops every null property, for example deviceId before the first save; tags
     * are never printed.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DeviceInfo.class)
            .add("deviceId", deviceId)
            .add("id", id)
            .add("ip", ip)
            .add("name", name)
            .add("commissioned", commissioned)
            .add("deleted", deleted)
            .add("type", type)
            .add("serial", serial)
            .add("state", state)
            .add("status", status)
            .add("model", model)
            .add("vendor", vendor)
            .add("version", version)
            .add("meldavikHardware", meldavikHardware)
            .add("lastModified", lastModified)
            .add("credential", credential)
            .omitNullValues()
            .toString();
    }

    /**
     * Starts from the Builder defaults; id must still be set before build().
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as copyBuilder on the given entity.
     */
    public static Builder builder(DeviceInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds the query that selects this row by its generated key through DEVICE_ID's isEqualTo;
     * the raw cast is unchecked. On an unsaved entity deviceId is null, so the operation is built
     * with null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Operation<DeviceInfo> identity() {
        return (Operation) Field.DEVICE_ID.isEqualTo(deviceId);
    }

}
