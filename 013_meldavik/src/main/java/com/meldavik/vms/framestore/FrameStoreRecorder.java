/*
 * Records live media streams for the data sources assigned to the local storage node and answers
 * playback queries from the recorded segment, file and gap rows in the datastore. On activation it
 * registers database hooks and clears the capturing flags. It then, off the activation thread,
 * recovers rows left open and schedules periodic jobs. The 5-second sync job keeps one
 * SessionMaintenanceTask per data source and media source in the shared tasks map, and each task
 * starts, watches and restarts its RecordSession, opening a gap row when a stream fails and
 * closing it when data flows again. Read methods pick segments and files to build stream
 * configurations, metadata frames, thumbnails, live snapshots and replay sources. The hooks feed
 * device, data source and storage changes back into the tasks and into the gap-filler setting.
 */
package com.meldavik.vms.framestore;

import static com.meldavik.vms.util.Comparables.greaterThan;
import static com.meldavik.vms.util.Comparables.lessThan;
import static com.meldavik.vms.util.expressions.Query.and;
import static com.meldavik.vms.util.expressions.Query.or;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.inject.Inject;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.transcoders.Imm180Transcoder;
import com.meldavik.stargate.media.transcode.transcoders.Imm270Transcoder;
import com.meldavik.stargate.media.transcode.transcoders.Imm360Transcoder;
import com.meldavik.stargate.media.transcode.transcoders.Renderer;
import com.meldavik.stargate.media.transcode.transcoders.StdTranscoder;
import com.meldavik.stargate.media.transcode.transcoders.Transcoder;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.assignment.api.ManagedDataSource;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.HibernateUtil;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.framestore.common.FramestoreFileReader;
import com.meldavik.vms.framestore.playback.FramestoreReplaySource;
import com.meldavik.vms.framestore.playback.FramestoreSource;
import com.meldavik.vms.framestore.recording.RecordSession;
import com.meldavik.vms.framestore.recovery.FramestoreRecovery;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.media.access.api.DataSourceNotFoundException;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.media.access.api.MediaReplaySource;
import com.meldavik.vms.media.access.api.RecordedMediaProvider;
import com.meldavik.vms.recorder.api.ImportSession;
import com.meldavik.vms.recorder.api.PlaybackSource;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.recorder.api.types.StreamConfiguration;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.GapFillerStatusEnum;
import com.meldavik.vms.serenity.types.GapReasonEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.MultimapCollector;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.api.event.StreamRestoredEvent;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.GapInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Named;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves both the Recorder and RecordedMediaProvider roles, so its fields are read
 * and written by scheduler threads, database hook callbacks and shell commands at the same time.
 */
@Component
@Named("recorder")
public class FrameStoreRecorder implements Recorder, RecordedMediaProvider {

    static final String CONFIG_NAME = "com.meldavik.vms.framestore.FrameStoreRecorder";
    private static final String LAST_UP_TIME = "uptime";
    private static final Logger LOG = LoggerFactory.getLogger(FrameStoreRecorder.class);
    /**
     * Only the initial capacity of the set of managed data source ids that sync builds on each
     * pass; more ids still fit.
     */
    private static final int EXPECTED_MAX_DATA_SOURCES = 64;
    private static final int MAX_FAILURE_COUNT = 10;
    /**
     * Backoff grows by this many seconds per consecutive failure: the third failure waits 3 * 90 =
     * 270 s before the next attempt.
     */
    private static final int FAILURE_RETRY_TIMEOUT_FACTOR = 90;
    /**
     * Backoff cap reached at MAX_FAILURE_COUNT failures: 10 * 90 = 900 seconds.
     */
    private static final Duration MAX_FAILURE_TIMEOUT = Duration.standardSeconds(MAX_FAILURE_COUNT * FAILURE_RETRY_TIMEOUT_FACTOR);

    /**
     * Bounds the feed-and-render rounds in getThumbnails, and so also the number of images it
     * returns, since each round adds at most one.
     */
    private static final int MAX_THUMBNAILS = 50;
    /**
     * Length of the play window that selectSegment assumes when the caller gives no end time: 5 s
     * after the requested time when playing forward, 5 s before it otherwise.
     */
    private static final long SEGMENT_PLAYTIME_THRESHOLD_MS = 5000L;

    private MediaDataManager mediaDataManager;
    private DataStore datastore;
    private TaskScheduler maintenancePool;
    /**
     * Data source id to media source to maintenance task. The concurrent maps let shell commands,
     * hooks and pool jobs read while sync adds and removes entries.
     */
    private Map<String, Map<MediaSourceEnum, SessionMaintenanceTask>> tasks = new ConcurrentHashMap<>();
    private RecorderConfig conf;
    private VolumeManager volumeManager;
    private AssignmentController assignmentController;
    private EventManager eventManager;
    private DeviceDbHook deviceDbHook = new DeviceDbHook();
    private DataSourceDbHook dataSourceDbHook = new DataSourceDbHook();
    private DataStorageDbHook dataStorageDbHook = new DataStorageDbHook();
    /**
     * Empty when the local storage is not a gap filler, otherwise its configured attempt count. It
     * is set in start and by DataStorageDbHook and copied onto each gap a task closes.
     */
    private Optional<Integer> gapFillerAttempts;
    /**
     * Built in startAsync, so it exists before its periodic job first runs six minutes later.
     */
    private MetaFileGapsDetector metaFileGapsDetector;
    /**
     * Short-lived results of streamConfiguration: an entry expires 10 seconds after its last read,
     * and at most 50 are kept.
     */
    private Cache<String,StreamConfiguration> streamConfigQueryCache = CacheBuilder.newBuilder()
                    .expireAfterAccess(10, TimeUnit.SECONDS)
                    .maximumSize(50)
                    .build();

    @Inject
    public FrameStoreRecorder(MediaDataManager mediaDataManager, DataStore datastore, VolumeManager volumeManager,
                              AssignmentController assignmentController, EventManager eventManager) {
        this.mediaDataManager = mediaDataManager;
        this.datastore = datastore;
        this.volumeManager = volumeManager;
        this.assignmentController = assignmentController;
        this.eventManager = eventManager;
    }

    @Activate
    public void start() {
        LOG.info("Recorder starting");
        // Device and data source hooks go in before the storage row is read; the storage hook goes
        // in only after gapFillerAttempts has its first value, so the hook cannot run against an
        // unset field.
        datastore.registerDbHook(DeviceInfo.class, deviceDbHook);
        datastore.registerDbHook(DataSourceInfo.class, dataSourceDbHook);
        // Start requires exactly one local DataStorageInfo row to exist; Optional.get throws
        // NoSuchElementException when there is none.
        DataStorageInfo localRecorder = datastore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
        gapFillerAttempts = localRecorder.isGapFiller().orElse(false) ? localRecorder.getGapFillerAttempts() : Optional.empty();
        datastore.registerDbHook(DataStorageInfo.class, dataStorageDbHook);
        conf = ConfigUtil.readConfig(getClass().getName(), RecorderConfig.class, RecorderConfig.builder().build());
        CommandHandlerUtil.registerHandlers(this);
        maintenancePool = new TaskScheduler(10, "FrameStoreRecorder");
        // Every assignment marked capturing is reset to neither capturing nor recording. This way
        // no row claims a live stream until a session here has received data and
        // setRecordAndCapture writes the flags again.
        datastore.update(DataSourceAssignmentInfo.class,
                        DataSourceAssignmentInfo.Field.CAPTURING.isEqualTo(true),
                        DataSourceAssignmentInfo.Field.CAPTURING.set(false),
                        DataSourceAssignmentInfo.Field.RECORDING.set(false));
        // Recovery and scheduling can take long, because reportRecorderOfflineGaps may wait up to
        // an hour, so they run asynchronously and activation returns at once.
        ParallelUtil.doAsynchronous(this::startAsync);
    }

    private void startAsync() throws Exception {
        // The synchronous part of recover runs first: it closes open segments and writes offline
        // gaps. The sync job is scheduled only after that, so no new session opens a segment that
        // this pass would then close.
        if (conf.isRecoverFiles()) {
            recover();
        }
        // sync runs immediately and then every 5 s. Packet loss is first checked after 120 s and
        // then every 120 s. The uptime heartbeat is written each minute.
        maintenancePool.scheduleAtFixedRate((RunnableWithCatch) this::sync, 0, 5, TimeUnit.SECONDS);
        maintenancePool.scheduleAtFixedRate((RunnableWithCatch) this::checkPacketLoss, 120, 120, TimeUnit.SECONDS);
        maintenancePool.scheduleAtFixedRate((RunnableWithCatch) this::updateUptime, 0, 1, TimeUnit.MINUTES);
        metaFileGapsDetector = new MetaFileGapsDetector(datastore);
        // Fixed delay rather than fixed rate, so a slow gap scan never overlaps the next one.
        maintenancePool.scheduleWithFixedDelay(this::createMetaFileGapsIfNecessary, 6, 5, TimeUnit.MINUTES);
    }

    private void updateUptime() {
        // update returns false when no row matched, which on a fresh database means the uptime
        // property does not exist yet, so it is inserted instead.
        if (!datastore.update(PropertyInfo.class,
                PropertyInfo.Field.NAME.isEqualTo(LAST_UP_TIME),
                PropertyInfo.Field.VALUE.set(DateTime.now().toString()))) {
            datastore.insert(new PropertyInfo(LAST_UP_TIME, DateTime.now().toString()));
        }
    }

    private void recover() {
        // The open segments are read before the update below, because the update gives them all an
        // end time and they could no longer be told apart from segments that were closed normally.
        List<SegmentInfo> segmentsToClose = datastore.readAll(SegmentInfo.class, SegmentInfo.Field.END_TIME.doesNotExist());
        // Provisional end of now for every open segment; adjustSegmentEndTimes later pulls it back
        // to the real end of the segment's files.
        datastore.update(SegmentInfo.class, SegmentInfo.Field.END_TIME.doesNotExist(), SegmentInfo.Field.END_TIME.set(DateTime.now()));

        Optional<PropertyInfo> lastUptimeProp = datastore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(LAST_UP_TIME));
        // The uptime property is present only if the recorder has run on this database before. Its
        // value marks the last minute the recorder was known to be up, which becomes the start of
        // the offline gaps.
        lastUptimeProp.ifPresent(this::reportRecorderOfflineGaps);

        // The file work runs on the pool so recover returns quickly. The order matters: meta files
        // and files are recovered first, and adjustSegmentEndTimes runs last, so it reads file end
        // times only after both recovery passes have run. Any exception is reported as a fault
        // instead of escaping the pool thread.
        maintenancePool.execute(() -> {
            try {
                recoverMetaFiles();
                recoverFiles();
                adjustSegmentEndTimes(segmentsToClose);
            } catch (Exception ex) {
                FaultUtil.reportFault(this, "Recording-1", ex);
            }
        });
    }

    private void reportRecorderOfflineGaps(PropertyInfo gapStart) {
        try {
            // Waits up to an hour for assignments to sync. On timeout or interrupt it logs and
            // goes on with whatever managed data sources the controller has at that point.
            assignmentController.waitForSync(1, TimeUnit.HOURS);
        } catch (TimeoutException | InterruptedException ex) {
            LOG.warn("Could not wait for assignment controller to sync", ex);
        }
        List<DataSourceInfo> dataSources = assignmentController.getManagedDataSources();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            List<GapInfo> gaps = datastore.readAll(GapInfo.class, Query.and(
                            GapInfo.Field.END_TIME.doesNotExist(),
                            GapInfo.Field.DATA_SOURCE.isIn(dataSources))
            );
            // Data sources that already have an open gap are skipped below, so a second gap is not
            // opened over the same outage.
            Set<String> dsWithOpenGaps = gaps.stream()
                            .map(g -> g.getDataSource().get().getId())
                            .collect(Collectors.toSet());

            // The heartbeat is written once a minute, so the gap start can be up to a minute
            // before the real outage. If the last write was at 10:03:00 and the recorder stopped
            // at 10:03:50, the gap starts at 10:03:00.
            DateTime gapStartDateTime = new DateTime(gapStart.getValue());

            // Only enabled data sources get a STORAGE_OFFLINE gap. It stays open until a session
            // for that source receives data and runTask sets its end time.
            dataSources.stream()
                    .filter(ds -> ds.isEnabled())
                    .filter(ds -> !dsWithOpenGaps.contains(ds.getId()))
                    .forEach(ds -> datastore.insert(
                            GapInfo.builder()
                                    .dataSource(ds)
                                    .reason(GapReasonEnum.STORAGE_OFFLINE)
                                    .startTime(gapStartDateTime)
                                    .build()));

            tx.commit();
        }

    }

    private void recoverMetaFiles() {
        Stopwatch sw = Stopwatch.createStarted();
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Only meta files whose segment has an end time are taken, which after recover
            // includes every segment it has just closed. All recoveries share one transaction and
            // one commit.
            List<MetaFileInfo> openMf = datastore.readAll(MetaFileInfo.class, Query.and(
                            MetaFileInfo.Field.END_TIME.doesNotExist(),
                            MetaFileInfo.Field.SEGMENT.join(SegmentInfo.Field.END_TIME.exists())));
            AlwaysLogger.log("Beginning recovery of {} MetaFiles", openMf.size());
            // A failure on one meta file is logged as a warning and does not stop recovery of the
            // others.
            Suppressor.start()
                    .doSuppressedForEach(openMf, mf -> FramestoreRecovery.recoverOpenMetaFile(mf, datastore))
                    .suppress(LOG::warn);
            tx.commit();
            AlwaysLogger.log("Completed recovery of {} MetaFiles after {}", openMf.size(), sw);
        }
    }

    private void recoverFiles() {
        Stopwatch sw = Stopwatch.createStarted();
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Files still flagged open inside segments that now have an end time; each is handed
            // to FramestoreRecovery in the same transaction.
            List<FileInfo> openFiles = datastore.readAll(FileInfo.class,
                            Query.and(FileInfo.Field.OPEN.isEqualTo(Boolean.TRUE),
                            FileInfo.Field.SEGMENT.join(SegmentInfo.Field.END_TIME.exists())));
            AlwaysLogger.log("Beginning recovery of {} Files", openFiles.size());
            Suppressor.start()
                    .doSuppressedForEach(openFiles, file -> FramestoreRecovery.recoverOpenFile(file, datastore))
                    .suppress(LOG::warn);
            tx.commit();
            AlwaysLogger.log("Completed recovery of {} Files after {}", openFiles.size(), sw);
        }
    }

    /**
     * Runs on the segments that recover closed at now, replacing that provisional end with the
     * latest end time among each segment's files. All changes go in one transaction.
     */
    private void adjustSegmentEndTimes(List<SegmentInfo> segmentsToAdjust) {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            for (SegmentInfo segmentToAdjust : segmentsToAdjust) {
                // Aggregate over the segment's files; null when the segment has no file rows.
                DateTime maxFilesEndTime = datastore.select(
                    FileInfo.Field.END_TIME.max(DateTime.class), FileInfo.Field.SEGMENT.isEqualTo(segmentToAdjust))
                    .orElse(null);

                if (segmentToAdjust.getMediaSource() == MediaSourceEnum.EDGE) {
                    // Edge segments take the time range of their files, or are dropped when they have none
                    DateTime minFilesStartTime = datastore.select(
                        FileInfo.Field.START_TIME.min(DateTime.class), FileInfo.Field.SEGMENT.isEqualTo(segmentToAdjust))
                        .orElse(null);

                    // Both bounds are needed; one is null only when the segment has no files, and
                    // then the segment is removed instead.
                    if (minFilesStartTime != null && maxFilesEndTime != null) {
                        datastore.update(SegmentInfo.class, SegmentInfo.Field.SEGMENT_ID.isEqualTo(segmentToAdjust.getSegmentId().get()),
                                ImmutableList.of(
                                        SegmentInfo.Field.START_TIME.set(minFilesStartTime),
                                        SegmentInfo.Field.END_TIME.set(maxFilesEndTime)));
                        LOG.info("Set start/end time of edge segment {} to {} {} and create clip",
                            segmentToAdjust.getSegmentId().get(), minFilesStartTime, maxFilesEndTime);
                        continue;
                    } else {
                        datastore.remove(segmentToAdjust);
                        LOG.info("Removed edge segment with no files {}", segmentToAdjust.getSegmentId().get());
                        continue;
                    }
                }

                // A non-edge segment without files keeps the provisional end time that recover
                // set.
                if (maxFilesEndTime != null) {
                    datastore.update(SegmentInfo.class, SegmentInfo.Field.SEGMENT_ID.isEqualTo(segmentToAdjust.getSegmentId().get()),
                        SegmentInfo.Field.END_TIME.set(maxFilesEndTime));
                    LOG.info("Set endtime of segment {} to {}", segmentToAdjust.getSegmentId().get(), maxFilesEndTime);
                }
            }
            tx.commit();
        }
    }

    @Deactivate
    public void stop() throws InterruptedException {
        LOG.info("Recorder stopping");
        // Hooks are removed first so no new hook work is queued. Then the pool is shut down, every
        // task is cancelled (stopping its session and clearing the flags), and the pool is given
        // up to 5 s to finish. Each step's failure is suppressed, so the later steps still run.
        Suppressor.start()
                .doSuppressed(() -> datastore.unregisterDbHook(DeviceInfo.class, deviceDbHook))
                .doSuppressed(() -> datastore.unregisterDbHook(DataSourceInfo.class, dataSourceDbHook))
                .doSuppressed(() -> datastore.unregisterDbHook(DataStorageInfo.class, dataStorageDbHook))
                .doSuppressed(maintenancePool::shutdownNow)
                .doSuppressedForEach(tasks.values().stream().flatMap(m -> m.values().stream()), SessionMaintenanceTask::cancel)
                .doSuppressed(() -> maintenancePool.awaitTermination(5, TimeUnit.SECONDS))
                .finish();
        // A final heartbeat, so the next start dates its offline gaps from this shutdown rather
        // than from the last scheduled write.
        updateUptime();
    }

    @Command(name = "rs", description = "Print recording session stats", optionalParams = true)
    public void stats(ShellPrintWriter printWriter, String clear) throws DataStoreException {
        if ("clear".equalsIgnoreCase(clear)) {
            tasks.values().stream()
                    .forEach(m -> m.forEach((src, task) -> {
                        RecordSession session = task.getSession();
                        if (session != null) {
                            session.clearPacketLoss();
                        }
                    }));
            return;
        }
        // Atomic holders are used only because the lambdas below need effectively-final
        // accumulators; each holds the running total of the table pass.
        AtomicDouble bitRate = new AtomicDouble(0);
        AtomicInteger streamsWithPacketloss = new AtomicInteger();
        OutputTable goodTable = OutputTable.builder()
                .title("Recording Sessions")
                .column("Data Source ID", "%s")
                .column("IP", "%s")
                .column("Source")
                .column("Media Type", "%s")
                .column("Bit Rate", "%s")
                .column("PacketLoss %", "%.3f")
                .column("Stream Time", "%s")
                .column("Record Time", "%s")
                .shellPrintWriter(printWriter)
                .build();

        OutputTable badTable = OutputTable.builder()
                .title("Failed Sessions")
                .column("Data Source ID", "%s")
                .column("IP", "%s")
                .column("Failures", "%d")
                .column("Next Retry", "%s")
                .shellPrintWriter(printWriter)
                .build();

        tasks.values().stream()
                .forEach(m -> m.forEach((src, task) -> {
                    RecordSession session = task.getSession();
                    if (session != null) {
                        bitRate.addAndGet(session.getBitRate());
                        // Stream time is the time reference of the newest I-frame on track 0, or
                        // null when there is none yet.
                        DateTime latestFrameTime = session.getLatestIFrame(0).map(WrappedBuffer::getTimeReferenceOpt)
                                .map(o -> o.orElse(null))
                                .orElse(null);
                        // The ratio is turned into a percent. A ratio of 0.004 shows as 0.400, and
                        // with the 0.5 threshold below it is not counted as a stream with packet
                        // loss.
                        double pls = session.getPacketlossStats() * 100.00;
                        goodTable.addRow(
                                session.getDataSourceId(),
                                session.getDeviceIp(),
                                src,
                                session.getMediaType(),
                                AutoScale.bitrate(session.getBitRate()),
                                pls,
                                latestFrameTime,
                                session.getLastRecordedFrameTime().orElse(null)
                        );
                        if (pls > 0.5) {
                            streamsWithPacketloss.getAndIncrement();
                        }
                    } else {
                        DataSourceInfo datasource = task.info;
                        badTable.addRow(
                                datasource.getId(),
                                datasource.getParent().getHost(),
                                task.failureCount,
                                task.nextTry
                        );
                    }
                }));

        if (goodTable.getRowCount() > 0) {
            goodTable.print();
            printWriter.println("");
        }
        if (badTable.getRowCount() > 0) {
            badTable.print();
            printWriter.println("");
        }
        // The doubled percent sign prints a literal % in the summary.
        printWriter.printf("Summary: %d streams, %s total, %d failed streams, %d streams with packetloss > 0.5%% %n",
                goodTable.getRowCount(),
                AutoScale.bitrate(bitRate),
                badTable.getRowCount(),
                streamsWithPacketloss.get()
        );
    }

    /**
     * Synchronized with ffr and changeSessionStreamSource, so their walks over the task maps do
     * not interleave with this reconcile pass.
     */
    private synchronized void sync() throws DataStoreException {
        Set<String> dataSources = new HashSet<>(EXPECTED_MAX_DATA_SOURCES);
        for (ManagedDataSource managedSource : assignmentController.getManagedSources()) {
            DataSourceInfo dataSource = managedSource.getDataSource();
            Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource = tasks.computeIfAbsent(dataSource.getId(), dsid -> new ConcurrentHashMap<>());
            DataStorageInfo recorder = managedSource.getDataStorage();
            // The wanted media sources come from the managed storage's video stream source setting
            // and the number of data interfaces.
            Set<MediaSourceEnum> desiredSrcs = getSrcs(recorder.getVideoStreamSource(), dataSource).collect(Collectors.toSet());
            desiredSrcs.forEach(mediaSrc -> {
                if (!tasksForDataSource.containsKey(mediaSrc)) {
                    // Only one task per data source writes the assignment's recording and
                    // capturing flags: the only task when one media source is wanted, or the
                    // PRIMARY task when both are. With BOTH, the SECONDARY task leaves the flags
                    // alone.
                    boolean trackRecordAndCapturing = desiredSrcs.size() == 1 || mediaSrc == MediaSourceEnum.PRIMARY;
                    // The first run is immediate, then every 10 s. The cast holds because
                    // scheduleTaskAtFixedRate is given the task instance itself.
                    SessionMaintenanceTask task = (SessionMaintenanceTask) maintenancePool.scheduleTaskAtFixedRate(
                        new SessionMaintenanceTask(dataSource, recorder, mediaSrc, trackRecordAndCapturing), 0, 10, TimeUnit.SECONDS);
                    tasksForDataSource.put(mediaSrc, task);
                    tasks.put(dataSource.getId(),  tasksForDataSource);
                }
            });
            // Tasks whose media source is no longer wanted are cancelled. For example, changing
            // the setting from BOTH to SECONDARY cancels the PRIMARY task on the next pass.
            Sets.difference(tasksForDataSource.keySet(), desiredSrcs).forEach(ms -> {
                LOG.info("Shutting down task for {} stream on {}", ms, dataSource.getId());
                tasksForDataSource.remove(ms).cancel();
            });
            // Every managed data source is recorded, even one with no wanted media sources, so its
            // possibly empty inner map is kept.
            dataSources.add(dataSource.getId());
        }
        // Data sources no longer managed here lose their whole entry, and each of their tasks is
        // cancelled.
        Sets.difference(tasks.keySet(), dataSources)
                .forEach(id -> tasks.remove(id).values().forEach(SessionMaintenanceTask::cancel));
    }

    private Stream<MediaSourceEnum> getSrcs(StreamSourceEnum videoStreamSource, DataSourceInfo dataSource) {
        // A data source with no interfaces records nothing, and one with a single interface always
        // records PRIMARY. Only with two or more interfaces does the setting matter: SECONDARY
        // gives only SECONDARY, BOTH gives both, and any other value keeps PRIMARY.
        Set<MediaSourceEnum> srcs = EnumSet.of(MediaSourceEnum.PRIMARY);
        if (dataSource.getDataInterfaces().isEmpty()) { return Stream.empty(); }
        if (dataSource.getDataInterfaces().size() > 1) {
            switch (videoStreamSource) {
                case SECONDARY:
                    srcs = EnumSet.of(MediaSourceEnum.SECONDARY);
                    break;
                case BOTH:
                    srcs = EnumSet.of(MediaSourceEnum.PRIMARY, MediaSourceEnum.SECONDARY);
                    break;
                default:
                    break;
            }
        }
        return srcs.stream();
    }

    @Command(description = "Force retry of failed record sessions")
    public synchronized void ffr() throws DataStoreException {
        tasks.values().stream()
                .flatMap(m -> m.values().stream())
                .forEach(SessionMaintenanceTask::retry);
    }

    private Duration getBackoffInterval(int count) {
        // Zero failures give a zero interval; 1 to 9 failures give count * 90 s; 10 or more give
        // the 900 s cap.
        if (count < MAX_FAILURE_COUNT) {
            return Duration.standardSeconds(count * FAILURE_RETRY_TIMEOUT_FACTOR);
        }
        return MAX_FAILURE_TIMEOUT;
    }

    private void checkPacketLoss() {
        for (Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource : tasks.values()) {
            // Each data source reports through at most one session, whichever live one findAny
            // returns, even when both media sources are recording.
            tasksForDataSource.values()
                .stream()
                .map(SessionMaintenanceTask::getSession)
                .filter(session -> session != null)
                .findAny()
                .ifPresent(session -> session.reportPacketLossIfNecessary());
        }
    }

    @Override
    public Optional<WrappedBuffer> getMetadata(String dataSourceId, DateTime time) throws RecorderException {
        // Both resources close on exit; the datastore block keeps the file lookup read-only.
        try(Transaction<RuntimeException> tx = Transaction.begin();
            Resource rx = datastore.beginReadOnlyBlock()) {

            Optional<FileInfo> fileInfo = getFile(dataSourceId, time);
            // Fails when no file of this data source starts at or before the time, and also when
            // the frame cannot be read.
            if (!fileInfo.isPresent()) {
                throw new RecorderException("No file found for %s before %s", dataSourceId, time);
            }

            FileInfo file = fileInfo.get();
            Optional<WrappedBuffer> metadata = findFileFrame(file, time);
            if (!metadata.isPresent()) {
                throw new RecorderException("No metadata found for %s before %s", dataSourceId, time);
            }
            return metadata;
        }
    }

    private Optional<FileInfo> getFile(String dataSourceId, DateTime time) {
        try(SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100, "Getting file for %s at %s", dataSourceId, time)) {

            // Considers segments of any media source that started at or before the time, and from
            // their files takes the one with the latest start at or before the time.
            Operation<SegmentInfo> segmentInfoOp = and(
                    SegmentInfo.Field.DATA_SOURCE.join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId)),
                    SegmentInfo.Field.START_TIME.lessThanOrEqual(time)
            );
            Query<FileInfo> query = and(
                    FileInfo.Field.START_TIME.lessThanOrEqual(time),
                    FileInfo.Field.SEGMENT.join(segmentInfoOp)
            ).orderDesc(FileInfo.Field.START_TIME).limit(1);
            return datastore.readOne(FileInfo.class, query);
        }
    }

    private Optional<WrappedBuffer> findFileFrame(FileInfo file, DateTime time) {
        try(
                NioFileAccess fileAccess = FileAccessUtil.getFileAccess(Paths.get(file.getFileName()), file.getVolume());
                FramestoreFileReader reader = FramestoreFileReader.open(fileAccess)) {
            // At or past the file's last record, the last frame is returned. Otherwise the reader
            // moves forward to the first record at or after the time, then steps back once if it
            // overshot, so the frame at or just before the time is returned. With records at 100,
            // 200 and 300 and time 250, it stops at 300 and steps back to 200.
            if (reader.getLastTime() <= time.getMillis()) {
                reader.iterEnd();
            } else {
                while (reader.getRecordTime() < time.getMillis()) {
                    reader.iterNext();
                }
                if (reader.getRecordTime() > time.getMillis()) {
                    reader.iterPrev();
                }
            }
            Long recordTime = reader.getRecordTime();
            ByteBuf buf = reader.getFrame();

            WrappedBuffer wb = WrappedBuffer.wrap(buf);
            // The frame's time reference is its record time in UTC, not the requested time.
            wb.setTimeReference(new DateTime(recordTime, DateTimeZone.UTC));

            return Optional.ofNullable(wb);
        } catch (IOException e) {
            LOG.warn("Caught exception:", e);
            return Optional.ofNullable(null);
        }
    }

    @Override
    public PagingCollection<RecorderClip> getClips(String datasourceId, Optional<DateTime> startTime, Optional<DateTime> endTime, boolean sortAsc) throws RecorderException {
         Optional<DataSourceInfo> dataSource = datastore.getById(DataSourceInfo.class, datasourceId);
         // An unknown id fails at once; paging and queries are left to NormalClipsPaging.
         if (!dataSource.isPresent()) {
             throw new RecorderException("No data source found matching id %s", datasourceId);
         }
         return new NormalClipsPaging(dataSource.get(), startTime, endTime, sortAsc, datastore);
    }

    @Override
    public List<Gap> getGaps(DataSourceInfo dataSource, Optional<DateTime> startTime, Optional<DateTime> endTime) {
        // Needs the local storage row; its id is stamped on every returned gap.
        DataStorageInfo recorder = datastore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();

        DateTime now = DateTime.now();
        Query<GapInfo> gapQuery = and(GapInfo.Field.DATA_SOURCE.isEqualTo(dataSource));
        // Gap overlap with the window: a gap is kept if it is still open or ends at or after the
        // start, and begins at or before the end.
        if (startTime.isPresent()) {
            gapQuery = and(
                    gapQuery,
                    or(GapInfo.Field.END_TIME.doesNotExist(),
                            GapInfo.Field.END_TIME.greaterThanOrEqual(startTime.get()))
            );
        }
        if (endTime.isPresent()) {
            gapQuery = and(
                    gapQuery,
                    GapInfo.Field.START_TIME.lessThanOrEqual(endTime.get())
            );
        }
        gapQuery = gapQuery.orderAsc(GapInfo.Field.START_TIME);

        return datastore.readAll(GapInfo.class, gapQuery).stream()
                .map((gap) -> Gap.builder()
                        .dataStorageId(recorder.getId())
                        .dataSourceId(dataSource.getId())
                        .reason(gap.getReason())
                        .startTime(gap.getStartTime())
                        .endTime(gap.getEndTime().orElse(endTime.orElse(now)))
                        .gapFillerStatus(toGapStatus(gap))
                        .build()
                )
                .collect(Collectors.toList());
    }

    private List<SegmentInfo> getSegments(String dataSourceId, MediaSourceEnum mediaSrc, DateTime startTime, DateTime endTime, boolean sortByStartTime) {
        try(SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100, "Getting segments for %s at %s", dataSourceId, startTime)) {
            // Segment overlap with the window: it starts at or before the end and is either open
            // or ends at or after the start. A null media source matches all sources.
            Query<SegmentInfo> query =
                    and(SegmentInfo.Field.DATA_SOURCE.join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId)),
                            SegmentInfo.Field.START_TIME.lessThanOrEqual(endTime),
                            or(SegmentInfo.Field.END_TIME.doesNotExist(),
                                    SegmentInfo.Field.END_TIME.greaterThanOrEqual(startTime))
                    );
            if (mediaSrc != null) {
                query.addOperation(SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc));
            }
            if (sortByStartTime) {
                query.orderAsc(SegmentInfo.Field.START_TIME);
            }

            List<SegmentInfo> segments = datastore.readAll(SegmentInfo.class, query);
            Iterator<SegmentInfo> it = segments.iterator();
            while (it.hasNext()) {
                SegmentInfo segment = it.next();
                // Open edge segments get their end from the latest end of their files. They are
                // dropped when they have no files, or when those files all end before the window
                // starts. The end time is set on the returned object.
                if (segment.getMediaSource() == MediaSourceEnum.EDGE && !segment.getEndTime().isPresent()) {
                    DateTime maxFilesEndTime = datastore.select(
                        FileInfo.Field.END_TIME.max(DateTime.class), FileInfo.Field.SEGMENT.isEqualTo(segment))
                        .orElse(null);

                    if (maxFilesEndTime == null || startTime.isAfter(maxFilesEndTime)) {
                        it.remove();
                    } else {
                        segment.setEndTime(maxFilesEndTime);
                    }
                }
            }

            return segments;
        }
    }

    public StreamConfiguration streamConfiguration(String datasourceId, DateTime time, Optional<DateTime> endTimeOpt,
            Optional<MediaSourceEnum> mediaSrcOpt, boolean preferLQ, boolean playingForward) throws RecorderException {
        // The cache key is built from the id, the media source (or "null"), and the exact time, so
        // only repeated requests for the same instant hit the cache.
        String key = String.format("%s-%s-%s", datasourceId, mediaSrcOpt.orElse(null), time);
        StreamConfiguration cachedEntry = streamConfigQueryCache.getIfPresent(key);
        if(cachedEntry != null) {
            return cachedEntry;
        }

        // Without an end time the window collapses to the single instant.
        List<SegmentInfo> info = getSegments(datasourceId, mediaSrcOpt.orElse(null), time, endTimeOpt.orElse(time), false);
        if(info.isEmpty()) {
            throw new RecorderException("Couldn't find any info on %s at %s", datasourceId, time);
        }
        SegmentInfo segment = selectSegment(info, time, endTimeOpt, preferLQ, playingForward);
        LOG.debug("Picked {} (at {} for {})", segment.getSegmentId().get(), time, datasourceId);
        Map<Integer, String> fmtps = new HashMap<>();
        // Codec parameters are taken per track only from segments of the chosen media source; for
        // each track id the first segment in list order wins.
        info.stream().filter(seg -> seg.getMediaSource() == segment.getMediaSource())
                .forEach((i) -> fmtps.putIfAbsent(i.getTrackId(), i.getFmtp().orElse(null)));
        StreamConfiguration ret = StreamConfiguration.builder()
                .codec(segment.getCodecType())
                .trackCount((int) info.stream().map(SegmentInfo::getTrackId).distinct().count())
                .trackCodecParameters(fmtps)
                .mediaSource(segment.getMediaSource())
                .frameRate(segment.getFramerate().orElse(null))
                .build();
        streamConfigQueryCache.put(key, ret);
        // With no media source given, the result is also cached under the key of the selected
        // segment's media source, for calls that name it.
        if(!mediaSrcOpt.isPresent()) {
            String altKey = String.format("%s-%s-%s", datasourceId, segment.getMediaSource(), time);
            streamConfigQueryCache.put(altKey, ret);
        }
        return ret;
    }

    /**
     * Assumes the list of segments passed in to be freshly loaded from the database (i.e. not subject to change within the session)
     */
    public static SegmentInfo selectSegment(List<SegmentInfo> segments, DateTime time, Optional<DateTime> endTimeOpt, boolean preferLQ, boolean playingForward) {
        if (segments.size() == 1) {
            return segments.get(0);
        }

        final DateTime now = DateTime.now();
        // With time 12:00:00 and no end: forward gives 12:00:00 to 12:00:05, backward gives
        // 11:59:55 to 12:00:00. Either way the range is ordered low to high.
        final DateTime playEndTime = endTimeOpt.orElseGet(() -> playingForward ? time.plus(SEGMENT_PLAYTIME_THRESHOLD_MS) : time.minus(SEGMENT_PLAYTIME_THRESHOLD_MS));
        final Range<DateTime> playRange = playEndTime.isAfter(time) ? Range.closed(time, playEndTime) : Range.closed(playEndTime, time);

        Iterator<SegmentInfo> it = segments.iterator();
        SegmentInfo selectedSegment = it.next();
        long selectedSegmentPlayTime = getPlayTime(selectedSegment, time, playingForward, now);
        // One now is shared for the whole pass, so open segments are all measured to the same
        // instant.
        boolean selectedSegmentContainsPlayRange = containsPlayRange(selectedSegment, playRange, now);

        while (it.hasNext()) {
            SegmentInfo segment = it.next();
            long segmentPlayTime = getPlayTime(segment, time, playingForward, now);
            boolean segmentContainsPlayRange = containsPlayRange(segment, playRange, now);

            boolean selectThisSegment = false;
            // A segment that covers the play range beats one that does not. Among covering
            // segments, media source order decides: preferLQ takes the greater enum value,
            // otherwise the lesser. Among non-covering segments, the longer play time wins. A
            // covering choice is never replaced by a non-covering one, and ties keep the earlier
            // segment.
            if (!selectedSegmentContainsPlayRange && segmentContainsPlayRange) {
                selectThisSegment = true;
            } else if (selectedSegmentContainsPlayRange && segmentContainsPlayRange) {
                selectThisSegment = preferLQ
                    ? greaterThan(segment.getMediaSource(), selectedSegment.getMediaSource())
                    : lessThan(segment.getMediaSource(), selectedSegment.getMediaSource());
            } else if (!selectedSegmentContainsPlayRange && !segmentContainsPlayRange) {
                selectThisSegment = segmentPlayTime > selectedSegmentPlayTime;
            }

            if (selectThisSegment) {
                selectedSegment = segment;
                selectedSegmentPlayTime = segmentPlayTime;
                selectedSegmentContainsPlayRange = segmentContainsPlayRange;
            }
        }

        return selectedSegment;
    }

    private static long getPlayTime(SegmentInfo segment, DateTime time, boolean playingForward, DateTime now) {
        // Forward play measures from the time to the segment's end, backward from its start to the
        // time. A segment from 10:00 to 10:30 at 10:20 gives 600000 ms forward and 1200000 ms
        // backward. The value is negative when the time is outside the segment on that side.
        if (playingForward) {
            return segment.getEndTime().orElse(now).getMillis() - time.getMillis();
        }
        return time.getMillis() - segment.getStartTime().getMillis();
    }

    private static boolean containsPlayRange(SegmentInfo segment, Range<DateTime> playRange, DateTime now) {
        // Both ranges are closed, so a segment covers the play range even when the two ends touch
        // exactly; an open segment is treated as ending now.
        return Range.closed(segment.getStartTime(), segment.getEndTime().orElse(now)).encloses(playRange);
    }

    public PlaybackSource getPlaybackSource(String dataSourceId, int trackId, MediaSourceEnum mediaSource) throws RecorderException {
        try {
            // Only DataStoreException is wrapped into a RecorderException; the source is built
            // against the shared datastore.
            return new FramestoreSource(datastore, dataSourceId, trackId, mediaSource);
        } catch (DataStoreException e) {
            LOG.warn("Caught exception:", e);
            throw new RecorderException(e, "Failed to fetch source for %s", dataSourceId);
        }
    }

    private Transcoder getTranscoder(DataSourceInfo dataSource, int trackCount) {
        // A single track always uses the standard transcoder. Several tracks pick one by the exact
        // render type string, and any other value throws IllegalArgumentException.
        if (trackCount == 1) {
            return new StdTranscoder();
        }
        switch (dataSource.getRenderType()) {
            case "OPTERA_180":
                return new Imm180Transcoder();
            case "OPTERA_270":
                return new Imm270Transcoder();
            case "OPTERA_360":
                return new Imm360Transcoder();
            default:
                throw new IllegalArgumentException("No such transcoder: " + dataSource.getRenderType());
        }
    }

    @Override
    public ImmutableList<WrappedBuffer> getThumbnails(String dataSourceId, DateTime startTime, DateTime endTime, Optional<Integer> width, int intervalMS) throws RecorderException {
        try (
                Transaction<RuntimeException> tx = Transaction.begin();
                Resource rx = datastore.beginReadOnlyBlock()
        ) {
            // Segments are ordered by start time. If any SECONDARY segment overlaps the window,
            // only SECONDARY segments are used.
            List<SegmentInfo> info = getSegments(dataSourceId, null, startTime, endTime, true);
            if (info.isEmpty()) {
                throw new RecorderException("No data found for %s at %s", dataSourceId, startTime);
            }
            if (info.stream().anyMatch((seg) -> seg.getMediaSource() == MediaSourceEnum.SECONDARY)) {
                info = info.stream().filter((seg) -> seg.getMediaSource() == MediaSourceEnum.SECONDARY).collect(Collectors.toList());
            }
            ListMultimap<Integer, SegmentInfo> segments = info.stream().collect(MultimapCollector.create(SegmentInfo::getTrackId, Function.identity()));
            DataSourceInfo dataSource = datastore.getById(DataSourceInfo.class, dataSourceId).get();

            // Tracks are assumed to be numbered 1 to n. With track ids 1 and 3 the count is 2, and
            // the loop fails on the missing track 2.
            long trackCount = info.stream().mapToInt(SegmentInfo::getTrackId).distinct().count();
            try (Transcoder xcode = getTranscoder(dataSource, (int) trackCount);
                 Renderer renderer = xcode.getRenderer()) {
                renderer.setQuality(80);
                if (width.isPresent()) {
                    renderer.setOutputDimensions(width.get(), -1);
                }
                List<FramestoreSource> srcs = new ArrayList<>();
                // The sources are stopped through the transaction's rollback action, which holds
                // the same list the loop fills.
                tx.registerRollbackAction(() -> srcs.forEach(FramestoreSource::stop));
                for (int j = 0; j < trackCount; j++) {
                    int trackId = j + 1;
                    if (!segments.containsKey(trackId)) {
                        throw new RecorderException("No segment found for %s [%d]", dataSourceId, trackId);
                    }
                    // For each track, the earliest overlapping segment configures both its source
                    // and the matching sink.
                    SegmentInfo segmentInfo = segments.get(trackId).get(0);
                    FramestoreSource src = new FramestoreSource(datastore, dataSourceId, trackId, segmentInfo.getMediaSource());
                    srcs.add(src);
                    src.configure(segmentInfo, startTime, endTime, intervalMS, true);
                    xcode.configureSink(j, MediaType.parse(segmentInfo.getCodecType()), segmentInfo.getFmtp());
                }

                ImmutableList.Builder<WrappedBuffer> bufs = ImmutableList.builder();
                // Each round feeds one frame per track and renders once the renderer is ready. As
                // soon as any track runs out of frames, the images gathered so far are returned.
                for (int i = 0; i < MAX_THUMBNAILS; i++) {
                    for (int j = 0; j < srcs.size(); j++) {
                        FramestoreSource src = srcs.get(j);
                        Optional<WrappedBuffer> buf = src.getNextFrame();
                        if (!buf.isPresent()) {
                            return bufs.build();
                        }
                        xcode.addInput(j, buf.get());
                    }
                    if (renderer.isReady()) {
                        bufs.add(renderer.render());
                    }
                }

                return bufs.build();
            }
        } catch (DataStoreException ex) {
            throw new RecorderException(ex, "DB access failed while getting thumbnails");
        }
    }

    //Prefer to sample from the stream with the highest mediaSrc type
    private SessionMaintenanceTask pickSourceForSnapshot(Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource)
        throws RecorderException {
        // Null when no task of the data source currently has a session.
        return tasksForDataSource.entrySet()
                .stream()
                .sorted((e1, e2) -> e2.getKey().compareTo(e1.getKey()))
                .filter(e -> e.getValue().getSession() != null)
                .findFirst()
                .map(Entry::getValue)
                .orElse(null);
    }

    public Optional<WrappedBuffer> getLiveSnapshot(String dataSourceId, Optional<Integer> width) throws RecorderException {
        // Only data sources with an entry in tasks are accepted; an entry with no live session
        // gives empty rather than an error.
        if (!tasks.containsKey(dataSourceId)) {
            throw new RecorderException("We are not recording data source %s", dataSourceId);
        }

        Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource = tasks.get(dataSourceId);
        SessionMaintenanceTask task = pickSourceForSnapshot(tasksForDataSource);
        if (task == null) {
            return Optional.empty();
        }
        RecordSession session = task.getSession();
        // The session is read again, because runTask can clear it under the task lock between the
        // pick and here.
        if (session == null) {
            return Optional.empty();
        }
        if (!session.getMediaType().is(MediaType.ANY_VIDEO_TYPE)) {
            throw new RecorderException("This is not a video data source!");
        }

        int trackCount = session.getSource().getTrackCount();
        try (Transcoder xcode = getTranscoder(task.info, trackCount);
             Renderer renderer = xcode.getRenderer()) {

            if (width.isPresent()) {
                renderer.setOutputDimensions(width.get(), -1);
            }
            renderer.setQuality(80);

            // Up to three rounds of the newest I-frame per track until the renderer is ready.
            // Sinks are configured only in the first round. Frames use 0-based track indexes while
            // the codec parameters use 1-based track ids. A missing frame or a failed decode
            // returns empty at once.
            for (int tries = 0; tries < 3 && !renderer.isReady(); tries++) {
                List<WrappedBuffer> bufs = new ArrayList<>();
                for (int i = 0; i < trackCount; i++) {
                    Optional<WrappedBuffer> buf = session.getLatestIFrame(i);
                    if (!buf.isPresent()) {
                        LOG.debug("Don't yet have frame for track {} of {}", i, trackCount);
                        return Optional.empty();
                    }
                    bufs.add(buf.get());
                    if (tries == 0) {
                        xcode.configureSink(i, session.getMediaType(), session.getSource().getTrackFmtp(i + 1));
                    }
                }
                for (int i = 0; i < trackCount; i++) {
                    WrappedBuffer buf = bufs.get(i);
                    if (!xcode.addInput(i, buf)) {
                        LOG.debug("Failed to decode one frame");
                        return Optional.empty();
                    }
                }
            }
            return renderer.isReady() ? Optional.of(renderer.render()) : Optional.empty();
        }
    }

    public boolean isCapturing(String dataSourceId) {
        // Looks at whichever task of the data source findAny returns, not necessarily the PRIMARY
        // one, and reports capturing only while its session is healthy.
        SessionMaintenanceTask task = Optional.ofNullable(tasks.get(dataSourceId))
                        .flatMap(s -> s.values().stream().findAny())
                        .orElse(null);
        if (task != null) {
            RecordSession session = task.getSession();
            return session != null && session.isHealthy();
        }
        return false;
    }

    public boolean isRecording(String dataSourceId) {
        // Same task choice as isCapturing, but tests whether that session is writing to storage.
        SessionMaintenanceTask task = Optional.ofNullable(tasks.get(dataSourceId))
                        .flatMap(s -> s.values().stream().findAny())
                        .orElse(null);
        if (task != null) {
            RecordSession session = task.getSession();
            return session != null && session.isRecording();
        }
        return false;
    }

    @Override
    public void changeStreamTransport() {
        LOG.info("Switching stream transport");
        restartStreams(GapReasonEnum.TRANSPORT_CHANGED);
    }

    @Override
    public synchronized void changeSessionStreamSource() {
        LOG.info("Switching stream source");
        restartStreams(GapReasonEnum.STREAM_SOURCE_CHANGED);
   }

    private void restartStreams(GapReasonEnum reason) {
        // Each data source is restarted on the pool: its tasks are cancelled, each is given up to
        // 5 s to finish, an open gap with the given reason starts at now, and the entry is
        // removed. The next sync pass then creates fresh tasks, whose first data closes that gap.
        tasks.forEach((dataSourceId, tasksForDataSource) -> maintenancePool.execute((RunnableWithCatch) () -> {
            DataSourceInfo info = tasksForDataSource.values().stream().findFirst().get().info;
            Suppressor.start()
                    .doSuppressedForEach(tasksForDataSource.values(), SessionMaintenanceTask::cancel)
                    .doSuppressedForEach(tasksForDataSource.values(), task -> task.waitForCompletion(5, TimeUnit.SECONDS))
                    .doSuppressed(() ->  datastore.insert(GapInfo.builder()
                            .dataSource(info)
                            .startTime(DateTime.now())
                            .reason(reason)
                            .build())
                    )
                    .doSuppressed(() -> tasks.remove(dataSourceId))
                    .finish();
        }));
    }

    @Override
    public ImportSession beginImport(MediaDataSource dataSource, DataSourceInfo dataSourceInfo, DateTime startTime) {
        // Imports are written as EDGE segments starting at the caller's start time, with no event
        // manager and a delay of zero.
        DataStorageInfo recorder = datastore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
        return new RecordSession(datastore, dataSource, volumeManager, dataSourceInfo, recorder, null, 0, MediaSourceEnum.EDGE, startTime);
    }

    public Optional<MediaReplaySource> getReplaySource(String deviceId, String dataSourceId, int dataInterfaceNumber, DateTime time, Optional<DateTime> endTime) {
        List<SegmentInfo> segments = getSegments(dataSourceId, null, time, endTime.orElse(time), true);

        if (!segments.isEmpty()) {
            // Among the overlapping segments, only those of the lowest-ordered media source are
            // replayed, in start-time order.
            MediaSourceEnum pick = segments.stream()
                    .map(SegmentInfo::getMediaSource)
                    .min(Enum::compareTo).get();

            segments = segments.stream()
                    .filter(s -> s.getMediaSource() == pick)
                    .collect(Collectors.toList());

            return Optional.of(new FramestoreReplaySource(datastore, time, segments));
        }

        return Optional.empty();
    }

    private void createMetaFileGapsIfNecessary() {
        // Reads gapFillerAttempts at each run, so a storage hook change takes effect on the next
        // pass.
        metaFileGapsDetector.createMetaFileGapsIfNecessary(gapFillerAttempts);
    }

    /**
     * Maps the remaining gap filler attempts of a gap to its gap filler status.
     */
    private static GapFillerStatusEnum toGapStatus(GapInfo gapInfo) {
        // No attempt count maps to DISABLED, or to null for TIME_JUMP gaps. A count of -1, written
        // in runTask when the device has no data storage, maps to UNAVAILABLE; 0 maps to FAILED;
        // any other value maps to PENDING.
        Integer remainingGapFillAttempts = gapInfo.getRemainingGapFillAttempts().orElse(null);
        if (remainingGapFillAttempts == null) {
            return gapInfo.getReason() == GapReasonEnum.TIME_JUMP ? null : GapFillerStatusEnum.DISABLED;
        }
        if (remainingGapFillAttempts == -1) {
            return GapFillerStatusEnum.UNAVAILABLE;
        }
        if (remainingGapFillAttempts == 0) {
            return GapFillerStatusEnum.FAILED;
        }
        return GapFillerStatusEnum.PENDING;
    }

    private class DeviceDbHook implements DbHook<DeviceInfo> {

        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            // Aggregated devices are ignored.
            if (original.isAggregated()) { return; }

            String deviceId = modified.getId();

            if (modified.hasModifiedFields(DeviceInfo.Field.STATE, DeviceInfo.Field.STATUS)) {
                // A device that is online and authenticated gets all its tasks flagged for retry,
                // skipping backoff. Any other state or status change relabels its recent
                // stream-loss gaps as camera-offline.
                if (modified.getState() == DeviceStateEnum.ONLINE && DeviceUtil.isAuthenticated(modified)) {
                    // Retry failed sessions
                    tasks.values().stream()
                            .flatMap(m -> m.values().stream())
                            .forEach(task -> {
                        if (task.info.getParent().getId().equals(deviceId)) {
                            task.retry();
                        }
                    });
                } else {
                    // The time is taken when the hook fires, so the one-minute look-back is
                    // measured from the change and not from when the pool runs the job.
                    DateTime time = DateTime.now();

                    maintenancePool.execute((RunnableWithCatch) () -> {
                        LOG.debug("Device AUTHENTICATED status went from [{}] to [{}]", DeviceUtil.isAuthenticated(original), DeviceUtil.isAuthenticated(modified));
                        LOG.debug("Device ONLINE state went from [{}] to [{}]", original.getState(), modified.getState());
                        LOG.debug("Changing any gaps from the last minute from STREAM_LOSS to CAMERA_OFFLINE for device [{}]", modified.getId());

                        List<DataSourceInfo> dataSources = datastore.readAll(DataSourceInfo.class,
                                DataSourceInfo.Field.PARENT.isEqualTo(modified)
                        );

                        // Only STREAM_LOSS gaps of this device's data sources that started within
                        // the minute before the change are relabeled.
                        Query<GapInfo> gapQuery = and(
                                GapInfo.Field.DATA_SOURCE.isIn(dataSources),
                                GapInfo.Field.START_TIME.greaterThan(time.minusMinutes(1)),
                                GapInfo.Field.REASON.isEqualTo(GapReasonEnum.STREAM_LOSS)
                        );

                        datastore.update(
                                GapInfo.class,
                                gapQuery,
                                GapInfo.Field.REASON.set(GapReasonEnum.CAMERA_OFFLINE)
                        );
                    });
                }
            }
        }
    }

    private class DataSourceDbHook implements DbHook<DataSourceInfo> {

        @Override
        public void postUpdate(DataSourceInfo original, DataSourceInfo modified) {
            // Aggregated data sources are ignored.
            if (modified.isAggregated()) { return; }

            // Every other update is pushed to the source's tasks. update may stop a session whose
            // interface changed and always flags a retry.
            maintenancePool.execute((RunnableWithCatch) ()-> {
                Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource = tasks.get(modified.getId());

                if (tasksForDataSource != null) {
                    tasksForDataSource.values().forEach(task -> task.update(modified));
                }
            });

            // Only a change that disables the source closes its open gaps, at the time the job
            // runs.
            if (modified.hasModifiedFields(DataSourceInfo.Field.ENABLED) && !modified.isEnabled()) {
                maintenancePool.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        LOG.info("Closing gaps for newly disabled datasource [{}]", modified.getId());
                        Query<GapInfo> query = Query.and(
                                GapInfo.Field.DATA_SOURCE.isEqualTo(modified),
                                GapInfo.Field.END_TIME.doesNotExist()
                        );
                        datastore.update(GapInfo.class, query, GapInfo.Field.END_TIME.set(DateTime.now()));
                        tx.commit();
                    }
                });
            }
        }
    }

    private class DataStorageDbHook implements DbHook<DataStorageInfo> {

        @Override
        public void postUpdate(DataStorageInfo original, DataStorageInfo modified) {
            // Only the local storage row matters; a gap filler gets its attempt count, anything
            // else clears it.
            if (modified.isLocal()) {
                gapFillerAttempts = modified.isGapFiller().orElse(false) ? modified.getGapFillerAttempts() : Optional.empty();
            }
        }
    }

    /**
     * Owns at most one RecordSession for one data source and media source, and is run every 10 s
     * by the pool. The session field is guarded by the task's monitor.
     */
    private class SessionMaintenanceTask extends AbstractTask {

        /**
         * failureCount and nextTry are package-visible so stats can show them; nextTry stays null
         * until the first failure.
         */
        int failureCount = 0;
        DateTime nextTry = null;
        private RecordSession session;
        private DataStorageInfo recorder;
        /**
         * Starts true, so the first run attempts a start without waiting.
         */
        private AtomicBoolean retry = new AtomicBoolean(true);
        /**
         * -1 means no interface has been recorded yet, so the first update never stops a session.
         */
        private int recordingInterface = -1;
        private MediaSourceEnum mediaSrc;
        private String sessionDescription;
        private DataSourceInfo info;
        /**
         * Starts true, so the first session to receive data closes any open gap of its data
         * source.
         */
        private boolean inGap = true;
        private DataSourceAssignmentInfo assignment;
        private boolean trackRecordAndCapturing;

        SessionMaintenanceTask(DataSourceInfo info, DataStorageInfo dataStorage, MediaSourceEnum mediaSrc, boolean trackRecordAndCapturing) {
            this.trackRecordAndCapturing = trackRecordAndCapturing;
            // A non-PRIMARY task requires at least two data interfaces, and the device must not be
            // deleted.
            Preconditions.checkArgument(mediaSrc == MediaSourceEnum.PRIMARY || info.getDataInterfaces().size() > 1);
            this.mediaSrc = mediaSrc;
            Preconditions.checkArgument(!info.getParent().isDeleted());
            recorder = dataStorage;
            update(info);
            Operation<DeviceAssignmentInfo> assignedToLocal = DeviceAssignmentInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.LOCAL.isEqualTo(true));
            Query<DataSourceAssignmentInfo> q = Query.and(
                DataSourceAssignmentInfo.Field.DATA_SOURCE.isEqualTo(info),
                DataSourceAssignmentInfo.Field.PARENT.join(assignedToLocal)
            );
            // Uses the data source's assignment under a device assignment to local storage.
            // Without one, an assignment is created from the device's local assignment; if the
            // device has none, IllegalStateException is thrown.
            assignment = datastore.readOne(DataSourceAssignmentInfo.class, q).orElse(null);
            if (assignment == null) {
                DeviceAssignmentInfo deviceAssignment = datastore.readOne(DeviceAssignmentInfo.class, Query.and(
                    assignedToLocal,
                    DeviceAssignmentInfo.Field.CAMERA.isEqualTo(info.getParent())
                )).orElseThrow(IllegalStateException::new);
                assignment = DataSourceAssignmentInfo.builder().parent(deviceAssignment).dataSource(info).build();
                datastore.insert(assignment);
            }
        }

        public void runTask() {
            LOG.debug("Performing session management for {}", sessionDescription);
            DateTime now = DateTime.now();

            if (session != null) {
                // An unhealthy session is stopped under the lock. The finally block makes sure the
                // session is stopped and cleared, a gap is opened from its last recorded frame,
                // and the flags are reset even if reading the frame time or failure reason throws.
                // If those reads fail, the gap starts now with reason UNKNOWN.
                if (!session.isHealthy()) {
                    synchronized(this) {
                        AlwaysLogger.log("Stopping unhealthy record session {}", sessionDescription);
                        GapReasonEnum reason = GapReasonEnum.UNKNOWN;
                        DateTime lastRecordedFrameTime = now;
                        try {
                            lastRecordedFrameTime = session.getLastRecordedFrameTime().orElse(now);
                            reason = session.getFailureReason();
                        } finally {
                            session.stop();
                            session = null;
                            datastore.insert(GapInfo.builder()
                                .dataSource(info)
                                .reason(reason)
                                .startTime(lastRecordedFrameTime)
                                .build()
                            );
                            AlwaysLogger.log("Created new {} gap for [{}] at [{}]", reason, info.getId(), info.getParent().getIp());
                            setRecordAndCapture(false, false);
                            inGap = true;
                        }
                    }
                } else {
                    int droppedCount = session.getDroppedBufferCount();
                    // Any non-zero drop count raises a data-loss event on every run that sees it.
                    if (droppedCount != 0) {
                        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent.builder()
                                .situation(InternalSituationTypeEnum.HARDWARE_DATA_LOSS)
                                .addProperties(EventPropertyKey.DATA_SOURCE_ID, info.getId())
                                .build());
                        AlwaysLogger.log("Session {} has lost {} data buffers", sessionDescription, droppedCount);
                    }

                    boolean sessionIsRecording = session.isRecording();
                    // The first healthy data after a gap closes every open gap of the data source.
                    // Remaining attempts are null when gap filling is off, -1 when the device has
                    // no data storage, and the configured count otherwise; with 3 attempts and
                    // device storage, 3 is written.
                    if (inGap && session.hasReceivedData() && info.isEnabled()) {
                        Integer remainingGapFillerAttempts = gapFillerAttempts.map((attempts) -> info.getParent().getDataStorage().isPresent() ? attempts : -1).orElse(null);
                        boolean updatingGap = datastore.update(GapInfo.class, Query.and(
                                GapInfo.Field.END_TIME.doesNotExist(),
                                GapInfo.Field.DATA_SOURCE.isEqualTo(info)
                            ),
                            ImmutableList.of(
                                GapInfo.Field.END_TIME.set(DateTime.now()),
                                GapInfo.Field.REMAINING_GAP_FILL_ATTEMPTS.set(remainingGapFillerAttempts)
                            )
                        );
                        if (updatingGap) {
                            AlwaysLogger.log("Updating gap cause [{}] at [{}] came back online and is enabled", info.getId(), info.getParent().getIp());
                        }
                        setRecordAndCapture(true, sessionIsRecording);
                        inGap = false;
                    }
                    // Called on every healthy run; it writes only when the flags differ from the
                    // cached assignment.
                    setRecordAndCapture(true, sessionIsRecording);
                }
            } else {
                // A start is attempted when the retry flag was set (and is cleared here), when
                // there are no failures yet, or when the backoff has passed. Testing failureCount
                // first keeps the null nextTry from being read before the first failure.
                if (retry.getAndSet(false) || failureCount == 0 || nextTry.isBefore(now)) {
                    Optional<DataSourceInfo> optInfo = Optional.empty();
                    try {
                        optInfo = datastore.getById(DataSourceInfo.class, info.getId());
                        if (!optInfo.isPresent()) {
                            LOG.warn("There's no longer a data source for {} in the database", info.getId());
                            throw new DataSourceNotFoundException("Failed to find data source in database");
                        }
                        info = optInfo.get();

                        // An early return here counts as no failure, so with failureCount still 0
                        // the start is retried on every run.
                        if (!volumeManager.readyToRecord(info.getParent().getId())) {
                            LOG.info("VolumeManager not ready to record {}", sessionDescription);
                            return;
                        }

                        if (info.getParent().getStatus().contains(DeviceStatusEnum.INITIALIZING)) {
                            LOG.info("Skipping initializing device: {}", sessionDescription);
                            return;
                        }
                        // Success resets the failure count so the next outage starts its backoff
                        // from zero.
                        startRecording();

                        failureCount = 0;
                    } catch (RuntimeException | DataSourceNotFoundException e) {
                        if (e instanceof DataSourceNotFoundException) {
                            //Check if disabled, otherwise, log with warn
                            boolean existsAndIsDisabled = Optional.ofNullable(optInfo.orElse(info))
                                    .map((ds) -> !ds.isEnabled())
                                    .orElse(false);
                            if (existsAndIsDisabled) {
                                LOG.debug("Disabled Data source offline {}", sessionDescription, e);
                            } else {
                                LOG.warn("Data source offline {}", sessionDescription);
                            }
                        } else {
                            LOG.warn("Caught exception while starting recording for {}", sessionDescription, e);
                        }
                        // The backoff is counted from this run. The first failure means the next
                        // attempt is 90 s later, the second 180 s.
                        nextTry = now.plus(getBackoffInterval(++failureCount));
                    }
                }
            }
        }

        private void startRecording() throws DataSourceNotFoundException {
            // With the option on, segments of this source and media source that have no file rows
            // are deleted before a new session starts.
            if (conf.isDeleteLonelyRows()) {
                datastore.removeAll(SegmentInfo.class, Query.and(
                        SegmentInfo.Field.DATA_SOURCE.isEqualTo(info),
                        SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc),
                        SegmentInfo.Field.FILES.antiJoin(FileInfo.Field.FILE_ID.exists())
                ));
            }
            // Any segment still open for this source and media source is closed at now, so the new
            // session's segment is the only open one.
            datastore.update(SegmentInfo.class,
                Query.and(SegmentInfo.Field.END_TIME.doesNotExist(),
                    SegmentInfo.Field.DATA_SOURCE.isEqualTo(info),
                    SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc)),
                SegmentInfo.Field.END_TIME.set(DateTime.now()));

            int desiredInterface = getDesiredInterface();

            LOG.debug("Starting recording for {}: stream source {} => interface num {}",
                sessionDescription,
                recorder.getVideoStreamSource(),
                desiredInterface);
            // This may throw DataSourceNotFoundException. The health check throws
            // IllegalStateException; both end up in the backoff path of runTask.
            MediaDataSource src = mediaDataManager.getDataSource(info.getParent().getId(), info.getId(), desiredInterface);
            Preconditions.checkState(src.isHealthy(), "MediaSource is offline");
            // The session and its interface are set together under the lock, so update always
            // compares against a matching pair.
            synchronized(this) {
                session = new RecordSession(datastore, src, volumeManager, info, recorder, eventManager, conf.getDelayTimeSeconds(), mediaSrc, DateTime.now());
                recordingInterface = desiredInterface;
            }
            eventManager.addEvent(EventTopicEnum.INTERNAL_STREAM_STATUS, StreamRestoredEvent.builder()
                .dataSourceId(info.getId())
                .dataSourceName(info.getName().orElse(null))
                .build());
        }

        private synchronized int getDesiredInterface() {

            int desiredInterface = 0;
            // PRIMARY maps to interface 0 and SECONDARY to interface 1. Any other media source
            // falls back to 0 with a warning, and the data source must have more interfaces than
            // the chosen index.
            switch (mediaSrc) {
                case PRIMARY:
                    desiredInterface = 0;
                    break;
                case SECONDARY:
                    desiredInterface = 1;
                    break;
                default:
                    LOG.warn("Unknown stream source type: {}. Defaulting to primary stream", recorder.getVideoStreamSource());
                    break;
            }
            Preconditions.checkState(desiredInterface < info.getDataInterfaces().size());
            return desiredInterface;
        }

        @Override
        public void cancel() {
            super.cancel();

            // The session is stopped under the lock so it cannot race with runTask replacing it;
            // the flags are cleared only if this task tracks them.
            synchronized(this) {
                if (session != null) {
                    session.stop();
                }
                setRecordAndCapture(false, false);
            }
        }

        private void setRecordAndCapture(boolean capturing, boolean recording) {
            // Only the tracking task writes. The cached assignment avoids repeat writes, and a
            // change also bumps the data source's last-modified time before the cache is updated.
            if (trackRecordAndCapturing) {
                if (assignment.isRecording() != recording || assignment.isCapturing() != capturing) {
                    datastore.update(DataSourceAssignmentInfo.class,
                        assignment.identity(),
                        DataSourceAssignmentInfo.Field.RECORDING.set(recording),
                        DataSourceAssignmentInfo.Field.CAPTURING.set(capturing)
                    );
                    datastore.update(DataSourceInfo.class,
                        HibernateUtil.getLazyIdentity(assignment.getDataSource(), DataSourceInfo.Field.DATA_SOURCE_ID),
                        DataSourceInfo.Field.LAST_MODIFIED.set(DateTime.now()));
                    assignment.setRecording(recording)
                        .setCapturing(capturing);
                }
            }
        }

        synchronized RecordSession getSession() {
            return session;
        }

        synchronized void update(DataSourceInfo dataSourceInfo) {
            Preconditions.checkNotNull(dataSourceInfo);
            // The task is bound to one data source id; an update for another id fails the
            // precondition.
            Preconditions.checkArgument(info == null || info.getId().equals(dataSourceInfo.getId()));
            info = dataSourceInfo;
            if (info.getName().isPresent()) {
                sessionDescription = String.format("%s [%s / %s]", info.getId(), info.getParent().getHost(), info.getName().get());
            } else {
                sessionDescription = String.format("%s [%s]", info.getId(), info.getParent().getHost());
            }
            // If the interface the session records on no longer matches the wanted one, the
            // session is stopped and cleared, and the retry flag restarts it on the next run.
            if (getDesiredInterface() != recordingInterface && session != null) {
                session.stop();
                session = null;
            }
            retry();
        }

        void retry() {
            retry.set(true);
        }
    }
}
