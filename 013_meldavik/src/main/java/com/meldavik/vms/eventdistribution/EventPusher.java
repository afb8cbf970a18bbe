package com.meldavik.vms.eventdistribution;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.Events;

import java.util.Map;

/**
 * Delivers events to the clients' open sessions (web sockets), keyed by session id.
 */
@Cardinality(multiple = true)
public interface EventPusher {

    void pushEvents(Map<String, Events> sessionIdToEvents);
}
