/*
 * Turns events from registered camera drivers into eventing-component events and posts them to the
 * incoming topic. addDriver stores each driver under its device id and subscribes a
 * RouterEventReceiver built for that device. The receiver maps the driver's event type, and for
 * analytics its subtype via toAnalyticEvent, to an EventType. It also adds alarm and data-source
 * details and builds a source key. The shared isStopped flag, set by stop, makes newEvent drop
 * events and addDriver ignore new drivers, while stop and removeDriver unsubscribe drivers.
 */
package com.meldavik.vms.driver.management;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.vms.eventing.api.BasicEvent;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This coordinates receiving events and sending them to the eventing component.
 */
public class EventRouterImpl {
    private static final Logger LOG = LoggerFactory.getLogger(EventRouterImpl.class);
    private EventManager eventManagerRef;
    private final AtomicBoolean isStopped = new AtomicBoolean(false);
    /**
     * Keyed by device id; addDriver checks it so that a device is subscribed at most once.
     */
    private Map<String, DeviceDriver> driverTable = new ConcurrentHashMap<>();

    protected class RouterEventReceiver implements EventReceiver {
        private final String deviceId;
        /**
         * Maps each camera device id of the driver to its video data source id; it is filled once
         * in the constructor and not rebuilt afterwards.
         */
        private final Map<String, String> dataSourceIdMap = new HashMap<>();

        public RouterEventReceiver(String deviceId, DeviceDriver driver) {
            this.deviceId = deviceId;

            for (int i = 0; i < driver.getCameraDevices().size(); i++) {
                CameraDevice cameraDevice = driver.getCameraDevices().get(i);

                dataSourceIdMap.put(cameraDevice.getId(), DataSourceHelper.buildSerenityDataSourceId(cameraDevice.getId(), DataSourceType.VIDEO));
            }
        }

        @Override
        public void newEvent(Event e) {
            // Once stop has set the flag, events still arriving before the driver finishes
            // unsubscribing are dropped here.
            if (isStopped.get()) {
                return;
            }
            LOG.debug("Got event {}", e);
            EventType eventType;

            switch(e.getEventType()) {
                case MOTION:
                    eventType = EventType.MOTION;
                    break;
                case ALARM:
                    eventType = EventType.ALARM;
                    break;
                case VIDEO_LOSS:
                    eventType = EventType.VIDEO_LOSS;
                    break;
                case ANALYTIC:
                    // An ANALYTIC event is cast to AnalyticEvent, so a driver must send that class
                    // for this type.
                    AnalyticEvent.Type analyticEvent = ((AnalyticEvent) e).getAnalyticType();
                    eventType = toAnalyticEvent(analyticEvent);
                    break;
                default:
                    eventType = EventType.UNKNOWN;
                    break;
            }

            StringBuilder sourceId = new StringBuilder(256);
            BasicEvent.Builder basicEventBuilder = BasicEvent.builder()
                .deviceId(deviceId)
                .active(e.isActive())
                .type(eventType)
                .time(e.getEventTime());

            // The source key joins parts with no separator: device id, type name, then alarm id
            // for alarms, then data source id if mapped; for example, device "d1" with alarm "a2"
            // gives "d1ALARMa2" before any data source id.
            sourceId.append(deviceId).append(eventType.name());

            if (e.getEventType() == DriverEventType.ALARM) {
                String alarmId = ((AlarmEvent) e).getAlarmId();
                basicEventBuilder.alarmId(alarmId);
                basicEventBuilder.alarmIndex(((AlarmEvent)e).getAlarmIndex());
                sourceId.append(alarmId);
            }

            // Events whose source id is not one of the driver's camera devices get no data source
            // id and add nothing further to the key.
            if (dataSourceIdMap.containsKey(e.getSourceId())) {
                String dataSourceId = dataSourceIdMap.get(e.getSourceId());
                basicEventBuilder.dataSourceId(dataSourceId);
                sourceId.append(dataSourceId);
            }

            eventManagerRef.addEvent(EventTopicEnum.INCOMING, basicEventBuilder.source(sourceId.toString()).build());
        }
    }

    public EventRouterImpl(EventManager eventManagerRef) {
        this.eventManagerRef = eventManagerRef;
    }

    public synchronized void addDriver(String deviceId, DeviceDriver deviceDriver) {
        if (isStopped.get()) {
            return;
        }

        // A second driver for the same device id is logged and ignored, so the first one stays
        // subscribed.
        if (driverTable.containsKey(deviceId)) {
            LOG.error("Driver already added");
            return;
        }

        // The entry is stored before subscribing, so even if subscribing throws (logged, not
        // rethrown) the driver stays in the table and is unsubscribed by stop.
        driverTable.put(deviceId, deviceDriver);
        try {
            deviceDriver.subscribeForEvents(new RouterEventReceiver(deviceId, deviceDriver));
        } catch (Exception e) {
            LOG.warn("Unable to subscribe for events for device '{}', reason: {}", deviceId, e
                    .getMessage());
        }
    }

    public synchronized void removeDriver(String deviceId, DeviceDriver driver) {
        // Unsubscribes the driver the caller passes and then drops whatever entry the id has; this
        // runs whether or not the router is stopped.
        driver.unsubscribeFromEvents();
        driverTable.remove(deviceId);
    }

    public synchronized void stop() {
        // The flag is set before unsubscribing so that events arriving meanwhile are dropped; the
        // table itself is not cleared.
        isStopped.set(true);

        for(DeviceDriver deviceDriver : driverTable.values()) {
            deviceDriver.unsubscribeFromEvents();
        }
    }

    /**
     * Analytic subtypes map to the EventType of the same name; any subtype not listed becomes
     * UNKNOWN.
     */
    public EventType toAnalyticEvent(AnalyticEvent.Type analyticEvent) {
        switch(analyticEvent) {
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
            case OBJECT_COUNT:
                return EventType.OBJECT_COUNT;
            case OBJECT_REMOVAL:
                return EventType.OBJECT_REMOVAL;
            case SABOTAGE:
                return EventType.SABOTAGE;
            case STOPPED_VEHICLE:
                return EventType.STOPPED_VEHICLE;
            default:
                return EventType.UNKNOWN;
        }
    }
}
