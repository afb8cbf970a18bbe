package com.meldavik.vms.eventdistribution;

import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Where the events are kept: either an in-memory cache or the data store. Only the latter applies
 * getEvents queries and paging.
 */
public interface EventPersistence {

    List<EventInfo> getEvents(Operation<EventInfo> q);

    Optional<EventInfo> getEventById(String eventId);

    EventInfo addEvent(EventInfo event);

    void purge();

    boolean supportsPaging();

    /**
     * Applies the change to the stored event and gives the changed event; empty when no event has
     * this id.
     */
    Optional<EventInfo> updateEvent(String id, Consumer<EventInfo> eventTransform);

    /**
     * An empty sourceDeviceId asks for the global situation.
     */
    Optional<SituationInfo> getSituation(String situationType, Optional<String> sourceDeviceId);

    Optional<String> getDeviceName(String deviceId);
}
