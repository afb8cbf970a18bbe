package com.meldavik.camera.driver.util.ws;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the xs:duration values that WS-* requests carry (timeouts, termination times).
 */
public final class DurationUtil {
    private static final Logger LOG = LoggerFactory.getLogger(DurationUtil.class);

    private DurationUtil() {
    }

    /**
     * @throws DatatypeConfigurationException when no DatatypeFactory is available
     * @throws IllegalArgumentException for a negative duration
     */
    public static Duration newDuration(long duration, TimeUnit unit) throws DatatypeConfigurationException {
        long millis = unit.toMillis(duration);
        if (millis < 0) {
            throw new IllegalArgumentException("Negative duration: " + duration + " " + unit);
        }
        return DatatypeFactory.newInstance().newDuration(millis);
    }

    /**
     * As {@link #newDuration(long, TimeUnit)}, but gives empty instead of failing.
     */
    public static Optional<Duration> tryCreateNewDuration(long duration, TimeUnit unit) {
        try {
            return Optional.of(newDuration(duration, unit));
        } catch (DatatypeConfigurationException | IllegalArgumentException e) {
            LOG.warn("Unable to create duration of {} {}", duration, unit, e);
            return Optional.empty();
        }
    }
}
