package com.meldavik.vms.eventing.api;

import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Something that happened, passed through the EventManager on a topic. Events that carry no time,
 * type or source of their own (status and stream events) take the defaults below.
 */
public interface Event {

    /**
     * When the event happened; an event without a time of its own is taken as happening now.
     */
    default DateTime getTime() {
        return DateTime.now();
    }

    /**
     * The kind of event; EVENT is the generic one.
     */
    default EventType getType() {
        return EventType.EVENT;
    }

    /**
     * The source the event manager caches the latest event under; empty means not cached.
     */
    default Optional<String> getSource() {
        return Optional.empty();
    }

    /**
     * How long the event stays of interest once sent.
     */
    default Duration getCacheRetention() {
        return Duration.ZERO;
    }
}
