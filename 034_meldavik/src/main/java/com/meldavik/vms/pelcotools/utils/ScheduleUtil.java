package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.db.types.ReportScheduleDBObject;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduleUtil.class);

    private static final int ACCURACY_PARAMETER = 1;

    private ScheduleUtil() {
        LOG.debug("Used");
    }

    public static long getWeeklyDelay(DateTime dateTimeNow, int scheduledTime, int scheduledDay,
            Optional<DateTime> lastScheduledTime) {

        // scheduledDay is a Joda day of week, 1 (Monday) to 7 (Sunday), taken within the current
        // week; scheduledTime is seconds after midnight.
        DateTime scheduledDate = dateTimeNow.withDayOfWeek(scheduledDay);
        scheduledDate = scheduledDate.withTime(LocalTime.fromMillisOfDay(TimeUnit.SECONDS.toMillis(scheduledTime)));

        // if we are past the scheduled time then schedule it for next week
        // if it was last scheduled within a day of this date, schedule it for next week
        if (scheduledDate.isBefore(dateTimeNow) || (lastScheduledTime.isPresent() && new Duration
            (scheduledDate, lastScheduledTime.get()).getStandardDays() == 0)) {
            scheduledDate = scheduledDate.plusWeeks(1);
        }

        // One second is added so the run lands just after the scheduled instant; e.g. now Mon
        // 09:00 and scheduled Mon 10:00 gives 3600 + 1 = 3601.
        return Seconds.secondsBetween(dateTimeNow, scheduledDate).getSeconds() + ACCURACY_PARAMETER;
    }

    //Only weekly schedules are supported, any other type returns -1
    public static long getScheduleDelay(ReportScheduleDBObject reportScheduleDBObject, Optional<DateTime>
            lastScheduledTime) {
        // A weekly delay is always at least 1, so -1 cannot clash with a real delay.
        long delay = -1;

        switch (reportScheduleDBObject.getRecurType()) {
            case WEEKLY:
                delay = getWeeklyDelay(DateTime.now(), reportScheduleDBObject.getScheduledTime(),
                        reportScheduleDBObject.getRecur(), lastScheduledTime);
                break;
            default:
                break;
        }

        return delay;
    }
}
