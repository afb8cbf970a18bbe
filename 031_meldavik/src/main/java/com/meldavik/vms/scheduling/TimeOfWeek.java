/*
 * Represents an instant within a week, to the millisecond, as one millisOfWeek value: dayOfWeek
 * whole days plus the millis of the time of day. Equality, hashing and ordering use only that
 * value. DISCRETE_DOMAIN steps it by whole seconds between START_OF_WEEK and END_OF_WEEK so Guava
 * ranges can be built over it. now() takes the day from Joda's getDayOfWeek, which numbers Monday
 * 1 through Sunday 7, matching getDayOfWeekEnum.
 */
package com.meldavik.vms.scheduling;

import com.google.common.collect.DiscreteDomain;
import com.meldavik.vms.serenity.types.DayOfWeekEnum;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class TimeOfWeek implements Comparable<TimeOfWeek> {

    private static final long MILLIS_PER_DAY = TimeUnit.DAYS.toMillis(1);
    private static final long MILLIS_PER_SECOND = TimeUnit.SECONDS.toMillis(1);

    /**
     * Monday 00:00:00, the first second of the week.
     */
    public static final TimeOfWeek START_OF_WEEK = new TimeOfWeek(DayOfWeekEnum.MONDAY.getOrdinal(), LocalTime.MIDNIGHT);

    /**
     * Sunday 23:59:59, the last second of the week.
     */
    public static final TimeOfWeek END_OF_WEEK = new TimeOfWeek(DayOfWeekEnum.SUNDAY.getOrdinal(), new LocalTime(23, 59, 59));

    /**
     * The seconds of one week, from START_OF_WEEK to END_OF_WEEK: the resolution of the weekly
     * cron triggers. Canonical ranges over it end one second after their last time, so ranges that
     * touch merge.
     */
    public static final DiscreteDomain<TimeOfWeek> DISCRETE_DOMAIN = new DiscreteDomain<TimeOfWeek>() {
        @Override
        public TimeOfWeek next(TimeOfWeek value) {
            // Returns null at or past END_OF_WEEK, which tells Guava there is no next value.
            return value.compareTo(END_OF_WEEK) >= 0 ? null : ofMillisOfWeek(value.millisOfWeek + MILLIS_PER_SECOND);
        }

        @Override
        public TimeOfWeek previous(TimeOfWeek value) {
            return value.compareTo(START_OF_WEEK) <= 0 ? null : ofMillisOfWeek(value.millisOfWeek - MILLIS_PER_SECOND);
        }

        @Override
        public long distance(TimeOfWeek start, TimeOfWeek end) {
            // Whole seconds between the two times, with any sub-second remainder truncated.
            return (end.millisOfWeek - start.millisOfWeek) / MILLIS_PER_SECOND;
        }

        @Override
        public TimeOfWeek minValue() {
            return START_OF_WEEK;
        }

        @Override
        public TimeOfWeek maxValue() {
            return END_OF_WEEK;
        }
    };

    /**
     * The only field used by equals, hashCode and compareTo; dayOfWeek and timeOfDay are kept just
     * for the getters.
     */
    private final long millisOfWeek;

    private int dayOfWeek;

    private LocalTime timeOfDay;

    public TimeOfWeek(int dayOfWeek, LocalTime timeOfDay) {
        this.dayOfWeek = dayOfWeek;
        this.timeOfDay = timeOfDay;
        // E.g. day 2 at 01:00 gives 2 × 86,400,000 + 3,600,000 = 176,400,000.
        this.millisOfWeek = TimeUnit.DAYS.toMillis(dayOfWeek) + timeOfDay.getMillisOfDay();
    }

    private static TimeOfWeek ofMillisOfWeek(long millisOfWeek) {
        // Inverse of the constructor: 176,400,000 / 86,400,000 = day 2, and the remainder
        // 3,600,000 is 01:00.
        return new TimeOfWeek((int) (millisOfWeek / MILLIS_PER_DAY),
                LocalTime.fromMillisOfDay(millisOfWeek % MILLIS_PER_DAY));
    }

    public static TimeOfWeek now() {
        // The day and the time come from two separate clock reads in the default zone.
        return new TimeOfWeek(DateTime.now().getDayOfWeek(), LocalTime.now());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TimeOfWeek)) {
            return false;
        } else {
            return millisOfWeek == ((TimeOfWeek) obj).millisOfWeek;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(millisOfWeek);
    }

    @Override
    public int compareTo(TimeOfWeek that) {
        return Long.compare(this.millisOfWeek, that.millisOfWeek);
    }

    public boolean isAdjacent(TimeOfWeek that) {
        // True when the two times are at most one second apart in either direction, e.g. 10:00:00
        // and 10:00:01, or two equal times.
        return Math.abs(this.millisOfWeek - that.millisOfWeek) <= 1_000;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public LocalTime getTimeOfDay() {
        return timeOfDay;
    }

    public DayOfWeekEnum getDayOfWeekEnum() {
        // Any value outside 1 to 7 maps to SUNDAY.
        switch (dayOfWeek) {
            case 1:
                return DayOfWeekEnum.MONDAY;
            case 2:
                return DayOfWeekEnum.TUESDAY;
            case 3:
                return DayOfWeekEnum.WEDNESDAY;
            case 4:
                return DayOfWeekEnum.THURSDAY;
            case 5:
                return DayOfWeekEnum.FRIDAY;
            case 6:
                return DayOfWeekEnum.SATURDAY;
            case 7:
                return DayOfWeekEnum.SUNDAY;
            default:
                return DayOfWeekEnum.SUNDAY;
        }
    }
}
