package com.meldavik.vms.eventing.api;

/**
 * Receives the events of a topic it registered for (or that are fed to it directly).
 */
@FunctionalInterface
public interface EventConsumer {
    void addEvent(EventTopicEnum topic, Event event);
}
