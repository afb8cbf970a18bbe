/*
 * Turns a timetable's weekly time ranges into Quartz triggers on one job per timetable, and
 * announces whether the timetable is active through internal timed events. refreshTimeTable first
 * deletes any previously scheduled job. It then does one of three things: reports the timetable
 * inactive, schedules cron triggers at the start and end of each merged weekly range, or schedules
 * a single trigger at a start date that is still in the future. getDistinctTimeRanges sorts the
 * ranges with compareRanges and joins adjacent ones, and generateCronExpression turns each
 * endpoint into a weekly cron expression. The two boolean fields are instance state shared across
 * calls.
 */
package com.meldavik.vms.scheduling;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Range;
import com.meldavik.vms.eventing.api.BasicEvent;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.vxs.db.types.TimeRangeInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeTableWidget {
    private static final Logger LOG = LoggerFactory.getLogger(TimeTableWidget.class);

    /**
     * Group names keep the initial, end-of-timetable, range-start and range-end triggers apart;
     * each trigger also gets a random UUID name and the timetable id as its description.
     */
    private static final String INITIAL_TRIGGER_GROUP = "InitialTriggerGroup";
    private static final String END_TIME_TABLE_TRIGGER_GROUP = "TimeTableEndTriggerGroup";
    private static final String TRIGGER_START_GROUP = "TriggerStartGroup";
    private static final String TRIGGER_END_GROUP = "TriggerStopGroup";

    /**
     * Jobs are keyed by timetable id in this group, so stopRunningTimeTable can rebuild the same
     * JobKey to delete them.
     */
    private static final String GROUP_1 = "Group 1";

    /**
     * Set after scheduling is attempted and cleared by stopRunningTimeTable; a refresh checks it
     * to decide whether the previous job must be deleted first.
     */
    private boolean isTimeTableRunning = false;

    private Scheduler scheduler;

    private EventManager eventManager;

    /**
     * Recomputed on each refresh: true only when the current time falls strictly inside one of the
     * merged ranges.
     */
    private boolean isTimeTableCurrentlyActive = false;

    public TimeTableWidget(EventManager manager, Scheduler scheduler) {
        this.eventManager = manager;
        this.scheduler = scheduler;
    }

    public synchronized void refreshTimeTable(TimeTableInfo timeTable, boolean refreshDueToDateTrigger) {
        // Reset first so that an early return, or a refresh where no range contains now, leaves it
        // false.
        isTimeTableCurrentlyActive = false;

        if (isTimeTableRunning) {
            stopRunningTimeTable(timeTable);
        }

        // With no weekly ranges, or an end date already past, nothing is scheduled; any previous
        // job was already deleted above, so only an inactive event is sent.
        if (timeTable.getWeeklyTimeRanges().isEmpty() || (
                timeTable.getEndDate().isPresent() && timeTable.getEndDate().get().isBeforeNow())
                ) {

            LOG.warn("{}, so sending timetable_inactive event for timeTable [{}]", timeTable.getWeeklyTimeRanges().isEmpty() ?
                            "No weekly time ranges present" : "End date is before current date/time",
                    timeTable);

            sendEventTo(eventManager, timeTable.getId(), false);

            return;
        }

        // The job is keyed by the timetable id and carries that id as job data; every trigger
        // built below is attached to it.
        JobDetail job = org.quartz.JobBuilder.newJob(TimeTableTransitionJob.class)
                .withIdentity(timeTable.getId(), GROUP_1)
                .usingJobData("time_table_id", timeTable.getId())
                .build();

        Set<Trigger> triggers = new HashSet<>();

        JobDataMap jobDataMap = new JobDataMap();
        // Takes the immediate path when the refresh came from a date trigger, there is no start
        // date, or the start date is now or earlier; a start date of tomorrow on an ordinary
        // refresh goes to the else branch instead.
        if (refreshDueToDateTrigger || !timeTable.getStartDate().isPresent() || !timeTable.getStartDate().get().isAfterNow()) {
            LOG.debug("New timetable comes in after teething / Old timetable but still active");

            jobDataMap.put("initial_active", true);

            LOG.debug("Setting up triggers for timeRanges for timeTable [{}]", timeTable);

            // Range triggers begin now and stop at the end date, or run without end when there is
            // none.
            final Date tableStartDate = DateTime.now().toDate();    // Start right now
            final Date tableEndDate = timeTable.getEndDate().map(input -> input.toDate()).orElse(null);

            List<Range<TimeOfWeek>> timeRanges = getDistinctTimeRanges(timeTable.getWeeklyTimeRanges());

            timeRanges.forEach(timeRange -> {
                // Fires weekly at the range's lower endpoint with active=true;
                // usingJobData(JobDataMap) adopts the given map, so the following put of active
                // writes into jobDataMap itself.
                Trigger triggerStart = TriggerBuilder.newTrigger()
                        .withIdentity(UUID.randomUUID().toString(), TRIGGER_START_GROUP)
                        .withDescription(timeTable.getId())
                        .startAt(tableStartDate)
                        .withSchedule(CronScheduleBuilder.cronSchedule(generateCronExpression(timeRange.lowerEndpoint())))
                        .endAt(tableEndDate)
                        .usingJobData(jobDataMap)
                        .usingJobData("active", true)
                        .build();

                // The end trigger gets its own copy, so setting active=false does not change the
                // map shared with the start triggers.
                JobDataMap newMap = (JobDataMap) jobDataMap.clone();
                Trigger triggerEnd = TriggerBuilder.newTrigger()
                        .withIdentity(UUID.randomUUID().toString(), TRIGGER_END_GROUP)
                        .withDescription(timeTable.getId())
                        .startAt(tableStartDate)
                        .withSchedule(CronScheduleBuilder.cronSchedule(generateCronExpression(timeRange.upperEndpoint())))
                        .endAt(tableEndDate)
                        .usingJobData(newMap)
                        .usingJobData("active", false)
                        .build();

                triggers.add(triggerStart);
                triggers.add(triggerEnd);

                /**
                 * If table starts in the middle of active time ranges, fire the active event
                 */
                if (timeRange.contains(TimeOfWeek.now())) {
                    LOG.debug("In the middle of an active time range -- send an active event for timeTable with id [{}]", timeTable.getId());

                    // Because the range is open, a refresh exactly at a range's start or end time
                    // does not count as inside it.
                    isTimeTableCurrentlyActive = true;
                }
            });

            // A single event reports the state after every range is checked: true if any range
            // contained now.
            sendEventTo(eventManager, timeTable.getId(), isTimeTableCurrentlyActive);

            if (timeTable.getEndDate().isPresent()) {
                LOG.debug("Setting up end trigger for timeTable [{}]", timeTable);

                // Without a schedule this trigger fires once at the end date, flagged with
                // time_table_inactive.
                Trigger timeTableEndTrigger = TriggerBuilder.newTrigger()
                        .withIdentity(UUID.randomUUID().toString(), END_TIME_TABLE_TRIGGER_GROUP)
                        .withDescription(timeTable.getId())
                        .startAt(timeTable.getEndDate().get().toDate())
                        .usingJobData("time_table_inactive", true)
                        .build();

                triggers.add(timeTableEndTrigger);
            }
        } else {
            LOG.debug("New Timetable for the future. Setting up intial trigger for timeTable [{}]", timeTable);

            jobDataMap.put("initial_active", false);

            // Fires once at the start date with initial_active=false; no range triggers exist
            // until then.
            Trigger initialTrigger = TriggerBuilder.newTrigger()
                    .withIdentity(UUID.randomUUID().toString(), INITIAL_TRIGGER_GROUP)
                    .withDescription(timeTable.getId())
                    .usingJobData(jobDataMap)
                    .startAt(timeTable.getStartDate().get().toDate())
                    .endAt(timeTable.getEndDate().map(input -> input.toDate()).orElse(null))
                    .build();

            triggers.add(initialTrigger);
        }

        try {
            // With replace=true a stored job with the same key is overwritten; a failure is only
            // logged, and the running flag below is still set.
            scheduler.scheduleJob(job, triggers, true);
        } catch (SchedulerException e) {
            LOG.error("Caught exception while starting Scheduler or while scheduling a new Job based on given timetable: ", e);
        }

        isTimeTableRunning = true;
    }

    /**
     * Deletes the job whether or not the running flag is set, then always reports the timetable
     * inactive.
     */
    public void deleteTimeTable(TimeTableInfo timeTable) {
        stopRunningTimeTable(timeTable);

        sendEventTo(eventManager, timeTable.getId(), false);
    }

    private void stopRunningTimeTable(TimeTableInfo timeTable) {
        JobKey jobKey = new JobKey(timeTable.getId(), GROUP_1);

        try {
            // Quartz removes the job together with the triggers attached to it; the flag below is
            // cleared even if deletion throws.
            scheduler.deleteJob(jobKey);
        } catch (SchedulerException e) {
            LOG.warn("Caught exception while deleting timetable: ", e);
        }

        isTimeTableRunning = false;
    }

    /**
     * Helper to fire an event to the event manager
     */
    public static void sendEventTo(EventManager eventManager, String timeTableId, Boolean active) {
        // Each event is a TIMED event on the internal timetable topic, sourced by the timetable
        // id, stamped with the current time and addressed to device id "*".
        eventManager.addEvent(EventTopicEnum.INTERNAL_TIME_TABLE, BasicEvent.builder()
                .active(active)
                .source(timeTableId)
                .type(EventType.TIMED)
                .time(DateTime.now())
                .deviceId("*")
                .build());
    }

    /**
     * Ranges are merged only when the next start is adjacent to the current end as judged by
     * TimeOfWeek.isAdjacent; overlapping but non-adjacent ranges stay separate. For example, if
     * isAdjacent accepts equal times, Monday 08:00-12:00 and Monday 12:00-17:00 become one open
     * range, Monday 08:00-17:00. Empty input yields an empty list.
     */
    public static List<Range<TimeOfWeek>> getDistinctTimeRanges(List<TimeRangeInfo> weeklyTimeRange) {
        List<Range<TimeOfWeek>> timeRange = new ArrayList<>();

        // Carries the merged start across iterations while a chain of adjacent ranges continues.
        boolean previousIterationWasAdjacent = false;
        Range<TimeOfWeek> toSendTimeRange = null;
        TimeOfWeek toSendStart = null;

        List<TimeRangeInfo> sortedWeeklyTimeRanges = weeklyTimeRange
                .stream()
                .sorted((o1, o2) -> compareRanges(o1, o2))
                .collect(Collectors.toList());

        for (int i = 0; i < sortedWeeklyTimeRanges.size(); i++) {
            // A new merged range starts only after a gap; inside a chain the earlier start is
            // kept.
            if (!previousIterationWasAdjacent) {
                LOG.debug("Previous iteration was not adjacent -- or a first time for time range [{}]", sortedWeeklyTimeRanges.get(i));

                toSendStart = new TimeOfWeek(sortedWeeklyTimeRanges.get(i).getDay().getOrdinal(), sortedWeeklyTimeRanges.get(i).getStartTime());
            }

            TimeOfWeek currentEnd = new TimeOfWeek(sortedWeeklyTimeRanges.get(i).getDay().getOrdinal(), sortedWeeklyTimeRanges.get(i).getEndTime());

            // Guava's Range.open throws IllegalArgumentException when the end does not compare
            // greater than the start.
            toSendTimeRange = Range.open(toSendStart, currentEnd);

            if ((i + 1) < sortedWeeklyTimeRanges.size()) {
                TimeOfWeek nextStart = new TimeOfWeek(sortedWeeklyTimeRanges.get(i + 1).getDay().getOrdinal(), sortedWeeklyTimeRanges.get(i + 1).getStartTime());
                if (nextStart.isAdjacent(currentEnd)) {
                    LOG.debug("This time range [{}] is adjacent to the next iteration's time range [{}]", sortedWeeklyTimeRanges.get(i), sortedWeeklyTimeRanges.get(i + 1));
                    TimeOfWeek nextEnd = new TimeOfWeek(sortedWeeklyTimeRanges.get(i + 1).getDay().getOrdinal(), sortedWeeklyTimeRanges.get(i + 1).getEndTime());
                    toSendTimeRange = Range.open(toSendStart, nextEnd);
                    previousIterationWasAdjacent = true;

                    // Skips the add so a chain is emitted once, when its last range is reached or
                    // a gap follows.
                    continue;
                } else
                    previousIterationWasAdjacent = false;
            }

            timeRange.add(toSendTimeRange);
        }

        return timeRange;
    }

    /**
     * Orders by day, then start time; end times are ignored, so two ranges with the same day and
     * start compare equal.
     */
    public static int compareRanges(TimeRangeInfo o1, TimeRangeInfo o2) {
        return ComparisonChain.start()
                .compare(o1.getDay(), o2.getDay())
                .compare(o1.getStartTime(), o2.getStartTime())
                .result();
    }

    /**
     * Quartz cron fields are seconds, minutes, hours, '?' for day of month, every month, the
     * weekday name and every year; 08:30:15 gives "15 30 8 ? * " followed by the day and " *".
     */
    private String generateCronExpression(TimeOfWeek time) {
        return String.format("%d %d %d ? * %s *",
                time.getTimeOfDay().getSecondOfMinute(), time.getTimeOfDay().getMinuteOfHour(), time.getTimeOfDay().getHourOfDay(),
                time.getDayOfWeekEnum().toString());
    }
}
