/*
 * Stores recorder-specific device settings in the device_recorder table, on top of the common
 * device data held by DeviceInfo, and gives them a fluent Builder, a DbField enum and value
 * semantics. Instances are normally made through builder() or copyBuilder(). The Builder keeps
 * base fields in the inherited DeviceInfo.Builder state and recorder fields in its own fields,
 * which start from defaults. build() hands all of them to the public constructor, which rejects
 * any null recorder field. The Field enum exposes each recorder property with its type and a
 * getter reference, and equals, hashCode and toString each combine the DeviceInfo result with the
 * eight recorder fields.
 */
package com.meldavik.vms.vxs.db.types;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Boolean.FALSE;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Ip;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.serenity.types.XCastEnum;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "device_recorder")
public class RecorderDeviceInfo extends DeviceInfo {

    /**
     * Mapped to column system_id, while the Field enum refers to it by the Java name systemId.
     */
    @Column(name = "system_id")
    private String systemId;

    /**
     * Required by the constructor; a Builder that never sets it passes 0.
     */
    @Column(name = "retention_limit")
    private Integer retentionLimit;

    /**
     * Stored by constant name rather than ordinal, so renaming an XCastEnum constant no longer
     * matches rows already stored, while reordering constants does not matter.
     */
    @Enumerated(EnumType.STRING)
    private XCastEnum xcast;

    /**
     * Also stored by constant name, in column video_stream_source; the Builder default is PRIMARY.
     */
    @Column(name = "video_stream_source")
    @Enumerated(EnumType.STRING)
    private StreamSourceEnum videoStreamSource;

    private Boolean local;

    @Column(name = "failover_enabled")
    private Boolean failoverEnabled;

    private Boolean monitored;

    @Column(name = "manual_recording_timeout")
    private Integer manualRecordingTimeout;

    // Required by JPA
    @SuppressWarnings("unused")
    protected RecorderDeviceInfo() {}

    /**
     * Validating constructor used by Builder.build(). Base fields go to DeviceInfo first, as Java
     * requires, and then each recorder field is checked and stored in turn. The first null found
     * throws NullPointerException naming that field, and no object is returned. For example, a
     * Builder left with all its defaults but no systemId fails at the systemId check.
     */
    public RecorderDeviceInfo(Long deviceId, String id, Ip ip, String name, Boolean commissioned, Boolean deleted,
            DeviceTypeEnum type, String serial, DeviceStateEnum state, Set<DeviceStatusEnum> status, String model,
            String vendor, String version, Boolean meldavikHardware, DateTime lastModified, CredentialInfo credential,
            List<TagInfo> tags, String systemId, Integer retentionLimit, XCastEnum xcast,
            StreamSourceEnum videoStreamSource, Boolean local, Boolean failoverEnabled, Boolean monitored,
            Integer manualRecordingTimeout) {
        super(deviceId, id, ip, name, commissioned, deleted, type, serial, state, status, model, vendor, version,
                meldavikHardware, lastModified, credential, tags);
        checkNotNull(systemId, "systemId (String) is a required field");
        this.systemId = systemId;
        checkNotNull(retentionLimit, "retentionLimit (Integer) is a required field");
        this.retentionLimit = retentionLimit;
        checkNotNull(xcast, "xcast (XCastEnum) is a required field");
        this.xcast = xcast;
        checkNotNull(videoStreamSource, "videoStreamSource (StreamSourceEnum) is a required field");
        this.videoStreamSource = videoStreamSource;
        checkNotNull(local, "local (Boolean) is a required field");
        this.local = local;
        checkNotNull(failoverEnabled, "failoverEnabled (Boolean) is a required field");
        this.failoverEnabled = failoverEnabled;
        checkNotNull(monitored, "monitored (Boolean) is a required field");
        this.monitored = monitored;
        checkNotNull(manualRecordingTimeout, "manualRecordingTimeout (Integer) is a required field");
        this.manualRecordingTimeout = manualRecordingTimeout;
    }

    public String getSystemId() {
        return systemId;
    }

    public Integer getRetentionLimit() {
        return retentionLimit;
    }

    public XCastEnum getXcast() {
        return xcast;
    }

    public StreamSourceEnum getVideoStreamSource() {
        return videoStreamSource;
    }

    /**
     * Returns the Boolean wrapper, so it is null after setLocal(null), and unboxing it in a
     * condition would then throw NullPointerException; the same holds for isFailoverEnabled and
     * isMonitored.
     */
    public Boolean isLocal() {
        return local;
    }

    public Boolean isFailoverEnabled() {
        return failoverEnabled;
    }

    public Boolean isMonitored() {
        return monitored;
    }

    public Integer getManualRecordingTimeout() {
        return manualRecordingTimeout;
    }

    /**
     * Setters return this for chaining and, unlike the constructor, store null without a check, so
     * the non-null rule holds only for objects built through the constructor and not changed
     * since.
     */
    public RecorderDeviceInfo setSystemId(String systemId) {
        this.systemId = systemId;
        return this;
    }

    public RecorderDeviceInfo setRetentionLimit(Integer retentionLimit) {
        this.retentionLimit = retentionLimit;
        return this;
    }

    public RecorderDeviceInfo setXcast(XCastEnum xcast) {
        this.xcast = xcast;
        return this;
    }

    public RecorderDeviceInfo setVideoStreamSource(StreamSourceEnum videoStreamSource) {
        this.videoStreamSource = videoStreamSource;
        return this;
    }

    public RecorderDeviceInfo setLocal(Boolean local) {
        this.local = local;
        return this;
    }

    public RecorderDeviceInfo setFailoverEnabled(Boolean failoverEnabled) {
        this.failoverEnabled = failoverEnabled;
        return this;
    }

    public RecorderDeviceInfo setMonitored(Boolean monitored) {
        this.monitored = monitored;
        return this;
    }

    public RecorderDeviceInfo setManualRecordingTimeout(Integer manualRecordingTimeout) {
        this.manualRecordingTimeout = manualRecordingTimeout;
        return this;
    }

    /**
     * Fluent builder whose recorder fields start from defaults (0, UNICAST, PRIMARY, FALSE, FALSE,
     * FALSE, 0), so systemId is the only recorder field that must be set before build(). Base
     * device fields live in the inherited DeviceInfo.Builder fields that the overrides below
     * assign.
     */
    @SuppressWarnings({"unused", "hiding"})
    public static class Builder extends DeviceInfo.Builder {

        // Has no default, so build() throws NullPointerException unless systemId(...) or the copy
        // constructor has set it.
        private String systemId;

        private Integer retentionLimit = 0;

        private XCastEnum xcast = XCastEnum.UNICAST;

        private StreamSourceEnum videoStreamSource = StreamSourceEnum.PRIMARY;

        private Boolean local = FALSE;

        private Boolean failoverEnabled = FALSE;

        private Boolean monitored = FALSE;

        private Integer manualRecordingTimeout = 0;

        public Builder() {
            super();
        }

        // Starts from an existing recorder, so a caller can change a few fields and build a new
        // instance. super(original) copies the base fields, and then each recorder field is read
        // back through its getter. A field that was nulled on original through a setter is copied
        // as null and then makes build() fail.
        public Builder(RecorderDeviceInfo original) {
            super(original);
            this.systemId = original.getSystemId();
            this.retentionLimit = original.getRetentionLimit();
            this.xcast = original.getXcast();
            this.videoStreamSource = original.getVideoStreamSource();
            this.local = original.isLocal();
            this.failoverEnabled = original.isFailoverEnabled();
            this.monitored = original.isMonitored();
            this.manualRecordingTimeout = original.getManualRecordingTimeout();
        }

        // Each base-field override repeats the parent's assignment only to narrow the return type
        // to RecorderDeviceInfo.Builder. That way a chain such as builder().name(n).systemId(s)
        // still reaches the recorder-only methods.
        @Override
        public RecorderDeviceInfo.Builder deviceId(Long deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder id(String id) {
            this.id = id;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder ip(Ip ip) {
            this.ip = ip;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder commissioned(Boolean commissioned) {
            this.commissioned = commissioned;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder deleted(Boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder type(DeviceTypeEnum type) {
            this.type = type;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder serial(String serial) {
            this.serial = serial;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder state(DeviceStateEnum state) {
            this.state = state;
            return this;
        }

        // Adds to the status collection inherited from DeviceInfo.Builder, which build() passes to
        // the constructor.
        @Override
        public RecorderDeviceInfo.Builder addStatus(DeviceStatusEnum status) {
            this.status.add(status);
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder addStatus(Collection<DeviceStatusEnum> status) {
            this.status.addAll(status);
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder removeStatus(DeviceStatusEnum status) {
            this.status.remove(status);
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder clearStatus() {
            this.status.clear();
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder model(String model) {
            this.model = model;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder vendor(String vendor) {
            this.vendor = vendor;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder version(String version) {
            this.version = version;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder meldavikHardware(Boolean meldavikHardware) {
            this.meldavikHardware = meldavikHardware;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder credential(CredentialInfo credential) {
            this.credential = credential;
            return this;
        }

        // Appends a single TagInfo to the inherited tags collection; the overload below appends a
        // whole collection.
        @Override
        public RecorderDeviceInfo.Builder addTags(TagInfo tags) {
            this.tags.add(tags);
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder addTags(Collection<TagInfo> tags) {
            this.tags.addAll(tags);
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder removeTags(TagInfo tags) {
            this.tags.remove(tags);
            return this;
        }

        @Override
        public RecorderDeviceInfo.Builder clearTags() {
            this.tags.clear();
            return this;
        }

        public RecorderDeviceInfo.Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public RecorderDeviceInfo.Builder retentionLimit(Integer retentionLimit) {
            this.retentionLimit = retentionLimit;
            return this;
        }

        public RecorderDeviceInfo.Builder xcast(XCastEnum xcast) {
            this.xcast = xcast;
            return this;
        }

        public RecorderDeviceInfo.Builder videoStreamSource(StreamSourceEnum videoStreamSource) {
            this.videoStreamSource = videoStreamSource;
            return this;
        }

        public RecorderDeviceInfo.Builder local(Boolean local) {
            this.local = local;
            return this;
        }

        public RecorderDeviceInfo.Builder failoverEnabled(Boolean failoverEnabled) {
            this.failoverEnabled = failoverEnabled;
            return this;
        }

        public RecorderDeviceInfo.Builder monitored(Boolean monitored) {
            this.monitored = monitored;
            return this;
        }

        public RecorderDeviceInfo.Builder manualRecordingTimeout(Integer manualRecordingTimeout) {
            this.manualRecordingTimeout = manualRecordingTimeout;
            return this;
        }

        // Each call constructs a new RecorderDeviceInfo from the current builder state, and throws
        // NullPointerException if any recorder field is null at that moment.
        @Override
        public RecorderDeviceInfo build() {
            return new RecorderDeviceInfo(deviceId, id, ip, name, commissioned, deleted, type, serial, state, status,
                    model, vendor, version, meldavikHardware, lastModified, credential, tags, systemId, retentionLimit,
                    xcast, videoStreamSource, local, failoverEnabled, monitored, manualRecordingTimeout);
        }

    }

    /**
     * Describes each recorder-specific property for generic database code through DbField: the
     * Java property name (not the column name), the value type, whether the value may be absent,
     * and a getter that reads it from an instance. Only the eight recorder fields are listed; base
     * DeviceInfo fields do not appear here.
     */
    public enum Field implements DbField<RecorderDeviceInfo> {

        /**
         * Every entry is marked non-optional, matching the constructor's null checks on the same
         * fields.
         */
        SYSTEM_ID("systemId", String.class, false, RecorderDeviceInfo::getSystemId),

        RETENTION_LIMIT("retentionLimit", Integer.class, false, RecorderDeviceInfo::getRetentionLimit),

        XCAST("xcast", XCastEnum.class, false, RecorderDeviceInfo::getXcast),

        VIDEO_STREAM_SOURCE("videoStreamSource", StreamSourceEnum.class, false,
                RecorderDeviceInfo::getVideoStreamSource),

        LOCAL("local", Boolean.class, false, RecorderDeviceInfo::isLocal),

        FAILOVER_ENABLED("failoverEnabled", Boolean.class, false, RecorderDeviceInfo::isFailoverEnabled),

        MONITORED("monitored", Boolean.class, false, RecorderDeviceInfo::isMonitored),

        MANUAL_RECORDING_TIMEOUT("manualRecordingTimeout", Integer.class, false,
                RecorderDeviceInfo::getManualRecordingTimeout);

        private final String name;
        private final Class<?> type;
        /**
         * Typed as returning Object so that getters with different return types fit one enum;
         * getType() tells callers which type the value has.
         */
        private final Function<RecorderDeviceInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<RecorderDeviceInfo, Object> accessor) {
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
        public Class<RecorderDeviceInfo> getEntityClass() {
            return RecorderDeviceInfo.class;
        }

        public Function<RecorderDeviceInfo, Object> getAccessor() {
            return accessor;
        }

    }

    /**
     * Returns the recorder Builder, so a caller holding only a DeviceInfo reference still gets a
     * builder that keeps the recorder fields when it builds.
     */
    @Override
    public RecorderDeviceInfo.Builder copyBuilder() {
        return new Builder(this);
    }

    /**
     * Two instances are equal only if DeviceInfo.equals agrees and all eight recorder fields
     * match. Objects.equal treats two nulls as equal, so fields nulled through setters compare
     * without throwing.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof RecorderDeviceInfo))
            return false;

        @SuppressWarnings("hiding")
        RecorderDeviceInfo that = (RecorderDeviceInfo) other;
        return super.equals(that) && Objects.equal(this.systemId, that.systemId)
                && Objects.equal(this.retentionLimit, that.retentionLimit) && Objects.equal(this.xcast, that.xcast)
                && Objects.equal(this.videoStreamSource, that.videoStreamSource) && Objects.equal(this.local, that.local)
                && Objects.equal(this.failoverEnabled, that.failoverEnabled)
                && Objects.equal(this.monitored, that.monitored)
                && Objects.equal(this.manualRecordingTimeout, that.manualRecordingTimeout);
    }

    /**
     * Combines the DeviceInfo hash with the same eight fields that equals compares, so equal
     * objects have equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), systemId, retentionLimit, xcast, videoStreamSource, local,
                failoverEnabled, monitored, manualRecordingTimeout);
    }

    /**
     * Lists the recorder fields first and then the DeviceInfo string under the key super.
     * omitNullValues drops any null field, so a null value is left out rather than printed.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(RecorderDeviceInfo.class).add("systemId", systemId)
                .add("retentionLimit", retentionLimit).add("xcast", xcast)
                .add("videoStreamSource", videoStreamSource).add("local", local)
                .add("failoverEnabled", failoverEnabled).add("monitored", monitored)
                .add("manualRecordingTimeout", manualRecordingTimeout).add("super", super.toString()).omitNullValues()
                .toString();
    }

    /**
     * Starts a new Builder holding the recorder defaults and no systemId.
     */
    public static RecorderDeviceInfo.Builder builder() {
        return new Builder();
    }

    /**
     * Same as copy.copyBuilder(); a null copy ends in NullPointerException, because the Builder
     * reads its getters.
     */
    public static RecorderDeviceInfo.Builder builder(RecorderDeviceInfo copy) {
        return new Builder(copy);
    }

}
