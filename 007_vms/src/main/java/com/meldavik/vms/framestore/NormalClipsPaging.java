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

/**
 * Clips paging whose events are loaded page by page from the stored clip infos.
 */
public class NormalClipsPaging extends ClipsPaging
{
	/**
	 * Paging state: where the next clip info query starts, and whether the last query filled its
	 * limit.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(NormalClipsPaging.class);
	private Optional<DateTime> clipInfoNext = Optional.empty();
	private boolean hasMoreClipInfo = true;
	/** The latest loaded event end time for each event type. */
	private Map<String, DateTime> latestEvent = new HashMap<>();
	
	
	/**
	 * Events are loaded lazily through addMoreEvents, so construction does not query the data
	 * store.
	 */
	public NormalClipsPaging(DataSourceInfo dataSourceInfo, Optional<DateTime> startTime, Optional<DateTime> endTime, boolean sortAsc, DataStore dataStore)
	{
		super(dataSourceInfo, startTime, endTime, sortAsc, dataStore);
	}

	
	@Override
	protected boolean hasMoreClips()
	{
		return hasMoreClipInfo;
	}

	
	/**
	 * Returns true if this media file has enough unknown event data that we should keep loading.
	 * Here we define that to be the case when we have events that go:
	 *   - before the file * in the context of sort-asc
	 *   - after the file *in the context of sort-desc
	 * 
	 * @param metaFile the metafile to check
	 * @return true if more events should be loaded
	 */
	@Override
	protected boolean isNotCoveredByEvents(MetaFileInfo metaFile)
	{
		// A still-open metafile in ascending order, or no events loaded yet, always needs more
		// events.
		if ((sortAsc && !metaFile.getEndTime().isPresent()) ||
			latestEvent.isEmpty())
			return true;
		// Ascending order compares the file end against each event type's latest end; descending
		// compares the file start.
		DateTime bound = sortAsc ? metaFile.getEndTime().get() : metaFile.getStartTime();
		for (DateTime eventTime : latestEvent.values())
		{
			// True when some event type's latest end is before the bound (ascending) or not before
			// it (descending).
			if ((bound.isAfter(eventTime) == sortAsc))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Add new clip info events to eventRanges.
	 */
	@Override
	protected void addMoreEvents()
	{
		Collection<ClipInfo> nextPage = getNextClipInfoPage();
		for (ClipInfo event : nextPage)
		{
			String eventType = event.getEventType();
			// Ranges are kept apart per framerate and event type, so clips never merge across
			// those keys.
			var mapKey = Pair.of(event.getFramerate(), eventType);
			
			/*
			 * Skip an event that is still open and starts in the future.
			 */
			RangeSet<DateTime> rangeSet = eventRanges.computeIfAbsent(mapKey, key -> TreeRangeSet.create());
			// The empty range set is still created before this skip, so the key appears in
			// eventRanges anyway.
			if (!event.getEndTime().isPresent() && event.getStartTime().isAfter(now))
				continue;
			// An open event is closed at the creation time "now", so open-ended clips stop at a
			// fixed instant.
			rangeSet.add(Range.closed(event.getStartTime(), event.getEndTime().orElse(now)));
			// Overwrites per type, so the last event in the page wins; pages are ordered by start
			// time, not end time.
			latestEvent.put(eventType, event.getEndTime().orElse(now));
		}
		LOG.debug("Event ranges contains {} entries after adding {}", this.eventRanges.size(), nextPage.size());
	}
	

	@SuppressWarnings("unchecked")
	private Collection<ClipInfo> getNextClipInfoPage()
	{
		var q = Query.and(ClipInfo.Field.DATASOURCE.isEqualTo(dataSourceInfo));
		// Keeps clips that reach the requested start, and resumes from just after the previous
		// page's last start time.
		if (this.startTime.isPresent())
			q.addOperation(Query.or(ClipInfo.Field.END_TIME.greaterThanOrEqual(this.startTime.get()), ClipInfo.Field.END_TIME.doesNotExist()));
		if (this.clipInfoNext.isPresent())
			q.addOperation(ClipInfo.Field.START_TIME.greaterThanOrEqual(this.clipInfoNext.get()));
		if (this.endTime.isPresent())
			q.addOperation(ClipInfo.Field.START_TIME.lessThanOrEqual(this.endTime.get()));
		q.orderAsc(ClipInfo.Field.START_TIME);
		// The page is at least 100 entries, even when internalPageSize is smaller or still zero.
		int limit = Math.max(this.internalPageSize, 100);
		q.limit(limit);
		var clipInfos = this.dataStore.readAll(ClipInfo.class, q);
		// A short page means the store is exhausted; a full page means there may be more.
		hasMoreClipInfo = clipInfos.size() >= limit;
		if (hasMoreClipInfo)
		{
			ClipInfo last = clipInfos.get(clipInfos.size() - 1);
			// Resumes 1 ms after the last start, matching the page order.
			this.clipInfoNext = Optional.of(last.getStartTime().plus(1));
			hasMoreClipInfo = this.clipInfoNext.isPresent();
		}
		return clipInfos;
	}


	/**
	 * Cleanup (at least for now only logs)
	 */
	@Override
	public void close()
	{
		LOG.debug("Expiring clips paging collection");
	}
}
