/*
 * Declares a sink for situation events. Every overload fills in what it lacks and ends in the
 * four-argument report: a missing time becomes the current time, missing properties become an
 * empty map, and a missing device becomes Optional.empty().
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

public interface EventReporting {

    void report(InternalSituationTypeEnum situation, Optional<String> sourceDevice, DateTime eventTime, Map<EventPropertyKey, Object> props);

    default void report(InternalSituationTypeEnum situation, String sourceDevice, DateTime eventTime, Map<EventPropertyKey, Object> props) {
        // Optional.of throws on a null device, so callers with no device should use the overloads
        // that take none.
        report(situation, Optional.of(sourceDevice), eventTime, props);
    }

    default void report(InternalSituationTypeEnum situation, String sourceDevice) {
        report(situation, Optional.of(sourceDevice), DateTime.now(), Collections.emptyMap());
    }

    default void report(InternalSituationTypeEnum situation, Map<EventPropertyKey, Object> props) {
        report(situation, Optional.empty(), DateTime.now(), props);
    }

    default void report(InternalSituationTypeEnum situation) {
        report(situation, Collections.emptyMap());
    }

    default void report(InternalSituationTypeEnum situation, EventPropertyKey key, Object value) {
        // ImmutableMap.of rejects a null key or value.
        report(situation, ImmutableMap.of(key, value));
    }

    long getEventsPerHour();

    void reportSubscriptionNotificationFailure(String actor, String id);

}
