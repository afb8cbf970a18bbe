/*
 * Quartz job fired for a time-table transition. It reads the time table id and three flags from
 * the merged job data map, and takes the schedule manager and event manager from the scheduler
 * context. An ending job sends an inactive event. When initial_active is false, the work goes to
 * ScheduleManagerImpl.handleTimeTableTrigger; otherwise the job sends the state stored under
 * "active". Any exception is logged and not rethrown, so Quartz does not see the job fail.
 */
package com.meldavik.vms.scheduling;

import com.google.common.base.Strings;
import com.meldavik.vms.eventing.api.EventManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job class for calculated times for a timetable.
 *
 */
public class TimeTableTransitionJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(TimeTableTransitionJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        final SchedulerContext schedulerContext;
        try {
            schedulerContext = context.getScheduler().getContext();

            String timeTableId = context.getMergedJobDataMap().getString("time_table_id");
            // Without an id there is nothing to address, so the job logs and returns.
            if (Strings.isNullOrEmpty(timeTableId)) {
                LOG.error("Could find timetable while sending time_table active/inactive event");
                return;
            }

            boolean initialActive = context.getMergedJobDataMap().getBoolean("initial_active");
            boolean endingTimeTable = context.getMergedJobDataMap().getBoolean("time_table_inactive");

            ScheduleManagerImpl scheduleManagerImpl = (ScheduleManagerImpl) schedulerContext.get("scheduleManagerImpl");
            EventManager eventManager = (EventManager) schedulerContext.get("eventManager");

            // time_table_inactive takes precedence over both other flags.
            if (endingTimeTable) { // Timetable job actually ending. Send inactive
                LOG.debug("Timetable ended. Sending {} event for timetable with ID [{}]", "inactive", timeTableId);
                TimeTableWidget.sendEventTo(eventManager, timeTableId, false);
            } else if (!initialActive) {
                LOG.debug("Getting called on a new valid timetable -- first time or after a restart");
                // initialActive is always false in this branch.
                scheduleManagerImpl.handleTimeTableTrigger(timeTableId, initialActive);
            } else {
                // The stored state is read only on this branch, where initial_active is true.
                boolean activeTrigger = context.getMergedJobDataMap().getBoolean("active");
                LOG.debug("Sending {} event for timetable with ID [{}]", (activeTrigger) ? "active" : "inactive", timeTableId);
                TimeTableWidget.sendEventTo(eventManager, timeTableId, activeTrigger);
            }
        } catch (Exception e) {
            LOG.error("Failed to send time_table events {}", e);
        }
    }

}
