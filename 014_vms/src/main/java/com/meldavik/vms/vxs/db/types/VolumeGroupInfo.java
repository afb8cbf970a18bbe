package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "volume_group")
public class VolumeGroupInfo extends EntityWithId {

    /**
     * Column metadata for building typed queries against this entity; each constant pairs a
     * property name with its Java type, an optional flag and the getter that reads it.
     */
    public static enum Field implements DbField<VolumeGroupInfo> {
        VOLUME_GROUP_ID("volumeGroupId", Long.class, true, VolumeGroupInfo::getVolumeGroupId),
        NAME("name", String.class, false, VolumeGroupInfo::getName),
        ID("id", String.class, false, VolumeGroupInfo::getId),
        /**
         * Declared as raw Set.class because a class literal cannot carry the element type.
         */
        VOLUMES("volumes", Set.class, false, VolumeGroupInfo::getVolumes),
        DEVICES("devices", Set.class, false, VolumeGroupInfo::getDevices),
        ARCHIVE("archive", Boolean.class, false, VolumeGroupInfo::isArchive),
        LAST_MODIFIED("lastModified", DateTime.class, false, VolumeGroupInfo::getLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<VolumeGroupInfo,Object> accessor;
        private final boolean optional;

        private Field(String name, Class<?> type, boolean optional, Function<VolumeGroupInfo,Object> getter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = getter;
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
        public Class<VolumeGroupInfo> getEntityClass() {
            return VolumeGroupInfo.class;
        }

        public Function<VolumeGroupInfo, Object> getAccessor() {
            return accessor;
        }
    }

    @Id
    @SequenceGenerator(name = "volume_group_volume_group_id_seq", sequenceName = "volume_group_volume_group_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "volume_group_volume_group_id_seq")
    @Column(name = "volume_group_id")
    private Long volumeGroupId;

    private String name;

    private String id;

    /**
     * Eager fetch loads every volume whenever a group is loaded, so the set is never a lazy proxy
     * after the session closes.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "volume_group_id")
    private Set<VolumeInfo> volumes;

    /**
     * The join column lives on the device table as record_volume_group_id, so the group's devices
     * are the cameras recording into it.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "record_volume_group_id")
    private Set<CameraDeviceInfo> devices;

    private Boolean archive;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * No-argument constructor for the persistence provider only; it leaves the sets null, so the
     * add, remove and clear methods throw until the provider fills them.
     */
    protected VolumeGroupInfo() {
    }

    /**
     * Every field except volumeGroupId must be non-null, else a NullPointerException names the
     * field; a null id marks a row not yet inserted.
     */
    public VolumeGroupInfo(Long volumeGroupId, String name, String id, Set<VolumeInfo> volumes, Set<CameraDeviceInfo> devices, Boolean archive, DateTime lastModified) {
        this.volumeGroupId = volumeGroupId;
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        // The given sets are stored as they are, not copied, so later changes by the caller show
        // up in this entity.
        this.volumes = Preconditions.checkNotNull(volumes, "volumes (Set<VolumeInfo>) is a required field");
        this.devices = Preconditions.checkNotNull(devices, "devices (Set<CameraDeviceInfo>) is a required field");
        this.archive = Preconditions.checkNotNull(archive, "archive (Boolean) is a required field");
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    }

    /**
     * Empty until the sequence assigns an id on insert.
     */
    public Optional<Long> getVolumeGroupId() {
        return Optional.ofNullable(volumeGroupId);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * Read-only view over the live set; changes go through addVolumes, removeVolumes and
     * clearVolumes, and the view reflects them.
     */
    public Set<VolumeInfo> getVolumes() {
        return Collections.unmodifiableSet(volumes);
    }

    public Set<CameraDeviceInfo> getDevices() {
        return Collections.unmodifiableSet(devices);
    }

    public Boolean isArchive() {
        return archive;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * The setters skip the constructor's null checks, so a null can still reach a required field
     * this way.
     */
    public VolumeGroupInfo setVolumeGroupId(Long volumeGroupId) {
        this.volumeGroupId = volumeGroupId;
        return this;
    }
    public VolumeGroupInfo setName(String name) {
        this.name = name;
        return this;
    }
    public VolumeGroupInfo setId(String id) {
        this.id = id;
        return this;
    }
    public VolumeGroupInfo addVolumes(VolumeInfo volumes) {
        this.volumes.add(volumes);
        return this;
    }
    public VolumeGroupInfo addVolumes(Collection<VolumeInfo> volumes) {
        this.volumes.addAll(volumes);
        return this;
    }
    public VolumeGroupInfo removeVolumes(VolumeInfo volumes) {
        this.volumes.remove(volumes);
        return this;
    }
    public VolumeGroupInfo clearVolumes() {
        this.volumes.clear();
        return this;
    }
    public VolumeGroupInfo addDevices(CameraDeviceInfo devices) {
        this.devices.add(devices);
        return this;
    }
    public VolumeGroupInfo addDevices(Collection<CameraDeviceInfo> devices) {
        this.devices.addAll(devices);
        return this;
    }
    public VolumeGroupInfo removeDevices(CameraDeviceInfo devices) {
        this.devices.remove(devices);
        return this;
    }
    public VolumeGroupInfo clearDevices() {
        this.devices.clear();
        return this;
    }
    public VolumeGroupInfo setArchive(Boolean archive) {
        this.archive = archive;
        return this;
    }
    public VolumeGroupInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {

        private Long volumeGroupId;
        private String name;
        private String id;
        /**
         * Starts empty and archive starts false, so build succeeds with only name and id set;
         * lastModified takes the time the builder is created, not the time of build.
         */
        private Set<VolumeInfo> volumes = new HashSet<>();
        private Set<CameraDeviceInfo> devices = new HashSet<>();
        private Boolean archive = false;
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Copies the original's members into the builder's own sets, so editing the builder leaves
         * the original's sets untouched.
         */
        public Builder(VolumeGroupInfo original) {
            this.volumeGroupId = original.getVolumeGroupId().orElse(null);
            this.name = original.getName();
            this.id = original.getId();
            addVolumes(original.getVolumes());
            addDevices(original.getDevices());
            this.archive = original.isArchive();
            this.lastModified = original.getLastModified();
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
            this.volumes.clear();
            return this;
        }
        public Builder addDevices(CameraDeviceInfo devices) {
            this.devices.add(devices);
            return this;
        }
        public Builder addDevices(Collection<CameraDeviceInfo> devices) {
            this.devices.addAll(devices);
            return this;
        }
        public Builder removeDevices(CameraDeviceInfo devices) {
            this.devices.remove(devices);
            return this;
        }
        public Builder clearDevices() {
            this.devices.clear();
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

        public VolumeGroupInfo build() {
            // Throws NullPointerException if name or id was never set, or if a null was passed to
            // archive or lastModified.
            return new VolumeGroupInfo(volumeGroupId, name, id, volumes, devices, archive, lastModified);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VolumeGroupInfo)) {
            return false;
        }
        VolumeGroupInfo that = (VolumeGroupInfo) other;
        // Compares every field, including the id and both sets, so two rows that differ only in
        // lastModified are unequal.
        return Objects.equal(this.volumeGroupId, that.volumeGroupId) &&
               Objects.equal(this.name, that.name) &&
               Objects.equal(this.id, that.id) &&
               Objects.equal(this.volumes, that.volumes) &&
               Objects.equal(this.devices, that.devices) &&
               Objects.equal(this.archive, that.archive) &&
               Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Hashes the mutable sets and fields, so changing the entity while it sits in a HashSet or
        // HashMap key loses it there.
        return Objects.hashCode(volumeGroupId, name, id, volumes, devices, archive, lastModified);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(VolumeGroupInfo.class)
                .add("volumeGroupId", volumeGroupId)
                .add("name", name)
                .add("id", id)
                .add("volumes", volumes)
                .add("devices", devices)
                .add("archive", archive)
                .add("lastModified", lastModified)
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(VolumeGroupInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identifies the row by its database id; before insert volumeGroupId is null and the test is
     * against null.
     */
    @Override
    public Operation<VolumeGroupInfo> identity() {
        return Field.VOLUME_GROUP_ID.isEqualTo(volumeGroupId);
    }
}
