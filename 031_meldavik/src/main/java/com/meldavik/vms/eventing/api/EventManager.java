/*
 * Receives events as an EventConsumer and routes them to consumers registered per topic with a
 * filter; it also keeps a cache that can be queried by topic and filter and can be cleared.
 */
package com.meldavik.vms.eventing.api;

import java.util.function.Predicate;
import java.util.stream.Stream;

public interface EventManager extends EventConsumer {
    /**
     * The returned String is the subscription id that unregister takes.
     */
    String register(EventTopicEnum topic, EventConsumer consumer, Predicate<Event> filter);
    void unregister(String subscriptionId);
    void clearEventCache() throws Exception;
    Stream<Event> getCachedEvents(EventTopicEnum topic, Predicate<Event> filter);
}
