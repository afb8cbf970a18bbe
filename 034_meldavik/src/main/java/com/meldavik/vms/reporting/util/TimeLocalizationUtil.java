package com.meldavik.vms.reporting.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Writes times in reports in the local time zone and the local date and time format.
 */
public final class TimeLocalizationUtil {

    private TimeLocalizationUtil() {
    }

    /**
     * The time in the local zone, e.g. "Mar 4, 2021, 2:05:09 PM" in the US locale; null for no
     * time, which writers treat as an unknown value.
     */
    public static String formatDateTime(DateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormat.mediumDateTime().withZone(DateTimeZone.getDefault());
        return formatter.print(dateTime);
    }
}
