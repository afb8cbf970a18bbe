/*
 * Mirrors recording schedules from a key-value store into the database as schedule rows with their
 * triggers, time tables and data sources, and reads them back the other way. onAdd and onModify
 * resolve the recorder and each trigger's time table inside one read-write transaction. They then
 * either insert a new schedule or merge into the row stored under the same key. Anything that
 * cannot yet be resolved is put on the retries queue, which retry() replays through onAdd. preload
 * turns stored schedules that have a recorder device back into store entries keyed by schedule id,
 * and preclean deletes such rows whose ids the store no longer holds.
 */
package com.meldavik.vms.failover;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.failover.types.RecordingSchedule;
import com.meldavik.vms.serenity.types.LimitObject;
import com.meldavik.vms.serenity.types.LimitString;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.serenity.types.ScheduleTrigger;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The schedule treatment is a little different when we are trying to update
 * schedules.  Figure out if there is an old schedule in place and then merge
 * those changes in.
 */
class RecordingScheduleListener implements ListenerWithPrehandling<RecordingSchedule> {
  private static final Logger LOG = LoggerFactory.getLogger(RecordingScheduleListener.class);
  private        DataStore                               dataStore;
  /**
   * Holds schedules whose recorder, time table or data source was not found; filled by onAdd and
   * the build and merge paths, and drained only by retry().
   */
  private        Queue<RecordingSchedule>                retries            = new LinkedBlockingQueue<>();
  /**
   * Id-to-data-source map built by dataSourcesById and memoized with a one-minute period, so a
   * data source added within that window may not be seen yet and the schedule goes to retries.
   */
  private        MemoizingSupplier<Map<String, DataSourceInfo>> lazyDataSourceFetch = new MemoizingSupplier<>(this::dataSourcesById, 1, TimeUnit.MINUTES);

  RecordingScheduleListener(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  private Map<String, DataSourceInfo> dataSourcesById() {
    // Collectors.toMap throws IllegalStateException if two data sources share an id.
    return dataStore.readAll(DataSourceInfo.class).stream().collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));
  }

  @Override
  public void onAdd(String key, Optional<RecordingSchedule> value) {
    // An absent value carries nothing to write, so it is ignored without opening a transaction.
    if (!value.isPresent()) return;
    final RecordingSchedule schedule = value.get();
    LOG.debug("Upserting schedule {}", schedule.getSchedule().getName().orElse(schedule.getSchedule().getId()));

    // All lookups and writes share this transaction, which is committed only at the end of the
    // block.
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

      // Link to our recorder object.  If the recorder object is not present,
      // then the schedule is in a bad state.
      final DeviceInfo                      recorder = dataStore.getById(DeviceInfo.class, schedule.getRecorderId()).orElse(null);
      // Nothing has been written yet at this point, so returning early leaves the database
      // unchanged and the schedule waits in retries.
      if (recorder == null) {
        LOG.warn("Did not find recorder {} associated with schedule {}", schedule.getRecorderId(), schedule.getSchedule().getName().orElse("Unnamed"));
        retries.add(schedule);
        return;
      }

      final HashMap<String, TimeTableInfo>  timeTableIdToTimeTableInfoMap = new HashMap<>();

      for (ScheduleTrigger scheduleTrigger : schedule.getSchedule().getScheduleTriggers()) {
        final String                        timeTableId = scheduleTrigger.getTimetableId().orElse(null);

        if (scheduleTrigger.getTimetableId().isPresent()) {
          // Qualified time table ids are used as given; bare ones are qualified with this
          // recorder's id before the lookup.
          String id = QualifiedIdentity.isQualified(timeTableId) ? timeTableId : QualifiedIdentity.makeId(timeTableId, recorder.getId());
          final TimeTableInfo                 timeTable   = dataStore.getById(TimeTableInfo.class, id).orElse(null);
          if (timeTable == null) {
            LOG.warn("Did not find time table {} associated with schedule {} trigger {}", timeTableId, schedule.getSchedule().getName().orElse("Unnamed"), scheduleTrigger.getId());
            retries.add(schedule);
            return;
          }

          // The map is keyed by the id exactly as the trigger carries it, because
          // mergeScheduleTrigger looks time tables up by trigger.getTimetableId() without
          // qualifying it.
          timeTableIdToTimeTableInfoMap.put(timeTableId, timeTable);
        }
      }

      // The key must be the qualified schedule id, the same one buildNewSchedule assigns and retry
      // rebuilds, or an update would be treated as a new schedule.
      final ScheduleInfo sch = dataStore.getById(ScheduleInfo.class, key).orElse(null);

      if (sch == null) {
        buildNewSchedule(schedule, schedule.getSchedule(), schedule.getDataSourceIds(), recorder, timeTableIdToTimeTableInfoMap);
      } else {
        mergeSchedule(schedule, sch, schedule.getSchedule(), schedule.getDataSourceIds(), recorder.getId(),
            timeTableIdToTimeTableInfoMap);
      }
      // A schedule with missing data sources is still committed here, partly filled, while a copy
      // also waits in retries.
      tx.commitAndClose();
    }
  }

  private void mergeSchedule(RecordingSchedule recordingSchedule, ScheduleInfo existingSchedule, Schedule schedule, Set<String> dataSourceIds, String systemId, HashMap<String, TimeTableInfo> timeTableIdToTimeTableInfoMap) {

    final ScheduleInfo updatedSchedule = existingSchedule.setName(schedule.getName().orElse(null))
      .setAllDataSources(schedule.isAllDataSources().orElse(false));

    // Incoming triggers keyed by their bare id; duplicate trigger ids make toMap throw.
    final Map<String, ScheduleTrigger>  triggersById = schedule.getScheduleTriggers().stream().collect(Collectors.toMap(ScheduleTrigger::getId, Function.identity()));
    final Set<String>                           idsInDb       = new HashSet<>();
    // Iterates over a copy so that removeScheduleTriggers inside the loop does not change the
    // collection being walked.
    for (ScheduleTriggerInfo existingTrigger : ImmutableSet.copyOf(existingSchedule.getScheduleTriggers())) {
      // Stored trigger ids are qualified, so the bare id is parsed out to match the incoming map
      // keys.
      final String                        scheduleTriggerId = QualifiedIdentity.parseId(existingTrigger.getId()).getId();
      final ScheduleTrigger trigger = triggersById.get(scheduleTriggerId);

      if (trigger != null) {
        LOG.trace("Updating existing trigger {}", scheduleTriggerId);
        mergeScheduleTrigger(existingTrigger, trigger, timeTableIdToTimeTableInfoMap);
      } else {
        // A stored trigger with no incoming counterpart is detached from the schedule.
        updatedSchedule.removeScheduleTriggers(existingTrigger);
      }

      // Removed ids are recorded too; they are not keys of triggersById, so the difference below
      // is unaffected.
      idsInDb.add(scheduleTriggerId);
    }

    // Only incoming triggers with no stored counterpart remain, and these are created fresh.
    for (String triggerId : Sets.difference(triggersById.keySet(), idsInDb)) {
      LOG.trace("Adding new trigger {}", triggerId);
      final ScheduleTrigger trigger = triggersById.get(triggerId);
      final ScheduleTriggerInfo newTrigger = buildNewScheduleTrigger(trigger, existingSchedule, systemId, timeTableIdToTimeTableInfoMap);
      dataStore.insert(newTrigger);
      updatedSchedule.addScheduleTriggers(newTrigger);
    }

    // Rebuild the data sources from scratch when merging.
    updatedSchedule.clearDataSources();

    // The flag queues the schedule at most once, even when several data sources are missing; the
    // found ones are still attached.
    boolean missing = false;
    for (String datasource : dataSourceIds) {
      DataSourceInfo dsInfo = lazyDataSourceFetch.get().get(datasource);
      if (dsInfo != null) {
        updatedSchedule.addDataSources(dsInfo);
      } else {
        LOG.debug("Data source in schedule is not in database: {}", datasource);
        if (!missing) {
          missing = true;
          retries.add(recordingSchedule);
        }
      }
    }


  }

  /**
   * Builds the schedule row with a qualified id and the EVENT_SOURCE_RECORD action, attaches the
   * data sources it can find, inserts it, then inserts and attaches one trigger per incoming
   * trigger.
   */
  private ScheduleInfo buildNewSchedule(RecordingSchedule recordingSchedule, Schedule schedule, Set<String> dataSourceIds, DeviceInfo recorder, HashMap<String, TimeTableInfo> timeTableIdToTimeTableInfoMap) {

    final ScheduleInfo.Builder  newSch      = ScheduleInfo.builder()
      .recorderDevice(recorder)
      .name(schedule.getName().orElse(null))
      .action(ScheduleActionEnum.EVENT_SOURCE_RECORD)
      .id(QualifiedIdentity.makeId(schedule.getId(), recorder.getId()))
      .allDataSources(schedule.isAllDataSources().orElse(false));

    boolean missing = false;
    for (String datasource : dataSourceIds) {
      DataSourceInfo dsInfo = lazyDataSourceFetch.get().get(datasource);
      if (dsInfo != null) {
        newSch.addDataSources(dsInfo);
      } else {
        LOG.debug("Data source in schedule is not in database: {}", datasource);

        if (!missing) {
          missing = true;
          retries.add(recordingSchedule);
        }
      }
    }

    // The schedule is inserted before its triggers so that each trigger is built against the
    // stored instance that insert returns.
    final ScheduleInfo scheduleInfo = dataStore.insert(newSch.build());

    schedule.getScheduleTriggers()
      .stream()
      .map(st -> {
        return buildNewScheduleTrigger(st, scheduleInfo, recorder.getId(), timeTableIdToTimeTableInfoMap);
      })
      .map(dataStore::insert).forEach(scheduleInfo::addScheduleTriggers);

    return scheduleInfo;
  }

  /**
   * Sets only the owning schedule and the qualified id here, then reuses mergeScheduleTrigger so
   * new and updated triggers get the same field mapping.
   */
  private static ScheduleTriggerInfo buildNewScheduleTrigger(ScheduleTrigger trigger, ScheduleInfo sch, String recorderId, HashMap<String, TimeTableInfo> timeTableIdToTimeTableInfoMap) {
    ScheduleTriggerInfo.Builder builder = ScheduleTriggerInfo.builder();

    builder.schedule(sch)
      .id(QualifiedIdentity.makeId(trigger.getId(), recorderId));

    final ScheduleTriggerInfo ret = builder.build();

    mergeScheduleTrigger(ret, trigger, timeTableIdToTimeTableInfoMap);

    return ret;
  }

  private static ScheduleTriggerInfo mergeScheduleTrigger(ScheduleTriggerInfo existing, ScheduleTrigger trigger, HashMap<String, TimeTableInfo> timeTableIdToTimeTableInfoMap) {
      // An absent action becomes RECORD, while other absent optionals become null; a time table id
      // missing from the map also yields null, since Optional.map turns the null from get into
      // empty.
      existing.setEvent(trigger.getEvent().orElse(null))
        .setEventInactive(trigger.getEventInactive().orElse(null))
        .setAction(trigger.getAction().orElse(ScheduleActionEnum.RECORD))
        .setFramerate(trigger.getFramerate())
        .setPreTrigger(trigger.getPreTrigger())
        .setPostTrigger(trigger.getPostTrigger())
        .setTimeout(trigger.getTimeout())
        .setEventProperties(trigger.getEventProperties().orElse(null))
        .setTimeTable(trigger.getTimetableId().map(timeTableIdToTimeTableInfoMap::get).orElse(null));

    return existing;

  }

  /**
   * Modification follows the same upsert path, because onAdd already merges when a row exists
   * under the key.
   */
  @Override
  public void onModify(String key, Optional<RecordingSchedule> newValue) throws Exception {
    onAdd(key, newValue);
  }

  @Override
  public void onRemove(String key, Optional<RecordingSchedule> value) throws Exception {
    // The key is used directly as the schedule row id, so it must be the qualified id.
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      dataStore.removeById(ScheduleInfo.class, key);
      tx.commit();
    }
  }

  /*
   * Helper to translate the object to a local object.
   */
  private Schedule translateSchedule(ScheduleInfo scheduleInfo) {
    // Each stored trigger is translated in stored order and added to an immutable list.
    final ImmutableList.Builder<ScheduleTrigger> scheduleTriggerListBuilder = ImmutableList.builder();
    for (ScheduleTriggerInfo scheduleTriggerInfo : scheduleInfo.getScheduleTriggers()) {
      scheduleTriggerListBuilder.add(translateScheduleTrigger(scheduleTriggerInfo, scheduleInfo));
    }
    final Schedule.Builder scheduleBuilder = Schedule.builder()
      .lastModified(scheduleInfo.getLastModified())
      .action(scheduleInfo.getAction())
      .allDataSources(scheduleInfo.isAllDataSources())
      .id(scheduleInfo.getId())
      .name(scheduleInfo.getName().orElse(null))
      .addScheduleTriggers(scheduleTriggerListBuilder.build());
    return scheduleBuilder.build();
  }

  /*
   * Helper to translate the object to a local object.
   */
  private ScheduleTrigger translateScheduleTrigger(ScheduleTriggerInfo scheduleTriggerInfo, ScheduleInfo scheduleInfo) {
    // Besides copying fields, the trigger builder collects limit entries keyed by field name.
    final ScheduleTrigger.Builder scheduleTriggerBuilder = ScheduleTrigger.builder();
    final ImmutableMap.Builder<String, SerenityResource> limitsBuilder = ImmutableMap.builder();

    scheduleTriggerBuilder.event(scheduleTriggerInfo.getEvent().orElse(null));
    // event and event_inactive always get a string limit, whatever their values.
    limitsBuilder.put("event", LimitString.builder().fieldName("event").build());

    scheduleTriggerBuilder.eventInactive(scheduleTriggerInfo.getEventInactive().orElse(null));
    limitsBuilder.put("event_inactive", LimitString.builder().fieldName("event_inactive").build());

    if (scheduleTriggerInfo.getEventProperties().isPresent()) {
      scheduleTriggerBuilder.eventProperties(ImmutableMap.copyOf(scheduleTriggerInfo.getEventProperties().get()));
    } else {
      // The event_properties limit is added only when the stored trigger has no properties.
      limitsBuilder.put("event_properties", LimitObject.builder().fieldName("event_properties").build());
    }

    scheduleTriggerBuilder.action(scheduleTriggerInfo.getAction());
    scheduleTriggerBuilder.framerate(scheduleTriggerInfo.getFramerate());
    // Absent timeout, pre-trigger and post-trigger values become 0.
    scheduleTriggerBuilder.timeout(scheduleTriggerInfo.getTimeout().orElse(0));
    scheduleTriggerBuilder.preTrigger(scheduleTriggerInfo.getPreTrigger().orElse(0));
    scheduleTriggerBuilder.postTrigger(scheduleTriggerInfo.getPostTrigger().orElse(0));

    scheduleTriggerBuilder.id(scheduleTriggerInfo.getId());
    scheduleTriggerBuilder.addLimits(limitsBuilder.build());

    final TimeTableInfo timeTableInfo = scheduleTriggerInfo.getTimeTable().orElse(null);
    if (timeTableInfo != null) {
      // The stored time table id is already qualified, and onAdd accepts qualified ids unchanged,
      // so a preloaded trigger resolves to the same time table.
      scheduleTriggerBuilder.timetableId(timeTableInfo.getId());
    }

    return scheduleTriggerBuilder.build();
  }

  @Override
  public void preload(KVStore<RecordingSchedule> store) {
    // Runs as a read-only block; nothing here writes to the database.
    try (Resource rx = dataStore.beginReadOnlyBlock()) {
      // Only schedules with a recorder device are read, which keeps the later
      // getRecorderDevice().get() from meeting an empty Optional.
      dataStore.readAll(
          ScheduleInfo.class,
          ScheduleInfo.Field.RECORDER_DEVICE.exists())
        .stream()
        .map(s -> {
          // The entry key is the stored qualified schedule id, the same key onAdd expects.
          return RecordingSchedule.builder()
            .addDataSourceIds(s.getDataSources().stream().map(DataSourceInfo::getId)
              .collect(Collectors.toSet()))
            .recorderId(s.getRecorderDevice().get().getId())
            .schedule(translateSchedule(s))
            .build();
        }).forEach(s -> store.put(s.getSchedule().getId(), s));
    }
  }

  @Override
  public void preclean(KVStore<RecordingSchedule> store) {
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      // Schedule rows with a recorder device are loaded and keyed by id, so the set difference
      // with the store keys yields the rows to delete.
      final Map<String, ScheduleInfo> schedules = dataStore.readAll(ScheduleInfo.class, ScheduleInfo.Field.RECORDER_DEVICE.exists()).stream().collect(Collectors.toMap(ScheduleInfo::getId, Function.identity()));
      // Removes every stored schedule of a recorder whose id is not a key in the store; this
      // recorder's own schedules, without a recorder, are skipped as preload skips them.
      for (String unwanted : Sets.difference(schedules.keySet(), store.getKeySet())) {
        dataStore.remove(schedules.get(unwanted));
      }
      // Every removal in the loop is committed together in this single commit.
      tx.commit();
    }

  }

  /**
   * Replays queued schedules through onAdd; the count taken first bounds the pass, so a schedule
   * that fails again and is requeued waits for the next call. For example, with 3 queued and 1
   * failing again, the loop polls 3 times and leaves 1 in the queue.
   */
  public void retry() {
    int processing = retries.size();
    while (!retries.isEmpty() && processing-- > 0) {
      RecordingSchedule recordingSchedule = retries.poll();
      // Rebuilds the qualified id that buildNewSchedule assigns, so onAdd finds the existing row
      // when there is one.
      String qid = QualifiedIdentity.makeId(recordingSchedule.getSchedule().getId(), recordingSchedule.getRecorderId());
      onAdd(qid, Optional.of(recordingSchedule));
    }
  }
}
