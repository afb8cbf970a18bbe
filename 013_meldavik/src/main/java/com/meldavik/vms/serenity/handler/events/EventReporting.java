/*
 * Defines the reporting contract as a single abstract report method taking a situation, an
 * optional source device, a time and a collection of property maps. Every convenience overload
 * funnels into that method, filling in the missing arguments.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

public interface EventReporting {

    long getEventsPerHour();

    void report(InternalSituationTypeEnum situation, Optional<String> sourceDevice, DateTime time, Collection<Map<EventPropertyKey, Object>> props);

    default void report(InternalSituationTypeEnum situation, String sourceDevice, DateTime time, Map<EventPropertyKey, Object> props) {
        report(situation, Optional.of(sourceDevice), time, Collections.singleton(props));
    }

    /**
     * Sends one report stamped with the current time and holding a single empty property map.
     */
    default void report(InternalSituationTypeEnum situation, String sourceDevice) {
        report(situation, Optional.of(sourceDevice), DateTime.now(), Collections.singleton(Collections.emptyMap()));
    }

    /**
     * Passes no source device; the time is taken when the call is made.
     */
    default void report(InternalSituationTypeEnum situation, Map<EventPropertyKey, Object> props) {
        report(situation, Optional.empty(), DateTime.now(), Collections.singleton(props));
    }

    default void report(InternalSituationTypeEnum situation, Collection<Map<EventPropertyKey, Object>> props) {
        report(situation, Optional.empty(), DateTime.now(), props);
    }

    default void report(InternalSituationTypeEnum situation) {
        report(situation, Collections.emptyMap());
    }

    /**
     * ImmutableMap.of throws NullPointerException for a null key or value.
     */
    default void report(InternalSituationTypeEnum situation, EventPropertyKey key, Object value) {
        report(situation, ImmutableMap.of(key, value));
    }

    /**
     * An event could not be delivered to the endpoint of an event subscription. This version keeps
     * no list of undelivered events to serve back, so the failure is logged.
     */
    default void reportSubscriptionNotificationFailure(String eventId, String subscriptionId) {
        // Only logs at warn level with both ids; nothing is retried or stored.
        org.slf4j.LoggerFactory.getLogger(EventReporting.class)
                .warn("Event {} could not be delivered to subscription {}", eventId, subscriptionId);
    }

}
