/*
 * Maps a row of the device_assignment table to an object that pairs one camera device with one
 * recorder device, along with when the pairing began and when it last changed. Instances come from
 * JPA loading, from the checking constructor, or from the Builder. The Builder fills both
 * timestamps with the current time unless told otherwise and passes everything to that constructor
 * at build time. The nested Field enum exposes each persisted property with its type, optional
 * flag and getter, and identity() uses the key descriptor from it to form an operation on this
 * row's key.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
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

import org.joda.time.DateTime;

@Entity
@Table(name = "device_assignment")
public class DeviceAssignmentInfo extends EntityWithId {

    /**
     * The numeric surrogate key. An allocationSize of 1 means each insert draws exactly one
     * sequence value instead of reserving a block. It stays null until assigned, which is why it
     * alone is treated as optional.
     */
    @Id
    @SequenceGenerator(
            name = "device_assignment_device_assignment_id_seq",
            sequenceName = "device_assignment_device_assignment_id_seq",
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "device_assignment_device_assignment_id_seq")
    @Column(name = "device_assignment_id")
    private Long deviceAssignmentId;

    /**
     * Text identifier returned through the inherited getId(); it is a separate field from the
     * numeric key above.
     */
    private String id;
    /**
     * Both device links are eager many-to-one joins, so loading an assignment also loads its
     * camera and recorder, and many assignments may point at the same device.
     */
    @JoinColumn(name = "camera_device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private CameraDeviceInfo camera;
    @JoinColumn(name = "recorder_device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private RecorderDeviceInfo recorder;
    @Convert(converter = DateTimeConverter.class)
    private DateTime since;
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Describes each persisted property for generic query code: its name string, its Java type,
     * whether its value may be absent, and a function that reads it from an entity. Only
     * DEVICE_ASSIGNMENT_ID is marked optional, matching the constructor, which checks every other
     * argument for null.
     */
    public enum Field implements DbField<DeviceAssignmentInfo> {

        /**
         * Its accessor returns the Optional from getDeviceAssignmentId rather than a bare Long, so
         * code reading it through getAccessor receives an Optional.
         */
        DEVICE_ASSIGNMENT_ID("deviceAssignmentId", Long.class,
                true, DeviceAssignmentInfo::getDeviceAssignmentId),

        ID("id", String.class,
                false, DeviceAssignmentInfo::getId),

        CAMERA("camera", CameraDeviceInfo.class,
                false, DeviceAssignmentInfo::getCamera),

        RECORDER("recorder", RecorderDeviceInfo.class,
                false, DeviceAssignmentInfo::getRecorder),

        SINCE("since", DateTime.class,
                false, DeviceAssignmentInfo::getSince),

        LAST_MODIFIED("lastModified", DateTime.class,
                false, DeviceAssignmentInfo::getLastModified),

        ;

        private final String name;
        private final Class<?> type;
        private final Function<DeviceAssignmentInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type,
              boolean optional, Function<DeviceAssignmentInfo, Object> accessor) {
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
        public Class<DeviceAssignmentInfo> getEntityClass() {
            return DeviceAssignmentInfo.class;
        }

        public Function<DeviceAssignmentInfo, Object> getAccessor() {
            return accessor;
        }

    }
    
    /**
     * No-argument constructor for JPA to create instances before filling their fields; it skips
     * every null check.
     */
    protected DeviceAssignmentInfo() {}

    /**
     * Leaves deviceAssignmentId nullable for unsaved rows. It throws NullPointerException for a
     * null id, camera, recorder, since or lastModified, checked in that order, so the first null
     * argument decides the message.
     */
    public DeviceAssignmentInfo(Long deviceAssignmentId, String id, CameraDeviceInfo camera, RecorderDeviceInfo recorder, DateTime since, DateTime lastModified) {
        this.deviceAssignmentId = deviceAssignmentId;
        
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        
        Preconditions.checkNotNull(camera, "camera (CameraDeviceInfo) is a required field");
        this.camera = camera;
        
        Preconditions.checkNotNull(recorder, "recorder (RecorderDeviceInfo) is a required field");
        this.recorder = recorder;
        
        Preconditions.checkNotNull(since, "since (DateTime) is a required field");
        this.since = since;
        
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    public Optional<Long> getDeviceAssignmentId() {
        return Optional.ofNullable(deviceAssignmentId);
    }

    @Override
    public String getId() {
        return id;
    }

    
    public CameraDeviceInfo getCamera() {
        return camera;
    }

    
    public RecorderDeviceInfo getRecorder() {
        return recorder;
    }

    
    public DateTime getSince() {
        return since;
    }

    
    public DateTime getLastModified() {
        return lastModified;
    }

    
    /**
     * Setters chain by returning this and, unlike the constructor, accept null without checking.
     */
    public DeviceAssignmentInfo setDeviceAssignmentId(Long deviceAssignmentId) {
        this.deviceAssignmentId = deviceAssignmentId;
        return this;
    }
    
    public DeviceAssignmentInfo setId(String id) {
        this.id = id;
        return this;
    }
    
    public DeviceAssignmentInfo setCamera(CameraDeviceInfo camera) {
        this.camera = camera;
        return this;
    }
    
    public DeviceAssignmentInfo setRecorder(RecorderDeviceInfo recorder) {
        this.recorder = recorder;
        return this;
    }
    
    public DeviceAssignmentInfo setSince(DateTime since) {
        this.since = since;
        return this;
    }
    
    public DeviceAssignmentInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }
    
    /**
     * Collects values and then calls the checking constructor, so a Builder that is missing id,
     * camera or recorder fails only when build() is called.
     */
    public static class Builder {
        private Long deviceAssignmentId;
        private String id;
        private CameraDeviceInfo camera;
        private RecorderDeviceInfo recorder;
        /**
         * Both timestamps default to the moment the Builder is created; the two now() calls are
         * separate, so the two values can differ slightly.
         */
        private DateTime since = DateTime.now();
        private DateTime lastModified = DateTime.now();
        
        public Builder() { }
        
        public Builder(DeviceAssignmentInfo original) {
            // Unwraps the Optional key back to null for an unsaved original, so a copy built from
            // it also stays unsaved.
            deviceAssignmentId = original.getDeviceAssignmentId().orElse(null);
            id = original.getId();
            camera = original.getCamera();
            recorder = original.getRecorder();
            since = original.getSince();
            lastModified = original.getLastModified();
        }
        
        public Builder deviceAssignmentId(Long deviceAssignmentId) {
            this.deviceAssignmentId = deviceAssignmentId;
            return this;
        }
        
        public Builder id(String id) {
            this.id = id;
            return this;
        }
        
        public Builder camera(CameraDeviceInfo camera) {
            this.camera = camera;
            return this;
        }
        
        public Builder recorder(RecorderDeviceInfo recorder) {
            this.recorder = recorder;
            return this;
        }
        
        public Builder since(DateTime since) {
            this.since = since;
            return this;
        }
        
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }
        
        public DeviceAssignmentInfo build() {
            return new DeviceAssignmentInfo(deviceAssignmentId, id, camera, recorder, since, lastModified);
        }
    }
    
    /**
     * Compares the key, id and both timestamps but not camera or recorder, so two assignments that
     * differ only in their devices are equal. The instanceof check also lets subclass instances
     * match.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof DeviceAssignmentInfo)) { return false; }
        
        DeviceAssignmentInfo that = (DeviceAssignmentInfo) other;
        return Objects.equal(this.deviceAssignmentId, that.deviceAssignmentId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.since, that.since) &&
                Objects.equal(this.lastModified, that.lastModified);
    }
    
    /**
     * Hashes the same four fields that equals compares, so equal objects always get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(deviceAssignmentId, id, since, lastModified);
    }
    
    @Override
    public String toString() {
        // omitNullValues drops unset entries, so an unsaved assignment prints without
        // deviceAssignmentId.
        return MoreObjects.toStringHelper(DeviceAssignmentInfo.class)
                .add("deviceAssignmentId", deviceAssignmentId)
                .add("id", id)
                .add("camera", camera)
                .add("recorder", recorder)
                .add("since", since)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Starts a Builder preloaded with every field of copy, for edits that keep the remaining
     * values.
     */
    public static Builder builder(DeviceAssignmentInfo copy) {
        return new Builder(copy);
    }

    /**
     * Returns the operation that Field.DEVICE_ASSIGNMENT_ID.isEqualTo builds from this entity's
     * numeric key, so identity rests on that key alone and not on id. The raw cast lets the result
     * be returned as Operation<DeviceAssignmentInfo>.
     */
    @Override
    public Operation<DeviceAssignmentInfo> identity() {
        return (Operation) Field.DEVICE_ASSIGNMENT_ID.isEqualTo(deviceAssignmentId);
    }
}
