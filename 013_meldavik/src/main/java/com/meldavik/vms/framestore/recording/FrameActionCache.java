package com.meldavik.vms.framestore.recording;

import com.google.common.collect.Range;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * FrameActionCache is a time slice cache queried for the {@link FrameAction}
 * that applies at a given time.
 */
public class FrameActionCache {
    class ActionEntry {
        public Range<DateTime> range;
        public FrameAction frameAction;

        ActionEntry(Range<DateTime> range, FrameAction frameAction) {
            this.range = range;
            this.frameAction = frameAction;
        }
    }

    /**
     * Concurrent map, so entries can be added while a lookup iterates and removes.
     */
    Map<Long, ActionEntry> actionIntervals = new ConcurrentHashMap<>();

    /**
     * Returns the highest frame action whose interval contains the given time,
     * or TRASH if none does.
     * <p/>
     * Cleanup will remove the range from the cache when the range has passed
     * the given time.
     */
    public FrameAction getFrameAction(DateTime dateTime, boolean cleanup) {
        FrameAction frameAction = FrameAction.TRASH;

        Iterator<Map.Entry<Long, ActionEntry>> iterator = actionIntervals.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ActionEntry> entry = iterator.next();
            Range<DateTime> range = entry.getValue().range;
            FrameAction entryAction = entry.getValue().frameAction;

            if (range.contains(dateTime)) {
                // Where intervals overlap, the highest action wins, and TRASH is the default when
                // none contains the time.
                if (entryAction.isHigher(frameAction)) {
                    // keep highest frame action
                    frameAction = entryAction;
                }
            } else if (cleanup && range.hasUpperBound() && range.upperEndpoint().isBefore(dateTime)) {
                iterator.remove();
            }
        }

        return frameAction;
    }

    /**
     * Add an interval at which the frame action is relevant
     * to the queried DateTime inputs.
     *
     * @param id id of the interval; an existing interval keeps its start time
     * @param startTime start time of the interval. (inclusive)
     * @param endTime end time of the interval. (inclusive)
     * @param action the frame action type during this interval
     */
    public void addFrameAction(long id, DateTime startTime, Optional<DateTime> endTime, FrameAction action) {
        ActionEntry existing = this.actionIntervals.get(id);

        if (existing != null) {
            // Re-adding an id keeps the first start, so updates only extend or change the end and
            // action.
            startTime = existing.range.lowerEndpoint();
        }

        Range<DateTime> range;

        if (endTime.isPresent()) {
            // An end before the start collapses to the single instant at the start rather than
            // failing Range.closed.
            if (startTime.isAfter(endTime.get())) {
                // Closed Interval.
                range = Range.closed(startTime, startTime);
            } else {
                range = Range.closed(startTime, endTime.get());
            }
        } else {
            // From the startTime to forever...
            range = Range.atLeast(startTime);
        }

        this.actionIntervals.put(id, new ActionEntry(range, action));
    }

    protected int getActionCount() {
        return this.actionIntervals.size();
    }
}
