package com.meldavik.vms.pelcotools.api;

/**
 * Subscriptions to the event streams of monitored sites, keyed by site id.
 */
public interface EventsSubscriptionManager {

    void subscribe(String siteId);

    void unSubscribe(String siteId);

    void unSubscribeAll();

    boolean isSubscribed(String siteId);
}
