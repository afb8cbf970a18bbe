package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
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

import org.joda.time.DateTime;

/**
 * Rows of the "event" table. Instances are built through the Builder or the all-args constructor,
 * which reject null for every field that Field marks as not optional. JPA and Hibernate use the
 * protected no-arg constructor instead, so its checks are skipped when rows are loaded.
 */
@Entity
@Table(name = "event")
public class EventInfo extends EntityWithId {

    /**
     * The database sequence assigns this key, so it stays null until the entity is persisted. With
     * allocationSize 1, each insert reads the next sequence value, and the sequence must step by 1
     * to match.
     */
    @Id
    @SequenceGenerator(name = "event_event_id_seq", sequenceName = "event_event_id_seq", allocationSize = 1)
    @GeneratedValue(strategy= GenerationType.SEQUENCE, generator="event_event_id_seq")
    @Column(name = "event_id")
    private Long eventId;

    @Column(name = "id")
    private String id;

    @Column(name = "ack_state")
    @Enumerated(EnumType.STRING)
    private AckStateEnum ackState;

    @Column(name = "ack_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime ackTime;

    @Column(name = "wakeup")
    private Integer wakeup;

    @Column(name = "time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime eventTime;

    @Column(name = "audible_notify")
    private Boolean audibleNotify;

    @Column(name = "situation_type")
    private String situationType;

    @Column(name = "severity")
    private Integer severity;

    @Column(name = "generator_id")
    private String generatorId;

    @JoinColumn(name = "generator_device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceInfo generatorDevice;

    @Column(name = "source_id")
    private String sourceId;

    @JoinColumn(name = "source_device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceInfo sourceDevice;

    /**
     * FlatMapConverter stores the whole map in the single "properties" column. Callers only get a
     * read-only view of it; the add, remove and clear methods below change it in place.
     */
    @Column(name = "properties")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, Object> eventProperties;

    @Column(name = "source_user_name")
    private String sourceUserName;

    @JoinColumn(name = "source_user_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private UserInfo sourceUser;

    @Column(name = "source_client_id")
    private String sourceClientId;

    @JoinColumn(name = "situation_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private SituationInfo situation;

    @Column(name = "ack_user_name")
    private String ackUserName;

    @Column(name = "ack_client_id")
    private String ackClientId;

    @Column(name = "ack_client_name")
    private String ackClientName;

    private Boolean initial;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Metadata for each persisted property: the Java field name, its value type, whether it may be
     * absent, and a getter. The optional flag matches the getters: every optional field's getter
     * returns an Optional, and only those passed as null are allowed by the constructor.
     * EVENT_ID's accessor therefore returns an Optional<Long>, not a bare Long.
     */
    public enum Field implements DbField<EventInfo> {
        /**
         * This flag is true because the id is null before the first insert.
         */
        EVENT_ID("eventId", Long.class, true, EventInfo::getEventId),
        ID("id", String.class, false, EventInfo::getId),
        ACK_STATE("ackState", AckStateEnum.class, false, EventInfo::getAckState),
        ACK_TIME("ackTime", DateTime.class, false, EventInfo::getAckTime),
        WAKEUP("wakeup", Integer.class, true, EventInfo::getWakeup),
        TIME("eventTime", DateTime.class, false, EventInfo::getEventTime),
        AUDIBLE_NOTIFY("audibleNotify", Boolean.class, false, EventInfo::isAudibleNotify),
        SITUATION_TYPE("situationType", String.class, false, EventInfo::getSituationType),
        SEVERITY("severity", Integer.class, false, EventInfo::getSeverity),
        GENERATOR_ID("generatorId", String.class, true, EventInfo::getGeneratorId),
        GENERATORDEVICE("generatorDevice", DeviceInfo.class, true, EventInfo::getGeneratorDevice),
        SOURCE_ID("sourceId", String.class, false, EventInfo::getSourceId),
        SOURCEDEVICE("sourceDevice", DeviceInfo.class, true, EventInfo::getSourceDevice),
        /**
         * The raw Map type is used because a generic class literal cannot be written.
         */
        PROPERTIES("eventProperties", Map.class, false, EventInfo::getEventProperties),
        SOURCE_USER_NAME("sourceUserName", String.class, true, EventInfo::getSourceUserName),
        SOURCEUSER("sourceUser", UserInfo.class, true, EventInfo::getSourceUser),
        SOURCE_CLIENT_ID("sourceClientId", String.class, true, EventInfo::getSourceClientId),
        SITUATION("situation", SituationInfo.class, true, EventInfo::getSituation),
        ACK_USER_NAME("ackUserName", String.class, true, EventInfo::getAckUserName),
        ACK_CLIENT_ID("ackClientId", String.class, true, EventInfo::getAckClientId),
        ACK_CLIENT_NAME("ackClientName", String.class, true, EventInfo::getAckClientName),
        INITIAL("initial", Boolean.class, false, EventInfo::isInitial),
        LAST_MODIFIED("lastModified", DateTime.class, false, EventInfo::getLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<EventInfo, Object> accessor;
        private final boolean optional;

        Field(final String name, final Class<?> type, final boolean optional, final Function<EventInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

        public String getName() { return name; }

        @Override
        public Class<?> getType() { return type; }

        @Override
        public boolean isOptional() { return optional; }

        @Override
        public Class<EventInfo> getEntityClass() { return EventInfo.class; }

        public Function<EventInfo, Object> getAccessor() { return accessor; }
    }

    /**
     * Required by hibernate
     */
    @SuppressWarnings("unused")
    protected EventInfo() {
    }

    /**
     * Every field marked required in Field is checked here, in declaration order. The first null
     * found throws a NullPointerException naming that field, and no later field is assigned. The
     * eventProperties map is stored without copying, so later changes through the add, remove and
     * clear methods also affect whatever map the caller passed in.
     */
    @SuppressWarnings({"squid:S00107"})
    public EventInfo(final Long eventId, final String id, final AckStateEnum ackState, final DateTime ackTime,
                     final Integer wakeup, final DateTime eventTime, final Boolean audibleNotify,
                     final String situationType, final Integer severity, final String generatorId,
                     final DeviceInfo generatorDevice, final String sourceId, final DeviceInfo sourceDevice,
                     final Map<String, Object> eventProperties, final String sourceUserName,
                     final UserInfo sourceUser, final String sourceClientId, final SituationInfo situation,
                     final String ackUserName, final String ackClientId, final String ackClientName,
                     final Boolean initial, final DateTime lastModified) {
        this.eventId = eventId;
        // The id is a separate business key, distinct from the generated eventId.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(ackState, "ackState (AckStateEnum) is a required field");
        this.ackState = ackState;
        // ackTime is required even when ackState is NO_ACK_NEEDED. The Builder has no default for
        // it, so build() fails unless ackTime is set.
        Preconditions.checkNotNull(ackTime, "ackTime (DateTime) is a required field");
        this.ackTime = ackTime;
        this.wakeup = wakeup;
        Preconditions.checkNotNull(eventTime, "eventTime (DateTime) is a required field");
        this.eventTime = eventTime;
        Preconditions.checkNotNull(audibleNotify, "audibleNotify (Boolean) is a required field");
        this.audibleNotify = audibleNotify;
        Preconditions.checkNotNull(situationType, "situationType (String) is a required field");
        this.situationType = situationType;
        Preconditions.checkNotNull(severity, "severity (Integer) is a required field");
        this.severity = severity;
        this.generatorId = generatorId;
        this.generatorDevice = generatorDevice;
        Preconditions.checkNotNull(sourceId, "sourceId (String) is a required field");
        this.sourceId = sourceId;
        this.sourceDevice = sourceDevice;
        Preconditions.checkNotNull(eventProperties, "eventProperties (Map<String, Object>) is a required field");
        this.eventProperties = eventProperties;
        this.sourceUserName = sourceUserName;
        this.sourceUser = sourceUser;
        this.sourceClientId = sourceClientId;
        this.situation = situation;
        this.ackUserName = ackUserName;
        this.ackClientId = ackClientId;
        this.ackClientName = ackClientName;
        Preconditions.checkNotNull(initial, "initial (Boolean) is a required field");
        this.initial = initial;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }
    /**
     * Returns empty until the sequence has assigned a value.
     */
    public Optional<Long> getEventId() { return Optional.ofNullable(eventId); }

    @Override
    public String getId() { return id; }

    public AckStateEnum getAckState() { return ackState; }

    public DateTime getAckTime() { return ackTime; }

    public Optional<Integer> getWakeup() { return Optional.ofNullable(wakeup); }

    public DateTime getEventTime() { return eventTime; }

    public Boolean isAudibleNotify() { return audibleNotify; }

    public String getSituationType() { return situationType; }

    public Integer getSeverity() { return severity; }

    public Optional<String> getGeneratorId() { return Optional.ofNullable(generatorId); }

    public Optional<DeviceInfo> getGeneratorDevice() { return Optional.ofNullable(generatorDevice); }

    public String getSourceId() { return sourceId; }

    public Optional<DeviceInfo> getSourceDevice() { return Optional.ofNullable(sourceDevice); }

    /**
     * This is a live read-only view, not a snapshot. Later changes through addEventProperties and
     * related methods show up in it.
     */
    public Map<String, Object> getEventProperties() { return Collections.unmodifiableMap(eventProperties); }

    public Optional<String> getSourceUserName() { return Optional.ofNullable(sourceUserName); }

    public Optional<UserInfo> getSourceUser() { return Optional.ofNullable(sourceUser); }

    public Optional<String> getSourceClientId() { return Optional.ofNullable(sourceClientId); }

    public Optional<SituationInfo> getSituation() { return Optional.ofNullable(situation); }

    public Optional<String> getAckUserName() { return Optional.ofNullable(ackUserName); }

    public Optional<String> getAckClientId() { return Optional.ofNullable(ackClientId); }

    public Optional<String> getAckClientName() { return Optional.ofNullable(ackClientName); }

    public Boolean isInitial() { return initial; }

    public DateTime getLastModified() { return lastModified; }

    /**
     * Unlike the constructor, these setters do not reject null. A required field can therefore
     * become null after construction.
     */
    public EventInfo setEventId(final Long eventId) { this.eventId = eventId; return this; }

    public EventInfo setId(final String id) { this.id = id; return this; }

    public EventInfo setAckState(final AckStateEnum ackState) { this.ackState = ackState; return this; }

    public EventInfo setAckTime(final DateTime ackTime) { this.ackTime = ackTime; return this; }

    public EventInfo setWakeup(final Integer wakeup) { this.wakeup = wakeup; return this; }

    public EventInfo setEventTime(final DateTime eventTime) { this.eventTime = eventTime; return this; }

    public EventInfo setAudibleNotify(final Boolean audibleNotify) { this.audibleNotify = audibleNotify; return this; }

    public EventInfo setSituationType(final String situationType) { this.situationType = situationType; return this; }

    public EventInfo setSeverity(final Integer severity) { this.severity = severity; return this; }

    public EventInfo setGeneratorId(final String generatorId) { this.generatorId = generatorId; return this; }

    public EventInfo setGeneratorDevice(final DeviceInfo generatorDevice) { this.generatorDevice = generatorDevice; return this; }

    public EventInfo setSourceId(final String sourceId) { this.sourceId = sourceId; return this; }

    public EventInfo setSourceDevice(final DeviceInfo sourceDevice) { this.sourceDevice = sourceDevice; return this; }

    public EventInfo addEventProperties(final String k, final Object v) { eventProperties.put(k, v); return this; }

    public EventInfo addEventProperties(final Map<String, Object> eventProperties) { this.eventProperties.putAll(eventProperties); return this; }

    public EventInfo removeEventProperties(final String eventProperties) { this.eventProperties.remove(eventProperties); return this; }

    public EventInfo clearEventProperties() { eventProperties.clear(); return this; }

    public EventInfo setSourceUserName(final String sourceUserName) { this.sourceUserName = sourceUserName; return this; }

    public EventInfo setSourceUser(final UserInfo sourceUser) { this.sourceUser = sourceUser; return this; }

    public EventInfo setSourceClientId(final String sourceClientId) { this.sourceClientId = sourceClientId; return this; }

    public EventInfo setSituation(final SituationInfo situation) { this.situation = situation; return this; }

    public EventInfo setAckUserName(final String ackUserName) { this.ackUserName = ackUserName; return this; }

    public EventInfo setAckClientId(final String ackClientId) { this.ackClientId = ackClientId; return this; }

    public EventInfo setAckClientName(final String ackClientName) { this.ackClientName = ackClientName; return this; }

    public EventInfo setInitial(final Boolean initial) { this.initial = initial; return this; }

    public EventInfo setLastModified(final DateTime lastModified) { this.lastModified = lastModified; return this; }

    /**
     * Fluent builder. These defaults apply only to a new Builder, not to the copy constructor:
     * ackState is NO_ACK_NEEDED, audibleNotify and initial are TRUE, and eventProperties starts
     * empty. id, ackTime, eventTime, situationType, severity and sourceId have no default and must
     * be set before build().
     */
    public static class Builder {
        private Long eventId;
        private String id;
        private AckStateEnum ackState = AckStateEnum.NO_ACK_NEEDED;
        private DateTime ackTime;
        private Integer wakeup;
        private DateTime eventTime;
        private Boolean audibleNotify = Boolean.TRUE;
        private String situationType;
        private Integer severity;
        private String generatorId;
        private DeviceInfo generatorDevice;
        private String sourceId;
        private DeviceInfo sourceDevice;
        private Map<String, Object> eventProperties = new HashMap<>();
        private String sourceUserName;
        private UserInfo sourceUser;
        private String sourceClientId;
        private SituationInfo situation;
        private String ackUserName;
        private String ackClientId;
        private String ackClientName;
        private Boolean initial = Boolean.TRUE;
        /**
         * This captures the time the Builder was created, not the time build() is called. A
         * Builder kept and reused keeps stamping that same instant.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Copies every field of an existing entity, including eventId. The result therefore refers
         * to the same row unless eventId is changed. Optional fields are unwrapped back to null.
         */
        public Builder(final EventInfo original) {
            this.eventId = original.getEventId().orElse(null);
            this.id = original.getId();
            this.ackState = original.getAckState();
            this.ackTime = original.getAckTime();
            this.wakeup = original.getWakeup().orElse(null);
            this.eventTime = original.getEventTime();
            this.audibleNotify = original.isAudibleNotify();
            this.situationType = original.getSituationType();
            this.severity = original.getSeverity();
            this.generatorId = original.getGeneratorId().orElse(null);
            this.generatorDevice = original.getGeneratorDevice().orElse(null);
            this.sourceId = original.getSourceId();
            this.sourceDevice = original.getSourceDevice().orElse(null);
            // Copies the entries into the Builder's own HashMap. Later edits made through this
            // Builder leave the original entity's map unchanged.
            addEventProperties(original.getEventProperties());
            this.sourceUserName = original.getSourceUserName().orElse(null);
            this.sourceUser = original.getSourceUser().orElse(null);
            this.sourceClientId = original.getSourceClientId().orElse(null);
            this.situation = original.getSituation().orElse(null);
            this.ackUserName = original.getAckUserName().orElse(null);
            this.ackClientId = original.getAckClientId().orElse(null);
            this.ackClientName = original.getAckClientName().orElse(null);
            this.initial = original.isInitial();
            this.lastModified = original.getLastModified();
        }

        public Builder eventId(final Long eventId) { this.eventId = eventId; return this; }

        public Builder id(final String id) { this.id = id; return this; }

        public Builder ackState(final AckStateEnum ackState) { this.ackState = ackState; return this; }

        public Builder ackTime(final DateTime ackTime) { this.ackTime = ackTime; return this; }

        public Builder wakeup(final Integer wakeup) { this.wakeup = wakeup; return this; }

        public Builder eventTime(final DateTime eventTime) { this.eventTime = eventTime; return this; }

        public Builder audibleNotify(final Boolean audibleNotify) { this.audibleNotify = audibleNotify; return this; }

        public Builder situationType(final String situationType) { this.situationType = situationType; return this; }

        public Builder severity(final Integer severity) { this.severity = severity; return this; }

        public Builder generatorId(final String generatorId) { this.generatorId = generatorId; return this; }

        public Builder generatorDevice(final DeviceInfo generatorDevice) { this.generatorDevice = generatorDevice; return this; }

        public Builder sourceId(final String sourceId) { this.sourceId = sourceId; return this; }

        public Builder sourceDevice(final DeviceInfo sourceDevice) { this.sourceDevice = sourceDevice; return this; }

        public Builder addEventProperties(final String k, final Object v) { eventProperties.put(k, v); return this; }

        public Builder addEventProperties(final Map<String, Object> eventProperties) { this.eventProperties.putAll(eventProperties); return this; }

        public Builder removeEventProperties(final String eventProperties) { this.eventProperties.remove(eventProperties); return this; }

        public Builder clearEventProperties() { this.eventProperties.clear(); return this; }

        public Builder sourceUserName(final String sourceUserName) { this.sourceUserName = sourceUserName; return this; }

        public Builder sourceUser(final UserInfo sourceUser) { this.sourceUser = sourceUser; return this; }

        public Builder sourceClientId(final String sourceClientId) { this.sourceClientId = sourceClientId; return this; }

        public Builder situation(final SituationInfo situation) { this.situation = situation; return this; }

        public Builder ackUserName(final String ackUserName) { this.ackUserName = ackUserName; return this; }

        public Builder ackClientId(final String ackClientId) { this.ackClientId = ackClientId; return this; }

        public Builder ackClientName(final String ackClientName) { this.ackClientName = ackClientName; return this; }

        public Builder initial(final Boolean initial) { this.initial = initial; return this; }

        public Builder lastModified(final DateTime lastModified) { this.lastModified = lastModified; return this; }

        /**
         * The Builder's own map is passed on, so the entity and the Builder share it. The
         * constructor's null checks run here.
         */
        public EventInfo build() {
            return new EventInfo(eventId, id, ackState, ackTime, wakeup, eventTime, audibleNotify, situationType, severity, generatorId, generatorDevice, sourceId, sourceDevice, eventProperties, sourceUserName, sourceUser, sourceClientId, situation, ackUserName, ackClientId, ackClientName, initial, lastModified);
        }
    }

    /**
     * Compares field by field, eventId included. Two unsaved copies with equal data are therefore
     * equal, but once one of them gets an id they are not. generatorDevice and situation are not
     * compared. When adding a field, keep this method and hashCode using the same set.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EventInfo)) {
            return false;
        }
        EventInfo that = (EventInfo) other;
        // Guava's Objects.equal treats two nulls as equal, so optional fields left unset on both
        // sides still match.
        return Objects.equal(this.eventId, that.eventId) && Objects.equal(this.id, that.id) && Objects.equal(this.ackState, that.ackState) && Objects.equal(this.ackTime, that.ackTime) && Objects.equal(this.wakeup, that.wakeup) && Objects.equal(this.eventTime, that.eventTime) && Objects.equal(this.audibleNotify, that.audibleNotify) && Objects.equal(this.situationType, that.situationType) && Objects.equal(this.severity, that.severity) && Objects.equal(this.generatorId, that.generatorId) && Objects.equal(this.sourceId, that.sourceId) && Objects.equal(this.sourceDevice, that.sourceDevice) && Objects.equal(this.eventProperties, that.eventProperties) && Objects.equal(this.sourceUserName, that.sourceUserName) && Objects.equal(this.sourceUser, that.sourceUser) && Objects.equal(this.sourceClientId, that.sourceClientId) && Objects.equal(this.ackUserName, that.ackUserName) && Objects.equal(this.ackClientId, that.ackClientId) && Objects.equal(this.ackClientName, that.ackClientName) && Objects.equal(this.initial, that.initial) && Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares. The hash changes when eventId is
        // assigned on insert, or when any mutable field changes. An instance kept in a hash-based
        // collection across such a change will no longer be found.
        return Objects.hashCode(eventId, id, ackState, ackTime, wakeup, eventTime, audibleNotify, situationType, severity, generatorId, sourceId, sourceDevice, eventProperties, sourceUserName, sourceUser, sourceClientId, ackUserName, ackClientId, ackClientName, initial, lastModified);
    }

    /**
     * Fields that are null are left out of the output, so an unsaved entity prints without
     * eventId.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(EventInfo.class)
                .add("eventId", eventId)
                .add("id", id)
                .add("ackState", ackState)
                .add("ackTime", ackTime)
                .add("wakeup", wakeup)
                .add("eventTime", eventTime)
                .add("audibleNotify", audibleNotify)
                .add("situationType", situationType)
                .add("severity", severity)
                .add("generatorId", generatorId)
                .add("sourceId", sourceId)
                .add("sourceDevice", sourceDevice)
                .add("eventProperties", eventProperties)
                .add("sourceUserName", sourceUserName)
                .add("sourceUser", sourceUser)
                .add("sourceClientId", sourceClientId)
                .add("ackUserName", ackUserName)
                .add("ackClientId", ackClientId)
                .add("ackClientName", ackClientName)
                .add("initial", initial)
                .add("lastModified", lastModified)
    .omitNullValues()            .toString();
    }

    public static Builder builder() { return new Builder(); }

    /**
     * A shortcut for new Builder(copy).
     */
    public static Builder builder(EventInfo copy) { return new Builder(copy); }

    /**
     * A query operation that selects this entity by its generated key. The raw cast adapts the
     * type that isEqualTo returns to Operation<EventInfo>. Before the first insert, eventId is
     * null and is passed to isEqualTo as it is.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Operation<EventInfo> identity() {
        return (Operation) Field.EVENT_ID.isEqualTo(eventId);
    }

}
