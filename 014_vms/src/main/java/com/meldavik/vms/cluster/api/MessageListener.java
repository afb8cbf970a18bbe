package com.meldavik.vms.cluster.api;

/**
 * Receives the messages published to a cluster topic.
 */
@FunctionalInterface
public interface MessageListener<T> {

    /**
     * @param message the message payload
     * @param localPublisher true when the message was published by this member
     */
    public void onMessage(T message, boolean localPublisher);
}
