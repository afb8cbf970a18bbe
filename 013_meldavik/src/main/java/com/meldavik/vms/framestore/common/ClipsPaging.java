/*
 * Turns the recorded metafiles of one data source into pages of RecorderClip values by
 * intersecting each file's time span with per-key event ranges that subclasses supply. getNextPage
 * sets the query limit, runs prepare inside a read-only block, flushes clips still being built,
 * then takes up to size clips from the sorted readyClips set. prepare drains a metafile queue that
 * getNextMfiPage refills from where the last query ended, and calls the three abstract hooks to
 * grow eventRanges before each file. CompositionHelper joins nearby pieces of one segment and key
 * into one clip. All paging state lives on the instance, so pages must be read in order from one
 * object.
 */
package com.meldavik.vms.framestore.common;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClipsPaging implements PagingCollection<RecorderClip> {

    /**
     * A clip still growing: the builder holds its fixed attributes, the two times widen as merged
     * pieces arrive, and segmentId keeps merging within one segment.
     */
    private static class ClipInProgress {
        RecorderClip.Builder builder;
        Long segmentId;
        DateTime startTime;
        DateTime endTime;
    }

    private class CompositionHelper {
        /**
         * At most one open clip per media source, framerate and event-type string; a new piece for
         * the same key either extends that clip or closes it into readyClips.
         */
        private final Map<Triple<MediaSourceEnum, RecordFramerateEnum, String>, ClipInProgress> clipBuilders = new HashMap<>();

        /**
         * Pieces from the same segment merge when they fall within GAP_TIME of the open edge in
         * the paging direction. Ascending example: open clip 10:00:00 to 10:00:20 and a piece
         * starting 10:00:24 gives 10:00:19, which is before 10:00:20, so the end becomes the later
         * of the two ends. A piece starting 10:00:26 gives 10:00:21, which is not before it, so
         * the open clip is built and a new one starts. A different segment id always closes the
         * open clip.
         */
        public void addClipSegment(Pair<RecordFramerateEnum, String> key, MetaFileInfo file,
                                   DateTime startTime, DateTime endTime) {
            SegmentInfo segment = file.getSegment();
            Triple<MediaSourceEnum, RecordFramerateEnum, String> realKey = Triple.of(segment.getMediaSource(), key.getLeft(), key.getRight());
            if (clipBuilders.containsKey(realKey)) {
                ClipInProgress soFar = clipBuilders.get(realKey);
                // Requires the segment id to be present; get() throws on an empty Optional.
                if (soFar.segmentId.equals(segment.getSegmentId().get())) {
                    if (sortAsc && startTime.minus(GAP_TIME).isBefore(soFar.endTime)) {
                        soFar.endTime = Comparables.greaterOf(soFar.endTime, endTime);
                        return;
                    } else if (!sortAsc && endTime.plus(GAP_TIME).isAfter(soFar.startTime)) {
                        soFar.startTime = Comparables.lesserOf(soFar.startTime, startTime);
                        return;
                    }
                }
                readyClips.add(soFar.builder
                        .startTime(soFar.startTime)
                        .endTime(soFar.endTime)
                        .build());
            }
            ClipInProgress wip = new ClipInProgress();
            wip.builder = RecorderClip.builder()
                    .recordType(eventTypeFromString(key.getRight()))
                    .recordedFramerate(key.getLeft())
                    .mimeType(segment.getCodecType())
                    .dataEncoding(segment.getMediaSource())
                    .xDimension(segment.getXDimension().orElse(null))
                    .yDimension(segment.getYDimension().orElse(null))
                    .mediaFramerate(segment.getFramerate().orElse(null));
            wip.segmentId = segment.getSegmentId().get();
            wip.startTime = startTime;
            wip.endTime = endTime;
            clipBuilders.put(realKey, wip);
        }

        /**
         * Emptying the map means no clip carries over to the next page; a later piece with the
         * same key starts a new clip.
         */
        public void finishPage() {
            clipBuilders.values().stream()
                    .forEach(soFar -> readyClips.add(soFar.builder
                            .startTime(soFar.startTime)
                            .endTime(soFar.endTime)
                            .build()));
            clipBuilders.clear();
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(ClipsPaging.class);
    private static final Duration GAP_TIME = Duration.standardSeconds(5);
    /**
     * Caps the requested page size before it is multiplied by ten into the metafile query limit.
     */
    private static final int MAX_PAGE_SIZE_TO_SCALE = 100_000;

    /**
     * Filled by subclasses through addMoreEvents; every metafile is intersected with each entry
     * here.
     */
    protected final Map<Pair<RecordFramerateEnum, String>, RangeSet<DateTime>> eventRanges = new HashMap<>();

    /**
     * Fixed at construction; serves as the end of an open metafile whose segment has no end time.
     */
    protected final DateTime now = DateTime.now(DateTimeZone.UTC);
    protected int internalPageSize;
    protected final Optional<DateTime> startTime;
    protected final Optional<DateTime> endTime;
    protected final DataStore dataStore;
    protected final DataSourceInfo dataSourceInfo;
    protected final boolean sortAsc;

    /**
     * Where the next metafile query resumes: a lower bound when ascending, an upper bound when
     * descending.
     */
    private Optional<DateTime> mfiNext = Optional.empty();
    private boolean hasMoreMfi = true;
    /**
     * A TreeSet keeps only one of two clips that compare equal, that is clips with the same start,
     * encoding, record type and framerate.
     */
    private TreeSet<RecorderClip> readyClips = new TreeSet<>(ClipsPaging::clipsComparator);
    private Queue<MetaFileInfo> queuedMfi = new ArrayDeque<>(2000);
    private CompositionHelper clipComposer;
    private boolean hasNextPage = true;
    private Stopwatch querying = Stopwatch.createUnstarted();
    private boolean breakOnEventBoundary;

    public ClipsPaging(DataSourceInfo dataSourceInfo, Optional<DateTime> startTime,
                       Optional<DateTime> endTime, boolean sortAsc, boolean breakOnEventBoundary,
                       DataStore dataStore) {
        this.dataSourceInfo = dataSourceInfo;
        this.sortAsc = sortAsc;
        this.breakOnEventBoundary = breakOnEventBoundary;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dataStore = dataStore;
        this.clipComposer = new CompositionHelper();
    }

    /**
     * End time is not part of the order, so two clips that differ only in end time count as the
     * same.
     */
    private static int clipsComparator(RecorderClip a, RecorderClip b) {
        return ComparisonChain.start()
                .compare(a.getStartTime(), b.getStartTime())
                .compare(a.getDataEncoding(), b.getDataEncoding())
                .compare(a.getRecordType(), b.getRecordType())
                .compare(a.getRecordedFramerate(), b.getRecordedFramerate())
                .result();
    }

    /**
     * Order of the tests matters: "analytic/motion" and "analytic/no_motion" must be caught before
     * the wider "analytic/" prefix. For example "analytic/line" gives ANALYTIC, "system/alarm_1"
     * gives ALARM, and any unmatched string gives EVENT.
     */
    private RecordType eventTypeFromString(String eventType) {
        if (eventType.equals("manual")) {
            return RecordType.MANUAL;
        }
        if (eventType.equals("timed")) {
            return RecordType.TIMED;
        }
        if (eventType.matches("analytic/(motion|no_motion)")) {
            return RecordType.MOTION;
        }
        if (eventType.startsWith("analytic/")) {
            return RecordType.ANALYTIC;
        }
        if (eventType.startsWith("system/alarm_")) {
            return RecordType.ALARM;
        }
        return RecordType.EVENT;
    }

    @Override
    public List<RecorderClip> getNextPage(int size) {
        Stopwatch sw = Stopwatch.createStarted();
        // Query time is measured per page. The metafile limit becomes ten times the size capped at
        // 100000, so size 50 allows 500 metafiles and size 200000 allows 1000000.
        querying.reset();
        //toplevel limit to prevent queries too large to scale
        internalPageSize = Math.min(MAX_PAGE_SIZE_TO_SCALE, size) * 10;

        try (Resource block = dataStore.beginReadOnlyBlock()) {
            prepare(size);
        }
        // Runs after prepare so that clips still open are returned on this page.
        clipComposer.finishPage();

        ImmutableList.Builder<RecorderClip> returnList = ImmutableList.builder();
        int i;
        // Ascending takes the earliest clips and descending the latest; any extra clips stay in
        // readyClips for the next page.
        for (i = 0; i < size && !readyClips.isEmpty(); i++) {
            returnList.add(
                    sortAsc ? readyClips.pollFirst() : readyClips.pollLast());
        }

        if (breakOnEventBoundary) {
            LOG.trace("Has next page? ready({}) mfi next page({}) queued mfi({})",
                    readyClips.size(), hasMoreMfi, queuedMfi.size());
            // Pages cut at an event boundary may be short, so more pages exist while clips, queued
            // metafiles or unread query results remain.
            hasNextPage = !readyClips.isEmpty() || hasMoreMfi || !queuedMfi.isEmpty();
        }
        else {
            LOG.trace("Has next page? {} >= {}", i, size);
            // Here only a full page signals more; a page with fewer than size clips ends paging.
            hasNextPage = (i >= size);
        }
        LOG.debug("Took {} on db query, {} total - {}", querying, sw,
                hasNextPage ? "in progress" : "complete");
        return returnList.build();
    }

    private void prepare(int size) {
        // Stops once size clips are ready or both the queue and the database are exhausted.
        while (readyClips.size() < size && (!queuedMfi.isEmpty() || hasMoreMfi )) {
            if (queuedMfi.isEmpty()) {
                LOG.trace("Adding meta files");
                queuedMfi.addAll(getNextMfiPage());
            }
            if (queuedMfi.isEmpty()) {
                LOG.debug("No meta files remaining");
                return;
            }
            // Once some clips are ready, stops before a file that would need more events, so the
            // page ends on an event boundary.
            if (breakOnEventBoundary && !readyClips.isEmpty()
                    && shouldAddMoreEventsNext(queuedMfi.peek())) {
                LOG.debug("Breaking on event boundary");
                return;
            }
            MetaFileInfo metaFile = queuedMfi.poll();
            // Lets the subclass extend eventRanges until they cover this metafile.
            while (hasMoreEvents() && shouldAddMoreEventsNext(metaFile)) {
                LOG.trace("Adding more events");
                addMoreEvents();
            }
            // skip open metafiles that have a start time in the future
            MediaSourceEnum mediaSource = metaFile.getSegment().getMediaSource();
            // An open EDGE file is treated as ending 1 ms after its start; other open files use
            // the segment end or now. An open file starting after that end is skipped.
            DateTime endTimeIfMetafileIsOpen = (mediaSource == MediaSourceEnum.EDGE)
                    ? metaFile.getStartTime().plus(1)
                    : metaFile.getSegment().getEndTime().orElse(now);
            if (!metaFile.getEndTime().isPresent()
                    && metaFile.getStartTime().isAfter(endTimeIfMetafileIsOpen)) {
                LOG.debug("Skipping open metafile with future start time");
                continue;
            }
            // subRangeSet trims each event range to this closed span, so every clip piece lies
            // within the file.
            Range<DateTime> fileRange = Range.closed(metaFile.getStartTime(),
                    metaFile.getEndTime().orElse(endTimeIfMetafileIsOpen));

            for (Map.Entry<Pair<RecordFramerateEnum, String>, RangeSet<DateTime>> entry : eventRanges
                    .entrySet()) {
                RangeSet<DateTime> clipRangeSet = entry.getValue()
                        .subRangeSet(fileRange);

                // Pieces are fed in paging order, which the one-sided merge test in addClipSegment
                // relies on.
                Set<Range<DateTime>> orderedRanges = sortAsc ? clipRangeSet.asRanges()
                        : clipRangeSet.asDescendingSetOfRanges();

                LOG.trace("Intersection between {} events and metafile {}",
                        entry.getKey(), orderedRanges);
                for (Range<DateTime> clipRange : orderedRanges) {
                    clipComposer.addClipSegment(entry.getKey(), metaFile,
                            clipRange.lowerEndpoint(),
                            clipRange.upperEndpoint());
                }
            }
        }
    }

    // hook for implementations to indicate more clips/events exist
    protected abstract boolean hasMoreEvents();

    // hook telling whether more events should be added before the given metafile is processed;
    // also used to decide when the paging breaks on an event boundary
    protected abstract boolean shouldAddMoreEventsNext(MetaFileInfo nextMetafile);

    // hook for adding more events/clips dynamically
    protected abstract void addMoreEvents();

    private Collection<MetaFileInfo> getNextMfiPage() {
        // Only track 1 segments of this data source are read.
        Query<SegmentInfo> joinQ = Query.and(
                SegmentInfo.Field.DATA_SOURCE.isEqualTo(dataSourceInfo),
                SegmentInfo.Field.TRACK.isEqualTo(1));

        Query<MetaFileInfo> q = Query.and(MetaFileInfo.Field.SEGMENT.join(joinQ));

        // continue from where the previous metafile page ended
        Optional<DateTime> st = startTime;
        Optional<DateTime> et = endTime;
        if (sortAsc) {
            st = OptionalUtil.or(mfiNext, startTime);
        }
        else {
            et = OptionalUtil.or(mfiNext, endTime);
        }

        // Files with no end time still match, so open recordings are included.
        if (st.isPresent()) {
            q.addOperation(Query.or(
                    MetaFileInfo.Field.END_TIME.greaterThanOrEqual(st.get()),
                    MetaFileInfo.Field.END_TIME.doesNotExist()));
        }
        if (et.isPresent()) {
            q.addOperation(MetaFileInfo.Field.START_TIME.lessThanOrEqual(et.get()));
        }

        if (sortAsc) {
            q.orderAsc(MetaFileInfo.Field.START_TIME);
        }
        else {
            q.orderDesc(MetaFileInfo.Field.START_TIME);
        }
        q.limit(internalPageSize);

        querying.start();
        List<MetaFileInfo> mfi = dataStore.readAll(MetaFileInfo.class, q);
        querying.stop();

        // A full result suggests more rows. Ascending resumes 1 ms after the last file's end, and
        // stops if that file is open; descending resumes 1 ms before the last file's start.
        // Example: limit 500, 500 rows, last end 12:00:00.000, so the next query needs END_TIME at
        // or after 12:00:00.001.
        hasMoreMfi = mfi.size() >= internalPageSize;
        if (hasMoreMfi) {
            MetaFileInfo last = mfi.get(mfi.size() - 1);
            if (sortAsc) {
                mfiNext = last.getEndTime().map(end -> end.plus(1));
                hasMoreMfi = mfiNext.isPresent();
            } else {
                mfiNext = Optional.of(last.getStartTime().minus(1));
            }
        }

        return mfi;
    }
    
    @Override
    public boolean hasNextPage() {
        return hasNextPage;
    }

    /**
     * Releases nothing; it only logs.
     */
    @Override
    public void close() {
        LOG.debug("Expiring clips paging collection");
    }
}
