/*
 * Pages through the analytics files recorded for one data source and turns the motion they contain
 * into time ranges for a pixel search. Each addMoreClips call searches at most one file. When the
 * queue of file records is empty, it first reads a page of up to 20 records from the data store,
 * ordered by start time in the sortAsc direction. The next record then goes to AnalyticsSearch,
 * which adds the ranges it finds to motionEvents, the same RangeSet registered in the inherited
 * eventRanges map. The cursor nextSearchStart carries the paging position from one read to the
 * next.
 */
package com.meldavik.vms.analytics;

import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.framestore.common.ClipsPaging;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AnalyticsFileInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;
import java.util.Queue;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsClipsPaging extends ClipsPaging {

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsClipsPaging.class);

    private Optional<DateTime> nextSearchStart = Optional.empty();
    /**
     * Starts true so the first hasMoreEvents check reports work before any page has been read;
     * after that it stays true only while the last page came back full.
     */
    private boolean hasMoreAnalyticsFileInfo = true;
    private RangeSet<DateTime> motionEvents = TreeRangeSet.create();

    private AnalyticsSearch searcher;

    private Queue<AnalyticsFileInfo> afiQ = new ArrayDeque<>(10);

    public AnalyticsClipsPaging(DataSourceInfo dataSourceInfo,
                                NewPixelSearch newSearch,
                                DataStore dataStore) {
        super(dataSourceInfo, Optional.of(newSearch.getSearchStartTime()), Optional.of(newSearch.getSearchEndTime()), true, true, dataStore, false);

        // The same motionEvents object is stored here under the normal-framerate motion key and
        // passed to the searcher below, so ranges the searcher adds appear in eventRanges
        // directly.
        eventRanges.put(Pair.of(RecordFramerateEnum.NORMAL, "analytic/motion"), motionEvents);

        searcher = new AnalyticsSearch(newSearch, motionEvents);
    }

    @Override
    protected boolean hasMoreEvents() {
        return !afiQ.isEmpty() || hasMoreAnalyticsFileInfo;
    }

    @Override
    protected boolean shouldAddMoreEventsNext(MetaFileInfo metaFile) {
        // Until some motion range has been found there is nothing to compare against, so more
        // events are always requested.
        if (motionEvents.isEmpty()) {
            return true;
        }

        // Ascending, more events are wanted while the latest motion found ends before the meta
        // file ends, or when the meta file has no end time yet; descending mirrors this with the
        // earliest motion and the file's start.
        if (sortAsc) {
            if (!metaFile.getEndTime().isPresent()) {
                return true;
            }
            return motionEvents.span().upperEndpoint().isBefore(metaFile.getEndTime().get());
        } else {
            return motionEvents.span().lowerEndpoint().isAfter(metaFile.getStartTime());
        }
    }

    @Override
    protected void addMoreClips() {
        if (afiQ.isEmpty()) {
            getNextAnalyticsFileInfoPage();
        }

        if (!afiQ.isEmpty()) {
            AnalyticsFileInfo analyticsFile = afiQ.poll();

            // Only one file is searched per call, and any remaining queued records wait for later
            // calls.
            searcher.searchFile(analyticsFile.getPath(), analyticsFile.getVolume());

            LOG.debug("Motion ranges contains {} entries after adding {}", motionEvents.asRanges().size(), 1);
        }
    }

    private void getNextAnalyticsFileInfoPage() {
        Query<AnalyticsFileInfo> q = Query.and(AnalyticsFileInfo.Field.DATA_SOURCE.isEqualTo(dataSourceInfo));
        Optional<DateTime> st = requestStartTime;
        Optional<DateTime> et = requestEndTime;
        if (sortAsc) {
            // The cursor replaces only the bound in the paging direction: the start bound when
            // ascending, the end bound when descending; the other bound stays the request's.
            st = OptionalUtil.or(nextSearchStart, requestStartTime);
        } else {
            et = OptionalUtil.or(nextSearchStart, requestEndTime);
        }

        if (st.isPresent()) {
            // A file overlaps the window if it ends at or after st, or has no end time recorded,
            // and starts at or before et.
            q.addOperation(Query.or(AnalyticsFileInfo.Field.END_TIME.greaterThanOrEqual(st.get()),
                    AnalyticsFileInfo.Field.END_TIME.doesNotExist()));
        }

        if (et.isPresent()) {
            q.addOperation(AnalyticsFileInfo.Field.START_TIME.lessThanOrEqual(et.get()));
        }

        if (sortAsc) {
            q.orderAsc(AnalyticsFileInfo.Field.START_TIME);
        } else {
            q.orderDesc(AnalyticsFileInfo.Field.START_TIME);
        }

        // Don't read more than max pages at a time since paging implementation may know desired
        // size is small.  Only limit to max if necessary
        int limit = Math.min(internalPageSize, 20);
        // Example: internalPageSize 50 gives limit 20, and internalPageSize 8 gives limit 8.
        q.limit(limit);

        List<AnalyticsFileInfo> clipInfos = dataStore.readAll(AnalyticsFileInfo.class, q);

        // A full page means more records may follow; a shorter page, including an empty one, ends
        // paging.
        hasMoreAnalyticsFileInfo = clipInfos.size() >= limit;
        if (hasMoreAnalyticsFileInfo) {
            AnalyticsFileInfo last = clipInfos.get(clipInfos.size() - 1);

            if (sortAsc) {
                // Joda plus(long) adds milliseconds, so the next ascending page starts 1 ms after
                // the last file's end; if that file has no end time, the cursor is empty and
                // paging stops.
                nextSearchStart = last.getEndTime().map(end -> end.plus(1));
                hasMoreAnalyticsFileInfo = nextSearchStart.isPresent();
            } else {
                // Descending, the next page only takes files starting at or before 1 ms ahead of
                // the last file's start.
                nextSearchStart = Optional.of(last.getStartTime().minus(1));
            }
        }
        afiQ.addAll(clipInfos);
    }

    @Override
    public void close() {
        LOG.debug("Expiring clips paging collection");
        // Only logs and reports the searcher's accumulated timing totals.
        searcher.finish();
    }
}
