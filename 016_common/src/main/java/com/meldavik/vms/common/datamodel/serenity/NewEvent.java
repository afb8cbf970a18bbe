/*
 * Holds an event resource of type NEW_EVENT. It has a required time, a situation type and a
 * non-empty source device id, and optional values for the generator device, source user name,
 * source user id and a property map. It also carries three aggregation values: an id, a site id
 * and a map from SerenityRelationEnum to URI. Jackson and the Builder both construct through the
 * private creator. The Builder copies its relation map into an ImmutableMap, and the constructor
 * copies that again into the event's own HashMap. The aggregation id and site id are stored
 * nullable and are wrapped in Optional only when read. The relation map is never null and is empty
 * when nothing is supplied.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;
import com.meldavik.vms.util.DateTimeUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class NewEvent extends SerenityResource {

    private final DateTime eventTime;
    private final Optional<String> generatorDeviceId;
    /**
     * Values are typed Object, so their content is not checked; equality of properties depends on
     * the equals of whatever values are stored.
     */
    private final Optional<ImmutableMap<String, Object>> properties;
    private final SituationType situationType;
    private final String sourceDeviceId;
    private final Optional<String> sourceUserName;
    private final Optional<String> sourceUserId;

    /**
     * Both aggregation strings may be null here. Their getters wrap them in Optional on each call
     * instead of storing Optionals.
     */
    private final String aggregatedId;
    private final String aggregatedSiteId;

    /**
     * Map to hold the selected relation types and URIs after Aggregation
     */
    private final Map<SerenityRelationEnum,URI> aggregatedRelationEnumToUriMap =
            new HashMap<SerenityRelationEnum, URI>();

    /**
     * The three aggregation parameters use literal camelCase JSON keys, while the other parameters
     * use the snake_case Field constants.
     */
    @JsonCreator
    private NewEvent(@JsonProperty(NewEvent.Field.EVENT_TIME) DateTime _eventTime,
                     @JsonProperty(NewEvent.Field.GENERATOR_DEVICE_ID) String _generatorDeviceId,
                     @JsonProperty(NewEvent.Field.PROPERTIES) ImmutableMap<String, Object> _properties,
                     @JsonProperty(NewEvent.Field.SITUATION_TYPE) SituationType _situationType,
                     @JsonProperty(NewEvent.Field.SOURCE_DEVICE_ID) String _sourceDeviceId,
                     @JsonProperty(NewEvent.Field.SOURCE_USER_NAME) String _sourceUserName,
                     @JsonProperty(NewEvent.Field.SOURCE_USER_ID) String _sourceUserId,
                     @JsonProperty("aggregatedId") String _aggregatedId,
                     @JsonProperty("aggregatedSiteId") String _aggregatedSiteId,
                     @JsonProperty("aggregatedRelationEnumToUriMap") ImmutableMap<SerenityRelationEnum,URI>
                 _aggregatedSerenityRelationEnumToUriMap) {

        super(ResourceTypeEnum.NEW_EVENT, null);

        // A null source device id throws NullPointerException, and an empty one throws
        // IllegalArgumentException. This works because checkNotNull returns its argument for the
        // isEmpty test.
        Preconditions.checkArgument(!Preconditions.checkNotNull(_sourceDeviceId).isEmpty());

        // The null check runs first, so a missing time fails here rather than inside DateTimeUtil.
        // The stored value is whatever getDateTime returns for the input.
        Preconditions.checkNotNull(_eventTime);
        eventTime = DateTimeUtil.getDateTime(_eventTime);

        situationType = Preconditions.checkNotNull(_situationType);
        // Already validated as non-null and non-empty above.
        sourceDeviceId = _sourceDeviceId;
        properties = Optional.fromNullable(_properties);
        sourceUserName = Optional.fromNullable(_sourceUserName);
        generatorDeviceId = Optional.fromNullable(_generatorDeviceId);
        sourceUserId = Optional.fromNullable(_sourceUserId);
        // No check, so a missing aggregated id or site id stays null.
        aggregatedId = _aggregatedId;

        aggregatedSiteId = _aggregatedSiteId;

        aggregatedRelationEnumToUriMap.clear();

        // When the map argument is null, as when the JSON has no aggregatedRelationEnumToUriMap
        // key, the event keeps an empty map. The Builder always passes a non-null copy.
        if (_aggregatedSerenityRelationEnumToUriMap != null) {
            aggregatedRelationEnumToUriMap.putAll(_aggregatedSerenityRelationEnumToUriMap);
        }
    }

    @JsonProperty(NewEvent.Field.GENERATOR_DEVICE_ID)
    public Optional<String> getGeneratorDeviceId() {
        return generatorDeviceId;
    }

    @JsonProperty(NewEvent.Field.EVENT_TIME)
    public DateTime getEventTime() {
        return eventTime;
    }

    @JsonProperty(NewEvent.Field.SITUATION_TYPE)
    public SituationType getSituationType() {
        return situationType;
    }

    @JsonProperty(NewEvent.Field.SOURCE_DEVICE_ID)
    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    @JsonProperty(NewEvent.Field.SOURCE_USER_NAME)
    public Optional<String> getSourceUserName() {
        return sourceUserName;
    }

    @JsonProperty(NewEvent.Field.PROPERTIES)
    public Optional<ImmutableMap<String, Object>> getProperties() {
        return properties;
    }

    @JsonProperty(NewEvent.Field.SOURCE_USER_ID)
    public Optional<String> getSourceUserId() {
        return sourceUserId;
    }

    /**
     * Only the site id getter carries a JsonProperty, while the constructor reads "aggregatedId",
     * "aggregatedSiteId" and "aggregatedRelationEnumToUriMap".
     */
    public Optional<String> getAggregatedId() {
        // Wraps the raw field on each call, so a null id reads as Optional.absent().
        return Optional.fromNullable(aggregatedId);
    }

    /**
     * The getter name differs from the key, but the key "aggregatedSiteId" matches the creator
     * parameter, so the site id is read back under the same name.
     */
    @JsonProperty("aggregatedSiteId")
    public Optional<String> getAggregatedRemoteSiteId() {
        return Optional.fromNullable(aggregatedSiteId);
    }

    /**
     * Returns the event's own HashMap, not a copy. Entries put into it change this event's equals
     * and hashCode results.
     */
    public Map<SerenityRelationEnum,URI> getAggregatedRelationEnumToUriMap() {
        return this.aggregatedRelationEnumToUriMap;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof NewEvent)) {
            return false;
        }
        NewEvent rhs = (NewEvent) other;

        // The relation maps compare entry by entry. For example, two events differing only in the
        // URI stored for one relation are unequal.
        return super.equals(other) &&
                Objects.equal(eventTime, rhs.eventTime) &&
                Objects.equal(properties, rhs.properties) &&
                Objects.equal(situationType, rhs.situationType) &&
                Objects.equal(sourceDeviceId, rhs.sourceDeviceId) &&
                Objects.equal(sourceUserName, rhs.sourceUserName) &&
                Objects.equal(generatorDeviceId, rhs.generatorDeviceId) &&
                Objects.equal(sourceUserId, rhs.sourceUserId) &&
                Objects.equal(aggregatedId, rhs.aggregatedId) &&
                Objects.equal(aggregatedSiteId, rhs.aggregatedSiteId) &&
                Objects.equal(aggregatedRelationEnumToUriMap, rhs.aggregatedRelationEnumToUriMap);
    }

    @Override
    public int hashCode() {

        // Sums the base hash with a hash over the same fields that equals uses, so equal events
        // hash alike.
        return super.hashCode() + Objects.hashCode(
                eventTime,
                properties,
                situationType,
                sourceDeviceId,
                sourceUserName,
                generatorDeviceId,
                sourceUserId,
                aggregatedId,
                aggregatedSiteId,
                aggregatedRelationEnumToUriMap);
    }

    @Override
    public String toString() {
        // The relation map is labelled "aggregatedSerenityRelationEnumToUriMap" here, which
        // differs from its JSON key "aggregatedRelationEnumToUriMap".
        return super.toStringHelper()
                .add(NewEvent.Field.EVENT_TIME, eventTime)
                .add(NewEvent.Field.PROPERTIES, properties)
                .add(NewEvent.Field.SITUATION_TYPE, situationType)
                .add(NewEvent.Field.SOURCE_DEVICE_ID, sourceDeviceId)
                .add(NewEvent.Field.SOURCE_USER_NAME, sourceUserName)
                .add(NewEvent.Field.GENERATOR_DEVICE_ID, generatorDeviceId)
                .add(NewEvent.Field.SOURCE_USER_ID, sourceUserId)
                .add("aggregatedId", aggregatedId)
                .add("aggregatedSiteId", aggregatedSiteId)
                .add("aggregatedSerenityRelationEnumToUriMap", aggregatedRelationEnumToUriMap)
                .toString();
    }

    /**
     * The event time uses the JSON key "time", not "event_time".
     */
    public static final class Field {
        public static final String EVENT_TIME = "time";
        public static final String GENERATOR_DEVICE_ID = "generator_device_id";
        public static final String PROPERTIES = "properties";
        public static final String SITUATION_TYPE = "situation_type";
        public static final String SOURCE_DEVICE_ID = "source_device_id";
        public static final String SOURCE_USER_NAME = "source_user_name";
        public static final String SOURCE_USER_ID = "source_user_id";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private DateTime eventTime;
        private String generatorDeviceId;
        private ImmutableMap<String, Object> properties;
        private SituationType situationType;
        private String sourceDeviceId;
        private String sourceUserName;
        private String sourceUserId;
        private String aggregatedId;
        private String aggregatedSiteId;

        /**
         * This one map is kept for the Builder's whole life. Its setter replaces the contents
         * rather than the reference.
         */
        private final Map<SerenityRelationEnum,URI> aggregatedRelationEnumToUriMap =
                new HashMap<SerenityRelationEnum,URI>();

        private Builder() {
            // allow only the default constructor
        }

        /**
         * Each build copies the current map with ImmutableMap.copyOf, so later Builder changes
         * don't reach events already built. A null key or value in the map makes copyOf throw
         * NullPointerException.
         */
        public NewEvent build() {
            return new NewEvent(
                    eventTime,
                    generatorDeviceId,
                    properties,
                    situationType,
                    sourceDeviceId,
                    sourceUserName,
                    sourceUserId,
                    aggregatedId,
                    aggregatedSiteId,
                    ImmutableMap.copyOf(aggregatedRelationEnumToUriMap));
        }

        public Builder eventTime(final DateTime eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public Builder generatorDeviceId(final String generatorDeviceId) {
            this.generatorDeviceId = generatorDeviceId;
            return this;
        }

        public Builder properties(final ImmutableMap<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        public Builder situationType(final SituationType situationType) {
            this.situationType = situationType;
            return this;
        }

        public Builder sourceDeviceId(final String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }

        public Builder sourceUserName(final String sourceUserName) {
            this.sourceUserName = sourceUserName;
            return this;
        }

        public Builder sourceUserId(final String sourceUserId) {
            this.sourceUserId = sourceUserId;
            return this;
        }

        public Builder aggregatedId(final String aggregatedId) {
            this.aggregatedId = aggregatedId;
            return this;
        }

        public Builder aggregatedSiteId(final String aggregatedSiteId) {
            this.aggregatedSiteId = aggregatedSiteId;
            return this;
        }

        /**
         * Replaces the whole map rather than merging into it. For example, a call with {A→u1}
         * followed by a call with null leaves the map empty. The argument's entries are copied,
         * not kept by reference.
         */
        public Builder aggregatedRelationEnumToUriMap(Map<SerenityRelationEnum,URI> aggregatedRelationEnumToUriMap) {
            this.aggregatedRelationEnumToUriMap.clear();

            if ( aggregatedRelationEnumToUriMap != null) {
                this.aggregatedRelationEnumToUriMap.putAll(aggregatedRelationEnumToUriMap);
            }
            return this;
        }
    }
}
