package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Represents a Event resources.
 */
public class Event extends SerenityResource {

    /**
     * Non-null after construction: ackState, ackTime, audibleNotify, id, properties, severity,
     * situationType, sourceDeviceId and time. Every other field may be null, and its getter wraps
     * it in an Optional.
     */
    private final String ackClientId;
    private final String ackClientName;
    private final AckStateEnum ackState;
    private final DateTime ackTime;
    private final String ackUser;
    private final Boolean audibleNotify;
    private final String generatorDeviceId;
    private final String generatorDeviceName;
    private final String id;
    private final Boolean initial;
    private final Map<String, Object> properties;
    private final Integer severity;
    private final String situationName;
    private final String situationType;
    private final String sourceClientId;
    private final String sourceDeviceId;
    private final String sourceDeviceName;
    private final String sourceUserName;
    private final DateTime time;
    private final Integer wakeup;

    /**
     * Field definition constants.
     *
     */
    public static final class Field {
        public static final String ACK_CLIENT_ID = "ack_client_id";
        public static final String ACK_CLIENT_NAME = "ack_client_name";
        public static final String ACK_STATE = "ack_state";
        public static final String ACK_TIME = "ack_time";
        public static final String ACK_USER = "ack_user";
        public static final String AUDIBLE_NOTIFY = "audible_notify";
        public static final String GENERATOR_DEVICE_ID = "generator_device_id";
        public static final String GENERATOR_DEVICE_NAME = "generator_device_name";
        public static final String ID = "id";
        public static final String INITIAL = "initial";
        public static final String PROPERTIES = "properties";
        public static final String SEVERITY = "severity";
        public static final String SITUATION_NAME = "situation_name";
        public static final String SITUATION_TYPE = "situation_type";
        public static final String SOURCE_CLIENT_ID = "source_client_id";
        public static final String SOURCE_DEVICE_ID = "source_device_id";
        public static final String SOURCE_DEVICE_NAME = "source_device_name";
        public static final String SOURCE_USER_NAME = "source_user_name";
        public static final String TIME = "time";
        public static final String WAKEUP = "wakeup";
    }

    /**
     * Every constant is read-only (ReadWriteEnum.R), and each accessor returns exactly what its
     * getter returns. For optional fields that is an Optional, so the accessor's value is an
     * Optional even where the declared type is String, Boolean or Integer. PROPERTIES declares the
     * raw Map class and yields the read-only view from getProperties.
     */
    public static enum FieldEnum implements SerenityField <Event> {
        ACK_CLIENT_ID(Field.ACK_CLIENT_ID, String.class, (Event x) -> x.getAckClientId() ,ReadWriteEnum.R),
        ACK_CLIENT_NAME(Field.ACK_CLIENT_NAME, String.class, (Event x) -> x.getAckClientName() ,ReadWriteEnum.R),
        ACK_STATE(Field.ACK_STATE, AckStateEnum.class, (Event x) -> x.getAckState() ,ReadWriteEnum.R),
        ACK_TIME(Field.ACK_TIME, DateTime.class, (Event x) -> x.getAckTime() ,ReadWriteEnum.R),
        ACK_USER(Field.ACK_USER, String.class, (Event x) -> x.getAckUser() ,ReadWriteEnum.R),
        AUDIBLE_NOTIFY(Field.AUDIBLE_NOTIFY, Boolean.class, (Event x) -> x.isAudibleNotify() ,ReadWriteEnum.R),
        GENERATOR_DEVICE_ID(Field.GENERATOR_DEVICE_ID, String.class, (Event x) -> x.getGeneratorDeviceId() ,ReadWriteEnum.R),
        GENERATOR_DEVICE_NAME(Field.GENERATOR_DEVICE_NAME, String.class, (Event x) -> x.getGeneratorDeviceName() ,ReadWriteEnum.R),
        ID(Field.ID, String.class, (Event x) -> x.getId() ,ReadWriteEnum.R),
        INITIAL(Field.INITIAL, Boolean.class, (Event x) -> x.isInitial() ,ReadWriteEnum.R),
        PROPERTIES(Field.PROPERTIES, Map.class, (Event x) -> x.getProperties() ,ReadWriteEnum.R),
        SEVERITY(Field.SEVERITY, Integer.class, (Event x) -> x.getSeverity() ,ReadWriteEnum.R),
        SITUATION_NAME(Field.SITUATION_NAME, String.class, (Event x) -> x.getSituationName() ,ReadWriteEnum.R),
        SITUATION_TYPE(Field.SITUATION_TYPE, String.class, (Event x) -> x.getSituationType() ,ReadWriteEnum.R),
        SOURCE_CLIENT_ID(Field.SOURCE_CLIENT_ID, String.class, (Event x) -> x.getSourceClientId() ,ReadWriteEnum.R),
        SOURCE_DEVICE_ID(Field.SOURCE_DEVICE_ID, String.class, (Event x) -> x.getSourceDeviceId() ,ReadWriteEnum.R),
        SOURCE_DEVICE_NAME(Field.SOURCE_DEVICE_NAME, String.class, (Event x) -> x.getSourceDeviceName() ,ReadWriteEnum.R),
        SOURCE_USER_NAME(Field.SOURCE_USER_NAME, String.class, (Event x) -> x.getSourceUserName() ,ReadWriteEnum.R),
        TIME(Field.TIME, DateTime.class, (Event x) -> x.getTime() ,ReadWriteEnum.R),
        WAKEUP(Field.WAKEUP, Integer.class, (Event x) -> x.getWakeup() ,ReadWriteEnum.R);

        private String name;
        private Class <?> type;
        private Function <Event, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        private FieldEnum(String name, Class <?> type, Function <Event, Object> accessor, SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            // Returns the JSON key from Field, not the enum constant name: ACK_CLIENT_ID.getName()
            // is "ack_client_id", while ACK_CLIENT_ID.name() is "ACK_CLIENT_ID".
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        /* (non-Javadoc)
         * @see com.meldavik.vms.serenity.SerenityField#getAccessor()
         */
        @Override
        public Function <Event, Object >getAccessor() {
            return accessor;
        }

        /* (non-Javadoc)
         * @see com.meldavik.vms.serenity.SerenityField#getReadWrite()
         */
        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    @JsonCreator
    public Event(@JsonProperty("_type") ResourceTypeEnum resourceType,
                 @JsonProperty("_last_modified") DateTime lastModified,
                 @JsonProperty("_system_id") String systemId,
                 @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap <SerenityRelationEnum, URI> links,
                 @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource > embedded,
                 @JsonProperty("_limits") ImmutableMap <String, SerenityResource > limits,
                 @JsonProperty("_trash") Boolean trash,
                 @JsonProperty("ack_client_id") String ackClientId,
                 @JsonProperty("ack_client_name") String ackClientName,
                 @JsonProperty("ack_state") AckStateEnum ackState,
                 @JsonProperty("ack_time") DateTime ackTime,
                 @JsonProperty("ack_user") String ackUser,
                 @JsonProperty("audible_notify") Boolean audibleNotify,
                 @JsonProperty("generator_device_id") String generatorDeviceId,
                 @JsonProperty("generator_device_name") String generatorDeviceName,
                 @JsonProperty("id") String id,
                 @JsonProperty("initial") Boolean initial,
                 @JsonProperty("properties") Map <String, Object>properties,
                 @JsonProperty("severity") Integer severity,
                 @JsonProperty("situation_name") String situationName,
                 @JsonProperty("situation_type") String situationType,
                 @JsonProperty("source_client_id") String sourceClientId,
                 @JsonProperty("source_device_id") String sourceDeviceId,
                 @JsonProperty("source_device_name") String sourceDeviceName,
                 @JsonProperty("source_user_name") String sourceUserName,
                 @JsonProperty("time") DateTime time,
                 @JsonProperty("wakeup") Integer wakeup) {
        // Java requires the super call first, so the SerenityResource arguments are passed on
        // before any Event field is checked or assigned.
        super(
              resourceType,
              lastModified,
              systemId,
              links,
              embedded,
              limits,
              trash);
        this.ackClientId = ackClientId;
        this.ackClientName = ackClientName;
        // The required-field checks run in this order: ackState, ackTime, audibleNotify, id,
        // properties, severity, situationType, sourceDeviceId, time. The first null one throws a
        // NullPointerException carrying its message, so Event.builder().id("e1").build() reports
        // ackState even though severity, time and others are also unset.
        this.ackState = Preconditions.checkNotNull(ackState, "ackState (AckStateEnum) is a required field");
        this.ackTime = Preconditions.checkNotNull(ackTime, "ackTime (DateTime) is a required field");
        this.ackUser = ackUser;
        this.audibleNotify = Preconditions.checkNotNull(audibleNotify, "audibleNotify (Boolean) is a required field");
        this.generatorDeviceId = generatorDeviceId;
        this.generatorDeviceName = generatorDeviceName;
        // Only null is rejected; an empty string passes for id, and the same holds for
        // situationType and sourceDeviceId.
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        // Optional fields such as initial and wakeup are stored as given, so null here turns into
        // an empty Optional in the getter.
        this.initial = initial;
        // The map is stored as passed, not copied; getProperties only wraps it in a read-only
        // view, so a change made through another reference to this map shows up in this Event,
        // including in equals and hashCode.
        this.properties = Preconditions.checkNotNull(properties, "properties (Map<String, Object>) is a required field");
        this.severity = Preconditions.checkNotNull(severity, "severity (Integer) is a required field");
        this.situationName = situationName;
        this.situationType = Preconditions.checkNotNull(situationType, "situationType (String) is a required field");
        this.sourceClientId = sourceClientId;
        this.sourceDeviceId = Preconditions.checkNotNull(sourceDeviceId, "sourceDeviceId (String) is a required field");
        this.sourceDeviceName = sourceDeviceName;
        this.sourceUserName = sourceUserName;
        this.time = Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.wakeup = wakeup;
    }

    /**
     * @return The ackClientId
     */
    @JsonProperty("ack_client_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <String> getAckClientId() {
        // Wrapping with ofNullable means the getter never returns null; a null field comes back as
        // Optional.empty(). The other Optional getters follow the same rule.
        return Optional.ofNullable(ackClientId);
    }

    /**
     * @return The ackClientName
     */
    @JsonProperty("ack_client_name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <String> getAckClientName() {
        return Optional.ofNullable(ackClientName);
    }

    /**
     * @return The ackState
     */
    @JsonProperty("ack_state")
    public AckStateEnum getAckState() {
        return ackState;
    }

    /**
     * @return The ackTime
     */
    @JsonProperty("ack_time")
    public DateTime getAckTime() {
        return ackTime;
    }

    /**
     * @return The ackUser
     */
    @JsonProperty("ack_user")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <String> getAckUser() {
        return Optional.ofNullable(ackUser);
    }

    /**
     * @return The audibleNotify
     */
    @JsonProperty("audible_notify")
    public Boolean isAudibleNotify() {
        // Never null, because the constructor requires audibleNotify; isInitial, by contrast,
        // wraps an optional value.
        return audibleNotify;
    }

    /**
     * @return The generatorDeviceId
     */
    @JsonProperty("generator_device_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <String> getGeneratorDeviceId() {
        return Optional.ofNullable(generatorDeviceId);
    }

    /**
     * @return The generatorDeviceName
     */
    @JsonProperty("generator_device_name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <String> getGeneratorDeviceName() {
        return Optional.ofNullable(generatorDeviceName);
    }

    /**
     * @return The id
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * @return The initial
     */
    @JsonProperty("initial")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <Boolean> isInitial() {
        return Optional.ofNullable(initial);
    }

    /**
     * @return The properties
     */
    @JsonProperty("properties")
    public Map <String, Object>getProperties() {
        // Returns a read-only view over the stored map, not a copy. put, remove or clear on the
        // result throws UnsupportedOperationException, yet the view still reflects later changes
        // to the underlying map.
        return Collections.unmodifiableMap(properties);
    }

    /**
     * @return The severity
     */
    @JsonProperty("severity")
    public Integer getSeverity() {
        // Never null, because the constructor requires severity; the shown code puts no range on
        // the value.
        return severity;
    }

    /**
     * @return The situationName
     */
    @JsonProperty("situation_name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <String> getSituationName() {
        return Optional.ofNullable(situationName);
    }

    /**
     * @return The situationType
     */
    @JsonProperty("situation_type")
    public String getSituationType() {
        return situationType;
    }

    /**
     * @return The sourceClientId
     */
    @JsonProperty("source_client_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <String> getSourceClientId() {
        return Optional.ofNullable(sourceClientId);
    }

    /**
     * @return The sourceDeviceId
     */
    @JsonProperty("source_device_id")
    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    /**
     * @return The sourceDeviceName
     */
    @JsonProperty("source_device_name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <String> getSourceDeviceName() {
        return Optional.ofNullable(sourceDeviceName);
    }

    /**
     * @return The sourceUserName
     */
    @JsonProperty("source_user_name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <String> getSourceUserName() {
        return Optional.ofNullable(sourceUserName);
    }

    /**
     * @return The time
     */
    @JsonProperty("time")
    public DateTime getTime() {
        return time;
    }

    /**
     * @return The wakeup
     */
    @JsonProperty("wakeup")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional <Integer> getWakeup() {
        return Optional.ofNullable(wakeup);
    }

    /** Builder for Event.
     *
     */
    public static class Builder {
        /**
         * Defaults to EVENT, so a builder that never calls resourceType still yields an
         * Event-typed resource. The setter is protected, so only this package or subclasses can
         * change it.
         */
        private ResourceTypeEnum            resourceType = ResourceTypeEnum.EVENT;
        private DateTime                    lastModified;
        private String                      systemId;
        private Map<SerenityRelationEnum, URI>   links             = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource > embedded          = new HashMap<>();
        private Map<String, SerenityResource > limits            = new HashMap<>();
        private Boolean                     trash;
        private String                      ackClientId;
        private String                      ackClientName;
        private AckStateEnum                ackState;
        private DateTime                    ackTime;
        private String                      ackUser;
        private Boolean                     audibleNotify;
        private String                      generatorDeviceId;
        private String                      generatorDeviceName;
        private String                      id;
        private Boolean                     initial;
        /**
         * Starts as an empty map, so build() always passes a non-null properties map and that
         * check cannot fail through the builder. The other required fields start null and must be
         * set before build().
         */
        private Map <String, Object>properties = new HashMap<>();
        private Integer                     severity;
        private String                      situationName;
        private String                      situationType;
        private String                      sourceClientId;
        private String                      sourceDeviceId;
        private String                      sourceDeviceName;
        private String                      sourceUserName;
        private DateTime                    time;
        private Integer                     wakeup;

        /**
         * Instantiate a new Event builder
         */
        public Builder() {
        }

        /**
         * Create a new instance of <code>Builder</code> using values of provided
         * <code>Event</code>.
         *
         * @param original The <code>Event</code> instance used as the prototype of this
         *            builder.
         */
        public Builder(Event original) {
            // Copies every field of the original. Optional values are unwrapped with orElse(null),
            // so a value absent in the original stays null here and stays absent after build();
            // required fields are copied as they are.
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // Entries are merged into this builder's own new maps, so the builder starts with the
            // original's entries and later add, remove or clear calls leave the original
            // untouched. This holds for properties too, since its entries are copied out of the
            // read-only view.
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.ackClientId = original.getAckClientId().orElse(null);
            this.ackClientName = original.getAckClientName().orElse(null);
            this.ackState = original.getAckState();
            this.ackTime = original.getAckTime();
            this.ackUser = original.getAckUser().orElse(null);
            this.audibleNotify = original.isAudibleNotify();
            this.generatorDeviceId = original.getGeneratorDeviceId().orElse(null);
            this.generatorDeviceName = original.getGeneratorDeviceName().orElse(null);
            this.id = original.getId();
            this.initial = original.isInitial().orElse(null);
            this.addProperties(original.getProperties());
            this.severity = original.getSeverity();
            this.situationName = original.getSituationName().orElse(null);
            this.situationType = original.getSituationType();
            this.sourceClientId = original.getSourceClientId().orElse(null);
            this.sourceDeviceId = original.getSourceDeviceId();
            this.sourceDeviceName = original.getSourceDeviceName().orElse(null);
            this.sourceUserName = original.getSourceUserName().orElse(null);
            this.time = original.getTime();
            this.wakeup = original.getWakeup().orElse(null);
        }

        /** Resource type for the Event */
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        /**
         * Set time instance when this resource was last modified.
         *
         * @param lastModified The lastModified field to set
         * @return the builder
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Set system that this resources came from or where it most recently
         * originated
         *
         * @param systemId The systemId field to set
         * @return the builder
         */
        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * Add a rel and URI to the Event's <code>links</code>
         *
         * @param k a <code>SerenityRelationEnum</code> key
         * @param v a <code>URI</code> value
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Add the map entries of a rel and URI to the Event's
         * <code>links</code>
         *
         * @param m The <code>Map</code> to add to the Event's
         *            <code>links</code>
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> m) {
            // putAll overwrites existing keys with the values from m, and a null map throws a
            // NullPointerException. Null keys or values are accepted here but make build() throw
            // when links are copied into an ImmutableMap.
            this.links.putAll(m);
            return this;
        }

        /**
         * Remove a <code>SerenityRelationEnum</code> from the Event's
         * <code>links</code>
         *
         * @param k the <code>SerenityRelationEnum</code> to remove
         */
        public Builder removeLinks(SerenityRelationEnum k) {
            this.links.remove(k);
            return this;
        }

        /** Remove all rel entries from <code>links</code> */
        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        /**
         * Add a name and resource to the Event's <code>embedded</code>
         *
         * @param k a <code>SerenityRelationEnum</code> key
         * @param v a <code>SerenityResource </code> value
         */
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource  v) {
            this.embedded.put(k, v);
            return this;
        }

        /**
         * Add the map entries of a name and resource to the Event's
         * <code>embedded</code>
         *
         * @param m The <code>Map</code> to add to the Event's
         *            <code>embedded</code>
         */
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource > m) {
            this.embedded.putAll(m);
            return this;
        }

        /**
         * Remove a <code>SerenityRelationEnum</code> from the Event's
         * <code>embedded</code>
         *
         * @param k the <code>SerenityRelationEnum</code> to remove
         */
        public Builder removeEmbedded(SerenityRelationEnum k) {
            this.embedded.remove(k);
            return this;
        }

        /** Remove all name entries from <code>embedded</code> */
        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        /**
         * Add a name and resource to the Event's <code>limits</code>
         *
         * @param k a <code>String</code> key
         * @param v a <code>SerenityResource </code> value
         */
        public Builder addLimits(String k, SerenityResource  v) {
            this.limits.put(k, v);
            return this;
        }

        /**
         * Add the map entries of a name and resource to the Event's
         * <code>limits</code>
         *
         * @param m The <code>Map</code> to add to the Event's
         *            <code>limits</code>
         */
        public Builder addLimits(Map<String, SerenityResource > m) {
            // Same rules as addLinks(Map): later values overwrite earlier ones, and a null key or
            // value only fails at build(), when limits are copied into an ImmutableMap.
            this.limits.putAll(m);
            return this;
        }

        /**
         * Remove a <code>String</code> from the Event's
         * <code>limits</code>
         *
         * @param k the <code>String</code> to remove
         */
        public Builder removeLimits(String k) {
            this.limits.remove(k);
            return this;
        }

        /** Remove all name entries from <code>limits</code> */
        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        /**
         * Set <code>true</code> if this resource belongs to the trash
         * collection
         *
         * @param trash The trash field to set
         * @return the builder
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * Set Unique identifier of the client that acknowledged this event
         *
         * @param ackClientId The ackClientId field to set
         * @return the builder
         */
        public Builder ackClientId(String ackClientId) {
            this.ackClientId = ackClientId;
            return this;
        }

        /**
         * Set Displayable name of the client that acknowledged this event
         *
         * @param ackClientName The ackClientName field to set
         * @return the builder
         */
        public Builder ackClientName(String ackClientName) {
            this.ackClientName = ackClientName;
            return this;
        }

        /**
         * Set Current ACK state
         *
         * @param ackState The ackState field to set
         * @return the builder
         */
        public Builder ackState(AckStateEnum ackState) {
            // Setters accept null even for required fields; the failure only appears when build()
            // runs the constructor's checks.
            this.ackState = ackState;
            return this;
        }

        /**
         * Set Time when acknowledged
         *
         * @param ackTime The ackTime field to set
         * @return the builder
         */
        public Builder ackTime(DateTime ackTime) {
            this.ackTime = ackTime;
            return this;
        }

        /**
         * Set User who acknowledged this event
         *
         * @param ackUser The ackUser field to set
         * @return the builder
         */
        public Builder ackUser(String ackUser) {
            this.ackUser = ackUser;
            return this;
        }

        /**
         * Set whether an audible notification should occur
         *
         * @param audibleNotify The audibleNotify field to set
         * @return the builder
         */
        public Builder audibleNotify(Boolean audibleNotify) {
            this.audibleNotify = audibleNotify;
            return this;
        }

        /**
         * Set Device that generated this event
         *
         * @param generatorDeviceId The generatorDeviceId field to set
         * @return the builder
         */
        public Builder generatorDeviceId(String generatorDeviceId) {
            this.generatorDeviceId = generatorDeviceId;
            return this;
        }

        /**
         * Set Displayable name of the device that generated this event
         *
         * @param generatorDeviceName The generatorDeviceName field to set
         * @return the builder
         */
        public Builder generatorDeviceName(String generatorDeviceName) {
            this.generatorDeviceName = generatorDeviceName;
            return this;
        }

        /**
         * Set Unique identifier of the event
         *
         * @param id The id field to set
         * @return the builder
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Set whether this is an initial event
         *
         * @param initial The initial field to set
         * @return the builder
         */
        public Builder initial(Boolean initial) {
            this.initial = initial;
            return this;
        }

        /**
         * Add a name and object to the Event's <code>properties</code>
         *
         * @param k a <code>String</code> key
         * @param v a <code>Object</code> value
         * @see Event#properties
         */
        public Builder addProperties(String  k, Object v) {
            // Properties reach the Event without an ImmutableMap copy, so a null key or value
            // added here is kept rather than rejected at build().
            this.properties.put(k, v);
            return this;
        }

        /**
         * Add the map entries of a name and object to the Event's
         * <code>properties</code>
         *
         * @param m The <code>Map</code> to add to the Event's
         *            <code>properties</code>
         * @see Event#properties
         */
        public Builder addProperties(Map<String,        Object> m) {
            this.properties.putAll(m);
            return this;
        }

        /**
         * Remove a <code>String</code> from the Event's
         * <code>properties</code>
         *
         * @param k the <code>String</code> to remove
         * @see Event#properties
         */
        public Builder removeProperties(String k) {
            this.properties.remove(k);
            return this;
        }

        /** Remove all name entries from <code>properties</code> */
        public Builder clearProperties() {
            this.properties.clear();
            return this;
        }

        /**
         * Set Severity
         *
         * @param severity The severity field to set
         * @return the builder
         */
        public Builder severity(Integer severity) {
            this.severity = severity;
            return this;
        }

        /**
         * Set Situation's displayable name
         *
         * @param situationName The situationName field to set
         * @return the builder
         */
        public Builder situationName(String situationName) {
            this.situationName = situationName;
            return this;
        }

        /**
         * Set Situation's unique type
         *
         * @param situationType The situationType field to set
         * @return the builder
         */
        public Builder situationType(String situationType) {
            this.situationType = situationType;
            return this;
        }

        /**
         * Set Client that initiated this event
         *
         * @param sourceClientId The sourceClientId field to set
         * @return the builder
         */
        public Builder sourceClientId(String sourceClientId) {
            this.sourceClientId = sourceClientId;
            return this;
        }

        /**
         * Set Device that initiated this event
         *
         * @param sourceDeviceId The sourceDeviceId field to set
         * @return the builder
         */
        public Builder sourceDeviceId(String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }

        /**
         * Set Displayable name of the device that initiated this event
         *
         * @param sourceDeviceName The sourceDeviceName field to set
         * @return the builder
         */
        public Builder sourceDeviceName(String sourceDeviceName) {
            this.sourceDeviceName = sourceDeviceName;
            return this;
        }

        /**
         * Set User that initiated this event
         *
         * @param sourceUserName The sourceUserName field to set
         * @return the builder
         */
        public Builder sourceUserName(String sourceUserName) {
            this.sourceUserName = sourceUserName;
            return this;
        }

        /**
         * Set Time the event occurred
         *
         * @param time The time field to set
         * @return the builder
         */
        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        /**
         * Set the wakeup value
         *
         * @param wakeup The wakeup field to set
         * @return the builder
         */
        public Builder wakeup(Integer wakeup) {
            this.wakeup = wakeup;
            return this;
        }

        /**
         * Set the Event's <code>links</code>
         *
         * @param l a <code>Collection&lt;SerenityLink&gt;</code>
         */
        public Builder links(Collection<SerenityLink> l) {
            // The null check runs before clearing, so a null collection throws and leaves the
            // current links in place. The collection replaces all links rather than adding to
            // them; when two links share a rel, the later one in iteration order wins, because put
            // overwrites.
            Preconditions.checkNotNull(l);
            this.links.clear();
            l.forEach((link) -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Return a <code>Event </code> instance initialized with the
         * fields set on the builder.
         *
         * @return an initialized <code>Event</code> instance
         */
        public Event build() {
            // Links and limits are copied into ImmutableMap snapshots here, so later builder edits
            // do not reach the built Event, and a null key or value in either map makes copyOf
            // throw a NullPointerException. Embedded is passed as the builder's own map, while
            // properties is copied into a new HashMap, so later builder edits do not reach the
            // built Event's properties.
            return new Event(resourceType,
                             lastModified,
                             systemId,
                             ImmutableMap.copyOf(this.links),
                             this.embedded,
                             ImmutableMap.copyOf(this.limits),
                             trash,
                             ackClientId,
                             ackClientName,
                             ackState,
                             ackTime,
                             ackUser,
                             audibleNotify,
                             generatorDeviceId,
                             generatorDeviceName,
                             id,
                             initial,
                             new HashMap<>(properties),
                             severity,
                             situationName,
                             situationType,
                             sourceClientId,
                             sourceDeviceId,
                             sourceDeviceName,
                             sourceUserName,
                             time,
                             wakeup);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Event)) {
            return false;
        }

        Event that = (Event) other;
        // super.equals runs first, so the SerenityResource fields take part in equality.
        // Objects.equal treats two nulls as equal, and properties compares by map contents, not
        // identity.
        return super.equals(that)
               && Objects.equal(this.ackClientId, that.ackClientId)
               && Objects.equal(this.ackClientName, that.ackClientName)
               && Objects.equal(this.ackState, that.ackState)
               && Objects.equal(this.ackTime, that.ackTime)
               && Objects.equal(this.ackUser, that.ackUser)
               && Objects.equal(this.audibleNotify, that.audibleNotify)
               && Objects.equal(this.generatorDeviceId, that.generatorDeviceId)
               && Objects.equal(this.generatorDeviceName, that.generatorDeviceName)
               && Objects.equal(this.id, that.id)
               && Objects.equal(this.initial, that.initial)
               && Objects.equal(this.properties, that.properties)
               && Objects.equal(this.severity, that.severity)
               && Objects.equal(this.situationName, that.situationName)
               && Objects.equal(this.situationType, that.situationType)
               && Objects.equal(this.sourceClientId, that.sourceClientId)
               && Objects.equal(this.sourceDeviceId, that.sourceDeviceId)
               && Objects.equal(this.sourceDeviceName, that.sourceDeviceName)
               && Objects.equal(this.sourceUserName, that.sourceUserName)
               && Objects.equal(this.time, that.time)
               && Objects.equal(this.wakeup, that.wakeup);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, plus super.hashCode, so equal Events hash alike.
        // Because properties is included, that map must not change while the Event is a key in a
        // hash-based collection.
        return Objects.hashCode(super.hashCode(),
                                this.ackClientId,
                                this.ackClientName,
                                this.ackState,
                                this.ackTime,
                                this.ackUser,
                                this.audibleNotify,
                                this.generatorDeviceId,
                                this.generatorDeviceName,
                                this.id,
                                this.initial,
                                this.properties,
                                this.severity,
                                this.situationName,
                                this.situationType,
                                this.sourceClientId,
                                this.sourceDeviceId,
                                this.sourceDeviceName,
                                this.sourceUserName,
                                this.time,
                                this.wakeup);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // omitNullValues drops unset optional fields from the text; the superclass text comes
        // last, under the name super.
        return MoreObjects.toStringHelper(Event.class)
                           .add("ackClientId", ackClientId)
                           .add("ackClientName", ackClientName)
                           .add("ackState", ackState)
                           .add("ackTime", ackTime)
                           .add("ackUser", ackUser)
                           .add("audibleNotify", audibleNotify)
                           .add("generatorDeviceId", generatorDeviceId)
                           .add("generatorDeviceName", generatorDeviceName)
                           .add("id", id)
                           .add("initial", initial)
                           .add("properties", properties)
                           .add("severity", severity)
                           .add("situationName", situationName)
                           .add("situationType", situationType)
                           .add("sourceClientId", sourceClientId)
                           .add("sourceDeviceId", sourceDeviceId)
                           .add("sourceDeviceName", sourceDeviceName)
                           .add("sourceUserName", sourceUserName)
                           .add("time", time)
                           .add("wakeup", wakeup)
                           .add("super", super.toString())
                           .omitNullValues()
                           .toString();
    }

    /**
     * Create a builder to build Event.
     *
     * @return the builder
     */
    public static Builder builder() {
        // A fresh builder has only resourceType and the empty maps set, so build() throws until
        // every required field has been supplied.
        return new Builder();
    }

    /**
     * Create a builder to build {@link Event} and initialize it with
     * the given object.
     *
     * @param  copy the instance to build with
     * @return the builder
     */
    public static Builder builder(Event copy) {
        // Same as new Builder(copy): the builder starts from every field of copy and can be edited
        // without changing it.
        return new Builder(copy);
    }
}
