/*
 * Imports recordings from a camera's edge storage into the local recorder for the parts of a time
 * range not yet covered by edge segments. Both addClip methods look up the local storage record
 * and a MediaReplaySource and pass them to an ImportClips task. The id-based one queues it on a
 * single-thread executor with event logging, while the EdgeStorage one runs it on the caller's
 * thread. For each uncovered gap the task inserts a clip and replays the gap into a recorder
 * import session. It then narrows the clip to the recorded frames or removes it. start must run
 * before the id-based addClip.
 */
package com.meldavik.vms.imports;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.MediaReplaySource;
import com.meldavik.vms.recorder.api.ClipImportResult;
import com.meldavik.vms.recorder.api.ClipImporter;
import com.meldavik.vms.recorder.api.ImportSession;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ClipsImportImpl implements ClipImporter {

    private static final Logger LOG = LoggerFactory
            .getLogger(ClipsImportImpl.class);

    /*
     * Media bridging manager.
     */
    private MediaDataManager mediaDataManager;

    /*
     * Manages media recording.
     */
    private Recorder recorder;

    /*
     * Run import tasks in a separate thread.
     */
    private ExecutorService executor;

    private DataStore dataStore;
    private EventManager eventManager;

    @Inject
    public ClipsImportImpl(MediaDataManager mediaDataManager,
                           Recorder recorder,
                           DataStore dataStore,
                           EventManager eventManager,
                           ProductInformation productInfo) {
        this.mediaDataManager = mediaDataManager;
        this.recorder = recorder;
        this.dataStore = dataStore;
        this.eventManager = eventManager;
    }

    /**
     * Only creates the executor; until this runs the executor field is null, and the EdgeStorage
     * addClip never uses it.
     */
    @Activate
    public void start() {
        LOG.info("Starting import service");
        // A single thread, so imports queued by the id-based addClip run one at a time in
        // submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    @Deactivate
    public void stop() {
        // shutdownNow attempts to interrupt a running import and discards queued ones.
        executor.shutdownNow();
    }

    /**
     * Add missing edge clips for data source indicated by supplied key.
     *
     * @param dataSourceId The id of the target data source.
     * @param startTime The start of the requested range.
     * @param endTime The end of the requested range.
     */
    @Override
    public boolean addClip(String dataSourceId,
                           DateTime startTime,
                           DateTime endTime) throws Exception {
        // Returns false, queuing nothing, when the data source is unknown or no replay source is
        // available. True only means the import was queued; its outcome is not reported to the
        // caller.
        DataSourceInfo dataSourceInfo = dataStore
                .getById(DataSourceInfo.class, dataSourceId).orElse(null);
        if (dataSourceInfo == null) {
            return false;
        }

        DataStorageInfo recorderInfo = dataStore.readOne(DataStorageInfo.class,
                DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();

        // The replay source is looked up through the data source's parent id and covers the whole
        // requested range.
        MediaReplaySource src = mediaDataManager
                .getReplaySource(dataSourceInfo.getParent().getId(),
                        dataSourceInfo.getId(), 0, startTime,
                        Optional.of(endTime))
                .orElse(null);
        if (src == null) {
            return false;
        }

        ImportClips task = new ImportClips(recorderInfo, dataSourceInfo,
                src, startTime, endTime, true);
        // The task's ClipImportResult is discarded here; with logEvents true, the events it adds
        // are the only report of a successful range.
        executor.execute((RunnableWithCatch) () -> task.addClip());
        return true;
    }

    /**
     * Runs the import on the caller's thread and blocks until every gap has been tried, returning
     * the segments and whether communication held; no events are added on this path.
     */
    @Override
    public ClipImportResult addClip(EdgeStorage edgeStorage,
                                    DataSourceInfo dataSourceInfo,
                                    DateTime startTime,
                                    DateTime endTime) throws Exception {
        DataSourceType dataSourceType;
        // Stream types other than video and audio are requested as metadata.
        switch (dataSourceInfo.getStreamType()) {
            case VIDEO:
                dataSourceType = DataSourceType.VIDEO;
                break;
            case AUDIO:
                dataSourceType = DataSourceType.AUDIO;
                break;
            default:
                dataSourceType = DataSourceType.METADATA;
                break;
        }

        // Same local storage lookup as the id-based path; ImportClips uses it only for event
        // properties, which this path does not send.
        DataStorageInfo recorderInfo = dataStore.readOne(DataStorageInfo.class,
                DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();

        MediaReplaySource src = mediaDataManager
                .getReplaySource(edgeStorage, dataSourceInfo.getId(), 0,
                        dataSourceType, startTime, Optional.of(endTime))
                .orElse(null);
        // With no replay source nothing is imported, yet the result reports an empty segment list
        // with communication marked successful.
        if (src == null) {
            return new ClipImportResult(Collections.emptyList(),
                    true);
        }

        // logEvents is false here, so the caller learns the outcome only from the returned result.
        ImportClips task = new ImportClips(recorderInfo, dataSourceInfo,
                src, startTime, endTime, false);
        return task.addClip();
    }

    /**
     * Internal implementation of the add clip algorithm.
     */
    private class ImportClips {

        private DataStorageInfo recorderInfo;
        private DataSourceInfo dataSourceInfo;
        private MediaReplaySource src;
        private DateTime startTime;
        private DateTime endTime;
        /**
         * When true, an event is added for each range that recorded frames with successful
         * communication; only the id-based addClip sets it.
         */
        private boolean logEvents;

        ImportClips(DataStorageInfo recorderInfo,
                    DataSourceInfo dataSourceInfo,
                    MediaReplaySource src,
                    DateTime startTime,
                    DateTime endTime,
                    boolean logEvents) {
            this.recorderInfo = recorderInfo;
            this.dataSourceInfo = dataSourceInfo;
            this.src = src;
            this.startTime = startTime;
            this.endTime = endTime;
            this.logEvents = logEvents;
        }

        /**
         * The replay source is stopped on every exit, including after an exception or when nothing
         * needed importing; Suppressor is given LOG::warn to handle a failure of that stop.
         */
        ClipImportResult addClip() {
            try {
                return addClipInternal();
            } finally {
                Suppressor.start().doSuppressed(src::stop)
                        .suppress(LOG::warn);
            }
        }

        private ClipImportResult addClipInternal() {

            // Existing edge segments.
            List<SegmentInfo> oldSegments = dataStore.readAll(SegmentInfo.class,
                    Query.and(SegmentInfo.Field.DATA_SOURCE.isEqualTo(dataSourceInfo),
                            SegmentInfo.Field.MEDIA_SRC.isEqualTo(MediaSourceEnum.EDGE),
                            SegmentInfo.Field.END_TIME.greaterThanOrEqual(startTime),
                            SegmentInfo.Field.START_TIME.lessThanOrEqual(endTime)));

            // The query keeps EDGE segments of this source that overlap the request: each ends at
            // or after startTime and starts at or before endTime. Each becomes a closed range, and
            // TreeRangeSet merges ranges that overlap or touch.
            RangeSet<DateTime> existing = TreeRangeSet.create();
            oldSegments.forEach(s -> existing.add(Range.closed(s.getStartTime(),
                    s.getEndTime().get())));

            // Need to import ranges.
            RangeSet<DateTime> needToImport = existing.complement()
                    .subRangeSet(Range.closed(startTime, endTime));

            // needToImport is the request minus existing coverage. Example: request [10:00, 11:00]
            // with one segment [10:15, 10:30] gives [10:00, 10:15) and (10:30, 11:00]; with no
            // segments it is the whole request. Range.closed throws IllegalArgumentException if
            // startTime is after endTime.
            LOG.info("Need to import {} ({})", needToImport, existing);

            // Already fully covered: the existing segments are returned as successful without
            // starting the replay source.
            if (needToImport.isEmpty()) {
                return new ClipImportResult(oldSegments, true);
            }

            // Points to segments corresponding to all imported clips.
            List<SegmentInfo> allSegments = new ArrayList<>(oldSegments);
            // Stays true only if every range communicated successfully; a failed range does not
            // stop the later ones from being tried.
            boolean communicationSuccess = true;
            // Started once here; each range then repositions the same source with setPlayRange.
            src.start();
            for (Range<DateTime> range : needToImport.asRanges()) {
                ClipImportResult result = addClipRange(range);
                allSegments.addAll(result.getSegmentList());
                if (!result.isSuccessfulCommunication()) {
                    communicationSuccess = false;
                }
            }

            return new ClipImportResult(allSegments, communicationSuccess);
        }

        /**
         * Imports one gap. The clip is inserted first with the gap's endpoints, which for open
         * ends are the excluded bound values, and is later trimmed or removed.
         */
        private ClipImportResult addClipRange(Range<DateTime> range) {

            // A clip info corresponding to the requested start/end time.
            ClipInfo clipInfo = ClipInfo.builder()
                    .dataSource(dataSourceInfo)
                    .startTime(range.lowerEndpoint())
                    .eventType("timed")
                    .endTime(range.upperEndpoint())
                    .open(false)
                    .build();
            dataStore.insert(clipInfo);

            // Actual clip extent
            ImportSession importSession = null;
            // Stays false if beginImport or the replay throws, so a range that fails that way
            // reports failed communication.
            boolean communicationSuccessful = false;
            try {
                importSession = recorder.beginImport(src,
                            dataSourceInfo,
                            range.lowerEndpoint());

                src.setPlayRange(range.lowerEndpoint(), Optional.of(range.upperEndpoint()));
                src.resume();
                LOG.info("Starting import {}", range);
                // Polls once a second; the loop ends only when the source finishes or stops being
                // healthy.
                while (src.isHealthy() && !src.isFinished()) {
                    SleepUtil.sleepForSeconds(1);
                    LOG.debug("Import in progress");
                }
                if (src.isFinished()) {
                    // We got everything.
                    // Note that it is entirely possible that network connectivity
                    // failed between edge and recorder.
                    communicationSuccessful = true;
                } else {
                    // Connectivity has been either restored or is shut-down
                    // gracefully.
                    communicationSuccessful = src.isConnected();
                }
                LOG.info("Finishing import, range: {}, healthy: {}, " +
                                 "finished: {}, communication successful: {}",
                         range, src.isHealthy(), src.isFinished(), communicationSuccessful);
            } catch (Exception ex) {
                LOG.warn("Caught exception while importing clips", ex);
                // We are going to delete the whole clip, that is if there was any
            }

            DateTime importStartTime;
            DateTime importEndTime;
            List<SegmentInfo> importedSegments;
            // The session is stopped before its frame times and segments are read. Without a
            // session, as when beginImport throws, the clip has no extent and no segments are
            // reported.
            if (importSession != null) {
                importSession.stop();
                importStartTime = importSession.getFirstRecordedFrameTime().orElse(null);
                importEndTime = importSession.getLastRecordedFrameTime().orElse(null);
                importedSegments = importSession.getAllOpenSegments();
            } else {
                importStartTime = null;
                importEndTime = null;
                importedSegments = Collections.emptyList();
            }

            // Both the first and last frame times are needed to keep the clip; if either is absent
            // the clip is removed, even when communication succeeded.
            if (importStartTime != null && importEndTime != null) {
                // Update the clip to the actually imported extent.
                dataStore.update(ClipInfo.class, clipInfo.identity(),
                        ImmutableList.of(ClipInfo.Field.START_TIME.set(importStartTime),
                                ClipInfo.Field.END_TIME.set(importEndTime)));
            } else {
                // No clip was imported, delete the wrapper now.
                dataStore.remove(clipInfo);
            }

            // An event needs all three: logging enabled, successful communication and a recorded
            // extent. It carries the recorder and source ids plus the imported start and end
            // times.
            if (logEvents && communicationSuccessful &&
                    importStartTime != null && importEndTime != null) {
                SerenityEvent.Builder eventBuilder = SerenityEvent.builder()
                        .addProperties(EventPropertyKey.DATA_STORAGE_ID, recorderInfo.getId())
                        .addProperties(EventPropertyKey.DATA_SOURCE_ID, dataSourceInfo.getId());

                eventBuilder.situation(InternalSituationTypeEnum.SYSTEM_CLIP_ADDED)
                        .addProperties(EventPropertyKey.START_TIME, importStartTime)
                        .addProperties(EventPropertyKey.END_TIME, importEndTime);

                LOG.info("Added edge clip for times [{}..{}] from [{}] to local " +
                                "recorder successfully",
                        importStartTime, importEndTime, dataSourceInfo.getId());

                eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, eventBuilder.build());
            }

            // Imported segments are returned even when communication failed, so callers get
            // whatever was recorded for the range.
            return new ClipImportResult(importedSegments, communicationSuccessful);
        }
    }
}
