package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.api.event.PacketlossEvent;
import com.meldavik.vms.vxs.api.event.StreamLossEvent;
import com.meldavik.vms.vxs.api.event.StreamRestoredEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the stream status events of the recorders (stream loss, stream restored, packet loss),
 * which arrive over eventing, into situations.
 */
class StreamStatusEventsHandler implements Resource {
    private static final Logger LOG = LoggerFactory.getLogger(StreamStatusEventsHandler.class);
    private EventReporting reporter;
    private String registration;
    private EventManager eventManager;

    StreamStatusEventsHandler(EventReporting reporter, EventManager eventManager) {
        this.reporter = reporter;
        this.eventManager = eventManager;
        // The id is kept so close can unregister.
        this.registration = eventManager.register(EventTopicEnum.INTERNAL_STREAM_STATUS, this::handleStreamStatusEvent,
            e -> e instanceof StreamLossEvent || e instanceof StreamRestoredEvent || e instanceof PacketlossEvent);
    }

    @Override
    public void close() {
        eventManager.unregister(registration);
    }

    private void handleStreamStatusEvent(EventTopicEnum topic, Event event) {
        if (event instanceof PacketlossEvent) {
            PacketlossEvent packetlossEvent = (PacketlossEvent) event;
            LOG.debug("Got packet loss stat: {}", packetlossEvent);
            reporter.report(InternalSituationTypeEnum.HARDWARE_PACKET_LOSS,
                    ImmutableMap.of(EventPropertyKey.DATA_SOURCE_ID, packetlossEvent.getDataSourceId(),
                            EventPropertyKey.PERCENT_LOSS, packetlossEvent.getLossPercent()));
        } else if (event instanceof StreamLossEvent) {
            StreamLossEvent streamLossEvent = (StreamLossEvent) event;
            LOG.debug("Got stream loss event: {}", streamLossEvent);
            ImmutableMap.Builder<EventPropertyKey, Object> propBuilder = ImmutableMap.<EventPropertyKey, Object>builder()
                    .put(EventPropertyKey.DATA_SOURCE_ID, streamLossEvent.getDataSourceId());
            // The name is added only when present.
            streamLossEvent.getDataSourceName().ifPresent(dsName -> propBuilder.put(
                    EventPropertyKey.DATA_SOURCE_NAME, dsName));
            reporter.report(InternalSituationTypeEnum.SYSTEM_STREAM_LOSS, propBuilder.build());
        } else {
            StreamRestoredEvent streamRestoredEvent = (StreamRestoredEvent) event;
            LOG.debug("Got stream restored event: {}", streamRestoredEvent);
            ImmutableMap.Builder<EventPropertyKey, Object> propBuilder = ImmutableMap.<EventPropertyKey, Object>builder()
                    .put(EventPropertyKey.DATA_SOURCE_ID, streamRestoredEvent.getDataSourceId());
            streamRestoredEvent.getDataSourceName().ifPresent(dsName -> propBuilder.put(
                    EventPropertyKey.DATA_SOURCE_NAME, dsName));
            reporter.report(InternalSituationTypeEnum.SYSTEM_STREAM_RESTORED, propBuilder.build());
        }
    }
}
