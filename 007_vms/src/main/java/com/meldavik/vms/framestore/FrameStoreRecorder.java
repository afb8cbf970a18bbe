/*
 * Keeps a record session running for each data source handed out by the assignment controller, and
 * answers queries about recorded and live media. On activation it reads its configuration,
 * registers shell commands and a status-event listener, and builds a scheduler; a background start
 * then runs optional crash recovery before scheduling sync every 5 seconds and a packet-loss check
 * every 120 seconds. The shared tasks map (data source id to media source to
 * SessionMaintenanceTask) is rebuilt by sync, and each task retries starting its RecordSession
 * with backoff. Clip, stream-configuration, thumbnail and replay queries read SegmentInfo rows
 * from the datastore, while live snapshots and status checks read the in-memory sessions.
 */
package com.meldavik.vms.framestore;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.AtomicDouble;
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
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.framestore.common.ClipsPaging;
import com.meldavik.vms.framestore.playback.FramestoreReplaySource;
import com.meldavik.vms.framestore.playback.FramestoreSource;
import com.meldavik.vms.framestore.recording.RecordSession;
import com.meldavik.vms.framestore.recovery.FramestoreRecovery;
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
import com.meldavik.vms.recorder.api.types.RecClip;
import com.meldavik.vms.recorder.api.types.StreamConfiguration;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.MultimapCollector;
import com.meldavik.vms.util.collections.PagedCollection;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.api.event.StreamRestoredEvent;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.service.command.Descriptor;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration is required, so the component only activates once a configuration under
 * CONFIG_NAME exists; immediate=true activates it without waiting for a service consumer.
 */
@Component(property = "recording_source=VX", configurationPid = FrameStoreRecorder.CONFIG_NAME, configurationPolicy = ConfigurationPolicy.REQUIRE, immediate=true)
public class FrameStoreRecorder implements Recorder, RecordedMediaProvider {

	static final String CONFIG_NAME = "com.meldavik.vms.framestore.FrameStoreRecorder";

	private static final Logger LOG = LoggerFactory.getLogger(FrameStoreRecorder.class);

	/**
	 * Only the initial capacity of the set of data source ids built in sync, not a limit on how
	 * many sources are recorded.
	 */
	private static final int EXPECTED_MAX_DATA_SOURCES = 64;

	/**
	 * Backoff used by getBackoffInterval: below 10 failures the wait is count * 90 seconds (3
	 * failures gives 270 s, 9 gives 810 s); from the 10th failure on it is fixed at 15 minutes.
	 */
	private static final int MAX_FAILURE_COUNT = 10;
	private static final int FAILURE_RETRY_TIMEOUT_FACTOR = 90;
	private static final Duration MAX_FAILURE_TIMEOUT = Duration.standardSeconds(15 * 60);

	/**
	 * Caps the rounds of the thumbnail loop; each round renders at most one image, so at most 50
	 * thumbnails come back.
	 */
	private static final int MAX_THUMBNAILS = 50;

	private MediaDataManager mediaDataManager;
	private DataStore datastore;
	private TaskScheduler maintenancePool;
	/**
	 * Written by sync and changeSessionStreamSource under this object's lock, but read without it
	 * by queries and the event handler, hence the concurrent maps at both levels.
	 */
	private Map<String, Map<MediaSourceEnum, SessionMaintenanceTask>> tasks = new ConcurrentHashMap<>();
	private RecorderConfig conf;
	private VolumeManager volumeManager;
	private Resource cmds;
	private AssignmentController assignmentController;
	private EventManager eventManager;
	/**
	 * Caches stream configurations by "datasource-mediasource-time"; an entry expires 10 seconds
	 * after its last access, and at most 50 are kept.
	 */
	private Cache<String, StreamConfiguration> streamConfigQueryCache = CacheBuilder.newBuilder().expireAfterAccess(10, TimeUnit.SECONDS).maximumSize(50).build();
	private String eventReg;

	@Reference
	public void bindMediaDataManager(MediaDataManager mediaDataManager) {
		this.mediaDataManager = mediaDataManager;
	}

	@Reference
	public void bindDatastore(DataStore datastore){
		this.datastore =datastore;
	}

	@Reference
	public void bindVolumeManager(VolumeManager volumeManager){
		this.volumeManager = volumeManager;
	}

	@Reference
	public void bindAssignmentController(AssignmentController assignmentController){
		this.assignmentController = assignmentController;
	}

	@Reference
	public void bindEventManager(EventManager eventManager){
		this.eventManager = eventManager;
	}

	@Activate
	public void start(){
		LOG.info("Recorder starting");
		this.cmds = CommandHandlerUtil.registerHandler(this, "recorder", "stats", "ffr");
		this.conf = ConfigUtil.readConfig(getClass().getName(), RecorderConfig.class, RecorderConfig.builder().build());
		// The filter passes only StatusEvent instances, which is what lets handleEvent cast every
		// event it receives.
		eventReg = eventManager.register(EventTopicEnum.INTERNAL_DIAGNOSTIC, this::handleEvent, e -> e instanceof StatusEvent);
		// The scheduler must exist before startAsync runs, since startAsync schedules sync and
		// checkPacketLoss on it.
		this.maintenancePool = new TaskScheduler(10, "FrameStoreRecorder");
		ParallelUtil.doAsynchronous(this::startAsync);
	}

	/**
	 * Async start
	 * @throws Exception
	 */
	private void startAsync() throws Exception {
		// Recovery is called before sync is scheduled, so the first sync starts only after
		// recovery has finished or its waits have timed out.
		if (conf.isRecoverFiles()) {
			recover();
		}
		// sync starts at once and repeats every 5 seconds; the packet-loss check first runs after
		// 120 seconds and repeats at that interval.
		maintenancePool.scheduleAtFixedRate((RunnableWithCatch) this::sync, 0, 5, TimeUnit.SECONDS);
		maintenancePool.scheduleAtFixedRate((RunnableWithCatch) this::checkPacketLoss, 120, 120, TimeUnit.SECONDS);
	}

	/**
	 * Performs crash recovery
	 */
	private void recover() {
		// Meta files are recovered before files; an exception in either is reported as a fault and
		// skips whatever step remains.
		try {
			recoverMetaFiles();
			recoverFiles();
		} catch(Exception ex) {
			FaultUtil.reportFault(this, "Recording-1", ex);
		}
	}

	private void recoverMetaFiles() {
		try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
			// A meta file with no end time is one left open when recording stopped.
			List<MetaFileInfo> openMf = datastore.readAll(MetaFileInfo.class, MetaFileInfo.Field.END_TIME.doesNotExist());
			ExecutorService recovery = ParallelUtil.doForEachParallel(openMf.stream(), mf -> FramestoreRecovery.recoverOpenMetaFile(mf, datastore), 3);
			// Waits at most two minutes; the commit follows whether or not every recovery has
			// finished. An interrupt skips the commit and only closes the transaction.
			recovery.awaitTermination(2, TimeUnit.MINUTES);
			LOG.info("Recovery of {} meta files completed", openMf.size());
			tx.commit();
		} catch (InterruptedException ex) {
			LOG.warn("Interrupted while recovering meta files", ex);
		}
	}

	private void recoverFiles() {
		// Same pattern as recoverMetaFiles, for file rows still flagged open, with a one-minute
		// wait.
		try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
			ExecutorService recovery = ParallelUtil.doForEachParallel(
					datastore
					.readAll(FileInfo.class, FileInfo.Field.OPEN.isEqualTo(true)).stream(),
					file -> FramestoreRecovery.recoverOpenFile(file, datastore), 3
					);
			recovery.awaitTermination(1, TimeUnit.MINUTES);
			tx.commit();
		} catch (InterruptedException ex) {
			LOG.warn("Interrupted while recovering files", ex);
		}
	}

	@Deactivate
	public void stop() throws InterruptedException{
		LOG.info("Recorder stopping");
		// Scheduled runs are stopped first so no new sync or task run starts while tasks are being
		// cancelled.
		maintenancePool.shutdownNow();
		// Each step runs suppressed, so a failure cancelling one task or closing the commands does
		// not skip the remaining cleanup.
		Suppressor.start()
		.doSuppressedForEach(tasks.values().stream().flatMap(m -> m.values().stream()), task -> task.cancel())
		.doSuppressed(() -> cmds.close())
		.doSuppressed(() -> maintenancePool.awaitTermination(5, TimeUnit.SECONDS))
		.doSuppressed(() -> eventManager.unregister(eventReg))
		.finish();
	}

	@Descriptor("Print recording session stats")
	public void stats() throws DataStoreException {
		AtomicDouble bitRate = new AtomicDouble(0);

		OutputTable goodTable = new OutputTable.Builder()
		.header("Recording Sessions")
		.column("Data Source ID", "%s")
		.column("IP", "%s")
		.column("Source")
		.column("Media Type", "%s")
		.column("Bit Rate", "%s")
		.column("PacketLoss", "%.3f")
		.column("Stream Time", "%s")
		.column("Record Time", "%s")
		.build();

		OutputTable badTable = new OutputTable.Builder()
		.header("Failed Sessions")
		.column("Data Source ID", "%s")
		.column("IP", "%s")
		.column("Failures", "%d")
		.column("Next Retry", "%s")
		.build();

		tasks.values().stream().forEach(m -> {
			m.forEach((src, task) -> {
				RecordSession session = task.getSession();
				if (session != null) {
					bitRate.addAndGet(session.getBitRate());
					// Stream time is the time reference of the latest I-frame on track 0, or null
					// when there is no frame or it has no time reference.
					DateTime latestFrameTime = session.getLatestIFrame(0).map(WrappedBuffer::getTimeReferenceOpt).map(o -> o.orElse(null)).orElse(null);
					goodTable.addRow(
							session.getDataSourceId(),
							session.getDeviceIp(),
							src,
							session.getMediaType(),
							AutoScale.bitrate(session.getBitRate()),
							session.getPacketlossStats(),
							latestFrameTime,
							session.getLastRecordedFrameTime().orElse(null)
							);
				} else {
					DataSourceInfo datasource = task.info;
					badTable.addRow(
							datasource.getId(),
							datasource.getParent().getIp().orElse(null),
							task.failureCount,
							task.nextTry
							);
				}
			});
		});
		if (goodTable.getRowCount() > 0) {
			goodTable.print(System.out::println);
			System.out.println();
		}
		if (badTable.getRowCount() > 0) {
			badTable.print(System.out::println);
			System.out.println();
		}
		System.out.printf("Summary: %d streams, %s total, %d failed streams%n",
				goodTable.getRowCount(), AutoScale.bitrate(bitRate), badTable.getRowCount());
	}

	/**
	 * Synchronized so it cannot interleave with ffr or the lock-holding steps of
	 * changeSessionStreamSource. Example: a source with two data interfaces and a recorder set to
	 * BOTH gets PRIMARY and SECONDARY tasks; if the recorder switches to SECONDARY, the next run
	 * cancels the PRIMARY task.
	 */
	private synchronized void sync() throws DataStoreException {
		Set<String> dataSources = new HashSet<>(EXPECTED_MAX_DATA_SOURCES);
		for(ManagedDataSource managedSource : assignmentController.getManagedSources()) {
			DataSourceInfo dataSource = managedSource.getDataSource();
			// The entry is created even if no task ends up being scheduled, so a managed source
			// with no interfaces keeps an empty map in tasks.
			Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource = tasks.computeIfAbsent(dataSource.getId(), dsid -> new ConcurrentHashMap<>());
			RecorderDeviceInfo recorder = managedSource.getRecorder();

			final Set<MediaSourceEnum> desiredSrcs = getSrcs(recorder.getVideoStreamSource(), dataSource).collect(Collectors.toSet());
			desiredSrcs.forEach(mediaSrc -> {
				// A source whose parent device has no IP gets no task, because the task
				// constructor requires an IP.
				if (!tasksForDataSource.containsKey(mediaSrc) && dataSource.getParent().getIp().isPresent())
				{
					// The task first runs immediately and then every 10 seconds; the returned task
					// is kept so it can be cancelled later.
					SessionMaintenanceTask task = (SessionMaintenanceTask) maintenancePool.scheduleTaskAtFixedRate(new SessionMaintenanceTask(dataSource, recorder, mediaSrc), 0, 10, TimeUnit.SECONDS);
					tasksForDataSource.put(mediaSrc, task);
					tasks.put(dataSource.getId(), tasksForDataSource);
				}
			});

			// Media sources no longer wanted for this data source are removed and cancelled, which
			// also stops their sessions.
			Sets.difference(tasksForDataSource.keySet(), desiredSrcs).forEach(ms -> {
				LOG.info("Shutting down task for {} stream on {}", ms, dataSource.getId());
				tasksForDataSource.remove(ms).cancel();
			});

			dataSources.add(dataSource.getId());
		}
		// Data sources absent from this round's managed set lose all their tasks.
		Sets.difference(tasks.keySet(), dataSources).forEach(id -> {
			tasks.remove(id).values().forEach(SessionMaintenanceTask::cancel);
		});
	}

	/**
	 * No data interfaces means no streams; exactly one interface always gives PRIMARY only. With
	 * more than one, BOTH gives both streams, SECONDARY gives only SECONDARY, and any other
	 * setting keeps PRIMARY.
	 */
	private Stream<MediaSourceEnum> getSrcs(StreamSourceEnum videoStreamSource, DataSourceInfo dataSource) {
		Set<MediaSourceEnum> srcs = EnumSet.of(MediaSourceEnum.PRIMARY);
		if (dataSource.getDataInterfaces().isEmpty()) {
			return Stream.empty();
		}
		if (dataSource.getDataInterfaces().size() > 1) {
			switch (videoStreamSource) {
			case BOTH:
				srcs = EnumSet.of(MediaSourceEnum.PRIMARY, MediaSourceEnum.SECONDARY);
				break;
			case SECONDARY:
				srcs = EnumSet.of(MediaSourceEnum.SECONDARY);
			default:
				break;
			}
		} 
		return srcs.stream();
	}

	@Descriptor("Force retry of failed record sessions")
	public synchronized void ffr() throws DataStoreException {
		tasks.values().stream().flatMap(m -> m.values().stream()).forEach(SessionMaintenanceTask::retry);
	}

	private Duration getBackoffInterval(int count) {
		if (count < MAX_FAILURE_COUNT) {
			return Duration.standardSeconds(count * FAILURE_RETRY_TIMEOUT_FACTOR);
		} else {
 			return MAX_FAILURE_TIMEOUT;
		}
	}

	private void checkPacketLoss(){
		for(Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource : tasks.values()) {
			tasksForDataSource.values().stream()
			.map(SessionMaintenanceTask::getSession)
			.filter(i -> i != null)
			.findAny()
			.ifPresent(session -> session.reportPacketLossIfNecessary());
		}
	}

	@Override
	public PagingCollection<RecClip> getClips(String datasourceId, Optional<DateTime> startTime, Optional<DateTime> endTime, boolean sortAsc) throws RecorderException {
		ClipsPaging pager;
		try {
			Optional<DataSourceInfo> dataSource = datastore.getById(DataSourceInfo.class, datasourceId);
			if (dataSource.isPresent()) {
				pager = new NormalClipsPaging(dataSource.get(), startTime, endTime, sortAsc, datastore);
				return pager;
			} else {
				throw new RecorderException("No data source found matching id %s", datasourceId);
			}
		} catch (DataStoreException e) {
			LOG.warn("Caught exception:", e);
			return PagedCollection.empty();
		}
	}

	private List<SegmentInfo> getSegments(String dataSourceId, MediaSourceEnum mediaSrc, DateTime startTime, DateTime endTime){
		// Selects segments that overlap the window: those starting at or before endTime that are
		// still open or end at or after startTime. Example: for 10:04–10:06, a segment from 10:00
		// to 10:05 matches, while one opened at 10:07 does not.
		try (SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100, "Getting segments for %s at %s", dataSourceId, startTime)) {
			Query<SegmentInfo> query = Query.and(
					SegmentInfo.Field.DATASOURCE.join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId)),
					SegmentInfo.Field.START_TIME.lessThanOrEqual(endTime),
					Query.or(
							SegmentInfo.Field.END_TIME.doesNotExist(), 
							SegmentInfo.Field.END_TIME.greaterThanOrEqual(startTime)
							)
					).orderAsc(SegmentInfo.Field.START_TIME);
			// A null media source leaves the query spanning every media source.
			if (mediaSrc != null) {
				query.addOperation(SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc));
			}
			return datastore.readAll(SegmentInfo.class, query);
		}
	}

	@Override
	public StreamConfiguration streamConfiguration(String datasourceId, DateTime time, Optional<MediaSourceEnum> mediaSrcOpt, boolean preferLQ) throws RecorderException {
		final String key = String.format("%s-%s-%s", datasourceId, mediaSrcOpt.orElse(null), time);
		StreamConfiguration cachedEntry = streamConfigQueryCache.getIfPresent(key);
		// Repeat calls with the same id, source and time are answered from the cache without a
		// database query.
		if (cachedEntry != null) {
			return cachedEntry;
		}
		List<SegmentInfo> info = getSegments(datasourceId, mediaSrcOpt.orElse(null), time, time.plusMinutes(1));
		if(info.isEmpty()) {
			throw new RecorderException("Couldn't find any info on %s at %s", datasourceId, time);
		}

		if (!mediaSrcOpt.isPresent()) {
			MediaSourceEnum pick = preferLQ ? 
					info.stream()
					.map(SegmentInfo::getMediaSource)
					.max(Enum::compareTo)
					.get() :
					info.stream()
					.map(SegmentInfo::getMediaSource)
					.min(Enum::compareTo)
					.get();
			info = info.stream().filter(s -> s.getMediaSource() == pick).collect(Collectors.toList());
			LOG.debug("Picked {} (at {} for {})", pick, time, datasourceId);
		}
		SegmentInfo segment = info.get(0);
		StreamConfiguration ret = StreamConfiguration.builder()
				.codec(segment.getCodecType())
				.trackCount((int)info.stream().map(SegmentInfo::getTrackId).distinct().count())
				.trackCodecParameters(segment.getFmtp().orElse(null))
				.mediaSource(segment.getMediaSource())
				.build();
		streamConfigQueryCache.put(key, ret);
		if (!mediaSrcOpt.isPresent()) {
			// When the source was picked here, the result is also stored under the key naming that
			// source, so a later call that passes it explicitly hits the cache.
			final String altKey = String.format("%s-%s-%s", datasourceId, info.get(0).getMediaSource(), time);
			streamConfigQueryCache.put(altKey, ret);
		}
		return ret;
	}

	@Override
	public PlaybackSource getPlaybackSource(String dataSourceId, int trackId, MediaSourceEnum mediaSource) throws RecorderException {
		try {
			return new FramestoreSource(datastore, dataSourceId, trackId, mediaSource);
		} catch (DataStoreException e) {
			LOG.warn("Caught exception:", e);
			throw new RecorderException(e, "Failed to fetch source for %s", dataSourceId);
		}
	}

	/**
	 * A single track always uses StdTranscoder; several tracks are chosen by the data source's
	 * render type, for example three tracks with OPTERA_360 give Imm360Transcoder. An unknown
	 * render type throws IllegalArgumentException.
	 */
	private Transcoder getTranscoder(DataSourceInfo dataSource, int trackCount) {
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

	/**
	 * Renders at most MAX_THUMBNAILS thumbnails between startTime and endTime; intervalMS is passed on to each track's source.
	 */
	@Override
	public ImmutableList<WrappedBuffer> getThumbnails(
			String dataSourceId, DateTime startTime, DateTime endTime, Optional<Integer> width, int intervalMS, MediaSourceEnum mediaSource) throws RecorderException {
		try (Transaction<RuntimeException> tx = Transaction.begin()) {
			try (Resource rx = datastore.beginReadOnlyBlock()) {
				List<SegmentInfo> info = getSegments(dataSourceId, mediaSource, startTime, endTime);
				if (info.isEmpty()) {
					throw new RecorderException("No data found for %s at %s", dataSourceId, startTime);
				}
				// Segments grouped by track id, in the start-time order of the query.
				ListMultimap<Integer, SegmentInfo> segments = info.stream().collect(MultimapCollector.create(SegmentInfo::getTrackId, Function.identity()));

				DataSourceInfo dataSource = datastore.getById(DataSourceInfo.class, dataSourceId).get();
				// Track ids are assumed to run 1..trackCount; with ids {1, 3} the count is 2,
				// track 2 is missing, and the loop below throws RecorderException.
				long trackCount = info.stream().mapToInt(SegmentInfo::getTrackId).distinct().count();
				try (Transcoder xcode = getTranscoder(dataSource, (int) trackCount);
						Renderer renderer = xcode.getRenderer();) {
					renderer.setQuality(80);
					if (width.isPresent()) {
						renderer.setOutputDimensions(width.get(), -1);
					}
					List<FramestoreSource> srcs = new ArrayList<>();
					// Every FramestoreSource created below is added to srcs, so the rollback
					// action stops all of them.
					tx.registerRollbackAction(() -> srcs.forEach(FramestoreSource::stop));
					for(int j = 0; j < trackCount; j++) {
						final int trackId = j + 1;
						if (!segments.containsKey(trackId)) {
							throw new RecorderException("No segment found for %s [%d]", dataSourceId, trackId);
						}
						// Each track's source is configured from its earliest segment in the
						// window, and its sink index is trackId - 1.
						SegmentInfo segmentInfo = segments.get(trackId).get(0);
						FramestoreSource src = new FramestoreSource(datastore, dataSourceId, trackId, segmentInfo.getMediaSource());
						srcs.add(src);
						src.configure(segmentInfo, startTime, endTime, (long) intervalMS, true);
						xcode.configureSink(j, MediaType.parse(segmentInfo.getCodecType()), segmentInfo.getFmtp());
					}
					ImmutableList.Builder<WrappedBuffer> bufs = ImmutableList.builder();
					// Each round pulls one frame from every track before trying to render. If any
					// track runs out, the thumbnails gathered so far are returned at once. With
					// two tracks, up to 100 frames are read for up to 50 images.
					for(int i = 0; i < MAX_THUMBNAILS; i++) {
						for(int j = 0; j < srcs.size(); j++) {
							FramestoreSource src = srcs.get(j);
							Optional<WrappedBuffer> buf = src.getNextFrame();
							if (buf.isPresent()) {
								xcode.addInput(j, buf.get());
							} else {
								return bufs.build();
							}
						}
						if (renderer.isReady()) {
							bufs.add(renderer.render());
						}
					}
					return bufs.build();
				}
			}
		} catch (DataStoreException ex) {
			throw new RecorderException(ex, "DB access failed while getting thumbnails");
		}
	}

	/**
	 * Tries media sources in descending enum order and returns the first task that has a live
	 * session, or null if none has.
	 */
	private SessionMaintenanceTask pickSourceForSnapshot(Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource) throws RecorderException {
		return tasksForDataSource.entrySet().stream()
				.sorted((e1, e2) -> e2.getKey().compareTo(e1.getKey()))
				.filter(e -> e.getValue().getSession() != null)
				.findFirst()
				.map(Map.Entry::getValue)
				.orElse(null);
	}

	@Override
	public Optional<WrappedBuffer> getLiveSnapshot(String dataSourceId, Optional<Integer> width) throws RecorderException {
		if (!tasks.containsKey(dataSourceId)) {
			throw new RecorderException("We are not recording data source %s", dataSourceId);
		}
		Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource = tasks.get(dataSourceId);

		SessionMaintenanceTask task = pickSourceForSnapshot(tasksForDataSource);
		// A managed source with no scheduled tasks still has an empty map in tasks, so it ends up
		// here rather than in the exception above.
		if (task == null) {
			return Optional.empty();
		}
		RecordSession session = task.getSession();
		if (session == null) {
			return Optional.empty();
		}
		if (!session.getMediaType().is(MediaType.ANY_VIDEO_TYPE)) {
			throw new RecorderException("This is not a video data source!");
		}

		int trackCount = session.getSource().getTrackCount();
		try (Transcoder xcode = getTranscoder(task.info, trackCount);
				Renderer renderer = xcode.getRenderer();) {
			if (width.isPresent()) {
				renderer.setOutputDimensions(width.get(), -1);
			}
			renderer.setQuality(80);
			// Each render needs one buffer from each track; try up to 3 times until the renderer is ready
			for(int i = 0; i < 3; i++) {
				if (renderer.isReady()) {
					break;
				}
				List<WrappedBuffer> bufs = new ArrayList<>();
				for(int j = 0; j < trackCount; j++) {
					Optional<WrappedBuffer> buf = session.getLatestIFrame(j);
					if (buf.isPresent()) {
						bufs.add(buf.get());
					} else {
						LOG.debug("Don't yet have frame for track {} of {}", j, trackCount);
						return Optional.empty();
					}
					if (i == 0) {
						// Sinks are configured only on the first attempt. Frames are read by
						// zero-based track index, but fmtp is looked up by one-based track number.
						xcode.configureSink(j, session.getMediaType(), session.getSource().getTrackFmtp(j + 1));
					}
				}
				for(int j = 0; j < trackCount; j++) {
					WrappedBuffer buf = bufs.get(j);
					if (!xcode.addInput(j, buf)) {
						LOG.debug("Failed to decode one frame");
						return Optional.empty();
					}
				}
			}

			if (renderer.isReady()) {
				return Optional.of(renderer.render());
			}
		}
		return Optional.empty();
	}

	@Override
	public boolean isCapturing(String dataSourceId) {
		SessionMaintenanceTask task = Optional.ofNullable(tasks.get(dataSourceId)).flatMap(s -> s.values().stream().findAny())
				.orElse(null);
		if (task != null) {
			RecordSession session = task.getSession();
			return session != null && session.isHealthy();
		}
		return false;
	}

	@Override
	public boolean isRecording(String dataSourceId) {
		SessionMaintenanceTask task = Optional.ofNullable(tasks.get(dataSourceId)).flatMap(s -> s.values().stream().findAny())
				.orElse(null);
		if (task != null) {
			RecordSession session = task.getSession();
			return session != null && session.isRecording();
		}
		return false;
	}

	/**
	 * A device that is added or comes online triggers a retry of every task whose data source
	 * belongs to it. A data source going online retries its tasks, and a modification pushes the
	 * new DataSourceInfo into each task. Other statuses are ignored.
	 */
	private void handleEvent(EventTopicEnum topic, Event genericEvent){
		StatusEvent event = (StatusEvent) genericEvent;
		if (event.getScope() == StatusEvent.Scope.DEVICE) {
			switch(event.getStatus()) {
			case ADDED:
			case ONLINE:
				String deviceId = event.getId();
				tasks.values().stream().flatMap(m -> m.values().stream()).forEach(task -> {
					if (task.info.getParent().getId().equals(deviceId)) {
						task.retry();
					}
				});
				break;
			}
		} else if (event.getScope() == StatusEvent.Scope.DATA_SOURCE) {
			String dataSourceId = event.getId();
			Map<MediaSourceEnum, SessionMaintenanceTask> tasksForDataSource = tasks.get(dataSourceId);
			if (tasksForDataSource != null) {
				switch(event.getStatus()) {
				case ONLINE:
					tasksForDataSource.values().forEach(task -> task.retry());
					break;
				case MODIFIED:
					// The affected resource is read without checking that it is present, so a
					// MODIFIED event must carry one.
					tasksForDataSource.values().forEach(task -> task.update(event.getAffectedResource().get()));
					break;
				}
			}
		}
	}

	/**
	 * The method's lock is held only while jobs are submitted; each job cancels the data source's
	 * tasks, waits up to 5 seconds for each, then takes the lock to drop the entry. The next sync
	 * recreates tasks from the current recorder settings.
	 */
	public synchronized void changeSessionStreamSource() {
		LOG.info("Switching stream source");
		tasks.forEach((dataSourceId, tasksForDataSource) -> {
			maintenancePool.execute((RunnableWithCatch) () -> {
				List<SessionMaintenanceTask> stopping = new ArrayList<>(tasksForDataSource.values());
				Suppressor.start()
				.doSuppressedForEach(stopping, task -> task.cancel()) //Tell all tasks to shut down first
				.doSuppressedForEach(stopping, task -> task.waitForCompletion(5, TimeUnit.SECONDS))
				.doSuppressed(() -> {
					synchronized (FrameStoreRecorder.this) {
						tasks.remove(dataSourceId);
						// Tasks that sync added after the snapshot was taken are cancelled too, so
						// none keeps running once the entry is dropped.
						tasksForDataSource.values().stream().filter(t -> !stopping.contains(t)).forEach(SessionMaintenanceTask::cancel);
					}
				})
				.finish();
			});
		});
	}

	@Override
	public ImportSession beginImport(MediaDataSource dataSource, DataSourceInfo dataSourceInfo, DateTime startTime) {
		// Imports are recorded against the local recorder device, with no event manager, zero
		// delay and the EDGE media source.
		RecorderDeviceInfo recorder = datastore.readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true)).get();
		return new RecordSession(datastore, dataSource, volumeManager, dataSourceInfo, recorder, null, 0, MediaSourceEnum.EDGE, startTime);
	}

	@Override
	public Optional<MediaReplaySource> getReplaySource(String deviceId, String dataSourceId, int dataInterfaceNumber, DateTime time) {
		// Uses a one-second window and replays only the segments of the lowest-ordinal media
		// source found in it.
		List<SegmentInfo> segments = getSegments(dataSourceId, null, time, time.plusSeconds(1));
		if (!segments.isEmpty()) {
			MediaSourceEnum pick = segments.stream()
					.map(SegmentInfo::getMediaSource)
					.min(Enum::compareTo)
					.get();
			segments = segments.stream().filter(s -> s.getMediaSource() == pick).collect(Collectors.toList());
			return Optional.of(new FramestoreReplaySource(datastore, time, segments));
		}
		return Optional.empty();

	}

	/**
	 * Keeps one data source and media source recording; it is run every 10 seconds by the
	 * scheduler. The session is guarded by the task's own monitor because stats, snapshots and
	 * event handling read it from other threads.
	 */
	private class SessionMaintenanceTask extends AbstractTask {

		/**
		 * Read directly by stats; nextTry stays null until the first failure.
		 */
		int failureCount = 0;
		DateTime nextTry = null;
		private RecordSession session;
		private RecorderDeviceInfo recorder;
		/**
		 * Starts true so the first run tries to start recording at once.
		 */
		private AtomicBoolean retry = new AtomicBoolean(true);
		/**
		 * -1 means no session has been started; getDesiredInterface only returns 0 or 1, so update
		 * never matches it before the first start.
		 */
		private int recordingInterface = -1;
		private MediaSourceEnum mediaSrc;
		private String sessionDescription;
		private DataSourceInfo info;

		SessionMaintenanceTask(DataSourceInfo info, RecorderDeviceInfo recorder, MediaSourceEnum mediaSrc) {
			// SECONDARY needs a second data interface, and the IP must exist because update
			// formats the description with it.
			Preconditions.checkArgument(mediaSrc == MediaSourceEnum.PRIMARY || info.getDataInterfaces().size() > 1);
			this.mediaSrc = mediaSrc;
			Preconditions.checkArgument(info.getParent().getIp().isPresent());
			this.recorder = recorder;
			update(info);
		}

		@Override
		public void runTask() {
			LOG.debug("Performing session management for {}", sessionDescription);
			DateTime now = DateTime.now();
			if (session != null) {
				if (!session.isHealthy()) {
					synchronized(this) {
						AlwaysLogger.log("Stopping unhealthy record session {}", sessionDescription);
						try {
							session.stop();
						} finally {
							session = null;
						}
					}
				} else {
					int droppedCount = session.getDroppedBufferCount();
					if(droppedCount != 0){
						LOG.error("Session {} has lost {} data packets", sessionDescription, droppedCount);
					}
				}
			} else if (retry.getAndSet(false) || failureCount == 0 || nextTry.isBefore(now)) {
				try {
					Optional<DataSourceInfo> optInfo = datastore.getById(DataSourceInfo.class, info.getId());
					if (!optInfo.isPresent()) {
						LOG.warn("There's no longer a data source for {} in the database", info.getId());
						throw new DataSourceNotFoundException("Failed to find data source in database");
					}
					info = optInfo.get();
					// A volume manager that is not ready or a device still initializing is skipped
					// without counting a failure, so failureCount and nextTry keep their values.
					if (volumeManager.readyToRecord(info.getParent().getId())) {
						if (!info.getParent().getStatus().contains(DeviceStatusEnum.INITIALIZING)) {
							startRecording();
							failureCount = 0;
						} else {
							LOG.info("Skipping initializing device: {}", sessionDescription);
						}
					} else {
						LOG.info("VolumeManager not ready to record {}", sessionDescription);
					}
				} catch (RuntimeException | DataSourceNotFoundException e) {
					if (e instanceof DataSourceNotFoundException) {
						LOG.debug("Data source offline {}", sessionDescription, e);
					} else {
						LOG.warn("Caught exception while starting recording for {}", sessionDescription, e);
					}
					// Each failure lengthens the wait: after the second failure in a row the next
					// attempt is at least 180 seconds later.
					nextTry = now.plus(getBackoffInterval(++failureCount));
				}
			}
		}

		/**
		 * Optionally deletes this stream's segments that have no file rows, then closes its
		 * still-open segments at the current time before the new session opens its own.
		 */
		private void startRecording() throws DataSourceNotFoundException {
			if (conf.isDeleteLonelyRows()) {
				datastore.removeAll(SegmentInfo.class,
						Query.and(SegmentInfo.Field.DATASOURCE.isEqualTo(info),
								SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc), 
								SegmentInfo.Field.FILES.antiJoin(FileInfo.Field.FILE_ID.exists())
								));
			}
			//Set end time to NOW on segments still left open
			datastore.update(SegmentInfo.class, 
					Query.and(
							SegmentInfo.Field.END_TIME.doesNotExist(), 
							SegmentInfo.Field.DATASOURCE.isEqualTo(info),
							SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc)
							), 
					SegmentInfo.Field.END_TIME.set(DateTime.now())
					);

			int desiredInterface = getDesiredInterface();
			LOG.debug("Starting recording for {}: stream source {} => interface num {}", sessionDescription, recorder.getVideoStreamSource(), desiredInterface);
			MediaDataSource src = mediaDataManager.getDataSource(info.getParent().getId(), info.getId(), desiredInterface);
			// Session and interface are set together under the task's lock, so update compares
			// against the interface the current session uses.
			synchronized(this) {
				session = new RecordSession(datastore, src, volumeManager, info, recorder, eventManager, conf.getDelayTimeSeconds(), mediaSrc, DateTime.now());
				recordingInterface = desiredInterface;
			}
			eventManager.addEvent(EventTopicEnum.INTERNAL_STREAM_STATUS,
					StreamRestoredEvent
					.builder()
					.dataSourceId(info.getId())
					.dataSourceName(info.getName().orElse(null))
					.build());
		}

		/**
		 * PRIMARY maps to interface 0, SECONDARY to 1, and anything else falls back to 0 with a
		 * warning. The state check throws if the source lacks that interface.
		 */
		private synchronized int getDesiredInterface() {
			int desiredInterface = 0;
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
			synchronized(this) {
				if (session != null){
					session.stop();
				}
			}
		}

		synchronized RecordSession getSession() {
			return session;
		}

		/**
		 * The id must not change; the description is rebuilt and retry is set. If the new
		 * interface differs from the one being recorded, the session is stopped and cleared so the
		 * next run starts one on the new interface.
		 */
		synchronized void update(DataSourceInfo dataSourceInfo) {
			Preconditions.checkNotNull(dataSourceInfo);
			Preconditions.checkArgument(info == null || info.getId().equals(dataSourceInfo.getId()));
			info  = dataSourceInfo;
			if (info.getName().isPresent()) {
				sessionDescription = String.format("%s [%s / %s]", info.getId(), info.getParent().getIp().get(), info.getName().get());
			} else {
				sessionDescription = String.format("%s [%s]", info.getId(), info.getParent().getIp().get());
			}
			if (getDesiredInterface() != recordingInterface) {
				//Recording interface changed, will need to stop it
				if (session != null) {
					session.stop();
					session = null;
				}
			}
			retry();
		}

		void retry() {
			retry.set(true);
		}
	}
}
