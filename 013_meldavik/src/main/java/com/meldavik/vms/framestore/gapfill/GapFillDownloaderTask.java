/*
 * Runs one batch of gap-fill downloads against a device's edge storage. For each GapFillData it
 * imports the requested clip window. It then works out which parts of the gap now have continuous
 * media, using the metafiles of the returned segments, and rewrites the gap records in one
 * read-write transaction. A fully covered gap is removed. A gap with no coverage gets its attempt
 * time and retry count updated. A partly covered gap is replaced by a new gap for each uncovered
 * piece. Events are collected during the transaction and published only after it commits, and done
 * is set in a finally block so isDone turns true even when the batch fails.
 */
package com.meldavik.vms.framestore.gapfill;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.recorder.api.ClipImportResult;
import com.meldavik.vms.recorder.api.ClipImporter;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.GapInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GapFillDownloaderTask implements RunnableWithCatch {
    private static final Logger LOG = LoggerFactory.getLogger(GapFillDownloaderTask.class);
    /**
     * Holes between recorded ranges shorter than five seconds are bridged by mergeSmallGaps, so
     * they never become new gap records.
     */
    private static final Duration MIN_GAP_DURATION = Duration.standardSeconds(5);

    private final ClipImporter clipImporter;
    private final DataStore dataStore;
    private final EventManager eventManager;
    private final List<GapFillData> fillDataList;
    private final DeviceDriver deviceDriver;
    private final boolean closeDriver;
    private final DataStorageInfo localRecorderInfo;
    private final int numAttemptsToRetry;
    /**
     * Set to true only in the finally block of runWithCatch and read by isDone.
     */
    private boolean done;

    public GapFillDownloaderTask(ClipImporter clipImporter,
                                 DataStore dataStore,
                                 EventManager eventManager,
                                 DataStorageInfo localRecorderInfo,
                                 int numAttemptsToRetry,
                                 DeviceDriver deviceDriver,
                                 boolean closeDriver,
                                 List<GapFillData> fillDataList) {
        this.clipImporter = clipImporter;
        this.dataStore = dataStore;
        this.eventManager = eventManager;
        this.deviceDriver = deviceDriver;
        // Every download calls get() on the edge storage, so a driver without one is rejected here
        // with IllegalArgumentException rather than failing part way through a batch.
        Preconditions.checkArgument(deviceDriver.getEdgeStorage().isPresent());
        this.closeDriver = closeDriver;
        this.fillDataList = fillDataList;
        this.localRecorderInfo = localRecorderInfo;
        this.numAttemptsToRetry = numAttemptsToRetry;
        done = false;
    }

    @Override
    public void runWithCatch() throws Exception {
        // Task failures are logged and swallowed. The finally block closes the driver only when
        // this task was told it owns it, and marks the task done either way.
        try {
            runTaskInternal();
        } catch (Exception e) {
            LOG.warn("Caught exception while running downloader task:", e);
        } finally {
            if (closeDriver) {
                deviceDriver.close();
            }
            done = true;
        }
    }

    protected void runTaskInternal() throws Exception {
        // Items run one after another on the same driver. An exception inside the inner try is
        // handled per item, so later items still run.
        for (GapFillData fillData : fillDataList) {
            GapInfo gap = fillData.gap;
            DateTime downloadStartTime = fillData.downloadStartTime;
            DateTime downloadEndTime = fillData.downloadEndTime;

            // The gap must carry a data source. This get() sits outside the inner try, so a
            // missing one ends the whole batch in runWithCatch.
            DataSourceInfo dataSource = gap.getDataSource().get();
            String dataSourceId = dataSource.getId();

            LOG.debug("Initiating gap fill attempt for datasource [{}] for [{} -> {}] ", dataSourceId, downloadStartTime, downloadEndTime);
            try {
                ClipImportResult importResult = clipImporter.addClip(
                        deviceDriver.getEdgeStorage().get(),
                        dataSource,
                        downloadStartTime,
                        downloadEndTime);
                onDownload(
                    gap,
                    fillData.cutoffEndTime,
                    fillData.lastAttemptIfSuccessfulCommunication,
                    importResult.getSegmentList(),
                    importResult.isSuccessfulCommunication());
            } catch (Exception ex) {
                LOG.warn("Caught exception while filling gap [{} -> {}] for datasource [{}]",
                        downloadStartTime, downloadEndTime, dataSourceId, ex);
                // This branch is reached when the import throws and also when onDownload on the
                // success path throws. In both cases the attempt is recorded as having no segments
                // and unsuccessful communication, so the retry count is left as it was.
                onDownload(
                    gap,
                    fillData.cutoffEndTime,
                    fillData.lastAttemptIfSuccessfulCommunication,
                    ImmutableList.of(),
                    false);
            }
        }

    }

    void onDownload(
            GapInfo initialGap,
            Optional<DateTime> cutoffEnd,
            boolean lastAttemptIfSuccessfulCommunication,
            List<SegmentInfo> segmentList,
            boolean successfulCommunication)
    {
        DateTime initialGapStart = initialGap.getStartTime();
        // The gap must have an end time; segments below must too.
        DateTime initialGapEnd = initialGap.getEndTime().get();

        RangeSet<DateTime> segmentRanges = TreeRangeSet.create();
        // TreeRangeSet merges overlapping or touching segment ranges, so the enclosure test below
        // sees the combined span of all segments.
        segmentList.forEach(s -> segmentRanges.add(Range.closed(s.getStartTime(), s.getEndTime().get())));
        // The attempt becomes final if the segments alone span the whole gap, or if the device
        // answered and the caller marked this window as the last try. This decision uses segment
        // bounds, not metafile coverage.
        boolean isLastAttempt = segmentRanges.encloses(Range.closed(initialGapStart, initialGapEnd)) ||
                (successfulCommunication && lastAttemptIfSuccessfulCommunication);
        RangeSet<DateTime> continuous = getContinuouslyRecordedMediaFromMetaFiles(
                initialGapStart,
                initialGapEnd,
                segmentList);
        processGaps(initialGap, initialGapStart, initialGapEnd, cutoffEnd, continuous, successfulCommunication, isLastAttempt);
    }

    private RangeSet<DateTime> getContinuouslyRecordedMediaFromMetaFiles(
            DateTime initialGapStart,
            DateTime initialGapEnd,
            List<SegmentInfo> segmentList)
    {
        // No segments means no media to check, so an empty set is returned; it encloses and
        // intersects nothing, which leads to the no-data case.
        if (segmentList.isEmpty()) {
            LOG.warn("Did not receive any segments to fill gap");
            return TreeRangeSet.create();
        }
        // Loads the metafiles whose segment is one of the returned segments; their times, not the
        // segment bounds, define the recorded media.
        List<MetaFileInfo> matchingMetaFiles = dataStore.readAll(
                MetaFileInfo.class,
                (Operation) MetaFileInfo.Field.SEGMENT.isIn(segmentList));

        RangeSet<DateTime> continuousMedia = TreeRangeSet.create();
        LOG.debug("Matching {} MetaFiles", matchingMetaFiles.size());
        for (MetaFileInfo metaFile : matchingMetaFiles) {
            // A metafile with no end time counts as recorded up to the current time.
            continuousMedia.add(Range.closed(metaFile.getStartTime(), metaFile.getEndTime().orElse(DateTime.now())));
        }
        // Clipping to the gap before merging keeps every resulting range inside the gap bounds.
        return mergeSmallGaps(
                continuousMedia.subRangeSet(Range.closed(initialGapStart, initialGapEnd)));
    }

    /**
     * Walks the ranges from latest to earliest. When the hole between a range's end and the next
     * later range's start is under five seconds, it adds one range spanning both, and the set
     * merges them. Example: ranges 0–10 s and 13–20 s give a 3 s hole, so the result is 0–20 s.
     * With 0–10 s and 16–20 s the hole is 6 s and both ranges stay separate. The input ranges must
     * be bounded.
     */
    RangeSet<DateTime> mergeSmallGaps(RangeSet<DateTime> continuous) {
        Range<DateTime> previousRange = null;
        RangeSet<DateTime> newSet = TreeRangeSet.create();
        for (Range<DateTime> range : continuous.asDescendingSetOfRanges()) {
            if (previousRange == null) {
                previousRange = Range.closed(range.lowerEndpoint(), range.upperEndpoint());
                newSet.add(previousRange);
                continue;
            }
            DateTime prevStart = previousRange.lowerEndpoint();
            DateTime prevEnd = previousRange.upperEndpoint();
            DateTime currStart = range.lowerEndpoint();
            DateTime currEnd = range.upperEndpoint();

            Duration diff = new Duration(currEnd, prevStart);
            if (diff.isShorterThan(MIN_GAP_DURATION)) {
                newSet.add(Range.closed(currStart, prevEnd));
            } else {
                newSet.add(range);
            }
            // The unmerged range is kept as the reference, so each hole is measured between two
            // original neighbours, and chains of small holes still merge through the set's own
            // merging.
            previousRange = range;
        }

        return newSet;
    }

    void processGaps(GapInfo initialGap,
                     DateTime initialGapStart,
                     DateTime initialGapEnd,
                     Optional<DateTime> cutoffEnd,
                     RangeSet<DateTime> continuous,
                     boolean successfulCommunication,
                     boolean isLastAttempt) {
        List<SerenityEvent> eventsToSend = new ArrayList<>();
        // If processGapInternal throws, commit is skipped, closing the transaction ends it, and
        // the exception propagates before any collected event is published.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            processGapInternal(
                    initialGap,
                    initialGapStart,
                    initialGapEnd,
                    cutoffEnd,
                    continuous,
                    successfulCommunication,
                    isLastAttempt,
                    eventsToSend);
            tx.commit();
        }
        eventsToSend.forEach(event -> GapFillUtil.logEvent(eventManager, event));
    }

    void processGapInternal(GapInfo initialGap,
                            DateTime initialGapStart,
                            DateTime initialGapEnd,
                            Optional<DateTime> cutoffEnd,
                            RangeSet<DateTime> continuous,
                            boolean successfulCommunication,
                            boolean isLastAttempt,
                            List<SerenityEvent> eventsToSend)
    {
        Range<DateTime> initialGapRange = Range.closed(initialGapStart, initialGapEnd);

        // Case 1: Fully covered
        if (continuous.encloses(initialGapRange)) {
            dataStore.remove(initialGap);
            LOG.info("Removed initial gap {} datasource [{}] after filling",
                    initialGapRange, initialGap.getDataSource().get().getId());
            eventsToSend.add(GapFillUtil.createSuccessEvent(localRecorderInfo, initialGap));
            return;
        }


        // If the gap end time spans past the cutoff, update the original gap end time and insert a new
        // gap covering the cutoff time to the original gap end time
        if (cutoffEnd.isPresent()) {
            // From here on, coverage is judged only up to the cutoff. Without successful
            // communication the stored record keeps its original end time.
            initialGapRange = Range.closed(initialGapStart, cutoffEnd.get());
            if (successfulCommunication) {
                dataStore.update(
                        GapInfo.class,
                        initialGap.identity(),
                        GapInfo.Field.END_TIME.set(cutoffEnd.get()));
                // The gap id is cleared so the post-cutoff copy does not carry the original's id.
                // The copy gets the full configured retry count and no previous attempt time.
                GapInfo postCutoffGap = GapInfo.builder(initialGap)
                        .gapId(null)
                        .startTime(cutoffEnd.get())
                        .lastGapFillAttempt(null)
                        .remainingGapFillAttempts(numAttemptsToRetry)
                        .build();
                dataStore.insert(postCutoffGap);
            }
        }

        LOG.info("Gap {}, success [{}], last attempt [{}]", initialGapRange, successfulCommunication, isLastAttempt);
        // The remaining-attempt count must be present. Example with 3 remaining: a last attempt
        // gives 0, a successful one that is not last gives 2, and an unsuccessful one keeps 3, so
        // failed communication never uses up an attempt.
        int retry = initialGap.getRemainingGapFillAttempts().get();
        // if last attempt, no retries remain for this gap or the new gaps created from it
        if (isLastAttempt) {
            retry = 0;
        } else if (successfulCommunication) {
            retry--;
        }

        // Case 2: No data within gap. Relevant gap info is updated and nothing else modified
        if (!continuous.intersects(initialGapRange)) {
            dataStore.update(
                    GapInfo.class,
                    initialGap.identity(),
                    GapInfo.Field.LAST_GAP_FILL_ATTEMPT.set(DateTime.now()),
                    GapInfo.Field.REMAINING_GAP_FILL_ATTEMPTS.set(retry));
            if (retry == 0) {
                eventsToSend.add(GapFillUtil.createFailureEvent(localRecorderInfo, initialGap));
            }
            return;
        }

        // Case 3: Partially covered
        RangeSet<DateTime> gaps = continuous.complement().subRangeSet(initialGapRange);
        for (Range<DateTime> gap : gaps.asRanges()) {
            DateTime newGapStart = gap.lowerEndpoint();
            DateTime newGapEnd = gap.upperEndpoint();
            LOG.info("New gap [{} -> {}] found after gap fill attempt on {}",
                    newGapStart, newGapEnd, initialGapRange);
            // Each still unfilled part becomes a new gap
            GapInfo newGap = GapInfo.builder(initialGap)
                    .gapId(null)
                    .startTime(newGapStart)
                    .endTime(newGapEnd)
                    .lastGapFillAttempt(DateTime.now())
                    .remainingGapFillAttempts(retry)
                    .build();
            dataStore.insert(newGap);

            if (retry == 0) {
                eventsToSend.add(GapFillUtil.createFailureEvent(localRecorderInfo, newGap));
            }
        }
        LOG.info("Removing initial gap {} after partially filling", initialGapRange);
        // The initial record is removed only after its pieces are inserted. Any post-cutoff gap
        // inserted earlier is a separate record and stays.
        dataStore.remove(initialGap);
        // One success event is raised for each covered piece. Each event uses a copy of the gap
        // with that piece's times; the copy is only used for the event and is never stored.
        continuous.subRangeSet(initialGapRange).asRanges().forEach(r -> {
            GapInfo filledGap = GapInfo.builder(initialGap)
                    .startTime(r.lowerEndpoint())
                    .endTime(r.upperEndpoint())
                    .build();
            eventsToSend.add(GapFillUtil.createSuccessEvent(localRecorderInfo, filledGap));
        });
    }

    /**
     * Returns the list passed to the constructor, not a copy.
     */
    List<GapFillData> getGapFillDataList() {
        return fillDataList;
    }

    boolean isDone() {
        return done;
    }
}
