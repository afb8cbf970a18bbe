package com.meldavik.vms.scheduling;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.common.collect.TreeRangeSet;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.ThreadUtils;
import com.meldavik.vms.vxs.db.types.TimeRangeInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that tracks whether time tables are currently "active" or "inactive".
 * Work is run on separate threads, and updates are propagated to a
 * ScheduledRecordingManager via a queue.
 */
@Component
@SuppressWarnings("unused")
class TimeTableTracker {
    
    private final static Logger LOG = LoggerFactory.getLogger(TimeTableTracker.class);
    
    private static final String ACTIVE = "active";
    private static final String TIME_TABLE_ID = "timeTableId";
    
    private final ScheduledRecordingManagerImpl recordingScheduleManager;
    private final DataStore datastore;
    private final MessageScheduler messageScheduler;
    private final DbHook<TimeTableInfo> timeTableDbHook = new DbHook<TimeTableInfo>() {
        @Override
        public void postInsert(final TimeTableInfo entity) {
            executor.execute((RunnableWithCatch) () -> {
                try {
                    LOG.info("Time table inserted [{}]", entity);
                    track(entity, DateTime.now());
                } catch (Exception e) {
                    LOG.error("Error during insert", e);
                }
            });
        }

        @Override
        public void postUpdate(final TimeTableInfo original, final TimeTableInfo modified) {
            executor.execute((RunnableWithCatch) () -> {
                try {
                    LOG.info("Time table updated [{}], [{}]", original, modified);
                    DateTime now = DateTime.now();
                    // All earlier messages for this id are dropped before rescheduling, so changed
                    // ranges or dates do not leave stale weekly or one-time messages behind.
                    messageScheduler.unschedule(modified.getId());
                    // A scheduling failure is logged and skipped, so the current state is still
                    // enqueued below.
                    try {
                        if (modified.getEndDate().map(dt -> dt.isAfter(now)).orElse(true)) {
                            scheduleInScheduler(modified, now);
                        }
                    } catch (Exception e) {
                        LOG.error("Couldn't reschedule timetable [{}]", modified, e);
                    }
                    boolean isActive = isActive(modified, now);
                    queue.add(Triple.of(modified.getId(), now, isActive));
                } catch (Exception e) {
                    LOG.error("Error during update", e);
                }
            });
        }

        @Override
        public void postRemove(TimeTableInfo entity) {
            executor.execute((RunnableWithCatch) () -> {
                try {
                    LOG.info("Time table removed [{}]", entity);
                    untrack(entity.getId());
                } catch (Exception e) {
                    LOG.error("Error during remove", e);
                }
            });
        }
    };

    
    private ExecutorService executor;
    /**
     * Each entry holds the time table id, the time of the change and the new active flag. Entries
     * are applied strictly in the order they were added.
     */
    private final BlockingQueue<Triple<String, DateTime, Boolean> > queue = new LinkedBlockingQueue<>();

    @Inject
    TimeTableTracker(final DataStore datastore, 
            final MessageScheduler messageScheduler,
            final ScheduledRecordingManagerImpl recordingScheduleManager) {
        
        this.datastore = datastore;
        this.messageScheduler = messageScheduler;
        this.recordingScheduleManager = recordingScheduleManager;
    }

    @Activate
    public void start() throws Exception {
        // The pool has two threads. One is taken for good by the consumer loop, so DB hook tasks
        // run one at a time on the other thread.
        executor = Executors.newFixedThreadPool(2, ThreadUtils.newNamingThreadFactory("time-table-tracker-thread-%d"));
        // Consumer loop: applies queued state changes to the recording schedule manager
        executor.execute((RunnableWithCatch) () -> {
            try {
                while (true) {
                    Triple<String, DateTime, Boolean> message = queue.take();
                    // Each state change is applied inside its own read-write transaction. A
                    // runtime failure rolls back and is logged, and the loop continues with the
                    // next message.
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {           
                        if (message.getRight()) {
                            recordingScheduleManager.timeTableActive(message.getLeft(), message.getMiddle());
                        } else {
                            recordingScheduleManager.timeTableInactive(message.getLeft(), message.getMiddle());
                        }
                        tx.commit();
                    } catch (RuntimeException e) {
                        LOG.info("Failure to (de)activate time table", e);
                    }
                }
            } catch (InterruptedException e) {
                LOG.info("Thread Interrupted", e);
                // The interrupt flag is restored so that executor shutdown handling can see it.
                // This is the only way the loop ends.
                Thread.currentThread().interrupt();
            }
        });
        // The hook is registered before the initial read, so tables inserted during startup are
        // not missed. A table can then be tracked twice, but only the same state gets enqueued.
        datastore.registerDbHook(TimeTableInfo.class, timeTableDbHook);
        List<TimeTableInfo> timeTables = datastore.readAll(TimeTableInfo.class);
        for (TimeTableInfo timeTable : timeTables) {
            track(timeTable, DateTime.now());
        }
    }
    
    @Deactivate
    public void stop() {
        // shutdownNow() interrupts the running consumer, which ends its loop in take().
        // Clearing the queue drops pending state changes that have not been applied yet.
        executor.shutdownNow();
        queue.clear();
        datastore.unregisterDbHook(TimeTableInfo.class, timeTableDbHook);
    }
    
    /**
     * Schedule the time table in the message scheduler (unless it has already
     * ended) and enqueue its current state for later processing
     * 
     * @param timeTable the time table to track
     * @param now the current time
     */
    private void track(TimeTableInfo timeTable, DateTime now) throws Exception {
        String timeTableId = timeTable.getId();
        // A table whose end date is not after now is never scheduled. It only gets an inactive
        // state enqueued, so the consumer can clear any leftover active state.
        if (timeTable.getEndDate().map(dt -> dt.isAfter(now)).orElse(true)) {
            scheduleInScheduler(timeTable, now);
            boolean isActive = isActive(timeTable, now);
            queue.add(Triple.of(timeTableId, now, isActive));
        } else {
            queue.add(Triple.of(timeTableId, now, false));
        }
    }

    /**
     * Unschedule a time table and enqueue an inactive state for it
     * 
     * @param timeTableId
     */
    private void untrack(String timeTableId) throws Exception {
        messageScheduler.unschedule(timeTableId);
        queue.add(Triple.of(timeTableId, DateTime.now(), false));
    }
    
    /**
     * Determine if the given time table is currently "active": it is non-null,
     * now lies between its optional start and end dates, and now falls within
     * at least one of its time ranges
     * 
     * @param tt the TimeTable in question
     * @param now the current time
     * @return true if the time table is considered active
     */
    static boolean isActive(TimeTableInfo tt, DateTime now) {
        LOG.trace("Looking for time table [{}] in cache", tt);
        if (tt != null) {
            LOG.trace("Found time table [{}] in cache", tt);
            // The start and end dates are compared strictly, so a table is not active at exactly
            // its start or end instant. A missing date counts as unbounded on that side.
            if (tt.getStartDate().map(dt -> dt.isBefore(now)).orElse(true) && 
                    tt.getEndDate().map(dt -> dt.isAfter(now)).orElse(true)) {
                return areAnyTimeRangesCurrentlyActive(tt, now);
            }
        }
        LOG.trace("Time table [{}] is not active", tt);
        return false;
    }
    
    /**
     * Check if a timetable is active at a particular time by iterating over all
     * time ranges. If the 'now' falls within at least one time range we return
     * true. 
     * 
     * @param tt the timetable in question
     * @param now the time at which we should consider the timetable
     * @return true if 'now' falls within the bounds of at least one time range
     */
    static boolean areAnyTimeRangesCurrentlyActive(TimeTableInfo tt, DateTime now) {
        for (TimeRangeInfo range : tt.getWeeklyTimeRanges()) {
            // Milliseconds are cut from both ends and from now, so all comparisons happen at
            // second precision. Both bounds are inclusive, so a range from 09:00:00 to 10:00:00 is
            // still active at 10:00:00.999.
            LocalTime rangeStart = range.getStartTime().withMillisOfSecond(0);
            LocalTime rangeEnd = range.getEndTime().withMillisOfSecond(0);
            LocalTime nowLocal = now.toLocalTime().withMillisOfSecond(0);

            // This compares the weekday of now with the stored day's ordinal, so the ordinal must
            // follow Joda numbering, where Monday is 1 and Sunday is 7.
            if (now.getDayOfWeek() == range.getDay().getOrdinal()
                    && Comparables.greaterThanOrEqualTo(nowLocal, rangeStart)
                    && Comparables.greaterThanOrEqualTo(rangeEnd, nowLocal)) {
                LOG.trace("Time table [{}] is active", tt);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Schedule the time table to be updated at the time it starts, at the time it ends
     * and, if it has already started, for all the repeating time ranges.
     * 
     * @param timeTable the time table to schedule
     * @param now the current time
     */
    private void scheduleInScheduler(TimeTableInfo timeTable, DateTime now) throws Exception {
        if (timeTable.getStartDate().isPresent() || timeTable.getEndDate().isPresent()) {
            scheduleStartAndEndOfTimeTable(timeTable, now);
        }
        // Weekly ranges are scheduled only when the table has already started. A table that starts
        // in the future has its ranges scheduled later by timeTableStartedOrEnded when the start
        // message fires.
        if (timeTable.getStartDate().map(sd -> sd.isBefore(now)).orElse(true)) {
            scheduleTimeRanges(timeTable);
        }
    }

    private void scheduleStartAndEndOfTimeTable(TimeTableInfo timeTable, DateTime now) throws Exception {
        DateTime start = timeTable.getStartDate().orElse(null);
        DateTime end = timeTable.getEndDate().orElse(null);
        // An end date before the start date schedules nothing, but scheduleInScheduler can still
        // schedule the weekly ranges for such a table.
        if (start != null && end != null && end.isBefore(start)) {
            // If end/start are inverted we just return.
            return;
        }
        if (end != null && end.isBefore(now)) {
            // If this time table has finished there's no need to schedule it again.
            return;
        }
        if (start != null && start.isAfter(now)) {
            messageScheduler.scheduleOneTime(
                    start, 
                    timeTable.getId(), 
                    this::timeTableStartedOrEnded, 
                    ImmutableMap.of(
                            TIME_TABLE_ID, timeTable.getId(), 
                            ACTIVE, true));
        }
        if (end != null && end.isAfter(now)) {
            messageScheduler.scheduleOneTime(
                    end, 
                    timeTable.getId(), 
                    this::timeTableStartedOrEnded, 
                    ImmutableMap.of(
                            TIME_TABLE_ID, timeTable.getId(), 
                            ACTIVE, false));
        }
    }

    /**
     * Schedule repeating messages for the start and end of each time 
     * range in the given time table
     * 
     * @param timeTable the timetable with time ranges to schedule
     */
    @VisibleForTesting
    protected void scheduleTimeRanges(TimeTableInfo timeTable) throws Exception {
        // A range whose start is after its end is dropped here, so a range that crosses midnight
        // within one entry is never scheduled. A zero-length range, where start equals end, is
        // kept.
        List<TimeRangeInfo> filteredTimeRanges = timeTable.getWeeklyTimeRanges().stream()
                .filter(s -> !s.getStartTime().isAfter(s.getEndTime())) // Keep ranges whose start time is not after the end time, including the case where start time == end time
                .collect(Collectors.toList());
        TreeRangeSet<TimeOfWeek> timeRangeSet = TreeRangeSet.create();
        // Each range is canonicalized over the discrete time-of-week domain so that touching
        // ranges merge in the TreeRangeSet. After canonicalization the upper bound can be open,
        // one step past the stored end time.
        filteredTimeRanges.forEach(
                r -> timeRangeSet.add(Range.closed(
                        new TimeOfWeek(r.getDay().getOrdinal(), r.getStartTime()), 
                        new TimeOfWeek(r.getDay().getOrdinal(), r.getEndTime()))
                .canonical(TimeOfWeek.DISCRETE_DOMAIN)));
        // Adjacent ranges get merged in the range set. If the ranges cover both the end
        // and the start of the week, they pass through the week boundary, so no message
        // is scheduled at that boundary.
        boolean rangesPassOverSundayToMonday = timeRangeSet.contains(TimeOfWeek.END_OF_WEEK) && timeRangeSet.contains(TimeOfWeek.START_OF_WEEK);
        // Start and end come from the merged range set, so adjacent or overlapping weekly ranges
        // on the same day produce one start message and one end message, not one pair per input
        // range.
        for (Range<TimeOfWeek> range : timeRangeSet.asRanges()) {
            TimeOfWeek start = range.hasLowerBound() ? 
                    range.lowerEndpoint() : TimeOfWeek.START_OF_WEEK;
            // A range that begins at the start of the week gets no start message when the set also
            // reaches the end of the week, because the state carries over from the previous week
            // and no transition happens there.
            if (!start.equals(TimeOfWeek.START_OF_WEEK) || 
                    (start.equals(TimeOfWeek.START_OF_WEEK) && !rangesPassOverSundayToMonday)) {
                messageScheduler.scheduleWeekly(
                        start,
                        timeTable.getId(),
                        this::timeTableRangeBecameActiveOrInactive,
                        ImmutableMap.of(
                                TIME_TABLE_ID, timeTable.getId(), 
                                ACTIVE, true));
            }
            
            TimeOfWeek end = range.hasUpperBound() ? 
                    range.upperEndpoint() : TimeOfWeek.END_OF_WEEK;
            // In the same way, no end message is sent at the end of the week when coverage
            // continues into the start of the next week.
            if (!end.equals(TimeOfWeek.END_OF_WEEK) || 
                    (end.equals(TimeOfWeek.END_OF_WEEK) && !rangesPassOverSundayToMonday)) {
                messageScheduler.scheduleWeekly(
                        end, 
                        timeTable.getId(), 
                        this::timeTableRangeBecameActiveOrInactive, 
                        ImmutableMap.of(
                                TIME_TABLE_ID, timeTable.getId(), 
                                ACTIVE, false));
            }
        }
    }

    /**
     * Callback method for the message scheduler when a timetable has started or ended. 
     * 
     * When a timetable starts we:
     * 1. Enqueue an active update if any of its time ranges is currently active.
     * 2. Schedule its repeating time ranges. 
     * 
     * When a timetable ends we:
     * 1. Untrack it (indicate that it's inactive)
     * 
     * @param message the contents of the message scheduled in the MessageScheduler
     * @param messageTime the time that the message fired
     */
    private void timeTableStartedOrEnded(final Map<String, Object> message, final DateTime messageTime) {
        String timeTableId = (String) message.get(TIME_TABLE_ID);
        // This unboxing assumes the message map was built by scheduleStartAndEndOfTimeTable, where
        // ACTIVE is always set.
        boolean started = (Boolean) message.get(ACTIVE);
        if (started) {
            datastore.getById(TimeTableInfo.class, timeTableId).ifPresent(t -> {
                // This uses the weekly ranges only, because the table has just reached its start
                // date. No inactive message is enqueued when no range is active.
                if (areAnyTimeRangesCurrentlyActive(t, DateTime.now())) {
                    queue.add(Triple.of(timeTableId, messageTime, true));
                }
                try {
                    scheduleTimeRanges(t);
                } catch (Exception e) {
                    LOG.error("Couldn't start tracking time table [{}]", timeTableId, e);
                }
            });
        } else { 
            try {
                untrack(timeTableId);
            } catch (Exception e) {
                LOG.warn("Caught exception:", e);
            }
        }
    }

    /**
     * Callback method for MessageScheduler that is called at the start and 
     * end of a time range in a repeating fashion. 
     * 
     * @param message the contents of the message scheduled in the MessageScheduler
     * @param messageTime the time that the message fired
     */
    private void timeTableRangeBecameActiveOrInactive(final Map<String, Object> message, final DateTime messageTime) {
        String timeTableId = (String) message.get(TIME_TABLE_ID);
        boolean active = (Boolean) message.get(ACTIVE);
        queue.add(Triple.of(timeTableId, messageTime, active));
    }
}
