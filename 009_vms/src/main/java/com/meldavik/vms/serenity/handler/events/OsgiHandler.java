/*
 * Turns OSGi Event Admin events published under com/meldavik/event into situation reports on an
 * EventReporting instance. The constructor registers the handler as an EventHandler service for
 * the whole topic prefix, and close removes that registration, so events arrive only between those
 * two calls. handleEvent picks a converter by exact topic. Each converter reads a StatusEvent or
 * recorder event from the OSGi event properties, maps its status or type to an
 * InternalSituationTypeEnum value, and passes it to the reporter with identifying properties.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.api.event.EventUtil;
import com.meldavik.vms.vxs.api.event.PacketlossEvent;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.api.event.StreamLossEvent;
import com.meldavik.vms.vxs.api.event.StreamRestoredEvent;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OsgiHandler implements Resource, EventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(OsgiHandler.class);
    /**
     * Receives every situation built here; it is set once in the constructor and shared by all
     * converters.
     */
    private EventReporting reporter;
    /**
     * Kept so that close withdraws the same registration the constructor created.
     */
    private ServiceRegistration<EventHandler> serviceRegistration;

    OsgiHandler(EventReporting reporter, BundleContext ctx) {
        this.reporter = reporter;
        Dictionary<String, Object> props = new Hashtable<>();
        // The trailing wildcard subscribes to all subtopics of com/meldavik/event, including ones
        // that handleEvent then ignores.
        props.put(EventConstants.EVENT_TOPIC, "com/meldavik/event/*");
        // The reporter is assigned before this call, so events delivered right after registration
        // already have a target.
        serviceRegistration = ctx.registerService(EventHandler.class, this, props);
    }

    @Override
    public void close() {
        // Under OSGi framework rules, unregistering an already unregistered registration throws
        // IllegalStateException, so close is meant to run once.
        serviceRegistration.unregister();
    }

    @Override
    public void handleEvent(Event osgiEvent) {
        // Topics are matched exactly and case-sensitively, so the failover topic must arrive as
        // com/meldavik/event/FAILOVER. Any other subtopic caught by the wildcard falls to the
        // default and is dropped.
        switch (osgiEvent.getTopic()) {
            case("com/meldavik/event/media"):
                getSerenityEventFromRecorderEvent(osgiEvent);
                break;
            case("com/meldavik/event/diagnostic"):
                getSerenityEventFromDiagnosticEvent(osgiEvent);
                break;
            case("com/meldavik/event/volume"):
                getSerenityEventFromVolumeEvent(osgiEvent);
                break;
            case("com/meldavik/event/FAILOVER"):
                getSerenityEventFromFailoverEvent(osgiEvent);
                break;
            default:
                break;
        }
    }

    private void getSerenityEventFromFailoverEvent(Event osgiEvent) {
        // The "event" property is expected to be present and to hold a StatusEvent. Only
        // device-scoped statuses become failover situations; other scopes are ignored.
        StatusEvent statusEvent = EventUtil.getProperty(osgiEvent, "event", StatusEvent.class).get();
        if (statusEvent.getScope() == StatusEvent.Scope.DEVICE) {
            final InternalSituationTypeEnum situation;
            // A device going OFFLINE marks the start of failover and coming back ONLINE marks its
            // completion. ADDED, REMOVED or any other status throws, and the exception leaves
            // handleEvent.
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
            // The same status id fills both the device key and the data storage key of the report.
            builder.put(EventPropertyKey.DATA_STORAGE_ID, statusEvent.getId());
            reporter.report(situation, builder.build());
        }
    }

    private void getSerenityEventFromVolumeEvent(Event osgiEvent) {
        StatusEvent statusEvent = EventUtil.getProperty(osgiEvent, "event", StatusEvent.class).get();
        final InternalSituationTypeEnum situation;
        // Additions count as online and removals as offline, so four statuses collapse into two
        // situations; any other status throws.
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
        reporter.report(situation, EventPropertyKey.VOLUME_ID, statusEvent.getId());
    }

    protected void getSerenityEventFromDiagnosticEvent(Event osgiEvent) {
        StatusEvent statusEvent = EventUtil.getProperty(osgiEvent, "event", StatusEvent.class).get();
        InternalSituationTypeEnum situationType = null;
        // Only the DEVICE and DATA_SOURCE scopes produce a report. Other scopes fall through
        // without one, as do statuses other than ONLINE and OFFLINE within those scopes.
        switch (statusEvent.getScope()) {
            case DEVICE:
                switch (statusEvent.getStatus()) {
                    case ONLINE:
                        situationType = InternalSituationTypeEnum.SYSTEM_DEVICE_ONLINE;
                        break;
                    case OFFLINE:
                        situationType = InternalSituationTypeEnum.SYSTEM_DEVICE_OFFLINE;
                        break;
                    case ADDED:
                    case REMOVED:
                    default:
                        // do nothing
                        return;
                }
                // Device situations carry only the device id, unlike the data source branch below,
                // which sends a property map.
                reporter.report(situationType, statusEvent.getId());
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
                        // do nothing
                        return;
                }

                // When no affected resource is present, no source is passed on, stamped with the time
                // of handling rather than the time of the event.
                reporter.report(situationType, statusEvent.getAffectedResource().map(Object::toString), DateTime.now(),
                        Collections.singleton(ImmutableMap.of(EventPropertyKey.DATA_SOURCE_ID, statusEvent.getId())));
                break;
            default:
                break;
        }
    }

    private void getSerenityEventFromRecorderEvent(Event osgiEvent) {
        // The "type" property selects which recorder event class the "event" property is then read
        // as.
        String someEvent = EventUtil.getProperty(osgiEvent, "type", String.class).get();
        switch (someEvent) {
            case("packetloss"):
                final PacketlossEvent packetlossEvent = EventUtil.getProperty(osgiEvent,
                        "event", PacketlossEvent.class).get();
                LOG.debug("Got packet loss stat: {}", packetlossEvent);

                // ImmutableMap.of rejects null values, so both the data source id and the loss
                // percentage must be non-null here.
                reporter.report(InternalSituationTypeEnum.HARDWARE_PACKET_LOSS,
                        ImmutableMap.of(EventPropertyKey.DATA_SOURCE_ID, packetlossEvent.getDataSourceId(),
                                EventPropertyKey.PERCENT_LOSS, packetlossEvent.getLossPercent()));
                break;
            // Braces give each case its own scope, so both stream cases can declare propBuilder.
            case("streamloss"): {
                final StreamLossEvent streamlossEvent = EventUtil.getProperty(osgiEvent,
                        "event", StreamLossEvent.class).get();
                LOG.debug("Got stream loss event: {}", streamlossEvent);
                ImmutableMap.Builder<EventPropertyKey, Object> propBuilder = ImmutableMap.<EventPropertyKey, Object>builder()
                        .put(EventPropertyKey.DATA_SOURCE_ID, streamlossEvent.getDataSourceId());

                // The name key is added only when the event carries a name, so the report always
                // has a data source id and only sometimes a name.
                streamlossEvent.getDataSourceName().ifPresent(dsName -> propBuilder.put(
                        EventPropertyKey.DATA_SOURCE_NAME, dsName));

                reporter.report(InternalSituationTypeEnum.SYSTEM_STREAM_LOSS, propBuilder.build());
                break;
            }
            case("streamrestore"): {
                final StreamRestoredEvent event = EventUtil.getProperty(osgiEvent,
                        "event", StreamRestoredEvent.class).get();
                LOG.debug("Got stream restored event: {}", event);
                ImmutableMap.Builder<EventPropertyKey, Object> propBuilder = ImmutableMap.<EventPropertyKey, Object>builder()
                        .put(EventPropertyKey.DATA_SOURCE_ID, event.getDataSourceId());
                event.getDataSourceName().ifPresent(dsName -> propBuilder.put(
                        EventPropertyKey.DATA_SOURCE_NAME, dsName));

                reporter.report(InternalSituationTypeEnum.SYSTEM_STREAM_RESTORED, propBuilder.build());
                break;
            }
            default:
                // Unknown recorder types are logged at warn level and otherwise ignored, unlike
                // unknown statuses in the other converters, which throw.
                LOG.warn("No logic to handle event {}", someEvent);
        }
    }
}
