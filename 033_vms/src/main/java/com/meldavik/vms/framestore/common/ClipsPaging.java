/*
 * Pages recording clips for one data source by walking its metafiles in start-time order and
 * cutting them against per-event time ranges. getNextPage sets a scaled query size, runs prepare
 * inside a read-only block, flushes clips still being built and then hands out up to the requested
 * number from a sorted set. prepare pulls metafile pages through getNextMfiPage and asks the
 * subclass hooks for more events when a metafile needs them. It then feeds each overlap of the
 * metafile's span with eventRanges into CompositionHelper, which merges nearby overlaps of one
 * segment into a single clip. The metafile cursor, the queue of unread metafiles and the ready set
 * persist across calls, so pages must be read in order from one instance.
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
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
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
     * Largest gap between two overlaps of the same segment and key that still merges them into one
     * clip; see addClipSegment.
     */
    private static final Duration GAP_TIME = Duration.standardSeconds(5);

    private static final Logger LOG = LoggerFactory.getLogger(ClipsPaging.class);
    /**
     * Cap on internalPageSize: a request for 2000 clips scales to 2,000,000 rows and is cut down
     * to this value.
     */
    private static final long MAX_PAGE_SIZE_TO_SCALE = 1_000_000L;

    /**
     * Time ranges keyed by recorded framerate and event type string. prepare intersects each
     * metafile's span with every entry, and nothing in this class adds to the map, so clips appear
     * only for ranges that other code puts here.
     */
    protected final Map<Pair<RecordFramerateEnum, String>, RangeSet<DateTime>> eventRanges = new HashMap<>();
    /**
     * Taken once at construction; prepare uses it as the end of an open non-EDGE segment, so every
     * page uses the same cut-off.
     */
    protected final DateTime now = DateTime.now(DateTimeZone.UTC);
    /**
     * Row limit for each metafile query. getNextPage sets it before prepare runs, and
     * getNextMfiPage compares the result count with it to decide whether more metafiles remain.
     */
    protected int internalPageSize;

    protected final Optional<DateTime> requestStartTime;
    protected final Optional<DateTime> requestEndTime;
    protected final DataStore dataStore;
    protected final DataSourceInfo dataSourceInfo;
    protected final boolean sortAsc;

    // MetaFile state
    private Optional<DateTime> mfiNext = Optional.empty();
    /**
     * Starts true so that the first prepare queries the database. It is cleared when a query
     * returns fewer rows than internalPageSize or, in ascending order, when the last row has no
     * end time.
     */
    private boolean hasMoreMfi = true;

    // finished clips, ordered by the clips comparator

    private TreeSet<RecorderClip> readyClips = new TreeSet<>(new ClipsComparator(false));

    /**
     * Metafiles read but not yet processed; they are kept between pages because one query page
     * usually covers many clip pages.
     */
    private Queue<MetaFileInfo> queuedMfi = new ArrayDeque<>(2000);
    // builds the clips based on the input metafiles and MFI
    private CompositionHelper clipComposer;

    /**
     * Cached answer for hasNextPage; it is true before the first getNextPage.
     */
    private boolean hasNextPage = true;

    // Perf tuning
    private Stopwatch querying = Stopwatch.createUnstarted();

    /**
     * When set, prepare stops before a metafile that would need more events once any clip is
     * ready, and hasNextPage then reports leftover work instead of whether the page filled.
     */
    private boolean breakOnEventBoundary;

    public ClipsPaging(DataSourceInfo dataSourceInfo,
                       Optional<DateTime> startTime,
                       Optional<DateTime> endTime,
                       boolean sortAsc,
                       boolean breakOnEventBoundary,
                       DataStore dataStore,
                       boolean isExport) {
        this.dataSourceInfo = dataSourceInfo;
        this.sortAsc = sortAsc;
        this.breakOnEventBoundary = breakOnEventBoundary;
        this.requestStartTime = startTime;
        this.requestEndTime = endTime;
        this.dataStore = dataStore;
        this.clipComposer = new CompositionHelper();

        // Replaces the initial set so that its comparator follows isExport.
        this.readyClips = new TreeSet<>(new ClipsComparator(isExport));
        LOG.debug("Setting isExport {}", isExport);
    }

    /**
     * Orders ready clips by start time, then (in export mode only) end time, then encoding, record
     * type and framerate. The TreeSet also uses it for equality, so a clip equal to one already
     * present on every compared field is dropped; outside export mode, two clips with the same
     * start are merged this way even when their end times differ.
     */
    private class ClipsComparator implements Comparator<RecorderClip> {
        private boolean isExport = false;
        public ClipsComparator(boolean isExport) {
            this.isExport = isExport;
        }

        @Override
        public int compare(RecorderClip a, RecorderClip b) {
            LOG.debug("Clips comparator a [{}] b [{}]", a, b);
            int result = 0;
            if(isExport) {
                result = ComparisonChain.start()
                        .compare(a.getStartTime(), b.getStartTime())
                        .compare(a.getEndTime(), b.getEndTime())
                        .compare(a.getDataEncoding(), b.getDataEncoding())
                        .compare(a.getRecordType(), b.getRecordType())
                        .compare(a.getRecordedFramerate(), b.getRecordedFramerate())
                        .result();
            }
            else {
                result = ComparisonChain.start()
                        .compare(a.getStartTime(), b.getStartTime())
                        .compare(a.getDataEncoding(), b.getDataEncoding())
                        .compare(a.getRecordType(), b.getRecordType())
                        .compare(a.getRecordedFramerate(), b.getRecordedFramerate())
                        .result();
            }
            LOG.debug("COMPARISON result {}", result);
            return result;

        }
    }

    /**
     * Mutable clip grown by addClipSegment: its start and end move as overlaps merge, and they are
     * copied into the builder only when the clip is finished.
     */
    private static class ClipInProgress {
        RecorderClip.Builder builder;
        Long segmentId;
        DateTime startTime;
        DateTime endTime;
    }

    private class CompositionHelper {
        /**
         * One open clip per media source, framerate and event type; a new overlap for the same key
         * either extends that clip or finishes it.
         */
        private final Map<Triple<MediaSourceEnum, RecordFramerateEnum, String>, ClipInProgress> clipBuilders;

        public CompositionHelper() {
            clipBuilders = new HashMap<>();
        }

        /**
         * Merges an overlap of one metafile with an event range into the open clip for its key, or
         * finishes that clip and opens a new one. The segment id must be present, because it is
         * read with get.
         */
        public void addClipSegment(Pair<RecordFramerateEnum, String> framerateAndEvent, MetaFileInfo metaFileInfo,
                                   DateTime currentClipInfoStartTime,
                                   DateTime currentClipInfoEndTime) {

            LOG.debug("Entering addClipSegment()");
            SegmentInfo segment = metaFileInfo.getSegment();
            LOG.debug("Segment info from metafile {} [{}] [{}]", segment.getSegmentId(), segment.getStartTime(), segment.getEndTime());

            Triple<MediaSourceEnum, RecordFramerateEnum, String> realKey = Triple.of(segment.getMediaSource(),
                    framerateAndEvent.getLeft(), framerateAndEvent.getRight());

            LOG.debug("realKey {}", realKey);

            if (clipBuilders.containsKey(realKey)) {
                LOG.debug("clipbuilders contains realKey");
                ClipInProgress soFar = clipBuilders.get(realKey);

                // same segment and within GAP_TIME of the clip so far: extend it instead of starting a new one
                if (soFar.segmentId.equals(segment.getSegmentId().get())) {
                    LOG.debug("clipInfoStartTime [{}] clipInfoEndTime [{}] soFar.StartTime [{}] soFar.EndTime [{}]",
                            currentClipInfoStartTime, currentClipInfoEndTime, soFar.startTime, soFar.endTime);
                    // Ascending example: the open clip ends at 10:00:00. An overlap starting at
                    // 10:00:04 gives 09:59:59, which is before that end, so the end is extended.
                    // One starting at 10:00:05 gives 10:00:00, which is not before it, so a new
                    // clip starts. Descending order mirrors this on start times.
                    if (sortAsc && currentClipInfoStartTime.minus(GAP_TIME).isBefore(soFar.endTime)) {
                        LOG.debug("Early return soFar.endTime [{}] [{}]", soFar.endTime, currentClipInfoEndTime);
                        soFar.endTime = Comparables.greaterOf(soFar.endTime, currentClipInfoEndTime);
                        return;
                    } else if (!sortAsc && currentClipInfoEndTime.plus(GAP_TIME).isAfter(soFar.startTime)) {
                        LOG.debug("Early return soFar.startTime [{}] [{}]", soFar.startTime, currentClipInfoStartTime);
                        soFar.startTime = Comparables.lesserOf(soFar.startTime, currentClipInfoStartTime);
                        return;
                    }
                }

                // current clip will be replaced; push to final ready list
                LOG.debug("Adding WIP clip");
                LOG.debug("Adding to readyClips1 [{}] [{}]", soFar.startTime, soFar.endTime);
                // Reached when the segment changed or the gap was too large; the old clip is
                // built, and the new overlap takes its place under the same key.
                readyClips.add(soFar.builder.startTime(soFar.startTime).endTime(soFar.endTime).build());
            } else {
                LOG.debug("Clipbuilders does not contain realKey");
            }

            ClipInProgress wip = new ClipInProgress();
            wip.builder = RecorderClip.builder()
                    .recordType(eventTypeFromString(framerateAndEvent.getRight()))
                    .recordedFramerate(framerateAndEvent.getLeft())
                    .mimeType(segment.getCodecType())
                    .dataEncoding(segment.getMediaSource())
                    .xDimension(segment.getXDimension().orElse(null))
                    .yDimension(segment.getYDimension().orElse(null))
                    .mediaFramerate(segment.getFramerate().orElse(null));

            wip.segmentId = segment.getSegmentId().get();
            wip.startTime = currentClipInfoStartTime;
            wip.endTime = currentClipInfoEndTime;
            LOG.debug("Setting for segment {} -- start [{}] end [{}] using wip for clipBuilders", wip.segmentId, wip.startTime, wip.endTime);
            clipBuilders.put(realKey, wip);
            LOG.debug("Leaving addClipSegment()");
        }

        /**
         * Builds every open clip into readyClips and clears them, so a clip still growing at the
         * end of a page is cut there, and a later overlap starts a new clip.
         */
        public void finishPage() {
            LOG.debug("Finishing page");
            clipBuilders.values().stream().forEach(
                    clipInProgress -> {
                        LOG.debug("Adding to readyClips2 [{}] [{}]", clipInProgress.startTime, clipInProgress.endTime);

                        RecorderClip tempRecorderClip = clipInProgress.builder
                                .startTime(clipInProgress.startTime)
                                .endTime(clipInProgress.endTime)
                                .build();

                        readyClips.add(tempRecorderClip);
                        LOG.debug("Ready clips size {}", readyClips.size());
                    }
            );
            clipBuilders.clear();
        }
    }

    /**
     * Tries the record type name first, then the situation type, and falls back to EVENT when
     * neither matches.
     */
    private RecordType eventTypeFromString(String eventType) {

        return RecordType.fromString(eventType)
                .or(() -> RecordType.fromSituationType(eventType))
                .orElse(RecordType.EVENT);
    }


    @Override
    public List<RecorderClip> getNextPage(int size) {
        Stopwatch sw = Stopwatch.createStarted();
        querying.reset();
        // try to load more documents to fill the target page just requested
        // make a request internally for more than requested since events may be split between metafiles
        long scaledSize = size * 1000L;
        // Example: a size of 50 lets each metafile query return up to 50,000 rows. The
        // multiplication is done in long so the product cannot overflow int before the cap is
        // applied.
        internalPageSize = (int) Math.min(MAX_PAGE_SIZE_TO_SCALE, scaledSize);
        // The read-only block covers only the database reads done in prepare; it is closed before
        // finishPage runs.
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            LOG.debug("About to enter prepare()");
            prepare(size);
        }
        LOG.debug("Finishing clip composer");
        // Must run after prepare so that clips still open at the end of this pass are in
        // readyClips before the page is taken.
        clipComposer.finishPage();

        ImmutableList.Builder<RecorderClip> returnList = ImmutableList.builder();
        int i;
        for (i = 0; i < size && !readyClips.isEmpty(); i++) {
            // Ascending order takes the earliest clips and descending order the latest; clips left
            // over stay for the next call.
            returnList.add(sortAsc ? readyClips.pollFirst() : readyClips.pollLast());
        }
        if(breakOnEventBoundary) {
            LOG.debug("breakOnEventBoundary: Has next page? ready {} mfi next page {} queued mfi {}",
                    readyClips.size(), hasMoreMfi, queuedMfi.size());
            // True while any ready clip, queued metafile or further database page remains.
            hasNextPage = !readyClips.isEmpty() || hasMoreMfi || !queuedMfi.isEmpty();
        }
        else {
            LOG.debug("Has next page? {} >= {}", i, size);
            // A full page counts as possibly having more, so when the last clips exactly fill it,
            // the next call can return an empty list.
            hasNextPage = i >= size;
        }
        LOG.debug("Took {} on db query, {} total - {}", querying, sw, hasNextPage ? "in progress" : "complete");
        List<RecorderClip> clips = returnList.build();
        LOG.debug("Found recorder clips {}", clips.size());
        if(LOG.isDebugEnabled()) {
            clips.stream().forEach(c -> LOG.debug("Recorder clips [{}] [{}]", c.getStartTime(), c.getEndTime()));
        }
        return clips;
    }

    /**
     * Fills readyClips until it holds size clips or the metafiles run out. Each pass takes one
     * queued metafile and refills the queue from the database when it is empty. Clips still open
     * in clipComposer do not count toward size.
     */
    private void prepare(int size) {
        LOG.debug("Entering prepare()");
        while (readyClips.size() < size && (!queuedMfi.isEmpty() || hasMoreMfi)) {
            LOG.debug("readyClips {} size {} queuedMfi {} hasMoreMfi {}", readyClips.size(), size, queuedMfi.size(), hasMoreMfi);
            if (queuedMfi.isEmpty()) {
                LOG.debug("Adding meta files");
                queuedMfi.addAll(getNextMfiPage());
            }
            LOG.debug("queuedMfi that was obtained {}", queuedMfi.size());
            if (queuedMfi.isEmpty()) {
                LOG.debug("No meta files remaining");
                return;
            }
            LOG.debug("breakingOnEventBoundary {} {}", breakOnEventBoundary, readyClips.size());
            // Stops once some clips are ready and the next metafile would need more events; that
            // metafile stays queued for the next page.
            if(breakOnEventBoundary && !readyClips.isEmpty() && shouldAddMoreEventsNext(queuedMfi.peek())) {
                LOG.debug("Breaking on event boundary");
                return;
            }

            MetaFileInfo metaFile = queuedMfi.poll();
            LOG.debug("Obtained metaFile from polling {} [{}] [{}]",
                    metaFile.getMetaFileId(), metaFile.getStartTime(), metaFile.getEndTime());
            // Lets the subclass load events until it reports enough for this metafile or has none
            // left.
            while (hasMoreEvents() && shouldAddMoreEventsNext(metaFile)) {
                LOG.debug("Adding more Clips/events");
                addMoreClips();
            }
            MediaSourceEnum mediaSource = metaFile.getSegment().getMediaSource();
            DateTime endTimeIfMetafileIsOpen;
            // An open EDGE metafile is assumed to end one millisecond after its start; other
            // sources use the segment's end time, or now when the segment has none.
            if(mediaSource == MediaSourceEnum.EDGE) {
                // an open edge metafile is treated as ending just after its start
                endTimeIfMetafileIsOpen = metaFile.getStartTime().plus(1L);
            }
            else {
                endTimeIfMetafileIsOpen = metaFile.getSegment().getEndTime().orElse(now);
            }
            LOG.debug("endTimeIfMetafileIsOpen {}", endTimeIfMetafileIsOpen);
            // Range.closed below throws when its lower bound is above its upper bound, so an open
            // metafile that starts after its assumed end is skipped here.
            if (!metaFile.getEndTime().isPresent()
                    && metaFile.getStartTime().isAfter(endTimeIfMetafileIsOpen)) {
                LOG.debug("Skipping open metafile with future start time");
                continue;
            }
            Range<DateTime> fileRange =
                    Range.closed(metaFile.getStartTime(), metaFile.getEndTime().orElse(endTimeIfMetafileIsOpen));
            LOG.debug("fileRange {}", fileRange);
            LOG.debug("eventRanges {}", eventRanges.size());
            for (Map.Entry<Pair<RecordFramerateEnum, String>, RangeSet<DateTime>> entry : eventRanges.entrySet()) {
                LOG.debug("event range {} {}", entry.getKey(), entry.getValue());
                // Only the parts of each event's ranges that lie inside the metafile become clip
                // pieces. They are walked in the page's sort order so that addClipSegment sees
                // neighbouring pieces in sequence.
                RangeSet<DateTime> clipRangeSet = entry.getValue().subRangeSet(fileRange);
                Set<Range<DateTime>> orderedRanges =
                        sortAsc ? clipRangeSet.asRanges() : clipRangeSet.asDescendingSetOfRanges();
                LOG.debug("Intersection between {} events and metafile {}", entry.getKey(), orderedRanges);

                for (Range<DateTime> clipRange : orderedRanges) {
                    LOG.debug("Adding value to clipComposer {} [{} {} {}] [{}]",
                            entry.getKey(), metaFile.getMetaFileId(), metaFile.getStartTime(), metaFile.getEndTime(), clipRange);
                    clipComposer.addClipSegment(entry.getKey(), metaFile, clipRange.lowerEndpoint(), clipRange.upperEndpoint());
                }
            }
        }
        LOG.debug("Leaving prepare()");
    }

    protected abstract boolean hasMoreEvents();

    protected abstract boolean shouldAddMoreEventsNext(MetaFileInfo mfe);

    protected abstract void addMoreClips();

    /**
     * Reads the next page of metafiles for track 1 of this data source, ordered by start time, and
     * advances the cursor for the following query.
     */
    private Collection<MetaFileInfo> getNextMfiPage() {
        LOG.debug("Entering getNextMfiPage()");
        Query<SegmentInfo> joinQ = Query.and(
                SegmentInfo.Field.DATA_SOURCE.isEqualTo(dataSourceInfo),
                SegmentInfo.Field.TRACK.isEqualTo(1));

        Query<MetaFileInfo> q = Query.and(MetaFileInfo.Field.SEGMENT.join(joinQ));

        // MetafileInfo.endTime does not exist if the recording is open,
        // so metafiles without an end time are included by the start time filter
        Optional<DateTime> reqStart = requestStartTime;
        Optional<DateTime> reqEnd = requestEndTime;
        if (sortAsc) {
            // once an mfi next has been computed it supersedes the requested start (ascending) or end (descending)
            LOG.debug("mfiNext [{}] requestStartTime [{}]", mfiNext, requestStartTime);
            reqStart = OptionalUtil.or(mfiNext, requestStartTime);
        } else {
            LOG.debug("mfiNext [{}] requestEndTime [{}]", mfiNext, requestEndTime);
            reqEnd = OptionalUtil.or(mfiNext, requestEndTime);
        }

        if (reqStart.isPresent()) {
            LOG.debug("Adding op for start time");
            q.addOperation(Query.or(
                    MetaFileInfo.Field.END_TIME.greaterThanOrEqual(reqStart.get()),
                    MetaFileInfo.Field.END_TIME.doesNotExist()));
        }
        if (reqEnd.isPresent()) {
            LOG.debug("Adding op for end time");
            q.addOperation(MetaFileInfo.Field.START_TIME.lessThanOrEqual(reqEnd.get()));
        }

        if (sortAsc) {
            q.orderAsc(MetaFileInfo.Field.START_TIME);
        } else {
            q.orderDesc(MetaFileInfo.Field.START_TIME);
        }
        q.limit(internalPageSize);

        querying.start();
        List<MetaFileInfo> mfi = dataStore.readAll(MetaFileInfo.class, q);
        querying.stop();
        // Fewer rows than the limit means the query has reached the end of the matching metafiles.
        hasMoreMfi = mfi.size() >= internalPageSize;
        if(LOG.isDebugEnabled()) {
            mfi.stream().forEach(m -> LOG.debug("Obtained mfi [{}] [{}] [{}]",
                    m.getMetaFileId(), m.getStartTime(), m.getEndTime()));
        }

        LOG.debug("has more mfi? {}", hasMoreMfi);

        if (hasMoreMfi) {
            LOG.debug("has more mfi");
            MetaFileInfo last = mfi.get(mfi.size() - 1);
            LOG.debug("setting mfiNext {} {} [{}] [{}]", mfiNext, last.getMetaFileId(), last.getStartTime(), last.getEndTime());
            if (sortAsc) {
                // The next ascending query starts one millisecond after the last row's end. If
                // that row is still open, there is no such time, and paging stops.
                mfiNext = last.getEndTime().map(e -> e.plus(1L));
                hasMoreMfi = mfiNext.isPresent();
            } else {
                // The next descending query ends one millisecond before the last row's start, so
                // the start-time filter excludes that row.
                mfiNext = Optional.of(last.getStartTime().minus(1L));
            }
        }
        LOG.debug("Returning mfi {}", mfi.size());
        LOG.debug("Leaving getNextMfiPage()");
        return mfi;
    }

    @Override
    public boolean hasNextPage() {
        LOG.debug("hasNextPage? {}", hasNextPage);
        return hasNextPage;
    }

    @Override
    public void close() {
        LOG.debug("Expiring clips paging collection");
    }
}
