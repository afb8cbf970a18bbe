/*
 * Maps a camera row of the device_camera table to an entity that adds a driver id, a driver device
 * id, an edge-storage flag, a recording volume group, device assignments and data sources to the
 * inherited device fields. Instances come either from the persistence provider through the
 * protected constructor or from Builder. Builder's build() passes every field to the all-args
 * constructor, which hands the base fields to DeviceInfo and checks the required camera fields.
 * Field describes each camera-specific property by name, type, optional flag and getter reference.
 * copyBuilder() and builder(copy) turn an entity back into a builder so an edited copy can be
 * built.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.UUIDConverter;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Ip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "device_camera")
public class CameraDeviceInfo extends DeviceInfo {

    /**
     * Only the camera's own properties are listed, and the names are the Java property names
     * (driverDeviceId, edgeEnabled), not the columns ddid or has_edge_storage. The optional flags
     * match the constructor, which lets only DDID and RECORD_VOLUME_GROUP be null. For those two
     * the accessor yields an Optional, not the raw value, and DEVICE_ASSIGNMENTS yields an
     * unmodifiable view.
     */
    public enum Field implements DbField<CameraDeviceInfo> {
        DRIVER("driver", UUID.class, false, CameraDeviceInfo::getDriver),
        DDID("driverDeviceId", String.class, true, CameraDeviceInfo::getDriverDeviceId),
        HAS_EDGE_STORAGE("edgeEnabled", Boolean.class, false, CameraDeviceInfo::isEdgeEnabled),
        RECORD_VOLUME_GROUP("recordVolumeGroup", VolumeGroupInfo.class, true, CameraDeviceInfo::getRecordVolumeGroup),
        DEVICE_ASSIGNMENTS("deviceAssignments", List.class, false, CameraDeviceInfo::getDeviceAssignments),
        DATA_SOURCES("dataSources", Set.class, false, CameraDeviceInfo::getDataSources),
        ;

        private final String name;
        private final Class<?> type;
        private final Function<CameraDeviceInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<CameraDeviceInfo, Object> accessor) {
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
        public Class<CameraDeviceInfo> getEntityClass() {
            return CameraDeviceInfo.class;
        }

        public Function<CameraDeviceInfo, Object> getAccessor() {
            return accessor;
        }
    }

    // JPA Constructor
    protected CameraDeviceInfo() { }

    // All-args Constructor
    public CameraDeviceInfo(Long deviceId,
                    String id,
                    Ip ip,
                    String name,
                    Boolean commissioned,
                    Boolean deleted,
                    DeviceTypeEnum type,
                    String serial,
                    DeviceStateEnum state,
                    Set<DeviceStatusEnum> status,
                    String model,
                    String vendor,
                    String version,
                    Boolean meldavikHardware,
                    DateTime lastModified,
                    CredentialInfo credential,
                    List<TagInfo> tags,
                    UUID driver,
                    String driverDeviceId,
                    Boolean edgeEnabled,
                    VolumeGroupInfo recordVolumeGroup,
                    List<DeviceAssignmentInfo> deviceAssignments,
                    Set<DataSourceInfo> dataSources) {
        // The base device fields go to DeviceInfo first. The checks below then cover only the
        // camera fields, and driverDeviceId and recordVolumeGroup may stay null.
        super(
                deviceId,
                id,
                ip,
                name,
                commissioned,
                deleted,
                type,
                serial,
                state,
                status,
                model,
                vendor,
                version,
                meldavikHardware,
                lastModified,
                credential,
                tags
        );
        Preconditions.checkNotNull(driver, "driver (UUID) is a required field");
        this.driver = driver;
        this.driverDeviceId = driverDeviceId;
        Preconditions.checkNotNull(edgeEnabled, "edgeEnabled (Boolean) is a required field");
        this.edgeEnabled = edgeEnabled;
        this.recordVolumeGroup = recordVolumeGroup;
        // Collections are stored as passed, not copied: a Builder's list and set become the
        // entity's own, so later changes made through either one show in both.
        Preconditions.checkNotNull(deviceAssignments, "deviceAssignments (List<DeviceAssignmentInfo>) is a required field");
        this.deviceAssignments = deviceAssignments;
        Preconditions.checkNotNull(dataSources, "dataSources (Set<DataSourceInfo>) is a required field");
        this.dataSources = dataSources;
    }

    @Convert(converter = UUIDConverter.class)
    private UUID driver;
    @Column(name = "ddid")
    private String driverDeviceId;
    @Column(name = "has_edge_storage")
    private Boolean edgeEnabled;
    /**
     * The group is loaded lazily. equals, hashCode and toString leave it out, so none of them
     * triggers that load.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "record_volume_group_id")
    private VolumeGroupInfo recordVolumeGroup;
    /**
     * This is the inverse side, keyed by the assignment's camera field. Under JPA the link is
     * written from DeviceAssignmentInfo, so adding an assignment to this list alone does not store
     * it.
     */
    @OneToMany(mappedBy = "camera", fetch = FetchType.LAZY)
    private List<DeviceAssignmentInfo> deviceAssignments;
    /**
     * Each data source is persisted, merged and removed along with the camera. A source dropped
     * from this set is deleted as an orphan at flush. The owning side is the source's parent
     * field.
     */
    @OneToMany(
            cascade = CascadeType.ALL,
            orphanRemoval = true,
            fetch = FetchType.LAZY,
            mappedBy = "parent"
    )
    private Set<DataSourceInfo> dataSources;

    public UUID getDriver() {
        return this.driver;
    }

    public Optional<String> getDriverDeviceId() {
        return Optional.ofNullable(this.driverDeviceId);
    }

    public Boolean isEdgeEnabled() {
        return this.edgeEnabled;
    }

    public Optional<VolumeGroupInfo> getRecordVolumeGroup() {
        return Optional.ofNullable(this.recordVolumeGroup);
    }

    /**
     * Returns a read-only view over the live list, so it reflects later adds. Changes must go
     * through addDeviceAssignments, removeDeviceAssignments or clearDeviceAssignments.
     */
    public List<DeviceAssignmentInfo> getDeviceAssignments() {
        return Collections.unmodifiableList(this.deviceAssignments);
    }

    /**
     * Returns the live set itself, so callers can add in place. Removing a source here makes it an
     * orphan that is deleted at flush.
     */
    public Set<DataSourceInfo> getDataSources() {
        return this.dataSources;
    }

    /**
     * Setters skip the constructor's null checks, so setDriver(null) or setEdgeEnabled(null) is
     * accepted.
     */
    public CameraDeviceInfo setDriver(UUID driver) {
        this.driver = driver;
        return this;
    }

    public CameraDeviceInfo setDriverDeviceId(String driverDeviceId) {
        this.driverDeviceId = driverDeviceId;
        return this;
    }

    public CameraDeviceInfo setEdgeEnabled(Boolean edgeEnabled) {
        this.edgeEnabled = edgeEnabled;
        return this;
    }

    public CameraDeviceInfo setRecordVolumeGroup(VolumeGroupInfo recordVolumeGroup) {
        this.recordVolumeGroup = recordVolumeGroup;
        return this;
    }

    /**
     * Duplicates are kept because the store is a List. removeDeviceAssignments drops only the
     * first equal element; for example, with [a, b, a], removing a leaves [b, a].
     */
    public CameraDeviceInfo addDeviceAssignments(DeviceAssignmentInfo deviceAssignments) {
        this.deviceAssignments.add(deviceAssignments);
        return this;
    }

    public CameraDeviceInfo addDeviceAssignments(Collection<DeviceAssignmentInfo> deviceAssignments) {
        this.deviceAssignments.addAll(deviceAssignments);
        return this;
    }

    public CameraDeviceInfo removeDeviceAssignments(DeviceAssignmentInfo deviceAssignments) {
        this.deviceAssignments.remove(deviceAssignments);
        return this;
    }

    public CameraDeviceInfo clearDeviceAssignments() {
        this.deviceAssignments.clear();
        return this;
    }

    /**
     * Replaces the set reference, not its contents.
     */
    public CameraDeviceInfo setDataSources(Set<DataSourceInfo> dataSources) {
        this.dataSources = dataSources;
        return this;
    }

    /**
     * Overrides every base setter only to narrow the return type to this Builder. A chain such as
     * builder().name(n).driver(d) can then still reach the camera setters. The fields these
     * overrides write are inherited from DeviceInfo.Builder.
     */
    public static class Builder extends DeviceInfo.Builder {

        private UUID driver;
        private String driverDeviceId;
        /**
         * Edge storage defaults to off and the collections start empty. driver has no default, so
         * build() throws NullPointerException until driver(...) is called.
         */
        private Boolean edgeEnabled = false;
        private VolumeGroupInfo recordVolumeGroup;
        private List<DeviceAssignmentInfo> deviceAssignments = new ArrayList<>();
        /**
         * Mutable empty set, so sources can be added in place to the built camera's set.
         */
        private Set<DataSourceInfo> dataSources = new HashSet<>();

        // Build an empty Builder
        public Builder() { }

        // Build a builder from an instance, unwrapping Optionals with orElse(null)
        public Builder(CameraDeviceInfo original) {
            // The base builder copies the inherited device fields. This class's field initializers
            // run after super(...) returns, so deviceAssignments is already a fresh empty
            // ArrayList when the lines below run.
            super(original);
            this.driver = original.getDriver();
            this.driverDeviceId = original.getDriverDeviceId().orElse(null);
            this.edgeEnabled = original.isEdgeEnabled();
            this.recordVolumeGroup = original.getRecordVolumeGroup().orElse(null);
            // Copies the elements into the builder's own list, so editing the builder leaves the
            // original's assignments untouched. For example, a camera with two assignments gives a
            // new ArrayList of size two.
            this.addDeviceAssignments(original.getDeviceAssignments());
            // Unlike the assignments, the set is not copied: the built copy and the original hold
            // the same set instance.
            this.dataSources = original.getDataSources();
        }

        @Override
        public Builder deviceId(Long deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        @Override
        public Builder ip(Ip ip) {
            this.ip = ip;
            return this;
        }

        @Override
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder commissioned(Boolean commissioned) {
            this.commissioned = commissioned;
            return this;
        }

        @Override
        public Builder deleted(Boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        @Override
        public Builder type(DeviceTypeEnum type) {
            this.type = type;
            return this;
        }

        @Override
        public Builder serial(String serial) {
            this.serial = serial;
            return this;
        }

        @Override
        public Builder state(DeviceStateEnum state) {
            this.state = state;
            return this;
        }

        /**
         * status and tags belong to the base builder. These add, remove and clear calls change
         * them in place.
         */
        @Override
        public Builder addStatus(DeviceStatusEnum status) {
            this.status.add(status);
            return this;
        }

        @Override
        public Builder addStatus(Collection<DeviceStatusEnum> status) {
            this.status.addAll(status);
            return this;
        }

        @Override
        public Builder removeStatus(DeviceStatusEnum status) {
            this.status.remove(status);
            return this;
        }

        @Override
        public Builder clearStatus() {
            this.status.clear();
            return this;
        }

        @Override
        public Builder model(String model) {
            this.model = model;
            return this;
        }

        @Override
        public Builder vendor(String vendor) {
            this.vendor = vendor;
            return this;
        }

        @Override
        public Builder version(String version) {
            this.version = version;
            return this;
        }

        @Override
        public Builder meldavikHardware(Boolean meldavikHardware) {
            this.meldavikHardware = meldavikHardware;
            return this;
        }

        @Override
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        @Override
        public Builder credential(CredentialInfo credential) {
            this.credential = credential;
            return this;
        }

        @Override
        public Builder addTags(TagInfo tags) {
            this.tags.add(tags);
            return this;
        }

        @Override
        public Builder addTags(Collection<TagInfo> tags) {
            this.tags.addAll(tags);
            return this;
        }

        @Override
        public Builder removeTags(TagInfo tags) {
            this.tags.remove(tags);
            return this;
        }

        @Override
        public Builder clearTags() {
            this.tags.clear();
            return this;
        }

        public Builder driver(UUID driver) {
            this.driver = driver;
            return this;
        }

        public Builder driverDeviceId(String driverDeviceId) {
            this.driverDeviceId = driverDeviceId;
            return this;
        }

        public Builder edgeEnabled(Boolean edgeEnabled) {
            this.edgeEnabled = edgeEnabled;
            return this;
        }

        public Builder recordVolumeGroup(VolumeGroupInfo recordVolumeGroup) {
            this.recordVolumeGroup = recordVolumeGroup;
            return this;
        }

        public Builder addDeviceAssignments(DeviceAssignmentInfo deviceAssignments) {
            this.deviceAssignments.add(deviceAssignments);
            return this;
        }

        public Builder addDeviceAssignments(Collection<DeviceAssignmentInfo> deviceAssignments) {
            this.deviceAssignments.addAll(deviceAssignments);
            return this;
        }

        public Builder removeDeviceAssignments(DeviceAssignmentInfo deviceAssignments) {
            this.deviceAssignments.remove(deviceAssignments);
            return this;
        }

        public Builder clearDeviceAssignments() {
            this.deviceAssignments.clear();
            return this;
        }

        public Builder dataSources(Set<DataSourceInfo> dataSources) {
            this.dataSources = dataSources;
            return this;
        }

        @Override
        public CameraDeviceInfo build() {
            // Passes the builder's own collections, so two builds from one builder share the same
            // lists and set.
            return new CameraDeviceInfo(deviceId,
                id,
                ip,
                name,
                commissioned,
                deleted,
                type,
                serial,
                state,
                status,
                model,
                vendor,
                version,
                meldavikHardware,
                lastModified,
                credential,
                tags,
                driver,
                driverDeviceId,
                edgeEnabled,
                recordVolumeGroup,
                deviceAssignments,
                dataSources
            );
        }
    }

    // Get a builder from an instance
    @Override
    public Builder copyBuilder() {
        // Equivalent to builder(this). The return type narrows the base copyBuilder() to this
        // Builder.
        return new Builder(this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CameraDeviceInfo)) {
            return false;
        }
        CameraDeviceInfo that = (CameraDeviceInfo) other;
        // Compares the base fields plus the three scalar camera columns. Volume group, assignments
        // and data sources are left out, so comparing never loads the lazy relations.
        return super.equals(that)
                && Objects.equal(this.driver, that.driver)
                && Objects.equal(this.driverDeviceId, that.driverDeviceId)
                && Objects.equal(this.edgeEnabled, that.edgeEnabled)
                ;

    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal cameras get equal hashes.
        return Objects.hashCode(super.hashCode(), driver, driverDeviceId, edgeEnabled);
    }

    @Override
    public String toString() {
        // omitNullValues drops an unset driverDeviceId. The inherited fields appear nested under
        // "super".
        return MoreObjects.toStringHelper(CameraDeviceInfo.class)
                .add("driver", driver)
                .add("driverDeviceId", driverDeviceId)
                .add("edgeEnabled", edgeEnabled)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Static form of copyBuilder().
     */
    public static Builder builder(CameraDeviceInfo copy) {
        return new Builder(copy);
    }
}
