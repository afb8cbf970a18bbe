/*
 * Routes events from camera device drivers into the EventManager's INCOMING topic. addDriver
 * stores a driver under its device id and subscribes a RouterEventReceiver built for that device.
 * The receiver turns each driver event into a BasicEvent: it maps the driver's event type, alarm
 * ids and data source ids to the VMS side and builds a source key that identifies the event.
 * removeDriver drops and unsubscribes one driver. stop sets a shared flag that makes both
 * addDriver and newEvent return early, then unsubscribes every driver still in the table.
 */
package com.meldavik.vms.driver.management;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IODevice;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.RecordingJobStateEvent;
import com.meldavik.vms.driver.management.api.EventRoutingHelper;
import com.meldavik.vms.eventing.api.BasicEvent;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to route events from various device drivers to internal @EventManager
 * notification service.
 *
 */

public class EventRouterImpl {

    /**
     * Set only on inactive (ending) events through cacheRetention; active events get no retention
     * from this class.
     */
    private static final Duration END_EVENT_CACHE_RETENTION = Duration.standardMinutes(1);

    private static final Logger LOG = LoggerFactory.getLogger(EventRouterImpl.class);
    private EventManager eventManagerRef;

    /**
     * Read by driver callback threads without the lock, so it is atomic; nothing in this class
     * clears it once set.
     */
    private final AtomicBoolean isStopped = new AtomicBoolean(false);
    /**
     * Keyed by device id, so a second addDriver for the same id replaces the stored driver; stop
     * works only on what is stored here.
     */
    private Map<String, DeviceDriver> driverTable = new ConcurrentHashMap<>();

    private EventRoutingHelper routingHelper;

    /**
     * Constructor;
     * @param eventManagerRef - reference to @EventManager
     * @param routingHelper - helper used to map driver ids to external ids
     */
    public EventRouterImpl(EventManager eventManagerRef, EventRoutingHelper routingHelper) {
        this.eventManagerRef = eventManagerRef;
        this.routingHelper = routingHelper;
    }

    /**
     * This class will receive camera events from external device driver.
     * Instance of this class is subscribed to the device driver and will be called
     * by the device driver with its events.
     */
    protected class RouterEventReceiver implements EventReceiver {
        private final String deviceId;

        private final Map<String, String> dataSourceIdMap;
        private final Map<String, String> alarmInputIdMap;

        public RouterEventReceiver(String deviceId, DeviceDriver driver) {
            this.deviceId = deviceId;

            // Both maps are computed once, from the camera devices and alarm inputs the driver
            // reports at construction time, and are keyed by the driver's own ids; ids the driver
            // exposes later are not mapped.
            this.dataSourceIdMap = EventRouterImpl.this.routingHelper.getExternalIdMapping(
                    ResourceTypeEnum.DATA_SOURCE,
                    driver.getCameraDevices().stream().map(CameraDevice::getId).collect(Collectors.toSet()));
            this.alarmInputIdMap = EventRouterImpl.this.routingHelper.getExternalIdMapping(
                    ResourceTypeEnum.ALARM_INPUT,
                    driver.getAlarmInputs().stream().map(IODevice::getId).collect(Collectors.toSet()));
        }

        @Override
        public void newEvent(Event e) {
            // Events a driver still delivers after stop are dropped here rather than published.
            if (isStopped.get()) {
                return;
            }

            LOG.debug("Got event {}", e);
            EventType eventType;

            /* Map driver event types to VMS event types */
            switch (e.getEventType()) {
                case MOTION:
                    eventType = EventType.MOTION;
                    break;
                case ALARM:
                    eventType = EventType.ALARM;
                    break;
                case VIDEO_LOSS:
                    eventType = EventType.VIDEO_LOSS;
                    break;
                // Analytic events carry a sub-type, which toAnalyticEvent maps; sub-types it does
                // not list become UNKNOWN.
                case ANALYTIC:
                    AnalyticEvent.Type analyticEvent = ((AnalyticEvent) e).getAnalyticType();
                    eventType = toAnalyticEvent(analyticEvent);
                    break;
                case RECORDING_JOB_STATE:
                    eventType = EventType.RECORDING_JOB_STATE;
                    break;
                // Driver types not listed above are still published, typed UNKNOWN.
                default:
                    eventType = EventType.UNKNOWN;
                    break;
            }

            // The source key is plain concatenation with no separators: device "cam1" with a
            // MOTION event gives "cam1MOTION", and an alarm with id "a" and index 2 gives
            // "cam1ALARMa2".
            StringBuilder sourceId = new StringBuilder(256);

            BasicEvent.Builder basicEventBuilder = BasicEvent.builder().deviceId(deviceId)
                    .active(e.isActive()).type(eventType).time(e.getEventTime());

            /* Initialize source, source is used to uniquely identify an event. */
            sourceId.append(deviceId).append(eventType.name());

            if (e.getEventType() == DriverEventType.ALARM) {
                AlarmEvent alarmEvent = (AlarmEvent) e;

                // Convert external alarm id back to Serenity id
                String alarmId = alarmEvent.getAlarmId();
                // An alarm id missing from the map is passed through unchanged. The key below uses
                // the raw driver id, not the mapped one.
                basicEventBuilder.alarmId(alarmInputIdMap.getOrDefault(alarmId, alarmId));

                basicEventBuilder.alarmIndex(alarmEvent.getAlarmIndex());

                sourceId.append(alarmId).append(alarmEvent.getAlarmIndex());
            }

            if (e.getEventType() == DriverEventType.ANALYTIC) {
                AnalyticEvent event = (AnalyticEvent) e;
                // Each analytic field that is present is appended to the key in a fixed order:
                // zone name, detection zone name, zone id, zone type. Severity is set on the event
                // but kept out of the key, so events that differ only in severity share a source.
                event.getZoneName().ifPresent(zoneName -> {
                    sourceId.append(zoneName);
                    basicEventBuilder.zoneName(zoneName);
                });

                event.getDetectionZoneName().ifPresent(detectionZoneName -> {
                    sourceId.append(detectionZoneName);
                    basicEventBuilder.detectionZoneName(detectionZoneName);
                });

                event.getDetectionZoneId().ifPresent(detectionZoneId -> {
                    sourceId.append(detectionZoneId);
                    basicEventBuilder.detectionZoneId(detectionZoneId);
                });

                event.getDetectionZoneType().ifPresent(detectionZoneType -> {
                    sourceId.append(detectionZoneType);
                    basicEventBuilder.detectionZoneType(detectionZoneType);
                });

                event.getSeverity().ifPresent(severity -> basicEventBuilder.severity(severity));
            }

            if (e.getEventType() == DriverEventType.RECORDING_JOB_STATE) {
                RecordingJobStateEvent recordingJobEvent = (RecordingJobStateEvent) e;
                basicEventBuilder.recordingState(recordingJobEvent.getState());
            }

            // The mapped data source id is appended last, and only when the driver's source id is
            // known; otherwise the event goes out with no dataSourceId.
            if (dataSourceIdMap.containsKey(e.getSourceId())) {
                String dataSourceId = dataSourceIdMap.get(e.getSourceId());
                basicEventBuilder.dataSourceId(dataSourceId);
                sourceId.append(dataSourceId);
            }

            if (!e.isActive()) {
                basicEventBuilder.cacheRetention(END_EVENT_CACHE_RETENTION);
            }

            eventManagerRef.addEvent(EventTopicEnum.INCOMING,
                    basicEventBuilder.source(sourceId.toString()).build());
        }
    }

    /**
     * The driver is stored before subscribing, so a driver whose subscription failed stays in the
     * table and stop still calls unsubscribe on it. Subscription failures are only logged.
     */
    public synchronized void addDriver(String deviceId, DeviceDriver deviceDriver) {
        if (isStopped.get()) {
            return;
        }
        driverTable.put(deviceId, deviceDriver);
        try {
            deviceDriver.subscribeForEvents(new RouterEventReceiver(deviceId, deviceDriver));
        } catch (Exception e) {
            LOG.warn("Unable to subscribe for events for device '{}', reason: {}", deviceId, e.getMessage());
        }
    }

    /**
     * Runs even after stop. Only RuntimeException from unsubscribing is caught and logged; the
     * table entry is removed first either way.
     */
    public synchronized void removeDriver(String deviceId, DeviceDriver driver) {
        driverTable.remove(deviceId);
        try {
            driver.unsubscribeFromEvents();
        } catch (RuntimeException ex) {
            LOG.warn("Failed to unsubscribe for events from device '{}', reason: {}",
                    deviceId, ex.getMessage());
        }
    }

    /**
     * The flag is set before unsubscribing, so events and addDriver calls arriving during shutdown
     * are ignored. Suppressor runs unsubscribeFromEvents over each stored driver, with LOG::warn
     * as the handler. The table itself is not cleared.
     */
    public synchronized void stop() {
        isStopped.set(true);
        Suppressor.start()
                .doSuppressedForEach(driverTable.values(), DeviceDriver::unsubscribeFromEvents)
                .suppress(LOG::warn);
    }

    /**
     * Convert external analytic type to Serenity event type
     *
     * @param analyticEvent external analytic type
     * @return EventType
     */
    public EventType toAnalyticEvent(AnalyticEvent.Type analyticEvent) {
        // Every listed type maps to the EventType of the same name except TOO_DARK, which becomes
        // IMAGE_TOO_DARK; unlisted types give UNKNOWN. A null argument throws NullPointerException
        // at the switch.
        switch (analyticEvent) {
            case ABANDONED_OBJECT:
                return EventType.ABANDONED_OBJECT;
            case ADAPTIVE_MOTION:
                return EventType.ADAPTIVE_MOTION;
            case DIRECTIONAL_MOTION:
                return EventType.DIRECTIONAL_MOTION;
            case LOITERING:
                return EventType.LOITERING;
            case MOTION:
                return EventType.MOTION;
            case OBJECT_IN_ZONE:
                return EventType.OBJECT_IN_ZONE;
            case OBJECT_COUNT:
                return EventType.OBJECT_COUNT;
            case OBJECT_REMOVAL:
                return EventType.OBJECT_REMOVAL;
            case SABOTAGE:
                return EventType.SABOTAGE;
            case STOPPED_VEHICLE:
                return EventType.STOPPED_VEHICLE;
            case INTRUSION:
                return EventType.INTRUSION;
            case TRIPWIRE:
                return EventType.TRIPWIRE;
            case TOO_DARK:
                return EventType.IMAGE_TOO_DARK;
            default:
                return EventType.UNKNOWN;
        }
    }
}
