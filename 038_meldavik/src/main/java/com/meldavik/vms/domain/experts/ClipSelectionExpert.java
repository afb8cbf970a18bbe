package com.meldavik.vms.domain.experts;

import com.google.common.collect.Range;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Picks, among recorded clips (segments) that overlap a play position, the one to play from. A clip
 * whose time range covers the whole play range wins over one that does not; among covering clips
 * the quality order decides (the better, or with preferLQ the lesser); among clips that do not
 * cover it, the one that plays longest from the position wins.
 *
 * @param <T> the clip type
 */
public class ClipSelectionExpert<T> {

    /**
     * Without an end time, the play range reaches this far ahead of (or, backwards, behind) the
     * position.
     */
    private static final long PLAYTIME_THRESHOLD_MS = 5000L;

    private final Function<T, DateTime> startTime;
    private final Function<T, DateTime> endTime;
    private final Comparator<T> quality;

    /**
     * @param startTime a clip's start
     * @param endTime a clip's end (for an open clip, now)
     * @param quality compares a candidate with the clip selected so far: positive when the candidate
     *        is the better one
     */
    public ClipSelectionExpert(Function<T, DateTime> startTime, Function<T, DateTime> endTime, Comparator<T> quality) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.quality = quality;
    }

    /**
     * @param clips the clips found at the position, at least one
     * @param time the play position
     * @param endTimeOpt where playing is to stop, if known
     * @param preferLQ whether the lesser quality is wanted among covering clips
     * @param playingForward the play direction
     * @return the clip to play
     */
    public T selectClip(List<T> clips, DateTime time, Optional<DateTime> endTimeOpt, boolean preferLQ,
                        boolean playingForward) {
        if (clips.size() == 1) {
            return clips.get(0);
        }

        DateTime playEndTime = endTimeOpt.orElseGet(() -> playingForward
                ? time.plus(PLAYTIME_THRESHOLD_MS) : time.minus(PLAYTIME_THRESHOLD_MS));
        Range<DateTime> playRange = playEndTime.isAfter(time)
                ? Range.closed(time, playEndTime) : Range.closed(playEndTime, time);

        Iterator<T> it = clips.iterator();
        T selected = it.next();
        long selectedPlayTime = getPlayTime(selected, time, playingForward);
        boolean selectedContainsPlayRange = containsPlayRange(selected, playRange);

        while (it.hasNext()) {
            T clip = it.next();
            long clipPlayTime = getPlayTime(clip, time, playingForward);
            boolean clipContainsPlayRange = containsPlayRange(clip, playRange);

            boolean selectThis = false;
            if (!selectedContainsPlayRange && clipContainsPlayRange) {
                selectThis = true;
            } else if (selectedContainsPlayRange && clipContainsPlayRange) {
                int comparison = quality.compare(clip, selected);
                selectThis = preferLQ ? comparison < 0 : comparison > 0;
            } else if (!selectedContainsPlayRange && !clipContainsPlayRange) {
                selectThis = clipPlayTime > selectedPlayTime;
            }

            if (selectThis) {
                selected = clip;
                selectedPlayTime = clipPlayTime;
                selectedContainsPlayRange = clipContainsPlayRange;
            }
        }
        return selected;
    }

    /**
     * Forward, milliseconds from the position to the clip's end; backward, from the clip's start
     * to the position.
     */
    private long getPlayTime(T clip, DateTime time, boolean playingForward) {
        if (playingForward) {
            return endTime.apply(clip).getMillis() - time.getMillis();
        }
        return time.getMillis() - startTime.apply(clip).getMillis();
    }

    private boolean containsPlayRange(T clip, Range<DateTime> playRange) {
        return Range.closed(startTime.apply(clip), endTime.apply(clip)).encloses(playRange);
    }
}
