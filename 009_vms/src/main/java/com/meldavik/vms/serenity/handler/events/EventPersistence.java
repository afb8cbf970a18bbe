/*
 * Declares the storage contract for events: querying, lookup by id, insert, bulk purge, update by
 * applying a consumer, and a paging-support flag. It also declares situation and device-name
 * resolution, with situations keyed by type and an optional source device.
 */
package com.meldavik.vms.serenity.handler.events;

import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

interface EventPersistence {

    List<EventInfo> getEvents(Operation<EventInfo> q);

    Optional<EventInfo> getEventById(String eventId);

    EventInfo addEvent(EventInfo event);

    void purge();

    boolean supportsPaging();

    Optional<EventInfo> updateEvent(String id, Consumer<EventInfo> eventTransform);

    Optional<SituationInfo> getSituation(String situationType, Optional<String> sourceDeviceId);

    Optional<String> getDeviceName(String deviceId);
}
