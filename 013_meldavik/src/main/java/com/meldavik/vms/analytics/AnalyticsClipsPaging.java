/*
 * Pages through the analytics file records of one data source for a pixel search and feeds them,
 * one file at a time, to AnalyticsSearch. The search adds the motion ranges it finds into
 * motionEvents. That range set is registered in the inherited eventRanges under (NORMAL,
 * "analytic/motion"), which is how ClipsPaging sees the results. The base class drives the loop
 * through hasMoreEvents, shouldAddMoreEventsNext and addMoreEvents, and close() finishes the
 * searcher.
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

  /**
   * Cursor into the database for the next page. While it is empty, the search start or end time is
   * used instead.
   */
  private Optional<DateTime> nextSearchStart = Optional.empty();
  private boolean hasMoreAnalyticsFileInfo = true;
  private RangeSet<DateTime> motionEvents = TreeRangeSet.create();
  private AnalyticsSearch searcher;
  /**
   * Holds the files of the current page that have not been searched yet.
   */
  private Queue<AnalyticsFileInfo> afiQ = new ArrayDeque<>(10);

  public AnalyticsClipsPaging(DataSourceInfo dataSourceInfo, NewPixelSearch newSearch,
      DataStore dataStore) {
    super(dataSourceInfo, newSearch.getSearchStartTime(), newSearch.getSearchEndTime(), true, true,
        dataStore);
    eventRanges.put(Pair.of(RecordFramerateEnum.NORMAL, "analytic/motion"),
        motionEvents);
    searcher = new AnalyticsSearch(newSearch, motionEvents);
  }

  @Override
  protected boolean hasMoreEvents() {
    // More events may come from files already queued, or from pages still unread in the database.
    return !afiQ.isEmpty() || hasMoreAnalyticsFileInfo;
  }

  @Override
  protected boolean shouldAddMoreEventsNext(MetaFileInfo metaFile) {
    // With no motion found yet, more must be loaded before any clip can be judged.
    if (motionEvents.isEmpty()) {
      return true;
    }
    if (sortAsc) {
      // In ascending order, a meta file without an end time is open-ended, so no motion range can
      // be proven to extend past it.
      if (!metaFile.getEndTime().isPresent()) {
        return true;
      }
      // Loading continues until the latest known motion reaches the end of this meta file.
      return motionEvents.span().upperEndpoint().isBefore(metaFile.getEndTime().get());
    }
    // In descending order, loading continues while the earliest known motion is still after the
    // start of this meta file.
    return motionEvents.span().lowerEndpoint().isAfter(metaFile.getStartTime());
  }

  @Override
  protected void addMoreEvents() {
    if (afiQ.isEmpty()) {
      this.getNextAnalyticsFileInfoPage();
    }
    if (!afiQ.isEmpty()) {
      AnalyticsFileInfo analyticsFile = afiQ.poll();
      // Only one file is searched per call, so motion ranges grow a little at a time as the base
      // class asks for more.
      searcher.searchFile(analyticsFile.getPath(), analyticsFile.getVolume());
      LOG.debug("Motion ranges contains {} entries after adding {}",
          motionEvents.asRanges().size(), 1);
    }
  }

  private void getNextAnalyticsFileInfoPage() {
    Query<AnalyticsFileInfo> q = Query.and(AnalyticsFileInfo.Field.DATA_SOURCE.isEqualTo(dataSourceInfo));

    Optional<DateTime> st = startTime;
    Optional<DateTime> et = endTime;
    // The cursor moves the lower bound when ascending and the upper bound when descending.
    if (sortAsc) {
      st = OptionalUtil.or(nextSearchStart, startTime);
    } else {
      et = OptionalUtil.or(nextSearchStart, endTime);
    }

    if (st.isPresent()) {
      // Selects files that overlap the window: ended at or after the start, or still open with no
      // end time.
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

    // The page is capped at 20. For example, an internalPageSize of 50 gives a limit of 20, and 8
    // gives 8.
    int limit = Math.min(internalPageSize, 20);
    q.limit(limit);
    List<AnalyticsFileInfo> clipInfos = dataStore.readAll(AnalyticsFileInfo.class, q);
    // A full page means more rows may exist. A short page ends the paging.
    hasMoreAnalyticsFileInfo = clipInfos.size() >= limit;
    if (hasMoreAnalyticsFileInfo) {
      AnalyticsFileInfo last = clipInfos.get(clipInfos.size() - 1);
      if (sortAsc) {
        // The next page starts one millisecond after the last file ended, for example 10:00:00.000
        // becomes 10:00:00.001. If the last file has no end time, paging stops.
        nextSearchStart = last.getEndTime().map(end -> end.plus(1));
        hasMoreAnalyticsFileInfo = nextSearchStart.isPresent();
      } else {
        // The descending cursor becomes the upper bound, one millisecond before the last file's
        // start.
        nextSearchStart = Optional.of(last.getStartTime().minus(1));
      }
    }
    afiQ.addAll(clipInfos);
  }

  @Override
  public void close() {
    LOG.debug("Expiring clips paging collection");
    searcher.finish();
  }
}
