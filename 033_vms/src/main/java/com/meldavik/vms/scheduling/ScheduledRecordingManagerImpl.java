/*
 * Keeps the set of running recordings and decides when each starts and stops. Recordings are held
 * per record type and, within a type, per pair of data source id and framerate. They are started
 * by active timetables, perpetual triggers, incoming events, and unscheduled or manual requests.
 * They end once an ActiveRecording reports isDone after being notified of a change, at which point
 * its clip is closed through the dao and a stop RecordActionEvent is published. Paths that create
 * or join recordings hold the shared read lock, and paths that notify existing recordings hold the
 * write lock. Both kinds also lock each key, and event timeouts come back through the message
 * scheduler into timeoutReached.
 */
package com.meldavik.vms.scheduling;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.vms.domain.experts.events.EventSourceDescription;
import com.meldavik.vms.domain.experts.events.EventSourceMatchingExpert;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.scheduling.api.RecordActionEvent;
import com.meldavik.vms.scheduling.api.ScheduledRecordingManager;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "recorder")
class ScheduledRecordingManagerImpl implements ScheduledRecordingManager {
    private static final Logger LOG = LoggerFactory.getLogger(ScheduledRecordingManagerImpl.class);
    /**
     * These six types are the only ones given a map in start. A lookup for any other type in
     * recordingLists returns null. Most notification paths iterate over exactly this array.
     */
    private static final RecordType[] supportedRecordTypes = new RecordType[] {RecordType.ALARM, RecordType.ANALYTIC,
            RecordType.EVENT, RecordType.MANUAL, RecordType.MOTION, RecordType.TIMED};
    private final EventManager eventManager;
    private final MessageScheduler messageScheduler;
    private final SchedulingDao dao;
    /**
     * A fair lock, since the true argument grants it in arrival order. Creation paths share the
     * read lock and are kept apart only by per-key locks. Paths that can end recordings take the
     * exclusive write lock.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    /**
     * Last reported state per timetable id. It is used to ignore repeated active or inactive
     * notifications and by isTriggerInActiveTimeWindow. A timetable id with no entry counts as
     * inactive.
     */
    private final ConcurrentHashMap<String, Boolean> timeTableActiveStatus = new ConcurrentHashMap<>();
    /**
     * One ActiveRecording per type and per (dataSourceId, framerate) key. Several triggers on the
     * same data source and framerate therefore join one recording and one clip instead of opening
     * new ones.
     */
    private final Map<RecordType, KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording>> recordingLists = new ConcurrentHashMap<>();
    /**
     * A reference count per inactive situation name. ActiveRecording changes it through the
     * addSituationName and removeSituationName callbacks passed to its constructor. An entry
     * exists only while its count is above zero.
     */
    private final Map<String, Integer> inactiveSituationNameToCount = new ConcurrentHashMap<>();
    private final EventSourceMatchingExpert eventSourceExpert;

    @Inject
    ScheduledRecordingManagerImpl(EventManager eventManager, MessageScheduler messageScheduler, SchedulingDao dao, EventSourceMatchingExpert eventSourceExpert) {
        this.eventManager = eventManager;
        this.messageScheduler = messageScheduler;
        this.dao = dao;
        this.eventSourceExpert = eventSourceExpert;
    }

    @Activate
    public void start() {
        // Registers the @Command methods of this instance as shell commands.
        CommandHandlerUtil.registerHandlers(this);

        for (RecordType recordType: supportedRecordTypes) {
            recordingLists.put(recordType, new KeyLockingMap<>());
        }
    }

    @Deactivate
    public void stop() {
        // Every recording is handed to kill and then checked by handleRecordingDone before the
        // maps are cleared. After the clear, any later call finds no per-type map.
        stopAllRecordings(DateTime.now());
        recordingLists.clear();
        timeTableActiveStatus.clear();
    }

    @Command(description="Lists internal information about scheduled recording")
    public void sri(ShellPrintWriter output) {
        // Shell listing of each inactive situation name with the number of registrations still
        // waiting for it.
        OutputTable table = OutputTable.builder().title("Inactive events")
                .columns(new String[]{"event-inactive", "num waiting"})
                .shellPrintWriter(output)
                .build();

        inactiveSituationNameToCount.forEach((k, v) -> table.addRow(k, v));
        table.print();
    }

    @Command(description="Lists the recordings and stop conditions")
    public void recordings(ShellPrintWriter output) {
        OutputTable table = OutputTable.builder().title("Recordings")
                .columns(new String[] {"Id", "dataSourceId", "framerate", "record type", "started",
                        "de-activating events", "timeouts", "end (if available)" })
                .shellPrintWriter(output)
                .build();

        // Walks every type and every key, locking each key only while its row is read, so a
        // recording is not changed halfway through being printed.
        for (Map.Entry<RecordType, KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording>> entry: recordingLists.entrySet()) {
            KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = entry.getValue();

            Iterator<Pair<String, RecordFramerateEnum>> keys = masterList.getRecordingKeysIterator();
            while (keys.hasNext()) {
                Pair<String, RecordFramerateEnum> key = keys.next();
                ActiveRecording recording;
                try(Resource r = masterList.lockKey(key)) {
                    recording = masterList.get(key).orElse(null);
                    table.addRow(recording.getId(), recording.getDataSourceId(), recording.getFramerate(),
                            entry.getKey(),
                            recording.getUnchangedStartTime(), recording.getInactiveEvents(), recording.getTimeouts(),
                            recording.getEndTime());
                }
            }
        }

        table.print();
    }

    @Command(description="kill a recording")
    public void killRecording(String id) {
        // Searches every type for a recording whose id matches. It is stopped and removed
        // directly, without asking isDone, under only the per-key lock.
        for (KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList : recordingLists.values()) {
            Iterator<Pair<String, RecordFramerateEnum>> keys = masterList.getRecordingKeysIterator();
            while (keys.hasNext()) {
                Pair<String, RecordFramerateEnum> key = keys.next();
                ActiveRecording recording;
                try(Resource r = masterList.lockKey(key)) {
                    recording = masterList.get(key).orElse(null);
                    if (recording != null && recording.getId().equals(id)) {
                        LOG.info("Killing recording [{}], requested from shell", id);
                        stopRecording(recording, DateTime.now());
                        masterList.remove(key);
                    }
                }
            }
        }
    }

    void timeTableActive(String timeTableId, DateTime activeTime) {
        // The put returns the previous state, so the start work runs only on a change from false
        // or absent to true. For example, previous null starts recordings, while previous TRUE
        // returns at once.
        Boolean previous = timeTableActiveStatus.put(timeTableId, true);
        if (previous != Boolean.TRUE) {
            try (Resource r = lockReadLock()) {
                LOG.info("Timetable [{}] has become active", timeTableId);

                //check to see if there are recordings to start

                for (ScheduleTriggerInfo trigger : dao.getTimedTriggersForTimeTable(timeTableId)) {
                    LOG.debug("Starting recording for trigger [{}] due to time table [{}] becoming active", trigger, timeTableId);
                    // The read lock is enough here because this only creates or joins TIMED
                    // recordings; it never ends them.
                    startTimetableRecordingForTrigger(trigger, timeTableId, activeTime);
                }
            }
        }
    }

    /**
     * When a trigger is scheduled (a time table is attached) it should stop all recording
     * which may have been started by timetables
     */
    void stopTimeTableRecordingForTrigger(String triggerId, DateTime timeOfNotification) {
        // Only TIMED recordings are notified, since timetable and perpetual recordings live in
        // that list.
        LOG.info("Stopping time-table recordings (if any) potentially started by trigger [{}]", triggerId);
        try (Resource r = lockWriteLock()) {
            applyToRecordings( recording -> recording.handleTriggerNoLongerTimeTable(triggerId, timeOfNotification),
                    timeOfNotification,
                    RecordType.TIMED);
        }
    }


    // must be called under lock
    private void handleRecordingDone(KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList, Pair<String, RecordFramerateEnum> key, ActiveRecording recording, DateTime now) {
        // check to see if recording is done
        if (recording.isDone()) {
            // Reached from lockAndProcess after a notification, with the key lock held. Removing
            // the key after the stop means the next start for the same data source and framerate
            // creates a new clip rather than reusing the closed one.
            LOG.debug("Stopping recording on datasource [{}] at framerate [{}] for cause [{}]",
                    recording.getDataSourceId(), recording.getFramerate(), recording.getRecordType());
            stopRecording(recording, now);
            masterList.remove(key);
        }
    }

    void startTimeTableRecordingForTriggerIfActive(ScheduleTriggerInfo trigger, DateTime time) {
        try (Resource r = lockReadLock()) {
            if (isActiveTimetable(trigger)) {
                // time table is active, any new/updated triggers with this table need to start recording
                LOG.info("Starting recording for trigger [{}] due to timetable being active", trigger);
                // The get cannot fail here because isActiveTimetable returns true only when the
                // timetable is present.
                startTimetableRecordingForTrigger(trigger, trigger.getTimeTable().get().getId(), time);
            }
        }
    }


    // must be called under lock
    private void startTimetableRecordingForTrigger(ScheduleTriggerInfo trigger, String timeTableId, DateTime activeTime) {
        // Each data source of the trigger's schedule gets its own TIMED recording, keyed with the
        // trigger's framerate.
        for (DataSourceInfo datasource : dao.getDataSourcesFromSchedule(trigger.getSchedule())) {
            createOrUpdateRecordingCausedByTimeTable(trigger, datasource, timeTableId, activeTime);
        }
    }


    void timeTableInactive(String timeTableId, DateTime end) {
        // This mirrors timeTableActive. Only a change from true or absent to false notifies
        // recordings, so an absent timetable reported inactive still runs one pass.
        Boolean previous = timeTableActiveStatus.put(timeTableId, false);
        if (previous != Boolean.FALSE) {
            try (Resource r = lockWriteLock()) {
                // trigger recordings to stop if needed
                LOG.info("Timetable [{}] deactivated", timeTableId);

                // MANUAL recordings are excluded because they are not driven by timetables. Every
                // other supported type is told the timetable went inactive.
                applyToRecordingsExceptManual(  recording -> recording.handleTimeTableInactiveTrigger(
                        timeTableId, end), end, supportedRecordTypes);
            }
        }
    }

    void dataSourceAddedToDb(DataSourceInfo datasource, DateTime now) {
        LOG.debug("Data source [{}] added, checking triggers to see if recording should start", datasource);

        try (Resource r = lockReadLock()) {
            // Only triggers that cover all data sources are checked. Event triggers fail both
            // tests below, since each requires no event, so they are left for handleEvent.
            for (ScheduleTriggerInfo trigger : dao.getTriggersWithAllDataSources()) {
                if (isActiveTimetable(trigger)) {
                    // time table is active, any new/updated triggers with this table need to start recording
                    createOrUpdateRecordingCausedByTimeTable(trigger, datasource, trigger.getTimeTable().get().getId(), now);
                } else if (isPerpetual(trigger)) {
                    startPerpetualRecording(trigger, datasource, now);
                }
            }
        }
    }

    void dataSourceNoLongerEligible(String datasourceId, DateTime now) {
        LOG.info("Datasource [{}] no longer eligible for recording, removing from all recordings", datasourceId);

        // possibly stop recordings
        try (Resource r= lockWriteLock()) {
            // Every type, including MANUAL, is told the data source is gone. Recordings reporting
            // isDone afterwards are stopped and removed.
            applyToRecordings( recording -> recording.handleDataSourceIneligible(datasourceId, now), now,
                    supportedRecordTypes);
        }
    }

    void scheduleAdded(ScheduleInfo schedule, DateTime now) {
        LOG.info("Schedule [{}] added, starting triggers if needed", schedule);

        // A disabled schedule starts nothing.
        if ( ! schedule.isEnabled()) {
            return;
        }

        try (Resource r = lockReadLock()) {
            // The data source list is fetched once for each trigger. Triggers with an inactive
            // timetable, or with an event, start nothing here.
            for (ScheduleTriggerInfo trigger : schedule.getScheduleTriggers()) {
                for (DataSourceInfo datasource : dao.getDataSourcesFromSchedule(schedule)) {
                    if (isActiveTimetable(trigger)) {
                        // time table is active, any new/updated triggers with this table need to start recording
                        createOrUpdateRecordingCausedByTimeTable(trigger, datasource, trigger.getTimeTable().get().getId(), now);
                    } else if (isPerpetual(trigger)) {
                        startPerpetualRecording(trigger, datasource, now);
                    }
                }
            }
        }
    }

    void startPerpetualRecording(ScheduleTriggerInfo trigger, DateTime now) {
        LOG.info("Starting perpetual recording for trigger [{}]", trigger);
        try (Resource r = lockReadLock()) {
            // The public entry that takes the read lock and fans out over the schedule's data
            // sources to the per-data-source overload.
            for (DataSourceInfo datasource : dao.getDataSourcesFromSchedule(trigger.getSchedule())) {
                startPerpetualRecording(trigger, datasource, now);
            }
        }
    }

    void stopPerpetualRecording(String scheduleId, String triggerId, DateTime stopTime) {
        try (Resource r = lockWriteLock()){
            LOG.info("Stopping perpetual recordings (if any were started) for trigger [{}]", triggerId);

            // Only the TIMED list holds perpetual recordings. The recording is given the schedule
            // and trigger ids so it can drop just that trigger.
            applyToRecordings( recording -> recording.handlePerpetualTriggerInactive(scheduleId, triggerId, stopTime),
                    stopTime,
                    RecordType.TIMED);
        }
    }

    void handleEvent(EventSourceDescription eventDescription, DateTime eventTime) {
        LOG.trace("Incoming event [{}] at [{}]", eventDescription, eventTime);
        try (Resource r = lockReadLock()){
            // The order matters. Triggers on this situation type first create or extend
            // recordings, and then every event-driven recording, including any just created, is
            // offered the event so it can match its inactive situations.
            handleForActiveEvents(eventDescription, eventTime);
            handleForInactiveEvents(eventDescription, eventTime);
        }
    }

    /**
     * Note that calls to start/stop recording here must supply the connectivity framerate
     */
    void startUnscheduledRecording(String recordingId, int preRecord, int postRecord, DataSourceInfo dataSource, DateTime now,
                                   RecordType recordType, RecordFramerateEnum framerate) {
        // The recordingId is a registration on a shared recording, not the recording itself.
        // Several ids on one data source, type and framerate join the same clip.
        LOG.info("Starting recording [{}] on datasource [{}]", recordingId, dataSource);
        //For manual trigger is not affected by timetable
        Pair<String, RecordFramerateEnum> key = Pair.of(dataSource.getId(), framerate);
        KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = recordingLists.get(recordType);

        // Wherever both locks are taken in this class, the global lock comes first and the key
        // lock second.
        try (Resource lockR = lockReadLock()) {
            try (Resource r = masterList.lockKey(key)) {
                ActiveRecording recording = masterList.get(key).orElse(null);

                if (recording == null) {
                    // The clip starts preRecord seconds early. For example, now 12:00:10 with
                    // preRecord 5 gives a clip start of 12:00:05.
                    DateTime preTriggerStartTime = now.minusSeconds(preRecord);
                    ClipInfo clip = createAndSaveClip(dataSource, framerate, recordType.toString(), preTriggerStartTime);
                    // The event type is MANUAL for every unscheduled recording, while the clip's
                    // event field carries the record type name.
                    EventType eventType = EventType.MANUAL;
                    createAndSendStartRecordActionEvent(dataSource.getId(), framerate, clip, eventType, preTriggerStartTime);

                    recording = new ActiveRecording(clip, now, dataSource.getId(), preRecord,
                            eventType, framerate, recordType, this::addSituationName, this::removeSituationName, eventSourceExpert);

                    masterList.put(key, recording);
                }
                // Runs for both new and existing recordings, so every caller's id is registered
                // with its own postRecord.
                recording.unscheduledTriggerActive(recordingId, postRecord);
            }
        }
    }

    void stopUnscheduledRecording(String recordingId, String dataSourceId, DateTime end, RecordType recordType) {
        LOG.info("Stopping recording [{}] and datasource id [{}]", recordingId, dataSourceId);

        // Only recordings of the given type on the given data source are told this id has ended.
        // Others sharing the recording keep it alive for as long as ActiveRecording counts them.
        try (Resource r = lockWriteLock()) {
            applyToRecordings( recording -> {
                if (recording.getDataSourceId().equals(dataSourceId)) {
                    recording.handleUnscheduledTriggerInactive(recordingId, end);
                }
            }, end, recordType);
        }
    }

    /**
     * A manual recording is the unscheduled MANUAL recording at NORMAL framerate, keyed by its
     * owner, so all owners on one data source share a clip.
     */
    void startManualRecording(String owner, int preRecord, int postRecord, DataSourceInfo dataSource, DateTime now) {
        // A manual recording is an unscheduled one fixed to the MANUAL type and the NORMAL
        // framerate.
        startUnscheduledRecording(owner, preRecord, postRecord, dataSource, now, RecordType.MANUAL, RecordFramerateEnum.NORMAL);
    }

    void stopManualRecording(String owner, String dataSourceId, DateTime end) {
        stopUnscheduledRecording(owner, dataSourceId, end, RecordType.MANUAL);
    }

    private void dataSourcesAddedToSchedule(ScheduleInfo schedule, DateTime now) {
        LOG.debug("Datasources were added to schedule [{}], reconciling", schedule);

        try (Resource r = lockReadLock()) {
            Collection<DataSourceInfo> datasources = dao.getDataSourcesFromSchedule(schedule);
            // Both trigger sets are computed once, before the data source loop. Equal
            // ScheduleTriggerInfo values collapse into one entry.
            Set<ScheduleTriggerInfo> perpetualTriggers = schedule.getScheduleTriggers().stream()
                    .filter(t -> isPerpetual(t))
                    .collect(Collectors.toSet());
            Set<ScheduleTriggerInfo> timeTableTriggers = schedule.getScheduleTriggers().stream()
                    .filter(t -> isActiveTimetable(t))
                    .collect(Collectors.toSet());

            for (DataSourceInfo dataSource : datasources) {
                for (ScheduleTriggerInfo trigger : timeTableTriggers) {
                    // Active timetable triggers are applied before perpetual ones for each data
                    // source. Both join any TIMED recording already on the same key.
                    createOrUpdateRecordingCausedByTimeTable(trigger, dataSource, trigger.getTimeTable().get().getId(), now);
                }

                for (ScheduleTriggerInfo trigger : perpetualTriggers) {
                    startPerpetualRecording(trigger, dataSource, now);
                }
            }
        }
    }

    void reconcileDataSources(ScheduleInfo schedule, DateTime now) {
        LOG.debug("Schedule [{}] was modified, reconciling datasources", schedule);

        // datasource that were not part of the schedule are now
        dataSourcesAddedToSchedule(schedule, now);

        // datasource that were part of the schedule is not anymore
        dataSourcesRemovedFromSchedule(schedule, now);
    }

    void dataSourceEligible(DataSourceInfo datasource, DateTime now) {
        LOG.debug("Datasource [{}] enabled, potentially starting recording for any active triggers", datasource);

        try (Resource r = lockReadLock()) {
            // get triggers with data source
            for (ScheduleTriggerInfo trigger : dao.getPotentiallyActiveTriggersForDataSource(datasource)) {
                if (isActiveTimetable(trigger)) {
                    // time table is active so create or update the active time table recording
                    createOrUpdateRecordingCausedByTimeTable(trigger, datasource, trigger.getTimeTable().get().getId(), now);
                } else if (isPerpetual(trigger)) {
                    startPerpetualRecording(trigger, datasource, now);
                }
            }
        }
    }

    private void dataSourcesRemovedFromSchedule(ScheduleInfo schedule, DateTime now) {
        LOG.info("Stopping recordings that were dependent on schedule [{}]", schedule);
        try (Resource r = lockWriteLock()) {
            // Collected into a set of ids, so each recording can test membership when deciding
            // whether its data source is still in this schedule.
            Collection<String> datasourceIds = dao.getDataSourcesFromSchedule(schedule).stream()
                    .map(ds -> ds.getId())
                    .collect(Collectors.toSet());

            // Every type is notified, MANUAL included. Each recording receives the schedule id
            // together with the schedule's current data source ids.
            applyToRecordings(recording -> recording.handleDataSourceRemoval(schedule.getId(), datasourceIds, now), now,
                    supportedRecordTypes);
        }
    }

    void triggerAdded(ScheduleTriggerInfo trigger, DateTime now) {
        LOG.info("Trigger [{}] added", trigger);

        try (Resource r = lockReadLock()) {
            // Only timed record triggers on an enabled schedule act immediately. Event triggers
            // wait for their event in handleEvent.
            if (!trigger.getEvent().isPresent() && trigger.getAction() == ScheduleActionEnum.RECORD && trigger.getSchedule().isEnabled()) {
                if (isActiveTimetable(trigger)) {
                    startTimetableRecordingForTrigger(trigger, trigger.getTimeTable().get().getId(), now);
                } else if (isPerpetual(trigger)) {
                    // we're here if there is no specified time table
                    startPerpetualRecording(trigger, now);
                }
            }
        }
    }

    private void handleForActiveEvents(EventSourceDescription eventDescription, DateTime eventTime) {
        // Triggers come from the dao by situation type. A trigger whose timetable is inactive is
        // skipped, and a trigger without a timetable always passes.
        for (ScheduleTriggerInfo trigger : dao.getTriggersWithEvent(eventDescription.getSituationType())) {
            if (isTriggerInActiveTimeWindow(trigger)) {
                Collection<DataSourceInfo> datasources = dao.getDataSourcesForTriggerAndEvent(trigger, eventDescription);

                // check to see if we should start a recording based off trigger
                LOG.debug("Event [{}] is causing/updating recordings for datasources [{}] via trigger [{}]",
                        eventDescription.getSituationType(), datasources, trigger);
                createOrUpdateRecordingCausedByEvent(trigger, datasources, eventDescription, eventTime);
            }
        }
    }

    // must be called under lock
    private void startPerpetualRecording(ScheduleTriggerInfo trigger, DataSourceInfo datasource, DateTime now) {
        LOG.debug("Starting perpetual trigger [{}] for datasource [{}]", trigger, datasource);
        // The key uses the trigger's framerate, so the same data source at two framerates gets two
        // recordings.
        Pair<String, RecordFramerateEnum> key = Pair.of(datasource.getId(), trigger.getFramerate());
        KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList =
                recordingLists.get(RecordType.TIMED);
        try (Resource r = masterList.lockKey(key)) {
            ActiveRecording recording = masterList.get(key).orElse(null);

            if (recording == null) {
                recording = startRecordingDueToPerpetualTrigger(datasource, now, trigger);
                masterList.put(key, recording);
            }

            // Runs whether the recording is new or reused, registering this schedule and trigger
            // on it.
            recording.perpetualTriggerActive(trigger.getSchedule().getId(), trigger.getId());
        }
    }

    // must be called under lock
    private void createOrUpdateRecordingCausedByTimeTable(ScheduleTriggerInfo trigger, DataSourceInfo datasource,
                                                          String timeTableId, DateTime activeTime) {
        LOG.debug("Timetable recording being created or updated for trigger [{}], datasource [{}], timetable [{}]",
                trigger, datasource, timeTableId);
        // Same keying as the perpetual path, so a timetable trigger and a perpetual trigger on one
        // data source and framerate share a TIMED recording.
        Pair<String, RecordFramerateEnum> key = Pair.of(datasource.getId(), trigger.getFramerate());
        KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList =
                recordingLists.get(RecordType.TIMED);
        try (Resource r = masterList.lockKey(key)) {
            ActiveRecording recording = masterList.get(key).orElse(null);

            if (recording == null) {
                recording = startRecordingDueToTimeTable(timeTableId, datasource, activeTime, trigger);
                masterList.put(key, recording);
            }
            // A missing post-trigger counts as 0 seconds.
            recording.addTimeTableActiveTrigger(trigger.getSchedule().getId(), trigger.getId(),
                    timeTableId, trigger.getPostTrigger().orElse(0));
        }
    }

    // must be called under lock
    private void createOrUpdateRecordingCausedByEvent(ScheduleTriggerInfo trigger, Collection<DataSourceInfo> datasources,
                EventSourceDescription eventDescription, DateTime eventTime) {
        // The situation type chooses the list. A name with no matching RecordType falls back to
        // EVENT, as shown in getRecordType.
        RecordType recordType = getRecordType(eventDescription.getSituationType());
        KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = recordingLists.get(recordType);

        int triggerTimeout = trigger.getTimeout().orElse(0);

        // One timeout id covers every data source of this event, so a single scheduled message
        // later reaches all of them.
        String timeoutId = UUID.randomUUID().toString();

        for (DataSourceInfo datasource : datasources) {
            LOG.debug("Event recording being created or updated for trigger [{}], datasource [{}], event [{}], properties [{}]",
                    trigger, datasource, eventDescription.getSituationType(), eventDescription.getService());

            Pair<String, RecordFramerateEnum> key = Pair.of(datasource.getId(), trigger.getFramerate());
            try (Resource r = masterList.lockKey(key)) {
                ActiveRecording recording = masterList.get(key).orElse(null);

                // A trigger with neither an inactive event nor a positive timeout has nothing that
                // could end a recording, so none is started. The two blocks below are guarded by
                // the same conditions, so a null recording is never used.
                if (recording == null && (trigger.getEventInactive().isPresent() || triggerTimeout > 0)){
                    recording = startRecordingDueToEvent(eventDescription.getSituationType(), datasource,
                            eventTime, trigger);

                    masterList.put(key, recording);
                }

                if (trigger.getEventInactive().isPresent()) {
                    String inactiveEvent = trigger.getEventInactive().get();
                    EventSourceDescription inactiveEventDescription;
                    // look for from event to get class and situation type
                    Optional<InternalSituationTypeEnum> situationType = InternalSituationTypeEnum
                            .fromString(eventDescription.getSituationType());
                    // When the incoming situation's opposite type is the configured inactive
                    // event, the event's description is copied with only the situation type
                    // replaced, which keeps its service filter. Otherwise the inactive event is
                    // matched by name with no service filter.
                    if (situationType.flatMap(InternalSituationTypeEnum::getOppositeType).orElse("")
                            .equals(inactiveEvent)) {
                        inactiveEventDescription = eventDescription.withSituationType(inactiveEvent);
                    } else {
                        // because we were unable to find inactive event, create
                        // one without a service filter
                        inactiveEventDescription = new EventSourceDescription(inactiveEvent,
                                EventSourceDescription.NO_SERVICE_FILTER);
                    }
                    recording.addInactiveSituation(inactiveEventDescription, trigger.getId(), trigger.getSchedule().getId(), trigger.getPostTrigger().orElse(0));
                }

                if (triggerTimeout > 0) {
                    // Each recording notes this timeout id so that the later timeout ends only
                    // this registration.
                    recording.addTimeout(timeoutId, trigger.getPostTrigger().orElse(0));
                }
            }
        }

        if (triggerTimeout > 0) {
            // conditionally schedule timeout too
            DateTime timeoutTime = eventTime.plusSeconds(triggerTimeout);

            try {
                // The keys and value types here must match the reads and casts in timeoutReached.
                Map<String, Object> message = ImmutableMap.<String, Object>builder().put("timeoutId", timeoutId)
                        .put("dataSourceIds", datasources.stream().map(DataSourceInfo::getId).collect(Collectors.toSet()))
                        .put("framerate", trigger.getFramerate())
                        .put("recordType", recordType)
                        .put("originalTimeout", timeoutTime)
                        .build();

                messageScheduler.scheduleOneTime(timeoutTime, timeoutId, this::timeoutReached, message, true);
            } catch (Exception e) {
                LOG.error("Unable to schedule timeout condition to trigger [{}] for recording datasources [{}]",
                        trigger, datasources, e);

                // trigger a timeout now since we were unable to schedule it,
                // ending one second after the event
                DateTime errorEndTime = eventTime.plusSeconds(1);
                for (DataSourceInfo datasource : datasources) {
                    Pair<String, RecordFramerateEnum> key = Pair.of(
                            datasource.getId(), trigger.getFramerate());
                    lockAndProcess(recording -> recording.handleTimeout(timeoutId, errorEndTime), masterList, key, DateTime.now());
                }
            }
        }
    }

    private void addSituationName(String eventName) {
        // The first registration stores 1, and each later one adds 1.
        inactiveSituationNameToCount.merge(eventName, 1, (currentValue, increment) -> currentValue + 1);
    }

    private void removeSituationName(String eventName) {
            // For example, a count of 2 becomes 1, while a count of 1 removes the entry so
            // caresAboutEvent turns false. A name with no entry is left untouched.
            inactiveSituationNameToCount.computeIfPresent(eventName, (key, currentValue) -> {
                int result = currentValue - 1;
                if (result <= 0) {
                    return null;
                }
                return result;
            });
    }

    @VisibleForTesting
    void timeoutReached(Map<String, Object> message, DateTime messageTime) {
        LOG.debug("Timeout reached, message: [{}]", message);
        // Reads back the message built in createOrUpdateRecordingCausedByEvent.
        String timeoutId = message.get("timeoutId").toString();
        DateTime originalTimeout = (DateTime) message.get("originalTimeout");
        Set<String> dataSourceIds = (Set<String>) message.get("dataSourceIds");
        RecordFramerateEnum framerate = (RecordFramerateEnum)message.get("framerate");
        RecordType recordType = (RecordType) message.get("recordType");

        for (String dataSourceId : dataSourceIds) {
            Triple<String, RecordFramerateEnum, RecordType> recordingKey = Triple.of(dataSourceId, framerate, recordType);
            KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList =
                    recordingLists.get(recordingKey.getRight());

            Pair<String, RecordFramerateEnum> key = Pair.of(recordingKey.getLeft(), recordingKey.getMiddle());
            // The originally scheduled time, not messageTime, is used as the timeout's end, so a
            // late delivery does not lengthen the recordings.
            lockAndProcess(recording -> recording.handleTimeout(timeoutId, originalTimeout), masterList, key, originalTimeout);
        }
    }

    private void handleForInactiveEvents(EventSourceDescription eventDescription, DateTime eventTime) {
        // MANUAL and TIMED are excluded, so only event-driven recordings check the event against
        // their inactive situations.
        applyToRecordingsExceptManualAndTimed( recording -> recording.handleEvent(eventDescription, eventTime),
                eventTime, supportedRecordTypes);
    }

    private boolean isTriggerInActiveTimeWindow(ScheduleTriggerInfo trigger) {
        // check to see if we are in the active time window
        boolean timeTableIsActive = true;
        if (trigger.getTimeTable().isPresent()) {
            // The default of false means a timetable that has never been reported active keeps its
            // triggers out of the window.
            timeTableIsActive = Boolean.TRUE == timeTableActiveStatus.getOrDefault(
                    trigger.getTimeTable().get().getId(),false);
        }
        return timeTableIsActive;
    }

    private ActiveRecording startRecordingDueToEvent(String eventName, DataSourceInfo dataSource, DateTime now,
                                                     ScheduleTriggerInfo trigger) {
        // A non-null event name makes the recording event-driven. The null names in the two
        // wrappers below make it TIMED.
        return startRecording(eventName, null, dataSource, now, trigger);
    }

    private ActiveRecording startRecordingDueToPerpetualTrigger(DataSourceInfo dataSource, DateTime now, ScheduleTriggerInfo trigger) {
        return startRecording(null, null, dataSource, now, trigger);
    }

    private ActiveRecording startRecordingDueToTimeTable(String timeTableId, DataSourceInfo dataSource, DateTime now, ScheduleTriggerInfo trigger) {
        return startRecording(null, timeTableId, dataSource, now, trigger);
    }

    // must be called under lock
    private ActiveRecording startRecording(String eventName, String timeTableId, DataSourceInfo dataSource, DateTime now,
                                          ScheduleTriggerInfo trigger) {
        // A missing pre-trigger counts as 0. For example, a pre-trigger of 10 at 09:00:10 starts
        // the clip at 09:00:00, while the ActiveRecording itself keeps now.
        DateTime preTriggerStartTime = now.minusSeconds(trigger.getPreTrigger().orElse(0));

        RecordType recordType = getRecordType(eventName);
        EventType eventType = getEventType(eventName);

        // The clip is persisted first so that the start event can carry its id.
        ClipInfo clip = createAndSaveClip(dataSource, trigger.getFramerate(),
                getEventForClip(eventName, recordType), preTriggerStartTime);

        createAndSendStartRecordActionEvent(dataSource.getId(), trigger.getFramerate(), clip, eventType,
                preTriggerStartTime);

        ActiveRecording recording = new ActiveRecording(clip, now, dataSource.getId(), trigger.getPreTrigger().orElse(0),
                eventType, trigger.getFramerate(), recordType, this::addSituationName, this::removeSituationName, eventSourceExpert);

        LOG.debug("New active recording: [{}]", recording);

        return recording;
    }

    private String getEventForClip(String eventName, RecordType recordType) {
        // For example, an event name of motion labels the clip motion, while a null name labels it
        // with the record type, TIMED.
        return eventName != null ? eventName : recordType.toString();
    }

    private EventType getEventType(String eventName) {
        return eventName == null ? EventType.TIMED : EventType.EVENT;
    }

    private RecordType getRecordType(String eventName) {
        if (eventName != null) {
            // A situation type with no RecordType mapping is recorded as EVENT.
            return RecordType.fromSituationType(eventName).orElse(RecordType.EVENT);
        }
        return RecordType.TIMED;
    }

    private void createAndSendStartRecordActionEvent(String dataSourceId, RecordFramerateEnum framerate, ClipInfo clip, EventType type, DateTime preTriggerStartTime) {
        // The start event has no end time and zero cache retention. Its id is read with get(), so
        // dao.createClip must return a clip with an id.
        RecordActionEvent startRecordAction = RecordActionEvent.builder()
                .time(clip.getStartTime())
                .endTime(null)
                .framerate(framerate)
                .type(type)
                .eventId(clip.getClipId().get())
                .source(createSourceString(type, dataSourceId, framerate))
                .dataSourceId(dataSourceId)
                .cacheRetention(Duration.ZERO)
                .build();

        LOG.debug("Created record action event [{}]", startRecordAction);
        eventManager.addEvent(EventTopicEnum.INTERNAL_RECORD, startRecordAction);
    }

    static String createSourceString(EventType type, String dataSourceId, RecordFramerateEnum framerate) {
        // The data source id fills the first placeholder and the event type the second, giving
        // Record-<dataSourceId> for EV[<type>] FR[<framerate>].
        return String.format("Record-%s for EV[%s] FR[%s]", dataSourceId, type, framerate);
    }

    private ClipInfo createAndSaveClip(DataSourceInfo dataSource, RecordFramerateEnum framerate,
                                       String eventOrRecordType, DateTime preTriggerStartTime) {
        ClipInfo clip = ClipInfo.builder()
                .startTime(preTriggerStartTime)
                .dataSource(dataSource)
                .eventType(eventOrRecordType)
                .framerate(framerate)
                .open(true)
                .build();

        // The returned clip is the one kept, since it is the object whose id is read afterwards.
        clip = dao.createClip(clip);
        LOG.debug("Created clip [{}]", clip);
        return clip;
    }

    // must be called under lock
    private void stopRecording(ActiveRecording recording, DateTime now) {
        DateTime endTime = recording.getEndTime();

        // make sure the clip ends after its start time

        if (!recording.getClipInfo().getStartTime().isBefore(endTime)) {
            endTime = recording.getClipInfo().getStartTime().plusSeconds(1);
        }
        // The clip is ended in the dao before the stop event is published. The stop event then
        // carries the same end time and the clip's id.
        dao.endClip(recording.getClipInfo(), endTime);
        RecordActionEvent stopRecordAction = RecordActionEvent.builder()
                .time(now)
                .endTime(endTime)
                .framerate(recording.getFramerate())
                .type(recording.getEventType())
                .eventId(recording.getClipInfo().getClipId().get())
                .source(createSourceString(recording.getEventType(), recording.getDataSourceId(), recording.getFramerate()))
                .dataSourceId(recording.getDataSourceId())
                .cacheRetention(Constants.END_EVENT_RETENTION)
                .build();
        eventManager.addEvent(EventTopicEnum.INTERNAL_RECORD, stopRecordAction);
        LOG.debug("Sent stop record event [{}] and ended clip at [{}]", stopRecordAction, endTime);
    }

    static boolean isPerpetual(ScheduleTriggerInfo trigger) {
        // A trigger with no event and no timetable runs for as long as it exists.
        return !trigger.getEvent().isPresent() && !trigger.getTimeTable().isPresent();
    }

    boolean isActiveTimetable(ScheduleTriggerInfo trigger) {
        // The result is true only for a trigger with no event, with a timetable, and with that
        // timetable currently active. A trigger whose timetable is inactive is neither this nor
        // perpetual, so callers start nothing for it.
        boolean isActive = !trigger.getEvent().isPresent()
                && trigger.getTimeTable().isPresent()
                && isTriggerInActiveTimeWindow(trigger);

        LOG.debug("Trigger [{}] is active timetable: [{}]", trigger, isActive);
        return isActive;
    }

    void triggerRemoved(String triggerId, boolean timeTableWasPresent, DateTime deleteTime) {
        // The timeTableWasPresent flag only appears in the log. Every type except MANUAL is
        // notified.
        LOG.debug("Trigger [{}] removed, removing recordings where necessary. A timetable was present: [{}]",
                triggerId, timeTableWasPresent);
        try (Resource r = lockWriteLock()) {
            applyToRecordingsExceptManual(
                    recording -> recording.handleTriggerEnd(triggerId, deleteTime),
                    deleteTime,
                    supportedRecordTypes);
        }
    }

    void scheduleRemoved(String scheduleId, DateTime now) {
        LOG.debug("Schedule [{}] removed, removing recordings where necessary.", scheduleId);

        try (Resource r = lockWriteLock()) {
            // Every type, MANUAL included, is told of the deletion.
            applyToRecordings( recording -> recording.handleScheduleDeleted(scheduleId, now), now, supportedRecordTypes);
        }
    }

    @Override
    public void startAllRecordings(DateTime now) {
        LOG.info("Starting all timed recordings");

        try (Resource r = lockReadLock()) {
            // Uses the same timetable-or-perpetual split as triggerAdded, applied to every timed
            // trigger known to the dao.
            for (ScheduleTriggerInfo trigger : dao.getAllTimedTriggers()) {
                if (isActiveTimetable(trigger)) {
                    startTimetableRecordingForTrigger(trigger, trigger.getTimeTable().get().getId(), now);
                } else if (isPerpetual(trigger)) {
                    startPerpetualRecording(trigger, now);
                }
            }
        }
    }

    @Override
    public void stopAllRecordings(DateTime now) {
        LOG.info("Stopping all recordings");
        try (Resource r = lockWriteLock()) {
            // A recording is removed only if isDone reports true after kill.
            applyToRecordings(recording -> recording.kill(), now, supportedRecordTypes);
        }
    }

    private Resource lockWriteLock() {
        // The unlock action is returned as a Resource so that try-with-resources releases the lock
        // on every exit.
        Resource unlock = () -> readWriteLock.writeLock().unlock();
        readWriteLock.writeLock().lock();
        return unlock;
    }

    private Resource lockReadLock() {
        Resource unlock = () -> readWriteLock.readLock().unlock();
        readWriteLock.readLock().lock();
        return unlock;
    }

    private void applyToRecordingsExceptManual(Consumer<ActiveRecording> function, DateTime now, RecordType... recordTypes) {
        applyToRecordingsExcluding(function, now, recordTypes, RecordType.MANUAL);
    }

    private void applyToRecordingsExceptManualAndTimed(Consumer<ActiveRecording> function, DateTime now, RecordType... recordTypes) {
        applyToRecordingsExcluding(function, now, recordTypes, RecordType.MANUAL, RecordType.TIMED);
    }

    private void applyToRecordings(Consumer<ActiveRecording> function, DateTime now, RecordType... recordTypes) {
        applyToRecordingsExcluding(function, now, recordTypes);
    }

    private void applyToRecordingsExcluding(Consumer<ActiveRecording> function, DateTime now, RecordType[] recordTypes, RecordType... exclude) {

        Set<RecordType> excludeSet = Collections.emptySet();
        // A varargs call with no excluded types passes an empty array rather than null.
        if (exclude != null) {
            excludeSet = ImmutableSet.copyOf(exclude);
        }

        Set<RecordType> include = ImmutableSet.copyOf(recordTypes);
        // For example, the full six types minus MANUAL and TIMED leaves ALARM, ANALYTIC, EVENT and
        // MOTION.
        Sets.SetView<RecordType> filteredRecordTypes = Sets.difference(include, excludeSet);

        for (RecordType recordType : filteredRecordTypes) {
            KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = recordingLists.get(recordType);
            Iterator<Pair<String, RecordFramerateEnum>> keyIt = masterList.getRecordingKeysIterator();
            // Keys are locked one at a time. A recording can therefore be processed and removed
            // while the iteration continues over the rest.
            while (keyIt.hasNext()) {
                Pair<String, RecordFramerateEnum> key = keyIt.next();
                lockAndProcess(function, masterList, key, now);
            }
        }
    }

    private void lockAndProcess(Consumer<ActiveRecording> function,
            KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList,
            Pair<String, RecordFramerateEnum> key, DateTime now) {
        try (Resource r = masterList.lockKey(key)) {
            // A key removed between iteration and locking yields an empty Optional and is skipped.
            ActiveRecording recording = masterList.get(key).orElse(null);
            if (recording != null) {
                function.accept(recording);
                // After each notification, the recording is checked for completion while the key
                // lock is still held.
                handleRecordingDone(masterList, key, recording, now);
            }
        }
    }


    boolean caresAboutEvent(String situationType) {
        // True while at least one registration is waiting for this situation name as its inactive
        // event.
        return inactiveSituationNameToCount.containsKey(situationType);
    }
}
