/*
 * Turns one schedule trigger's settings into record start and stop events, which it hands to its
 * sink consumer on the internal schedule topic. onTriggerUpdate applies the trigger and, when
 * changes is set, registers with the event manager for time-table events (if the trigger has a
 * time table) and for incoming events (if the trigger is not timed). addEvent then does the work:
 * time-table events flip isActive, and incoming events that pass test are shifted by the pre/post
 * trigger seconds. preUpdate compares a new trigger with the current state and, on any difference,
 * tears everything down through onTriggerDelete and sets changes so the next onTriggerUpdate
 * re-subscribes. linkDataSource and unlinkDataSource maintain the id set that test checks.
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
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class consumes incoming events and calculates outgoing events from it.
 * What it sends is dependent on whether this is a timed or event trigger widget.
 * If it's an event trigger, there is a light post-processing path to pre/post
 * delay the event and an optional timeout which will shutdown even if the
 * incoming event does not shutdown quickly enough.  If it's a timed widget it
 * calculates a record start/stop based solely on if the time table is active or
 * not.
 *
 */
public class ScheduleTriggerWidget implements EventConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduleTriggerWidget.class);
    private static final EventTopicEnum SUBSCRIBE_TOPIC = EventTopicEnum.INCOMING;
    private static final EventTopicEnum SUBSCRIBE_TIME_TABLE = EventTopicEnum.INTERNAL_TIME_TABLE;
    private static final EventTopicEnum SEND_TOPIC = EventTopicEnum.INTERNAL_SCHEDULE;
    private static final String TIME_TABLE = "time_table";

    private EventConsumer sink;
    private EventManager source;
    /**
     * Registration ids from the event manager, keyed by TIME_TABLE or "*"; onTriggerDelete passes
     * each one to unregister and then empties the map.
     */
    private Map<String, String> subscriptions = new HashMap<>();
    /**
     * Holds device ids for ALARM triggers and data source ids for other event types; test skips it
     * when allDataSources is set.
     */
    private Set<String> linkedEventSources = new HashSet<>();
    private boolean allDataSources = false;
    private EventType triggerType = EventType.UNKNOWN;
    private String id;
    private RecordFramerateEnum framerate;
    private ScheduleTriggerInfo trigger;
    /**
     * Gate for incoming events: false while the linked time table is inactive, and also after
     * onTriggerDelete.
     */
    private boolean isActive = true;
    private String timeTableId;
    /**
     * When true, the next onTriggerUpdate re-applies type, framerate and the all-sources flag and
     * registers anew; the constructor and preUpdate set it, onTriggerUpdate clears it.
     */
    private boolean changes = true;

    public ScheduleTriggerWidget(EventManager manager, EventConsumer consumer) {
        sink = consumer;
        source = manager;
        changes = true;
    }

    /**
     * An absent timeout counts as 0, so only a timeout above zero makes a trigger timeout style; a
     * null trigger (before the first update) is never timeout style.
     */
    private static boolean isTimeoutStyle(ScheduleTriggerInfo trigger) {
        return trigger != null && trigger.getTimeout().orElse(0) > 0;
    }

    @Override
    public void addEvent(EventTopicEnum topic, Event event) {
        // Any other topic fails with IllegalArgumentException.
        Preconditions.checkArgument(topic == SUBSCRIBE_TOPIC || topic == SUBSCRIBE_TIME_TABLE, "We didnt ask for this topic", topic);
        // The outgoing events are built under the lock but sent after it is released, so the sink
        // runs without this widget's monitor held.
        BasicEvent outgoingEvent = null;
        DateTime endTime = null;
        synchronized (this) {
            if (topic == SUBSCRIBE_TIME_TABLE) {
                BasicEvent basicEvent = (BasicEvent) event;
                isActive = basicEvent.getActive();
                // Event triggers only use the time table as the isActive gate; only timed triggers
                // forward each change as a record start/stop to every device ("*").
                if (triggerType == EventType.TIMED) {
                    LOG.debug("Sending time event");
                    outgoingEvent = BasicEvent.builder().type(EventType.TIMED).active(isActive)
                        .deviceId("*").time(DateTime.now()).source(id).framerate(framerate).build();
                }
            } else {
                // Drops the event while the time table is inactive, or when test rejects it
                // because the type is wrong or the source is not linked.
                if (!isActive || !test(event)) {
                    LOG.debug("Dropping event on {}: {}", topic, event);
                    return;
                }
                LOG.trace("Trigger event on {}: {}", topic, event);
                BasicEvent basicEvent = (BasicEvent) event;
                // A timeout-style trigger ignores real ends, because its end is the synthetic one
                // sent after the start.
                if (!basicEvent.getActive() && isTimeoutStyle(trigger)) {
                    LOG.debug("Ignoring end for timeout style event");
                    return;
                }
                DateTime eventTime = event.getTime();
                // Starts move earlier by the pre-trigger and ends move later by the post-trigger,
                // e.g. a start at 12:00:10 with pre-trigger 5 becomes 12:00:05, and an end at
                // 12:01:00 with post-trigger 10 becomes 12:01:10.
                if (basicEvent.getActive()) {
                    eventTime = eventTime.minusSeconds(trigger.getPreTrigger().orElse(0));
                } else {
                    eventTime = eventTime.plusSeconds(trigger.getPostTrigger().orElse(0));
                }
                outgoingEvent = BasicEvent.builder(basicEvent).source(id).framerate(framerate).time(eventTime).build();
                if (basicEvent.getActive() && isTimeoutStyle(trigger)) {
                    // Measured from the unshifted event time: a start at 12:00:00 with timeout 30
                    // and post-trigger 10 gives an end at 12:00:40. get() is reached only after
                    // isTimeoutStyle has seen a positive timeout.
                    endTime = event.getTime().plusSeconds(trigger.getTimeout().get()).plusSeconds(trigger.getPostTrigger().orElse(0));
                    LOG.debug("Handling timeout type event with timeout {} => {}", trigger.getTimeout().get(), endTime);
                }
            }
        }
        if (outgoingEvent != null) {
            sink.addEvent(SEND_TOPIC, outgoingEvent);
            if (endTime != null) {
                // The synthetic end is the outgoing start copied with active false and the
                // timeout-based end time.
                sink.addEvent(SEND_TOPIC, BasicEvent.builder(outgoingEvent).active(false).time(endTime).build());
            }
        }
    }

    /**
     * Used as the registration filter and again in addEvent. An event with no data source id is
     * looked up as "", so it matches only if "" was linked.
     */
    private boolean test(Event event) {
        if (event instanceof BasicEvent && event.getType() == triggerType) {
            BasicEvent basic = (BasicEvent) event;
            if (!allDataSources) {
                String srcId = (triggerType == EventType.ALARM) ? basic.getDeviceId() : basic.getDataSourceId().orElse("");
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
     * Must see the new trigger before onTriggerUpdate stores it, because it compares the new
     * trigger against this.trigger and the fields derived from it. timeTableId starts null, so the
     * equals check reports a change on a widget that has never been updated.
     */
    public synchronized void preUpdate(ScheduleTriggerInfo trigger) {
        EventType newTriggerType = trigger.getEvent().map(Constants::getEventTypeFromString).orElse(EventType.TIMED);
        String newTimeTableId = trigger.getTimeTable().map(TimeTableInfo::getId).orElse("");

        boolean timeTableChanges = !newTimeTableId.equals(timeTableId);

        if (newTriggerType != triggerType || allDataSources != trigger.getSchedule().isAllDataSources()
            || framerate != trigger.getFramerate() || isTimeoutStyle(this.trigger) != isTimeoutStyle(trigger)
            || timeTableChanges) {
            changes = true;
            // onTriggerDelete sends an end for the old configuration, unregisters and clears the
            // links; with changes set, the following onTriggerUpdate subscribes again and the
            // caller relinks its data sources.
            onTriggerDelete();
        }
    }

    private boolean testForTimeTable(Event event) {
        // Accepts only events whose source equals the trigger's time table id; onTriggerUpdate
        // registers this filter only when a time table is present.
        return event.getSource().isPresent() && event.getSource().get().equals(trigger.getTimeTable().get().getId());
    }

    /**
     * trigger and id are replaced on every call, so pre/post trigger and timeout values take
     * effect even when changes is false.
     */
    public synchronized void onTriggerUpdate(ScheduleTriggerInfo trigger) {
        this.trigger = trigger;
        this.id = trigger.getId();
        EventType newTriggerType = trigger.getEvent().map(Constants::getEventTypeFromString).orElse(EventType.TIMED);

        if (changes) {
            triggerType = newTriggerType;
            this.framerate = trigger.getFramerate();
            this.allDataSources = trigger.getSchedule().isAllDataSources();
            LOG.debug("Trigger changing to {}/{}/{}", triggerType, allDataSources, framerate);
            isActive = true;

            // The schedule widget links the data sources that pass its type filter after this.
            if (trigger.getTimeTable().isPresent()) {
                // Stays inactive until the first time-table event arrives through addEvent.
                isActive = false;
                subscriptions.put(TIME_TABLE, source.register(EventTopicEnum.INTERNAL_TIME_TABLE, this, this::testForTimeTable));
            }
            if (triggerType != EventType.TIMED) {
                LOG.debug("Subscribing on all data sources");
                subscriptions.put("*", source.register(SUBSCRIBE_TOPIC, this, this::test));
            }
        } else {
            LOG.debug("Trigger is still {}/{}/{}", triggerType, allDataSources, framerate);
        }

        // Kept for the time-table comparison in the next preUpdate; an absent time table is stored
        // as "".
        this.timeTableId = trigger.getTimeTable().map(TimeTableInfo::getId).orElse("");

        changes = false;
    }

    /**
     * Pushes the current isActive state as a timed start/stop for every device ("*"); it does
     * nothing for event triggers.
     */
    void sendEventIfTimed() {
        if (triggerType == EventType.TIMED) {
            LOG.debug("Sending time event");
            sink.addEvent(SEND_TOPIC, BasicEvent.builder().type(EventType.TIMED).active(isActive)
                .deviceId("*").time(DateTime.now()).source(id).framerate(framerate).build());
        }
    }

    /**
     * Timed triggers keep no links. Linking replays one matching cached incoming event through
     * addEvent, so a source that is already mid-event starts recording at once.
     */
    public synchronized void linkDataSource(DataSourceInfo dataSource) {
        if (triggerType == EventType.TIMED) {
            LOG.trace("Not linking ds to timed trigger");
            return;
        }
        LOG.trace("Linking ds to trigger {}/{}", triggerType, allDataSources);
        String dataSourceId = dataSource.getId();
        String deviceId = dataSource.getParent().getId();
        if (triggerType == EventType.ALARM) {
            linkedEventSources.add(deviceId);
            source.getCachedEvents(SUBSCRIBE_TOPIC, e -> testDevice(e, deviceId)).findAny().ifPresent(e -> addEvent(SUBSCRIBE_TOPIC, e));
        } else if (linkedEventSources.add(dataSourceId)) {
            source.getCachedEvents(SUBSCRIBE_TOPIC, e -> testDataSource(e, dataSourceId, triggerType)).findAny().ifPresent(e -> addEvent(SUBSCRIBE_TOPIC, e));
        }
    }

    /**
     * The device id is removed only when the caller says no remaining data source of that device
     * is in the schedule, so other sources on the same device keep alarm-based triggering.
     */
    public synchronized void unlinkDataSource(DataSourceInfo dataSource, boolean deviceNoLongerLinked) {
        String dataSourceId = dataSource.getId();
        String deviceId = dataSource.getParent().getId();
        if (deviceNoLongerLinked) {
            linkedEventSources.remove(deviceId);
        }
        linkedEventSources.remove(dataSourceId);
    }

    private static boolean testDevice(Event event, String deviceId) {
        if (event.getType() == EventType.ALARM && event instanceof BasicEvent) {
            return ((BasicEvent) event).getDeviceId().equals(deviceId);
        }
        return false;
    }

    private static boolean testDataSource(Event event, String dataSourceId, EventType triggerType) {
        if (event.getType() == triggerType && event instanceof BasicEvent) {
            // An event with no data source id is compared as "*".
            return ((BasicEvent) event).getDataSourceId().orElse("*").equals(dataSourceId);
        }
        return false;
    }

    public synchronized void onTriggerDelete() {
        isActive = false;
        // UNKNOWN means no onTriggerUpdate has set a type yet, so there is nothing to end.
        if (triggerType != EventType.UNKNOWN) {
            sink.addEvent(SEND_TOPIC, buildEndEvent());
        }
        for (String subId : subscriptions.values()) {
            source.unregister(subId);
        }
        subscriptions.clear();
        linkedEventSources.clear();
    }

    BasicEvent buildEndEvent() {
        // Device id "*" makes ScheduleWidget.addEvent route this end, for any non-timed type, to
        // every associated data source.
        return BasicEvent.builder().type(triggerType).source(id).active(false).dataSourceId("*").deviceId("*").time(DateTime.now()).framerate(framerate).build();
    }
}
