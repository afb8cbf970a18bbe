/*
 * Loads a data source's clips page by page, ordered by start time in either direction, into the
 * inherited range sets keyed by framerate and event type. hasMoreEvents reports whether the last
 * page was full, and shouldAddMoreEventsNext compares a meta file's end (ascending) or start
 * (descending) with the latest clip end recorded per event type. addMoreEvents reads one page,
 * records its ranges and moves the clipInfoNext cursor past the page's last clip so the next read
 * continues from there.
 */
package com.meldavik.vms.framestore;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.framestore.common.ClipsPaging;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalClipsPaging extends ClipsPaging {
    private static final Logger LOG = LoggerFactory.getLogger(NormalClipsPaging.class);

    /**
     * Paging cursor on clip start time; stays empty until a full page has been read.
     */
    private Optional<DateTime> clipInfoNext = Optional.empty();
    /**
     * Stays true until a page comes back with fewer rows than the limit.
     */
    private boolean hasMoreClipInfo = true;

    //Latest clip end time seen per event type, used to decide whether more clips
    //must be loaded before the next meta file is handled.
    private Map<String, DateTime> latestEvent = new HashMap<>();

    public NormalClipsPaging(final DataSourceInfo theDataSourceInfo, final Optional<DateTime> theStartTime, final Optional<DateTime> theEndTime, final boolean theSortAsc, final DataStore theDataStore) {
        super(theDataSourceInfo, theStartTime, theEndTime, theSortAsc, false, theDataStore);
    }

    @Override
    protected boolean hasMoreEvents() {
        return hasMoreClipInfo;
    }

    @Override
    protected boolean shouldAddMoreEventsNext(final MetaFileInfo mf) {
        // An open-ended meta file in ascending order, or nothing loaded yet, always asks for more
        // clips.
        if ((sortAsc && !mf.getEndTime().isPresent()) || latestEvent.isEmpty()) {
            return true;
        }
        final DateTime bound = sortAsc ? mf.getEndTime().get() : mf.getStartTime();
        for (final DateTime eventTime : latestEvent.values()) {
            // Example, ascending: a meta file ending at 10:05 with latest ends {motion 10:00,
            // timed 10:10} needs more because 10:05 is after 10:00. In descending order more are
            // needed when the meta start is at or before some latest end.
            if (bound.isAfter(eventTime) == sortAsc) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void addMoreEvents() {
        final Collection<ClipInfo> nextPage = getNextClipInfoPage();
        for (final ClipInfo event : nextPage) {
            final String eventType = event.getEventType();
            final Pair<RecordFramerateEnum, String> mapKey = Pair.of(event.getFramerate(), eventType);
            final RangeSet<DateTime> rangeSet = eventRanges.computeIfAbsent(mapKey, key -> TreeRangeSet.create());
            // Skips only open-ended clips that start after now; other open clips end at now. Each
            // put overwrites, so the map holds the end of the last clip read per type, not the
            // largest end.
            if (!(!event.getEndTime().isPresent() && event.getStartTime().isAfter(now))) {
                rangeSet.add(Range.closed(event.getStartTime(), event.getEndTime().orElse(now)));
                latestEvent.put(eventType, event.getEndTime().orElse(now));
            }
        }
        LOG.debug("Event ranges contains {} entries after adding {}", eventRanges.size(), nextPage.size());
    }

    private Collection<ClipInfo> getNextClipInfoPage() {
        final Query<ClipInfo> q = Query.and(ClipInfo.Field.DATA_SOURCE.isEqualTo(dataSourceInfo));
        final Optional<DateTime> st = startTime;
        if (st.isPresent()) {
            // Keeps clips that end at or after the start time, or have no end.
            q.addOperation(Query.or(ClipInfo.Field.END_TIME.greaterThanOrEqual(st.get()), ClipInfo.Field.END_TIME.doesNotExist()));
        }
        if (sortAsc && clipInfoNext.isPresent()) {
            q.addOperation(ClipInfo.Field.START_TIME.greaterThanOrEqual(clipInfoNext.get()));
        }
        // Descending pages take their start-time upper bound from clipInfoNext and endTime through
        // OptionalUtil.or, while ascending pages use endTime alone.
        final Optional<DateTime> et = sortAsc ? endTime : OptionalUtil.or(clipInfoNext, endTime);
        if (et.isPresent()) {
            q.addOperation(ClipInfo.Field.START_TIME.lessThanOrEqual(et.get()));
        }
        if (sortAsc) {
            q.orderAsc(ClipInfo.Field.START_TIME);
        } else {
            q.orderDesc(ClipInfo.Field.START_TIME);
        }
        // For example, an internalPageSize of 50 still reads 100 rows.
        final int limit = Math.max(internalPageSize, 100); //NOTE: Clips use a page size of at least 100.
        q.limit(limit);
        final List<ClipInfo> clipInfos = dataStore.readAll(ClipInfo.class, q);
        // A final page holding exactly the limit counts as full, so one more query runs and
        // returns fewer rows.
        hasMoreClipInfo = clipInfos.size() >= limit;
        if (hasMoreClipInfo) {
            final ClipInfo last = clipInfos.get(clipInfos.size() - 1);
            // The next page starts one millisecond past the last clip's start (ascending) or before
            // its start (descending), so the boundary clip is not read twice.
            clipInfoNext = Optional.of(sortAsc ? last.getStartTime().plus(1) : last.getStartTime().minus(1));
            hasMoreClipInfo = clipInfoNext.isPresent();
        }
        return clipInfos;
    }

    @Override
    public void close() {
        LOG.debug("Expiring clips paging collection");
    }

}
