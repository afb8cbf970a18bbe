/*
 * Tracks active recordings and starts or stops them when time tables, schedules, triggers, data
 * sources, events, manual requests and timeouts change. Entry methods take a shared lock on a fair
 * read/write lock: paths that create or update recordings take the read lock, and paths that walk
 * every list to end recordings take the write lock. Each recording sits in a per-record-type
 * KeyLockingMap keyed by data source id and framerate, and every access to one entry happens under
 * that key's lock. Starting a recording saves an open clip through the DAO and publishes a start
 * event. After each callback, a recording that reports done has its clip ended, a stop event
 * published, and its entry removed. The lists exist only after start() has run, so start() must
 * come before any other call.
 */
package com.meldavik.vms.scheduling;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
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
import com.meldavik.vms.serenity.types.EventPropertyKey;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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
   * The six record types that get a recording list in start(); most bulk operations walk all of
   * them, minus any excluded types.
   */
  private static final RecordType[] supportedRecordTypes = { RecordType.ALARM, RecordType.ANALYTIC, RecordType.EVENT,
      RecordType.MANUAL, RecordType.MOTION, RecordType.TIMED };

  private final EventManager eventManager;
  private final MessageScheduler messageScheduler;
  private final SchedulingDao dao;

  /**
   * Fair mode hands the lock out roughly in arrival order, so a steady stream of read-locked event
   * handling cannot starve a waiting writer indefinitely.
   */
  private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
  /**
   * Maps a time table id to its last reported state; put() in timeTableActive and
   * timeTableInactive returns the previous value, which is how repeated notifications are ignored.
   */
  private final ConcurrentHashMap<String, Boolean> timeTableActiveStatus = new ConcurrentHashMap<>();
  /**
   * At most one ActiveRecording per (data source id, framerate) pair within each record type, so
   * the same camera can have separate TIMED, EVENT, ALARM and other recordings at once.
   */
  private final Map<RecordType, KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording>> recordingLists = new ConcurrentHashMap<>();
  /**
   * Counts how many recordings wait for each inactive situation name; every ActiveRecording gets
   * addSituationName and removeSituationName as callbacks, and caresAboutEvent reads the key set.
   */
  private final Map<String, Integer> inactiveSituationNameToCount = new ConcurrentHashMap<>();

  @Inject
  ScheduledRecordingManagerImpl(EventManager eventManager, MessageScheduler messageScheduler, SchedulingDao dao) {
    this.eventManager = eventManager;
    this.messageScheduler = messageScheduler;
    this.dao = dao;
  }

  /**
   * Registers the shell commands, then creates one empty KeyLockingMap per supported record type;
   * recordingLists.get() on any of these types returns null until this has run.
   */
  @Activate
  public void start() {
    CommandHandlerUtil.registerHandlers(this);
    for (RecordType recordType : supportedRecordTypes) {
      recordingLists.put(recordType, new KeyLockingMap<>());
    }
  }

  /**
   * Kills every recording first so their clips are ended and stop events sent while the lists
   * still exist, then drops all lists and time table state.
   */
  @Deactivate
  public void stop() {
    stopAllRecordings(DateTime.now());
    recordingLists.clear();
    timeTableActiveStatus.clear();
  }

  /**
   * Shell view of inactiveSituationNameToCount: one row per situation name with the number of
   * recordings waiting on it.
   */
  @Command(description = "Lists internal information about scheduled recording")
  public void sri(ShellPrintWriter output) {
    OutputTable table = OutputTable.builder().title("Inactive events")
        .columns(new String[] { "event-inactive", "num waiting" }).shellPrintWriter(output).build();
    inactiveSituationNameToCount.forEach((k, v) -> {
      table.addRow(k, v);
    });
    table.print();
  }

  @Command(description = "Lists the recordings and stop conditions")
  public void recordings(ShellPrintWriter output) {
    OutputTable table = OutputTable.builder().title("Recordings").columns(new String[] { "Id", "dataSourceId",
        "framerate", "record type", "started", "de-activating events", "timeouts", "end (if available)" })
        .shellPrintWriter(output).build();

    // Each entry is read under its own key lock, so a row never shows a recording halfway through
    // an update.
    for (Map.Entry<RecordType, KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording>> entry : recordingLists
        .entrySet()) {
      KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = entry.getValue();
      Iterator<Pair<String, RecordFramerateEnum>> keys = masterList.getRecordingKeysIterator();
      while (keys.hasNext()) {
        Pair<String, RecordFramerateEnum> key = keys.next();
        try (Resource r = masterList.lockKey(key)) {
          ActiveRecording recording = masterList.get(key).orElse(null);
          table.addRow(recording.getId(), recording.getDataSourceId(), recording.getFramerate(), entry.getKey(),
              recording.getUnchangedStartTime(), recording.getInactiveEvents(), recording.getTimeouts(),
              recording.getEndTime());
        }
      }
    }
    table.print();
  }

  /**
   * Scans every record type's list and stops any recording whose id matches, using "shell" as the
   * owner in the stop event's source string.
   */
  @Command(description = "kill a recording")
  public void killRecording(String id) {
    for (KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList : recordingLists.values()) {
      Iterator<Pair<String, RecordFramerateEnum>> keys = masterList.getRecordingKeysIterator();
      while (keys.hasNext()) {
        Pair<String, RecordFramerateEnum> key = keys.next();
        try (Resource r = masterList.lockKey(key)) {
          ActiveRecording recording = masterList.get(key).orElse(null);
          if (recording != null && recording.getId().equals(id)) {
            LOG.info("Killing recording [{}], requested from shell", id);
            stopRecording(recording, DateTime.now(), "shell");
            // Removal happens while the key lock is still held, so no other path can pick up the
            // stopped recording in between.
            masterList.remove(key);
          }
        }
      }
    }
  }

  /**
   * Starts recordings for the TIMED triggers of a time table the first time it is reported active
   * after being inactive or unseen.
   */
  void timeTableActive(String timeTableId, DateTime activeTime) {

    //presence of timetableId is 'active', false is 'inactive', absent means it's never seen before
    Boolean previous = timeTableActiveStatus.put(timeTableId, true);

    // Autoboxing true gives the cached Boolean.TRUE, so this identity check works: a first report
    // (previous null) or a change from false starts recordings, and a repeat report does nothing.
    if (previous != Boolean.TRUE) {
      try (Resource r = lockReadLock()) {
        LOG.info("Timetable [{}] has become active", timeTableId);
        for (ScheduleTriggerInfo trigger : dao.getTimedTriggersForTimeTable(timeTableId)) {
          LOG.debug("Starting recording for trigger [{}] due to time table [{}] becoming active", trigger, timeTableId);
          startTimetableRecordingForTrigger(trigger, timeTableId, activeTime);
        }
      }
    }
  }

  /**
   * Tells each TIMED recording that this trigger no longer keeps it running through a time table;
   * recordings left with nothing active are ended by handleRecordingDone.
   */
  void stopTimeTableRecordingForTrigger(String triggerId, DateTime timeOfNotification) {
    LOG.info("Stopping time-table recordings (if any) potentially started by trigger [{}]", triggerId);
    try (Resource r = lockWriteLock()) {
      applyToRecordings((recording) -> {
        recording.handleTriggerNoLongerTimeTable(triggerId, timeOfNotification);
      }, timeOfNotification, RecordType.TIMED);
    }
  }

  /**
   * Runs after every callback on a recording under its key lock; a done recording is ended and
   * removed, and an unfinished one is left in place.
   */
  private void handleRecordingDone(
      KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList,
      Pair<String, RecordFramerateEnum> key, ActiveRecording recording,
      DateTime now) {
    if (recording.isDone()) {
      LOG.debug("Stopping recording on datasource [{}] at framerate [{}] for cause [{}]", recording.getDataSourceId(),
          recording.getFramerate(), recording.getRecordType());
      // Only MANUAL recordings with an owner put that owner in the stop event's source string;
      // every other recording uses an empty owner.
      if (recording.getOwner() != null && recording.getRecordType() == RecordType.MANUAL) {
        stopRecording(recording, now, recording.getOwner());
      } else {
        stopRecording(recording, now);
      }
      masterList.remove(key);
    }
  }

  //TODO implement a reconciliation method. There will be timetables that are new or have become inactive, or that are beginning now and do not have any triggers yet, etc..
  void startTimeTableRecordingForTriggerIfActive(ScheduleTriggerInfo trigger, DateTime time) {
    try (Resource r = lockReadLock()) {
      if (isActiveTimetable(trigger)) {
        LOG.info("Starting recording for trigger [{}] due to timetable being active", trigger);
        startTimetableRecordingForTrigger(trigger, trigger.getTimeTable().get().getId(), time);
      }
    }
  }

  /**
   * Fans a time table trigger out to every data source of its schedule; callers hold the read
   * lock.
   */
  private void startTimetableRecordingForTrigger(ScheduleTriggerInfo trigger, String timeTableId,
      DateTime activeTime) {
    for (DataSourceInfo datasource : dao.getDataSourcesFromSchedule(trigger.getSchedule())) {
      createOrUpdateRecordingCausedByTimeTable(trigger, datasource, timeTableId, activeTime);
    }
  }

  /**
   * Mirror of timeTableActive: the first inactive report, or a change from active, notifies every
   * non-MANUAL recording, and repeats are ignored.
   */
  void timeTableInactive(String timeTableId, DateTime end) {

    //presence of timetableId is 'active', false is 'inactive', absent means it's new and has not been active yet
    Boolean previous = timeTableActiveStatus.put(timeTableId, false);

    // A time table never seen before (previous null) also passes this check, so a first report of
    // inactive still walks the recordings.
    if (previous != Boolean.FALSE) {
      try (Resource r = lockWriteLock()) {
        LOG.info("Timetable [{}] deactivated", timeTableId);
        applyToRecordingsExceptManual((recording) -> {
          recording.handleTimeTableInactiveTrigger(timeTableId, end);
        },
            end, supportedRecordTypes);
      }
    }
  }

  /**
   * A new data source joins each trigger that covers all data sources: time table triggers join
   * only while their table is active, and perpetual triggers join at once.
   */
  void dataSourceAddedToDb(DataSourceInfo datasource, DateTime now) {
    LOG.debug("Data source [{}] added, checking triggers to see if recording should start", datasource);
    try (Resource r = lockReadLock()) {
      for (ScheduleTriggerInfo trigger : dao.getTriggersWithAllDataSources()) {
        if (isActiveTimetable(trigger)) {
          createOrUpdateRecordingCausedByTimeTable(trigger, datasource, trigger.getTimeTable().get().getId(), now);
        } else if (isPerpetual(trigger)) {
          startPerpetualRecording(trigger, datasource, now);
        }
      }
    }
  }

  /**
   * Every record type is notified, including MANUAL, so a data source that can no longer record
   * loses all its recordings.
   */
  void dataSourceNoLongerEligible(String datasourceId, DateTime now) {
    LOG.info("Datasource [{}] no longer eligible for recording, removing from all recordings", datasourceId);
    try (Resource r = lockWriteLock()) {
      applyToRecordings((recording) -> {
        recording.handleDataSourceIneligible(datasourceId, now);
      }, now, supportedRecordTypes);
    }
  }

  /**
   * Does nothing for a disabled schedule; for an enabled one, each trigger is paired with each of
   * the schedule's data sources and started if it is time-table-active or perpetual.
   */
  void scheduleAdded(ScheduleInfo schedule, DateTime now) {
    LOG.info("Schedule [{}] added, starting triggers if needed", schedule);

    if (schedule.isEnabled()) {
      try (Resource r = lockReadLock()) {
        for (ScheduleTriggerInfo trigger : schedule.getScheduleTriggers()) {
          for (DataSourceInfo datasource : dao.getDataSourcesFromSchedule(schedule)) {
            if (isActiveTimetable(trigger)) {
              createOrUpdateRecordingCausedByTimeTable(trigger, datasource, trigger.getTimeTable().get().getId(), now);
            } else if (isPerpetual(trigger)) {
              startPerpetualRecording(trigger, datasource, now);
            }
          }
        }
      }
    }
  }

  /**
   * Takes the read lock and starts the perpetual trigger on every data source of its schedule
   * through the per-data-source overload.
   */
  void startPerpetualRecording(ScheduleTriggerInfo trigger, DateTime now) {
    LOG.info("Starting perpetual recording for trigger [{}]", trigger);
    try (Resource r = lockReadLock()) {
      for (DataSourceInfo datasource : dao.getDataSourcesFromSchedule(trigger.getSchedule())) {
        startPerpetualRecording(trigger, datasource, now);
      }
    }
  }

  /**
   * Only the TIMED list is walked, since perpetual triggers are placed only in that list by
   * startPerpetualRecording.
   */
  void stopPerpetualRecording(String scheduleId, String triggerId, DateTime stopTime) {
    try (Resource r = lockWriteLock()) {
      LOG.info("Stopping perpetual recordings (if any were started) for trigger [{}]", triggerId);

      applyToRecordings((recording) -> {
        recording.handlePerpetualTriggerInactive(scheduleId, triggerId, stopTime);
      }, stopTime, RecordType.TIMED);
    }
  }

  /**
   * Active triggers are handled before inactive situations, so the inactive pass runs after any
   * recordings this event has just created.
   */
  void handleEvent(String event, String sourceId, Map<String, Object> eventProperties, DateTime eventTime) {
    LOG.trace("Incoming event [{}], properties [{}], at [{}]", event, eventProperties, eventTime);
    try (Resource r = lockReadLock()) {
      handleForActiveEvents(event, sourceId, eventProperties, eventTime);
      handleForInactiveEvents(event, sourceId, eventProperties, eventTime);
    }
  }

  /**
   * Manual recordings always use NORMAL framerate, so every owner on one data source shares a
   * single MANUAL entry.
   */
  void startManualRecording(String owner, int preRecord, int postRecord, DataSourceInfo dataSource, DateTime now) {
    LOG.info("Starting manual recording for [{}] on datasource [{}]", owner, dataSource);
    RecordFramerateEnum framerate = RecordFramerateEnum.NORMAL;
    Pair<String, RecordFramerateEnum> key = Pair.of(dataSource.getId(), framerate);
    KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = recordingLists
        .get(RecordType.MANUAL);
    // The read lock is taken before the key lock, the same order used by other paths.
    try (
        Resource lockR = lockReadLock();
        Resource r = masterList.lockKey(key)) {

      //there can be only one manual recording per datasource, shared by all owners
      ActiveRecording recording = masterList.get(key).orElse(null);

      if (recording == null) {
        // Example: now 12:00:10 with preRecord 10 gives a clip starting at 12:00:00.
        DateTime preTriggerStartTime = now.minusSeconds(preRecord);

        ClipInfo clip = createAndSaveClip(dataSource, framerate, RecordType.MANUAL.toString(), preTriggerStartTime);

        EventType eventType = EventType.MANUAL;

        createAndSendStartRecordActionEvent(dataSource.getId(), framerate, clip, eventType, preTriggerStartTime,
            owner);

        recording = new ActiveRecording(
            clip, now, dataSource.getId(), preRecord, eventType, framerate, RecordType.MANUAL, this::addSituationName,
            this::removeSituationName);

        masterList.put(key, recording);
      }

      // Runs for both a new and an existing recording, so a second owner joins the shared
      // recording instead of starting a new clip.
      recording.manualTriggerActive(owner, postRecord);
    }
  }

  /**
   * Walks the MANUAL list and passes the stop to each recording on this data source;
   * handleRecordingDone ends it once it reports done.
   */
  void stopManualRecording(String owner, String dataSourceId, DateTime end) {

    //hmm, what if there are multiple recordings for a datasource? We assume only one datasource's recording that has a matching id
    LOG.info("Stopping manual recording for owner [{}] and datasource id [{}]", owner, dataSourceId);
    try (Resource r = lockWriteLock()) {
      applyToRecordings((recording) -> {
        if (recording.getDataSourceId().equals(dataSourceId)) {
          recording.handleManualStop(owner, end);
        }
      }, end, RecordType.MANUAL);
    }
  }

  /**
   * Read-locked half of reconciliation: each data source now on the schedule is joined to the
   * schedule's active time table triggers and perpetual triggers.
   */
  private void dataSourcesAddedToSchedule(ScheduleInfo schedule, DateTime now) {
    LOG.debug("Datasources were added to schedule [{}], reconciling", schedule);
    try (Resource r = lockReadLock()) {
      Collection<DataSourceInfo> datasources = dao.getDataSourcesFromSchedule(schedule);

      // Triggers are split once, before the loop over data sources, so isActiveTimetable is
      // evaluated once per trigger rather than once per data source.
      Set<ScheduleTriggerInfo> perpetualTriggers = schedule.getScheduleTriggers().stream()
          .filter((t) -> isPerpetual(t)).collect(Collectors.toSet());
      Set<ScheduleTriggerInfo> timeTableTriggers = schedule.getScheduleTriggers().stream()
          .filter((t) -> isActiveTimetable(t))
          .collect(Collectors.toSet());

      for (DataSourceInfo dataSource : datasources) {
        for (ScheduleTriggerInfo trigger : timeTableTriggers) {
          createOrUpdateRecordingCausedByTimeTable(trigger, dataSource, trigger.getTimeTable().get().getId(), now);
        }

        for (ScheduleTriggerInfo trigger : perpetualTriggers) {
          startPerpetualRecording(trigger, dataSource, now);
        }
      }
    }
  }

  /**
   * The add step finishes and releases its read lock before the remove step takes the write lock;
   * ReentrantReadWriteLock cannot upgrade a held read lock to the write lock.
   */
  void reconcileDataSources(ScheduleInfo schedule, DateTime now) {
    LOG.debug("Schedule [{}] was modified, reconciling datasources", schedule);
    dataSourcesAddedToSchedule(schedule, now);
    dataSourcesRemovedFromSchedule(schedule, now);
  }

  /**
   * Starts or joins recordings for the triggers the DAO reports as possibly active for this data
   * source, using the same time table and perpetual checks as the other entry points.
   */
  void dataSourceEligible(DataSourceInfo datasource, DateTime now) {
    LOG.debug("Datasource [{}] enabled, potentially starting recording for any active triggers", datasource);
    try (Resource r = lockReadLock()) {
      for (ScheduleTriggerInfo trigger : dao.getPotentiallyActiveTriggersForDataSource(datasource)) {
        if (isActiveTimetable(trigger)) {
          createOrUpdateRecordingCausedByTimeTable(trigger, datasource, trigger.getTimeTable().get().getId(), now);
        } else if (isPerpetual(trigger)) {
          startPerpetualRecording(trigger, datasource, now);
        }
      }
    }
  }

  /**
   * Write-locked half of reconciliation: every recording is given the schedule id and the set of
   * data source ids still on the schedule.
   */
  private void dataSourcesRemovedFromSchedule(ScheduleInfo schedule, DateTime now) {
    LOG.info("Stopping recordings that were dependent on schedule [{}]", schedule);
    try (Resource r = lockWriteLock()) {

      // Collected into a Set, so a data source returned twice is listed once.
      Collection<String> datasourceIds = dao.getDataSourcesFromSchedule(schedule).stream().map((ds) -> {
        return ds.getId();
      }).collect(Collectors.toSet());

      applyToRecordings((recording) -> {
        recording.handleDataSourceRemoval(schedule.getId(), datasourceIds, now);
      }, now,
          supportedRecordTypes);
    }
  }

  /**
   * Only event-less RECORD triggers on enabled schedules start anything here; event triggers start
   * recordings only when their event arrives through handleEvent.
   */
  void triggerAdded(ScheduleTriggerInfo trigger, DateTime now) {
    LOG.info("Trigger [{}] added", trigger);
    try (Resource r = lockReadLock()) {
      if (!trigger.getEvent().isPresent() && trigger.getAction() == ScheduleActionEnum.RECORD
          && trigger.getSchedule().isEnabled()) {

        if (isActiveTimetable(trigger)) {
          startTimetableRecordingForTrigger(trigger, trigger.getTimeTable().get().getId(), now);
        } else if (isPerpetual(trigger)) {
          startPerpetualRecording(trigger, now);
        }
      }
    }
  }

  /**
   * For each trigger matching the event and its properties, the trigger counts only if it has no
   * time table or its time table is active, and each data source the DAO resolves for the trigger
   * and event gets a recording.
   */
  private void handleForActiveEvents(String incomingEvent, String sourceId, Map<String, Object> eventProperties,
      DateTime eventTime) {
    for (ScheduleTriggerInfo trigger : dao.getTriggersWithEvent(incomingEvent, eventProperties)) {
      if (isTriggerInActiveTimeWindow(trigger)) {
        for (DataSourceInfo datasource : dao.getDataSourcesForTriggerAndEvent(trigger, incomingEvent, sourceId,
            eventProperties)) {
          LOG.debug("Event [{}] is causing/updating recordings for datasource [{}] via trigger [{}]", incomingEvent,
              datasource, trigger);
          createOrUpdateRecordingCausedByEvent(trigger, datasource, incomingEvent, eventProperties, eventTime);
        }
      }
    }
  }

  /**
   * Callers hold the read lock; the key lock makes the check-then-create atomic, so two callers
   * for the same data source and framerate end up sharing one TIMED recording.
   */
  private void startPerpetualRecording(ScheduleTriggerInfo trigger, DataSourceInfo datasource, DateTime now) {

    LOG.debug("Starting perpetual trigger [{}] for datasource [{}]", trigger, datasource);

    Pair<String, RecordFramerateEnum> key = Pair.of(datasource.getId(), trigger.getFramerate());
    KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = recordingLists
        .get(RecordType.TIMED);
    try (Resource r = masterList.lockKey(key)) {
      ActiveRecording recording = masterList.get(key).orElse(null);

      if (recording == null) {
        recording = startRecordingDueToPerpetualTrigger(datasource, now, trigger);
        masterList.put(key, recording);
      }

      // Registered for both new and existing recordings, so several perpetual triggers can keep
      // one recording alive.
      recording.perpetualTriggerActive(trigger.getSchedule().getId(), trigger.getId());
    }
  }

  /**
   * Same pattern as the perpetual case but for time table triggers; the post-trigger seconds
   * default to 0 when the trigger has none.
   */
  private void createOrUpdateRecordingCausedByTimeTable(ScheduleTriggerInfo trigger, DataSourceInfo datasource,
      String timeTableId, DateTime activeTime) {

    LOG.debug("Timetable recording being created or updated for trigger [{}], datasource [{}], timetable [{}]",
        trigger, datasource, timeTableId);

    Pair<String, RecordFramerateEnum> key = Pair.of(datasource.getId(), trigger.getFramerate());
    KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = recordingLists
        .get(RecordType.TIMED);
    try (Resource r = masterList.lockKey(key)) {
      ActiveRecording recording = masterList.get(key).orElse(null);

      if (recording == null) {
        recording = startRecordingDueToTimeTable(timeTableId, datasource, activeTime, trigger);
        masterList.put(key, recording);
      }

      recording.addTimeTableActiveTrigger(trigger.getSchedule().getId(), trigger.getId(), timeTableId,
          trigger.getPostTrigger().orElse(0));
    }
  }

  private void createOrUpdateRecordingCausedByEvent(ScheduleTriggerInfo trigger, DataSourceInfo datasource,
      String incomingEvent, Map<String, Object> incomingEventProperties, DateTime eventTime) {

    LOG.debug(
        "Event recording being created or updated for trigger [{}], datasource [{}], event [{}], properties [{}]",
        trigger, datasource, incomingEvent, incomingEventProperties);

    // create a recording if the trigger has an inactive event or a timeout, this means the 'record' should be on until one of them happens
    RecordType recordType = getRecordType(incomingEvent);

    Pair<String, RecordFramerateEnum> key = Pair.of(datasource.getId(), trigger.getFramerate());
    KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = recordingLists.get(recordType);
    try (Resource r = masterList.lockKey(key)) {
      ActiveRecording recording = masterList.get(key).orElse(null);
      // True whenever no recording existed before, even if none is created below.
      boolean created = recording == null;
      // A trigger with neither an inactive event nor a timeout creates nothing; if nothing
      // existed, both blocks below are skipped as well, since an absent timeout counts as 0.
      if (recording == null && (trigger.getEventInactive().isPresent() || trigger.getTimeout().isPresent())) {
        recording = startRecordingDueToEvent(incomingEvent, datasource, eventTime, trigger);
        masterList.put(key, recording);
      }

      if (trigger.getEventInactive().isPresent()) {

        String inactiveEvent = trigger.getEventInactive().get();
        HashMap<String, Object> requiredProperties = new HashMap<>();
        // For event-source triggers, the inactive situation is tied to the specific alarm (alarm
        // id and index) when both events are alarm-type, and to the data source otherwise.
        if (trigger.getAction() == ScheduleActionEnum.EVENT_SOURCE_RECORD) {
          if (Constants.isAlarmTypeEvent(inactiveEvent) && Constants.isAlarmTypeEvent(incomingEvent)) {
            requiredProperties.put("alarm_id", incomingEventProperties.get("alarm_id"));
            requiredProperties.put(Constants.ALARM_INDEX, incomingEventProperties.get(Constants.ALARM_INDEX));
          } else {
            requiredProperties.put("data_source_id", datasource.getId());
          }
        }

        // add zone_name as required properties for analytic situation type
        if (recordType == RecordType.ANALYTIC) {
          addZoneNameIfNeeded(incomingEvent, incomingEventProperties, inactiveEvent, requiredProperties);
        }

        recording.addInactiveSituation(
            trigger.getEventInactive().get(), trigger.getId(), trigger.getSchedule().getId(),
            requiredProperties, trigger.getPostTrigger().orElse(0));
      }

      // A timeout present but set to 0 creates the recording above yet schedules nothing here.
      if (trigger.getTimeout().orElse(0) > 0) {
        try {
          String triggerOccurrenceId = UUID.randomUUID().toString();
          // The message carries a Triple with the record type so timeoutReached can find the right
          // list; example: eventTime 10:00:00 with timeout 30 stores originalTimeout 10:00:30, and
          // the message is scheduled for that moment.
          Map<String, Object> message = ImmutableMap.<String, Object> builder()
              .put("timeoutId", triggerOccurrenceId)
              .put("key", Triple.of(datasource.getId(), trigger.getFramerate(), recordType))
              .put("originalTimeout", eventTime.plusSeconds(trigger.getTimeout().orElse(0)))
              .build();
          //note that it might fire on the last second, and that would be ok, we'll end up stopping the recording
          messageScheduler.scheduleOneTime(eventTime.plusSeconds(trigger.getTimeout().orElse(0)), triggerOccurrenceId,
              this::timeoutReached, message, true);

          // Registered only after scheduling succeeds, so the recording never waits on a timeout
          // that was never scheduled.
          recording.addTimeout(triggerOccurrenceId, trigger.getPostTrigger().orElse(0));
        } catch (Exception e) {
          LOG.error("Unable to schedule timeout condition to trigger [{}] for recording datasource [{}]", trigger,
              datasource, e);

          // When an inactive event is present, the recording is kept, because that event can still
          // end it.
          if (created && !trigger.getEventInactive().isPresent()) {
            //there are no event_inactive and timeout scheduling failed. This recording will end up being stuck.
            //since we got it wrong... stop and delete it
            stopRecording(recording, eventTime);
            masterList.remove(key);
          }
        }
      }
    }
  }

  /**
   * merge stores 1 on the first call for a name and adds 1 to the stored value on each later call.
   */
  private void addSituationName(String eventName) {
    inactiveSituationNameToCount.merge(eventName, 1, (currentValue, defawlt) -> currentValue + 1);
  }

  /**
   * Returning null from computeIfPresent removes the key; example: a count of 2 goes to 1, and a
   * count of 1 goes to 0 and the name is dropped, so caresAboutEvent turns false; an unknown name
   * is ignored.
   */
  private void removeSituationName(String eventName) {
    inactiveSituationNameToCount.computeIfPresent(eventName, (key, currentValue) -> {
      int result = currentValue - 1;

      if (result <= 0) {
        return null;
      }

      return result;
    });
  }

  /**
   * Adds zone_name only when both situation types are known, are analytic, declare the zone name
   * property, match once a leading "no_" is ignored, and the incoming event actually carries a
   * zone_name.
   */
  private void addZoneNameIfNeeded(String incomingEvent, Map<String, Object> incomingEventProperties, String inactiveEvent,
      HashMap<String, Object> requiredProperties) {
    InternalSituationTypeEnum incomingType = InternalSituationTypeEnum.fromString(incomingEvent).orElse(null);
    InternalSituationTypeEnum inactiveType = InternalSituationTypeEnum.fromString(inactiveEvent).orElse(null);
    if (incomingType != null && inactiveType != null &&
        incomingType.getType().startsWith("analytic/") && inactiveType.getType().startsWith("analytic/") &&
        incomingType.getProperties().contains(EventPropertyKey.ZONE_NAME) &&
        inactiveType.getProperties().contains(EventPropertyKey.ZONE_NAME)) {
      String incomingReplaced = incomingType.getType().replace("analytic/no_", "analytic/");
      String inactiveReplaced = inactiveType.getType().replace("analytic/no_", "analytic/");
      if (incomingReplaced.equals(inactiveReplaced) && incomingEventProperties.get("zone_name") != null) {
        requiredProperties.put("zone_name", incomingEventProperties.get("zone_name").toString());
      }
    }
  }

  /**
   * Called by the message scheduler with the message built in
   * createOrUpdateRecordingCausedByEvent; the recording is found from the Triple's record type,
   * data source id and framerate.
   */
  @VisibleForTesting
  void timeoutReached(Map<String, Object> message, DateTime messageTime) {
    LOG.debug("Timeout reached, message: [{}]", message);

    String timeoutId = message.get("timeoutId").toString();

    @SuppressWarnings("unchecked")
    Triple<String, RecordFramerateEnum, RecordType> recordingKey = (Triple<String, RecordFramerateEnum, RecordType>) message
        .get("key");

    DateTime originalTimeout = (DateTime) message.get("originalTimeout");

    KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = recordingLists
        .get(recordingKey.getRight());

    Pair<String, RecordFramerateEnum> key = Pair.of(recordingKey.getLeft(), recordingKey.getMiddle());
    // Only the key lock is taken here, not the read/write lock; originalTimeout, not the delivery
    // time, is passed as both the timeout moment and the stop time.
    lockAndProcess((recording) -> recording.handleTimeout(timeoutId, originalTimeout), masterList, key, originalTimeout);
  }

  /**
   * Offers each incoming event to the ALARM, ANALYTIC, EVENT and MOTION recordings so they can
   * check it against the inactive situations they wait for.
   */
  private void handleForInactiveEvents(String incomingEvent, String sourceId, Map<String, Object> eventProperties,
      DateTime eventTime) {
    LOG.debug("Handling inactive event [{}], props [{}]", incomingEvent, eventProperties);

    applyToRecordingsExceptManualAndTimed((recording) -> {

      Map<String, Object> updatedProperties = eventProperties;

      if (recording.getRecordType() == RecordType.ALARM) {
        if (Constants.isAlarmTypeEvent(incomingEvent)) {
          // For ALARM recordings and alarm-type events, the DAO maps the alarm source to a data
          // source; the id is added to a copy so the caller's map is never modified, and each
          // ALARM recording gets its own copy.
          String dataSourceId = dao.getDataSourceIdFromAlarmEvent(sourceId, eventProperties).orElse(null);
          if (dataSourceId != null) {
            updatedProperties = new HashMap<>(eventProperties);
            updatedProperties.put("data_source_id", dataSourceId);
          }
        }
      }

      recording.handleEvent(incomingEvent, updatedProperties, eventTime);

    }, eventTime, supportedRecordTypes);
  }

  /**
   * A trigger without a time table is always in its window; a time table that has never been
   * reported counts as inactive through the false default.
   */
  private boolean isTriggerInActiveTimeWindow(ScheduleTriggerInfo trigger) {
    boolean timeTableIsActive = true;
    if (trigger.getTimeTable().isPresent()) {
      timeTableIsActive = Boolean.TRUE == timeTableActiveStatus.getOrDefault(trigger.getTimeTable().get().getId(),
          false);
    }
    return timeTableIsActive;
  }

  private ActiveRecording startRecordingDueToEvent(String eventName, DataSourceInfo dataSource, DateTime now,
      ScheduleTriggerInfo trigger) {
    return startRecording(eventName, null, dataSource, now, trigger);
  }

  private ActiveRecording startRecordingDueToPerpetualTrigger(DataSourceInfo dataSource, DateTime now,
      ScheduleTriggerInfo trigger) {
    return startRecording(null, null, dataSource, now, trigger);
  }

  private ActiveRecording startRecordingDueToTimeTable(String timeTableId, DataSourceInfo dataSource, DateTime now,
      ScheduleTriggerInfo trigger) {
    return startRecording(null, timeTableId, dataSource, now, trigger);
  }

  /**
   * Shared start path for event, perpetual and time table triggers; example: now 09:00:20 with a
   * 5-second pre-trigger gives a clip start of 09:00:15, and an absent pre-trigger means 0.
   */
  private ActiveRecording startRecording(String eventName, String timeTableId, DataSourceInfo dataSource, DateTime now,
      ScheduleTriggerInfo trigger) {

    DateTime preTriggerStartTime = now.minusSeconds(trigger.getPreTrigger().orElse(0));

    RecordType recordType = getRecordType(eventName);

    EventType eventType = getEventType(eventName);

    // The clip is labelled with the event name when there is one, or the record type's string form
    // for TIMED recordings.
    ClipInfo clip = createAndSaveClip(dataSource, trigger.getFramerate(), getEventForClip(eventName, recordType),
        preTriggerStartTime);

    createAndSendStartRecordActionEvent(dataSource.getId(), trigger.getFramerate(), clip, eventType, preTriggerStartTime,
        "");
    ActiveRecording recording = new ActiveRecording(
        clip, now, dataSource.getId(), trigger.getPreTrigger().orElse(0), eventType, trigger.getFramerate(), recordType,
        this::addSituationName, this::removeSituationName);

    LOG.debug("New active recording: [{}]", recording);
    return recording;
  }

  private String getEventForClip(String eventName, RecordType recordType) {
    return eventName != null ? eventName : recordType.toString();
  }

  private EventType getEventType(String eventName) {
    return eventName == null ? EventType.TIMED : EventType.EVENT;
  }

  /**
   * Checks run in order, so the motion regex must come before the generic analytic prefix;
   * matches() needs the whole name to match, so "analytic/motion" gives MOTION but
   * "analytic/motion_x" gives ANALYTIC; a null name gives TIMED and any other name gives EVENT.
   */
  private RecordType getRecordType(String eventName) {
    if (eventName != null) {
      if (eventName.startsWith("system/alarm_")) {
        return RecordType.ALARM;
      }
      if (eventName.matches("analytic/(no_motion|motion)")) {
        return RecordType.MOTION;
      }
      if (eventName.startsWith("analytic/")) {
        return RecordType.ANALYTIC;
      }
      return RecordType.EVENT;
    }
    return RecordType.TIMED;
  }

  /**
   * The start event's time is the clip start (already shifted back by pre-trigger), it has no end
   * time, and its id is the clip id the DAO assigned, so it must be given the saved clip.
   */
  private void createAndSendStartRecordActionEvent(String dataSourceId, RecordFramerateEnum framerate, ClipInfo clip,
      EventType type, DateTime preTriggerStartTime, String owner) {

    RecordActionEvent startRecordAction = RecordActionEvent.builder()
        .time(clip.getStartTime())
        .endTime(null)
        .framerate(framerate)
        .type(type)
        .eventId(clip.getClipId().get())
        .source(createSourceString(type, dataSourceId, framerate, owner))
        .dataSourceId(dataSourceId)
        .cacheRetention(Duration.ZERO)
        .build();

    LOG.debug("Created record action event [{}]", startRecordAction);

    eventManager.addEvent(EventTopicEnum.INTERNAL_RECORD, startRecordAction);
  }

  /**
   * Example output: "Record-cam1 for EV[TIMED] Owner[] FR[NORMAL]"; the data source id fills the
   * first slot and the event type the second.
   */
  private String createSourceString(EventType type, String dataSourceId, RecordFramerateEnum framerate, String owner) {
    return String.format("Record-%s for EV[%s] Owner[%s] FR[%s]", dataSourceId, type, owner, framerate);
  }

  /**
   * The clip is created open; dao.createClip returns the stored clip, and that return value is
   * used from then on because it carries the clip id.
   */
  private ClipInfo createAndSaveClip(DataSourceInfo dataSource, RecordFramerateEnum framerate, String eventOrRecordType,
      DateTime preTriggerStartTime) {
    ClipInfo clip = ClipInfo.builder()
        .startTime(preTriggerStartTime)
        .dataSource(dataSource)
        .eventType(eventOrRecordType)
        .framerate(framerate)
        .open(true)
        .build();
    clip = dao.createClip(clip);
    LOG.debug("Created clip [{}]", clip);
    return clip;
  }

  private void stopRecording(ActiveRecording recording, DateTime now) {
    stopRecording(recording, now, "");
  }

  /**
   * Ends the clip in the DAO first, then publishes the stop event with the same end time and a
   * retention of Constants.END_EVENT_RETENTION instead of the zero retention used at start.
   */
  private void stopRecording(ActiveRecording recording, DateTime now, String owner) {
    DateTime endTime = recording.getEndTime();

    //make sure the end time is after start time. This is a sanity safe-check that should never execute..
    if (!recording.getClipInfo().getStartTime().isBefore(endTime)) {
      // Example: a clip starting at 12:00:00 with a reported end of 12:00:00 is ended at 12:00:01.
      endTime = recording.getClipInfo().getStartTime().plusSeconds(1);
    }

    dao.endClip(recording.getClipInfo(), endTime);

    RecordActionEvent stopRecordAction = RecordActionEvent.builder().time(now).endTime(endTime)
        .framerate(recording.getFramerate()).type(recording.getEventType())
        .eventId(recording.getClipInfo().getClipId().get())
        .source(createSourceString(recording.getEventType(),
            recording.getDataSourceId(),
            recording.getFramerate(), owner))
        .dataSourceId(recording.getDataSourceId())
        .cacheRetention(Constants.END_EVENT_RETENTION)
        .build();

    eventManager.addEvent(EventTopicEnum.INTERNAL_RECORD, stopRecordAction);
    LOG.debug("Sent stop record event [{}] and ended clip at [{}]", stopRecordAction, endTime);
  }

  /**
   * A trigger is perpetual when it has neither an event nor a time table, so it records whenever
   * its schedule applies.
   */
  static boolean isPerpetual(ScheduleTriggerInfo trigger) {
    return !trigger.getEvent().isPresent() && !trigger.getTimeTable().isPresent();
  }

  /**
   * True only for event-less triggers whose time table was last reported active.
   */
  boolean isActiveTimetable(ScheduleTriggerInfo trigger) {
    boolean isActive = !trigger.getEvent().isPresent() && trigger.getTimeTable().isPresent()
        && isTriggerInActiveTimeWindow(trigger);
    LOG.debug("Trigger [{}] is active timetable: [{}]", trigger, isActive);
    return isActive;
  }

  /**
   * Non-MANUAL recordings drop the removed trigger; timeTableWasPresent is only logged.
   */
  void triggerRemoved(String triggerId, boolean timeTableWasPresent, DateTime deleteTime) {
    LOG.debug("Trigger [{}] removed, removing recordings where necessary. A timetable was present: [{}]", triggerId,
        timeTableWasPresent);

    try (Resource r = lockWriteLock()) {
      applyToRecordingsExceptManual((recording) -> {
        recording.handleTriggerEnd(triggerId, deleteTime);
      }, deleteTime,
          supportedRecordTypes);
    }
  }

  /**
   * Every record type, MANUAL included, is told the schedule is gone, and recordings left with no
   * reason to run are ended.
   */
  void scheduleRemoved(String scheduleId, DateTime now) {
    LOG.debug("Schedule [{}] removed, removing recordings where necessary.", scheduleId);
    try (Resource r = lockWriteLock()) {
      applyToRecordings((recording) -> {
        recording.handleScheduleDeleted(scheduleId, now);
      }, now, supportedRecordTypes);
    }
  }

  /**
   * Walks every timed trigger from the DAO and starts those whose time table is active or that are
   * perpetual, under the read lock.
   */
  public void startAllRecordings(DateTime now) {
    LOG.info("Starting all timed recordings");
    try (Resource r = lockReadLock()) {
      for (ScheduleTriggerInfo trigger : dao.getAllTimedTriggers()) {
        if (isActiveTimetable(trigger)) {
          startTimetableRecordingForTrigger(trigger, trigger.getTimeTable().get().getId(), now);
        } else if (isPerpetual(trigger)) {
          startPerpetualRecording(trigger, now);
        }
      }
    }
  }

  /**
   * Kills every recording under the write lock; handleRecordingDone then ends and removes each one
   * that reports done.
   */
  public void stopAllRecordings(DateTime now) {
    LOG.info("Stopping all recordings");
    try (Resource r = lockWriteLock()) {
      applyToRecordings((recording) -> {
        recording.kill();
      }, now, supportedRecordTypes);
    }
  }

  /**
   * The Resource is returned only after lock() succeeds, so closing it in try-with-resources
   * unlocks exactly what was locked.
   */
  private Resource lockWriteLock() {
    Resource unlock = () -> readWriteLock.writeLock().unlock();
    readWriteLock.writeLock().lock();
    return unlock;
  }

  private Resource lockReadLock() {
    Resource unlock = () -> readWriteLock.readLock().unlock();
    readWriteLock.readLock().lock();
    return unlock;
  }

  private void applyToRecordingsExceptManual(Consumer<ActiveRecording> function, DateTime now,
      RecordType... recordTypes) {
    applyToRecordingsExcluding(function, now, recordTypes, RecordType.MANUAL);
  }

  private void applyToRecordingsExceptManualAndTimed(Consumer<ActiveRecording> function, DateTime now,
      RecordType... recordTypes) {
    applyToRecordingsExcluding(function, now, recordTypes, RecordType.MANUAL, RecordType.TIMED);
  }

  private void applyToRecordings(Consumer<ActiveRecording> function, DateTime now, RecordType... recordTypes) {
    applyToRecordingsExcluding(function, now, recordTypes);
  }

  /**
   * Example: all six supported types with MANUAL and TIMED excluded leave ALARM, ANALYTIC, EVENT
   * and MOTION; with no exclusions the varargs array is empty, not null, so the set difference
   * removes nothing.
   */
  private void applyToRecordingsExcluding(Consumer<ActiveRecording> function, DateTime now,
      RecordType[] recordTypes,
      RecordType... exclude) {
    Set<RecordType> excludeSet = Collections.emptySet();

    if (exclude != null) {
      excludeSet = ImmutableSet.copyOf(exclude);
    }

    Set<RecordType> include = ImmutableSet.copyOf(recordTypes);
    Sets.SetView<RecordType> filteredRecordTypes = Sets.difference(include, excludeSet);

    for (RecordType recordType : filteredRecordTypes) {
      KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList = recordingLists.get(recordType);
      Iterator<Pair<String, RecordFramerateEnum>> keyIt = masterList.getRecordingKeysIterator();

      while (keyIt.hasNext()) {
        Pair<String, RecordFramerateEnum> key = keyIt.next();
        lockAndProcess(function, masterList, key, now);
      }
    }
  }

  /**
   * Re-reads the entry under the key lock because it may have been removed between iteration and
   * locking; a missing entry is skipped, and a present one runs the callback and then the done
   * check.
   */
  private void lockAndProcess(Consumer<ActiveRecording> function,
      KeyLockingMap<Pair<String, RecordFramerateEnum>, ActiveRecording> masterList,
      Pair<String, RecordFramerateEnum> key,
      DateTime now) {
    try (Resource r = masterList.lockKey(key)) {
      ActiveRecording recording = masterList.get(key).orElse(null);
      if (recording != null) {
        function.accept(recording);
        handleRecordingDone(masterList, key, recording, now);
      }
    }
  }

  /**
   * True while at least one recording waits on this situation type as its inactive event.
   */
  boolean caresAboutEvent(String situationType) {
    return inactiveSituationNameToCount.containsKey(situationType);
  }

}
