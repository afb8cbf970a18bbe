/*
 * Holds one event carrying an internal situation and a map of keyed properties, with an optional
 * source, source device id and source user. It is normally built through the nested Builder, which
 * supplies defaults for time and type, collects properties in its own map and hands build() a
 * fresh copy. The constructor rejects a null time, type, situation or properties, so a builder
 * with no situation set fails at build(). Readers see the properties through a read-only view, and
 * equality compares all seven fields, including the map contents.
 */
package com.meldavik.vms.eventing.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

public class SerenityEvent implements Event {

    private final DateTime time;
    private final EventType type;
    private final InternalSituationTypeEnum situation;
    private final String source;
    private final String sourceDeviceId;
    private final Map<EventPropertyKey, Object> properties;
    private final String sourceUser;

    /**
     * The properties map is stored as passed, not copied. Events from build() own their copy, but
     * a caller using this constructor directly still shares its map with the event.
     */
    public SerenityEvent(DateTime time, EventType type, InternalSituationTypeEnum situation, String source, String sourceDeviceId, Map<EventPropertyKey, Object> properties, String sourceUser) {
        Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.time = time;

        Preconditions.checkNotNull(type, "type (EventType) is a required field");
        this.type = type;

        Preconditions.checkNotNull(situation, "situation (InternalSituationTypeEnum) is a required field");
        this.situation = situation;

        this.source = source;

        this.sourceDeviceId = sourceDeviceId;

        Preconditions.checkNotNull(properties, "properties (Map<EventPropertyKey, Object>) is a required field");
        this.properties = properties;

        this.sourceUser = sourceUser;
    }

    @Override
    public DateTime getTime() {
        return time;
    }

    @Override
    public EventType getType() {
        return type;
    }

    public InternalSituationTypeEnum getSituation() {
        return situation;
    }

    @Override
    public Optional<String> getSource() {
        return Optional.ofNullable(source);
    }

    public Optional<String> getSourceDeviceId() {
        return Optional.ofNullable(sourceDeviceId);
    }

    public Map<EventPropertyKey, Object> getProperties() {
        // Returns a read-only view over the stored map, so put or remove on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(properties);
    }

    public Optional<String> getSourceUser() {
        return Optional.ofNullable(sourceUser);
    }

    public static class Builder {
        /**
         * The default time is taken when the builder is created, not when build() runs, so a
         * builder reused later stamps the earlier moment.
         */
        private DateTime time = DateTime.now();
        /**
         * Defaulting to UNKNOWN lets a builder that never sets type still pass the non-null type
         * check.
         */
        private EventType type = EventType.UNKNOWN;
        /**
         * No default here, so build() throws NullPointerException unless situation(...) was called
         * or the copy constructor filled it.
         */
        private InternalSituationTypeEnum situation;
        private String source;
        private String sourceDeviceId;
        /**
         * Each build() passes a copy of this map, so property changes after build() do not
         * change events already built.
         */
        private Map<EventPropertyKey, Object> properties = new HashMap<EventPropertyKey, Object>();
        private String sourceUser;

        public Builder() {
        }

        /**
         * Copies the fields of an existing event and merges its properties into this builder's own
         * map, so editing them here leaves the original event untouched.
         */
        public Builder(SerenityEvent original) {
            time = original.getTime();
            type = original.getType();
            situation = original.getSituation();
            source = original.getSource().orElse(null);
            sourceDeviceId = original.getSourceDeviceId().orElse(null);
            addProperties(original.getProperties());
            sourceUser = original.getSourceUser().orElse(null);
        }

        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        public Builder type(EventType type) {
            this.type = type;
            return this;
        }

        public Builder situation(InternalSituationTypeEnum situation) {
            this.situation = situation;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder sourceDeviceId(String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }

        /**
         * Adds or replaces one entry; a key added twice keeps the later value.
         */
        public Builder addProperties(EventPropertyKey k, Object v) {
            this.properties.put(k, v);
            return this;
        }

        /**
         * Merges all entries, with incoming values overwriting existing keys; a null map throws
         * NullPointerException from putAll.
         */
        public Builder addProperties(Map<EventPropertyKey, Object> properties) {
            this.properties.putAll(properties);
            return this;
        }

        /**
         * Removing a key that is not present changes nothing.
         */
        public Builder removeProperties(EventPropertyKey properties) {
            this.properties.remove(properties);
            return this;
        }

        public Builder clearProperties() {
            this.properties.clear();
            return this;
        }

        public Builder sourceUser(String sourceUser) {
            this.sourceUser = sourceUser;
            return this;
        }

        /**
         * Example: builder().situation(s).build() gives an event stamped with the builder's
         * creation time, type UNKNOWN and an empty property map.
         */
        public SerenityEvent build() {
            return new SerenityEvent(time, type, situation, source, sourceDeviceId, new HashMap<EventPropertyKey, Object>(properties), sourceUser);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SerenityEvent)) {
            return false;
        }

        SerenityEvent that = (SerenityEvent) other;
        // Properties compare by map contents, so events whose maps hold the same entries are equal
        // even when the maps are different objects.
        return Objects.equal(time, that.time) &&
                Objects.equal(type, that.type) &&
                Objects.equal(situation, that.situation) &&
                Objects.equal(source, that.source) &&
                Objects.equal(sourceDeviceId, that.sourceDeviceId) &&
                Objects.equal(properties, that.properties) &&
                Objects.equal(sourceUser, that.sourceUser);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(time, type, situation, source, sourceDeviceId, properties, sourceUser);
    }

    @Override
    public String toString() {
        // omitNullValues hides a missing source, sourceDeviceId or sourceUser, while properties
        // always appear, as an empty map when none were set.
        return MoreObjects.toStringHelper(SerenityEvent.class)
                .add("time", time)
                .add("type", type)
                .add("situation", situation)
                .add("source", source)
                .add("sourceDeviceId", sourceDeviceId)
                .add("properties", properties)
                .add("sourceUser", sourceUser)
                .omitNullValues()
                .toString();
    }

    /**
     * Empty builder: situation is the only value that must be set before build().
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(SerenityEvent copy) {
        return new Builder(copy);
    }
}
