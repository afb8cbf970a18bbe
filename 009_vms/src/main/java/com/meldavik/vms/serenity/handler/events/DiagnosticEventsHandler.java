/*
 * Turns internal diagnostic status events into situation reports. The constructor subscribes to
 * the internal diagnostic topic with a filter that admits only StatusEvent instances, and keeps
 * the returned registration id so close can unsubscribe it. Each event is routed by type first and
 * then by scope: failover events, volume-scope events and everything else each go to their own
 * mapper. Each mapper picks an InternalSituationTypeEnum from the status and hands it, with
 * identifying properties, to the EventReporting instance. Unsupported status values either throw
 * or are dropped, depending on the mapper.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.api.event.StatusEvent;

import java.util.Collections;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle internal diagnostic events that arrive over eventing
 *
 */
class DiagnosticEventsHandler implements Resource {
    private static final Logger LOG = LoggerFactory.getLogger(DiagnosticEventsHandler.class);
    private EventReporting reporter;
    private String diagReg;
    private EventManager eventManager;

    DiagnosticEventsHandler(EventReporting reporter, EventManager eventManager) {
        this.reporter = reporter;
        this.eventManager = eventManager;
        this.diagReg = eventManager.register(EventTopicEnum.INTERNAL_DIAGNOSTIC, this::handleDiagnosticEvent,
            e -> e instanceof StatusEvent);
    }

    @Override
    public void close() {
        // Uses the id returned by register in the constructor.
        eventManager.unregister(diagReg);
    }

    private void handleDiagnosticEvent(EventTopicEnum topic, Event event) {
        // The registration filter lets only StatusEvent instances through, which this cast depends
        // on.
        StatusEvent statusEvent = (StatusEvent) event;
        LOG.debug("Handling event {}", statusEvent);
        // The type check comes before the scope check, so a FAILOVER event with VOLUME scope goes
        // to the failover mapper, which reports nothing because its scope is not DEVICE.
        if (event.getType() == EventType.FAILOVER) {
            getSerenityEventFromFailoverEvent(statusEvent);
        } else if (statusEvent.getScope() == StatusEvent.Scope.VOLUME) {
            getSerenityEventFromVolumeEvent(statusEvent);
        } else {
            getSerenityEventFromDiagnosticEvent(statusEvent);
        }
    }

    /**
     * Reports only for DEVICE scope, and other scopes return silently. ONLINE marks the failover
     * completed and OFFLINE marks it started; any other status throws out of the event callback.
     */
    private void getSerenityEventFromFailoverEvent(StatusEvent statusEvent) {
        if (statusEvent.getScope() == StatusEvent.Scope.DEVICE) {
            InternalSituationTypeEnum situation;
            switch (statusEvent.getStatus()) {
                case ONLINE:
                    situation = InternalSituationTypeEnum.SYSTEM_FAILOVER_COMPLETED;
                    break;

                case OFFLINE:
                    situation = InternalSituationTypeEnum.SYSTEM_FAILOVER_STARTED;
                    break;

                default:
                    throw new RuntimeException("Invalid status");
            }
            ImmutableMap.Builder<EventPropertyKey, Object> builder = ImmutableMap.builder();
            builder.put(EventPropertyKey.DEVICE_ID, statusEvent.getId());
            // The same event id is stored under both the device and data storage keys, so a
            // consumer reading either key finds it.
            builder.put(EventPropertyKey.DATA_STORAGE_ID, statusEvent.getId());
            this.reporter.report(situation, builder.build());
        }
    }

    /**
     * ADDED is folded into online and REMOVED into offline, so a REMOVED status reports
     * HARDWARE_VOLUME_OFFLINE with the event id as VOLUME_ID; unlisted statuses throw.
     */
    private void getSerenityEventFromVolumeEvent(StatusEvent statusEvent) {
        InternalSituationTypeEnum situation;
        switch (statusEvent.getStatus()) {
            case ONLINE:
            case ADDED:
                situation = InternalSituationTypeEnum.HARDWARE_VOLUME_ONLINE;
                break;

            case OFFLINE:
            case REMOVED:
                situation = InternalSituationTypeEnum.HARDWARE_VOLUME_OFFLINE;
                break;

            default:
                throw new RuntimeException("Invalid status");
        }
        this.reporter.report(situation, EventPropertyKey.VOLUME_ID, statusEvent.getId());
    }

    private void getSerenityEventFromDiagnosticEvent(StatusEvent statusEvent) {
        // Starts as null, but every path that reaches a report has assigned it, because unlisted
        // statuses return before reporting.
        InternalSituationTypeEnum situationType = null;
        switch(statusEvent.getScope()) {
            case DEVICE:
                switch (statusEvent.getStatus()) {
                    case ONLINE:
                        situationType = InternalSituationTypeEnum.SYSTEM_DEVICE_ONLINE;
                        break;
                    case OFFLINE:
                        situationType = InternalSituationTypeEnum.SYSTEM_DEVICE_OFFLINE;
                        break;
                    default:
                        //no-op
                        return;
                }
                // Device status is reported with only the event id.
                this.reporter.report(situationType, statusEvent.getId());
                break;
            case DATA_SOURCE:
                switch (statusEvent.getStatus()) {
                    case ONLINE:
                        situationType = InternalSituationTypeEnum.SYSTEM_DATA_SOURCE_ONLINE;
                        break;
                    case OFFLINE:
                        situationType = InternalSituationTypeEnum.SYSTEM_DATA_SOURCE_OFFLINE;
                        break;
                    default:
                        //no-op
                        return;
                }

                // The affected resource, when present, is the source device. The data source's own
                // id goes into the properties, and the time is taken when the event is handled.
                this.reporter.report(situationType, statusEvent.getAffectedResource().map(Object::toString), DateTime.now(),
                        Collections.singleton(ImmutableMap.<EventPropertyKey, Object>of(EventPropertyKey.DATA_SOURCE_ID, statusEvent.getId())));
                break;
            // Any other scope produces no report; VOLUME scope never reaches this method.
            default:
                break;
        }
    }
}
