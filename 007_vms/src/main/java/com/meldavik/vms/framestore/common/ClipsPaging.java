package com.meldavik.vms.framestore.common;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.recorder.api.types.RecClip;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic implementation of a paging structure for a Video Source's possible playback events using the metafiles as the core source of ordering.
 * Children of this class need to only override how the events are determined: at creating time and on-demand progressively.
 */
public abstract class ClipsPaging implements PagingCollection<RecClip>
{
	/**
	 * Pieces of the same segment less than 5 seconds apart are merged into one clip.
	 */
	private static final Duration GAP_TIME = Duration.standardSeconds(5);
	
	/**
	 * Tracks a clip as its being built from metafiles.
	 */
	private static class ClipInProgress
	{
		RecClip.Builder builder;
		Long segmentId;
		DateTime startTime;
		DateTime endTime;
	}
	
	/**
	 * Class that helps keep track of in-progress clip elements, per
	 * media source, framerate and event type.
	 */
	private class CompositionHelper
	{
		private final String dataSourceId;
		/** The unfinished clip composition. */
		private final Map<Triple<MediaSourceEnum, RecordFramerateEnum, String>, ClipInProgress> clipBuilders = new HashMap<>();

		CompositionHelper(String dataSourceId)
		{
			this.dataSourceId = dataSourceId;
		}

		public void addClipSegment(Pair<RecordFramerateEnum, String> key, MetaFileInfo file, DateTime startTime, DateTime endTime)
		{
			SegmentInfo segment = file.getSegment();
			var realKey = Triple.of(segment.getMediaSource(), key.getLeft(), key.getRight());
			if (this.clipBuilders.containsKey(realKey))
			{
				// If it would be a regular media gap, should just combine
				ClipInProgress soFar = this.clipBuilders.get(realKey);
				// Only pieces from the same segment may merge; a different segment always closes
				// the clip in progress.
				if (soFar.segmentId.equals(segment.getSegmentId().get()))
				{
					// Ascending: merges when the new start is before the current end plus 5 s,
					// e.g. an end of 10:00:00 and a start of 10:00:04.
					if (sortAsc && startTime.minus(GAP_TIME).isBefore(soFar.endTime))
					{
						soFar.endTime = Comparables.greaterOf(soFar.endTime, endTime);
						return;
					}
					else if (!sortAsc && endTime.plus(GAP_TIME).isAfter(soFar.startTime))
					{
						soFar.startTime = Comparables.lesserOf(soFar.startTime, startTime);
						return;
					}
				}
				
				// The previous clip is finished and queued before a new one replaces it under the
				// same key.
				readyClips.add(soFar.builder.startTime(soFar.startTime).endTime(soFar.endTime).build());
			}

			ClipInProgress wip = new ClipInProgress();
			wip.builder = RecClip.builder()
					.dataSourceId(this.dataSourceId)
					.deviceId(deviceId)
					.eventType(key.getRight())
					.recordedFramerate(key.getLeft())
					.mimeType(segment.getCodecType())
					.mediaSrc(segment.getMediaSource())
					.xDimension(segment.getXDimension().orElse(null))
					.yDimension(segment.getYDimension().orElse(null))
					.mediaFramerate(segment.getFramerate().orElse(null));
			wip.segmentId = segment.getSegmentId().get();
			wip.startTime = startTime;
			wip.endTime = endTime;
			this.clipBuilders.put(realKey, wip);
		}

		public void finishPage()
		{
			// Flushes every open clip at the end of a page, so a clip that spans pages comes out
			// as separate clips.
			this.clipBuilders.values().stream().forEach(soFar ->
				readyClips.add(soFar.builder.startTime(soFar.startTime).endTime(soFar.endTime).build())
			);
			this.clipBuilders.clear();
		}
	}
	
	
	private static final Logger LOG = LoggerFactory.getLogger(ClipsPaging.class);
	private static final int MAX_PAGE_SIZE_TO_SCALE = 100_000;

	/*
	 * Core state.
	 */
	protected final Map<Pair<RecordFramerateEnum, String>, RangeSet<DateTime>> eventRanges = new HashMap<>();
	/** When this object was created. */
	protected final DateTime now = DateTime.now(DateTimeZone.UTC);
	/** The number of MetaFileInfo entries to load at a time. */
	protected int internalPageSize;
	/** Minimum time to search media files from. */
	protected final Optional<DateTime> startTime;
	/** Maximum time to search media files until. */
	protected final Optional<DateTime> endTime;
	protected final DataStore dataStore;
	protected final DataSourceInfo dataSourceInfo;
	protected final boolean sortAsc;

	private Optional<DateTime> mfiNext = Optional.empty();
	private boolean hasMoreMfi = true;
	/**
	 * The order is start time, then media source, then event type; clips equal on all three are
	 * dropped as duplicates.
	 */
	private TreeSet<RecClip> readyClips = new TreeSet<>(ClipsPaging::clipsComparator);
	/**
	 * Metafiles loaded but not yet split into clips; they carry over between pages.
	 */
	private Queue<MetaFileInfo> queuedMfi = new ArrayDeque<>(2000);
	private CompositionHelper clipComposer;
	private boolean hasNextPage = true;
	/** The device id. */
	private String deviceId;

	/** Time spent on DB queries for the current page. */
	private Stopwatch querying = Stopwatch.createUnstarted();

	
	public ClipsPaging(DataSourceInfo dataSourceInfo, Optional<DateTime> startTime, Optional<DateTime> endTime, boolean sortAsc, DataStore dataStore)
	{
		this.dataSourceInfo = dataSourceInfo;
		this.sortAsc = sortAsc;
		this.deviceId = dataSourceInfo.getParent().getId();
		this.startTime = startTime;
		this.endTime = endTime;
		this.dataStore = dataStore;
		this.clipComposer = new CompositionHelper(dataSourceInfo.getId());
	}
	

	/**
	 * Orders clips by:
	 *   1. Start time.
	 *   2. Media source, if the start times are equal.
	 *   3. Event type, if the media sources are equal.
	 */
	private static int clipsComparator(RecClip a, RecClip b)
	{
		return ComparisonChain.start()
				.compare(a.getStartTime(), b.getStartTime())
				.compare(a.getMediaSrc(), b.getMediaSrc())
				.compare(a.getEventType(), b.getEventType())
				.result();
	}
	

	
	/**
	 * Returns the next page of clips in the configured sort order.
	 */
	@Override
	public List<RecClip> getNextPage(int size)
	{
		Stopwatch sw = Stopwatch.createStarted();
		this.querying.reset();
		
		// Loads ten times the page size, with the size capped at 100000 first, e.g. size 50 loads
		// 500 metafiles.
		this.internalPageSize = Math.min(MAX_PAGE_SIZE_TO_SCALE, size) * 10;	// By default we will load 10 times a page
		
		// All queries for one page run inside a single read-only block.
		try (Resource block = this.dataStore.beginReadOnlyBlock())
		{
			prepare(size);
		}

		// Runs after prepare so that clips still open at the end of the page are returned too.
		this.clipComposer.finishPage();
		ImmutableList.Builder<RecClip> returnList = ImmutableList.builder();
		int i = 0;
		while (i < size && !this.readyClips.isEmpty())
		{
			// Descending pages take from the end of the ascending order.
			returnList.add(this.sortAsc ? this.readyClips.pollFirst() : this.readyClips.pollLast());
			i++;
		}

		LOG.trace("Has next page? {} >= {}", i, size);
		// A short page means no more data; a full page may still be followed by an empty one.
		this.hasNextPage = i >= size;
		LOG.debug("Took {} on db query, {} total", querying, sw);
		return returnList.build();
	}
	
	
	private void prepare(int size)
	{
		// Stops once enough clips are ready, or when no metafiles are queued and none remain in
		// the store.
		while (this.readyClips.size() < size && (!this.queuedMfi.isEmpty() ||  hasMoreMfi))
		{
			if (this.queuedMfi.isEmpty())
				this.queuedMfi.addAll(getNextMfiPage());
			// An empty result ends the loop even if hasMoreMfi was left true.
			if (this.queuedMfi.isEmpty())
				break;

			// Take the next metafile and split it up by the event ranges
			MetaFileInfo metaFile = this.queuedMfi.poll();
			// Extend the latest event to at least cover the interval of this metafile
			while (hasMoreClips() && isNotCoveredByEvents(metaFile))
				addMoreEvents();
			// Skips open metafiles that start after "now", which would otherwise give a range
			// whose lower bound is above its upper bound.
			if (metaFile.getEndTime().isPresent() || !metaFile.getStartTime().isAfter(now))
			{
				Range<DateTime> fileRange = Range.closed(metaFile.getStartTime(), metaFile.getEndTime().orElse(now));
				for (Map.Entry<Pair<RecordFramerateEnum, String>, RangeSet<DateTime>> entry : this.eventRanges.entrySet())
				{
					// Keeps only the parts of each event range that fall inside this file.
					RangeSet<DateTime> clipRangeSet = entry.getValue().subRangeSet(fileRange);
					for (Range<DateTime> clipRange : clipRangeSet.asRanges())
						this.clipComposer.addClipSegment(entry.getKey(), metaFile, clipRange.lowerEndpoint(), clipRange.upperEndpoint());
				}
			}
		}
	}


	/**
	 * Returns true if we actually have more events to be returning.
	 */
	protected abstract boolean hasMoreClips();

	/** Returns true if more events need to be loaded before the given metafile can be split up. */
	protected abstract boolean isNotCoveredByEvents(MetaFileInfo metaFile);
	
	/** Loads the next batch of events into eventRanges. */
	protected abstract void addMoreEvents();


	@SuppressWarnings("unchecked")
	private Collection<MetaFileInfo> getNextMfiPage()
	{
		// Only track 1 segments of this data source count.
		var joinQ = Query.and(
				SegmentInfo.Field.DATASOURCE.isEqualTo(this.dataSourceInfo),
				SegmentInfo.Field.TRACK.isEqualTo(1));
		var q = Query.and(
				MetaFileInfo.Field.SEGMENT.join(joinQ));
		Optional<DateTime> st = this.startTime, et = this.endTime;
		if (this.sortAsc)
			st = OptionalUtil.or(this.mfiNext, this.startTime);
		else
			et = OptionalUtil.or(this.mfiNext, this.endTime);
		if (st.isPresent())
			q.addOperation(Query.or(MetaFileInfo.Field.END_TIME.greaterThanOrEqual(st.get()), MetaFileInfo.Field.END_TIME.doesNotExist()));
		if (et.isPresent())
			q.addOperation(MetaFileInfo.Field.START_TIME.lessThanOrEqual(et.get()));
		
		if (this.sortAsc)
			q.orderAsc(MetaFileInfo.Field.START_TIME);
		else
			q.orderDesc(MetaFileInfo.Field.START_TIME);
		q.limit(this.internalPageSize);
		
		this.querying.start();
		List<MetaFileInfo> mfi = this.dataStore.readAll(MetaFileInfo.class, q);
		this.querying.stop();
		
		// A short page means the store is exhausted.
		this.hasMoreMfi = mfi.size() >= this.internalPageSize;
		if (this.hasMoreMfi)
		{
			MetaFileInfo last = mfi.get(mfi.size() - 1);
			if (sortAsc)
			{
				// Resumes 1 ms after the last end; an open last file stops ascending paging.
				this.mfiNext = last.getEndTime().map(end -> end.plus(1));
				this.hasMoreMfi = this.mfiNext.isPresent();
			}
			else
				this.mfiNext = Optional.of(last.getStartTime().minus(1));
		}
		
		return mfi;
	}


	/**
	 * 
	 * @return whether another page may be available
	 */
	@Override
	public boolean hasNextPage()
	{
		return this.hasNextPage;
	}


	/**
	 * Cleanup (at least for now only logs)
	 */
	@Override
	public void close() {
		LOG.debug("Expiring clips paging collection");
	}
}
