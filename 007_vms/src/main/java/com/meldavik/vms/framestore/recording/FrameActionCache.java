package com.meldavik.vms.framestore.recording;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * Cache used to store {@linkplain FrameAction}s
 */
public class FrameActionCache {

    class ActionEntry {
        ActionEntry(Range<DateTime> range, FrameAction frameAction) {
            this.range = range;
            this.frameAction = frameAction;
        }

        public Range<DateTime> range;
        public FrameAction frameAction;

    }

    /**
     * Keyed by caller id, so adding an action again with the same id replaces that entry.
     */
    Map<Long, ActionEntry> actionIntervals = new ConcurrentHashMap<>();

    /**
     * Called to retrieve the {@linkplain FrameAction} for a point in time.
     * 
     * @implNote The cache entries are purged as they are used, if {@code cleanup} is true
     * 
     * @param dateTime The DTS that defines the frame to which the {@linkplain FrameAction} should be returned
     * @param cleanup Should expired entries be purged
     * @return The {@linkplain FrameAction} for the provided DTS in this cache. If there is no {@linkplain FrameAction}
     *         defined by the cache, the {@linkplain FrameAction} defaults to TRASH
     */
    public FrameAction getFrameAction(DateTime dateTime, boolean cleanup) {
        // With no matching entry the result is TRASH; overlapping ranges resolve to the
        // highest-ranked action.
        FrameAction frameAction = FrameAction.TRASH;
        Iterator<Map.Entry<Long, ActionEntry>> iterator = actionIntervals.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ActionEntry> entry = iterator.next();
            Range<DateTime> range = entry.getValue().range;
            FrameAction entryAction = entry.getValue().frameAction;

            if (range.contains(dateTime)) {
                if (entryAction.isHigher(frameAction)) {
                    frameAction = entryAction;
                }
            }
            else if (cleanup && range.hasUpperBound() && range.upperEndpoint().isBefore(dateTime)) {
                iterator.remove();
            }
        }

        return frameAction;
    }

    /**
     * Called to add a new {@link FrameAction} to the cache
     * 
     * @param id The id to associate with this {@code FrameAction}/daterange
     * @param startTime The (inclusive) start time for this action
     * @param endTime The (inclusive) end time for this action
     * @param action The {@link FrameAction} for this date range
     */
    public void addFrameAction(long id, DateTime startTime, Optional<DateTime> endTime, FrameAction action) {
        ActionEntry existing = actionIntervals.get(id);
        // Re-adding an id keeps the original start and updates only the end and the action, so a
        // range can only grow or shrink at its upper end.
        if (existing != null) {
            startTime = existing.range.lowerEndpoint();
        }

        Range<DateTime> range;
        if (endTime.isPresent()) {
            // An end time before the start is rejected; an equal start and end gives a range of
            // one instant.
            Preconditions.checkArgument(!startTime.isAfter(endTime.get()));
            range = Range.closed(startTime, endTime.get());
        }
        else {
            range = Range.atLeast(startTime);
        }

        actionIntervals.put(id, new ActionEntry(range, action));
    }

    protected int getActionCount() {
        return actionIntervals.size();
    }

}
