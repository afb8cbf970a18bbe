/*
 * Serves recorder-manager requests on a single, non-clustered recorder by combining the local
 * Recorder, the data store and the assignment controller. start() resolves the local data-storage
 * and device IDs, builds four resource pools that cap concurrent thumbnail, clip, pixel-search and
 * snapshot work, registers a data-store hook and creates the scheduler used for clip-download
 * retries. Later calls depend on that state being set. Clip, thumbnail, metadata and snapshot
 * queries go to the Recorder or to a device's edge storage, and the results are converted into API
 * types with RTSP playback links. Bookmark, failover and storage-configuration changes are written
 * inside data-store transactions, and unassign and updateAssignment then invalidate the
 * controller's assignment cache. getFrameData reads one frame from the frame store and prepends
 * codec parameter sets when that frame is not a clean point.
 */
package com.meldavik.vms.recordermanager.local;

import static com.meldavik.vms.serenity.types.SerenityCode.INVALID_VALUE;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.check;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkValid;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.serenityErrorThrower;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.Recording;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.stargate.media.h264.H264ByteStreamSlicer;
import com.meldavik.stargate.media.h265.H265MediaParser;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.business.api.DeviceReplacementHelper;
import com.meldavik.vms.business.api.PriorFieldValueHelper;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.db.api.DBToolsOperator;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.failover.api.FailoverGroupConfig;
import com.meldavik.vms.framestore.gapfill.ClipDownloadRetryHelper;
import com.meldavik.vms.framestore.playback.FramestoreSource;
import com.meldavik.vms.hardware.api.HardwareSupport;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.recorder.api.AnalyticsEngine;
import com.meldavik.vms.recorder.api.ClipImporter;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.recordermanager.api.JpegSnapshot;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.scheduling.api.ScheduledRecordingManager;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataInterface.Rel;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceReplacementRequest;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.DiagnosticAssignments;
import com.meldavik.vms.serenity.types.DiagnosticDb;
import com.meldavik.vms.serenity.types.DiagnosticHdd;
import com.meldavik.vms.serenity.types.DiagnosticRetention;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.LineCountingRequest;
import com.meldavik.vms.serenity.types.LineCounts;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Retention;
import com.meldavik.vms.serenity.types.RetentionPriority;
import com.meldavik.vms.serenity.types.Retentions;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.StreamFormatEnum;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.serenity.types.TimeIntervalEnum;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.serenity.types.XCastEnum;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.PriorFieldValueHistory;
import com.meldavik.vms.util.Ranges;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.resources.LoadType;
import com.meldavik.vms.util.resources.ResourceManager;
import com.meldavik.vms.util.resources.ResourcePool;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.ThreadUtils;
import com.meldavik.vms.vxs.db.types.AnalyticsFileInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FailoverPoolInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The condition ties this component to ConditionUtil.hasFeature("cluster") returning false. It
 * also implements DeviceReplacementHelper, through mergeDataSource.
 */
@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "cluster", passingValue = false)
public class LocalRecorderManager implements RecorderManager, DeviceReplacementHelper {
	private static final Logger LOG = LoggerFactory.getLogger(LocalRecorderManager.class);

	/**
	 * Reported as the id of the single DiagnosticDb entry that getDiagnosticDb builds.
	 */
	private static final String DB_ID = "recorder";
	/**
	 * Divides a thumbnail request's time span to get the smallest spacing between thumbnails,
	 * which caps one request at about 50 images.
	 */
	private static final long MAX_NUMBER_OF_THUMBNAILS = 50;
	/**
	 * A retry helper is abandoned, and a clip-failed event is sent, once its try count is above
	 * this value when a download fails.
	 */
	private static final int MAX_RETRIES = 5;

	private final FailoverGroupConfig failoverGroupConfig;

	private final Recorder recorder;
	private final AssignmentController assignmentController;
	private final DataStore dataStore;
	/**
	 * Set in start() from the data-storage row flagged LOCAL. It is stamped on every clip this
	 * class builds from recorder data and is returned by getDataStoragesWithClips.
	 */
	private String localDataStorageId;
	private final ResourceManager resourceManager;
	private ResourcePool thumbnailsPool;
	private ResourcePool clipsPool;
	private final SessionManager sessionManager;
	private final AnalyticsEngine analyticsEngine;
	private ResourcePool pixelSearchPool;
	private ResourcePool snapshotsPool;
	private final ClipImporter clipImporter;
	private final DriverManager driverManager;
	private final RtspConfig rtspConfig;
	private final MediaDataManager mediaDataManager;

	private final DataStorageDbHook dataStorageDbHook = new DataStorageDbHook();
	/**
	 * The product's own device id, set in start(). setFailoverGroup and patchVxsConfig accept only
	 * this id as the recorder being changed.
	 */
	private String localDeviceId;

	private final ProductInformation productInfo;

	private HardwareSupport hardwareMonitor;

	private Optional<DBToolsOperator> dbToolsOperator;

	/**
	 * Concurrent set because retries run on the executor's threads while other downloads can add
	 * or remove helpers from calling threads.
	 */
	private Set<ClipDownloadRetryHelper> helpersToRetry = Collections
			.newSetFromMap(new ConcurrentHashMap<ClipDownloadRetryHelper, Boolean>());

	private ScheduledExecutorService executor;
	private EventManager eventManager;

	/**
	 * Maps a codec to the name that getFrameData returns with a frame. Formats missing from this
	 * map fall back to VideoFormat.toString().
	 */
	private final Map<VideoFormat, String> codecToStringMap = Map.of(VideoFormat.MJPEG, "JPEG", VideoFormat.MPEG4,
			"MP4V-ES");

	@Inject
	public LocalRecorderManager(FailoverGroupConfig failoverGroupConfig, Recorder recorder,
			ScheduledRecordingManager scheduleManager, AssignmentController assignmentController,
			ProductInformation productInfo, DataStore dataStore, ResourceManager resourceManager,
			SessionManager sessionManager, MediaDataManager mediaDataManager, AnalyticsEngine analyticsEngine,
			ClipImporter clipImporter, DriverManager driverManager, RtspConfig rtspConfig,
			HardwareSupport hardwareMonitor, Optional<DBToolsOperator> dbToolsOperator, EventManager eventManager) {
		this.failoverGroupConfig = failoverGroupConfig;
		this.recorder = recorder;
		this.assignmentController = assignmentController;
		this.productInfo = productInfo;
		this.dataStore = dataStore;
		this.resourceManager = resourceManager;
		this.sessionManager = sessionManager;
		this.mediaDataManager = mediaDataManager;
		this.analyticsEngine = analyticsEngine;
		this.clipImporter = clipImporter;
		this.driverManager = driverManager;
		this.rtspConfig = rtspConfig;
		this.hardwareMonitor = hardwareMonitor;
		this.dbToolsOperator = dbToolsOperator;
		this.eventManager = eventManager;
	}

	@Activate
	public void start() {
		// Fails with NoSuchElementException when no data-storage row is flagged LOCAL, so
		// activation requires that row to exist.
		DataStorageInfo localDataStorage = dataStore
				.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
		this.localDataStorageId = localDataStorage.getId();
		this.localDeviceId = productInfo.getDeviceId();
		// Builds an HTTP 403 WebApplicationException with INSUFFICIENT_RESOURCES and the given
		// message. It is handed to every pool builder below.
		Function<String, RuntimeException> exceptionSupplier = message -> {
			Response resp = Response.status(403).entity(SerenityError.builder()
					.code(SerenityCode.INSUFFICIENT_RESOURCES).message(message).build())
					.type("application/vnd.meldavik.resource+json").build();
			return new WebApplicationException(resp);
		};
		// Thumbnails allow at most 5 concurrent permits and a CPU load limit of 70. Clips allow 8
		// with no load limit, pixel search 4 with a load limit of 75, and live snapshots 8 with a
		// load limit of 70.
		thumbnailsPool = resourceManager.poolBuilder(exceptionSupplier).limitByCount(5).limitByLoad(LoadType.CPU, 70)
				.build();
		clipsPool = resourceManager.poolBuilder(exceptionSupplier).limitByCount(8).build();
		pixelSearchPool = resourceManager.poolBuilder(exceptionSupplier).limitByCount(4).limitByLoad(LoadType.CPU, 75)
				.build();
		snapshotsPool = resourceManager.poolBuilder(exceptionSupplier).limitByCount(8).limitByLoad(LoadType.CPU, 70)
				.build();
		// The hook reacts to later edits of data-storage rows. stop() unregisters the same
		// instance.
		dataStore.registerDbHook(DataStorageInfo.class, dataStorageDbHook);
		// Ten threads run the delayed clip-download retries queued by scheduleRetry.
		executor = Executors.newScheduledThreadPool(10,
				ThreadUtils.newNamingThreadFactory("ClipDownloadRetry-%d"));
		// Registers the @Command methods of this instance, such as lcr, as shell commands.
		CommandHandlerUtil.registerHandlers(this);
	}

	@Deactivate
	public void stop() {
		dataStore.unregisterDbHook(DataStorageInfo.class, dataStorageDbHook);
		// Stops the retry executor from accepting new retries.
		executor.shutdown();
	}

	/**
	 * Applies runtime changes when the local, non-aggregated data-storage row is updated. Rows
	 * that are aggregated, or whose prior version was not local, are ignored.
	 */
	private class DataStorageDbHook implements DbHook<DataStorageInfo> {
		@Override
		public void postUpdate(DataStorageInfo original, DataStorageInfo modified) {
			if (modified.isAggregated()) {
				return;
			}

			if (!original.isLocal()) {
				return;
			}

			// Runs asynchronously, so the update call returns before the transport preference is
			// applied and streams are switched.
			if (modified.hasModifiedFields(DataStorageInfo.Field.XCAST)) {
				AlwaysLogger.log("Updating transport preference to {}", modified.getXcast());
				ParallelUtil.doAsynchronous(() -> {
					mediaDataManager.setTransportPreference(TransportPreference.fromString(modified.getXcast().toString()));
					recorder.changeStreamTransport();
				});
			}
			if (modified.hasModifiedFields(DataStorageInfo.Field.VIDEO_STREAM_SOURCE)) {
				LOG.info("Switching stream source to {}", modified.getVideoStreamSource());
				// The cache is cleared before the recorder switches its session streams.
				assignmentController.invalidateAssignmentCache();
				recorder.changeSessionStreamSource();
			}
			if (modified.hasModifiedFields(DataStorageInfo.Field.FAILOVER_MAX_RECORDING_MBPS)) {
				LOG.info("Updating the failover max recording bitrate to {}",
						modified.getFailoverMaxRecordingMbps());
				failoverGroupConfig.updateMaxRecordingBitrate(modified.getFailoverMaxRecordingMbps());
			}
		}
	}

	@Override
	public Optional<DataStorageInfo> discoverRecorder(NewDevice newDevice) {
		// A null result from the probe becomes an empty Optional.
		return Optional.ofNullable(failoverGroupConfig.probeVxS(newDevice));
	}

	@Override
	public AssignmentResponse assign(String dataStorageId, String cameraDeviceId,
			Optional<ImmutableList<String>> dataSourceIds, Optional<String> driverType,
			Optional<String> volumeGroupId) {
		// Only the camera id, driver type and volume group are passed to the assignment
		// controller.
		return assignmentController.assignDevice(cameraDeviceId, driverType, volumeGroupId);
	}

	@Override
	public AssignmentResponse unassign(String dataStorageId, String cameraDeviceId) {
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			// Matches the assignment that links exactly this data storage and this camera, joining
			// through both related rows by id.
			Query<DeviceAssignmentInfo> query = Query.and(
					DeviceAssignmentInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.ID.isEqualTo(dataStorageId)),
					DeviceAssignmentInfo.Field.CAMERA.join(DeviceInfo.Field.ID.isEqualTo(cameraDeviceId)));
			Optional<DeviceAssignmentInfo> assignmentOpt = dataStore.readOne(DeviceAssignmentInfo.class, query);
			// Returns before commitAndClose, so nothing is removed when no assignment matches.
			if (!assignmentOpt.isPresent()) {
				return AssignmentResponse.builder().code(AssignmentResponseCode.DEVICE_NOT_ASSIGNED)
						.message("Device not assigned").build();
			}
			dataStore.remove(assignmentOpt.get());
			tx.commitAndClose();
			// Invalidated only after the commit, so a cache rebuilt afterwards no longer sees the
			// removed assignment.
			assignmentController.invalidateAssignmentCache();
			// On success the response message carries the removed assignment's id rather than
			// text.
			return AssignmentResponse.builder().code(AssignmentResponseCode.OK).message(assignmentOpt.get().getId())
					.build();
		}
	}

	@Override
	public AssignmentResponse updateAssignment(String dataStorageId, String cameraDeviceId,
			Optional<ImmutableList<String>> dataSourceIds, OptionallySet<String> volumeGroupId) {
		// The outer finally clears the assignment cache on every exit, including the early returns
		// and any exception thrown inside the transaction.
		try {
			try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
				DeviceInfo info = dataStore.getById(DeviceInfo.class, cameraDeviceId)
						.orElseThrow(NotFoundException::new);
				DataStorageInfo dataStorage = dataStore.getById(DataStorageInfo.class, dataStorageId)
						.orElseThrow(NotFoundException::new);
				// Assignments held on a monitored (non-local) recorder cannot be edited here.
				if (!dataStorage.isLocal()) {
					return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
							"Assignment to monitored recorder not allowed");
				}
				Optional<DeviceAssignmentInfo> assignmentOpt = dataStore.readOne(DeviceAssignmentInfo.class,
						Query.and(DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage),
								DeviceAssignmentInfo.Field.CAMERA.isEqualTo(info)));
				if (!assignmentOpt.isPresent()) {
					return new AssignmentResponse(AssignmentResponseCode.DEVICE_NOT_ASSIGNED, "Device not assigned");
				}
				DeviceAssignmentInfo assignment = assignmentOpt.get();
				// Changing the data-source list is rejected, so only the volume group can be
				// updated by this method.
				if (dataSourceIds.isPresent()) {
					return new AssignmentResponse(AssignmentResponseCode.RECORDER_REJECTION, "Unsupported operation");
				}

				assignment.setLastModified(DateTime.now());

				// A set-but-empty volume group id, or one that matches no row, resolves to null
				// and clears the camera's record volume group. An archive group is rejected before
				// anything is changed.
				if (volumeGroupId.isSet()) {
					VolumeGroupInfo volumeGroupInfo = volumeGroupId.asOptional()
							.flatMap(vgid -> dataStore.getById(VolumeGroupInfo.class, vgid)).orElse(null);
					if (volumeGroupInfo != null && volumeGroupInfo.isArchive()) {
						return new AssignmentResponse(AssignmentResponseCode.BAD_VOLUME, "Invalid volume group");
					}
					info.setRecordVolumeGroup(volumeGroupInfo);
				}

				// The updated last-modified time and volume group are written only through this
				// commit, and it is reached only on the success path.
				tx.commitAndClose();

				return AssignmentResponse.builder().code(AssignmentResponseCode.OK).message(assignment.getId()).build();

			}
		} finally {
			assignmentController.invalidateAssignmentCache();
		}
	}

	@Override
	public Optional<Pair<String, DateTime>> getMetadata(DataSourceInfo dataSource, DateTime time) {

		try {
			Optional<WrappedBuffer> metadataBuf = recorder.getMetadata(dataSource.getId(), time);
			if (!metadataBuf.isPresent()) {
				return Optional.empty();
			}
			// The metadata payload is decoded as UTF-8 text and paired with the buffer's time
			// reference. The time reference must be present or get() throws.
			String metadata = metadataBuf.get().getBufferForRead().toString(Charset.forName("UTF-8"));
			DateTime timeStamp = metadataBuf.get().getTimeReferenceOpt().get();
			return Optional.of(Pair.of(metadata, timeStamp));
		} catch (RecorderException ex) {
		}

		// Reached only when the recorder throws a RecorderException. That case yields an empty
		// result, like the case where no metadata was found.
		return Optional.ofNullable(null);
	}

	@Override
	public List<Clip> getClips(DataSourceInfo dataSource, Range<DateTime> timeRange, Optional<RecordType> recordType,
			ClipSortAttributeEnum sortAttribute, boolean sortAscending, Optional<Integer> limit, boolean isExport) {
		// The clip permit is tried for only 10 ms and is released when the block exits.
		try (Resource permit = clipsPool.tryCheckout(10, TimeUnit.MILLISECONDS)) {
			// Only the first page is read, up to the limit or Integer.MAX_VALUE when no limit is
			// given. The flag passed to the recorder is true only when sorting by START_TIME.
			List<RecorderClip> page = recorder.getClips(dataSource.getId(), Ranges.lowerEndpointIfPresent(timeRange),
					Ranges.upperEndpointIfPresent(timeRange),
					sortAttribute == ClipSortAttributeEnum.START_TIME ? true : false, isExport)
					.getNextPage(limit.orElse(Integer.MAX_VALUE));
			// The data storage that holds the camera is looked up only if at least one clip came
			// from edge storage. Otherwise the source storage stays empty.
			boolean hasEdgeClips = page.stream().anyMatch(clip -> clip.getDataEncoding() == MediaSourceEnum.EDGE);
			Optional<String> sourceDataStorageId;
			if (hasEdgeClips) {
				Optional<DataStorageInfo> dataStorageInfo = dataStore.readOne(DataStorageInfo.class,
						DataStorageInfo.Field.DEVICES.contains(dataSource.getParent()));
				sourceDataStorageId = dataStorageInfo.map(DataStorageInfo::getId);
			} else {
				sourceDataStorageId = Optional.empty();
			}
			// Built once per call so each clip can be labelled with the data-source name that was
			// in effect at its start time.
			PriorFieldValueHistory<String> dataSourceNameHistory = PriorFieldValueHelper.makePriorNameHistory(dataSource);
			return page.stream().map(clip -> transformClip(dataSource, dataSourceNameHistory, clip, sourceDataStorageId))
					.collect(Collectors.toList());
		} catch (RecorderException ex) {
			return Collections.emptyList();
		}
	}

	/**
	 * Converts one recorder clip into an API Clip. The data storage is always the local one and
	 * the priority is always LOW, while sourceDataStorageId is filled only for EDGE clips.
	 */
	private Clip transformClip(DataSourceInfo dataSource, PriorFieldValueHistory<String> dataSourceNameHistory,
			RecorderClip recClip, Optional<String> sourceDataStorageId) {

		return Clip.builder().dataSourceId(dataSource.getId())
				.dataSourceName(dataSourceNameHistory.getValueAt(recClip.getStartTime()).orElse(null))
				.endTime(recClip.getEndTime()).event(recClip.getRecordType()).startTime(recClip.getStartTime())
				.type(recClip.getMimeType()).framerate(recClip.getRecordedFramerate())
				.dataInterfaces(ImmutableList.of(buildClipInterface(dataSource.getId(), recClip)))
				.dataStorageId(this.localDataStorageId).priority(RetentionPriority.LOW)
				.sourceDataStorageId(
						recClip.getDataEncoding() == MediaSourceEnum.EDGE ? sourceDataStorageId.orElse(null) : null)
				.build();
	}

	private DataInterface buildClipInterface(String dataSourceId, RecorderClip recClip) {
		URI endpoint = UriBuilder.fromPath("/control/{data_source_id}/playback").host("127.0.0.1")
				.port(rtspConfig.getRtspPort()).scheme("rtsp").queryParam("start_time", recClip.getStartTime())
				.queryParam("media_src", recClip.getDataEncoding().toString()).build(dataSourceId);
		return DataInterface.builder().framerate(recClip.getMediaFramerate().orElse(null))
				.xResolution(recClip.getXDimension().orElse(null)).yResolution(recClip.getYDimension().orElse(null))
				.dataEncodingId(recClip.getDataEncoding().toEncodingId()).multicast(false)
				.protocol(StreamProtocolEnum.RTSP_RTP).addLinks(Rel.ENDPOINT, endpoint).build();
	}

	/**
	 * Queries the camera's own edge storage directly through its driver rather than the local
	 * Recorder. A missing driver or a missing edge storage gives HTTP 503.
	 */
	public List<Clip> getEdgeClips(DataSourceInfo dataSourceInfo, Range<DateTime> timeRange,
			ClipSortAttributeEnum sortAttribute, boolean sortAscending, Optional<Integer> limit) {
		String dataStorageId = null;
		// The read-only block is held only for the storage lookup. It is closed before the driver
		// is called.
		try (Resource r = dataStore.beginReadOnlyBlock()) {
			Optional<DataStorageInfo> dataStorageInfo = dataStore.readOne(DataStorageInfo.class,
					DataStorageInfo.Field.DEVICES.contains(dataSourceInfo.getParent()));
			dataStorageId = dataStorageInfo.map(DataStorageInfo::getId).orElse(null);
		}
		String deviceId = dataSourceInfo.getParent().getId();
		DeviceDriver driver = this.driverManager.getDriverFromDeviceId(deviceId)
				.orElseThrow(ServiceUnavailableException::new);
		EdgeStorage edgeStorage = driver.getEdgeStorage().orElseThrow(ServiceUnavailableException::new);
		DataSourceType type;
		// Stream types other than AUDIO and METADATA are queried as VIDEO.
		switch (dataSourceInfo.getStreamType()) {
			case AUDIO -> type = DataSourceType.AUDIO;
			case METADATA -> type = DataSourceType.METADATA;
			default -> type = DataSourceType.VIDEO;
		}
		// Open ends of the time range and an absent limit are passed as null.
		RecordingQueryOptions optionsBuilder = RecordingQueryOptions.builder()
				.startTime(Ranges.lowerEndpointIfPresent(timeRange).orElse(null))
				.endTime(Ranges.upperEndpointIfPresent(timeRange).orElse(null)).sourceType(type)
				.maxResults(limit.orElse(null)).sourceId(dataSourceInfo.getId()).build();
		List<Recording> recordings;

		try {
			recordings = edgeStorage.getRecordings(optionsBuilder);
		}
		catch (RuntimeException e) {
			LOG.warn("Failed to get recordings", e);
			// A driver RuntimeException becomes a 503 that carries a retry-after of 120 seconds
			// and the original cause.
			throw new ServiceUnavailableException(120L, e);
		}
		ImmutableList.Builder<Clip> builder = ImmutableList.builder();
		for (Recording recording : recordings) {
			// Every edge recording is reported as a TIMED clip with LOW priority. Both the data
			// storage and the source data storage are the camera's storage, which may be null.
			Clip recordedClip = Clip.builder().dataSourceId(dataSourceInfo.getId()).startTime(recording.getStartTime())
					.endTime(recording.getEndTime()).dataStorageId(dataStorageId).sourceDataStorageId(dataStorageId)
					.event(RecordType.TIMED).priority(RetentionPriority.LOW).type(recording.getMimeType().toString())
					.dataInterfaces(ImmutableList.of(buildDataInterface(recording))).build();
			builder.add(recordedClip);
		}
		return builder.build();

	}

	/**
	 * Resolution and framerate are left null when the recording lacks them. A MIME type that maps
	 * to no StreamFormatEnum is reported as H264.
	 */
	private DataInterface buildDataInterface(Recording recording) {
		return DataInterface.builder()
				.xResolution(recording.getResolution().map(r -> r.getWidth()).orElse(null))
				.yResolution(recording.getResolution().map(r -> r.getHeight()).orElse(null))
				.framerate(recording.getFramerate().orElse(null))
				.format(StreamFormatEnum.fromMediaType(recording.getMimeType()).orElse(StreamFormatEnum.H264))
				.multicast(false).protocol(StreamProtocolEnum.RTSP_RTP)
				.build();
	}

	/**
	 * Waits up to 5 seconds for a thumbnail permit. A RecorderException is logged and gives an
	 * empty list.
	 */
	public List<JpegSnapshot> getClipJpegImageData(String dataStorageId, DataSourceInfo dataSource,
			String dataEncodingId, Range<DateTime> timeRange, Optional<Integer> width, Optional<Integer> offset) {
		try (Resource permit = thumbnailsPool.tryCheckout(5, TimeUnit.SECONDS)) {
			// Example: a one-hour range is 3600 s, so the minimum spacing is 3600 / 50 = 72 s. A
			// requested offset of 30 becomes max(30, 72) = 72, sent to the recorder as 72000 ms.
			// Ranges under 50 s give a minimum of 0.
			int minOffset = (int) (new Duration(timeRange.lowerEndpoint(), timeRange.upperEndpoint())
					.getStandardSeconds() / MAX_NUMBER_OF_THUMBNAILS);
			int realOffsetInMs = Math.max(offset.orElse(minOffset), minOffset) * 1000;
			// Lists.transform returns a lazy view, so each buffer is wrapped in a SnapshotImpl
			// when that list element is read.
			return Lists.transform(recorder.getThumbnails(dataSource.getId(), timeRange.lowerEndpoint(),
					timeRange.upperEndpoint(), width, realOffsetInMs), (buffer) -> {
						return new SnapshotImpl(buffer);
					});
		} catch (RecorderException e) {
			LOG.warn("Caught exception:", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Public entry point. It starts with a fresh retry helper for this storage, source and range.
	 */
	public boolean addClip(DataStorageInfo dataStorage, String dataSourceId, Range<DateTime> timeRange) {
		return addClip(dataStorage, dataSourceId, timeRange,
				new ClipDownloadRetryHelper(dataStorage, dataSourceId, timeRange));
	}

	/**
	 * Shared by the first attempt and by every retry. Success drops the helper from the retry set,
	 * and any exception schedules another retry.
	 */
	private boolean addClip(DataStorageInfo dataStorage, String dataSourceId, Range<DateTime> timeRange,
			ClipDownloadRetryHelper helper) {
		try {
			boolean downloadResult = clipImporter.addClip(dataSourceId, timeRange.lowerEndpoint(),
					timeRange.upperEndpoint());
			helpersToRetry.remove(helper);
			LOG.debug("Successful download of edge clip [{}] for [{}]", timeRange, dataSourceId);
			return downloadResult;
		} catch (Exception e) {
			LOG.warn("Exception was thrown when attempting to download edge clip for [{}]", dataSourceId);
			scheduleRetry(helper);
			LOG.warn("Couldn't finish downloading edge clip [{}] for [{}]", timeRange, dataSourceId);
			return false;
		}
	}

	/**
	 * Example: a helper whose try count is 6 when a download fails is dropped and reported through
	 * a clip-failed event. With counts up to 5 the helper is kept and rescheduled.
	 */
	private void scheduleRetry(ClipDownloadRetryHelper helper) {
		int numberOfTries = helper.getNumberOfTries();
		String dataSourceId = helper.getDataSourceId();
		if (numberOfTries > MAX_RETRIES) {
			LOG.debug("Exceeded number of retries while downloading edge clips for [{}]", dataSourceId);
			helpersToRetry.remove(helper);
			sendClipFailedEvent(helper);
			return;
		}

		helpersToRetry.add(helper);
		LOG.debug("We have {} tries left for [{}]", (MAX_RETRIES - numberOfTries++), dataSourceId);
		// The delay comes from the helper and is read in minutes. RunnableWithCatch wraps the task
		// run on the executor.
		executor.schedule((RunnableWithCatch) () -> retryClip(helper), helper.getDelayBeforeNextTry(),
				TimeUnit.MINUTES);
	}
	
	private void retryClip(ClipDownloadRetryHelper helper) {
		String dataSourceId = helper.getDataSourceId();
		// The try count is raised before the attempt, so the next failure is judged against the
		// new count in scheduleRetry.
		helper.setNumberOfTries(helper.getNumberOfTries() + 1);
		addClip(helper.getDataStorage(), dataSourceId, helper.getTimeRange(), helper);
	}
	
	/**
	 * Publishes a SYSTEM_CLIP_FAILED event on the internal topic. It carries the storage id, the
	 * data-source id and the range's start and end.
	 */
	private void sendClipFailedEvent(ClipDownloadRetryHelper helper) {
		Range<DateTime> range = helper.getTimeRange();
		String dataSourceId = helper.getDataSourceId();
		
		SerenityEvent.Builder eventBuilder = SerenityEvent.builder()
				.addProperties(EventPropertyKey.DATA_STORAGE_ID, helper.getDataStorage().getId())
				.addProperties(EventPropertyKey.DATA_SOURCE_ID, dataSourceId);

		eventBuilder.situation(InternalSituationTypeEnum.SYSTEM_CLIP_FAILED)
				.addProperties(EventPropertyKey.START_TIME, range.lowerEndpoint())
				.addProperties(EventPropertyKey.END_TIME, range.upperEndpoint());

		eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, eventBuilder.build());
	}

	@Override
	public List<Gap> getGaps(Optional<DataStorageInfo> dataStorage, DataSourceInfo dataSource,
			Range<DateTime> timeRange) {
		// Open ends of the range are passed as empty Optionals.
		return recorder.getGaps(dataSource, Ranges.lowerEndpointIfPresent(timeRange),
				Ranges.upperEndpointIfPresent(timeRange));
	}

	@Override
	public void createLockedBookmark(BookmarkInfo bookmarkInfo) {

		// Files are linked before the insert, so the bookmark is stored together with its file
		// links.
		associateFilesWithLock(bookmarkInfo);

		dataStore.insert(bookmarkInfo);

		LOG.info("Added bookmark {}", bookmarkInfo);
	}

	@Override
	public void deleteLockedBookmark(BookmarkInfo bookmark) {
		dataStore.removeById(BookmarkInfo.class, bookmark.getId());
	}

	@Override
	public void updateLockedBookmark(BookmarkInfo updateBookmarkInfo, Optional<Boolean> locked,
			Optional<DateTime> startTime, Optional<DateTime> endTime) {

		// Computed before the transaction, from the arguments only.
		boolean timeRangeRequiresUpdate = startTime.isPresent() || endTime.isPresent();

		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			// Re-read inside the transaction so the changes are applied to the stored row, not to
			// the caller's copy. The row must exist or get() throws.
			updateBookmarkInfo = dataStore.readOne(BookmarkInfo.class, updateBookmarkInfo.identity()).get();

			if (startTime.isPresent()) {
				updateBookmarkInfo.setStartTime(startTime.get());
			}
			if (endTime.isPresent()) {
				updateBookmarkInfo.setEndTime(endTime.get());
			}

			// An explicit lock value takes this path and ends the call. handleUpdateLock links
			// files using the start and end times already applied above, or clears the links when
			// unlocking.
			if (locked.isPresent()) {
				updateBookmarkInfo.setLock(locked.get());
				handleUpdateLock(updateBookmarkInfo);
				tx.commitAndClose();
				return;
			}

			Boolean lockEnabled = updateBookmarkInfo.isLock();
			// A stored bookmark with a null lock flag throws NullPointerException before anything
			// is committed.
			Preconditions.checkNotNull(lockEnabled);

			// Without a lock change, files are relinked only for a locked bookmark whose start or
			// end time was given.
			if (lockEnabled) {
				if (timeRangeRequiresUpdate) {
					handleUpdateTimeRange(updateBookmarkInfo);
				}
			}

			tx.commitAndClose();
		}
	}

	@Override
	public PixelSearchSession newPixelSearch(String dataSourceId, NewPixelSearch newPixelSearch) {
		// An unknown data source gives a 404 before any pixel-search permit is taken.
		DataSourceInfo dataSource = dataStore.getById(DataSourceInfo.class, dataSourceId)
				.orElseThrow(NotFoundException::new);
		PagingCollection<RecorderClip> clips = analyticsEngine.getPixelSearchClips(dataSource, newPixelSearch);
		// A pixel-search permit is tried for up to 1 second and handed to the new session, which
		// is registered with the session manager.
		PixelSearchSessionImpl search = new PixelSearchSessionImpl(dataSource, clips,
				pixelSearchPool.tryCheckout(1, TimeUnit.SECONDS));
		sessionManager.addSession(search);
		return search;
	}

	@Override
	public List<Clip> getPixelSearchClips(String pixelSearchSessionId) {
		PixelSearchSessionImpl search = getPixelSearch(pixelSearchSessionId);
		PriorFieldValueHistory<String> dataSourceNameHistory;
		// The session's data source was read in an earlier block, so its prior names are read from a live copy.
		try (Resource r = dataStore.beginReadOnlyBlock()) {
			dataSourceNameHistory = PriorFieldValueHelper.makePriorNameHistory(dataStore
					.getById(DataSourceInfo.class, search.getDataSource().getId()).orElseThrow(NotFoundException::new));
		}
		// All result pages are gathered, and every clip is converted with an empty source data
		// storage.
		return search.getResults().getAll()
				.stream()
				.map(clip -> transformClip(search.getDataSource(), dataSourceNameHistory, clip, Optional.empty()))
				.collect(Collectors.toList());
	}

	@Override
	public void deletePixelSearch(String pixelSearchSessionId) {
		sessionManager.removeSession(pixelSearchSessionId);
	}

	@Override
	public PixelSearchSessionImpl getPixelSearch(String pixelSearchSessionId) {
		// Unknown ids, or sessions of another type, give a 404.
		return sessionManager
				.getSession(pixelSearchSessionId, PixelSearchSessionImpl.class)
				.orElseThrow(NotFoundException::new);
	}

	@Override
	public boolean canAssignInitializingDevice() {
		return true;
	}

	@Override
	public void setFailoverGroup(String idOfRecorderToSetGroupOn, String idOfRecorderInGroupToJoin) {
		// Only the local recorder can be put into a group. Any other id gives NotFound.
		checkCondition(idOfRecorderToSetGroupOn.equals(localDeviceId), NotFound, "No such link");
		try (Resource rx = dataStore.beginReadOnlyBlock()) {
			// The recorder to join must exist, have a data storage of type VXS, and not already be
			// in a failover pool. Otherwise the request fails with an invalid "id" error.
			DeviceInfo remoteRecorder = checkIsPresent(dataStore.getById(DeviceInfo.class, idOfRecorderInGroupToJoin), serenityErrorThrower(INVALID_VALUE, "id"));
			DataStorageInfo remoteDataStorage = checkIsPresent(remoteRecorder.getDataStorage(), serenityErrorThrower(INVALID_VALUE, "id"));
			checkValid(remoteDataStorage.getType() == DataStorageTypeEnum.VXS, "id", "Specified device is not a VXS");
			checkValid(!remoteDataStorage.getFailoverPool().isPresent(), "id", "Already in that group");
			// The read block is released before joinGroup, so the group change runs outside this
			// block.
			rx.close();

			failoverGroupConfig.joinGroup(remoteDataStorage, remoteRecorder);
		}
	}

	@Override
	public void patchVxsConfig(String vxsDeviceId, ConfigVxStorage.Patch patch) {
		// Only the local recorder's configuration can be patched.
		check(vxsDeviceId.equals(localDeviceId), INVALID_VALUE);
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			DeviceInfo recorderDev = checkIsPresent(dataStore.getById(DeviceInfo.class, vxsDeviceId), NotFound);
			DataStorageInfo dataStorage = checkIsPresent(recorderDev.getDataStorage(), NotFound);

			// Stream-source fields are ignored while this storage belongs to a failover pool. BOTH
			// is stored as PRIMARY in the first slot plus SECONDARY in the second, and a cleared
			// value becomes PRIMARY.
			if (patch.isVideoStreamSourceSet() && !dataStorage.getFailoverPool().isPresent()) {
				StreamSourceEnum videoStreamSource = patch.getVideoStreamSource().orElse(StreamSourceEnum.PRIMARY);
				if (videoStreamSource == StreamSourceEnum.BOTH) {
					dataStorage.setVideoStreamSource(StreamSourceEnum.PRIMARY);
					dataStorage.setVideoStreamSource2(StreamSourceEnum.SECONDARY);
				}
				else {
					dataStorage.setVideoStreamSource(videoStreamSource);
				}
			}
			// The second source may be cleared to null but cannot be BOTH.
			if (patch.isVideoStreamSource2Set() && !dataStorage.getFailoverPool().isPresent()) {
				StreamSourceEnum videoStreamSource2 = patch.getVideoStreamSource2().orElse(null);
				checkValid(videoStreamSource2 != StreamSourceEnum.BOTH, "video_stream_source_2");
				dataStorage.setVideoStreamSource2(videoStreamSource2);
			}
			// Checked after both source fields are applied. Example: PRIMARY with a second source
			// of PRIMARY is rejected, while PRIMARY with no second source passes.
			checkValid(dataStorage.getVideoStreamSource() != dataStorage.getVideoStreamSource2().orElse(null), "video_stream_source", "The video stream sources cannot be the same");

			// Each cleared field below falls back to a default: UNICAST, retention 0, pruning 0,
			// outbound bitrate 1000, gap-filler attempts 3, downloads 20, interval 120 and gap
			// filler off.
			if (patch.isXcastSet()) {
				XCastEnum xcast = patch.getXcast().orElse(XCastEnum.UNICAST);
				dataStorage.setXcast(xcast);
			}
			if (patch.isRetentionLimitSet()) {
				Integer retentionLimit = patch.getRetentionLimit().orElse(0);
				// A negative retention limit fails the patch, and nothing in it is committed.
				checkCondition(retentionLimit >= 0, serenityErrorThrower(INVALID_VALUE, "retention_limit"), "Retention limit must not be negative");
				AlwaysLogger.log("Setting retention limit to {}", retentionLimit);
				dataStorage.setRetentionLimit(retentionLimit);
			}
			if (patch.isPruningThresholdSet()) {
				Integer threshold = patch.getPruningThreshold().orElse(0);
				AlwaysLogger.log("Setting pruning threshold to {}", threshold);
				dataStorage.setPruningThreshold(threshold);
			}
			if (patch.isMaxOutboundBitrateSet()) {
				int bitrate = patch.getMaxOutboundBitrate().orElse(1000);
				dataStorage.setMaxOutboundBitrate(bitrate);
			}
			if (patch.isGapFillerAttemptsSet()) {
				int gapFillerAttempts = patch.getGapFillerAttempts().orElse(3);
				dataStorage.setGapFillerAttempts(gapFillerAttempts);
			}
			if (patch.isGapFillerDownloadsSet()) {
				int gapFillerDownloads = patch.getGapFillerDownloads().orElse(20);
				dataStorage.setGapFillerDownloads(gapFillerDownloads);
			}
			if (patch.isGapFillerIntervalSet()) {
				int gapFillerInterval = patch.getGapFillerInterval().orElse(120);
				dataStorage.setGapFillerInterval(gapFillerInterval);
			}
			if (patch.isGapFillerSet()) {
				boolean gapFiller = patch.isGapFiller().orElse(false);
				dataStorage.setGapFiller(gapFiller);
			}
			if (patch.isFailoverEnabledSet()) {
				// Failover can be toggled only on the VXS product type.
				checkCondition(productInfo.getProductType() == ProductType.VXS, BadRequest, "Cannot set failover_enabled on VxPro");
				boolean failoverEnabled = patch.isFailoverEnabled().orElse(false);
				dataStorage.setFailoverEnabled(failoverEnabled);

				// The pool is changed only when the flag differs from whether a pool exists.
				// Enabling inserts a pool with this storage as monitor. Disabling detaches every
				// monitor and removes the pool.
				if (dataStorage.getFailoverPool().isPresent() != failoverEnabled) {
					if (failoverEnabled) {
						dataStorage.setFailoverPool(dataStore.insert(FailoverPoolInfo.builder().addMonitors(dataStorage).build()));
					}
					else {
						FailoverPoolInfo failoverConfig = dataStorage.getFailoverPool().get();
						failoverConfig.getMonitors().forEach(monitor -> monitor.setFailoverPool(null));
						dataStore.remove(failoverConfig);
					}
				}
			}
			// Handled after failover_enabled, so one patch can enable failover and set the
			// monitored devices together.
			if (patch.isFailoverMonitorSet()) {
				Set<String> devicesToMonitor = new HashSet<>(patch.getFailoverMonitor().orElseGet(ImmutableList::of));
				checkCondition(!devicesToMonitor.contains(vxsDeviceId), serenityErrorThrower(INVALID_VALUE, "failover_monitor"), "Cannot monitor ourselves");
				checkCondition(dataStorage.getFailoverPool().isPresent(), BadRequest, "Cannot add VXS for monitoring when not monitoring");
				FailoverPoolInfo failover = dataStorage.getFailoverPool().get();

				// Iterates over a copy because removeSubjects changes the pool's subject list
				// during the loop.
				Iterator<DataStorageInfo> iterator = ImmutableList.copyOf(failover.getSubjects()).iterator();
				while (iterator.hasNext()) {
					DataStorageInfo subject = iterator.next();
					String deviceId = CollectionUtils.firstFrom(subject.getDevices()).map(DeviceInfo::getId).orElse(null);
					// Subjects whose first device is still requested are kept and removed from the
					// set, so only new ids remain. Example: current subjects A and B with a
					// request for {B, C} drops A, keeps B, and leaves C to add.
					if (!devicesToMonitor.remove(deviceId)) {
						failover.removeSubjects(subject);
						subject.clearFailoverMonitors();
					}
				}

				List<DeviceInfo> devices = dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.ID.isIn(devicesToMonitor));
				// Any unknown id makes the count smaller than the set size and fails the patch.
				checkValid(devices.size() == devicesToMonitor.size(), "failover_monitor", "No such device");
				checkValid(devices.stream().allMatch(dev -> dev.getDataStorage().isPresent()), "failover_monitor", "Device is not a recorder");
				devices.forEach(dev -> failover.addSubjects(dev.getDataStorage().get()));
			}

			if (patch.isFailoverMaxRecordingBitrateSet()) {
				int failoverMaxRecordingBitrate = patch.getFailoverMaxRecordingBitrate().orElse(450);
				LOG.info("Setting failover max recording mbps to {}", failoverMaxRecordingBitrate);
				dataStorage.setFailoverMaxRecordingMbps(failoverMaxRecordingBitrate);
			}

			tx.commitAndClose();
		}
	}

	@Override
	public ConfigVxStorage getVxsConfig(String id) {

		// These defaults are all that is returned when the data store is unavailable.
		ConfigVxStorage.Builder builder = ConfigVxStorage.builder().xcast(XCastEnum.UNICAST).retentionLimit(0);
		if (dataStore.isAvailable()) {
			try (Resource rx = dataStore.beginReadOnlyBlock()) {
				// A device that is missing, or has no data storage, gives IllegalStateException.
				DataStorageInfo dataStorage = dataStore.getById(DeviceInfo.class, id)
						.flatMap(DeviceInfo::getDataStorage)
						.orElseThrow(IllegalStateException::new);

				builder.retentionLimit(dataStorage.getRetentionLimit())
						.xcast(dataStorage.getXcast())
						.videoStreamSource(dataStorage.getVideoStreamSource())
						.videoStreamSource2(dataStorage.getVideoStreamSource2().orElse(null))
						.gapFiller(dataStorage.isGapFiller().orElse(false))
						.systemId(dataStorage.getId())
						.maxOutboundBitrate(dataStorage.getMaxOutboundBitrate().orElse(1000))
						.failoverMaxRecordingBitrate(dataStorage.getFailoverMaxRecordingMbps().orElse(450))
						.pruningThreshold(dataStorage.getPruningThreshold());

				// Gap-filler settings are reported unless this VXS has failover enabled.
				boolean gapFiller = true;

				if (productInfo.getProductType() == ProductType.VXS) {
					boolean failoverEnabled = dataStorage.getFailoverPool().isPresent();
					builder.failoverEnabled(failoverEnabled);
					if (failoverEnabled) {
						// Subjects are the recorders this one monitors. Monitors are the recorders
						// in its failover group. Both are flattened to device ids.
						ImmutableList<String> failoverDevicesMonitored = dataStorage
								.getFailoverPool().get().getSubjects().stream()
								.flatMap(ds -> ds.getDevices().stream())
								.map(DeviceInfo::getId)
								.collect(ImmutableList.toImmutableList());
						builder.failoverMonitor(failoverDevicesMonitored);
						ImmutableList<String> failoverGroup = dataStorage
								.getFailoverPool().get().getMonitors().stream()
								.flatMap(ds -> ds.getDevices().stream())
								.map(DeviceInfo::getId)
								.collect(ImmutableList.toImmutableList());
						builder.failoverGroup(failoverGroup);
						gapFiller = false;
					}
				}

				if (gapFiller) {
					// Each gap-filler value must be stored or IllegalStateException is thrown. The
					// limits tell clients that attempts and downloads must be at least 1 and the
					// interval between 1 and 600.
					builder.gapFillerAttempts(dataStorage.getGapFillerAttempts().orElseThrow(IllegalStateException::new))
							.gapFillerDownloads(dataStorage.getGapFillerDownloads().orElseThrow(IllegalStateException::new))
							.gapFillerInterval(dataStorage.getGapFillerInterval().orElseThrow(IllegalStateException::new))
							.addLimits("gap_filler_attempts", LimitInteger.builder().fieldName("gap_filler_attempts").min(1).build())
							.addLimits("gap_filler_downloads", LimitInteger.builder().fieldName("gap_filler_downloads").min(1).build())
							.addLimits("gap_filler_interval", LimitInteger.builder().fieldName("gap_filler_interval").min(1).max(600).build());
				}
			}
		}
		return builder.build();
	}

	public Diagnostic getDiagnostic(String recorderId) {
		// Hours are truncated. Example: an oldest full file started 36 h 30 m ago gives 36.
		Long retentionHours = this.getRetentionFromDataStore().getStandardHours();
		DiagnosticRetention.Builder retention = DiagnosticRetention.builder().retention(retentionHours.intValue());
		return Diagnostic.builder()
				.assignments(getDiagnosticAssignments())
				.db(getDiagnosticDb())
				.retention(retention.build())
				.hdd(getDiagnosticHdd())
				.build();
	}

	/**
	 * One entry with id "recorder" is returned when a DB tools operator was injected. Otherwise
	 * the list is empty.
	 */
	private ImmutableList<DiagnosticDb> getDiagnosticDb() {
		if (dbToolsOperator.isPresent()) {
			return ImmutableList
					.of(DiagnosticDb.builder()
							.id(DB_ID)
							.status(dbToolsOperator.get().getStatus())
							.statusProgress(dbToolsOperator.get().getStatusProgress())
							.build());
		}
		return ImmutableList.of();
	}

	private ImmutableList<DiagnosticHdd> getDiagnosticHdd() {
		return ImmutableList.copyOf(hardwareMonitor.getDriveStatus());
	}

	private DiagnosticAssignments getDiagnosticAssignments() {
		DiagnosticAssignments.Builder diagnosticAssignmentsBuilder = DiagnosticAssignments.builder();
		diagnosticAssignmentsBuilder.bitrate((double) assignmentController.getAssignedBitrate());
		diagnosticAssignmentsBuilder.dataSources(assignmentController.getCountOfAssignedDataSources());
		return diagnosticAssignmentsBuilder.build();
	}

	/**
	 * Measures from the oldest file that is neither P-frames-only nor indexed-frames-only up to
	 * now. No such file gives zero, and a data-store error is logged and also gives zero.
	 */
	private Duration getRetentionFromDataStore() {
		try (Resource rx = dataStore.beginReadOnlyBlock()) {
			DateTime currentTime = DateTime.now();
			final DateTime oldestTime = dataStore
					.select(FileInfo.Field.START_TIME.min(DateTime.class), Query
							.and(FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
									FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)))
					.orElse(currentTime);

			return new Duration(oldestTime, currentTime);

		} catch (DataStoreException e) {
			LOG.warn("Failed to get retention: ", e);
			return Duration.ZERO;
		}
	}

	/**
	 * Replaces the bookmark's file and analytics-file links with every file overlapping its range.
	 * An open file, with no end time, counts if it started before the bookmark ends. Example: for
	 * 10:00–10:05, a file from 09:58 to 10:01 is linked and one starting at 10:06 is not.
	 */
	private void associateFilesWithLock(BookmarkInfo bookmark) {
		DateTime start = bookmark.getStartTime();
		DateTime end = bookmark.getEndTime();
		List<FileInfo> filesToBookmark = dataStore.readAll(FileInfo.class,
				Query.and(FileInfo.Field.SEGMENT.join(SegmentInfo.Field.DATA_SOURCE.isEqualTo(bookmark.getDataSource())),
						FileInfo.Field.START_TIME.lessThanOrEqual(end),
						Query.or(FileInfo.Field.END_TIME.doesNotExist(), FileInfo.Field.END_TIME.greaterThanOrEqual(start))));
		bookmark.clearFiles().addFiles(filesToBookmark);

		List<AnalyticsFileInfo> analyticsFilesToBookmark = dataStore.readAll(AnalyticsFileInfo.class,
				Query.and(AnalyticsFileInfo.Field.DATA_SOURCE.isEqualTo(bookmark.getDataSource()),
				AnalyticsFileInfo.Field.START_TIME.lessThanOrEqual(end),
				Query.or(AnalyticsFileInfo.Field.END_TIME.doesNotExist(),
				AnalyticsFileInfo.Field.END_TIME.greaterThanOrEqual(start))));

		bookmark.clearAnalyticsFiles().addAnalyticsFiles(analyticsFilesToBookmark);
	}

	/**
	 * Locking relinks files for the current range. Unlocking drops all file and analytics-file
	 * links.
	 */
	public void handleUpdateLock(BookmarkInfo bookmarkInfo) {
		if (bookmarkInfo.isLock()) {
			associateFilesWithLock(bookmarkInfo);
		} else {
			bookmarkInfo.clearFiles();
			bookmarkInfo.clearAnalyticsFiles();
		}
	}

	private void handleUpdateTimeRange(BookmarkInfo bookmarkInfo) {
		associateFilesWithLock(bookmarkInfo);
	}

	@Override
	public Set<String> getDataStoragesWithClips(DataSourceInfo dataSource) {
		// Every data source is reported as having clips only on the local data storage.
		return Collections.singleton(localDataStorageId);
	}

	@Override
	public List<VolumeGroup> getVolumeGroups(String recorderDeviceId, Map<String, Object> queryParams) {
		return Collections.emptyList();
	}

	@Override
	public List<Volume> getVolumes(String recorderDeviceId, Map<String, Object> queryParams) {
		return Collections.emptyList();
	}

	/**
	 * Moves the recordings of the data source being removed onto the kept one. Segments of the ten
	 * standard media sources are relabelled to their MERGED_ variants so they stay distinct from
	 * the kept source's own media.
	 */
	@Override
	public void mergeDataSource(DataSourceInfo oldDataSourceKeep, DataSourceInfo newDataSourceRemove, DeviceReplacementRequest replacementRequest) {
		Map<MediaSourceEnum, MediaSourceEnum> sourceMapping = new HashMap<>();
		sourceMapping.put(MediaSourceEnum.PRIMARY, MediaSourceEnum.MERGED_PRIMARY);
		sourceMapping.put(MediaSourceEnum.SECONDARY, MediaSourceEnum.MERGED_SECONDARY);
		sourceMapping.put(MediaSourceEnum.TERTIARY, MediaSourceEnum.MERGED_TERTIARY);
		sourceMapping.put(MediaSourceEnum.QUATERNARY, MediaSourceEnum.MERGED_QUATERNARY);
		sourceMapping.put(MediaSourceEnum.QUINARY, MediaSourceEnum.MERGED_QUINARY);
		sourceMapping.put(MediaSourceEnum.SENARY, MediaSourceEnum.MERGED_SENARY);
		sourceMapping.put(MediaSourceEnum.SEPTENARY, MediaSourceEnum.MERGED_SEPTENARY);
		sourceMapping.put(MediaSourceEnum.OCTONARY, MediaSourceEnum.MERGED_OCTONARY);
		sourceMapping.put(MediaSourceEnum.NONARY, MediaSourceEnum.MERGED_NONARY);
		sourceMapping.put(MediaSourceEnum.DENARY, MediaSourceEnum.MERGED_DENARY);

		// Each update moves only the removed source's segments of one media source, so segments
		// already moved in an earlier pass are not touched again.
		sourceMapping.forEach((origSrc, newSrc) -> dataStore.update(SegmentInfo.class, Query.and(
				SegmentInfo.Field.DATA_SOURCE.isEqualTo(newDataSourceRemove),
				SegmentInfo.Field.MEDIA_SRC.isEqualTo(origSrc)),
				SegmentInfo.Field.DATA_SOURCE.set(oldDataSourceKeep),
				SegmentInfo.Field.MEDIA_SRC.set(newSrc)));

		// Segments whose media source is not in MediaSourceEnum.getOrdinals() are moved without
		// relabelling.
		dataStore.update(SegmentInfo.class, Query.and(
				SegmentInfo.Field.DATA_SOURCE.isEqualTo(newDataSourceRemove),
				SegmentInfo.Field.MEDIA_SRC.isNotIn(MediaSourceEnum.getOrdinals())),
				SegmentInfo.Field.DATA_SOURCE.set(oldDataSourceKeep));

		dataStore.update(ClipInfo.class, ClipInfo.Field.DATA_SOURCE.isEqualTo(newDataSourceRemove),
				ClipInfo.Field.DATA_SOURCE.set(oldDataSourceKeep));

		dataStore.update(AnalyticsFileInfo.class, AnalyticsFileInfo.Field.DATA_SOURCE.isEqualTo(newDataSourceRemove),
				AnalyticsFileInfo.Field.DATA_SOURCE.set(oldDataSourceKeep));
	}

	@Override
	public Retentions getRetentionReport(String dataStorageId, Optional<String> dataSourceId) {
		Retentions.Builder builder = Retentions.builder();
		// Only data sources whose parent device is not deleted are reported, optionally narrowed
		// to one data source id.
		Query<DataSourceInfo> q = Query.and(
				DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false))
		);
		dataSourceId.ifPresent(id -> q.addOperation(DataSourceInfo.Field.ID.isEqualTo(id)));
		for (DataSourceInfo ds : dataStore.readAll(DataSourceInfo.class, q)) {
			// The oldest start ignores bookmarked files and files that hold only P-frames or
			// indexed frames. Sources with no such file are left out of the report.
			DateTime oldestRecording = dataStore
					.select(FileInfo.Field.START_TIME.min(DateTime.class), Query
							.and(FileInfo.Field.SEGMENT.join(SegmentInfo.Field.DATA_SOURCE.isEqualTo(ds)),
									FileInfo.Field.BOOKMARKS.isEmpty(),
									FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
									FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)))
					.orElse(null);
			if (oldestRecording != null) {
				builder.addRetentions(Retention.builder()
						.resourceRef(new ResourceRef(ds.getId(), ResourceTypeEnum.DATA_SOURCE))
						.oldestRecording(oldestRecording).build());
			}
		}
		return builder.build();
	}

	@Override
	public Optional<JpegSnapshot> getLiveSnapshot(String dataSourceId, Optional<Integer> widthOpt) {
		// Waits up to 200 ms for a snapshot permit. A WebApplicationException is logged as a load
		// refusal, any other failure as an error, and both give an empty result.
		try (Resource snapshotPermit = snapshotsPool.tryCheckout(200, TimeUnit.MILLISECONDS)) {
			return recorder.getLiveSnapshot(dataSourceId, widthOpt).map(SnapshotImpl::new);
		} catch (WebApplicationException ex) {
			LOG.debug("Refusing to render snapshot due to load");
		} catch (Exception ex) {
			LOG.warn("Failed to render snapshot", ex);
		}
		return Optional.empty();
	}

	@Override
	public LineCounts handleLineCountingRequest(DataSourceInfo dataSource, LineCountingRequest request) {
		// Any failure while building the report is logged with the source's name, or its id when
		// unnamed, and gives an empty LineCounts.
		try {
			LineCountingReportGenerator gen = new LineCountingReportGenerator(dataSource, request, dataStore);
			return LineCounts.builder().addLineCounts(gen.generateReport()).build();
		} catch (Exception ex) {
			LOG.warn("Failed to collect line counting data for {}", dataSource.getName().orElse(dataSource.getId()));
			return LineCounts.builder().build();
		}
	}

	/**
	 * Shell command that prints daily line counts from DateTimeUtil.ZERO onward for the given
	 * behavior ids. An unknown data-source id makes get() throw.
	 */
	@Command
	public void lcr(ShellPrintWriter pw, String dataSourceId, String... behaviorIds) {
		final Stopwatch sw = Stopwatch.createStarted();
		DataSourceInfo ds = dataStore.getById(DataSourceInfo.class, dataSourceId).get();
		LineCountingRequest.Builder builder = LineCountingRequest.builder()
				.startTime(DateTimeUtil.ZERO)
				.interval(TimeIntervalEnum.DAY);
		Arrays.stream(behaviorIds)
				.forEach(bi -> builder.addCounters(new ResourceRef(bi, ResourceTypeEnum.ANALYTIC_BEHAVIOR)));
		LineCounts lineCounts = handleLineCountingRequest(ds, builder.build());
		OutputTable table = OutputTable.builder().shellPrintWriter(pw).columns("Behavior ID", "Count/In", "Out (if bi)", "Start", "End").build();
		lineCounts.getLineCounts().forEach(l -> table.addRow(
				l.getAnalyticBehaviorRef().getId(),
				l.getCount().orElse(l.getInCount().orElse(0)),
				l.getOutCount().orElse(null),
				l.getStartTime(),
				l.getEndTime()
		));
		table.print();
		pw.printf("Took %s to generate report.%n", sw);
	}

	@Override
	public boolean resetPassword(Host host, int port, String username, String oldPassword, String newPassword) {
		// Password reset is not supported here and always returns false.
		LOG.warn("Not a valid system for resetting password via this API");
		return false;
    }

    @Override
    public Triple<DateTime, ByteBuf, String> getFrameData(DataSourceInfo dataSource, DateTime timestamp) {
        // Only segments that start strictly before and end strictly after the timestamp qualify.
        List<SegmentInfo> segments = dataStore
                .readAll(SegmentInfo.class,
                        Query.and(SegmentInfo.Field.DATA_SOURCE.isEqualTo(dataSource),
                                SegmentInfo.Field.START_TIME.lessThan(timestamp),
                                SegmentInfo.Field.END_TIME.greaterThan(timestamp)));

        SegmentInfo seg = findPrioritySegment(segments);
        Triple<DateTime, ByteBuf, String> frameData = null;
        if (seg != null) {
            VideoFormat format = encodingToVideoFormat(seg.getCodecType());
            // Example: MJPEG gives "JPEG", MPEG4 gives "MP4V-ES", and H264 gives
            // VideoFormat.H264.toString().
            String codecType = codecToStringMap.containsKey(format)
                    ? codecToStringMap.get(format)
                    : format.toString();
            DateTime start = Optional.ofNullable(timestamp)
                    .map(t -> new DateTime(t))
                    .orElse(seg.getStartTime());
            try {
                FramestoreSource src = new FramestoreSource(dataStore, seg.getDataSource().getId(), seg.getTrackId(),
                        seg.getMediaSource());

                WrappedBuffer wb;
                DateTime frameTime;
                ByteBuf frame;
                try {
                    // Reads from the timestamp to the segment's end, or to now for a segment still
                    // open.
                    src.configure(seg, start, seg.getEndTime().orElse(DateTime.now()), 0, false);
                    wb = src.getNextFrame().orElse(null);
                    frameTime = wb.getTimeReferenceOpt().get();
                    frame = wb.getBufferForRead();
                    // Advances to the first frame whose time is after the timestamp. Example: with
                    // frames at 10.000, 10.033 and 10.066 and a timestamp of 10.040, the frame at
                    // 10.066 is returned.
                    while (!wb.getTimeReferenceOpt().get().isAfter(timestamp)) {
                        wb = src.getNextFrame().orElse(null);
                        frameTime = wb.getTimeReferenceOpt().get();
                        frame = wb.getBufferForRead();
                    }
                } catch (Exception e) {
                    // The source is closed on both the failure and the success path. The exception
                    // is rethrown to the outer handler, which logs it and leaves the result null.
                    src.close();
                    throw e;
                }
                src.close();
                // A frame that is not a clean point cannot be decoded alone, so the codec
                // parameter sets are prepended below.
                boolean isKeyFrame = wb.getIsCleanPoint().orElse(false);
                if (!isKeyFrame) {
                    if (format == VideoFormat.H264) {
                        // H.264 parameter sets come from the segment's fmtp string, which must be
                        // present.
                        Pair<com.google.common.base.Optional<ByteBuffer>, com.google.common.base.Optional<ByteBuffer>> h264Params = RtspUtils
                                .getSpsAndPpsFromH264Fmtp(seg.getFmtp().get());

                        frame = rebuildH264FrameWithParams(frame, h264Params);
                    } else if (format == VideoFormat.H265) {
                        // H.265 parameter sets are taken instead from the first frame of a second
                        // source, configured with the final flag set to true, starting at the same
                        // time.
                        FramestoreSource keyFrameSrc = new FramestoreSource(dataStore, seg.getDataSource().getId(),
                                seg.getTrackId(), seg.getMediaSource());
                        ByteBuf keyFrame;
                        try {
                            keyFrameSrc.configure(seg, start, seg.getEndTime().orElse(DateTime.now()), 0, true);
                            keyFrame = keyFrameSrc.getNextFrame().get().getBufferForRead();
                        } catch (Exception e) {
                            keyFrameSrc.close();
                            throw e;
                        }
                        keyFrameSrc.close();

                        // SPS, PPS and VPS must all be found in that frame, or get() throws and
                        // the result stays null.
                        H265MediaParser parser = new H265MediaParser(Optional.empty(), keyFrame.nioBuffer());
                        Triple<ByteBuffer, ByteBuffer, ByteBuffer> h265Params = Triple
                                .of(parser.getSps().get(), parser.getPps().get(), parser.getVps().get());

                        frame = addH265FormatParams(frame, h265Params);
                    }
                }

                frameData = Triple.of(frameTime, frame, codecType);
            } catch (Exception e) {
                LOG.warn("An error occurred while retrieving data from the framestore source :", e);
            }
        } else {
            LOG.warn("No segments were found for Data Source [{}] at Time [{}]", dataSource.getName(), timestamp);
        }
        return frameData;
    }

    /**
     * Output layout: start code, SPS, start code, PPS, then the frame's readable bytes. The buffer
     * is sized to the frame and grows as the parameter sets are written.
     */
    private ByteBuf rebuildH264FrameWithParams(ByteBuf pFrame,
            Pair<com.google.common.base.Optional<ByteBuffer>, com.google.common.base.Optional<ByteBuffer>> h264Params) {
        ByteBuf sps = Unpooled.wrappedBuffer(h264Params.getLeft().get());
        ByteBuf pps = Unpooled.wrappedBuffer(h264Params.getRight().get());
        ByteBuf output = Unpooled.buffer(pFrame.readableBytes());

        output.writeBytes(H264ByteStreamSlicer.H264_NAL_START_CODE);
        output.writeBytes(sps);
        output.writeBytes(H264ByteStreamSlicer.H264_NAL_START_CODE);
        output.writeBytes(pps);
        output.writeBytes(pFrame);
        return output;
    }

    /**
     * Each parameter set is written as a 4-byte big-endian length followed by its bytes, in the
     * order VPS, SPS, PPS, and the frame follows. The triple arrives as (SPS, PPS, VPS).
     */
    private ByteBuf addH265FormatParams(ByteBuf pFrame, Triple<ByteBuffer, ByteBuffer, ByteBuffer> h265Params) {
        ByteBuf output = Unpooled.buffer();
        ByteBuf sps = Unpooled.wrappedBuffer(h265Params.getLeft());
        ByteBuf pps = Unpooled.wrappedBuffer(h265Params.getMiddle());
        ByteBuf vps = Unpooled.wrappedBuffer(h265Params.getRight());

        output.writeInt(vps.readableBytes());
        output.writeBytes(vps);
        output.writeInt(sps.readableBytes());
        output.writeBytes(sps);
        output.writeInt(pps.readableBytes());
        output.writeBytes(pps);
        output.writeBytes(pFrame);
        return output;
    }

    /*
     * Here we're trying to prioritize segment results in the following order:
     * PRIMARY, SECONDARY, TERTIARY.
     * Note: Results may also include metadata which we don't care about.
     * If we have results for any of the PRIMARY, SECONDARY, TERTIARY media sources
     * we will take whichever is given priority, and ignore the rest
     */
    private SegmentInfo findPrioritySegment(List<SegmentInfo> segments) {
        SegmentInfo segment = segments.stream()
                .filter(x -> x.getMediaSource().equals(MediaSourceEnum.PRIMARY))
                .findFirst()
                .orElse(null);

        if (segment == null) {
            segment = segments.stream()
                    .filter(x -> x.getMediaSource().equals(MediaSourceEnum.SECONDARY))
                    .findFirst()
                    .orElse(null);
        }

        if (segment == null) {
            segment = segments.stream()
                    .filter(x -> x.getMediaSource().equals(MediaSourceEnum.TERTIARY))
                    .findFirst()
                    .orElse(null);
        }

        // Null when only other media sources cover the time. getFrameData then logs a warning and
        // returns null.
        return segment;
    }

    private VideoFormat encodingToVideoFormat(String encoding) {
        // Lower-cased with Locale.US, so "Video/HEVC" maps to H265. Unrecognised names give
        // UNKNOWN, which codecToStringMap lacks, so its toString() becomes the codec name.
        switch (encoding.toLowerCase(Locale.US)) {
            case "h264":
            case "video/h264":
                return VideoFormat.H264;
            case "h265":
            case "video/h265":
            case "video/hevc":
                return VideoFormat.H265;
            case "mpeg4":
            case "video/mpeg4-generic":
                return VideoFormat.MPEG4;
            case "mjpeg":
            case "jpeg":
            case "image/jpeg":
            case "video/jpeg":
            case "video/mjpeg":
                return VideoFormat.MJPEG;
            default:
            return VideoFormat.UNKNOWN;
        }
    }
}
