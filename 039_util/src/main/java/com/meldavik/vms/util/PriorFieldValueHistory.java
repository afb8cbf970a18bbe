package com.meldavik.vms.util;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

import org.joda.time.DateTime;

/**
 * The values a field had over time, for example the names a data source carried, so that a clip
 * recorded last year shows the name the camera had then. Holds the current value and the prior
 * values, each with the time it was replaced.
 */
public class PriorFieldValueHistory<T> {
    private final Optional<T> currentValue;
    /** Time each prior value was replaced by the next one, to that prior value. */
    private final NavigableMap<DateTime, Optional<T>> priorValues = new TreeMap<>();

    public PriorFieldValueHistory(Optional<T> currentValue) {
        this.currentValue = currentValue;
    }

    /**
     * Records that the field held value until it was modified at modifiedAt.
     */
    public PriorFieldValueHistory<T> addPriorValue(Optional<T> value, DateTime modifiedAt) {
        priorValues.put(modifiedAt, value);
        return this;
    }

    /**
     * The value in force at the given time: the prior value replaced first after it, or the
     * current value when none was replaced after it. At the very time of a change the new value
     * counts.
     */
    public Optional<T> getValueAt(DateTime time) {
        Map.Entry<DateTime, Optional<T>> replacedLater = priorValues.higherEntry(time);
        return replacedLater == null ? currentValue : replacedLater.getValue();
    }
}
