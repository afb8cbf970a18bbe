package com.meldavik.vms.db.jpa.pgsql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.junit.jupiter.api.Test;

/**
 * Scheduled backups: the next backup falls the interval's days after the last one, at the
 * configured time of day; a backup that ran more than an hour after that time counts from the day
 * after.
 */
class ScheduledBackupTimeTest {

    @Test
    void nextBackupFollowsTheIntervalAtTheTimeOfDay() {
        LocalTime twoAm = new LocalTime(2, 0);
        DateTime day = new DateTime(2026, 3, 10, 0, 0);
        assertEquals(day.plusDays(1).withTime(2, 0, 0, 0),
                ScheduledBackupServiceImpl.calculateNextBackupTime(day.withTime(2, 30, 0, 0), twoAm, 1));
        assertEquals(day.plusDays(3).withTime(2, 0, 0, 0),
                ScheduledBackupServiceImpl.calculateNextBackupTime(day.withTime(2, 30, 0, 0), twoAm, 3));
        assertEquals(day.plusDays(2).withTime(2, 0, 0, 0),
                ScheduledBackupServiceImpl.calculateNextBackupTime(day.withTime(4, 0, 0, 0), twoAm, 1));
    }
}
