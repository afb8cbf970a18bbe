package com.meldavik.vms.util.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RunningCounterTest {
    private static final long NOW = 1_600_000_000_000L;

    @AfterEach
    void clock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    void rateOverTheWindowScaledToTheUnit() {
        DateTimeUtils.setCurrentMillisFixed(NOW);
        RunningCounter counter = new RunningCounter(Duration.standardMinutes(5), 1000);
        for (int i = 0; i < 30; i++) {
            counter.increment(new DateTime(NOW - i * 1000L));
        }
        counter.increment(new DateTime(NOW - 6 * 60_000L));
        // 30 in five minutes, the one six minutes ago left out.
        assertEquals(360, counter.getCount(TimeUnit.HOURS));
        assertEquals(6, counter.getCount(TimeUnit.MINUTES));

        DateTimeUtils.setCurrentMillisFixed(NOW + 5 * 60_000L + 1);
        assertEquals(0, counter.getCount(TimeUnit.HOURS));
    }

    @Test
    void aFullCounterTakesTheRateOverTheSpanItKeeps() {
        DateTimeUtils.setCurrentMillisFixed(NOW);
        RunningCounter counter = new RunningCounter(Duration.standardMinutes(5), 10);
        // 100 a second for 20 s: only the last 10, 0.09 s apart, are kept.
        for (int i = 0; i < 2000; i++) {
            counter.increment(new DateTime(NOW - 19_990 + i * 10L));
        }
        assertEquals(10 * 1000 / 90, counter.getCount(TimeUnit.SECONDS));
    }
}
