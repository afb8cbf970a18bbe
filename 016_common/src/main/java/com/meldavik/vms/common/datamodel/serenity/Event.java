/*
 * Represents one event resource: the device or user that raised it, when it happened, its
 * situation type and severity, its acknowledgement state, and optional extras such as a wakeup
 * delay, a generator device and free-form properties. It also carries the etag, links and embedded
 * resources kept by SerenityResource. Jackson builds it through the private annotated constructor,
 * which validates required fields and wraps optional ones in Optional. Builder feeds the same
 * constructor, and copy() lets a caller clone an event and change selected fields. Severity
 * travels as an integer in JSON and is held as EventSeverityEnum in memory, converted in both
 * directions.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.Date;
import com.meldavik.vms.common.datamodel.Id;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

import org.joda.time.DateTime;

public class Event extends SerenityResource {

    /**
     * Property-name constants. The ones used below bind constructor parameters, getters and
     * toString labels to the same JSON keys.
     */
    public static final class Field {
        public static final String ACK_STATE = "ack_state";
        public static final String ACK_USER = "ack_user";
        public static final String ACK_TIME = "ack_time";
        public static final String EVENT_TIME = "time";
        public static final String EVENT_SEARCH_START_TIME = "search_start_time";
        public static final String EVENT_SEARCH_END_TIME = "search_end_time";
        public static final String ID = "id";
        public static final String SITUATION_TYPE = "situation_type";
        public static final String GENERATOR_DEVICE_ID = "generator_device_id";
        public static final String SOURCE_DEVICE_ID = "source_device_id";
        public static final String SOURCE_USER_NAME = "source_user_name";
        public static final String SEVERITY = "severity";
        public static final String WAKEUP = "wakeup";
        public static final String PROPERTIES = "properties";
        public static final String Q_FILTER = "q";
        public static final String AUDIBLE_NOTIFY = "audible_notify";
        public static final String SOURCE_USER_ID = "source_user_id";
    }

    @Id(Field.ID)
    private final String id;
    @Date(Field.EVENT_TIME)
    private final DateTime eventTime;
    private final SituationType situationType;
    private final AckStateEnum ackStateEnum;
    private final DateTime ackTime;
    /**
     * Nullable inputs are stored as Optional so their getters never return null. Required inputs
     * are plain references that the constructor checks for null.
     */
    private final Optional<String> ackUser;
    private final String sourceDeviceId;
    private final Optional<String> sourceUserName;
    private final Optional<Integer> wakeupInSecs;
    private final EventSeverityEnum severity;
    private final Optional<String> generatorDeviceId;
    private final Optional<ImmutableMap<String, Object>> properties;
    /**
     * Held as a Boolean object but required, since the constructor rejects null.
     */
    private final Boolean audibleNotify;
    private final Optional<String> sourceUserId;

    @JsonCreator
    private Event(
            @JsonProperty("etag") String etag,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty(Field.ID) String id,
            @JsonProperty(Field.EVENT_TIME) DateTime eventTime,
            @JsonProperty(Field.SITUATION_TYPE) SituationType situationType,
            @JsonProperty(Field.ACK_STATE) AckStateEnum ackState,
            @JsonProperty(Field.ACK_TIME) DateTime ackTime,
            @JsonProperty(Field.ACK_USER) String ackUser,
            @JsonProperty(Field.SOURCE_DEVICE_ID) String sourceDeviceId,
            @JsonProperty(Field.SOURCE_USER_NAME) String sourceUserName,
            @JsonProperty(Field.WAKEUP) Integer wakeupInSecs,
            @JsonProperty(Field.SEVERITY) Integer severity,
            @JsonProperty(Field.GENERATOR_DEVICE_ID) String generatorDeviceId,
            @JsonProperty(Field.PROPERTIES)ImmutableMap<String, Object> properties,
            @JsonProperty(Field.AUDIBLE_NOTIFY) Boolean audibleNotify,
            @JsonProperty(Field.SOURCE_USER_ID) String sourceUserId,
            @JsonProperty("_embedded") EmbeddedContainer embedded) {
        // The embedded container is handed to the superclass, which is where Builder.copy() later
        // reads it back as an Optional map.
        super(ResourceTypeEnum.EVENT, etag, links, embedded);

        // An empty id or source device id fails with IllegalArgumentException, and a null one
        // fails with NullPointerException.
        Preconditions.checkArgument(!Preconditions.checkNotNull(id).isEmpty());
        Preconditions.checkArgument(!Preconditions.checkNotNull(sourceDeviceId).isEmpty());
        Preconditions.checkNotNull(severity);

        // Severity arrives as an integer. fromInteger maps it to the enum and returns absent for a
        // value with no matching constant, which the next check turns into
        // IllegalArgumentException.
        Optional<EventSeverityEnum> severityOptional = EventSeverityEnum.fromInteger(severity);

        Preconditions.checkArgument(severityOptional.isPresent());

        // Each checkNotNull in this block throws NullPointerException before the object is
        // complete, so a half-filled Builder fails at build().
        this.id = id;
        this.eventTime = Preconditions.checkNotNull(eventTime);
        this.situationType = Preconditions.checkNotNull(situationType);
        this.ackStateEnum = Preconditions.checkNotNull(ackState);
        // ackTime is required while ackUser may be absent, so a Builder must set ackTime even when
        // no ack user is given.
        this.ackTime = Preconditions.checkNotNull(ackTime);
        this.sourceDeviceId = sourceDeviceId;
        this.severity = severityOptional.get();
        this.audibleNotify = Preconditions.checkNotNull(audibleNotify);

        // These six fields are optional, and a null value becomes Optional.absent().
        this.properties = Optional.fromNullable(properties);
        this.ackUser = Optional.fromNullable(ackUser);
        this.sourceUserName = Optional.fromNullable(sourceUserName);
        this.wakeupInSecs = Optional.fromNullable(wakeupInSecs);
        this.generatorDeviceId = Optional.fromNullable(generatorDeviceId);
        this.sourceUserId = Optional.fromNullable(sourceUserId);
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.EVENT_TIME)
    public DateTime getEventTime() {
        return eventTime;
    }

    @JsonProperty(Field.SITUATION_TYPE)
    public SituationType getSituationType() {
        return situationType;
    }

    @JsonProperty(Field.ACK_STATE)
    public AckStateEnum getAckStateEnum() {
        return ackStateEnum;
    }

    @JsonProperty(Field.ACK_TIME)
    public DateTime getAckTime() {
        return ackTime;
    }

    @JsonProperty(Field.ACK_USER)
    public Optional<String> getAckUserName() {
        return ackUser;
    }

    @JsonProperty(Field.SOURCE_DEVICE_ID)
    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    @JsonProperty(Field.SOURCE_USER_NAME)
    public Optional<String> getSourceUserName() {
        return sourceUserName;
    }

    @JsonProperty(Field.WAKEUP)
    public Optional<Integer> getWakeupInSecs() {
        // Wakeup delay in seconds as given. It is absent when the JSON omits wakeup or the builder
        // leaves it unset.
        return wakeupInSecs;
    }

    /**
     * Returns the enum form; the JSON severity value comes from serializeSeverity() below.
     */
    public EventSeverityEnum getEventSeverityEnum() {
        return severity;
    }

    /**
     * Private but annotated, so Jackson writes severity as the enum's integer value, which is the
     * form the constructor reads back through fromInteger.
     */
    @JsonProperty(Field.SEVERITY)
    private Integer serializeSeverity() {
        return severity.intValue();
    }

    @JsonProperty(Field.GENERATOR_DEVICE_ID)
    public Optional<String> getGeneratorDeviceId() {
        return generatorDeviceId;
    }

    @JsonProperty(Field.PROPERTIES)
    public Optional<ImmutableMap<String, Object>> getProperties() {
        return properties;
    }

    @JsonProperty(Field.AUDIBLE_NOTIFY)
    public Boolean isAudibleNotifyEnabled() {
        return audibleNotify;
    }

    @JsonProperty(Field.SOURCE_USER_ID)
    public Optional<String> getSourceUserId() {
        return sourceUserId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Event)) {
            return false;
        }

        Event that = (Event) other;

        // Every local field takes part, compared through Optional where the field is optional, so
        // an absent value equals only another absent value.
        return super.equals(other) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.eventTime, that.eventTime) &&
                Objects.equal(this.situationType, that.situationType) &&
                Objects.equal(this.ackStateEnum, that.ackStateEnum) &&
                Objects.equal(this.ackTime, that.ackTime) &&
                Objects.equal(this.ackUser, that.ackUser) &&
                Objects.equal(this.sourceDeviceId, that.sourceDeviceId) &&
                Objects.equal(this.sourceUserName, that.sourceUserName) &&
                Objects.equal(this.wakeupInSecs, that.wakeupInSecs) &&
                Objects.equal(this.severity, that.severity) &&
                Objects.equal(this.generatorDeviceId, that.generatorDeviceId) &&
                Objects.equal(this.properties, that.properties) &&
                Objects.equal(this.audibleNotify, that.audibleNotify) &&
                Objects.equal(this.sourceUserId, that.sourceUserId);
    }

    @Override
    public int hashCode() {
        // Mixes the same fourteen fields as equals into the superclass hash, so events that
        // compare equal also hash equal.
        return super.hashCode() + Objects.hashCode(id, eventTime, situationType, ackStateEnum, ackTime, ackUser, sourceDeviceId,
                sourceUserName, wakeupInSecs, severity, generatorDeviceId, properties, audibleNotify, sourceUserId);
    }

    @Override
    public String toString() {
        // Includes every local field, with optional ones shown in their Optional form and severity
        // shown as the enum rather than its integer.
        return super.toStringHelper()
                .add(Field.ID, id)
                .add(Field.EVENT_TIME, eventTime)
                .add(Field.SITUATION_TYPE, situationType)
                .add(Field.ACK_STATE, ackStateEnum)
                .add(Field.ACK_TIME, ackTime)
                .add(Field.ACK_USER, ackUser)
                .add(Field.SOURCE_DEVICE_ID, sourceDeviceId)
                .add(Field.SOURCE_USER_NAME, sourceUserName)
                .add(Field.WAKEUP, wakeupInSecs)
                .add(Field.SEVERITY, severity)
                .add(Field.GENERATOR_DEVICE_ID, generatorDeviceId)
                .add(Field.PROPERTIES, properties)
                .add(Field.AUDIBLE_NOTIFY, audibleNotify)
                .add(Field.SOURCE_USER_ID, sourceUserId).toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder holding raw, nullable values. Nothing is validated until build() runs the
     * constructor checks.
     */
    public static final class Builder {
        private String etag;
        private ImmutableMap<SerenityRelationEnum, URI> links;
        private String id;
        private DateTime eventTime;
        private SituationType situationType;
        private AckStateEnum ackState;
        private DateTime ackTime;
        private String ackUser;
        private String sourceDeviceId;
        private String sourceUserName;
        private Integer wakeup;
        private EventSeverityEnum severity;
        private String generatorDeviceId;
        private ImmutableMap<String, Object> properties;
        private Boolean audibleNotify;
        private String sourceUserId;
        /**
         * Raw embedded map. build() always wraps it in a new EmbeddedContainer, so null here
         * becomes an absent embedded value inside that container.
         */
        private ImmutableMap<SerenityRelationEnum, SerenityResource> embedded;

        private Builder() { }

        /**
         * Copies every field, including the superclass etag, links and embedded map, and unwraps
         * each Optional back to a possibly null value so build() receives the same inputs. A null
         * copyFrom fails on its first field access.
         */
        public Builder copy(Event copyFrom) {
            this.etag = copyFrom.etag;
            this.links = copyFrom.links.orNull();
            this.id = copyFrom.id;
            this.eventTime = copyFrom.eventTime;
            this.situationType = copyFrom.situationType;
            this.ackState = copyFrom.ackStateEnum;
            this.ackTime = copyFrom.ackTime;
            this.ackUser = copyFrom.ackUser.orNull();
            this.sourceDeviceId = copyFrom.sourceDeviceId;
            this.sourceUserName = copyFrom.sourceUserName.orNull();
            this.wakeup = copyFrom.wakeupInSecs.orNull();
            // Severity is copied as the enum and turned back into an integer only in build().
            this.severity = copyFrom.severity;
            this.generatorDeviceId = copyFrom.generatorDeviceId.orNull();
            this.properties = copyFrom.properties.orNull();
            this.audibleNotify = copyFrom.audibleNotify;
            this.sourceUserId = copyFrom.sourceUserId.orNull();
            this.embedded = copyFrom.embedded.orNull();

            return this;
        }

        public Event build() {
            // Severity is passed as its integer value for the constructor to map back through
            // fromInteger. A builder with id and source device id set but no severity passes null
            // and throws NullPointerException at the constructor's severity check.
            return new Event(etag, links, id, eventTime, situationType, ackState, ackTime, ackUser, sourceDeviceId,
                    sourceUserName, wakeup, severity != null ? severity.intValue() : null, generatorDeviceId, properties,
                    audibleNotify, sourceUserId, new EmbeddedContainer(embedded));
        }

        /**
         * The link list must be non-null. It is converted into the relation-keyed map that is
         * stored for build().
         */
        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder eventTime(DateTime eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public Builder situationType(SituationType situationType) {
            this.situationType = situationType;
            return this;
        }

        public Builder ackStateEnum(AckStateEnum ackState) {
            this.ackState = ackState;
            return this;
        }

        public Builder ackTime(DateTime ackTime) {
            this.ackTime = ackTime;
            return this;
        }

        public Builder ackUserName(String ackUser) {
            this.ackUser = ackUser;
            return this;
        }

        public Builder sourceDeviceId(String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }

        public Builder sourceUserName(String sourceUserName) {
            this.sourceUserName = sourceUserName;
            return this;
        }

        public Builder wakeupInSecs(Integer wakeupInSecs) {
            this.wakeup = wakeupInSecs;
            // wakeupInSecs() writes the field named wakeup, which build() passes as the
            // constructor's wakeupInSecs argument.
            return this;
        }

        public Builder eventSeverityEnum(EventSeverityEnum severity) {
            this.severity = severity;
            return this;
        }

        public Builder generatorDeviceId(String generatorDeviceId) {
            this.generatorDeviceId = generatorDeviceId;
            return this;
        }

        public Builder properties(ImmutableMap<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        public Builder audibleNotify(Boolean audibleNotify) {
            this.audibleNotify = audibleNotify;
            return this;
        }

        public Builder sourceUserId(String sourceUserId) {
            this.sourceUserId = sourceUserId;
            return this;
        }

        /**
         * Stored raw and wrapped only in build(); an unset map gives a container holding
         * Optional.absent().
         */
        public Builder embedded(ImmutableMap<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded = embedded;
            return this;
        }
    }
}
