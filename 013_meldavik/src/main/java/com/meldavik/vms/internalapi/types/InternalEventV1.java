/*
 * Holds one immutable event record whose fields come from JSON through the annotated constructor
 * and go back to JSON through the annotated getters. The first eight JSON keys are camelCase and
 * the rest are snake_case; the getters and the Field constants use the same key strings. Nine
 * fields are required and are null-checked on construction. Every other field may be null and is
 * exposed as an Optional, so callers never see null from those getters. The nested Builder
 * collects values in mutable fields and then calls the same constructor, so events built in code
 * and events parsed from JSON pass the same checks.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Internal event
 * <p/>
 */
public class InternalEventV1 {

    /**
     * Nullable fields such as this one are read back through Optional getters. The required fields
     * (id, sourceDeviceId, time, properties, ackState, ackTime, severity, audibleNotify,
     * situationType) are guaranteed non-null once the constructor returns.
     */
    private final java.lang.Long dbId;
    /**
     * The database Id of the linked situation.
     */
    private final java.lang.Long situationDbId;
    private final java.lang.String ackClientId;
    private final java.lang.String ackClientName;
    private final java.lang.String systemId;
    private final java.lang.Boolean initial;
    private final java.lang.Integer wakeup;
    private final java.lang.String id;
    private final java.lang.String sourceDeviceId;
    private final java.lang.String sourceDeviceName;
    private final java.lang.String generatorDeviceId;
    private final java.lang.String generatorDeviceName;
    /**
     * The constructor stores this map as given, without copying it, and getLinks hands back that
     * same instance inside the Optional, so changes made through the returned map show up in this
     * event.
     */
    private final java.util.Map<java.lang.String, java.lang.String> links;
    /**
     * Never null after construction. The constructor keeps the caller's map reference, and
     * getProperties wraps it in a read-only view rather than a copy.
     */
    private final java.util.Map<java.lang.String, java.lang.Object> properties;
    private final java.lang.String sourceClientId;
    private final java.lang.String sourceUserId;
    private final java.lang.String sourceUserName;
    private final AckStateEnum ackState;
    private final org.joda.time.DateTime ackTime;
    private final java.lang.String ackUser;
    private final java.lang.Integer severity;
    private final java.lang.Boolean audibleNotify;
    private final java.lang.String situationId;
    private final java.lang.String situationName;
    private final java.lang.String situationType;
    private final java.lang.String serviceRefId;
    private final com.meldavik.vms.serenity.types.ResourceTypeEnum serviceRefType;
    private final java.lang.String serviceRefParentId;
    private final DateTime time;
    private final DateTime lastModified;

    /**
     * Jackson calls this constructor with each argument bound by its JSON key, and Builder.build
     * calls it positionally. lastModified, time and ackTime are all DateTime, so a swapped
     * argument in build would compile without complaint. The argument order here (lastModified
     * eighth, time twelfth) differs from the field order, which is the easiest place to make that
     * mistake.
     */
    @JsonCreator
    public InternalEventV1(@JsonProperty("dbId") java.lang.Long dbId,
                           @JsonProperty("situationDbId") java.lang.Long situationDbId,
                           @JsonProperty("ackClientId") java.lang.String ackClientId,
                           @JsonProperty("ackClientName") java.lang.String ackClientName,
                           @JsonProperty("systemId") java.lang.String systemId,
                           @JsonProperty("initial") java.lang.Boolean initial,
                           @JsonProperty("wakeup") java.lang.Integer wakeup,
                           @JsonProperty("lastModified") DateTime lastModified,
                           @JsonProperty("id") java.lang.String id,
                           @JsonProperty("source_device_id") java.lang.String sourceDeviceId,
                           @JsonProperty("source_device_name") java.lang.String sourceDeviceName,
                           @JsonProperty("time") DateTime time,
                           @JsonProperty("generator_device_id") java.lang.String generatorDeviceId,
                           @JsonProperty("generator_device_name") java.lang.String generatorDeviceName,
                           @JsonProperty("links") java.util.Map<java.lang.String, java.lang.String> links,
                           @JsonProperty("properties") java.util.Map<java.lang.String, java.lang.Object> properties,
                           @JsonProperty("source_client_id") java.lang.String sourceClientId,
                           @JsonProperty("source_user_id") java.lang.String sourceUserId,
                           @JsonProperty("source_user_name") java.lang.String sourceUserName,
                           @JsonProperty("ack_state") AckStateEnum ackState,
                           @JsonProperty("ack_time") DateTime ackTime,
                           @JsonProperty("ack_user") java.lang.String ackUser,
                           @JsonProperty("severity") java.lang.Integer severity,
                           @JsonProperty("audible_notify") java.lang.Boolean audibleNotify,
                           @JsonProperty("situation_id") java.lang.String situationId,
                           @JsonProperty("situation_name") java.lang.String situationName,
                           @JsonProperty("situation_type") java.lang.String situationType,
                           @JsonProperty("service_ref_id") java.lang.String serviceRefId,
                           @JsonProperty("service_ref_type") com.meldavik.vms.serenity.types.ResourceTypeEnum serviceRefType,
                           @JsonProperty("service_ref_parent_id") java.lang.String serviceRefParentId) {

        // Optional fields are assigned without checks, so a null from missing JSON keys is stored
        // as is.
        this.dbId = dbId;
        this.situationDbId = situationDbId;
        this.ackClientId = ackClientId;
        this.ackClientName = ackClientName;
        this.systemId = systemId;
        this.initial = initial;
        this.wakeup = wakeup;
        this.lastModified = lastModified;
        // Each required field is checked just before it is assigned, in argument order, and
        // Preconditions.checkNotNull throws NullPointerException with the given message. When
        // several fields are missing, only the first one in this order is reported. For example,
        // input without id and time fails on id.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(sourceDeviceId, "sourceDeviceId (String) is a required field");
        this.sourceDeviceId = sourceDeviceId;
        this.sourceDeviceName = sourceDeviceName;
        Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.time = time;
        this.generatorDeviceId = generatorDeviceId;
        this.generatorDeviceName = generatorDeviceName;
        this.links = links;
        // An empty map passes this check; only null is rejected. JSON with "properties": {} is
        // accepted, but JSON with the key left out is rejected.
        Preconditions.checkNotNull(properties, "properties (Map<String, Object>) is a required field");
        this.properties = properties;
        this.sourceClientId = sourceClientId;
        this.sourceUserId = sourceUserId;
        this.sourceUserName = sourceUserName;
        // ackState and ackTime are both required, while ackUser, ackClientId and ackClientName
        // stay optional, so an event can carry an acknowledgement time with no acknowledging user.
        Preconditions.checkNotNull(ackState, "ackState (AckStateEnum) is a required field");
        this.ackState = ackState;
        Preconditions.checkNotNull(ackTime, "ackTime (DateTime) is a required field");
        this.ackTime = ackTime;
        this.ackUser = ackUser;
        Preconditions.checkNotNull(severity, "severity (Integer) is a required field");
        this.severity = severity;
        Preconditions.checkNotNull(audibleNotify, "audibleNotify (Boolean) is a required field");
        this.audibleNotify = audibleNotify;
        this.situationId = situationId;
        this.situationName = situationName;
        // situationType is the only required situation field. situationId, situationName and
        // situationDbId may all be absent.
        Preconditions.checkNotNull(situationType, "situationType (String) is a required field");
        this.situationType = situationType;
        this.serviceRefId = serviceRefId;
        this.serviceRefType = serviceRefType;
        this.serviceRefParentId = serviceRefParentId;
    }

    /**
     * Optional getters follow one pattern: Optional.ofNullable wraps the stored field. NON_EMPTY
     * asks Jackson to leave the key out of the output when the Optional is absent, so a null field
     * is omitted rather than written as null. Serializing Optional this way depends on Jackson's
     * Optional support being registered with the mapper.
     */
    @JsonProperty("dbId")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Long> getDbId() {
        return Optional.ofNullable(dbId);
    }

    /**
     * The database Id of the linked situation.
     */
    @JsonProperty("situationDbId")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Long> getSituationDbId() {
        return Optional.ofNullable(situationDbId);
    }

    @JsonProperty("ackClientId")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getAckClientId() {
        return Optional.ofNullable(ackClientId);
    }

    @JsonProperty("ackClientName")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getAckClientName() {
        return Optional.ofNullable(ackClientName);
    }

    @JsonProperty("systemId")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getSystemId() {
        return Optional.ofNullable(systemId);
    }

    /**
     * Named with the "is" prefix yet returns an Optional; the explicit JsonProperty keeps the key
     * "initial" regardless of how Jackson would infer a name from the method.
     */
    @JsonProperty("initial")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Boolean> isInitial() {
        return Optional.ofNullable(initial);
    }

    @JsonProperty("wakeup")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Integer> getWakeup() {
        return Optional.ofNullable(wakeup);
    }

    @JsonProperty("lastModified")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getLastModified() {
        return Optional.ofNullable(lastModified);
    }

    /**
     * Required getters return the field directly and carry no NON_EMPTY rule. The constructor
     * rejected null, so these keys are always written.
     */
    @JsonProperty("id")
    public java.lang.String getId() {
        return id;
    }

    @JsonProperty("source_device_id")
    public java.lang.String getSourceDeviceId() {
        return sourceDeviceId;
    }

    @JsonProperty("source_device_name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getSourceDeviceName() {
        return Optional.ofNullable(sourceDeviceName);
    }

    /**
     * Returns the DateTime as stored. Joda DateTime is immutable, so handing it out does not
     * expose the event to change.
     */
    @JsonProperty("time")
    public DateTime getTime() {
        return time;
    }

    @JsonProperty("generator_device_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getGeneratorDeviceId() {
        return Optional.ofNullable(generatorDeviceId);
    }

    @JsonProperty("generator_device_name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getGeneratorDeviceName() {
        return Optional.ofNullable(generatorDeviceName);
    }

    /**
     * NON_EMPTY applies to the Optional here, so an absent map is omitted from the output.
     */
    @JsonProperty("links")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.util.Map<java.lang.String, java.lang.String>> getLinks() {
        return Optional.ofNullable(links);
    }

    /**
     * Callers get a read-only view of the stored map, and any put or remove through it throws
     * UnsupportedOperationException. Because it is a view, not a copy, it still reflects changes
     * made to the underlying map by whoever passed it in, such as the Builder that built this
     * event.
     */
    @JsonProperty("properties")
    public java.util.Map<java.lang.String, java.lang.Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    @JsonProperty("source_client_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getSourceClientId() {
        return Optional.ofNullable(sourceClientId);
    }

    @JsonProperty("source_user_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getSourceUserId() {
        return Optional.ofNullable(sourceUserId);
    }

    @JsonProperty("source_user_name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getSourceUserName() {
        return Optional.ofNullable(sourceUserName);
    }

    /**
     * Required, so a value is always present and this returns the enum directly instead of an
     * Optional.
     */
    @JsonProperty("ack_state")
    public AckStateEnum getAckState() {
        return ackState;
    }

    @JsonProperty("ack_time")
    public DateTime getAckTime() {
        return ackTime;
    }

    @JsonProperty("ack_user")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getAckUser() {
        return Optional.ofNullable(ackUser);
    }

    @JsonProperty("severity")
    public java.lang.Integer getSeverity() {
        return severity;
    }

    /**
     * Required Boolean returned directly. Unboxing it to a primitive cannot fail, because the
     * constructor rejected null.
     */
    @JsonProperty("audible_notify")
    public java.lang.Boolean isAudibleNotify() {
        return audibleNotify;
    }

    @JsonProperty("situation_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getSituationId() {
        return Optional.ofNullable(situationId);
    }

    @JsonProperty("situation_name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getSituationName() {
        return Optional.ofNullable(situationName);
    }

    /**
     * Returned as a plain String because the constructor requires it.
     */
    @JsonProperty("situation_type")
    public java.lang.String getSituationType() {
        return situationType;
    }

    @JsonProperty("service_ref_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getServiceRefId() {
        return Optional.ofNullable(serviceRefId);
    }

    /**
     * Nullable enum wrapped like the other optional fields, so a missing service_ref_type is
     * omitted from the output.
     */
    @JsonProperty("service_ref_type")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<com.meldavik.vms.serenity.types.ResourceTypeEnum> getServiceRefType() {
        return Optional.ofNullable(serviceRefType);
    }

    @JsonProperty("service_ref_parent_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.String> getServiceRefParentId() {
        return Optional.ofNullable(serviceRefParentId);
    }

    /**
     * Key strings matching the JsonProperty names above, for code that looks up event fields by
     * name in JSON or maps. Renaming a JsonProperty without updating its constant here leaves the
     * two out of step.
     */
    public static final class Field {
        public static final String DB_ID = "dbId";
        public static final String SITUATION_DB_ID = "situationDbId";
        public static final String ACK_CLIENT_ID = "ackClientId";
        public static final String ACK_CLIENT_NAME = "ackClientName";
        public static final String SYSTEM_ID = "systemId";
        public static final String INITIAL = "initial";
        public static final String WAKEUP = "wakeup";
        public static final String LAST_MODIFIED = "lastModified";
        public static final String ID = "id";
        /**
         * From this key on, names are snake_case, matching the JsonProperty annotations; the eight
         * keys above are camelCase.
         */
        public static final String SOURCE_DEVICE_ID = "source_device_id";
        public static final String SOURCE_DEVICE_NAME = "source_device_name";
        public static final String TIME = "time";
        public static final String GENERATOR_DEVICE_ID = "generator_device_id";
        public static final String GENERATOR_DEVICE_NAME = "generator_device_name";
        public static final String LINKS = "links";
        public static final String PROPERTIES = "properties";
        public static final String SOURCE_CLIENT_ID = "source_client_id";
        public static final String SOURCE_USER_ID = "source_user_id";
        public static final String SOURCE_USER_NAME = "source_user_name";
        public static final String ACK_STATE = "ack_state";
        public static final String ACK_TIME = "ack_time";
        public static final String ACK_USER = "ack_user";
        public static final String SEVERITY = "severity";
        public static final String AUDIBLE_NOTIFY = "audible_notify";
        public static final String SITUATION_ID = "situation_id";
        public static final String SITUATION_NAME = "situation_name";
        public static final String SITUATION_TYPE = "situation_type";
        public static final String SERVICE_REF_ID = "service_ref_id";
        public static final String SERVICE_REF_TYPE = "service_ref_type";
        public static final String SERVICE_REF_PARENT_ID = "service_ref_parent_id";
    }

    /**
     * Mutable counterpart of the event. Setters store values and return this for chaining. build
     * passes all fields to the event constructor, so a build with any required field still null
     * throws NullPointerException. For example, new Builder().id("a").build() fails on
     * sourceDeviceId.
     */
    public static class Builder {

        private java.lang.Long dbId;
        private java.lang.Long situationDbId;
        private java.lang.String ackClientId;
        private java.lang.String ackClientName;
        private java.lang.String systemId;
        private java.lang.Boolean initial;
        private java.lang.Integer wakeup;
        private org.joda.time.DateTime lastModified;
        private java.lang.String id;
        private java.lang.String sourceDeviceId;
        private java.lang.String sourceDeviceName;
        private org.joda.time.DateTime time;
        private java.lang.String generatorDeviceId;
        private java.lang.String generatorDeviceName;
        private java.util.Map<java.lang.String, java.lang.String> links;
        /**
         * Starts as an empty HashMap and is never reassigned, so the properties null check in the
         * constructor cannot fail through build. A build without any addProperties call yields an
         * event with an empty properties map.
         */
        private java.util.Map<java.lang.String, java.lang.Object> properties = new HashMap<>();
        private java.lang.String sourceClientId;
        private java.lang.String sourceUserId;
        private java.lang.String sourceUserName;
        private AckStateEnum ackState;
        private org.joda.time.DateTime ackTime;
        private java.lang.String ackUser;
        private java.lang.Integer severity;
        private java.lang.Boolean audibleNotify;
        private java.lang.String situationId;
        private java.lang.String situationName;
        private java.lang.String situationType;
        private java.lang.String serviceRefId;
        private com.meldavik.vms.serenity.types.ResourceTypeEnum serviceRefType;
        private java.lang.String serviceRefParentId;

        /**
         * Leaves every field null except properties, so build fails until at least the required
         * fields other than properties are set.
         */
        public Builder() {
        }

        /**
         * Copies an existing event so a caller can change some fields and build a new event.
         * Optional getters are unwrapped with orElse(null) to restore the nullable fields, and
         * required getters are read directly.
         */
        public Builder(InternalEventV1 original) {
            dbId = original.getDbId().orElse(null);
            situationDbId = original.getSituationDbId().orElse(null);
            ackClientId = original.getAckClientId().orElse(null);
            ackClientName = original.getAckClientName().orElse(null);
            systemId = original.getSystemId().orElse(null);
            initial = original.isInitial().orElse(null);
            wakeup = original.getWakeup().orElse(null);
            lastModified = original.getLastModified().orElse(null);
            // Required fields come back unwrapped and are never null here, so a copied builder can
            // build immediately without further setters.
            id = original.getId();
            sourceDeviceId = original.getSourceDeviceId();
            sourceDeviceName = original.getSourceDeviceName().orElse(null);
            time = original.getTime();
            generatorDeviceId = original.getGeneratorDeviceId().orElse(null);
            generatorDeviceName = original.getGeneratorDeviceName().orElse(null);
            // The links map is taken by reference, so the new event built from this builder shares
            // the same links instance as the original.
            links = original.getLinks().orElse(null);
            // Properties are copied entry by entry into this builder's own HashMap, not shared.
            // Later addProperties or removeProperties calls on this builder do not alter the
            // original event's map.
            addProperties(original.getProperties());
            sourceClientId = original.getSourceClientId().orElse(null);
            sourceUserId = original.getSourceUserId().orElse(null);
            sourceUserName = original.getSourceUserName().orElse(null);
            ackState = original.getAckState();
            ackTime = original.getAckTime();
            ackUser = original.getAckUser().orElse(null);
            severity = original.getSeverity();
            audibleNotify = original.isAudibleNotify();
            situationId = original.getSituationId().orElse(null);
            situationName = original.getSituationName().orElse(null);
            situationType = original.getSituationType();
            serviceRefId = original.getServiceRefId().orElse(null);
            serviceRefType = original.getServiceRefType().orElse(null);
            serviceRefParentId = original.getServiceRefParentId().orElse(null);

        }

        /**
         * Passing null clears an optional field; the event getter then returns an empty Optional.
         */
        public Builder dbId(java.lang.Long dbId) {
            this.dbId = dbId;
            return this;
        }

        /**
         * The database Id of the linked situation.
         */
        public Builder situationDbId(java.lang.Long situationDbId) {
            this.situationDbId = situationDbId;
            return this;
        }

        public Builder ackClientId(java.lang.String ackClientId) {
            this.ackClientId = ackClientId;
            return this;
        }

        public Builder ackClientName(java.lang.String ackClientName) {
            this.ackClientName = ackClientName;
            return this;
        }

        public Builder systemId(java.lang.String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder initial(java.lang.Boolean initial) {
            this.initial = initial;
            return this;
        }

        public Builder wakeup(java.lang.Integer wakeup) {
            this.wakeup = wakeup;
            return this;
        }

        public Builder lastModified(org.joda.time.DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Null is accepted here, but build then fails on the id check in the constructor.
         */
        public Builder id(java.lang.String id) {
            this.id = id;
            return this;
        }

        public Builder sourceDeviceId(java.lang.String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }

        public Builder sourceDeviceName(java.lang.String sourceDeviceName) {
            this.sourceDeviceName = sourceDeviceName;
            return this;
        }

        public Builder time(org.joda.time.DateTime time) {
            this.time = time;
            return this;
        }

        public Builder generatorDeviceId(java.lang.String generatorDeviceId) {
            this.generatorDeviceId = generatorDeviceId;
            return this;
        }

        public Builder generatorDeviceName(java.lang.String generatorDeviceName) {
            this.generatorDeviceName = generatorDeviceName;
            return this;
        }

        /**
         * Stores the caller's map reference; the built event keeps and returns that same instance.
         */
        public Builder links(java.util.Map<java.lang.String, java.lang.String> links) {
            this.links = links;
            return this;
        }

        /**
         * Adds one entry to the builder's map. HashMap.put replaces an existing value for the same
         * key, so calling this twice with key "a" keeps only the second value. HashMap also
         * accepts a null key or value.
         */
        public Builder addProperties(java.lang.String k, java.lang.Object v) {
            this.properties.put(k, v);
            return this;
        }

        /**
         * Merges all entries, with incoming values overwriting existing ones on duplicate keys. If
         * the builder holds {a=1} and this receives {a=2, b=3}, the result is {a=2, b=3}.
         * HashMap.putAll throws NullPointerException when the argument is null.
         */
        public Builder addProperties(java.util.Map<java.lang.String, java.lang.Object> properties) {
            this.properties.putAll(properties);
            return this;
        }

        /**
         * The parameter is a single key, despite its name. Removing a key that is absent leaves
         * the map unchanged.
         */
        public Builder removeProperties(java.lang.String properties) {
            this.properties.remove(properties);
            return this;
        }

        /**
         * Empties the map but keeps the same instance, so an event already built from this
         * builder, which holds that instance, also sees its properties emptied.
         */
        public Builder clearProperties() {
            this.properties.clear();
            return this;
        }

        public Builder sourceClientId(java.lang.String sourceClientId) {
            this.sourceClientId = sourceClientId;
            return this;
        }

        public Builder sourceUserId(java.lang.String sourceUserId) {
            this.sourceUserId = sourceUserId;
            return this;
        }

        public Builder sourceUserName(java.lang.String sourceUserName) {
            this.sourceUserName = sourceUserName;
            return this;
        }

        /**
         * Required by the constructor, so build fails until this is set to a non-null value or
         * copied from an existing event.
         */
        public Builder ackState(AckStateEnum ackState) {
            this.ackState = ackState;
            return this;
        }

        public Builder ackTime(org.joda.time.DateTime ackTime) {
            this.ackTime = ackTime;
            return this;
        }

        public Builder ackUser(java.lang.String ackUser) {
            this.ackUser = ackUser;
            return this;
        }

        /**
         * Required Integer; no range is enforced here or in the constructor, so any int value,
         * including negatives, is accepted.
         */
        public Builder severity(java.lang.Integer severity) {
            this.severity = severity;
            return this;
        }

        public Builder audibleNotify(java.lang.Boolean audibleNotify) {
            this.audibleNotify = audibleNotify;
            return this;
        }

        public Builder situationId(java.lang.String situationId) {
            this.situationId = situationId;
            return this;
        }

        public Builder situationName(java.lang.String situationName) {
            this.situationName = situationName;
            return this;
        }

        /**
         * Required by the constructor alongside the other eight checked fields.
         */
        public Builder situationType(java.lang.String situationType) {
            this.situationType = situationType;
            return this;
        }

        public Builder serviceRefId(java.lang.String serviceRefId) {
            this.serviceRefId = serviceRefId;
            return this;
        }

        public Builder serviceRefType(com.meldavik.vms.serenity.types.ResourceTypeEnum serviceRefType) {
            this.serviceRefType = serviceRefType;
            return this;
        }

        public Builder serviceRefParentId(java.lang.String serviceRefParentId) {
            this.serviceRefParentId = serviceRefParentId;
            return this;
        }

        /**
         * Each call constructs a new event with the current field values, so the builder can be
         * called again after small changes. The properties map itself is handed over, so every
         * event built from one builder shares that map instance with the builder and with each
         * other.
         */
        public InternalEventV1 build() {
            // The argument order must match the constructor's parameter list exactly. Because
            // several parameters share a type (String, DateTime, Long), a misordered argument
            // compiles and silently swaps values.
            return new InternalEventV1(dbId, situationDbId, ackClientId, ackClientName, systemId, initial, wakeup, lastModified,
                    id, sourceDeviceId, sourceDeviceName, time, generatorDeviceId, generatorDeviceName, links,
                    properties, sourceClientId, sourceUserId, sourceUserName, ackState, ackTime, ackUser, severity, audibleNotify,
                    situationId, situationName, situationType, serviceRefId, serviceRefType, serviceRefParentId);
        }

    }

    /**
     * Compares all thirty fields with Guava's null-safe Objects.equal, so two nulls count as
     * equal. Maps are compared by their entries, so two events whose properties hold the same
     * key-value pairs are equal even when the map instances differ.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Uses instanceof, so a null argument returns false without a separate check.
        if (!(other instanceof InternalEventV1)) return false;
        InternalEventV1 that = ((InternalEventV1) other);
        // The && chain stops at the first field that differs.
        return com.google.common.base.Objects.equal(dbId, that.dbId) &&
                com.google.common.base.Objects.equal(situationDbId, that.situationDbId) &&
                com.google.common.base.Objects.equal(ackClientId, that.ackClientId) &&
                com.google.common.base.Objects.equal(ackClientName, that.ackClientName) &&
                com.google.common.base.Objects.equal(systemId, that.systemId) &&
                com.google.common.base.Objects.equal(initial, that.initial) &&
                com.google.common.base.Objects.equal(wakeup, that.wakeup) &&
                com.google.common.base.Objects.equal(lastModified, that.lastModified) &&
                com.google.common.base.Objects.equal(id, that.id) &&
                com.google.common.base.Objects.equal(sourceDeviceId, that.sourceDeviceId) &&
                com.google.common.base.Objects.equal(sourceDeviceName, that.sourceDeviceName) &&
                com.google.common.base.Objects.equal(time, that.time) &&
                com.google.common.base.Objects.equal(generatorDeviceId, that.generatorDeviceId) &&
                com.google.common.base.Objects.equal(generatorDeviceName, that.generatorDeviceName) &&
                com.google.common.base.Objects.equal(links, that.links) &&
                com.google.common.base.Objects.equal(properties, that.properties) &&
                com.google.common.base.Objects.equal(sourceClientId, that.sourceClientId) &&
                com.google.common.base.Objects.equal(sourceUserId, that.sourceUserId) &&
                com.google.common.base.Objects.equal(sourceUserName, that.sourceUserName) &&
                com.google.common.base.Objects.equal(ackState, that.ackState) &&
                com.google.common.base.Objects.equal(ackTime, that.ackTime) &&
                com.google.common.base.Objects.equal(ackUser, that.ackUser) &&
                com.google.common.base.Objects.equal(severity, that.severity) &&
                com.google.common.base.Objects.equal(audibleNotify, that.audibleNotify) &&
                com.google.common.base.Objects.equal(situationId, that.situationId) &&
                com.google.common.base.Objects.equal(situationName, that.situationName) &&
                com.google.common.base.Objects.equal(situationType, that.situationType) &&
                com.google.common.base.Objects.equal(serviceRefId, that.serviceRefId) &&
                com.google.common.base.Objects.equal(serviceRefType, that.serviceRefType) &&
                com.google.common.base.Objects.equal(serviceRefParentId, that.serviceRefParentId);
    }

    /**
     * Hashes the same thirty fields that equals compares, so equal events produce equal hash
     * codes. Because properties can change through the builder that built the event, its hash can
     * change after construction; an event stored in a hash-based collection could then no longer
     * be found.
     */
    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(dbId, situationDbId, ackClientId, ackClientName, systemId, initial, wakeup, lastModified, id, sourceDeviceId, sourceDeviceName, time, generatorDeviceId, generatorDeviceName, links, properties, sourceClientId, sourceUserId, sourceUserName, ackState, ackTime, ackUser, severity, audibleNotify, situationId, situationName, situationType, serviceRefId, serviceRefType, serviceRefParentId);
    }

    @Override
    public String toString() {
        // Lists every field by its Java name, not its JSON key. omitNullValues drops the unset
        // optional fields from the text. The required fields and properties, never null, always
        // appear.
        return MoreObjects.toStringHelper(InternalEventV1.class)
                .add("dbId", dbId)
                .add("situationDbId", situationDbId)
                .add("ackClientId", ackClientId)
                .add("ackClientName", ackClientName)
                .add("systemId", systemId)
                .add("initial", initial)
                .add("wakeup", wakeup)
                .add("lastModified", lastModified)
                .add("id", id)
                .add("sourceDeviceId", sourceDeviceId)
                .add("sourceDeviceName", sourceDeviceName)
                .add("time", time)
                .add("generatorDeviceId", generatorDeviceId)
                .add("generatorDeviceName", generatorDeviceName)
                .add("links", links)
                .add("properties", properties)
                .add("sourceClientId", sourceClientId)
                .add("sourceUserId", sourceUserId)
                .add("sourceUserName", sourceUserName)
                .add("ackState", ackState)
                .add("ackTime", ackTime)
                .add("ackUser", ackUser)
                .add("severity", severity)
                .add("audibleNotify", audibleNotify)
                .add("situationId", situationId)
                .add("situationName", situationName)
                .add("situationType", situationType)
                .add("serviceRefId", serviceRefId)
                .add("serviceRefType", serviceRefType)
                .add("serviceRefParentId", serviceRefParentId)
                .omitNullValues()
                .toString();
    }

    /**
     * Same as calling new Builder(); the result has no required fields set except the empty
     * properties map.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Delegates to the copying constructor, so the argument must be non-null; its getters are
     * called immediately.
     */
    public static Builder builder(InternalEventV1 copy) {
        return new Builder(copy);
    }

}
