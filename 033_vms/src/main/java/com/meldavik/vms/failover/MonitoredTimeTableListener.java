/*
 * Mirrors time tables between a cluster key-value store and the database. Add and modify run in
 * one read-write transaction that either inserts a new TimeTableInfo under the store key or
 * overwrites an existing one, replacing all of its weekly time ranges; remove deletes the row by
 * key. preclean drops qualified database time tables that the store no longer holds, and preload
 * copies every database time table into the store, translating the database types back into
 * TimeTable and TimeRange.
 */
package com.meldavik.vms.failover;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.failover.types.MonitoredTimeTable;
import com.meldavik.vms.serenity.types.TimeRange;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.vxs.db.types.TimeRangeInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MonitoredTimeTableListener implements ListenerWithPrehandling<MonitoredTimeTable> {
    private static final Logger LOG = LoggerFactory.getLogger(MonitoredTimeTableListener.class);
    private DataStore dataStore;

    MonitoredTimeTableListener(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void onAdd(String key, Optional<MonitoredTimeTable> value) throws Exception {
        // An absent value is ignored, so an add or modify without a payload leaves the database
        // unchanged.
        if (!value.isPresent()) { return; }
        MonitoredTimeTable timeTable = value.get();
        LOG.debug("Upserting timeTable {}", timeTable.getTimeTable().getName());
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // The store key doubles as the database id, and this lookup by it decides between
            // inserting a new table and merging into the existing row.
            TimeTableInfo sch = dataStore.getById(TimeTableInfo.class, key).orElse(null);
            if (sch == null)
                buildNewTimeTable(timeTable, timeTable.getTimeTable(), key);
            else
                mergeTimeTable(timeTable, sch, timeTable.getTimeTable());
            // Commit happens only after either branch finishes; any exception skips it, is logged
            // with the key and is rethrown so the caller sees the failure.
            tx.commitAndClose();
        } catch (Exception ex) {
            LOG.warn("Failed to upsert TimeTable {}", key, ex);
            throw ex;
        }
    }

    private void mergeTimeTable(MonitoredTimeTable monitoredTimeTable, TimeTableInfo existingTimeTable, TimeTable timeTable) {
        TimeTableInfo updatedTimeTable = existingTimeTable
                .setName(timeTable.getName())
                .setEndDate(timeTable.getEndDate().orElse(null))
                .setStartDate(timeTable.getStartDate().orElse(null));

        ImmutableList<TimeRange> timeRanges = timeTable.getWeeklyTimeRanges().orElse(null);
        // Old ranges are deleted from the database and the collection is cleared before new ones
        // are added, so a merge replaces ranges rather than appending: an existing table with 3
        // ranges updated with 2 ends with exactly those 2.
        existingTimeTable.getWeeklyTimeRanges().forEach(dataStore::remove);
        updatedTimeTable.clearWeeklyTimeRanges();

        // With no weekly range list the table is left with no ranges, because the old ones were
        // already cleared above.
        if (timeRanges != null) {
            timeRanges.stream().map((st) -> dataStore.insert(buildNewTimeRange(st, existingTimeTable))).forEach(updatedTimeTable::addWeeklyTimeRanges);
        }
    }

    private TimeTableInfo buildNewTimeTable(MonitoredTimeTable monitoredTimeTable, TimeTable timeTable, String key) {
        TimeTableInfo.Builder newSch = TimeTableInfo.builder()
                .id(key)
                .name(timeTable.getName())
                .endDate(timeTable.getEndDate().orElse(null))
                .startDate(timeTable.getStartDate().orElse(null));

        // The table row is inserted before its ranges so each new TimeRangeInfo can reference the
        // stored instance that insert returns.
        TimeTableInfo timeTableInfo = dataStore.insert(newSch.build());

        ImmutableList<TimeRange> timeRanges = timeTable.getWeeklyTimeRanges().orElse(null);
        if (timeRanges != null) {
            timeRanges.stream().map((st) -> dataStore.insert(buildNewTimeRange(st, timeTableInfo))).forEach(timeTableInfo::addWeeklyTimeRanges);
        }
        return timeTableInfo;
    }

    /**
     * Maps from/to onto startTime/endTime; translateTimeRange performs the reverse mapping used by
     * preload.
     */
    private static TimeRangeInfo buildNewTimeRange(TimeRange timeRange, TimeTableInfo sch) {
        TimeRangeInfo.Builder builder = TimeRangeInfo.builder();
        builder.timeTable(sch)
                .day(timeRange.getDay())
                .endTime(timeRange.getTo())
                .startTime(timeRange.getFrom());
        return builder.build();
    }

    @Override
    public void onModify(String key, Optional<MonitoredTimeTable> newValue) throws Exception {
        // A modify is handled as a full upsert, so the merge path in onAdd covers changed names,
        // dates and ranges.
        this.onAdd(key, newValue);
    }

    @Override
    public void onRemove(String key, Optional<MonitoredTimeTable> value) throws Exception {
        // As in onAdd, errors here propagate to the caller and the commit is skipped when removal
        // fails.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Removal uses only the key, so it runs even when the value is absent.
            dataStore.removeById(TimeTableInfo.class, key);
            tx.commit();
        }
    }

    private TimeTable translateTimeTable(TimeTableInfo timeTableInfo) {
        LOG.debug("Translating timeTable {}", timeTableInfo);
        // Each stored range is converted back, and the database id becomes the TimeTable id so
        // preload can use it as the store key.
        ImmutableList<TimeRange> ranges = timeTableInfo.getWeeklyTimeRanges().stream()
                .map(this::translateTimeRange).collect(ImmutableListCollector.create());


        TimeTable.Builder timeTable = TimeTable.builder()
                .id(timeTableInfo.getId())
                .name(timeTableInfo.getName())
                .startDate(timeTableInfo.getStartDate().orElse(null))
                .endDate(timeTableInfo.getEndDate().orElse(null))
                .weeklyTimeRanges(ranges);

        return timeTable.build();
    }

    private TimeRange translateTimeRange(TimeRangeInfo timeRangeInfo) {
        return TimeRange.builder()
                .day(timeRangeInfo.getDay())
                .from(timeRangeInfo.getStartTime())
                .to(timeRangeInfo.getEndTime())
                .build();
    }

    @Override
    public void preload(KVStore<MonitoredTimeTable> store) {
        // Every database time table is put into the store under its own id, the same key onAdd
        // uses as the database id.
        dataStore.readAll(TimeTableInfo.class).stream()
                .map(s -> MonitoredTimeTable.builder().timeTable(translateTimeTable(s)).build())
                .forEach(s -> store.put(s.getTimeTable().getId(), s));
    }

    /**
     * Deletes database time tables of other recorders whose id is not a key in the store, making
     * the store the authority on which of their tables exist.
     */
    @Override
    public void preclean(KVStore<MonitoredTimeTable> store) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Their ids are qualified ("id@recorder"); this recorder's own time tables stay.
            Map<String, TimeTableInfo> timeTables = dataStore.readAll(TimeTableInfo.class, TimeTableInfo.Field.ID.like("@")).stream()
                    .collect(Collectors.toMap(TimeTableInfo::getId, Function.identity()));
            // Example: database ids {a@r1, b@r1} and store keys {a@r1} leave only b@r1 to delete.
            Set<String> unwantedKeys = Sets.difference(timeTables.keySet(), store.getKeySet());
            for (String unwanted : unwantedKeys) {
                // The entity is taken from the map built above, so no second lookup by id is
                // needed.
                dataStore.remove(timeTables.get(unwanted));
            }
            tx.commit();
        }
    }
}
