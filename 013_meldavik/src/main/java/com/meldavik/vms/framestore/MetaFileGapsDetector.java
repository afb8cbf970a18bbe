/*
 * Finds stretches inside each data source's timed clips that no meta file covers and inserts them
 * as gaps with an UNKNOWN reason. The window-less entry point walks every data source over the
 * window from the previous run's end to one minute ago, pausing two seconds between sources, and
 * then moves the window start to that end. For one source, existing gaps, the earliest file start
 * and merged timed-clip ranges are read in a read-only block. Each clip range is then cut to the
 * window and retention, meta file coverage and existing gaps are subtracted, and whatever remains
 * is inserted inside one read-write transaction.
 */
package com.meldavik.vms.framestore;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.serenity.types.GapReasonEnum;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.GapInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects times within timed clips that are not covered by meta files and stores
 * them as gaps in the datastore.
 */
public class MetaFileGapsDetector {
	private static final Logger LOG = LoggerFactory.getLogger(MetaFileGapsDetector.class);
	
	// Gaps lasting this many seconds or less are not stored.
	private static final int META_GAP_TIME_SECONDS = 5;
	
	private final DataStore dataStore;
	
	/**
	 * Start of the next detection window, set to construction time and moved to the previous
	 * window's end after each full pass; a call within a minute of construction gets an end before
	 * this start, so every clip is skipped and the start moves back to that end.
	 */
	private DateTime nextGapDetectionStart;

	public MetaFileGapsDetector(final DataStore theDataStore) {
		dataStore = theDataStore;
		nextGapDetectionStart = DateTime.now();
	}
	
	/**
	 * @param theGapFillerAttempts Number of fill attempts stored on each new gap; -1 is stored
	 * instead when the recorder has no data storage.
	 */
	public void createMetaFileGapsIfNecessary(final Optional<Integer> theGapFillerAttempts) {
		final DateTime endTime = DateTime.now().minusMinutes(1);
		
		LOG.debug("Creating meta file gaps if necessary for time range {} to {}", nextGapDetectionStart, endTime);
		
		for (final DataSourceInfo ds : dataStore.readAll(DataSourceInfo.class)) {
			createMetaFileGapsIfNecessary(ds, nextGapDetectionStart, endTime, theGapFillerAttempts);
			// Sleeps after each source, including the last one.
			SleepUtil.sleepForMillis(2000);
		}
		
		LOG.debug("Created meta file gaps if necessary");
		
		// Reached only when no source threw, so a failed pass leaves the start unchanged and the
		// next call covers the same window again.
		nextGapDetectionStart = endTime;
	}
	
	public void createMetaFileGapsIfNecessary(final DataSourceInfo theDataSource, final DateTime theQueryStart,
			final DateTime theQueryEnd, final Optional<Integer> theGapFillerAttempts) {
		// Existing meta gaps
		final RangeSet<DateTime> existingGapRanges;

		// Clip times during which we should check for meta files
		final DateTime retention;
		final RangeSet<DateTime> clipRanges;
		try (Resource resource = dataStore.beginReadOnlyBlock()) {
			// Find any meta gaps that overlap with the source and time range
			final Query<GapInfo> gapQuery = Query.and(
					GapInfo.Field.DATA_SOURCE.isEqualTo(theDataSource),
					GapInfo.Field.START_TIME.lessThanOrEqual(theQueryEnd),
					Query.or(GapInfo.Field.END_TIME.doesNotExist(),
							GapInfo.Field.END_TIME.greaterThanOrEqual(theQueryStart))
					);
			// Open-ended gaps are treated as reaching the query end so they can be subtracted from
			// new candidates.
			existingGapRanges = TreeRangeSet.create();
			dataStore.readAll(GapInfo.class, gapQuery)
					.forEach(gap -> existingGapRanges.add(
							Range.closed(gap.getStartTime(), gap.getEndTime().orElse(theQueryEnd))));
			
			// Earliest stored file start for this source, found through the segment join; with no
			// files it falls back to the query end, so searchStart becomes the query end and each
			// clip yields at most a single instant, which the five-second check then drops.
			retention = dataStore.select(FileInfo.Field.START_TIME.min(DateTime.class), FileInfo.Field.SEGMENT.join(
					SegmentInfo.Field.DATA_SOURCE.isEqualTo(theDataSource))).orElse(theQueryEnd);
						
			// Timed clips
			final Query<ClipInfo> clipQuery = Query.and(
					ClipInfo.Field.DATA_SOURCE.isEqualTo(theDataSource),
					ClipInfo.Field.START_TIME.lessThanOrEqual(theQueryEnd),
					ClipInfo.Field.EVENT_TYPE.isEqualTo("timed"),
					Query.or(ClipInfo.Field.END_TIME.doesNotExist(),
							ClipInfo.Field.END_TIME.greaterThanOrEqual(theQueryStart)));
			// TreeRangeSet joins overlapping or touching closed clip ranges, so each merged span
			// is searched once.
			clipRanges = TreeRangeSet.create();
			dataStore.readAll(ClipInfo.class, clipQuery)
					.forEach(gap -> clipRanges.add(
							Range.closed(gap.getStartTime(), gap.getEndTime().orElse(theQueryEnd))));
			
		}
		
		// Every insert for this source shares one transaction; if anything throws before the
		// commit, none of this source's gaps are committed.
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			for (final Range<DateTime> clipTimeRange : clipRanges.asRanges()) {
				// Restrict date range to the query window and retention
				final DateTime searchStart = Comparables.greaterOf(
						Comparables.greaterOf(clipTimeRange.lowerEndpoint(), theQueryStart), retention);
				final DateTime searchEnd = Comparables.lesserOf(theQueryEnd, clipTimeRange.upperEndpoint());
				if (searchStart.isAfter(searchEnd)) {
					continue;
				}
				
				// Find any meta files that overlap with the source and time range
				final Query<MetaFileInfo> metaQuery = Query.and(
						MetaFileInfo.Field.SEGMENT.join(SegmentInfo.Field.DATA_SOURCE.isEqualTo(theDataSource)),
						MetaFileInfo.Field.START_TIME.lessThanOrEqual(searchEnd),
						Query.or(MetaFileInfo.Field.END_TIME.doesNotExist(),
								MetaFileInfo.Field.END_TIME.greaterThanOrEqual(searchStart))
						);
				
				// The complement of the meta file union, cut to the search range, is the uncovered
				// time. Example: search 10:00–10:30 with meta files 10:00–10:10 and 10:12–10:30
				// leaves 10:10–10:12, and no meta files at all leaves the whole range.
				final RangeSet<DateTime> metaFileRanges = TreeRangeSet.create();
				dataStore.readAll(MetaFileInfo.class, metaQuery)
						.forEach(m -> {
							LOG.debug("meta file pk [{}] start time [{}] end time [{}]", 
									m.getMetaFileId(), m.getStartTime(), m.getEndTime());
							metaFileRanges.add(Range.closed(m.getStartTime(), m.getEndTime().orElse(theQueryEnd)));
						});
				
				// The gaps are complement of the union of the meta ranges
				final RangeSet<DateTime> newGapRanges = metaFileRanges.complement().subRangeSet(
						Range.closed(searchStart, searchEnd));
				
				// Don't add gaps we already have
				newGapRanges.removeAll(existingGapRanges);
				
				// Logs the count before short gaps are filtered out.
				LOG.debug("Need to create {} meta file gaps for source [{}] [{}]",
						newGapRanges.asRanges().size(), theDataSource.getParent().getIp(), theDataSource.getId());
				
				createGapsInDatastore(theDataSource, newGapRanges, theGapFillerAttempts);
			}
			
			tx.commit();
		}		
	}
	
	private void createGapsInDatastore(final DataSourceInfo theDataSource, final RangeSet<DateTime> theNewGapRanges,
			final Optional<Integer> theGapFillerAttempts) {
		for (final Range<DateTime> newGapRange : theNewGapRanges.asRanges()) {
			// Skip gaps that are too short
			if (Seconds.secondsBetween(newGapRange.lowerEndpoint(), newGapRange.upperEndpoint()).getSeconds()
					<= META_GAP_TIME_SECONDS) {
				LOG.debug("Meta file gap range too short -- ignoring");
				continue;
			}
			
			// An empty attempts value stores null. A present value is kept when the recorder has
			// data storage and becomes -1 when it has none.
			final Integer remainingGapFillerAttempts = theGapFillerAttempts.map(attempts -> 
				theDataSource.getParent().getDataStorage().isPresent() ? attempts : -1)
					.orElse(null);
			
			final GapInfo gapInfo = GapInfo.builder()
					.startTime(newGapRange.lowerEndpoint())
					.endTime(newGapRange.upperEndpoint())
					.dataSource(theDataSource)
					.reason(GapReasonEnum.UNKNOWN)
					.remainingGapFillAttempts(remainingGapFillerAttempts)
					.build();
			dataStore.insert(gapInfo);
			
			LOG.debug("Detected recording gap in files and created meta file gap with UNKNOWN reason, data source at [{}], [{}] start {}, end {}",
					theDataSource.getParent().getIp(), theDataSource.getId(),
					gapInfo.getStartTime(), gapInfo.getEndTime().get());
		}
	}	
}
