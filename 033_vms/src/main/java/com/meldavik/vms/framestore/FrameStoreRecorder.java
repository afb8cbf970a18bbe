/*
 * Runs a recorder that keeps one scheduled maintenance task per data source and media source and
 * serves recorded frames, clips, gaps, thumbnails and live snapshots from the datastore and
 * frame-store files. Startup registers database hooks, clears stale capturing flags, and then runs
 * recovery asynchronously before scheduling the periodic jobs. Every 5 seconds the sync job
 * reconciles the shared tasks map against the assignment controller's managed sources. Each task
 * then creates, watches and tears down its own RecordSession, opening and closing gap rows and
 * keeping the assignment's recording and capturing flags current. The hooks, shell commands and
 * restart calls reach the same tasks map from other threads, which is why it and its inner maps
 * are concurrent and why structural changes run under the recorder's lock.
 */
package com.meldavik.vms.framestore;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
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
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.domain.experts.ClipSelectionExpert;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.framestore.common.FileAccessHelper;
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
import com.meldavik.vms.media.access.api.NoAssociatedVideoException;
import com.meldavik.vms.media.access.api.RecordedMediaProvider;
import com.meldavik.vms.recorder.api.ImportSession;
import com.meldavik.vms.recorder.api.PlaybackSource;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.recorder.api.types.StreamConfiguration;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.GapFillerStatusEnum;
import com.meldavik.vms.serenity.types.GapReasonEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.CollectionUtils;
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
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Named("recorder")
public class FrameStoreRecorder implements Recorder, RecordedMediaProvider {
	/**
	 * Shared segment selector used by selectSegment. An open segment with no end time is treated
	 * as ending now. The quality comparator orders by media source declaration order.
	 */
	public final static ClipSelectionExpert<SegmentInfo> SEGMENT_SELECTOR = new ClipSelectionExpert<>(
					SegmentInfo::getStartTime,
					s->s.getEndTime().orElse(DateTime.now()),
					FrameStoreRecorder::compareSegmentQuality
	);

	final static String CONFIG_NAME = "com.meldavik.vms.framestore.FrameStoreRecorder";
	/**
	 * Name of the PropertyInfo row holding the last time this recorder was known to be running;
	 * recovery uses its value as the start of storage-offline gaps.
	 */
	private final static String LAST_UP_TIME = "uptime";
	private static final Logger LOG = LoggerFactory.getLogger(FrameStoreRecorder.class);
	/**
	 * Backoff settings for failed session starts, used by getBackoffInterval: failure counts below
	 * MAX_FAILURE_COUNT wait count times FAILURE_RETRY_TIMEOUT_FACTOR seconds, and higher counts
	 * wait the fixed cap.
	 */
	private static final int MAX_FAILURE_COUNT = 10;
	private static final int FAILURE_RETRY_TIMEOUT_FACTOR = 90;
	private static final Duration MAX_FAILURE_TIMEOUT = Duration.standardSeconds(15 * 60);
	/**
	 * Upper bound on render rounds in getThumbnails, so one request yields at most this many
	 * images.
	 */
	private static final int MAX_THUMBNAILS = 50;
	private MediaDataManager mediaDataManager;
	private DataStore datastore;
	private TaskScheduler maintenancePool;
	/**
	 * Data source id mapped to its maintenance task per media source. sync adds and removes
	 * entries, and restartStreams removes whole entries so that the next sync rebuilds them.
	 * Readers such as stats, snapshots and hooks iterate it without locking.
	 */
	private Map<String, Map<MediaSourceEnum, SessionMaintenanceTask>>  tasks = new ConcurrentHashMap<>();
	private RecorderConfig conf;
	private VolumeManager volumeManager;
	private AssignmentController assignmentController;
	private EventManager eventManager;
	private DeviceDbHook deviceDbHook = new DeviceDbHook();
	private DataSourceDbHook dataSourceDbHook = new DataSourceDbHook();
	private DataStorageDbHook dataStorageDbHook = new DataStorageDbHook();
	/**
	 * Gap-filler attempt count copied onto a gap when it closes. It is empty when the local
	 * storage is not a gap filler. start() sets it, and DataStorageDbHook refreshes it.
	 */
	private Optional<Integer> gapFillerAttempts;
	private MetaFileGapsDetector metaFileGapsDetector;

	/**
	 * Short-lived cache for streamConfiguration results. Entries expire 10 seconds after last
	 * access, and at most 50 are kept.
	 */
	private Cache<String, StreamConfiguration> streamConfigQueryCache =
					CacheBuilder.newBuilder()
								.expireAfterAccess(10,TimeUnit.SECONDS)
								.maximumSize(50)
								.build();

	@Inject
	public FrameStoreRecorder(
			MediaDataManager mediaDataManager,
			DataStore datastore,
			VolumeManager volumeManager,
			AssignmentController assignmentController,
			EventManager eventManager
	) {
		this.mediaDataManager = mediaDataManager;
		this.datastore = datastore;
		this.volumeManager = volumeManager;
		this.assignmentController = assignmentController;
		this.eventManager = eventManager;
	}

	/**
	 * Activation order matters. Hooks are registered, the local storage row is read to seed
	 * gapFillerAttempts, and only then is the storage hook added. Config is loaded, shell commands
	 * are registered and the pool is created before any async work uses them.
	 */
	@Activate
	public void start() {
		LOG.info("Recorder starting");
		datastore.registerDbHook(DeviceInfo.class, deviceDbHook);
		datastore.registerDbHook(DataSourceInfo.class, dataSourceDbHook);
		// Optional.get() throws NoSuchElementException here if no local DataStorageInfo row
		// exists, which aborts activation.
		DataStorageInfo localRecorder = datastore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
		// gapFillerAttempts holds the configured attempts only when the local storage is a gap
		// filler; otherwise it stays empty.
		this.gapFillerAttempts = localRecorder.isGapFiller().orElse(false) ? localRecorder.getGapFillerAttempts() : Optional.empty();
		datastore.registerDbHook(DataStorageInfo.class, dataStorageDbHook);
		conf = ConfigUtil.readConfig(getClass().getName(), RecorderConfig.class, RecorderConfig.builder().build());

		CommandHandlerUtil.registerHandlers(this);

		maintenancePool = new TaskScheduler(10,"FrameStoreRecorder");

		// No session exists yet at startup, so every assignment still flagged as capturing is
		// reset to not capturing and not recording. Tasks later set the true state through
		// setRecordAndCapture.
		datastore.update(DataSourceAssignmentInfo.class,
						 DataSourceAssignmentInfo.Field.CAPTURING.isEqualTo(true),
						 DataSourceAssignmentInfo.Field.CAPTURING.set(false),
						 DataSourceAssignmentInfo.Field.RECORDING.set(false)
		);
		// Recovery and scheduling run off the activation thread, so activation does not wait for
		// file recovery.
		ParallelUtil.doAsynchronous(this::startAsync);
	}

	/**
	 * Each shutdown step is suppressed independently, so a failing hook removal does not stop the
	 * pool shutdown or the cancelling of tasks. Cancelling tasks stops their sessions and clears
	 * their flags. The wait is bounded at 5 seconds.
	 */
	@Deactivate
	public void stop() throws InterruptedException {
		LOG.info("Recorder stopping");
		Suppressor.start()
						.doSuppressed(()->datastore.unregisterDbHook(DeviceInfo.class, deviceDbHook))
						.doSuppressed(()->datastore.unregisterDbHook(DataSourceInfo.class, dataSourceDbHook))
						.doSuppressed(()->datastore.unregisterDbHook(DataStorageInfo.class, dataStorageDbHook))
						.doSuppressed(((ScheduledThreadPoolExecutor) maintenancePool)::shutdownNow)
						.doSuppressedForEach(tasks.values().stream().flatMap(m -> m.values().stream()), SessionMaintenanceTask::cancel)
						.doSuppressed(()->maintenancePool.awaitTermination(5, TimeUnit.SECONDS))
						.finish();
		// A final uptime write after shutdown makes the next start's offline gaps begin as late as
		// possible.
		updateUptime();
	}

	/**
	 * Recovery, when configured, runs before any job is scheduled, and a throw from it is only
	 * logged so recording still starts.
	 */
	private void startAsync() throws Exception {
		if(conf.isRecoverFiles()) {
			try {
				recover();
			} catch(Throwable ex) {
				LOG.warn("Recovery threw", ex);
			}
		}
		// Sync runs immediately and then every 5 seconds, packet-loss reporting starts after 2
		// minutes and repeats every 2 minutes, and the uptime marker is written each minute.
		maintenancePool.scheduleAtFixedRate((RunnableWithCatch) this::sync, 0, 5, TimeUnit.SECONDS);
		maintenancePool.scheduleAtFixedRate((RunnableWithCatch) this::checkPacketLoss, 120, 120, TimeUnit.SECONDS);
		maintenancePool.scheduleAtFixedRate((RunnableWithCatch) this::updateUptime, 0, 1, TimeUnit.MINUTES);
		// The detector must be assigned before its job is scheduled, because
		// createMetaFileGapsIfNecessary dereferences it. The job's first run comes 6 minutes
		// later, and each later run starts 5 minutes after the previous one ends.
		this.metaFileGapsDetector = new MetaFileGapsDetector(datastore);
		maintenancePool.scheduleWithFixedDelay(this::createMetaFileGapsIfNecessary, 6, 5, TimeUnit.MINUTES);
	}

	/**
	 * Upserts the uptime property. When update reports that no row matched, as on first run, a new
	 * row is inserted instead.
	 */
	private void updateUptime() {
		if(!datastore.update(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(LAST_UP_TIME), PropertyInfo.Field.VALUE.set(DateTime.now().toString()))) {
			datastore.insert(new PropertyInfo(LAST_UP_TIME, DateTime.now().toString()));
		}
	}

	/**
	 * The synchronous part closes open segments and opens offline gaps before sync starts sessions
	 * that could open new segments. The file recovery and cleanup then run on the pool.
	 */
	private void recover() {
		Suppressor suppressor = Suppressor.start();
		// Temporarily give closed segments a fake endtime until we figure out a better value
		List<SegmentInfo> segmentsToClose = suppressor.trySuppressed(()->datastore.readAll(SegmentInfo.class, SegmentInfo.Field.END_TIME.doesNotExist())).orElse(Collections.emptyList());
		suppressor.doSuppressed(()->datastore.update(SegmentInfo.class, SegmentInfo.Field.END_TIME.doesNotExist(), SegmentInfo.Field.END_TIME.set(DateTime.now())));
		// An absent uptime row, as on first run, means no offline gaps are reported.
		Optional<PropertyInfo> lastUptimeProp = suppressor.trySuppressed(()->datastore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(LAST_UP_TIME)).orElse(null));
		suppressor.doSuppressed(()->lastUptimeProp.ifPresent(this::reportRecorderOfflineGaps));

		// These steps depend on the segment end times set above: the recovery queries only select
		// open files whose segment already has an end time. segmentsToClose was read before that
		// update, so the list holds exactly the segments that were open.
		maintenancePool.execute(()-> {
			try {
				suppressor
								.doSuppressed(this::recoverMetaFiles)
								.doSuppressed(this::recoverFiles)
								.doSuppressed(()->adjustSegmentEndTimes(segmentsToClose))
								.doSuppressed(()->{
									// Deletes, in pages, closed segments that no longer have any
									// file, including those that file recovery just emptied.
									int removed = datastore.removeAllInPages(SegmentInfo.class,
																											SegmentInfo.Field.SEGMENT_ID,
																											Query.and(
																													SegmentInfo.Field.END_TIME.exists(),
																													SegmentInfo.Field.FILES.antiJoin(FileInfo.Field.FILE_ID.exists())
																											), 555);
									LOG.info("Removed {} empty segments", removed);
								})
								.finish();
			} catch(Exception ex) {
				FaultUtil.reportFault(this, "Recording-1", ex);
			}
		});
	}

	/**
	 * Opens a STORAGE_OFFLINE gap starting at the last recorded uptime for each enabled managed
	 * data source that has no open gap. It then closes the open gaps of data sources this recorder
	 * no longer manages.
	 */
	private void reportRecorderOfflineGaps(PropertyInfo gapStart) {

		try {
			// The managed list is only meaningful after the controller has synced, so this waits
			// up to an hour. On timeout or interrupt it carries on with whatever list the
			// controller has.
			assignmentController.waitForSync(1, TimeUnit.HOURS);
		} catch (TimeoutException | InterruptedException ex) {
			LOG.warn("Could not wait for assignment controller to sync", ex);
		}

		List<DataSourceInfo> dataSources =  assignmentController.getManagedDataSources();


		try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
			// find all data sources that have open gaps
			List<DataSourceInfo> dataSourcesWithGaps = datastore.selectAll(new SelectOperation(GapInfo.Field.DATA_SOURCE, DataSourceInfo.class, SelectOperation.SelectOp.COLUMN),
																																		 GapInfo.Field.END_TIME.doesNotExist());
			Set<String> dataSourceIdsWithGaps = dataSourcesWithGaps.stream().map(DataSourceInfo::getId)
																														 .collect(Collectors.toSet());

			// The uptime property value is the DateTime string written by updateUptime, parsed
			// back into a DateTime.
			DateTime gapStartDateTime = new DateTime(gapStart.getValue());

			// Data sources that already have an open gap are skipped, so at most one open gap per
			// data source is created here.
			dataSources.stream().filter(DataSourceInfo::isEnabled).filter(ds -> !dataSourceIdsWithGaps.contains(ds.getId())).forEach(ds -> {
				datastore.insert(GapInfo.builder()
														.dataSource(ds)
														.reason(GapReasonEnum.STORAGE_OFFLINE)
														.startTime(gapStartDateTime)
														.build());
			});

			tx.commit();

			// Example: data sources A and B have open gaps and only A is managed. The difference
			// is {B}, so B's open gaps are closed now.
			Set<String> assignedDataSources = ImmutableSet.copyOf(Lists.transform(dataSources, DataSourceInfo::getId));
			// find gaps for data sources which are no longer assigned to this Recorder
			Set<String> unassignedCamerasWithOpenGaps = Sets.difference(dataSourceIdsWithGaps, assignedDataSources).immutableCopy();

			closeOpenGapsForUnassignedDataSources(unassignedCamerasWithOpenGaps);

			tx.commit();
		}
	}

	/**
	 * Closes every open gap of the given data source ids, using the current time. An empty set
	 * returns before any query runs.
	 */
	private void closeOpenGapsForUnassignedDataSources(Set<String> unassignedCamerasWithOpenGaps) {
		if(unassignedCamerasWithOpenGaps.isEmpty()) {
			return;
		}

		// GapInfo references data sources by primary key, so the string ids are first mapped to
		// their DATA_SOURCE_ID column values.
		List<Long> dataSourcePks =
				datastore.selectAll(DataSourceInfo.Field.DATA_SOURCE_ID.column(Long.class), DataSourceInfo.Field.ID.isIn(unassignedCamerasWithOpenGaps));

		datastore.update(GapInfo.class,
                Query.and(GapInfo.Field.DATA_SOURCE.isIn(dataSourcePks),
                        GapInfo.Field.END_TIME.isNull()),
                GapInfo.Field.END_TIME.set(DateTime.now()));
	}

	/**
	 * Runs FramestoreRecovery on each meta file left open inside a closed segment, all in one
	 * transaction. A failure on one file is logged as a warning, and the remaining files are still
	 * processed and committed.
	 */
	private void recoverMetaFiles() {
		Stopwatch sw = Stopwatch.createStarted();
		try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
			List<MetaFileInfo> openMf = datastore.readAll(MetaFileInfo.class, Query.and(MetaFileInfo.Field.END_TIME.doesNotExist(),
													MetaFileInfo.Field.SEGMENT.join(SegmentInfo.Field.END_TIME.exists())));

			AlwaysLogger.log("Beginning recovery of {} MetaFiles", openMf.size());

			Suppressor.start()
							.doSuppressedForEach(openMf, mf->FramestoreRecovery.recoverOpenMetaFile(mf, datastore))
							.suppress(LOG::warn);

			tx.commit();
			AlwaysLogger.log("Completed recovery of {} MetaFiles after {}", openMf.size(), sw);
		}
	}

	/**
	 * Same pattern as recoverMetaFiles, for data files still flagged open whose segment has an end
	 * time.
	 */
	private void recoverFiles() {
		Stopwatch sw = Stopwatch.createStarted();
		try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
			List<FileInfo> openFiles = datastore.readAll(FileInfo.class, Query.and(FileInfo.Field.OPEN.isEqualTo(true),
																					   FileInfo.Field.SEGMENT.join(SegmentInfo.Field.END_TIME.exists())));

			AlwaysLogger.log("Beginning recovery of {} Files", openFiles.size());

			Suppressor.start()
							.doSuppressedForEach(openFiles, file->FramestoreRecovery.recoverOpenFile(file, datastore))
							.suppress(LOG::warn);

			tx.commit();
			AlwaysLogger.log("Completed recovery of {} Files after {}", openFiles.size(), sw);
		}
	}

	/**
	 * Replaces the provisional end times that recover gave to previously open segments with times
	 * taken from their files, in one transaction.
	 */
	private void adjustSegmentEndTimes(List<SegmentInfo> segmentsToAdjust) {
		try(DbTransaction tx = datastore.beginReadWriteTransaction()) {
			for(SegmentInfo segmentToAdjust:segmentsToAdjust) {
				DateTime maxFilesEndTime = datastore.select(FileInfo.Field.END_TIME.max(DateTime.class), FileInfo.Field.SEGMENT.isEqualTo(segmentToAdjust)).orElse(null);
				// EDGE segments take both start and end from their files' range. With no file
				// times they are deleted. Other media sources only get their end time moved, and
				// they keep the provisional time when no file has an end time.
				if (segmentToAdjust.getMediaSource() == MediaSourceEnum.EDGE) {
					DateTime minFilesStartTime = datastore.select(FileInfo.Field.START_TIME.min(DateTime.class), FileInfo.Field.SEGMENT.isEqualTo(segmentToAdjust)).orElse(null);
					if(minFilesStartTime != null && maxFilesEndTime != null) {
						datastore.update(SegmentInfo.class, SegmentInfo.Field.SEGMENT_ID.isEqualTo(segmentToAdjust.getSegmentId()
								.get()), ImmutableList.of(SegmentInfo.Field.START_TIME.set(minFilesStartTime), SegmentInfo.Field.END_TIME.set(maxFilesEndTime)));
						LOG.info("Set start/end time of edge segment {} to {} {} and create clip", segmentToAdjust.getSegmentId().get(), minFilesStartTime, maxFilesEndTime);
					} else {
						// No file times to adjust from, so remove the segment
						datastore.remove(segmentToAdjust);
						LOG.info("Removed edge segment with no files {}", segmentToAdjust.getSegmentId().get());
					}
				} else if(maxFilesEndTime != null){
					// Update the endtime to the last file's end time
					datastore.update(SegmentInfo.class,
									 SegmentInfo.Field.SEGMENT_ID.isEqualTo(segmentToAdjust.getSegmentId().get()),
									 SegmentInfo.Field.END_TIME.set(maxFilesEndTime)
					);
					LOG.info("Set endtime of segment {} to {}", segmentToAdjust.getSegmentId().get(), maxFilesEndTime);
				}
			}
			tx.commit();
		}
	}

	/**
	 * Shell command "rs". With the argument "clear" it only resets packet-loss counters. Otherwise
	 * it prints one table of live sessions and one of tasks without a session, followed by totals.
	 */
	@Command(name="rs", description="Print recording session stats", optionalParams = true)
	public void stats(ShellPrintWriter printWriter, String clear) throws DataStoreException {
		// equalsIgnoreCase returns false for a null argument, so omitting the optional parameter
		// prints the stats.
		if("clear".equalsIgnoreCase(clear)) {
			tasks.values().stream().forEach(m->m.forEach((src,task)->{
				RecordSession session = task.getSession();
				if(session != null) {
					session.clearPacketLoss();
				}
			}));
			return;
		}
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

		// A task without a session is listed as failed even when it has never failed, which shows
		// as a failure count of 0 and an empty next retry.
		tasks.values().stream().forEach(m->m.forEach((src,task)->{
			RecordSession session = task.getSession();

			if(session != null) {
				bitRate.addAndGet(session.getBitRate());

				// Get current video time and convert it to normal JODA
				DateTime latestFrameTime = session.getLatestIFrame(0)
						.map(WrappedBuffer::getTimeReferenceOpt)
						.map(o->o.orElse(null))
						.orElse(null);

				// getPacketlossStats is scaled by 100 for display, so a value of 0.004 prints as
				// 0.400 and is not counted in the summary's above-0.5% total.
				double pls = session.getPacketlossStats() * 100.0;

				goodTable.addRow(
								session.getDataSourceId(),
								session.getDeviceIp(),
								src,
								session.getMediaType(),
								AutoScale.bitrate(session.getBitRate()),
								pls,
								latestFrameTime,
								session.getLastRecordedFrameTime().orElse(null));
				if(pls > 0.5) {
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

		if(goodTable.getRowCount() > 0) {
			goodTable.print();
			printWriter.println("");
		}

		if(badTable.getRowCount() > 0) {
			badTable.print();
			printWriter.println("");
		}

		printWriter.printf("Summary: %d streams, %s total, %d failed streams, %d streams with packetloss > 0.5%% %n",
						   goodTable.getRowCount(),
						   AutoScale.bitrate(bitRate.get()),
						   badTable.getRowCount(),
						   streamsWithPacketloss.get()
		);
	}

	/**
	 * Synchronized against ffr, changeSessionStreamSource and restartStreams' removal step, so the
	 * tasks map is not rebuilt while another thread restructures it. It reconciles tasks per data
	 * source with the media sources the current storage settings ask for, and it cancels tasks of
	 * data sources that are no longer managed.
	 */
	private synchronized void sync() throws DataStoreException  {
		final Collection<ManagedDataSource> managedSources = assignmentController.getManagedSources();
		Set<String> dataSources = new HashSet<>(managedSources.size());

		for(ManagedDataSource managedSource:managedSources) {
			DataSourceInfo dataSource = managedSource.getDataSource();
			// ensure there's a map of the correct type
			Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource = tasks.computeIfAbsent(dataSource.getId(), dsid -> new ConcurrentHashMap<>());

			DataStorageInfo recorder = managedSource.getDataStorage();
			// An empty set, such as for a data source without data interfaces, causes every task
			// of that data source to be cancelled below.
			Set<MediaSourceEnum> desiredSrcs = getSrcs(recorder, dataSource);

			// kill off unnecessary tasks
			Sets.difference(tasksForDataSource.keySet(), desiredSrcs).forEach(ms->{
				LOG.info("Shutting down task for {} stream on {}", ms, dataSource.getId());
				// cancel stops the session and clears the assignment flags when this task was the
				// one tracking them.
				tasksForDataSource.remove(ms).cancel();
			});

			// Spin up necessary tasks
			desiredSrcs.forEach(mediaSrc->{
				if(!tasksForDataSource.containsKey(mediaSrc)) {
					// Only the first task created for a data source while none tracks flags gets
					// trackRecordAndCapturing, so one task per data source writes the recording
					// and capturing flags. Example: PRIMARY is created first and tracks them, and
					// a later SECONDARY task does not.
					boolean trackRecordAndCapturing = tasksForDataSource.values().stream().noneMatch(t->t.trackRecordAndCapturing);
					SessionMaintenanceTask task;
					try {
						// Scheduling builds the task, so constructor failures such as a deleted
						// device, a missing local device assignment or an interface index out of
						// range surface here. They are logged, and the next sync tries again 5
						// seconds later.
						task = maintenancePool.scheduleTaskAtFixedRate(
										new SessionMaintenanceTask(dataSource, recorder, mediaSrc, trackRecordAndCapturing),
										0,
										10,
										TimeUnit.SECONDS
						);
					} catch(RuntimeException ex) {
						LOG.warn("Could not create task for {} stream on {}", mediaSrc, dataSource.getId(), ex);
						return;
					}
					tasksForDataSource.put(mediaSrc, task);
					tasks.put(dataSource.getId(), tasksForDataSource);
				}
			});

			dataSources.add(dataSource.getId());
		}

		// clean up data sources that are gone
		Set<String> unassignedDataSources = Sets.difference(tasks.keySet(), dataSources).immutableCopy();
		// The difference is copied before removal so the live key-set view is not modified while
		// it is being iterated.
		unassignedDataSources.forEach(id->
			tasks.remove(id).values().forEach(SessionMaintenanceTask::cancel)
		);

		// The same ids then have their open gaps closed, as data sources no longer recorded here
		// should not keep running gaps.
		closeOpenGapsForUnassignedDataSources(unassignedDataSources);
	}

	/**
	 * Returns the media sources to record for a data source, ordered by enum declaration order.
	 * Two stream choices that convert to the same media source collapse into one entry.
	 */
	private TreeSet<MediaSourceEnum> getSrcs(DataStorageInfo recorder, DataSourceInfo dataSource) {
		TreeSet<MediaSourceEnum> srcs = new TreeSet<>();

		if(dataSource.getDataInterfaces().isEmpty()) {
			return srcs;
		}

		// The controller picks up to two stream sources from the storage's two configured video
		// stream sources, limited by how many interfaces the data source has. Sources that do not
		// convert to a MediaSourceEnum are dropped.
		Pair<Optional<StreamSourceEnum>, Optional<StreamSourceEnum>> sources = assignmentController.getStreamSourcesToRecord(
				recorder.getVideoStreamSource(), recorder.getVideoStreamSource2(), dataSource.getDataInterfaces().size());

		sources.getLeft().flatMap(MediaSourceEnum::convert).ifPresent(srcs::add);
		sources.getRight().flatMap(MediaSourceEnum::convert).ifPresent(srcs::add);

		return srcs;
	}

	/**
	 * Sets the retry flag on every task, so each task without a session attempts a new one on its
	 * next run regardless of backoff.
	 */
	@Command(description = "Force retry of failed record sessions")
	public synchronized void ffr() throws DataStoreException  {
		tasks.values().stream().flatMap(m->m.values().stream()).forEach(SessionMaintenanceTask::retry);
	}

	/**
	 * Example: 1 failure waits 90 s, 9 failures wait 810 s, and 10 or more wait the 900 s cap.
	 */
	private Duration getBackoffInterval(int count) {
		if(count < MAX_FAILURE_COUNT) {
			return Duration.standardSeconds(count * FAILURE_RETRY_TIMEOUT_FACTOR);
		} else {
			return MAX_FAILURE_TIMEOUT;
		}
	}

	/**
	 * Reports packet loss once per data source, through whichever one of its sessions the stream
	 * happens to return first.
	 */
	private void checkPacketLoss() {
		for(Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource:tasks.values()) {
			tasksForDataSource.values()
							.stream()
							.map(SessionMaintenanceTask::getSession)
							.filter(session2 -> session2 != null)
							.findAny()
							.ifPresent(RecordSession::reportPacketLossIfNecessary);
		}
	}

	/**
	 * Returns the frame at or before time from the newest file that started no later than time.
	 * Two RecorderExceptions distinguish a missing file from a missing frame.
	 */
	@Override
	public Optional<WrappedBuffer> getMetadata(String dataSourceId, DateTime time) throws RecorderException {
		try(Transaction<RuntimeException> tx = Transaction.begin(); Resource rx = datastore.beginReadOnlyBlock()) {
			Optional<FileInfo> fileInfo = getFile(dataSourceId, time);
			if (!fileInfo.isPresent()) {
				throw new RecorderException("No file found for %s before %s", dataSourceId, time);
			}
			FileInfo file = fileInfo.get();
			Optional<WrappedBuffer> metadata = findFileFrame(file, time);
			if(!metadata.isPresent()) {
				throw new RecorderException("No metadata found for %s before %s", dataSourceId, time);
			}
			return metadata;
		}
	}

	/**
	 * Picks the file with the latest start time at or before time among segments of this data
	 * source that also started at or before time. The SteppedTimeLogger logs when the lookup
	 * exceeds its 100 ms threshold.
	 */
	private Optional<FileInfo> getFile(String dataSourceId, DateTime time) {
		try(SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100, "Getting file for %s at %s", dataSourceId, time)) {
			Operation<SegmentInfo> segmentInfoOp = Query.and(SegmentInfo.Field.DATA_SOURCE.join(
					DataSourceInfo.Field.ID.isEqualTo(dataSourceId)),
					SegmentInfo.Field.START_TIME.lessThanOrEqual(time));
			Query<FileInfo> query = Query.and(FileInfo.Field.START_TIME.lessThanOrEqual(time),
					FileInfo.Field.SEGMENT.join(segmentInfoOp)
			).orderDesc(FileInfo.Field.START_TIME).limit(1);

			return datastore.readOne(FileInfo.class, query);
		}
	}

	/**
	 * Opens the file and positions the reader on the last frame whose time is not after time. It
	 * returns that frame stamped with its record time in UTC. An IOException is logged and yields
	 * empty.
	 */
	private Optional<WrappedBuffer> findFileFrame(FileInfo file, DateTime time)  {
		try {
			try (NioFileAccess fileAccess = FileAccessHelper.getFileAccess(Paths.get(file.getFileName()), file.getVolume());
				 FramestoreFileReader reader = FramestoreFileReader.open(fileAccess)) {
				// When the whole file ends at or before time, the last frame is the answer, so the
				// reader jumps to the end without scanning.
				if(reader.getLastTime() <= time.getMillis()) {
					reader.iterEnd();
				} else {
					// Walks forward from the reader's position to the first frame at or after
					// time, then steps back one frame if that frame is later. Example: frames at
					// 1000, 2000 and 3000 ms with time 2500 stop at 3000 and step back to 2000.
					while(reader.getFrameTime() < time.getMillis()) {
						reader.iterNext();
					}
					if(reader.getFrameTime() > time.getMillis()) {
						reader.iterPrev();
					}
				}
				// Frame zero is the file's descriptor (flag 0x2), not recorded metadata: the frame
				// after it is taken, when it isn't later than time.
				if ((reader.getFlags() & FramestoreFlags.Frame.META_DATA) != 0) {
					reader.iterNext();
					if (!reader.iterValid() || reader.getFrameTime() > time.getMillis()) {
						return Optional.empty();
					}
				}

				Long recordTime = reader.getFrameTime();
				ByteBuf buf = reader.getFrame();
				WrappedBuffer wb = WrappedBuffer.wrap(buf);

				wb.setTimeReference(new DateTime(recordTime, DateTimeZone.UTC));

				return Optional.ofNullable(wb);
			}
		} catch (IOException e) {
			LOG.warn("Caught exception:", e);
			return Optional.ofNullable(null);
		}
	}

	/**
	 * Only checks that the data source exists. Clip listing, sorting and export handling are left
	 * to NormalClipsPaging.
	 */
	@Override
	public PagingCollection<RecorderClip> getClips(String datasourceId, Optional<DateTime> startTime, Optional<DateTime> endTime,
												   boolean sortAsc, boolean isExport) throws RecorderException {
		Optional<DataSourceInfo> dataSource = datastore.getById(DataSourceInfo.class, datasourceId);

		if(!dataSource.isPresent()) {
			throw new RecorderException("No data source found matching id %s", datasourceId);
		}

		return new NormalClipsPaging(dataSource.get(), startTime,
				endTime, sortAsc, datastore, isExport);
	}
	
	/**
	 * Lists gaps that overlap the requested window, oldest first. Still-open gaps are reported as
	 * ending at the requested end time, or at the current time when none was given. Example: an
	 * open gap queried without endTime ends at now.
	 */
	@Override
	public List<Gap> getGaps(DataSourceInfo dataSource, Optional<DateTime> startTime, Optional<DateTime> endTime) {
		DataStorageInfo recorder = datastore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
		DateTime now = DateTime.now();
		Query<GapInfo> gapQuery = Query.and(GapInfo.Field.DATA_SOURCE.isEqualTo(dataSource));
		if(startTime.isPresent()) {
			// Open gaps, which have no end time, always overlap any window start, so they pass
			// this filter.
			gapQuery = Query.and(gapQuery, Query.or(GapInfo.Field.END_TIME.doesNotExist(), GapInfo.Field.END_TIME.greaterThanOrEqual(startTime.get())));
		}
		if(endTime.isPresent()) {
			gapQuery = Query.and(gapQuery, GapInfo.Field.START_TIME.lessThanOrEqual(endTime.get()));
		}
		gapQuery = gapQuery.orderAsc(GapInfo.Field.START_TIME);
		// Each gap is reported against the local storage's id, and its gap-filler status comes
		// from toGapStatus.
		return datastore.readAll(GapInfo.class, gapQuery).stream()
										 .map(gap -> Gap.builder()
										 .dataStorageId(recorder.getId())
										 .dataSourceId(dataSource.getId())
										 .reason(gap.getReason())
										 .startTime(gap.getStartTime())
										 .endTime(gap.getEndTime().orElse(endTime.orElse(now)))
										 .gapFillerStatus(toGapStatus(gap))
										 .build()
										 ).collect(Collectors.toList());
	}

	/**
	 * Reads segments of a data source that overlap [startTime, endTime], optionally limited to one
	 * media source. A segment still open counts as reaching forward indefinitely.
	 */
	public List<SegmentInfo> getSegments(String dataSourceId, MediaSourceEnum mediaSrc, DateTime startTime, DateTime endTime, boolean sortByStartTime) {
		try(SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100, "Getting segments for %s at %s", dataSourceId, startTime)) {
			Query<SegmentInfo> query = Query.and(
					SegmentInfo.Field.DATA_SOURCE.join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId)),
					SegmentInfo.Field.START_TIME.lessThanOrEqual(endTime),
					Query.or(
							SegmentInfo.Field.END_TIME.doesNotExist(),
							SegmentInfo.Field.END_TIME.greaterThanOrEqual(startTime)
					)
			);

			if(mediaSrc != null) {
				query.addOperation(SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc));
			}

			if(sortByStartTime) {
				query.orderAsc(SegmentInfo.Field.START_TIME);
			}

			List<SegmentInfo> segments = datastore.readAll(SegmentInfo.class, query);

			for(Iterator<SegmentInfo> it = segments.iterator();it.hasNext();) {
				SegmentInfo segment = it.next();
				// An open EDGE segment takes its end from its latest file. It is dropped when it
				// has no file end time or when its files end before startTime. The in-memory end
				// time set here is not written back.
				if(segment.getMediaSource() == MediaSourceEnum.EDGE && !segment.getEndTime().isPresent()) {
					// Query for files
					DateTime maxFilesEndTime = datastore.select(FileInfo.Field.END_TIME.max(DateTime.class), FileInfo.Field.SEGMENT.isEqualTo(segment)).orElse(null);

					// Example: files ending at 10:05 and a request starting at 10:06 remove the
					// segment. A request starting at 10:05 keeps it with end 10:05.
					if(maxFilesEndTime != null && !startTime.isAfter(maxFilesEndTime)) {
						segment.setEndTime(maxFilesEndTime);
					} else {
						it.remove();
					}
				}
			}

			return segments;
		}
	}

	/**
	 * Builds the codec, track and frame-rate description for playback at time, choosing one
	 * segment through SEGMENT_SELECTOR. The cache key covers only data source, requested media
	 * source and time, so calls that differ only in endTimeOpt, preferLQ or playingForward share a
	 * cached result while it lives.
	 */
	public StreamConfiguration streamConfiguration(String datasourceId, DateTime time, Optional<DateTime> endTimeOpt, Optional<MediaSourceEnum> mediaSrcOpt,
												   boolean preferLQ, boolean playingForward) throws RecorderException {

		// Cache the result per data source, media source and time
		String key = String.format("%s-%s-%s", datasourceId, mediaSrcOpt.orElse(null), time);
		StreamConfiguration cachedEntry = streamConfigQueryCache.getIfPresent(key);

		if (cachedEntry != null) {
			return cachedEntry;
		}

		// Without an end time the window collapses to the instant time, so only segments covering
		// that moment are considered.
		List<SegmentInfo> info = getSegments(datasourceId, mediaSrcOpt.orElse(null), time, endTimeOpt.orElse(time), false);

		if(info.isEmpty()) {
			throw new RecorderException("Couldn't find any info on %s at %s", datasourceId, time);
		}

		// When no media source was requested, the list can mix sources, and the selector decides
		// which one the configuration describes.
		SegmentInfo segment = selectSegment(info, time, endTimeOpt, preferLQ, playingForward);

		LOG.debug("Picked {} (at {} for {})", segment.getSegmentId().get(), time, datasourceId);

		Map<Integer, String> fmtps = new HashMap<>();

		// Codec parameters come only from segments of the chosen media source. putIfAbsent keeps
		// the first segment seen for each track id in query order.
		info.stream().filter(seg->seg.getMediaSource() == segment.getMediaSource()).forEach(i->{
			fmtps.putIfAbsent(i.getTrackId(),i.getFmtp().orElse(null));
		});

		// trackCount counts distinct track ids across all returned segments, not only those of the
		// chosen media source.
		StreamConfiguration ret = StreamConfiguration.builder()
				.codec(segment.getCodecType())
				.trackCount((int)info.stream().map(SegmentInfo::getTrackId).distinct().count())
				.trackCodecParameters(fmtps)
				.mediaSource(segment.getMediaSource())
				.frameRate(segment.getFramerate().orElse(null))
				.build();

		streamConfigQueryCache.put(key, ret);
		// This also stores the result under the media source of the selected segment. A later
		// call that names that source then hits the cache.
		if(!mediaSrcOpt.isPresent()) {
			// If media source wasn't specified, we should cache it under the media source anyway
			String altKey = String.format("%s-%s-%s", datasourceId, segment.getMediaSource(), time);
			streamConfigQueryCache.put(altKey, ret);
		}

		return ret;
	}

	/**
	 * Thin public wrapper so callers outside this class use the same selector as
	 * streamConfiguration.
	 */
	public static SegmentInfo selectSegment(List<SegmentInfo> segments, DateTime time, Optional<DateTime> endTimeOpt, boolean preferLQ, boolean playingForward) {
		return SEGMENT_SELECTOR.selectClip(segments, time, endTimeOpt, preferLQ, playingForward);
	}

	/**
	 * Returns a positive value when selected's media source is declared after next's in
	 * MediaSourceEnum, and a negative value in the opposite case.
	 */
	private static int compareSegmentQuality(SegmentInfo next, SegmentInfo selected) {
		return selected.getMediaSource().compareTo(next.getMediaSource());
	}

	/**
	 * A DataStoreException from building the source is logged and rethrown as a RecorderException
	 * naming the data source.
	 */
	public PlaybackSource getPlaybackSource(String dataSourceId, int trackId, MediaSourceEnum mediaSource) throws RecorderException {
		try {
			return new FramestoreSource(datastore, dataSourceId, trackId, mediaSource);
		} catch (DataStoreException e) {
			LOG.warn("Caught exception:", e);
			throw new RecorderException(e, "Failed to fetch source for %s", dataSourceId);
		}
	}

	/**
	 * Single-track sources always get the standard transcoder. Multi-track sources are chosen by
	 * render type, and an unknown render type throws IllegalArgumentException.
	 */
	private Transcoder getTranscoder(DataSourceInfo dataSource, int trackCount) {
		if(trackCount == 1) {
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


	/**
	 * Decodes up to MAX_THUMBNAILS images across [startTime, endTime], one per render round. Each
	 * round reads one frame per track at the configured interval, and the whole read runs inside a
	 * read-only block.
	 */
	@Override
	public ImmutableList<WrappedBuffer> getThumbnails(String dataSourceId, DateTime startTime, DateTime endTime,
													  Optional<Integer> width, int intervalMS) throws RecorderException {
		try(Transaction<RuntimeException> tx = Transaction.begin(); Resource rx = datastore.beginReadOnlyBlock()) {
			List<SegmentInfo> info = getSegments(dataSourceId, null, startTime, endTime, true);
			if(info.isEmpty()) {
				throw new RecorderException("No data found for %s at %s", dataSourceId, startTime);
			}

			// If any secondary segments exist, use only those
			if(info.stream().anyMatch(seg->seg.getMediaSource() == MediaSourceEnum.SECONDARY)) {
				info = info.stream().filter(seg->seg.getMediaSource() == MediaSourceEnum.SECONDARY).collect(Collectors.toList());
			}

			// Map of trackId -> segment info
			ListMultimap<Integer, SegmentInfo> segments = info.stream()
					.collect(MultimapCollector.create(SegmentInfo::getTrackId, Function.identity()));

			DataSourceInfo dataSource = datastore.getById(DataSourceInfo.class, dataSourceId).get();

			// Tracks are assumed numbered 1 to trackCount. Example: track ids {1, 3} give a count
			// of 2, so track 2 is looked up and a RecorderException is thrown.
			long trackCount = info.stream().mapToInt(SegmentInfo::getTrackId).distinct().count();
			try(Transcoder xcode = getTranscoder(dataSource, (int)trackCount);
				Renderer renderer = xcode.getRenderer()) {
				renderer.setQuality(80);
				if(width.isPresent()) {
					// XXX maybe should be doing maxHeight here?
					renderer.setOutputDimensions(width.get(), -1);
				}

				List<FramestoreSource> srcs = new ArrayList<>();
				// If the transaction rolls back, for example on a thrown exception, every source
				// opened so far is stopped.
				tx.registerRollbackAction(()->srcs.forEach(FramestoreSource::stop));

				// segments.get(trackId) keeps the start-time order of the sorted query, so the
				// earliest overlapping segment of each track configures that track's source and
				// sink.
				for(int j = 0;j<trackCount;j++) {
					int trackId = j+1;
					if(!segments.containsKey(trackId)) {
						throw new RecorderException("No segment found for %s [%d]", dataSourceId, trackId);
					}
					SegmentInfo segmentInfo = segments.get(trackId).get(0);
					FramestoreSource src = new FramestoreSource(datastore, dataSourceId, trackId, segmentInfo.getMediaSource());
					srcs.add(src);
					src.configure(segmentInfo, startTime, endTime, intervalMS, true);
					xcode.configureSink(j, MediaType.parse(segmentInfo.getCodecType()), segmentInfo.getFmtp());
				}

				ImmutableList.Builder<WrappedBuffer> bufs = ImmutableList.builder();

				// A round in which the renderer is not yet ready, such as before every track has
				// decoded a frame, adds no image but still uses one of the MAX_THUMBNAILS rounds.
				for(int i=0;i<MAX_THUMBNAILS;i++) {
					for(int j=0;j<srcs.size();j++) {
						FramestoreSource src = srcs.get(j);
						Optional<WrappedBuffer> buf = src.getNextFrame();

						// When any track runs out of frames, the images collected so far are
						// returned, so a short range yields fewer images.
						if(!buf.isPresent()) {
							return bufs.build();
						}

						xcode.addInput(j, buf.get());
					}

					if(renderer.isReady()) {
						bufs.add(renderer.render());
					}
				}

				return bufs.build();
			}
		} catch (DataStoreException ex) {
			throw new RecorderException(ex, "DB access failed while getting thumbnails");
		}
	}

	/**
	 * Sorts the data source's tasks by media source in descending declaration order and returns
	 * the first one that currently has a session, or null when none has.
	 */
	private SessionMaintenanceTask pickSourceForSnapshot(Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource) throws RecorderException {
		return tasksForDataSource.entrySet()
				.stream()
				.sorted((e1,e2)->e2.getKey().compareTo(e1.getKey()))
				.filter(e->e.getValue().getSession()!=null)
				.findFirst()
				.map(Map.Entry::getValue)
				.orElse(null);
	}

	/**
	 * Renders the latest I-frame of each track of a live session. It returns empty, rather than
	 * throwing, when the source is not recorded here, has no session, lacks a frame for some
	 * track, or fails to decode. Only a non-video source throws.
	 */
	@Override
	public Optional<WrappedBuffer> getLiveSnapshot(String dataSourceId, Optional<Integer> width) throws RecorderException {
		LOG.debug("Requesting live snapshot for {} {}", dataSourceId, width);

		if(!tasks.containsKey(dataSourceId)) {
			LOG.debug("We are not recording data source {}", dataSourceId);
			return Optional.empty();
		}

		Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource = tasks.get(dataSourceId);

		SessionMaintenanceTask task = pickSourceForSnapshot(tasksForDataSource);

		if(task == null) {
			LOG.debug("We are not capturing data source {}", dataSourceId);
			return Optional.empty();
		}

		RecordSession session = task.getSession();
		if(session == null) {
			LOG.debug("We are not capturing data source {}", dataSourceId);
			return Optional.empty();
		}

		if(!session.getMediaType().is(MediaType.ANY_VIDEO_TYPE)) {
			throw new RecorderException("This is not a video data source!");
		}

		// For multi-stream, wait until every stream is decodable
		int trackCount = session.getSource().getTrackCount();

		try(Transcoder xcode = getTranscoder(task.info, trackCount);
			Renderer renderer = xcode.getRenderer()) {
			if(width.isPresent()) {
				// XXX maybe should be doing maxHeight too
				renderer.setOutputDimensions(width.get(), -1);
			}
			renderer.setQuality(80);

			// Allow some tries in case a single decode fails
			for(int tries=0;tries<3;tries++) {
				// Up to 3 rounds feed the latest frames again until the renderer becomes ready.
				// Once it is ready, the loop stops.
				if(renderer.isReady()) {
					break;
				}

				List<WrappedBuffer> bufs = new ArrayList<>();

				for(int i=0;i<trackCount;i++) {
					Optional<WrappedBuffer> buf = session.getLatestIFrame(i);
					if(!buf.isPresent()) {
						LOG.debug("Don't yet have frame for track {} of {}", i, trackCount);
						return Optional.empty();
					}

					bufs.add(buf.get());
					// Sinks are configured once, in the first round. Frames are fetched by
					// zero-based track index, while codec parameters are looked up by one-based
					// track number.
					if(tries==0) {
						xcode.configureSink(i, session.getMediaType(), session.getSource().getTrackFmtp(i+1));
					}
				}

				for(int i=0;i<trackCount;i++) {
					WrappedBuffer buf = bufs.get(i);
					if(!xcode.addInput(i, buf)) {
						LOG.debug("Failed to decode one frame");
						return Optional.empty();
					}
				}
			}

			if(renderer.isReady()) {
				LOG.debug("Successfully rendered snapshot for {} to size {}", dataSourceId, width);
				return Optional.of(renderer.render());
			}

			LOG.debug("Live snapshot renderer is not ready -- decode failed for {}", dataSourceId);

			return Optional.empty();
		}
	}

	/**
	 * Looks at only one arbitrary task of the data source, so with several media sources the
	 * answer reflects whichever session the map yields first.
	 */
	public boolean isCapturing(String dataSourceId) {
		SessionMaintenanceTask task = Optional.ofNullable(tasks.get(dataSourceId))
				.flatMap(s->s.values().stream().findAny())
				.orElse(null);
		if(task != null) {
			RecordSession session = task.getSession();
			return session != null && session.isHealthy();
		}
		return false;
	}

	/**
	 * Same single-task lookup as isCapturing, reporting whether that session is recording.
	 */
	public boolean isRecording(String dataSourceId) {
		SessionMaintenanceTask task = Optional.ofNullable(tasks.get(dataSourceId))
				.flatMap(s->s.values().stream().findAny())
				.orElse(null);
		if(task != null) {
			RecordSession session = task.getSession();
			return session != null && session.isRecording();
		}
		return false;
	}


	/**
	 * Restarts every stream with a TRANSPORT_CHANGED gap. Unlike changeSessionStreamSource, this
	 * method does not take the recorder lock while scheduling the restarts.
	 */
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

	/**
	 * Per data source, on the pool: cancel its tasks, wait up to 5 seconds for each, and open a
	 * gap with the given reason. The entry is then dropped from tasks under the recorder lock, so
	 * the next sync builds fresh tasks and sessions.
	 */
	private void restartStreams(GapReasonEnum reason) {
		tasks.forEach((dataSourceId,tasksForDataSource)->maintenancePool.execute((RunnableWithCatch) ()->{
			List<SessionMaintenanceTask> stopping = new ArrayList<>(tasksForDataSource.values());
			// The map is not empty here, because sync only stores a map after putting a task in
			// it. Its first task provides the DataSourceInfo for the gap row.
			DataSourceInfo info = CollectionUtils.firstFrom(stopping).get().info;
			Suppressor.start()
							.doSuppressedForEach(stopping, SessionMaintenanceTask::cancel)
							.doSuppressedForEach(stopping, t->t.waitForCompletion(5, TimeUnit.SECONDS))
							.doSuppressed(()->datastore.insert(GapInfo.builder().dataSource(info).startTime(DateTime.now()).reason(reason).build()))
							.doSuppressed(()->{
								// A task that sync added meanwhile is cancelled with the map it was put in.
								synchronized (FrameStoreRecorder.this) {
									tasks.remove(dataSourceId);
									tasksForDataSource.values().stream().filter(t->!stopping.contains(t)).forEach(SessionMaintenanceTask::cancel);
								}
							})
							.finish();
		}));
	}
	
	/**
	 * Import sessions record as EDGE media, with no event manager and a delay of 0, starting at
	 * the given start time. They are not tracked in tasks.
	 */
	@Override
	public ImportSession beginImport(MediaDataSource dataSource, DataSourceInfo dataSourceInfo, DateTime startTime) {	
		DataStorageInfo recorder = datastore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
		return new RecordSession(datastore, dataSource, volumeManager, dataSourceInfo, recorder, null, 0, MediaSourceEnum.EDGE, startTime);
	}


	/**
	 * Builds a replay source over the segments of one media source: the one declared first in
	 * MediaSourceEnum among those overlapping the window. Without segments it returns empty. The
	 * device id and interface number are not used.
	 */
	public Optional<MediaReplaySource> getReplaySource(String deviceId, String dataSourceId, int dataInterfaceNumber, DateTime time, Optional<DateTime> endTime) {
		List<SegmentInfo> segments = getSegments(dataSourceId, null, time, endTime.orElse(time), true);

		if(!segments.isEmpty()) {
			MediaSourceEnum pick = segments.stream().map(SegmentInfo::getMediaSource).min(Enum::compareTo).get();
			segments = segments.stream().filter(s->s.getMediaSource()==pick).collect(Collectors.toList());
			return Optional.of(new FramestoreReplaySource(datastore, time, segments));
		}

		return Optional.empty();
	}

	/**
	 * Delegates with the current gapFillerAttempts, which DataStorageDbHook may have changed since
	 * startup.
	 */
	private void createMetaFileGapsIfNecessary() {
		metaFileGapsDetector.createMetaFileGapsIfNecessary(gapFillerAttempts);
	}

	/**
	 * Maps a gap's remaining fill attempts to a status. No value gives DISABLED, except TIME_JUMP
	 * gaps which get null; -1 gives UNAVAILABLE; 0 gives FAILED; any other value gives PENDING.
	 * runTask writes -1 when the device has no data storage.
	 */
	private static GapFillerStatusEnum toGapStatus(GapInfo gapInfo) {
		Integer remainingGapFillAttempts = gapInfo.getRemainingGapFillAttempts().orElse(null);
		if (remainingGapFillAttempts == null) {
			return gapInfo.getReason() == GapReasonEnum.TIME_JUMP ? null : GapFillerStatusEnum.DISABLED;
		} else {
			if (remainingGapFillAttempts == -1) {
				return GapFillerStatusEnum.UNAVAILABLE;
			} else if (remainingGapFillAttempts == 0) {
				return GapFillerStatusEnum.FAILED;
			} else
				return GapFillerStatusEnum.PENDING;
		}
	}

	/**
	 * Reacts to state or status changes of non-aggregated devices by retrying their sessions or
	 * relabelling recent gaps.
	 */
	private class DeviceDbHook implements DbHook<DeviceInfo> {

		@Override
		public void postUpdate(DeviceInfo original, DeviceInfo modified) {
			if(original.isAggregated()) {
				return;
			}

			String deviceId = modified.getId();

			// A device that is online and authenticated makes its data sources' tasks try a new
			// session on their next run. Any other state or status change is treated as the camera
			// going away.
			if(modified.hasModifiedFields(DeviceInfo.Field.STATE, DeviceInfo.Field.STATUS)) {
				if(modified.getState() == DeviceStateEnum.ONLINE && DeviceUtil.isAuthenticated(modified)) {
					tasks.values().stream().flatMap(m -> m.values().stream()).forEach(task -> {
						if(task.info.getParent().getId().equals(deviceId)) {
							task.retry();
						}
					});
				} else {
					// The one-minute window is measured from the moment of the change, not from
					// when the pool runs the update. STREAM_LOSS gaps that the failing sessions
					// opened in that minute become CAMERA_OFFLINE.
					DateTime time = DateTime.now();
					maintenancePool.execute((RunnableWithCatch) ()->{
						LOG.debug("Device AUTHENTICATED status went from [{}] to [{}]", DeviceUtil.isAuthenticated(original), DeviceUtil.isAuthenticated(modified));
						LOG.debug("Device ONLINE state went from [{}] to [{}]", original.getState(), modified.getState());
						LOG.debug("Changing any gaps from the last minute from STREAM_LOSS to CAMERA_OFFLINE for device [{}]", modified.getId());
						List<DataSourceInfo> dataSources = datastore.readAll(DataSourceInfo.class, DataSourceInfo.Field.PARENT.isEqualTo(modified));
						Query<GapInfo> gapQuery = Query.and(GapInfo.Field.DATA_SOURCE.isIn(dataSources), GapInfo.Field.START_TIME.greaterThan(time.minusMinutes(1)), GapInfo.Field.REASON.isEqualTo(GapReasonEnum.STREAM_LOSS));
						datastore.update(GapInfo.class,gapQuery, GapInfo.Field.REASON.set(GapReasonEnum.CAMERA_OFFLINE));
					});
				}
			}
		}
	}

	/**
	 * Pushes updated data source rows into the running tasks, and closes open gaps when a data
	 * source is disabled.
	 */
	private class DataSourceDbHook implements DbHook<DataSourceInfo> {

		@Override
		public void postUpdate(DataSourceInfo original, DataSourceInfo modified) {
			if (modified.isAggregated()) {
				return;
			}

			// update may stop the session when the chosen interface changed, and it always sets
			// retry. It runs on the pool, so the hook caller does not wait on task locks.
			maintenancePool.execute((RunnableWithCatch) () -> {
				Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource = tasks.get(modified.getId());
				if (tasksForDataSource != null) {
					tasksForDataSource.values().forEach(task -> task.update(modified));
				}
			});

			// Only a change to disabled triggers this. Open gaps end now, so a disabled source
			// does not show an ever-growing gap.
			if (modified.hasModifiedFields(DataSourceInfo.Field.ENABLED) && !modified.isEnabled()) {
				maintenancePool.execute((RunnableWithCatch) ()->{
					try(DbTransaction tx = datastore.beginReadWriteTransaction()) {
						LOG.info("Closing gaps for newly disabled datasource [{}]", modified.getId());
						Query<GapInfo> query = Query.and(GapInfo.Field.DATA_SOURCE.isEqualTo(modified), GapInfo.Field.END_TIME.doesNotExist());
						datastore.update(GapInfo.class, query, GapInfo.Field.END_TIME.set(DateTime.now()));
						tx.commit();
					}
				});
			}
		}
	}

	/**
	 * Keeps gapFillerAttempts in step with the local storage row. Changes to other storages are
	 * ignored.
	 */
	private class DataStorageDbHook implements DbHook<DataStorageInfo> {
		@Override
		public void postUpdate(DataStorageInfo original, DataStorageInfo modified) {
			if (modified.isLocal()) {
				gapFillerAttempts = modified.isGapFiller().orElse(false) ? modified.getGapFillerAttempts() : Optional.empty();
			}
		}
	}

	/**
	 * Scheduled every 10 seconds per data source and media source. It owns one RecordSession at a
	 * time and restarts failed ones with backoff. It also opens gaps when a session dies, closes
	 * them when data flows again, and mirrors the session state into the assignment row.
	 */
	private class SessionMaintenanceTask extends AbstractTask {
		/**
		 * failureCount and nextTry drive the backoff and are shown by the rs command. nextTry
		 * stays null until the first failure.
		 */
		int failureCount = 0;
		DateTime nextTry = null;

		private RecordSession session;
		private DataStorageInfo recorder;
		/**
		 * Starts true, so the first run attempts a session at once. ffr, device hooks and update
		 * set it again to skip the backoff.
		 */
		private AtomicBoolean retry = new AtomicBoolean(true);
		/**
		 * Interface index the current session uses. -1 until the first start, so update never
		 * matches it before then.
		 */
		private int recordingInterface = -1;
		private MediaSourceEnum mediaSrc;
		private String sessionDescription;
		private DataSourceInfo info;
		/**
		 * Starts true, so the first session that receives data closes any gap left open, such as
		 * the storage-offline gaps from recovery.
		 */
		private boolean inGap = true;
		private DataSourceAssignmentInfo assignment;
		/**
		 * Only the task chosen in sync for this data source writes assignment flags. See
		 * setRecordAndCapture.
		 */
		private final boolean trackRecordAndCapturing;

		/**
		 * Throws when the device is deleted, when the desired interface index no longer exists
		 * (through update), or when the device has no assignment to the local storage. sync
		 * catches these and tries again later.
		 */
		SessionMaintenanceTask(DataSourceInfo info, DataStorageInfo recorder, MediaSourceEnum mediaSrc, boolean trackRecordAndCapturing) {
			this.trackRecordAndCapturing = trackRecordAndCapturing;
			this.mediaSrc = mediaSrc;
			Preconditions.checkArgument(!info.getParent().isDeleted());
			this.recorder = recorder;
			update(info);

			Operation<DeviceAssignmentInfo> assignedToLocal = DeviceAssignmentInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.LOCAL.isEqualTo(true));

			Query<DataSourceAssignmentInfo> q = Query.and(DataSourceAssignmentInfo.Field.DATA_SOURCE.isEqualTo(info), DataSourceAssignmentInfo.Field.PARENT.join(assignedToLocal));

			// Reuses the data source's assignment under the local device assignment, or creates
			// and inserts one so flag updates have a row to change.
			assignment = datastore.readOne(DataSourceAssignmentInfo.class, q).orElse(null);
			if(assignment == null) {
				DeviceAssignmentInfo deviceAssignment = datastore.readOne(DeviceAssignmentInfo.class,
																		  Query.and(assignedToLocal, DeviceAssignmentInfo.Field.CAMERA.isEqualTo(info.getParent()))).orElseThrow(IllegalStateException::new);


				assignment = DataSourceAssignmentInfo.builder()
						.parent(deviceAssignment)
						.dataSource(info)
						.build();
				datastore.insert(assignment);
			}
		}

		/**
		 * Either checks the running session or, when there is none, decides whether to start one.
		 * Failures in starting are counted and delay the next attempt through getBackoffInterval.
		 */
		public void runTask() {
			LOG.debug("Performing session management for {}", sessionDescription);

			DateTime now = DateTime.now();

			if(session != null) {
				if(!session.isHealthy()) {
					// Locked so getSession and cancel never see a session that has been stopped
					// but not yet cleared. The finally block stops the session and records the gap
					// even when reading its last frame time or failure reason throws.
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

							// A gap is opened only on the transition from recording to failed,
							// starting at the last recorded frame. Repeated failures while already
							// in a gap add no rows.
							if(!inGap) {
								datastore.insert(
												GapInfo.builder()
														.dataSource(info)
														.reason(reason)
														.startTime(lastRecordedFrameTime)
														.build()
								);
								AlwaysLogger.log("Created new {} gap for [{}] at [{}]", reason, info.getId(), info.getParent().getIp());
							}

							// Clears the flags and marks the task as in a gap, so the next healthy
							// session closes the gap.
							setRecordAndCapture(false, false);
							inGap = true;
						}
					}
				} else {
					int droppedCount = session.getDroppedBufferCount();
					
					// A non-zero dropped-buffer count raises a HARDWARE_DATA_LOSS event on each
					// run in which it is seen.
					if(droppedCount != 0) {
						eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent.builder()
								.situation(InternalSituationTypeEnum.HARDWARE_DATA_LOSS)
								.addProperties(EventPropertyKey.DATA_SOURCE_ID, info.getId())
								.build());
						AlwaysLogger.log("Session {} has lost {} data buffers", sessionDescription, droppedCount);
					}
					
					boolean sessionIsRecording = session.isRecording();
					boolean sessionIsCapturing = session.hasReceivedData();

					// The gap closes only once data actually arrives, not when the session merely
					// starts, so connection attempts count as part of the gap.
					if(inGap && sessionIsCapturing) {
						// The gap-filler setting becomes the gap's remaining attempts: the
						// configured count when the device has a data storage, -1 when it has
						// none, and null when gap filling is off. toGapStatus reads these values.
						Integer remainingGapFillerAttempts = gapFillerAttempts.map(a -> info.getParent().getDataStorage().isPresent() ? a : -1).orElse(null);
						boolean updatingGap = datastore.update(GapInfo.class,
								Query.and(GapInfo.Field.END_TIME.doesNotExist(), GapInfo.Field.DATA_SOURCE.isEqualTo(info)),
								ImmutableList.of(
										GapInfo.Field.END_TIME.set(DateTime.now()),
										GapInfo.Field.REMAINING_GAP_FILL_ATTEMPTS.set(remainingGapFillerAttempts)));
						if (updatingGap) {
							AlwaysLogger.log("Gap ended for [{}] at [{}]", info.getId(), info.getParent().getIp());
						}
						inGap = false;
					}
					setRecordAndCapture(sessionIsCapturing, sessionIsRecording);
				}
			} else if(retry.getAndSet(false) || failureCount == 0 || nextTry.isBefore(now)) {
				// create a new session

				Optional<DataSourceInfo> optInfo = Optional.empty();
				// Reached only when there is no session and either retry was set (the flag is
				// cleared here), there has been no failure, or the backoff has expired.
				// failureCount is checked before nextTry, which keeps the null nextTry from being
				// dereferenced before the first failure.
				try {
					optInfo = datastore.getById(DataSourceInfo.class, info.getId());
					if(!optInfo.isPresent()) {
						LOG.warn("There's no longer a data source for {} in the database", info.getId());
						throw new DataSourceNotFoundException("Failed to find data source in database");
					}
					info = optInfo.get();

					// When the device has more than one audio data source, this one is recorded
					// only if some association targets it. Otherwise the attempt fails with
					// NoAssociatedVideoException and is retried with backoff.
					if(info.getStreamType().equals(DataSourceTypeEnum.AUDIO)) {
						List<DataSourceInfo> audioDataSources = datastore.readAll(DataSourceInfo.class, Query.and(
								DataSourceInfo.Field.PARENT.isEqualTo(info.getParent()),
								DataSourceInfo.Field.STREAM_TYPE.isEqualTo(DataSourceTypeEnum.AUDIO)));
						if (audioDataSources.size() > 1) {
							Optional<DataSourceAssociationInfo> audioAssociationInfo = datastore.readOne(DataSourceAssociationInfo.class, Query.and(
									DataSourceAssociationInfo.Field.TARGET.isEqualTo(info)));
							if (audioAssociationInfo.isEmpty()) {
								throw new NoAssociatedVideoException("This audio source does not have a video association. It will not be recorded.");
							}
						}
					}

					// Returning here, and skipping initializing devices below, does not count as a
					// failure, so the next 10-second run tries again without backoff.
					if(!volumeManager.readyToRecord(info.getParent().getId())) {
						LOG.info("VolumeManager not ready to record {}", sessionDescription);
						return;
					}

					if(!info.getParent().getStatus().contains(DeviceStatusEnum.INITIALIZING)) {
						startRecording();
						failureCount = 0;
					} else {
						LOG.info("Skipping initializing device: {}", sessionDescription);
					}
				} catch(RuntimeException | DataSourceNotFoundException | NoAssociatedVideoException e) {
					// A missing data source is logged at debug level when the known row is
					// disabled and as a warning otherwise. Any other failure is logged with its
					// stack trace.
					if(e instanceof DataSourceNotFoundException) {
						boolean existsAndIsDisabled = Optional.ofNullable(optInfo.orElse(info))
								.map(ds->!ds.isEnabled())
								.orElse(false);
						if(existsAndIsDisabled) {
							LOG.debug("Disabled Data source offline {}", sessionDescription, e);
						} else {
							LOG.warn("Data source offline {}", sessionDescription);
						}
					} else {
						LOG.warn("Caught exception while starting recording for {}", sessionDescription, e);
					}

					// Example: a third consecutive failure sets failureCount to 3 and the next try
					// to now plus 270 seconds.
					nextTry = now.plus(getBackoffInterval(++failureCount));
				}
			}
		}

		/**
		 * Optionally deletes file-less segments of this data source and media source, then closes
		 * its open segments with the current time before the new session opens its own. A media
		 * source that is not healthy throws IllegalStateException, which runTask counts as a
		 * failure.
		 */
		private void startRecording() throws DataSourceNotFoundException {
			if(conf.isDeleteLonelyRows()) {
				datastore.removeAllInPages(SegmentInfo.class,
										   SegmentInfo.Field.SEGMENT_ID,
										   Query.and(
												SegmentInfo.Field.DATA_SOURCE.isEqualTo(info),
												SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc),
												SegmentInfo.Field.FILES.antiJoin(FileInfo.Field.FILE_ID.exists())
											), 555);
			}

			// Close any previous segment for this data source and media source that has no end time
			datastore.update(
								SegmentInfo.class,
								Query.and(
										SegmentInfo.Field.END_TIME.doesNotExist(),
										SegmentInfo.Field.DATA_SOURCE.isEqualTo(info),
										SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc)
								),
								SegmentInfo.Field.END_TIME.set(DateTime.now())
			);

			// The chosen interface is stored with the session, so update can detect a later change
			// of interfaces and restart the session.
			int desiredInterface = getDesiredInterface();
			LOG.debug("Starting recording for {}: original stream source {} => chosen interface index {}", sessionDescription, mediaSrc, desiredInterface);
			MediaDataSource src = mediaDataManager.getDataSource(info.getParent().getId(), info.getId(), desiredInterface);


			Preconditions.checkState(src.isHealthy(), "MediaSource is offline");

			// The session and its interface are published together under the task lock that
			// getSession and cancel also take.
			synchronized(this) {
				session = new RecordSession(datastore, src, volumeManager, info, recorder, eventManager,
						conf.getDelayTimeSeconds(), mediaSrc, DateTime.now());
				recordingInterface = desiredInterface;
			}
			
			// Every successful start posts a stream-restored event, including the first start
			// after creation.
			eventManager.addEvent(EventTopicEnum.INTERNAL_STREAM_STATUS, StreamRestoredEvent.builder()
				.dataSourceId(info.getId())
				.dataSourceName(info.getName().orElse(null))
				.build());
		}
		
		/**
		 * Maps the media source's 1-based order to a 0-based interface index. A source without an
		 * order falls back to index 0 with a warning. Example: order 2 on a data source with one
		 * interface gives index 1, which is out of range, so it throws.
		 */
		private synchronized int getDesiredInterface() {
			int desiredInterfaceIndex = 0;
			Optional<Integer> order = mediaSrc.getOrder();
			if(order.isPresent()){
				desiredInterfaceIndex = order.get() - 1;
			}

			if(order.isEmpty()) {
				// Default 
				LOG.warn("Unknown stream source type: {}. Defaulting to primary stream", mediaSrc);
			} else if(desiredInterfaceIndex>=info.getDataInterfaces().size()) {
				throw new RuntimeException("Data interfaces appear to have changed on the device. This session for " + mediaSrc + " can no longer run");
			}
			
			LOG.info("Recording stream [{}] for data source [{}][{}][{}]",
							desiredInterfaceIndex+1, info.getParent().getHost(), info.getStreamType(), info.getPositionalIndex().orElse(0));
			
			return desiredInterfaceIndex;
		}

		/**
		 * Stops the scheduled runs first, then stops the session under the task lock and clears
		 * the flags. The session field itself is not cleared.
		 */
		@Override
		public void cancel() {
			super.cancel();
			synchronized(this) {
				if(session != null) {
					session.stop();
				}
				setRecordAndCapture(false, false);
			}
		}
		/**
		 * Writes only when this task tracks flags and the values differ from the cached
		 * assignment, so steady sessions cause no database writes. The data source's last-modified
		 * time is bumped alongside, and the cached copy is updated last.
		 */
		private void setRecordAndCapture(boolean capturing, boolean recording) {
			if(trackRecordAndCapturing && (!assignment.isRecording().equals(recording) || !assignment.isCapturing().equals(capturing))) {
				LOG.info("Session {} is {}", sessionDescription, capturing ? (recording ? "recording" : "capturing") : "not capturing");
				datastore.update(DataSourceAssignmentInfo.class, assignment.identity(), DataSourceAssignmentInfo.Field.RECORDING.set(recording), DataSourceAssignmentInfo.Field.CAPTURING.set(capturing));

				// Update the DS last modified
				datastore.update(DataSourceInfo.class, HibernateUtil.getLazyIdentity(assignment.getDataSource(), DataSourceInfo.Field.DATA_SOURCE_ID), DataSourceInfo.Field.LAST_MODIFIED.set(DateTime.now()));
				assignment.setRecording(recording).setCapturing(capturing);
			} else {
				LOG.debug("Session {} is {}", sessionDescription, capturing ? (recording ? "recording" : "capturing") : "not capturing");
			}
		}

		/**
		 * Synchronized so readers on other threads see the session field as runTask,
		 * startRecording and update last set it.
		 */
		synchronized RecordSession getSession() {
			return this.session;
		}

		/**
		 * Accepts only a row with the same id as the current info. It refreshes the log
		 * description and forces a retry on the next run.
		 */
		synchronized void update(DataSourceInfo dataSourceInfo) {
			Preconditions.checkNotNull(dataSourceInfo);
			Preconditions.checkArgument(info == null || info.getId().equals(dataSourceInfo.getId()));
			this.info = dataSourceInfo;

			if(info.getName().isPresent()) {
				this.sessionDescription = String.format("%s [%s / %s]", info.getId(), info.getParent().getHost(), info.getName().get());
			} else {
				this.sessionDescription = String.format("%s [%s]", info.getId(), info.getParent().getHost());
			}
			
			// When the interface the media source should use differs from the one the session was
			// started on, the session is stopped and cleared. runTask then starts a new one on the
			// right interface.
			if(getDesiredInterface() != recordingInterface && session != null) {
				session.stop();
				session = null;
			}

			retry();
		}
		
		/**
		 * Only sets the flag. The attempt happens on the task's next scheduled run.
		 */
		void retry() {
			retry.set(true);
		}
	}
}
