/*
 * Converts driver events arriving on the incoming topic into asynchronous situation reports. The
 * handler registers itself as consumer for BasicEvent instances and drops events whose data source
 * is known and disabled. It then maps the event type and active flag to a situation and builds a
 * property map before calling reportAsync on the EventsHandler. Two caller-supplied DataCache
 * instances back the lookups, one for data source enablement and one for alarm inputs. This class
 * also writes an alarm input's stored state back to the DataStore when an alarm event changes it.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.eventing.api.BasicEvent;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle events from drivers that arrive over eventing
 *
 */
class DriverEventsHandler implements EventConsumer, Resource {
    private static final Logger LOG = LoggerFactory.getLogger(DriverEventsHandler.class);
    private final EventsHandler reporter;
    private final EventManager eventManager;
    private final String registrationId;
    private final DataStore dataStore;
    /**
     * Alarm entries returned from this cache are modified in getEventProperties.
     */
    private final DataCache<AlarmInputInfo> alarmCache;
    private DataCache<DataSourceInfo> dataSourceCache;

    DriverEventsHandler(EventsHandler reporter, EventManager eventManager, DataStore dataStore,
                        DataCache<AlarmInputInfo> alarmCache,
                        DataCache<DataSourceInfo> dataSourceCache) {
        this.reporter = reporter;
        this.eventManager = eventManager;
        this.dataStore = dataStore;
        this.alarmCache = alarmCache;
        this.dataSourceCache = dataSourceCache;


        // The filter limits delivery to BasicEvent, which the cast in addEvent depends on; the
        // returned id is kept for close.
        this.registrationId = eventManager.register(EventTopicEnum.INCOMING, this,
            e -> e instanceof BasicEvent);
    }

    @Override
    public void addEvent(EventTopicEnum topic, Event eventManagerEvent) {
        BasicEvent basicEvent = (BasicEvent)eventManagerEvent;

        //If this is from a data source and that data source is disabled, we don't want to see it
        //Every other event is good to come through regardless.
        if (basicEvent.getDataSourceId().isPresent() && !dataSourceCache.get(
                DataSourceInfo.Field.ID.isEqualTo(basicEvent.getDataSourceId().get()))
                .map(DataSourceInfo::isEnabled).orElse(Boolean.TRUE)) {
            // Reached only when the event names a data source whose cached record has enabled set
            // to false. An unknown data source yields an empty Optional, which orElse(TRUE) treats
            // as enabled, and events without a data source id skip the lookup entirely.
            return;
        }
        // Throws for event types outside the mapping, so such events are never reported.
        InternalSituationTypeEnum situationType = getSituationType(basicEvent.getType(),
                basicEvent.getActive());

        // The event's device id is always passed as the source, and the final argument is left
        // empty.
        reporter.reportAsync(situationType, Optional.of(basicEvent.getDeviceId()),
                basicEvent.getTime(), getEventProperties(basicEvent),
            Optional.empty());

    }

    private Optional<AlarmInputInfo> getAlarmInputFromCache(String alarmId) {
        return alarmCache.get(AlarmInputInfo.Field.ID.isEqualTo(alarmId));
    }

    /**
     * For ALARM events the map carries ALARM_ID, ALARM_NAME when the alarm input is found and
     * named, and ALARM_INDEX as a string. Every other type carries only DATA_SOURCE_ID, when
     * present, so alarm events never get DATA_SOURCE_ID here.
     */
    protected ImmutableMap<EventPropertyKey, Object> getEventProperties(BasicEvent event) {
        ImmutableMap.Builder<EventPropertyKey, Object> builder = ImmutableMap.builder();
        EventType eventType = event.getType();
        switch (eventType) {
            case ALARM:
                Optional<String> idOpt = event.getAlarmId();
                if (idOpt.isPresent()) {
                    builder.put(EventPropertyKey.ALARM_ID, idOpt.get().toString());
                    // Repeat lookups are served from the cache, and a miss reads the store and
                    // caches the result, including an empty one.
                    Optional<AlarmInputInfo> alarmInput = getAlarmInputFromCache(idOpt.get());
                    alarmInput.ifPresent(ai -> {
                        ai.getName().ifPresent(aname -> builder.put(EventPropertyKey.ALARM_NAME, aname));
                        // An active event maps to ACTIVE and an inactive one to INACTIVE. For
                        // example, an active event for an input stored as INACTIVE sets ACTIVE
                        // both on the object and in the store; a second active event then finds
                        // them equal and writes nothing.
                        AlarmStateEnum state = event.getActive() ? AlarmStateEnum.ACTIVE : AlarmStateEnum.INACTIVE;
                        if (ai.getState() != state) {
                            // ai is the instance held inside the cached Optional, so setting it
                            // here keeps the cached state in step with the store. Without it, each
                            // later event would compare against the stale value and repeat the
                            // store write until the entry expires.
                            ai.setState(state);
                            dataStore.update(AlarmInputInfo.class, ai.identity(), AlarmInputInfo.Field.STATE.set(state));
                        }
                    });
                }
                Optional<Integer> indexOpt = event.getAlarmIndex();
                if (indexOpt.isPresent()) {
                    builder.put(EventPropertyKey.ALARM_INDEX, indexOpt.get().toString());
                }
                break;
            default:
                if (event.getDataSourceId().isPresent()) {
                    builder.put(EventPropertyKey.DATA_SOURCE_ID, event.getDataSourceId().get());
                }
                break;
        }
        return builder.build();
    }

    /**
     * Maps eleven event types to a pair of situations, choosing the first when active and the
     * second when inactive. For example, VIDEO_LOSS with isActive false gives
     * HARDWARE_INPUT_RESTORED. Any other type throws a RuntimeException naming the type.
     */
    protected InternalSituationTypeEnum getSituationType(EventType eventType, boolean isActive) {
        InternalSituationTypeEnum situationType;
        switch(eventType) {
            case ALARM:
                situationType = isActive ? InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE :
                        InternalSituationTypeEnum.SYSTEM_ALARM_INACTIVE;
                break;

            case MOTION:
                situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_MOTION :
                        InternalSituationTypeEnum.ANALYTIC_NO_MOTION;
                break;

            case VIDEO_LOSS:
                situationType = isActive ? InternalSituationTypeEnum.HARDWARE_INPUT_LOSS
                        : InternalSituationTypeEnum.HARDWARE_INPUT_RESTORED;
                break;

            case ABANDONED_OBJECT:
                situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_ABANDONED_OBJECT
                        : InternalSituationTypeEnum.ANALYTIC_NO_ABANDONED_OBJECT;
                break;

            case ADAPTIVE_MOTION:
                situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_ADAPTIVE_MOTION
                        : InternalSituationTypeEnum.ANALYTIC_NO_ADAPTIVE_MOTION;
                break;

            case DIRECTIONAL_MOTION:
                situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_DIRECTIONAL_MOTION
                        : InternalSituationTypeEnum.ANALYTIC_NO_DIRECTIONAL_MOTION;
                break;

            case LOITERING:
                situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_LOITERING
                        : InternalSituationTypeEnum.ANALYTIC_NO_LOITERING;
                break;

            case OBJECT_COUNT:
                situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_OBJECT_COUNT
                        : InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_COUNT;
                break;

            case OBJECT_REMOVAL:
                situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_OBJECT_REMOVAL
                        : InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_REMOVAL;
                break;

            case SABOTAGE:
                situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_SABOTAGE
                        : InternalSituationTypeEnum.ANALYTIC_NO_SABOTAGE;
                break;

            case STOPPED_VEHICLE:
                situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_STOPPED_VEHICLE
                        : InternalSituationTypeEnum.ANALYTIC_NO_STOPPED_VEHICLE;
                break;

            default:
                throw new RuntimeException("Invalid eventType: " + eventType);
        }
        return situationType;
    }

    @Override
    public void close() {
        LOG.debug("Closing DriverEventsHandler");
        // Uses the id saved at registration in the constructor.
        eventManager.unregister(registrationId);
    }
}
