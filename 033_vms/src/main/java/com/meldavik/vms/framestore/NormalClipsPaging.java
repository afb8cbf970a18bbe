/*
 * Pages clip records for one data source out of the data store and folds them into time range
 * sets, one per framerate and event type, which the base class reads. The base class decides when
 * to load: hasMoreEvents reports whether the last query filled its limit, and
 * shouldAddMoreEventsNext compares a meta file's bound against the latest loaded time for each
 * event type. Each addMoreClips call runs one query through getNextClipInfoPage. That query moves
 * a start-time cursor so the next call resumes where the last page stopped, in ascending or
 * descending start order.
 */
package com.meldavik.vms.framestore;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.framestore.common.ClipsPaging;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.expressions.Operation;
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
     * Start-time cursor for the next query; it stays empty until a full page has been read.
     */
    private Optional<DateTime> clipInfoNext = Optional.empty();
    /**
     * Starts true so the first check asks for a page; afterwards it is set from whether the last
     * query filled its limit.
     */
    private boolean hasMoreClipInfo = true;
    /**
     * Keyed by event type; holds the end (or now, for an open clip) of the most recently added
     * clip of that type, overwritten on each add rather than kept as a maximum.
     */
    private Map<String, DateTime> latestEvent = new HashMap<>();

    public NormalClipsPaging(DataSourceInfo dataSourceInfo, Optional<DateTime> startTime, Optional<DateTime> endTime, boolean sortAsc,
            DataStore dataStore, boolean isExport) {
        super(dataSourceInfo, startTime, endTime, sortAsc, false, dataStore, isExport);
    }

    @Override
    protected boolean hasMoreEvents() {
        LOG.debug("hasMoreEvents? {}", hasMoreClipInfo);
        return hasMoreClipInfo;
    }

    @Override
    protected boolean shouldAddMoreEventsNext(MetaFileInfo metaFile) {
        LOG.debug("Entering shouldAddMoreEventsNext()");
        LOG.debug("metaFile.getEndTime() [{}] latestEvent size {}", metaFile.getEndTime(), latestEvent.size());

        if ((sortAsc && !metaFile.getEndTime().isPresent()) || latestEvent.isEmpty()) {
            // open-ended meta file when ascending, or no events loaded yet
            return true;
        }
        LOG.debug("metaFile start [{}] end [{}]", metaFile.getStartTime(), metaFile.getEndTime());
        // Ascending compares the meta file's end and descending its start; get() cannot be empty
        // here because the open-ended ascending case returned above.
        DateTime bound = (sortAsc) ? metaFile.getEndTime().get() : metaFile.getStartTime();
        LOG.debug("bound {}", bound);

        for (DateTime eventTime : latestEvent.values()) {
            LOG.debug("latestEvent value [{}]", eventTime);
            // True when any event type's latest time is before the bound in ascending order, or
            // not before it in descending order. Example: ascending, bound 10:05, latestEvent
            // {motion=10:00} gives isAfter true == true, so more is loaded; a bound of 09:55 gives
            // false, and with no other types the method returns false.
            if (bound.isAfter(eventTime) == sortAsc) {
                LOG.debug("Bound is after eventTime");
                return true;
            }
        }

        LOG.debug("Return false instead in shouldAddMoreEventsNext");
        return false;
    }

    @Override
    protected void addMoreClips() {
        LOG.debug("Entering addMoreEvents()");
        Collection<ClipInfo> nextPage = getNextClipInfoPage();
        LOG.debug("nextPage size {}", nextPage.size());
        for (ClipInfo clipInfo : nextPage) {
            LOG.debug("Clip event {} [{}] [{}]", clipInfo.getClipId(), clipInfo.getStartTime(), clipInfo.getEndTime());
            String eventType = clipInfo.getEventType();
            Pair<RecordFramerateEnum, String> mapKey = Pair.of(clipInfo.getFramerate(),
                    eventType);

            // Range sets live in the inherited eventRanges map and are created on first use per
            // key, so a TreeRangeSet merges connected clips of the same key into one range.
            RangeSet<DateTime> rangeSet = eventRanges.computeIfAbsent(mapKey, k -> TreeRangeSet.create());
            // skip open-ended clips that start in the future
            if (clipInfo.getEndTime().isPresent() || !clipInfo.getStartTime().isAfter(now)) {
                // An open clip is cut off at now; the skip above matters because Range.closed
                // throws IllegalArgumentException when the start is after the end.
                rangeSet.add(Range.closed(clipInfo.getStartTime(), clipInfo.getEndTime().orElse(now)));
                latestEvent.put(eventType, clipInfo.getEndTime().orElse(now));
            }
        }
        LOG.debug("Event ranges contains {} entries after adding {}", eventRanges.size(), nextPage.size());
        LOG.debug("Leaving addMoreEvents()");
    }

    private Collection<ClipInfo> getNextClipInfoPage() {
        LOG.debug("Entering getNextClipInfoPage()");
        // Every page is limited to this data source; the filters below are ANDed onto it.
        Query<ClipInfo> q = Query.and(ClipInfo.Field.DATA_SOURCE.isEqualTo(dataSourceInfo));

        Optional<DateTime> st = requestStartTime;
        if (st.isPresent()) {
            // Keeps clips ending at or after the requested start, and also open clips with no end,
            // so clips that overlap the window's start are not dropped.
            q.addOperation(Query.or(ClipInfo.Field.END_TIME.greaterThanOrEqual(st.get()),
                    ClipInfo.Field.END_TIME.doesNotExist()));
        }
        // In ascending order the cursor is a lower bound on start time.
        if (sortAsc && clipInfoNext.isPresent()) {
            q.addOperation(ClipInfo.Field.START_TIME.greaterThanOrEqual(clipInfoNext.get()));
        }
        // Descending combines the cursor with requestEndTime through OptionalUtil.or as the upper
        // start-time bound; ascending always uses requestEndTime.
        Optional<DateTime> et = sortAsc ? requestEndTime : OptionalUtil.or(clipInfoNext, requestEndTime);
        if (et.isPresent()) {
            q.addOperation(ClipInfo.Field.START_TIME.lessThanOrEqual(et.get()));
        }

        if (sortAsc) {
            q.orderAsc(ClipInfo.Field.START_TIME);
        } else {
            q.orderDesc(ClipInfo.Field.START_TIME);
        }

        // At least 100 rows per query, even when internalPageSize is smaller.
        int limit = Math.max(internalPageSize, 100);
        q.limit(limit);

        List<ClipInfo> clipInfos = dataStore.readAll(ClipInfo.class, q);
        LOG.debug("Reading all clips...");

        // A full page means more rows may exist: with limit 100 and exactly 100 rows left this
        // reads true, and the following query returns none and sets it false.
        hasMoreClipInfo = clipInfos.size() >= limit;
        LOG.debug("Has more clips? {}", hasMoreClipInfo);
        if (hasMoreClipInfo) {
            ClipInfo last = clipInfos.get(clipInfos.size() - 1);
            // The cursor moves one millisecond past the last clip's start so it is not read again:
            // ascending resumes after it, descending before it.
            clipInfoNext = Optional.of(sortAsc ? last.getStartTime().plus(1) : last.getStartTime().minus(1));
        }
        if (LOG.isDebugEnabled()) {
            clipInfos.stream().forEach(c -> LOG.debug("Chosen ClipInfo {} eventType {} start [{}] end [{}]",
                    c.getClipId(), c.getEventType(), c.getStartTime(), c.getEndTime()));
        }
        LOG.debug("Leaving getNextClipInfoPage()");
        return clipInfos;
    }

    @Override
    public void close() {
        LOG.debug("Expiring clips paging collection");
    }

}
