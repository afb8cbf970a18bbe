/*
 * Maps one row of the volume_group table to a JPA entity that holds its volumes and devices, which
 * are loaded eagerly, and a lazily loaded reference to a DataStorageInfo. Every setter and
 * collection mutator calls modified() before it changes state, so the previous value is still in
 * the field when that call runs. The Field enum describes each property to generic DbField code
 * through its name, type, optional and join flags, getter and setter. The Builder, shadow() and
 * the merge overloads create, snapshot and copy instances.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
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
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * Stored type VolumeGroupInfo.
 */
@Entity
@Table(name = "volume_group")
@BatchSize(size = 555)
public class VolumeGroupInfo extends EntityWithId {

    /**
     * Database key taken from the named sequence; allocationSize 1 means one sequence value is
     * fetched per insert. It stays null until the entity is saved or given a key, so the getter
     * wraps it in Optional.
     */
    @Id
    @SequenceGenerator(name = "volume_group_volume_group_id_seq", sequenceName = "volume_group_volume_group_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "volume_group_volume_group_id_seq")
    @Column(name = "volume_group_id")
    private Long volumeGroupId;

    private String name;

    /**
     * A String identifier separate from the numeric key; getId and setId override the base class,
     * while identity() matches on volumeGroupId, not on this.
     */
    private String id;

    /**
     * The join column volume_group_id sits in the volume table, the same column
     * VolumeInfo.volumeGroup maps, so loading a group also loads all its volumes.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "volume_group_id")
    private Set<VolumeInfo> volumes;

    /**
     * Devices are linked through record_volume_group_id in the device table and are fetched
     * together with the group.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "record_volume_group_id")
    private Set<DeviceInfo> devices;

    /**
     * Required by the public constructor; the Builder defaults it to false.
     */
    private Boolean archive;

    /**
     * Converted between a Joda DateTime and the column by DateTimeConverter.
     */
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * The recorder (data storage) whose volumes the group holds.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "data_storage_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DataStorageInfo dataStorage;

    /**
     * One constant per property, eight in all, each with a getter reference and, for the
     * non-collection fields, a setter reference. VOLUMES and DEVICES are marked as joins and have
     * no setter; DATA_STORAGE is an optional join.
     */
    public enum Field implements DbField<VolumeGroupInfo> {
        VOLUME_GROUP_ID("volumeGroupId", Long.class, true, false, VolumeGroupInfo::getVolumeGroupId, VolumeGroupInfo::setVolumeGroupId),
        NAME("name", String.class, false, false, VolumeGroupInfo::getName, VolumeGroupInfo::setName),
        ID("id", String.class, false, false, VolumeGroupInfo::getId, VolumeGroupInfo::setId),
        VOLUMES("volumes", Set.class, false, true, VolumeGroupInfo::getVolumes, null),
        DEVICES("devices", Set.class, false, true, VolumeGroupInfo::getDevices, null),
        ARCHIVE("archive", Boolean.class, false, false, VolumeGroupInfo::isArchive, VolumeGroupInfo::setArchive),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, VolumeGroupInfo::getLastModified, VolumeGroupInfo::setLastModified),
        /**
         * For VOLUME_GROUP_ID and DATA_STORAGE the accessor returns the getter's Optional wrapper,
         * while the setter takes the bare value.
         */
        DATA_STORAGE("dataStorage", DataStorageInfo.class, true, true, VolumeGroupInfo::getDataStorage, VolumeGroupInfo::setDataStorage);

        private final String name;
        private final Class<?> type;
        private final Function<VolumeGroupInfo, Object> accessor;
        private final BiConsumer<VolumeGroupInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<VolumeGroupInfo, Object> accessor, BiConsumer<VolumeGroupInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<VolumeGroupInfo, Object>) setter;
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
        public Class<VolumeGroupInfo> getEntityClass() {
            return VolumeGroupInfo.class;
        }

        @Override
        public Function<VolumeGroupInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<VolumeGroupInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected VolumeGroupInfo() {
    }

    /**
     * Every argument but the optional ones (volumeGroupId, dataStorage) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public VolumeGroupInfo(Long volumeGroupId, String name, String id, Set<VolumeInfo> volumes, Set<DeviceInfo> devices, Boolean archive, DateTime lastModified, DataStorageInfo dataStorage) {
        // Not checked, because a new entity has no key until it is stored.
        this.volumeGroupId = volumeGroupId;
        // Checks run in parameter order, so when several are missing only the first one, name, is
        // reported.
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(volumes, "volumes (Set<VolumeInfo>) is a required field");
        this.volumes = volumes;
        Preconditions.checkNotNull(devices, "devices (Set<DeviceInfo>) is a required field");
        this.devices = devices;
        Preconditions.checkNotNull(archive, "archive (Boolean) is a required field");
        this.archive = archive;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        this.dataStorage = dataStorage;
    }

    /**
     * Empty until a key is assigned.
     */
    public Optional<Long> getVolumeGroupId() {
        return Optional.ofNullable(volumeGroupId);
    }

    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<VolumeInfo> getVolumes() {
        // Because this is a wrapper and not a snapshot, later addVolumes or clearVolumes calls
        // show up in a view taken earlier, and calling add on the view throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(volumes);
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<DeviceInfo> getDevices() {
        return Collections.unmodifiableSet(devices);
    }

    public Boolean isArchive() {
        return archive;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public Optional<DataStorageInfo> getDataStorage() {
        return Optional.ofNullable(dataStorage);
    }

    /**
     * Setter pattern shared by all scalar setters: modified receives the old value, the new value
     * and the field, and only then is the field assigned; the entity is returned for chaining.
     */
    public VolumeGroupInfo setVolumeGroupId(Long volumeGroupId) {
        modified(this.volumeGroupId, volumeGroupId, Field.VOLUME_GROUP_ID);
        this.volumeGroupId = volumeGroupId;
        return this;
    }

    public VolumeGroupInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    @Override
    public VolumeGroupInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    /**
     * Collection mutators pass only the field, because there is no single old value to report. The
     * call happens even when nothing changes, for example when an element that is already present
     * is added again.
     */
    public VolumeGroupInfo addVolumes(VolumeInfo volumes) {
        modified(Field.VOLUMES);
        this.volumes.add(volumes);
        return this;
    }

    public VolumeGroupInfo addVolumes(Collection<VolumeInfo> volumes) {
        modified(Field.VOLUMES);
        this.volumes.addAll(volumes);
        return this;
    }

    public VolumeGroupInfo removeVolumes(VolumeInfo volumes) {
        modified(Field.VOLUMES);
        this.volumes.remove(volumes);
        return this;
    }

    public VolumeGroupInfo clearVolumes() {
        modified(Field.VOLUMES);
        // Empties the existing set instance in place, which may be the set that a Builder handed
        // to the constructor.
        volumes.clear();
        return this;
    }

    /**
     * Replaces the reference: the passed set becomes the live collection without being copied, and
     * later changes the caller makes to it show up here.
     */
    public VolumeGroupInfo setVolumes(Set<VolumeInfo> volumes) {
        modified(this.volumes, volumes, Field.VOLUMES);
        this.volumes = volumes;
        return this;
    }

    /**
     * Same pattern as the volume mutators, reporting DEVICES.
     */
    public VolumeGroupInfo addDevices(DeviceInfo devices) {
        modified(Field.DEVICES);
        this.devices.add(devices);
        return this;
    }

    public VolumeGroupInfo addDevices(Collection<DeviceInfo> devices) {
        modified(Field.DEVICES);
        this.devices.addAll(devices);
        return this;
    }

    public VolumeGroupInfo removeDevices(DeviceInfo devices) {
        modified(Field.DEVICES);
        this.devices.remove(devices);
        return this;
    }

    public VolumeGroupInfo clearDevices() {
        modified(Field.DEVICES);
        devices.clear();
        return this;
    }

    public VolumeGroupInfo setDevices(Set<DeviceInfo> devices) {
        modified(this.devices, devices, Field.DEVICES);
        this.devices = devices;
        return this;
    }

    public VolumeGroupInfo setArchive(Boolean archive) {
        modified(this.archive, archive, Field.ARCHIVE);
        this.archive = archive;
        return this;
    }

    @Override
    public VolumeGroupInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Null is accepted, since the data storage is optional; getDataStorage then returns an empty
     * Optional.
     */
    public VolumeGroupInfo setDataStorage(DataStorageInfo dataStorage) {
        modified(this.dataStorage, dataStorage, Field.DATA_STORAGE);
        this.dataStorage = dataStorage;
        return this;
    }

    /**
     * Mutable, chainable collector of constructor arguments. Defaults let build() succeed once
     * name and id are set: empty sets, archive false and the creation time.
     */
    public static class Builder {
        private Long volumeGroupId;
        private String name;
        private String id;
        private Set<VolumeInfo> volumes = new HashSet<>();
        private Set<DeviceInfo> devices = new HashSet<>();
        private Boolean archive = false;
        /**
         * Taken when the Builder is created, not when build() runs; a builder created and built a
         * minute later stamps the earlier time unless lastModified is set.
         */
        private DateTime lastModified = DateTime.now();
        private DataStorageInfo dataStorage;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(VolumeGroupInfo original) {
            // Unwraps the Optional back to a nullable Long so build() passes the same null the
            // constructor accepts.
            volumeGroupId = original.getVolumeGroupId().orElse(null);
            name = original.name;
            id = original.id;
            addVolumes(original.getVolumes());
            addDevices(original.getDevices());
            archive = original.archive;
            lastModified = original.lastModified;
            dataStorage = original.getDataStorage().orElse(null);
        }

        public Builder volumeGroupId(Long volumeGroupId) {
            this.volumeGroupId = volumeGroupId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Builder collection methods change only the builder's own HashSet, never an entity's.
         */
        public Builder addVolumes(VolumeInfo volumes) {
            this.volumes.add(volumes);
            return this;
        }

        public Builder addVolumes(Collection<VolumeInfo> volumes) {
            this.volumes.addAll(volumes);
            return this;
        }

        public Builder removeVolumes(VolumeInfo volumes) {
            this.volumes.remove(volumes);
            return this;
        }

        public Builder clearVolumes() {
            volumes.clear();
            return this;
        }

        public Builder addDevices(DeviceInfo devices) {
            this.devices.add(devices);
            return this;
        }

        public Builder addDevices(Collection<DeviceInfo> devices) {
            this.devices.addAll(devices);
            return this;
        }

        public Builder removeDevices(DeviceInfo devices) {
            this.devices.remove(devices);
            return this;
        }

        public Builder clearDevices() {
            devices.clear();
            return this;
        }

        public Builder archive(Boolean archive) {
            this.archive = archive;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder dataStorage(DataStorageInfo dataStorage) {
            this.dataStorage = dataStorage;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public VolumeGroupInfo build() {
            // The same two sets go to every entity built from this builder, so calling build()
            // twice gives entities that share their volumes and devices.
            return new VolumeGroupInfo(volumeGroupId, name, id, volumes, devices, archive, lastModified, dataStorage);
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
        if (!(other instanceof VolumeGroupInfo)) {
            return false;
        }
        VolumeGroupInfo that = (VolumeGroupInfo) other;
        // Fields are compared in this order, and dataStorage is left out along with the
        // collections.
        return Objects.equal(volumeGroupId, that.volumeGroupId)
                && Objects.equal(name, that.name)
                && Objects.equal(id, that.id)
                && Objects.equal(archive, that.archive)
                && Objects.equal(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Uses exactly the five fields equals compares, so equal instances hash alike; changing
        // any of them changes the hash.
        return Objects.hashCode(volumeGroupId, name, id, archive, lastModified);
    }

    @Override
    public String toString() {
        // Prints only the scalar columns; with omitNullValues a not yet saved entity prints no
        // volumeGroupId.
        return MoreObjects.toStringHelper(VolumeGroupInfo.class)
                .add("volumeGroupId", volumeGroupId)
                .add("name", name)
                .add("id", id)
                .add("archive", archive)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(VolumeGroupInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<VolumeGroupInfo> identity() {
        return Field.VOLUME_GROUP_ID.isEqualTo(volumeGroupId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public VolumeGroupInfo shadow() {
        // Built through the protected constructor; dataStorage is the same referenced object, not
        // a copy.
        VolumeGroupInfo shadow = new VolumeGroupInfo();
        shadow.volumeGroupId = volumeGroupId;
        shadow.name = name;
        shadow.id = id;
        shadow.archive = archive;
        shadow.lastModified = lastModified;
        shadow.dataStorage = dataStorage;
        return shadow;
    }

    @Override
    public VolumeGroupInfo merge(EntityBase that) {
        // Throws IllegalArgumentException for any other entity type, and also for null, since
        // instanceof is false for null.
        Preconditions.checkArgument(that instanceof VolumeGroupInfo);
        return merge((VolumeGroupInfo) that);
    }

    public VolumeGroupInfo merge(VolumeGroupInfo that) {
        // allOf also contains VOLUME_GROUP_ID, VOLUMES and DEVICES, but the overload below ignores
        // them, so in effect this copies the five remaining fields.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public VolumeGroupInfo merge(VolumeGroupInfo that, Set<Field> fieldsToMerge) {
        // Each listed field goes through its setter, so modified sees both values even when they
        // are equal.
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.ARCHIVE)) {
            setArchive(that.archive);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            setLastModified(that.lastModified);
        }
        if (fieldsToMerge.contains(Field.DATA_STORAGE)) {
            setDataStorage(that.dataStorage);
        }
        return this;
    }
}
