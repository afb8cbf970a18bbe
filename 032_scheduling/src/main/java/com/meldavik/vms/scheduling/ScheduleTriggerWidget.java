/*
 * Turns one schedule trigger into a filter and relay. It subscribes to incoming events and keeps
 * those of its event type from linked sources, or from any source when the schedule covers all
 * data sources. Kept events go to its sink on the internal schedule topic, retimed by the pre- and
 * post-trigger seconds and stamped with the trigger's id and framerate. Callers apply changes with
 * preUpdate then onTriggerUpdate, adjust scope with linkDataSource and unlinkDataSource, and
 * remove it with onTriggerDelete. Timed triggers never subscribe and emit only when
 * sendEventIfTimed is called.
 */
package com.meldavik.vms.scheduling;

import com.google.common.base.Preconditions;
import com.meldavik.vms.eventing.api.BasicEvent;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class handles all schedule *trigger* responsibilities (i.e. how to respond to one event). we instantiate one of
 * these per trigger. it handles all record framerates and types of events.
 */
public class ScheduleTriggerWidget implements EventConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduleTriggerWidget.class);

    private static final EventTopicEnum SUBSCRIBE_TOPIC = EventTopicEnum.INCOMING;
    private static final EventTopicEnum SEND_TOPIC = EventTopicEnum.INTERNAL_SCHEDULE;

    private EventConsumer sink;
    private EventManager source;

    /**
     * Event manager registration ids keyed by "*"; onTriggerDelete unregisters all of them.
     */
    private Map<String, String> subscriptions = new HashMap<>();
    /**
     * Holds device ids for ALARM triggers and data source ids for other types; test() consults it
     * unless allDataSources is set.
     */
    private Set<String> linkedEventSources = new HashSet<>();

    private boolean allDataSources = false;
    /**
     * Starts as UNKNOWN, so onTriggerDelete sends no end event before an update has set a type.
     */
    private EventType triggerType = EventType.UNKNOWN;
    private String id;
    private RecordFramerateEnum framerate;
    /**
     * Latest trigger record; addEvent reads pre-trigger, post-trigger and timeout from it.
     */
    private ScheduleTriggerInfo trigger;

    /**
     * Cleared by onTriggerDelete and set again when onTriggerUpdate applies a change; addEvent
     * drops every event while it is false.
     */
    private boolean isActive = true;

    public ScheduleTriggerWidget(EventManager manager, EventConsumer consumer) {
        this.sink = consumer;
        this.source = manager;
    }

    private static boolean isTimeoutStyle(ScheduleTriggerInfo trigger) {
        // Timeout style only when the trigger is present and its timeout is above zero; absent or
        // 0 means normal start/end handling.
        return trigger != null && trigger.getTimeout().orElse(0) > 0;
    }

    /**
     * Events that pass this trigger's filter are forwarded to our sink with this trigger's id and framerate. Start
     * events are moved back by the pre-trigger, end events forward by the post-trigger. Timeout style triggers ignore
     * end events and send their own end event after the timeout.
     */
    @Override
    public void addEvent(EventTopicEnum topic, Event event) {
        // Throws IllegalArgumentException for any topic other than INCOMING.
        Preconditions.checkArgument(topic == SUBSCRIBE_TOPIC, "We didnt ask for this topic", topic);

        DateTime endTime = null;
        BasicEvent outgoingEvent;
        // Filtering and building happen under the lock, so fields cannot change midway; the sink
        // is called only after the lock is released.
        synchronized (this) {
            if (!isActive || !test(event)) {
                LOG.debug("Dropping event on {}: {}", topic, event);
                return;
            }

            LOG.trace("Trigger event on {}: {}", topic, event);
            BasicEvent basicEvent = (BasicEvent) event;

            if (!basicEvent.getActive() && isTimeoutStyle(trigger)) {
                LOG.debug("Ignoring end for timeout style event");
                return;
            }

            DateTime eventTime = event.getTime();

            if (basicEvent.getActive()) {
                eventTime = eventTime.minusSeconds(trigger.getPreTrigger().orElse(0));
            } else {
                eventTime = eventTime.plusSeconds(trigger.getPostTrigger().orElse(0));
            }

            outgoingEvent = BasicEvent.builder((BasicEvent) event)
                    .source(this.id)
                    .framerate(this.framerate)
                    .time(eventTime)
                    .build();

            // Example: a start at 12:00:00 with pre-trigger 5, timeout 30 and post-trigger 10
            // sends a start at 11:59:55 and a synthetic end at 12:00:40. The real end event was
            // already dropped above.
            if (basicEvent.getActive() && isTimeoutStyle(trigger)) {
                endTime = event.getTime()
                        .plusSeconds(trigger.getTimeout().get())
                        .plusSeconds(trigger.getPostTrigger().orElse(0));

                LOG.debug("Handling timeout type event with timeout {} => {}", trigger.getTimeout().get(), endTime);
            }
        }

        sink.addEvent(SEND_TOPIC, outgoingEvent);

        if (endTime != null) {
            sink.addEvent(SEND_TOPIC, BasicEvent.builder(outgoingEvent).active(false).time(endTime).build());
        }
    }

    private boolean test(Event event) {
        if (event instanceof BasicEvent && event.getType() == this.triggerType) {
            BasicEvent basic = (BasicEvent) event;
            if (!allDataSources) {
                // ALARM triggers match by device id and other types by data source id. An event
                // with no data source id becomes the empty string, which matches only if that
                // string is linked.
                String srcId = triggerType == EventType.ALARM ? basic.getDeviceId() : basic.getDataSourceId().orElse("");
                if (!linkedEventSources.contains(srcId)) {
                    LOG.trace("Event for not-linked source {}", event);
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Call this before onTriggerUpdate. Deletes the trigger if its type, data source scope, framerate or timeout style
     * is about to change.
     */
    public synchronized void preUpdate(ScheduleTriggerInfo trigger) {
        // Runs the same four-way comparison as onTriggerUpdate without changing any field. The
        // following onTriggerUpdate therefore sees the same difference and rebuilds links and the
        // subscription after this delete has removed the old ones.
        EventType newTriggerType = trigger.getEvent().map(Constants::getEventTypeFromString).orElse(EventType.TIMED);
        if (newTriggerType != this.triggerType ||
                this.allDataSources != trigger.getSchedule().isAllDataSources() ||
                this.framerate != trigger.getFramerate() ||
                isTimeoutStyle(this.trigger) != isTimeoutStyle(trigger)) {

            this.onTriggerDelete();
        }
    }

    /**
     * Updates the trigger properties. When the type, data source scope, framerate or timeout style changed, links the
     * schedule's data sources and subscribes to incoming events.
     */
    public synchronized void onTriggerUpdate(ScheduleTriggerInfo trigger) {
        // Read before this.trigger is replaced, because isTimeoutStyle of the new record is
        // compared against it.
        boolean wasTimeoutStyle = isTimeoutStyle(this.trigger);
        this.trigger = trigger;
        this.id = trigger.getId();

        EventType newTriggerType = trigger.getEvent().map(Constants::getEventTypeFromString).orElse(EventType.TIMED);
        // When none of the four changed, only the stored record and id are replaced. New
        // pre-trigger, post-trigger or timeout values (for example timeout 30 to 60) then take
        // effect without resubscribing.
        if (newTriggerType == this.triggerType &&
                this.allDataSources == trigger.getSchedule().isAllDataSources() &&
                this.framerate == trigger.getFramerate() &&
                wasTimeoutStyle == isTimeoutStyle(trigger)) {
            LOG.debug("Trigger is still {}/{}/{}", this.triggerType, this.allDataSources, this.framerate);
            return;
        }

        this.triggerType = newTriggerType;
        this.framerate = trigger.getFramerate();
        this.allDataSources = trigger.getSchedule().isAllDataSources();
        LOG.debug("Trigger changing to {}/{}/{}", this.triggerType, this.allDataSources, this.framerate);
        this.isActive = true;

        // link in any data sources
        if (!this.allDataSources) {
            trigger.getSchedule().getDataSources().forEach(this::linkDataSource);
        }

        if (this.triggerType != EventType.TIMED) {
            LOG.debug("Subscribing on all data sources");
            // The filter reuses test(), so only events of this type from linked sources, or from
            // all sources when allDataSources is set, are delivered.
            subscriptions.put("*", this.source.register(SUBSCRIBE_TOPIC, this, this::test));
        }
    }

    /**
     * Sends an active TIMED event stamped now with device id "*", and only when the trigger type
     * is TIMED.
     */
    void sendEventIfTimed() {
        if (this.triggerType == EventType.TIMED) {
            LOG.debug("Sending time event");
            this.sink.addEvent(
                    SEND_TOPIC,
                    BasicEvent.builder()
                            .type(EventType.TIMED)
                            .active(true)
                            .deviceId("*")
                            .time(DateTime.now())
                            .source(this.id)
                            .framerate(this.framerate)
                            .build());
        }
    }

    /**
     * Adds the data source, or its device for alarm triggers, to the linked sources and applies a matching cached
     * event if there is one. Timed triggers link nothing.
     */
    public synchronized void linkDataSource(DataSourceInfo dataSource) {
        if (this.triggerType == EventType.TIMED) {
            LOG.trace("Not linking ds to timed trigger");
            return;
        }

        LOG.trace("Linking ds to trigger {}/{}", this.triggerType, this.allDataSources);
        String dataSourceId = dataSource.getId();
        String deviceId = dataSource.getParent().getId();

        if (this.triggerType == EventType.ALARM) {
            linkedEventSources.add(deviceId);
            // For ALARM the device is added and cached events are searched on every call, even
            // when it is already linked. For other types only the first link of a data source
            // replays a cached event. A found event goes through addEvent, which re-enters this
            // object's lock.
            this.source.getCachedEvents(SUBSCRIBE_TOPIC, e -> testDevice(e, deviceId)).findAny().ifPresent(e -> addEvent(SUBSCRIBE_TOPIC, e));
        } else if (linkedEventSources.add(dataSourceId)) {
            this.source.getCachedEvents(SUBSCRIBE_TOPIC, e -> testDataSource(e, dataSourceId, this.triggerType)).findAny().ifPresent(e -> addEvent(SUBSCRIBE_TOPIC, e));
        }
    }

    /**
     * Removes the data source, and its device when that is no longer linked, from the linked sources.
     */
    public synchronized void unlinkDataSource(DataSourceInfo dataSource, boolean deviceNoLongerLinked) {
        String dataSourceId = dataSource.getId();
        String deviceId = dataSource.getParent().getId();

        if (deviceNoLongerLinked) {
            this.linkedEventSources.remove(deviceId);
        }

        this.linkedEventSources.remove(dataSourceId);
    }

    /**
     * Cached-event match for alarm triggers: ALARM BasicEvents from the given device.
     */
    private static boolean testDevice(Event event, String deviceId) {
        if (event.getType() == EventType.ALARM && event instanceof BasicEvent) {
            return (((BasicEvent) event).getDeviceId().equals(deviceId));
        }
        return false;
    }

    private static boolean testDataSource(Event event, String dataSourceId, EventType triggerType) {
        if (event.getType() == triggerType && event instanceof BasicEvent) {
            // An event without a data source id counts as "*" here.
            return (((BasicEvent) event).getDataSourceId().orElse("*").equals(dataSourceId));
        }
        return false;
    }

    /**
     * basically remove the trigger. send an end event to the sink, unsubscribe from events and clear the linked
     * sources.
     */
    public synchronized void onTriggerDelete() {
        this.isActive = false;

        // Skipped when the trigger never had a type set.
        if (this.triggerType != EventType.UNKNOWN) {
            this.sink.addEvent(SEND_TOPIC, buildEndEvent());
        }

        for (String subId : this.subscriptions.values()) {
            this.source.unregister(subId);
        }

        this.subscriptions.clear();
        this.linkedEventSources.clear();
    }

    /**
     * End event for every device and data source of this trigger's type, timed now.
     */
    BasicEvent buildEndEvent() {
        return BasicEvent.builder()
                .type(this.triggerType)
                .source(this.id)
                .active(false)
                .dataSourceId("*").deviceId("*")
                .time(DateTime.now())
                .framerate(this.framerate)
                .build();
    }
}
