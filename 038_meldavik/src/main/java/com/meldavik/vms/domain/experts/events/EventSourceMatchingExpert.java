package com.meldavik.vms.domain.experts.events;

import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.vxs.db.types.EventInfo;

/**
 * Decides whether an event matches the source filtering of a wanted event (a trigger's end event,
 * a recording's end event ...), using only what describes the event's source.
 */
public class EventSourceMatchingExpert {

    /**
     * The source description of a stored event: its situation type, the service (resource) that
     * raised it and its source device.
     */
    public static EventSourceDescription buildEventDescription(EventInfo event) {
        ResourceRef service = event.getServiceRef()
                .map(ref -> new ResourceRef(ref.getId(), ref.getType()))
                .orElse(null);
        return new EventSourceDescription(event.getSituationType(), service, event.getSourceId(), null);
    }

    /**
     * True when the source matches the target: the same situation type, and where the target
     * names a service, a source device or a qualifier, the same one.
     *
     * @param target the wanted event
     * @param source the event seen
     */
    public boolean doesSourceMatchTarget(EventSourceDescription target, EventSourceDescription source) {
        if (!target.getSituationType().equals(source.getSituationType())) {
            return false;
        }
        if (target.isSourceFilteringConfigured() && !target.getService().equals(source.getService())) {
            return false;
        }
        if (!target.getSourceDeviceId().isEmpty() && !target.getSourceDeviceId().equals(source.getSourceDeviceId())) {
            return false;
        }
        return !target.getQualifier().isPresent() || target.getQualifier().equals(source.getQualifier());
    }
}
