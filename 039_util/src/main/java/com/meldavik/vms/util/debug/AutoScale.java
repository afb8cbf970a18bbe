package com.meldavik.vms.util.debug;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

/**
 * Formats sizes, bit rates and durations for logs in the largest unit that keeps the number at
 * one or more, such as "1.50 MiB", "2.00 Mbps" or "3.25 min".
 */
public class AutoScale {
    private static final String[] BYTE_UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB"};
    private static final String[] BITRATE_UNITS = {"bps", "kbps", "Mbps", "Gbps", "Tbps"};
    private static final long[] DURATION_MILLIS = {1, 1000, 60_000, 3_600_000, 86_400_000};
    private static final String[] DURATION_UNITS = {"ms", "s", "min", "h", "d"};

    private AutoScale() {
    }

    public static String bytes(double bytes) {
        return scale(bytes, 1024, BYTE_UNITS);
    }

    public static String bitrate(double bitsPerSecond) {
        return scale(bitsPerSecond, 1000, BITRATE_UNITS);
    }

    public static String duration(Duration duration) {
        long millis = duration.getMillis();
        int unit = 0;
        while (unit + 1 < DURATION_MILLIS.length && Math.abs(millis) >= DURATION_MILLIS[unit + 1]) {
            unit++;
        }
        return format((double) millis / DURATION_MILLIS[unit], DURATION_UNITS[unit]);
    }

    public static String duration(long time, TimeUnit unit) {
        return duration(Duration.millis(unit.toMillis(time)));
    }

    private static String scale(double value, int step, String[] units) {
        int unit = 0;
        while (unit + 1 < units.length && Math.abs(value) >= step) {
            value /= step;
            unit++;
        }
        return format(value, units[unit]);
    }

    private static String format(double value, String unit) {
        return String.format(Locale.ROOT, "%.2f %s", value, unit);
    }
}
