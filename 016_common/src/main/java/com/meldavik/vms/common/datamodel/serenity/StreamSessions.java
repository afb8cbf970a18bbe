/*
 * Holds a required load value and a required immutable list of StreamSession resources under the
 * 'load' and 'stream_sessions' JSON keys. Equality, hashing and toString are built on the
 * superclass state together with both fields. There is no builder: the public creator is the only
 * way to make an instance, and it passes no etag or links to the superclass.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

/**
 * Represents Serenity correlate of type 'stream_sessions'.
 */
public class StreamSessions extends SerenityResource {
    private static final String LOAD_PROPERTY_NAME = "load";
    private static final String STREAM_SESSIONS_PROPERTY_NAME = "stream_sessions";

    private final Integer load;
    private final ImmutableList<StreamSession> sessions;

    @JsonCreator
    public StreamSessions(@JsonProperty(LOAD_PROPERTY_NAME) Integer load,
                          @JsonProperty(STREAM_SESSIONS_PROPERTY_NAME) ImmutableList<StreamSession> sessions) {
        // Two-argument super call: no etag and no links map.
        super(ResourceTypeEnum.STREAM_SESSIONS, null);
        // Both values are required: a null load or a null list throws NullPointerException, while
        // a load of 0 and an empty list are accepted.
        this.load = Preconditions.checkNotNull(load);
        this.sessions = Preconditions.checkNotNull(sessions);
    }

    @JsonProperty(LOAD_PROPERTY_NAME)
    public Integer getLoad() {
        return load;
    }

    @JsonProperty(STREAM_SESSIONS_PROPERTY_NAME)
    public ImmutableList<StreamSession> getStreamSessions() {
        return sessions;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StreamSessions)) {
            return false;
        }

        final StreamSessions that = (StreamSessions) other;
        return super.equals(other)
                && Objects.equal(this.load, that.load)
                && Objects.equal(this.sessions, that.sessions);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to the hash of load and the list; overflow wraps around.
        return super.hashCode() + Objects.hashCode(load, sessions);
    }

    @Override
    public String toString() {
        // toString labels the list "sessions", not with its JSON key "stream_sessions".
        return toStringHelper().add(LOAD_PROPERTY_NAME, load)
                .add("sessions", sessions)
                .toString();
    }
}
