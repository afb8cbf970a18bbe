/*
 * Maps one row of the event table to a persistent entity and offers three ways to fill it: the
 * constructor that checks required fields, the fluent Builder, and merge, which copies chosen
 * fields from another instance through the setters. Each setter hands the old value, the new value
 * and its Field constant to the inherited modified hook before overwriting. The in-place property
 * methods pass only the constant. The Field enum describes each property by name, type, optional
 * and join flags, and a getter and setter pair, so code working from the enum can read and write
 * any property. shadow makes a detached copy to compare against later, and identity turns the key
 * into a query operation.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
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

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "event")
@BatchSize(size = 555)
public class EventInfo extends EntityWithId implements AggregatedInfo {

    /**
     * With allocationSize 1 the provider takes one sequence value per inserted row. eventId is
     * therefore null on a new event, including one from the Builder, until it is persisted or set
     * by hand.
     */
    @Id
    @SequenceGenerator(name = "event_event_id_seq", sequenceName = "event_event_id_seq", allocationSize = 1)
    @GeneratedValue(strategy= GenerationType.SEQUENCE, generator="event_event_id_seq")
    @Column(name = "event_id")
    private Long eventId;

    @Column(name = "id")
    private String id;

    /**
     * Stored as the constant's name, not its ordinal, so renaming an AckStateEnum constant leaves
     * existing rows holding a name that no longer maps.
     */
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

    /**
     * EAGER fetching loads this device with every event, and the same goes for sourceDevice,
     * sourceUser and situation. Only serviceRef and system are fetched lazily.
     */
    @JoinColumn(name = "generator_device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceInfo generatorDevice;

    @Column(name = "source_id")
    private String sourceId;

    @JoinColumn(name = "source_device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceInfo sourceDevice;

    /**
     * The constructor requires this map but only rejects null. The map object itself is held, so
     * the in-place add, remove and clear methods write into whichever map the builder or caller
     * supplied.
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
     * The resource (device, data source ...) the event is about.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "service_ref_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ResourceRefInfo serviceRef;

    /**
     * For an event gathered from another site, that site.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "system_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemInfo system;

    /**
     * For an event gathered from another site, its links there.
     */
    @Column(name = "links")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, String> links;

    /**
     * When an event that needs acknowledging is acknowledged automatically, if nobody does.
     */
    @Column(name = "auto_ack_target_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime autoAckTargetTime;

    public enum Field implements DbField<EventInfo> {
        /**
         * For optional fields the accessor is the Optional-returning getter. EVENT_ID's accessor
         * therefore yields Optional<Long> while its setter takes a plain Long, so a value read
         * through one must be unwrapped before it is passed to the other.
         */
        EVENT_ID("eventId", Long.class, true, false, EventInfo::getEventId, EventInfo::setEventId),
        ID("id", String.class, false, false, EventInfo::getId, EventInfo::setId),
        ACK_STATE("ackState", AckStateEnum.class, false, false, EventInfo::getAckState, EventInfo::setAckState),
        ACK_TIME("ackTime", DateTime.class, false, false, EventInfo::getAckTime, EventInfo::setAckTime),
        WAKEUP("wakeup", Integer.class, true, false, EventInfo::getWakeup, EventInfo::setWakeup),
        /**
         * The name is the Java field name, not the column. TIME is eventTime over column time, and
         * PROPERTIES is eventProperties over column properties.
         */
        TIME("eventTime", DateTime.class, false, false, EventInfo::getEventTime, EventInfo::setEventTime),
        AUDIBLE_NOTIFY("audibleNotify", Boolean.class, false, false, EventInfo::isAudibleNotify, EventInfo::setAudibleNotify),
        SITUATION_TYPE("situationType", String.class, false, false, EventInfo::getSituationType, EventInfo::setSituationType),
        SEVERITY("severity", Integer.class, false, false, EventInfo::getSeverity, EventInfo::setSeverity),
        GENERATOR_ID("generatorId", String.class, true, false, EventInfo::getGeneratorId, EventInfo::setGeneratorId),
        GENERATORDEVICE("generatorDevice", DeviceInfo.class, true, true, EventInfo::getGeneratorDevice, EventInfo::setGeneratorDevice),
        SOURCE_ID("sourceId", String.class, false, false, EventInfo::getSourceId, EventInfo::setSourceId),
        SOURCEDEVICE("sourceDevice", DeviceInfo.class, true, true, EventInfo::getSourceDevice, EventInfo::setSourceDevice),
        /**
         * Typed with the raw Map.class. The accessor returns the read-only view from
         * getEventProperties, while the setter replaces the whole map.
         */
        PROPERTIES("eventProperties", Map.class, false, false, EventInfo::getEventProperties, EventInfo::setEventProperties),
        SOURCE_USER_NAME("sourceUserName", String.class, true, false, EventInfo::getSourceUserName, EventInfo::setSourceUserName),
        SOURCEUSER("sourceUser", UserInfo.class, true, true, EventInfo::getSourceUser, EventInfo::setSourceUser),
        SOURCE_CLIENT_ID("sourceClientId", String.class, true, false, EventInfo::getSourceClientId, EventInfo::setSourceClientId),
        SITUATION("situation", SituationInfo.class, true, true, EventInfo::getSituation, EventInfo::setSituation),
        ACK_USER_NAME("ackUserName", String.class, true, false, EventInfo::getAckUserName, EventInfo::setAckUserName),
        ACK_CLIENT_ID("ackClientId", String.class, true, false, EventInfo::getAckClientId, EventInfo::setAckClientId),
        ACK_CLIENT_NAME("ackClientName", String.class, true, false, EventInfo::getAckClientName, EventInfo::setAckClientName),
        INITIAL("initial", Boolean.class, false, false, EventInfo::isInitial, EventInfo::setInitial),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, EventInfo::getLastModified, EventInfo::setLastModified),
        SERVICE_REF("serviceRef", ResourceRefInfo.class, true, true, EventInfo::getServiceRef, EventInfo::setServiceRef),
        SYSTEM("system", SystemInfo.class, true, true, EventInfo::getSystem, EventInfo::setSystem),
        /**
         * LINKS is the only map flagged optional. PROPERTIES is required.
         */
        LINKS("links", Map.class, true, false, EventInfo::getLinks, EventInfo::setLinks),
        AUTO_ACK_TARGET_TIME("autoAckTargetTime", DateTime.class, true, false, EventInfo::getAutoAckTargetTime, EventInfo::setAutoAckTargetTime);

        private final String name;
        private final Class<?> type;
        private final Function<EventInfo, Object> accessor;
        private final BiConsumer<EventInfo, Object> setter;
        /**
         * True for the sixteen fields the constructor lets be null, which are also the fields
         * whose getter returns Optional.
         */
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<EventInfo, Object> accessor, BiConsumer<EventInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The generic V lets typed references such as EventInfo::setEventId be passed. Their
            // returned EventInfo is discarded, because a BiConsumer accepts a value-returning
            // method reference.
            this.setter = (BiConsumer<EventInfo, Object>) setter;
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
        public Class<EventInfo> getEntityClass() {
            return EventInfo.class;
        }

        @Override
        public Function<EventInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<EventInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected EventInfo() {
    }

    /**
     * Every argument but the optional ones (eventId, wakeup, generatorId, generatorDevice, sourceDevice, sourceUserName, sourceUser, sourceClientId, situation, ackUserName, ackClientId, ackClientName, serviceRef, system, links, autoAckTargetTime) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public EventInfo(Long eventId, String id, AckStateEnum ackState, DateTime ackTime, Integer wakeup, DateTime eventTime, Boolean audibleNotify, String situationType, Integer severity, String generatorId, DeviceInfo generatorDevice, String sourceId, DeviceInfo sourceDevice, Map<String, Object> eventProperties, String sourceUserName, UserInfo sourceUser, String sourceClientId, SituationInfo situation, String ackUserName, String ackClientId, String ackClientName, Boolean initial, DateTime lastModified, ResourceRefInfo serviceRef, SystemInfo system, Map<String, String> links, DateTime autoAckTargetTime) {
        // Not checked: a new event normally has no key until the sequence fills it.
        this.eventId = eventId;
        // Checks run in parameter order, and each required field is assigned right after its own
        // check. With id and ackState both null, the exception names id.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(ackState, "ackState (AckStateEnum) is a required field");
        this.ackState = ackState;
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
        // An empty map is accepted. The map is kept by reference, so later addEventProperties
        // calls also change the caller's map.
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
        // The Builder supplies DateTime.now() here by default, so only direct constructor callers
        // must give it explicitly.
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        this.serviceRef = serviceRef;
        this.system = system;
        this.links = links;
        this.autoAckTargetTime = autoAckTargetTime;
    }

    /**
     * Each Optional getter wraps the current field value on every call, so Optional.empty() means
     * the column is null at that moment.
     */
    public Optional<Long> getEventId() {
        return Optional.ofNullable(eventId);
    }

    @Override
    public String getId() {
        return id;
    }

    public AckStateEnum getAckState() {
        return ackState;
    }

    public DateTime getAckTime() {
        return ackTime;
    }

    public Optional<Integer> getWakeup() {
        return Optional.ofNullable(wakeup);
    }

    public DateTime getEventTime() {
        return eventTime;
    }

    /**
     * Boxed rather than primitive, like isInitial. After setAudibleNotify(null), or a merge from
     * an instance holding null, using the result as a boolean throws NullPointerException.
     */
    public Boolean isAudibleNotify() {
        return audibleNotify;
    }

    public String getSituationType() {
        return situationType;
    }

    public Integer getSeverity() {
        return severity;
    }

    public Optional<String> getGeneratorId() {
        return Optional.ofNullable(generatorId);
    }

    public Optional<DeviceInfo> getGeneratorDevice() {
        return Optional.ofNullable(generatorDevice);
    }

    public String getSourceId() {
        return sourceId;
    }

    public Optional<DeviceInfo> getSourceDevice() {
        return Optional.ofNullable(sourceDevice);
    }

    public Map<String, Object> getEventProperties() {
        // Returns a read-only view over the live map, not a copy. Later addEventProperties calls
        // show through it, put on it throws UnsupportedOperationException, and a null field gives
        // null rather than an empty map.
        return eventProperties == null ? null : Collections.unmodifiableMap(eventProperties);
    }

    public Optional<String> getSourceUserName() {
        return Optional.ofNullable(sourceUserName);
    }

    public Optional<UserInfo> getSourceUser() {
        return Optional.ofNullable(sourceUser);
    }

    public Optional<String> getSourceClientId() {
        return Optional.ofNullable(sourceClientId);
    }

    public Optional<SituationInfo> getSituation() {
        return Optional.ofNullable(situation);
    }

    public Optional<String> getAckUserName() {
        return Optional.ofNullable(ackUserName);
    }

    public Optional<String> getAckClientId() {
        return Optional.ofNullable(ackClientId);
    }

    public Optional<String> getAckClientName() {
        return Optional.ofNullable(ackClientName);
    }

    public Boolean isInitial() {
        return initial;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public Optional<ResourceRefInfo> getServiceRef() {
        return Optional.ofNullable(serviceRef);
    }

    @Override
    public Optional<SystemInfo> getSystem() {
        return Optional.ofNullable(system);
    }

    @Override
    public Optional<Map<String, String>> getLinks() {
        // Returns the held map itself, not a view, so callers can change its contents without
        // modified being called.
        return Optional.ofNullable(links);
    }

    public Optional<DateTime> getAutoAckTargetTime() {
        return Optional.ofNullable(autoAckTargetTime);
    }

    /**
     * Every setter passes the current value to modified before assigning, because the assignment
     * loses the old value. None of them checks for null, so fields the constructor requires can be
     * cleared here.
     */
    public EventInfo setEventId(Long eventId) {
        modified(this.eventId, eventId, Field.EVENT_ID);
        this.eventId = eventId;
        return this;
    }

    @Override
    public EventInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public EventInfo setAckState(AckStateEnum ackState) {
        modified(this.ackState, ackState, Field.ACK_STATE);
        this.ackState = ackState;
        return this;
    }

    public EventInfo setAckTime(DateTime ackTime) {
        modified(this.ackTime, ackTime, Field.ACK_TIME);
        this.ackTime = ackTime;
        return this;
    }

    public EventInfo setWakeup(Integer wakeup) {
        modified(this.wakeup, wakeup, Field.WAKEUP);
        this.wakeup = wakeup;
        return this;
    }

    public EventInfo setEventTime(DateTime eventTime) {
        // Uses Field.TIME, whose name is eventTime; the enum constant does not follow the field
        // name here.
        modified(this.eventTime, eventTime, Field.TIME);
        this.eventTime = eventTime;
        return this;
    }

    public EventInfo setAudibleNotify(Boolean audibleNotify) {
        modified(this.audibleNotify, audibleNotify, Field.AUDIBLE_NOTIFY);
        this.audibleNotify = audibleNotify;
        return this;
    }

    public EventInfo setSituationType(String situationType) {
        modified(this.situationType, situationType, Field.SITUATION_TYPE);
        this.situationType = situationType;
        return this;
    }

    public EventInfo setSeverity(Integer severity) {
        modified(this.severity, severity, Field.SEVERITY);
        this.severity = severity;
        return this;
    }

    public EventInfo setGeneratorId(String generatorId) {
        modified(this.generatorId, generatorId, Field.GENERATOR_ID);
        this.generatorId = generatorId;
        return this;
    }

    public EventInfo setGeneratorDevice(DeviceInfo generatorDevice) {
        modified(this.generatorDevice, generatorDevice, Field.GENERATORDEVICE);
        this.generatorDevice = generatorDevice;
        return this;
    }

    public EventInfo setSourceId(String sourceId) {
        modified(this.sourceId, sourceId, Field.SOURCE_ID);
        this.sourceId = sourceId;
        return this;
    }

    public EventInfo setSourceDevice(DeviceInfo sourceDevice) {
        modified(this.sourceDevice, sourceDevice, Field.SOURCEDEVICE);
        this.sourceDevice = sourceDevice;
        return this;
    }

    /**
     * Replaces the reference rather than the contents, and modified receives both maps. Passing
     * null makes the add, remove and clear methods throw NullPointerException afterwards.
     */
    public EventInfo setEventProperties(Map<String, Object> eventProperties) {
        modified(this.eventProperties, eventProperties, Field.PROPERTIES);
        this.eventProperties = eventProperties;
        return this;
    }

    /**
     * modified gets only the field, since the contents change in place and no separate old value
     * exists. It runs before the put, so the change is reported even when the put then throws:
     * NullPointerException for a null map, or UnsupportedOperationException for an unmodifiable
     * one.
     */
    public EventInfo addEventProperties(String k, Object v) {
        modified(Field.PROPERTIES);
        eventProperties.put(k, v);
        return this;
    }

    /**
     * putAll adds new keys and overwrites existing ones, for example {a=1, b=2} plus {b=3} gives
     * {a=1, b=3}. A null argument throws NullPointerException after modified has already run.
     */
    public EventInfo addEventProperties(Map<String, Object> eventProperties) {
        modified(Field.PROPERTIES);
        this.eventProperties.putAll(eventProperties);
        return this;
    }

    /**
     * The argument is the key to drop. A missing key leaves the map unchanged, but modified is
     * still called.
     */
    public EventInfo removeEventProperties(String eventProperties) {
        modified(Field.PROPERTIES);
        this.eventProperties.remove(eventProperties);
        return this;
    }

    /**
     * Leaves an empty map, not null, so later add calls keep working.
     */
    public EventInfo clearEventProperties() {
        modified(Field.PROPERTIES);
        eventProperties.clear();
        return this;
    }

    public EventInfo setSourceUserName(String sourceUserName) {
        modified(this.sourceUserName, sourceUserName, Field.SOURCE_USER_NAME);
        this.sourceUserName = sourceUserName;
        return this;
    }

    public EventInfo setSourceUser(UserInfo sourceUser) {
        modified(this.sourceUser, sourceUser, Field.SOURCEUSER);
        this.sourceUser = sourceUser;
        return this;
    }

    public EventInfo setSourceClientId(String sourceClientId) {
        modified(this.sourceClientId, sourceClientId, Field.SOURCE_CLIENT_ID);
        this.sourceClientId = sourceClientId;
        return this;
    }

    public EventInfo setSituation(SituationInfo situation) {
        modified(this.situation, situation, Field.SITUATION);
        this.situation = situation;
        return this;
    }

    public EventInfo setAckUserName(String ackUserName) {
        modified(this.ackUserName, ackUserName, Field.ACK_USER_NAME);
        this.ackUserName = ackUserName;
        return this;
    }

    public EventInfo setAckClientId(String ackClientId) {
        modified(this.ackClientId, ackClientId, Field.ACK_CLIENT_ID);
        this.ackClientId = ackClientId;
        return this;
    }

    public EventInfo setAckClientName(String ackClientName) {
        modified(this.ackClientName, ackClientName, Field.ACK_CLIENT_NAME);
        this.ackClientName = ackClientName;
        return this;
    }

    public EventInfo setInitial(Boolean initial) {
        modified(this.initial, initial, Field.INITIAL);
        this.initial = initial;
        return this;
    }

    @Override
    public EventInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public EventInfo setServiceRef(ResourceRefInfo serviceRef) {
        modified(this.serviceRef, serviceRef, Field.SERVICE_REF);
        this.serviceRef = serviceRef;
        return this;
    }

    public EventInfo setSystem(SystemInfo system) {
        modified(this.system, system, Field.SYSTEM);
        this.system = system;
        return this;
    }

    /**
     * Held by reference like the properties. links has no add or remove methods here, so through
     * this class it changes only by replacing the whole map.
     */
    public EventInfo setLinks(Map<String, String> links) {
        modified(this.links, links, Field.LINKS);
        this.links = links;
        return this;
    }

    public EventInfo setAutoAckTargetTime(DateTime autoAckTargetTime) {
        modified(this.autoAckTargetTime, autoAckTargetTime, Field.AUTO_ACK_TARGET_TIME);
        this.autoAckTargetTime = autoAckTargetTime;
        return this;
    }

    /**
     * Holds values for the checking constructor. Six required fields have no default and must be
     * set before build(): id, ackTime, eventTime, situationType, severity and sourceId.
     */
    public static class Builder {
        private Long eventId;
        private String id;
        /**
         * Even with this default, the constructor still requires ackTime, so it must be given.
         */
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
        /**
         * Each builder gets its own HashMap, so addEventProperties works before
         * eventProperties(...) is ever called.
         */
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
         * Taken when the builder is created, not when build() runs. A builder built five minutes
         * after creation still stamps its creation time.
         */
        private DateTime lastModified = DateTime.now();
        private ResourceRefInfo serviceRef;
        private SystemInfo system;
        private Map<String, String> links;
        private DateTime autoAckTargetTime;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(EventInfo original) {
            // Field initializers run before this body. eventProperties already holds a fresh
            // HashMap here, and the DateTime.now() default for lastModified is overwritten below.
            eventId = original.getEventId().orElse(null);
            // Required fields are read directly. Optional ones go through their Optional getters
            // and orElse(null), which yields the same value.
            id = original.id;
            ackState = original.ackState;
            ackTime = original.ackTime;
            wakeup = original.getWakeup().orElse(null);
            eventTime = original.eventTime;
            audibleNotify = original.audibleNotify;
            situationType = original.situationType;
            severity = original.severity;
            generatorId = original.getGeneratorId().orElse(null);
            generatorDevice = original.getGeneratorDevice().orElse(null);
            sourceId = original.sourceId;
            sourceDevice = original.getSourceDevice().orElse(null);
            // Copies the entries through the read-only view into the builder's own map. If the
            // original's map is null, putAll(null) throws NullPointerException and no builder is
            // created.
            addEventProperties(original.getEventProperties());
            sourceUserName = original.getSourceUserName().orElse(null);
            sourceUser = original.getSourceUser().orElse(null);
            sourceClientId = original.getSourceClientId().orElse(null);
            situation = original.getSituation().orElse(null);
            ackUserName = original.getAckUserName().orElse(null);
            ackClientId = original.getAckClientId().orElse(null);
            ackClientName = original.getAckClientName().orElse(null);
            initial = original.initial;
            lastModified = original.lastModified;
            serviceRef = original.getServiceRef().orElse(null);
            system = original.getSystem().orElse(null);
            // Taken by reference, so the built entity and the original share one links map.
            links = original.getLinks().orElse(null);
            autoAckTargetTime = original.getAutoAckTargetTime().orElse(null);
        }

        public Builder eventId(Long eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder ackState(AckStateEnum ackState) {
            this.ackState = ackState;
            return this;
        }

        public Builder ackTime(DateTime ackTime) {
            this.ackTime = ackTime;
            return this;
        }

        public Builder wakeup(Integer wakeup) {
            this.wakeup = wakeup;
            return this;
        }

        public Builder eventTime(DateTime eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public Builder audibleNotify(Boolean audibleNotify) {
            this.audibleNotify = audibleNotify;
            return this;
        }

        public Builder situationType(String situationType) {
            this.situationType = situationType;
            return this;
        }

        public Builder severity(Integer severity) {
            this.severity = severity;
            return this;
        }

        public Builder generatorId(String generatorId) {
            this.generatorId = generatorId;
            return this;
        }

        public Builder generatorDevice(DeviceInfo generatorDevice) {
            this.generatorDevice = generatorDevice;
            return this;
        }

        public Builder sourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder sourceDevice(DeviceInfo sourceDevice) {
            this.sourceDevice = sourceDevice;
            return this;
        }

        /**
         * Replaces the builder's map. Later add and remove calls then write into the passed map,
         * and passing null makes those calls throw and build() fail.
         */
        public Builder eventProperties(Map<String, Object> eventProperties) {
            this.eventProperties = eventProperties;
            return this;
        }

        public Builder addEventProperties(String k, Object v) {
            eventProperties.put(k, v);
            return this;
        }

        /**
         * Goes through the builder's current map, so after eventProperties(...) it writes into the
         * caller's map. A null argument throws NullPointerException.
         */
        public Builder addEventProperties(Map<String, Object> eventProperties) {
            this.eventProperties.putAll(eventProperties);
            return this;
        }

        public Builder removeEventProperties(String eventProperties) {
            this.eventProperties.remove(eventProperties);
            return this;
        }

        public Builder clearEventProperties() {
            eventProperties.clear();
            return this;
        }

        public Builder sourceUserName(String sourceUserName) {
            this.sourceUserName = sourceUserName;
            return this;
        }

        public Builder sourceUser(UserInfo sourceUser) {
            this.sourceUser = sourceUser;
            return this;
        }

        public Builder sourceClientId(String sourceClientId) {
            this.sourceClientId = sourceClientId;
            return this;
        }

        public Builder situation(SituationInfo situation) {
            this.situation = situation;
            return this;
        }

        public Builder ackUserName(String ackUserName) {
            this.ackUserName = ackUserName;
            return this;
        }

        public Builder ackClientId(String ackClientId) {
            this.ackClientId = ackClientId;
            return this;
        }

        public Builder ackClientName(String ackClientName) {
            this.ackClientName = ackClientName;
            return this;
        }

        public Builder initial(Boolean initial) {
            this.initial = initial;
            return this;
        }

        /**
         * Overrides the creation-time default, for example to keep the timestamp of a stored
         * event.
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder serviceRef(ResourceRefInfo serviceRef) {
            this.serviceRef = serviceRef;
            return this;
        }

        public Builder system(SystemInfo system) {
            this.system = system;
            return this;
        }

        public Builder links(Map<String, String> links) {
            this.links = links;
            return this;
        }

        public Builder autoAckTargetTime(DateTime autoAckTargetTime) {
            this.autoAckTargetTime = autoAckTargetTime;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public EventInfo build() {
            // Each call passes the same eventProperties and links objects. Two entities built from
            // one builder share these maps, so an addEventProperties on one shows in the other.
            // The required-field checks run in the constructor, not here.
            return new EventInfo(eventId, id, ackState, ackTime, wakeup, eventTime, audibleNotify, situationType, severity, generatorId, generatorDevice, sourceId, sourceDevice, eventProperties, sourceUserName, sourceUser, sourceClientId, situation, ackUserName, ackClientId, ackClientName, initial, lastModified, serviceRef, system, links, autoAckTargetTime);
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
        // instanceof also turns null into false and accepts subclasses.
        if (!(other instanceof EventInfo)) {
            return false;
        }
        EventInfo that = (EventInfo) other;
        // Compares 21 fields and leaves out the six @ManyToOne relations. The properties and links
        // maps are compared by contents. Joda DateTime equality also compares the chronology, so
        // the same instant in two time zones makes two events unequal.
        return Objects.equal(eventId, that.eventId)
                && Objects.equal(id, that.id)
                && Objects.equal(ackState, that.ackState)
                && Objects.equal(ackTime, that.ackTime)
                && Objects.equal(wakeup, that.wakeup)
                && Objects.equal(eventTime, that.eventTime)
                && Objects.equal(audibleNotify, that.audibleNotify)
                && Objects.equal(situationType, that.situationType)
                && Objects.equal(severity, that.severity)
                && Objects.equal(generatorId, that.generatorId)
                && Objects.equal(sourceId, that.sourceId)
                && Objects.equal(eventProperties, that.eventProperties)
                && Objects.equal(sourceUserName, that.sourceUserName)
                && Objects.equal(sourceClientId, that.sourceClientId)
                && Objects.equal(ackUserName, that.ackUserName)
                && Objects.equal(ackClientId, that.ackClientId)
                && Objects.equal(ackClientName, that.ackClientName)
                && Objects.equal(initial, that.initial)
                && Objects.equal(lastModified, that.lastModified)
                && Objects.equal(links, that.links)
                && Objects.equal(autoAckTargetTime, that.autoAckTargetTime);
    }

    @Override
    public int hashCode() {
        // Uses the same 21 fields as equals, so equal events hash equally. Because eventId and the
        // changeable columns are included, changing them while the entity is a HashSet member or
        // HashMap key leaves it under its old hash.
        return Objects.hashCode(eventId, id, ackState, ackTime, wakeup, eventTime, audibleNotify, situationType, severity, generatorId, sourceId, eventProperties, sourceUserName, sourceClientId, ackUserName, ackClientId, ackClientName, initial, lastModified, links, autoAckTargetTime);
    }

    @Override
    public String toString() {
        // Prints the same fields as equals and touches no related entity. omitNullValues drops
        // unset fields, so an event without a wakeup prints no wakeup entry.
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
                .add("eventProperties", eventProperties)
                .add("sourceUserName", sourceUserName)
                .add("sourceClientId", sourceClientId)
                .add("ackUserName", ackUserName)
                .add("ackClientId", ackClientId)
                .add("ackClientName", ackClientName)
                .add("initial", initial)
                .add("lastModified", lastModified)
                .add("links", links)
                .add("autoAckTargetTime", autoAckTargetTime)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Goes through the copying constructor, so an original whose properties map is null throws
     * NullPointerException here.
     */
    public static Builder builder(EventInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<EventInfo> identity() {
        // Built from the eventId held right now. For an event not yet persisted that value is
        // null.
        return Field.EVENT_ID.isEqualTo(eventId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public EventInfo shadow() {
        // Starts from the protected no-argument constructor and assigns fields directly, so
        // modified is never called for the shadow.
        EventInfo shadow = new EventInfo();
        shadow.eventId = eventId;
        shadow.id = id;
        shadow.ackState = ackState;
        shadow.ackTime = ackTime;
        shadow.wakeup = wakeup;
        shadow.eventTime = eventTime;
        shadow.audibleNotify = audibleNotify;
        shadow.situationType = situationType;
        shadow.severity = severity;
        shadow.generatorId = generatorId;
        // Related entities are shared, not copied. Replacing the reference on this entity leaves
        // the shadow's value as it was, but changes inside the related object show in both.
        shadow.generatorDevice = generatorDevice;
        shadow.sourceId = sourceId;
        shadow.sourceDevice = sourceDevice;
        // The properties change in place (addEventProperties ...), so the shadow keeps a copy.
        shadow.eventProperties = eventProperties == null ? null : new HashMap<>(eventProperties);
        shadow.sourceUserName = sourceUserName;
        shadow.sourceUser = sourceUser;
        shadow.sourceClientId = sourceClientId;
        shadow.situation = situation;
        shadow.ackUserName = ackUserName;
        shadow.ackClientId = ackClientId;
        shadow.ackClientName = ackClientName;
        shadow.initial = initial;
        shadow.lastModified = lastModified;
        shadow.serviceRef = serviceRef;
        shadow.system = system;
        // Shared by reference. Replacing links through setLinks leaves the shadow's map as it was,
        // but in-place changes to the shared map show in both.
        shadow.links = links;
        shadow.autoAckTargetTime = autoAckTargetTime;
        return shadow;
    }

    @Override
    public EventInfo merge(EntityBase that) {
        // Rejects null and any other entity type with IllegalArgumentException before the cast.
        Preconditions.checkArgument(that instanceof EventInfo);
        return merge((EventInfo) that);
    }

    public EventInfo merge(EventInfo that) {
        // EnumSet.allOf includes EVENT_ID, but the field-wise merge has no branch for it, so the
        // key is never overwritten.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public EventInfo merge(EventInfo that, Set<Field> fieldsToMerge) {
        // Each branch uses the setter so modified sees old and new values, and fields not in the
        // set stay as they are. For example, {ACK_STATE, ACK_TIME} copies just those two. There is
        // no null check, so a null in that replaces this entity's value, required fields included.
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.ACK_STATE)) {
            setAckState(that.ackState);
        }
        if (fieldsToMerge.contains(Field.ACK_TIME)) {
            setAckTime(that.ackTime);
        }
        if (fieldsToMerge.contains(Field.WAKEUP)) {
            setWakeup(that.wakeup);
        }
        if (fieldsToMerge.contains(Field.TIME)) {
            setEventTime(that.eventTime);
        }
        if (fieldsToMerge.contains(Field.AUDIBLE_NOTIFY)) {
            setAudibleNotify(that.audibleNotify);
        }
        if (fieldsToMerge.contains(Field.SITUATION_TYPE)) {
            setSituationType(that.situationType);
        }
        if (fieldsToMerge.contains(Field.SEVERITY)) {
            setSeverity(that.severity);
        }
        if (fieldsToMerge.contains(Field.GENERATOR_ID)) {
            setGeneratorId(that.generatorId);
        }
        if (fieldsToMerge.contains(Field.GENERATORDEVICE)) {
            setGeneratorDevice(that.generatorDevice);
        }
        if (fieldsToMerge.contains(Field.SOURCE_ID)) {
            setSourceId(that.sourceId);
        }
        if (fieldsToMerge.contains(Field.SOURCEDEVICE)) {
            setSourceDevice(that.sourceDevice);
        }
        if (fieldsToMerge.contains(Field.PROPERTIES)) {
            // Assigned by reference. After the merge both entities hold the same map, so an
            // addEventProperties on either shows in both.
            setEventProperties(that.eventProperties);
        }
        if (fieldsToMerge.contains(Field.SOURCE_USER_NAME)) {
            setSourceUserName(that.sourceUserName);
        }
        if (fieldsToMerge.contains(Field.SOURCEUSER)) {
            setSourceUser(that.sourceUser);
        }
        if (fieldsToMerge.contains(Field.SOURCE_CLIENT_ID)) {
            setSourceClientId(that.sourceClientId);
        }
        if (fieldsToMerge.contains(Field.SITUATION)) {
            setSituation(that.situation);
        }
        if (fieldsToMerge.contains(Field.ACK_USER_NAME)) {
            setAckUserName(that.ackUserName);
        }
        if (fieldsToMerge.contains(Field.ACK_CLIENT_ID)) {
            setAckClientId(that.ackClientId);
        }
        if (fieldsToMerge.contains(Field.ACK_CLIENT_NAME)) {
            setAckClientName(that.ackClientName);
        }
        if (fieldsToMerge.contains(Field.INITIAL)) {
            setInitial(that.initial);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            // Copied like any other field, not reset to now, so the merged entity keeps the
            // source's timestamp.
            setLastModified(that.lastModified);
        }
        if (fieldsToMerge.contains(Field.SERVICE_REF)) {
            setServiceRef(that.serviceRef);
        }
        if (fieldsToMerge.contains(Field.SYSTEM)) {
            setSystem(that.system);
        }
        if (fieldsToMerge.contains(Field.LINKS)) {
            // Also assigned by reference, so the two entities share one links map afterwards.
            setLinks(that.links);
        }
        if (fieldsToMerge.contains(Field.AUTO_ACK_TARGET_TIME)) {
            setAutoAckTargetTime(that.autoAckTargetTime);
        }
        // Returns this entity, not that, so calls can be chained on the target.
        return this;
    }
}
