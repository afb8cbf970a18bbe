/*
 * Re-reports incoming driver events as situations. The constructor subscribes to the INCOMING
 * topic for BasicEvent instances and keeps the returned id so close can unsubscribe. addEvent
 * drops events from disabled data sources and motion events the analytics configuration rejects.
 * It then maps the event to a situation type and builds a property map by event type before
 * handing both to reportAsync. For alarm events, building the properties also writes the alarm's
 * active state to the store when it differs from the cached record.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.event.RecordingJobStateEnum;
import com.meldavik.vms.db.api.DataCache;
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
import com.meldavik.vms.serenity.types.MotionModeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.AnalyticsConfigInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DriverEventsHandler implements EventConsumer, Resource {
    private static final Logger LOG = LoggerFactory.getLogger(DriverEventsHandler.class);

    private final EventsHandler reporter;
    private final EventManager eventManager;
    private final String registrationId;
    private final DataStore dataStore;
    private DataCache<String, AlarmInputInfo> alarmCache;
    private DataCache<String, DataSourceInfo> dataSourceCache;
    private DataCache<String, AnalyticsConfigInfo> analyticsConfigCache;

    DriverEventsHandler(EventsHandler reporter, EventManager eventManager, DataStore dataStore,
                        DataCache<String, AnalyticsConfigInfo> analyticsConfigCache,
                        DataCache<String, AlarmInputInfo> alarmCache,
                        DataCache<String, DataSourceInfo> dataSourceCache) {
        this.reporter = reporter;
        this.eventManager = eventManager;
        this.dataStore = dataStore;
        this.analyticsConfigCache = analyticsConfigCache;
        this.alarmCache = alarmCache;
        this.dataSourceCache = dataSourceCache;
        // Registration is the last step, so every cache is set before an event can reach addEvent.
        // The filter ensures only BasicEvent instances are delivered, which is what lets addEvent
        // cast without checking.
        this.registrationId = eventManager.register(EventTopicEnum.INCOMING, this, e -> e instanceof BasicEvent);
    }

    /**
     * Rejects only when a config is cached and its motion mode is not CAMERA; with no cached
     * config the motion event is kept.
     */
    private boolean rejectCameraMotion(String dataSourceId) {
        Optional<AnalyticsConfigInfo> configOpt = analyticsConfigCache.get(dataSourceId);
        return configOpt.isPresent() && configOpt.get().getMotionMode() != MotionModeEnum.CAMERA;
    }

    private boolean dataSourceDisabled(String id) {
        // A data source missing from the cache counts as disabled, so its events are dropped just
        // like those whose record has isEnabled false.
        return !dataSourceCache.get(id).map(DataSourceInfo::isEnabled).orElse(Boolean.FALSE);
    }

    @Override
    public void addEvent(EventTopicEnum topic, Event eventManagerEvent) {
        BasicEvent basicEvent = (BasicEvent) eventManagerEvent;

        // Events with no data source id skip both checks.
        if (basicEvent.getDataSourceId().isPresent()) {
            String dataSourceId = basicEvent.getDataSourceId().get();
            if (dataSourceDisabled(dataSourceId) ||
                    (basicEvent.getType() == EventType.MOTION && rejectCameraMotion(dataSourceId))) {
                LOG.debug("Ignoring motion event from disabled data source {}", dataSourceId);
                return;
            }
        }

        final InternalSituationTypeEnum situationType;
        if (basicEvent.getType() == EventType.RECORDING_JOB_STATE) {
            // An absent recording state is passed on as null, which the switch in
            // getRecordingSituationType rejects with NullPointerException.
            situationType = getRecordingSituationType(basicEvent.getRecordingState().orElse(null));
        } else {
            // A type and active-flag pair with no situation throws a bare RuntimeException, so
            // that event is never reported.
            situationType = EventType.getSituationType(basicEvent.getType(),
                    basicEvent.getActive()).orElseThrow(RuntimeException::new);
        }

        reporter.reportAsync(
                situationType,
                Optional.of(basicEvent.getDeviceId()),
                basicEvent.getTime(),
                getEventProperties(basicEvent),
                Optional.empty(),
                basicEvent.getSeverity()
        );
    }

    private Optional<AlarmInputInfo> getAlarmInputFromCache(String alarmId) {
        return alarmCache.get(alarmId);
    }

    protected ImmutableMap<EventPropertyKey, Object> getEventProperties(BasicEvent event) {
        ImmutableMap.Builder<EventPropertyKey, Object> builder = ImmutableMap.builder();

        EventType eventType = event.getType();
        switch (eventType) {
            case ALARM:
                Optional<String> idOpt = event.getAlarmId();
                if (idOpt.isPresent()) {
                    builder.put(EventPropertyKey.ALARM_ID, idOpt.get().toString());

                    // The name lookup and state sync happen only for alarms found in the cache; an
                    // uncached alarm id still yields ALARM_ID.
                    Optional<AlarmInputInfo> alarmInput = getAlarmInputFromCache(idOpt.get());
                    alarmInput.ifPresent(ai -> {
                        ai.getName().ifPresent(aname -> builder.put(EventPropertyKey.ALARM_NAME, aname));

                        // update alarm state in database if different
                        AlarmStateEnum state = event.getActive() ? AlarmStateEnum.ACTIVE : AlarmStateEnum.INACTIVE;
                        // An event whose active flag matches the cached state writes nothing. For
                        // example, active=true on an INACTIVE alarm sets ACTIVE on the cached
                        // object and updates only the STATE field in the store.
                        if (ai.getState() != state) {
                            ai.setState(state);
                            dataStore.update(AlarmInputInfo.class, ai.identity(),
                                    AlarmInputInfo.Field.STATE.set(state));
                        }
                    });
                }
                // The index is added whether or not an alarm id was present.
                Optional<Integer> indexOpt = event.getAlarmIndex();
                if (indexOpt.isPresent())
                    builder.put(EventPropertyKey.ALARM_INDEX, indexOpt.get().toString());
                break;
            case RECORDING_JOB_STATE:
                builder.put(EventPropertyKey.DEVICE_ID, event.getDeviceId());
                break;
            default:
                // Absent values are left out rather than put as null, since ImmutableMap.Builder
                // rejects null values.
                if (event.getDataSourceId().isPresent()) builder.put(EventPropertyKey.DATA_SOURCE_ID, event.getDataSourceId().get());
                event.getZoneName().ifPresent(zoneName -> builder.put(EventPropertyKey.ZONE_NAME, zoneName));
                event.getDetectionZoneName().ifPresent(detectionZoneName -> builder.put(EventPropertyKey.DETECTION_ZONE_NAME, detectionZoneName));
                event.getDetectionZoneId().ifPresent(detectionZoneId -> builder.put(EventPropertyKey.DETECTION_ZONE_ID, detectionZoneId));
                event.getDetectionZoneType().ifPresent(detectionZoneType -> builder.put(EventPropertyKey.DETECTION_ZONE_TYPE, detectionZoneType));
        }

        // build throws on a duplicate key; each branch puts each key at most once.
        return builder.build();
    }

    /**
     * Only these four states map to situations; any other state throws.
     */
    private InternalSituationTypeEnum getRecordingSituationType(RecordingJobStateEnum state) {
        switch (state) {
            case Active:
                return InternalSituationTypeEnum.HARDWARE_SD_CARD_RECORDING_STARTED;
            case Idle:
                return InternalSituationTypeEnum.HARDWARE_SD_CARD_RECORDING_STOPPED;
            case Error:
                return InternalSituationTypeEnum.HARDWARE_SD_CARD_FAULT;
            case Missing_Sd:
                return InternalSituationTypeEnum.HARDWARE_SD_CARD_NOT_DETECTED;
            default:
                throw new RuntimeException("Invalid state: " + state);
        }
    }

    @Override
    public void close() {
        LOG.debug("Closing DriverEventsHandler");
        // Uses the id saved at registration, so no more events reach addEvent.
        eventManager.unregister(registrationId);
    }
}
