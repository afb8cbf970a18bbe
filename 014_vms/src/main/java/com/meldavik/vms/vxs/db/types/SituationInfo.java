package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * <p>
 * SituationInfo models a situation stored in the 'situation' table.
 * </p>
 */
@Entity
@Table(name = "situation")
public class SituationInfo extends EntityBase {

    //fields
    @Id
    @SequenceGenerator(name = "situation_situation_id_seq", sequenceName = "situation_situation_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "situation_situation_id_seq")
    @Column(name = "situation_id")
    private Long situationId;

    @Column(name = "ack_needed")
    private Boolean ackNeeded;

    @Column(name = "audible_loop_delay")
    private Integer audibleLoopDelay;

    @Column(name = "audible_notify")
    private Boolean audibleNotify;

    @Column(name = "audible_play_count")
    private Integer audiblePlayCount;

    /**
     * The audio resource belongs to this situation: saves and deletes cascade to it, and replacing
     * or clearing it removes the old row as an orphan.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, optional = true, orphanRemoval = true)
    @JoinColumn(name = "audio_binary_id")
    private BinaryResourceInfo audioResource;

    @Column(name = "auto_ack")
    private Integer autoAck;

    @Column(name = "expand_banner")
    private Boolean expandBanner;

    private Boolean log;

    private String name;

    @Column(name = "notify")
    private Boolean notify;

    /**
     * Lazily loaded, so the set can only be read while the persistence context is open. The join
     * rows in situation_notification are written from this side.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "situation_notification",
                joinColumns = @JoinColumn(name = "situation_id"),
                inverseJoinColumns = @JoinColumn(name = "notification_id"))
    private Set<NotificationInfo> notifications;

    private Integer severity;

    /**
     * Stored in a single column through FlatMapConverter, so snoozeIntervals is always replaced as
     * a whole value and never updated entry by entry.
     */
    @Column(name = "snooze_intervals")
    @Convert(converter = FlatMapConverter.class)
    private Map<Integer, Integer> snoozeIntervals;

    @Column(name = "source_device_id")
    private String sourceDeviceId;

    /**
     * Eagerly fetched link through source_device_device_id. This is a different column from
     * sourceDeviceId, and nothing here keeps the two consistent.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "source_device_device_id")
    private DeviceInfo sourceDevice;

    private String type;

    /**
     * The tag row belongs to this situation in the same way as audioResource, with cascade on all
     * operations and orphan removal.
     */
    @OneToOne(cascade = CascadeType.ALL, optional = true, orphanRemoval = true)
    @JoinColumn(name = "resource_tag_id")
    private TagInfo resources;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Describes each persisted property with its name, Java type, whether it may be absent, and a
     * getter used for generic queries. The optional flags follow the constructor checks, except
     * TYPE and LAST_MODIFIED, which are required, and NOTIFICATIONS, which is non-optional.
     */
    public enum Field implements DbField<SituationInfo> {
        SITUATION_ID("situationId", Long.class, true, SituationInfo::getSituationId),
        ACK_NEEDED("ackNeeded", Boolean.class, false, SituationInfo::isAckNeeded),
        AUDIBLE_LOOP_DELAY("audibleLoopDelay", Integer.class, false, SituationInfo::getAudibleLoopDelay),
        AUDIBLE_NOTIFY("audibleNotify", Boolean.class, false, SituationInfo::isAudibleNotify),
        AUDIBLE_PLAY_COUNT("audiblePlayCount", Integer.class, false, SituationInfo::getAudiblePlayCount),
        AUDIO_RESOURCE("audioResource", BinaryResourceInfo.class, true, SituationInfo::getAudioResource),
        AUTO_ACK("autoAck", Integer.class, false, SituationInfo::getAutoAck),
        EXPAND_BANNER("expandBanner", Boolean.class, false, SituationInfo::isExpandBanner),
        LOG("log", Boolean.class, false, SituationInfo::isLog),
        NAME("name", String.class, true, SituationInfo::getName),
        NOTIFY("notify", Boolean.class, false, SituationInfo::isNotify),
        /**
         * The only join field here. It sets joinType and backRef so the many-to-many can be
         * traversed from NotificationInfo.Field.SITUATIONS back to this side.
         */
        NOTIFICATIONS("notifications", Set.class, false, SituationInfo::getNotifications, NotificationInfo.class, NotificationInfo.Field.SITUATIONS),
        SEVERITY("severity", Integer.class, false, SituationInfo::getSeverity),
        SNOOZE_INTERVALS("snoozeIntervals", Map.class, true, SituationInfo::getSnoozeIntervals),
        SOURCE_DEVICE_ID("sourceDeviceId", String.class, true, SituationInfo::getSourceDeviceId),
        SOURCE_DEVICE("sourceDevice", DeviceInfo.class, true, SituationInfo::getSourceDevice),
        TYPE("type", String.class, false, SituationInfo::getType),
        RESOURCES("resources", TagInfo.class, true, SituationInfo::getResources),
        LAST_MODIFIED("lastModified", DateTime.class, false, SituationInfo::getLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<SituationInfo, Object> accessor;
        private final boolean optional;
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * Constructor for relationship fields. The wildcard parameters are narrowed to the stored
         * types so getJoinType and getBackRef can return them without further casts.
         */
        Field(final String name, final Class<?> type, final boolean optional, Function<SituationInfo, Object> accessor, final Class<? extends EntityBase> joinType, final DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;

            // Unchecked casts narrow the wildcard types to the stored field types.
            this.joinType = (Class<EntityBase>)joinType;
            this.backRef = (DbField<EntityBase>)backRef;
        }

        /**
         * Constructor for plain columns. joinType and backRef stay null, so getJoinType and
         * getBackRef return empty.
         */
        Field(final String name, final Class<?> type, final boolean optional, Function<SituationInfo, Object> accessor) {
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
            return this.optional;
        }

        @Override
        public Class<SituationInfo> getEntityClass() {
            return SituationInfo.class;
        }

        public Function<SituationInfo, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            // Empty for every field except NOTIFICATIONS.
            return Optional.ofNullable(this.joinType);
        }

        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(this.backRef);
        }
    }

    /**
     * No-arg constructor for the persistence provider.
     */
    protected SituationInfo() {
    }

    /**
     * Every field not wrapped in Optional is checked for null here and fails with a
     * NullPointerException that names it. situationId, audioResource, name, snoozeIntervals,
     * sourceDeviceId, sourceDevice and resources may be null. The setters repeat none of these
     * checks.
     */
    public SituationInfo(Long situationId, Boolean ackNeeded, Integer audibleLoopDelay, Boolean audibleNotify, Integer audiblePlayCount, BinaryResourceInfo audioResource, Integer autoAck, Boolean expandBanner, Boolean log, String name, Boolean notify, Set<NotificationInfo> notifications, Integer severity, Map<Integer,Integer> snoozeIntervals, String sourceDeviceId, DeviceInfo sourceDevice, String type, TagInfo resources, DateTime lastModified) {
        // Left null for new entities so the situation_situation_id_seq sequence can assign the id
        // on insert.
        this.situationId = situationId;
        Preconditions.checkNotNull(ackNeeded, "ackNeeded (Boolean) is a required field");
        this.ackNeeded = ackNeeded;
        Preconditions.checkNotNull(audibleLoopDelay, "audibleLoopDelay (Integer) is a required field");
        this.audibleLoopDelay = audibleLoopDelay;
        Preconditions.checkNotNull(audibleNotify, "audibleNotify (Boolean) is a required field");
        this.audibleNotify = audibleNotify;
        Preconditions.checkNotNull(audiblePlayCount, "audiblePlayCount (Integer) is a required field");
        this.audiblePlayCount = audiblePlayCount;
        this.audioResource = audioResource;
        Preconditions.checkNotNull(autoAck, "autoAck (Integer) is a required field");
        this.autoAck = autoAck;
        Preconditions.checkNotNull(expandBanner, "expandBanner (Boolean) is a required field");
        this.expandBanner = expandBanner;
        Preconditions.checkNotNull(log, "log (Boolean) is a required field");
        this.log = log;
        this.name = name;
        Preconditions.checkNotNull(notify, "notify (Boolean) is a required field");
        this.notify = notify;
        // The set passed in is kept by reference, not copied, so the add, remove and clear methods
        // change the caller's set too.
        Preconditions.checkNotNull(notifications, "notifications (Set<NotificationInfo>) is a required field");
        this.notifications = notifications;
        Preconditions.checkNotNull(severity, "severity (Integer) is a required field");
        this.severity = severity;
        this.snoozeIntervals = snoozeIntervals;
        this.sourceDeviceId = sourceDeviceId;
        this.sourceDevice = sourceDevice;
        Preconditions.checkNotNull(type, "type (String) is a required field");
        this.type = type;
        this.resources = resources;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    /**
     * Getter for the 'unique ID' of the entity. Conceptually this is the 'ID' field of the entity, named 'situationId'.
     * The result is empty on new instances that have not been persisted to the DB yet, and holds the assigned
     * value for instances that have.
     *
     * @return an empty Optional when no 'ID' is assigned to the entity, otherwise the assigned 'ID'.
     */
    public Optional<Long> getSituationId() {
        // Empty until the entity has been saved, or until setSituationId is called.
        return Optional.ofNullable(situationId);
    }

    /**
     * <p>
     * ackNeeded represents if acknowledgement is needed for this situation.
     * </p>
     *
     * @return Boolean representing if ack needed. This field is REQUIRED
     */
    public Boolean isAckNeeded() {
        return ackNeeded;
    }

    /**
     * <p>
     * audibleLoopDelay represents the interval between repeats of the audible playback.
     * </p>
     *
     * @return Integer representing the delay between repeats. This field is REQUIRED
     */
    public Integer getAudibleLoopDelay() {
        return audibleLoopDelay;
    }

    /**
     * <p>
     * audibleNotify represents whether there should be sound in a notification popup or message. 
     * </p>
     *
     * @return Boolean representing whether sound is played in notification. This field is REQUIRED
     */
    public Boolean isAudibleNotify() {
        return audibleNotify;
    }

    /**
     * <p>
     * audiblePlayCount is the repeat times for audible playback.
     * </p>
     *
     * @return Integer the number of times to repeat the audible playback. This field is REQUIRED
     */
    public Integer getAudiblePlayCount() {
        return audiblePlayCount;
    }

    /**
     * <p>
     * audioResource represents the audio file resource to playback.
     * </p>
     *
     * @return BinaryResourceInfo the audio resource to play back. This field is OPTIONAL.
     */
    public Optional<BinaryResourceInfo> getAudioResource() {
        return Optional.ofNullable(audioResource);
    }

    /**
     * <p>
     * autoAck is the amount of time to perform an automatic ack.
     * </p>
     *
     * @return Integer the auto ack value. This field is REQUIRED
     */
    public Integer getAutoAck() {
        return autoAck;
    }

    /**
     * <p>
     * expandBanner determines if the alert bar should be expanded by default.
     * </p>
     *
     * @return Boolean if the expand alert bar field is enabled. This field is REQUIRED
     */
    public Boolean isExpandBanner() {
        return expandBanner;
    }

    /**
     * <p>
     * log
     * </p>
     *
     * @return Boolean if log field is enabled. This field is REQUIRED
     */
    public Boolean isLog() {
        return log;
    }

    /**
     * <p>
     * name represents a user identifiable name for this situation.
     * </p>
     *
     * @return String the user friendly name for this situation. This field is OPTIONAL
     */
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * <p>
     * notify represents whether the banner should appear for this situation.
     * </p>
     *
     * @return Boolean if a banner should be used. This field is REQUIRED
     */
    public Boolean isNotify() {
        return notify;
    }

    /**
     * <p>
     * notifications are MxN Join mappings used for actions the state of the system
     * should take on when going into certain situations.
     * </p>
     *
     * @return Set<NotificationInfo> unmodifiable, possibly empty set of notifications
     * which should be performed when in this situation.
     */
    public Set<NotificationInfo> getNotifications() {
        // Callers get a read-only view, but changes made through the add, remove and clear methods
        // still show up in it. Reading it throws if notifications is null, which can only happen
        // on an instance loaded without the set.
        return Collections.unmodifiableSet(this.notifications);
    }

    /**
     * <p>
     * severity determines priority this situation has amongst others.
     * </p>
     *
     * @return Integer representing the 'severity' of this situation. This field is REQUIRED
     */
    public Integer getSeverity() {
        return severity;
    }

    /**
     * <p>
     * snoozeIntervals holds the snooze intervals of this situation.
     * </p>
     *
     * @return the optional snooze intervals as a Map of Integer keys and values.
     */
    public Optional<Map<Integer, Integer>> getSnoozeIntervals() {
        return Optional.ofNullable(snoozeIntervals);
    }

    /**
     * <p>
     * sourceDeviceId is a reference to a specific device which might have emitted this situation.
     * </p>
     *
     * @return Optional Device.deviceId that caused this situation. This field is OPTIONAL
     */
    public Optional<String> getSourceDeviceId() {
        return Optional.ofNullable(sourceDeviceId);
    }

    /**
     * <p>
     * sourceDevice is a reference to a specific device which might have emitted this situation.
     * </p>
     *
     * @return Optional DeviceInfo that caused this situation. This field is OPTIONAL
     */
    public Optional<DeviceInfo> getSourceDevice() {
        return Optional.ofNullable(sourceDevice);
    }

    /**
     * <p>
     * type represents the type of situation this object represents.
     * </p>
     *
     * @return String the user defined type of situation this is. This is REQUIRED
     */
    public String getType() {
        return type;
    }

    /**
     * <p>
     * resources could be considered the relationship of this situation object to other 'resources'.
     * </p>
     *
     * @return TagInfo contains all resources 'related' to this situation. This field is OPTIONAL
     */
    public Optional<TagInfo> getResources() {
        return Optional.ofNullable(resources);
    }


    /**
     * <p>
     * lastModified represents the date / time this particular SituationInfo object entity was modified.
     * </p>
     *
     * @return DateTime the time when this particular SituationInfo modified.
     */
    public DateTime getLastModified() {
        return lastModified;
    }



    /**
     * Setter for the 'unique ID' of the entity. Conceptually this is the 'ID' field of the entity, named 'situationId'.
     * This method should be used to set the internal 'unique ID' of the entity to the value given to the entity by the DB.
     *
     * <b>WARNING:</b> values should only be assigned to the 'unique ID' field when they come from the DB itself.
     *
     * @param situationId the new assigned value for the 'unique ID' of the entity
     *
     * @return the newly modified entity 
     */
    public SituationInfo setSituationId(Long situationId) {
        // No null check. Setting null makes the entity look unsaved again to identity and
        // getSituationId.
        this.situationId = situationId;
        return this;
    }

    /**
     * Sets the ackNeeded
     *
     * @param ackNeeded value to set ackNeeded to
     *
     * @return the newly modified SituationInfo
     *
     * @see #isAckNeeded
     */
    public SituationInfo setAckNeeded(Boolean ackNeeded) {
        // No null check, unlike the constructor. The same applies to every setter below, so a
        // required field can become null after construction.
        this.ackNeeded = ackNeeded;
        return this;
    }

    /**
     * Sets the audibleLoopDelay
     *
     * @param audibleLoopDelay value to set audibleLoopDelay to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getAudibleLoopDelay
     */
    public SituationInfo setAudibleLoopDelay(Integer audibleLoopDelay) {
        this.audibleLoopDelay = audibleLoopDelay;
        return this;
    }

    /**
     * Sets the audibleNotify
     *
     * @param audibleNotify value to set audibleNotify to
     *
     * @return the newly modified SituationInfo
     *
     * @see #isAudibleNotify
     */
    public SituationInfo setAudibleNotify(Boolean audibleNotify) {
        this.audibleNotify = audibleNotify;
        return this;
    }

    /**
     * Sets the audiblePlayCount
     *
     * @param audiblePlayCount value to set audiblePlayCount to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getAudiblePlayCount
     */
    public SituationInfo setAudiblePlayCount(Integer audiblePlayCount) {
        this.audiblePlayCount = audiblePlayCount;
        return this;
    }

    /**
     * Sets the audioResource
     *
     * @param audioResource value to set audioResource to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getAudioResource
     */
    public SituationInfo setAudioResource(BinaryResourceInfo audioResource) {
        this.audioResource = audioResource;
        return this;
    }

    /**
     * Sets the autoAck
     *
     * @param autoAck value to set autoAck to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getAutoAck
     */
    public SituationInfo setAutoAck(Integer autoAck) {
        this.autoAck = autoAck;
        return this;
    }

    /**
     * Sets the expandBanner
     *
     * @param expandBanner value to set expandBanner to
     *
     * @return the newly modified SituationInfo
     *
     * @see #isExpandBanner
     */
    public SituationInfo setExpandBanner(Boolean expandBanner) {
        this.expandBanner = expandBanner;
        return this;
    }

    /**
     * Sets the log
     *
     * @param log value to set log to
     *
     * @return the newly modified SituationInfo
     *
     * @see #isLog
     */
    public SituationInfo setLog(Boolean log) {
        this.log = log;
        return this;
    }

    /**
     * Sets the name
     *
     * @param name value to set name to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getName
     */
    public SituationInfo setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets the notify
     *
     * @param notify value to set notify to
     *
     * @return the newly modified SituationInfo
     *
     * @see #isNotify
     */
    public SituationInfo setNotify(Boolean notify) {
        this.notify = notify;
        return this;
    }

    /**
     * Adds a notification
     *
     * @param notifications notification to add
     *
     * @return the newly modified SituationInfo
     *
     * @see #getNotifications
     */
    public SituationInfo addNotifications(NotificationInfo notifications) {
        // Changes the same set that was given to the constructor or builder, which throws if that
        // set is unmodifiable.
        this.notifications.add(notifications);
        return this;
    }

    /**
     * Adds notifications
     *
     * @param notifications notifications to add
     *
     * @return the newly modified SituationInfo
     *
     * @see #getNotifications
     */
    public SituationInfo addNotifications(Collection<NotificationInfo> notifications) {
        this.notifications.addAll(notifications);
        return this;
    }

    /**
     * Removes a notification
     *
     * @param notifications notification to remove
     *
     * @return the newly modified SituationInfo
     *
     * @see #getNotifications
     */
    public SituationInfo removeNotifications(NotificationInfo notifications) {
        this.notifications.remove(notifications);
        return this;
    }

    /**
     * Removes all notifications
     *
     * @return the newly modified SituationInfo
     *
     * @see #getNotifications
     */
    public SituationInfo clearNotifications() {
        this.notifications.clear();
        return this;
    }

    /**
     * Sets the severity
     *
     * @param severity value to set severity to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getSeverity
     */
    public SituationInfo setSeverity(Integer severity) {
        this.severity = severity;
        return this;
    }

    /**
     * Sets the snoozeIntervals
     *
     * @param snoozeIntervals value to set snoozeIntervals to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getSnoozeIntervals
     */
    public SituationInfo setSnoozeIntervals(Map<Integer, Integer> snoozeIntervals) {
        this.snoozeIntervals = snoozeIntervals;
        return this;
    }

    /**
     * Sets the sourceDeviceId
     *
     * @param sourceDeviceId value to set sourceDeviceId to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getSourceDeviceId
     */
    public SituationInfo setSourceDeviceId(final String sourceDeviceId) {
        this.sourceDeviceId = sourceDeviceId;
        return this;
    }

    /**
     * Sets the sourceDevice
     *
     * @param sourceDevice value to set sourceDevice to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getSourceDevice
     */
    public SituationInfo setSourceDevice(DeviceInfo sourceDevice) {
        this.sourceDevice = sourceDevice;
        return this;
    }

    /**
     * Sets the type
     *
     * @param type value to set type to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getType
     */
    public SituationInfo setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * Sets the resources
     *
     * @param resources value to set resources to
     *
     * @return the newly modified SituationInfo
     *
     * @see #getResources
     */
    public SituationInfo setResources(TagInfo resources) {
        this.resources = resources;
        return this;
    }

    /**
     * Does not update itself on other changes, so callers must set the timestamp explicitly when
     * they modify the entity.
     */
    public SituationInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {
        private Long situationId;

        /**
         * Defaults used when a field is not set. With these, a builder that is only given a type
         * builds successfully: ack off, no delay, one playback, autoAck -1, banner expanded,
         * logging on, banner off, severity 5.
         */
        private Boolean ackNeeded = false;

        private Integer audibleLoopDelay = 0;

        private Boolean audibleNotify = false;

        private Integer audiblePlayCount = 1;

        private BinaryResourceInfo audioResource;

        /**
         * Defaults to -1 rather than a time value.
         */
        private Integer autoAck = -1;

        private Boolean expandBanner = true;

        private Boolean log = true;

        private String name;

        private Boolean notify = false;

        private Set<NotificationInfo> notifications = new HashSet<>();

        private Integer severity = 5;

        private Map<Integer, Integer> snoozeIntervals;

        private String sourceDeviceId;

        private DeviceInfo sourceDevice;

        private String type;

        private TagInfo resources;

        /**
         * The builder's timestamp is taken when the builder is created, not when build is called.
         * A builder kept around for a while produces an older lastModified unless one is set
         * explicitly.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        public Builder(SituationInfo original) {
            // Optional fields are turned back into nullable builder fields, so build passes null
            // through where the original had nothing.
            this.situationId = original.getSituationId().orElse(null);
            this.ackNeeded = original.isAckNeeded();
            this.audibleLoopDelay = original.getAudibleLoopDelay();
            this.audibleNotify = original.isAudibleNotify();
            this.audiblePlayCount = original.getAudiblePlayCount();
            this.audioResource = original.getAudioResource().orElse(null);
            this.autoAck = original.getAutoAck();
            this.expandBanner = original.isExpandBanner();
            this.log = original.isLog();
            this.name = original.getName().orElse(null);
            this.notify = original.isNotify();
            // Copies the original's notifications into the builder's own HashSet rather than
            // sharing the set, so editing the builder's notifications leaves the original
            // untouched.
            this.addNotifications(original.getNotifications());
            this.severity = original.getSeverity();
            this.snoozeIntervals = original.getSnoozeIntervals().orElse(null);
            this.sourceDeviceId = original.getSourceDeviceId().orElse(null);
            this.sourceDevice = original.getSourceDevice().orElse(null);
            this.type = original.getType();
            this.resources = original.getResources().orElse(null);
            this.lastModified = original.getLastModified();
        }

        public Builder situationId(Long situationId) {
            this.situationId = situationId;
            return this;
        }

        public Builder ackNeeded(Boolean ackNeeded) {
            this.ackNeeded = ackNeeded;
            return this;
        }

        public Builder audibleLoopDelay(Integer audibleLoopDelay) {
            this.audibleLoopDelay = audibleLoopDelay;
            return this;
        }

        public Builder audibleNotify(Boolean audibleNotify) {
            this.audibleNotify = audibleNotify;
            return this;
        }

        public Builder audiblePlayCount(Integer audiblePlayCount) {
            this.audiblePlayCount = audiblePlayCount;
            return this;
        }

        public Builder audioResource(BinaryResourceInfo audioResource) {
            this.audioResource = audioResource;
            return this;
        }

        public Builder autoAck(Integer autoAck) {
            this.autoAck = autoAck;
            return this;
        }

        public Builder expandBanner(Boolean expandBanner) {
            this.expandBanner = expandBanner;
            return this;
        }

        public Builder log(Boolean log) {
            this.log = log;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder notify(Boolean notify) {
            this.notify = notify;
            return this;
        }

        public Builder addNotifications(NotificationInfo notifications) {
            // The builder's default set is a mutable HashSet, so these methods work on a builder
            // made without arguments.
            this.notifications.add(notifications);
            return this;
        }

        public Builder addNotifications(Collection<NotificationInfo> notifications) {
            this.notifications.addAll(notifications);
            return this;
        }

        public Builder removeNotifications(NotificationInfo notifications) {
            this.notifications.remove(notifications);
            return this;
        }

        public Builder clearNotifications() {
            this.notifications.clear();
            return this;
        }

        public Builder severity(Integer severity) {
            this.severity = severity;
            return this;
        }

        public Builder snoozeIntervals(Map<Integer, Integer> snoozeIntervals) {
            this.snoozeIntervals = snoozeIntervals;
            return this;
        }

        public Builder sourceDeviceId(String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }

        public Builder sourceDevice(DeviceInfo sourceDevice) {
            this.sourceDevice = sourceDevice;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder resources(TagInfo resources) {
            this.resources = resources;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public SituationInfo build() {
            // The builder hands its own notifications set to the new entity without copying it.
            // Calling build twice, or changing notifications after build, leaves both results
            // sharing one set.
            return new SituationInfo(
                situationId,
                ackNeeded,
                audibleLoopDelay,
                audibleNotify,
                audiblePlayCount,
                audioResource,
                autoAck,
                expandBanner,
                log,
                name,
                notify,
                notifications,
                severity,
                snoozeIntervals,
                sourceDeviceId,
                sourceDevice,
                type,
                resources,
                lastModified
            );
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SituationInfo)) {
            return false;
        }

        final SituationInfo that = (SituationInfo) other;
        // Equality covers every column except notifications, so two situations that differ only in
        // their notification links compare equal. situationId is included, which means a new
        // entity and its saved copy differ once the sequence assigns an id.
        return Objects.equal(this.situationId, that.situationId) &&
           Objects.equal(this.ackNeeded, that.ackNeeded) &&
           Objects.equal(this.audibleLoopDelay, that.audibleLoopDelay) &&
           Objects.equal(this.audibleNotify, that.audibleNotify) &&
           Objects.equal(this.audiblePlayCount, that.audiblePlayCount) &&
           Objects.equal(this.audioResource, that.audioResource) &&
           Objects.equal(this.autoAck, that.autoAck) &&
           Objects.equal(this.expandBanner, that.expandBanner) &&
           Objects.equal(this.log, that.log) &&
           Objects.equal(this.name, that.name) &&
           Objects.equal(this.notify, that.notify) &&
           Objects.equal(this.severity, that.severity) &&
           Objects.equal(this.snoozeIntervals, that.snoozeIntervals) &&
           Objects.equal(this.sourceDeviceId, that.sourceDeviceId) &&
           Objects.equal(this.sourceDevice, that.sourceDevice) &&
           Objects.equal(this.type, that.type) &&
           Objects.equal(this.resources, that.resources) &&
           Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, leaving out notifications, so changing the
        // notification set does not move an instance within a hash-based collection. Changing any
        // other field does, including the id assigned on save.
        return (int)Objects.hashCode(
            situationId,
            ackNeeded,
            audibleLoopDelay,
            audibleNotify,
            audiblePlayCount,
            audioResource,
            autoAck,
            expandBanner,
            log,
            name,
            notify,
            severity,
            snoozeIntervals,
            sourceDeviceId,
            sourceDevice,
            type,
            resources,
            lastModified
        );
    }

    @Override
    public String toString() {
        // Null fields are left out of the text. Notifications are also left out, which avoids
        // loading the lazy set just to print it.
        return MoreObjects.toStringHelper(SituationInfo.class)
            .add("situationId", situationId)
            .add("ackNeeded", ackNeeded)
            .add("audibleLoopDelay", audibleLoopDelay)
            .add("audibleNotify", audibleNotify)
            .add("audiblePlayCount", audiblePlayCount)
            .add("audioResource", audioResource)
            .add("autoAck", autoAck)
            .add("expandBanner", expandBanner)
            .add("log", log)
            .add("name", name)
            .add("notify", notify)
            .add("severity", severity)
            .add("snoozeIntervals", snoozeIntervals)
            .add("sourceDeviceId", sourceDeviceId)
            .add("sourceDevice", sourceDevice)
            .add("type", type)
            .add("resources", resources)
            .add("lastModified", lastModified)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from an existing entity, keeping its id, so the result identifies as the same row.
     */
    public static Builder builder(SituationInfo copy) {
        return new Builder(copy);
    }


    /* (non-Javadoc)
     * @see com.meldavik.vms.db.api.EntityBase#identity()
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Operation<SituationInfo> identity() {
        // Builds an equality match on the id alone, which is how this entity is found again in the
        // store. On an unsaved instance situationId is null, so the match is against a null id.
        // The raw cast is needed because isEqualTo is typed against DbField rather than
        // SituationInfo.
        return (Operation) Field.SITUATION_ID.isEqualTo(situationId);
    }
}
