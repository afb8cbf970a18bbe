/*
 * Rebuilds database records for media files on storage volumes that the datastore has no record
 * of. recoverOrphanedFiles sets a creation-time filter, preloads segments overlapping the
 * requested window into a bounded cache, then walks each volume: ordinary subdirectories in
 * parallel through CheckFiles, and the analytics subtree afterwards. For each unknown file, its
 * header yields a device, data source and segment, each created on demand and kept in shared
 * caches; its frame times become a file record and widen a per-data-source range that later
 * becomes a clip. Finally every cached segment takes its end time from its newest file and is
 * split into metafile entries.
 */
package com.meldavik.vms.framestore.recovery;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.recorder.api.types.FileMetaData;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.framestore.common.FileMediaDescriptor;
import com.meldavik.vms.framestore.common.FramestoreFileReader;
import com.meldavik.vms.framestore.playback.FramestoreSource;
import com.meldavik.vms.framestore.playback.FramestoreSourceLevel;
import com.meldavik.vms.recorder.api.FileRecoverer;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.FileRecovery;
import com.meldavik.vms.serenity.types.FileRecoveryStatusEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.vxs.db.types.AnalyticsFileInfo;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Phoenix implements FileRecoverer {
	// A gap between frames of at least MIN_GAP_MSECS starts a new metafile
	private static final int MIN_GAP_MSECS = 5 * 1000;
	/**
	 * Name of the volume subdirectory whose files are registered as analytics files instead of
	 * recorded media.
	 */
	private static final String ANALYTICS_ROOT = "analytics";
	private static final Logger LOG = LoggerFactory.getLogger(Phoenix.class);
	/**
	 * Parses the JSON header frame of files whose version is not 0.
	 */
	private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

	private DataStore datastore;
	/**
	 * Filled by checkDataSource and read in revive to attach clips to their data source; keyed by
	 * data source id.
	 */
	private Map<String, DataSourceInfo> dataSourceCache = new ConcurrentHashMap<>();
	/**
	 * Filled only inside checkDevice's synchronized block, so each id is looked up or created
	 * once.
	 */
	private Map<String, DeviceInfo> deviceCache = new ConcurrentHashMap<>();
	/**
	 * Keyed as "dataSourceId-track-fmtp-mediaSource", the same format in the preload and in
	 * checkSegment; holds at most about 1000 entries, and only cached segments reach the final
	 * end-time and metafile pass.
	 */
	private Cache<String, SegmentInfo> segmentCache = CacheBuilder.newBuilder()
			.maximumSize(1000)
			.build();
	/**
	 * Union of recovered frame-time ranges per data source id; cleared at the start of each
	 * revive, so each volume gets its own clips.
	 */
	private Map<String, Range<DateTime>> dataSourceRecoveryRange = new ConcurrentHashMap<>();
	/**
	 * The local storage record, read before any volume is walked and stamped on every FileInfo
	 * that insertFile builds.
	 */
	private DataStorageInfo recorder;
	/**
	 * Decides from a file's creation time whether CheckFiles looks at it at all.
	 */
	private Predicate<DateTime> filter;
	private AtomicInteger filesRecovered = new AtomicInteger();
	/**
	 * Any non-null value makes getStatus report FAILED.
	 */
	private AtomicReference<String> failureMessage = new AtomicReference<>();
	private boolean completed = false;
	private AtomicBoolean halt = new AtomicBoolean();

	@Inject
	public Phoenix(DataStore datastore) {
		this.datastore = datastore;
	}

	@Override
	public synchronized void recoverOrphanedFiles(Optional<DateTime> since, Optional<DateTime> until, Optional<VolumeInfo> volumeOpt) {
		// A halted instance never resets the flag, so every later call returns here without work.
		if (halt.get()) {
			return;
		}
		if (SystemUtils.IS_OS_LINUX) {
			// On Linux every file is accepted regardless of its creation time and its header is read
			// to determine the time range.
			filter = creation -> true;
		} else {
			// A missing upper bound means the time of this call.
			DateTime recoverEnd = until.orElseGet(DateTime::now);
			if (since.isPresent()) {
				DateTime recoverStart = since.get();
				// Both bounds are exclusive, so a file created exactly at since or until is
				// skipped.
				filter = creation -> creation.isBefore(recoverEnd) && creation.isAfter(recoverStart);
			} else {
				filter = creation -> creation.isBefore(recoverEnd);
			}
		}
		try {
			// Without since nothing is preloaded, and the cache holds only segments created or
			// found by checkSegment during the walk.
			since.ifPresent(time -> {
				Query<SegmentInfo> q;
				if (until.isPresent()) {
					// Overlap test: the segment starts no later than until and ends no earlier
					// than since.
					q = Query.and(SegmentInfo.Field.START_TIME.lessThanOrEqual(until.get()),
							SegmentInfo.Field.END_TIME.greaterThanOrEqual(time));
				} else {
					// With no upper bound, open segments (no end time) count too, as do those
					// ending at or after since.
					q = Query.or(SegmentInfo.Field.END_TIME.doesNotExist(),
							SegmentInfo.Field.END_TIME.greaterThanOrEqual(time));
				}
				datastore.readAll(SegmentInfo.class, q)
						.forEach(segment -> {
							// Must match checkSegment's key; an absent fmtp formats as "null" on
							// both sides, e.g. data source "cam1", track 1 and no fmtp give a key
							// starting "cam1-1-null-".
							String key = String.format("%s-%d-%s-%s",
									segment.getDataSource().getId(),
									segment.getTrackId(),
									segment.getFmtp().orElse(null),
									segment.getMediaSource());
							segmentCache.put(key, segment);
						});
			});

			// get() throws when no local storage record exists; the outer catch then records the
			// failure.
			recorder = datastore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
			// Now let's find and (if necessary) update segments
			for (VolumeInfo volume : (volumeOpt.isPresent() ? Collections.singleton(volumeOpt.get())
					: datastore.readAll(VolumeInfo.class))) {
				if (halt.get()) {
					return;
				}
				// A failure on one volume is logged and the remaining volumes are still walked.
				try {
					// Gap of 5 seconds, passed on to CheckFiles as 5000 ms.
					revive(volume.getPath(), volume, 5);
				} catch (Exception ex) {
					LOG.warn("Caught exception while reviving {}", volume.getPath(), ex);
				}
			}
			// Runs on 8 threads only after every volume walk has finished, so segments created
			// during the walk are included; waits up to one day.
			ParallelUtil.doForEachParallel(segmentCache.asMap().values().stream(),
					segment -> {
						updateSegment(segment);
						// createMetafileEntries reads the end time with get(), so only segments
						// that updateSegment gave an end time are split.
						if (segment.getEndTime().isPresent()) {
							createMetafileEntries(segment);
						}
					}, 8).awaitTermination(1, TimeUnit.DAYS);
		} catch (Exception e) {
			LOG.warn("Caught exception while reading volumes:", e);
			failureMessage.set(e.toString());
		}
		// Set after a failure too, but not when a halt causes an early return.
		completed = true;
	}

	/**
	 * Splits a segment's key-frame timestamps into runs and inserts one metafile per run; a run
	 * ends when the key-frame level moves to another file or two timestamps are at least
	 * MIN_GAP_MSECS apart. Example: 1000, 2000, 9000 in one file: 2000 + 5000 = 7000 <= 9000, so
	 * 1000–2000 is inserted and a run starts at 9000; it ends with startTime equal to lastTime, so
	 * no final metafile.
	 */
	private void createMetafileEntries(SegmentInfo segment) throws RecorderException {

		// Make a framestore source to read the frames
		try (FramestoreSource src = new FramestoreSource(datastore, segment.getDataSource().getId(), segment.getTrackId(),
				segment.getMediaSource())) {
			LOG.debug("Creating metafiles for segment {} of {}", segment.getSegmentId().get(), segment.getDataSource().getId());
			// Covers the whole segment, from its start to the end time updateSegment set.
			src.configure(segment, segment.getStartTime(), segment.getEndTime().get(), 0, false);
			// lastTime 0 marks that no timestamp has been read yet, which makes the first
			// timestamp the start of the first run.
			long startTime = 0, lastTime = 0;
			FramestoreSourceLevel keyFrameLevel = src.getSourceLevel(true);
			FileInfo currentFile = keyFrameLevel.getCurrentFile();
			Iterator<Long> timestampStream = src.getTimestampStream();
			while (timestampStream.hasNext() && keyFrameLevel.getState() == FramestoreSourceLevel.State.OK) {
				Long curTime = timestampStream.next();
				// Reference comparison: the level hands out a different FileInfo object when it
				// moves on, and the run so far belongs to the previous file.
				if (currentFile != keyFrameLevel.getCurrentFile()) {
					LOG.debug("Creating metafile because file changed");
					insertMetaFile(segment, currentFile, startTime, lastTime);
					currentFile = keyFrameLevel.getCurrentFile();
					startTime = curTime;
				} else if (lastTime == 0) {
					startTime = curTime;
				} else if (lastTime + MIN_GAP_MSECS <= curTime) {
					LOG.debug("Creating metafile because gap is too big {}", curTime - lastTime);
					insertMetaFile(segment, currentFile, startTime, lastTime);
					startTime = curTime;
				}
				lastTime = curTime;
			}
			// Should only be null if there are no timestamps.  Doesn't mean error, but don't save it.
			if (currentFile != null && lastTime != startTime) {
				LOG.debug("Creating ending metafile");
				// Closes the last run, which the loop never inserts itself.
				insertMetaFile(segment, currentFile, startTime, lastTime);
			}
		}
	}

	/**
	 * Walks one volume root and registers every unknown file below it, then writes one clip per
	 * data source seen; metaFileGapSeconds is converted to milliseconds for the visitors.
	 */
	private void revive(final String fromPath, final VolumeInfo volumeInfo, final int metaFileGapSeconds) throws Exception {
		// Clearing here keeps clips from spanning several volumes, as volumes are revived one
		// after another.
		dataSourceRecoveryRange.clear();
		LOG.info("Attempting to revive from {}", fromPath);
		final Path filePath = Paths.get(fromPath);
		try (LocalOrRemoteFile dir = FileAccessHelper.getFile(filePath, volumeInfo)) {
			Preconditions.checkState(dir.exists(), "This should not be possible");
			// Copied into a modifiable list because the analytics entry is removed from it.
			List<String> children = new ArrayList<>(dir.list());
			// Other children are walked in parallel; analytics is walked afterwards on its own
			boolean hasAnalytics = children.remove(ANALYTICS_ROOT);
			// Each top-level child gets its own CheckFiles and walk, four at a time; waits up to
			// seven days.
			ParallelUtil.doForEachParallel(children.stream(),
					child -> {
						if (halt.get()) {
							return;
						}
						try (LocalOrRemoteFile childDir = dir.newRelativeInstance(child)) {
							childDir.walkDir(new CheckFiles(volumeInfo, metaFileGapSeconds * 1000, false));
						}
					}, 4).awaitTermination(7, TimeUnit.DAYS);

			// Analytics files are walked only after all other children are done, and not at all
			// once halted.
			if (hasAnalytics && !halt.get()) {
				try (LocalOrRemoteFile analyticsRoot = dir.newRelativeInstance(ANALYTICS_ROOT)) {
					analyticsRoot.walkDir(new CheckFiles(volumeInfo, metaFileGapSeconds * 1000, true));
				}
			}

			// Now create a clip for the entire time range we recovered.
			for (Map.Entry<String, Range<DateTime>> entry : dataSourceRecoveryRange.entrySet()) {
				// Entries come from checkDataSource, called for the same file that added the
				// range.
				DataSourceInfo dataSource = dataSourceCache.get(entry.getKey());
				Range<DateTime> range = entry.getValue();
				// One closed clip from the earliest to the latest recovered frame, gaps included:
				// files covering 10:00–10:05 and 11:00–11:10 give a single 10:00–11:10 clip.
				datastore.insert(ClipInfo.builder()
						.dataSource(dataSource)
						.startTime(range.lowerEndpoint())
						.endTime(range.upperEndpoint())
						.eventType("timed")
						.framerate(RecordFramerateEnum.NORMAL)
						.open(Boolean.FALSE)
						.build());
			}
		}
		LOG.info("Finished reviving from {}, {} files recovered in total", fromPath, filesRecovered.get());
	}

	/**
	 * Fetches file descriptor and extracts the frame times so we can get a time range.
	 *
	 * @param filename  the file to read
	 * @param times     output for times
	 * @param volumeInfo the volume info
	 * @return file media descriptor
	 * @throws IOException on error
	 */
	private static FileMediaDescriptor getFileMediaDescriptor(String filename,
                                                              Collection<Long> times, VolumeInfo volumeInfo) throws IOException {
		// Stays null when the file has no first frame; callers treat null as empty or corrupt and
		// delete the file.
		FileMediaDescriptor fmd = null;
		final NioFileAccess fileAccess = FileAccessHelper.getFileAccess(Paths.get(filename), volumeInfo);
		try (FramestoreFileReader reader = FramestoreFileReader.open(fileAccess)) {
			// The first frame is the header, not media, so its time is never added to times.
			reader.iterBegin();
			if (reader.iterValid()) {
				if (reader.getVersion() == 0) {
					// Version 0 files hold a serialized FileMetaData
					fmd = getMediaDescriptorFromV0(reader.getFrame());
				} else {
					// Other versions hold the header as JSON.
					fmd = mapper.readValue((InputStream) new ByteBufInputStream(reader.getFrame()), FileMediaDescriptor.class);
				}
				// Steps past the header before collecting frame times.
				reader.iterNext();
				while (reader.iterValid()) {
					// Times are appended in file order.
					times.add(reader.getFrameTime());
					reader.iterNext();
				}
			}
		}
		return fmd;
	}

	/**
	 *WARNING  Using Java Serialization can lead to security risks.
	 * This should never be used on untrusted files or untrusted locations.
	 * <br>
	 * Version 0 files store a serialized FileMetaData.
	 * Therefore, we have to deserialize the data to get the parameters back out
	 */
	private static FileMediaDescriptor getMediaDescriptorFromV0(ByteBuf metadataFrame) {
		// Two distinct FileMetaData types are accepted: the fully qualified one is checked first,
		// then the imported one.
		com.meldavik.vms.recorder.api.types.FileMetaData fmd = null;
		FileMetaData fmd110 = null;
		Object o = SerializationUtils.deserialize(new ByteBufInputStream(metadataFrame));
		if (com.meldavik.vms.recorder.api.types.FileMetaData.class.isAssignableFrom(o.getClass())) {
			fmd = (com.meldavik.vms.recorder.api.types.FileMetaData) o;
			return mediaDescriptorFromFmd(fmd);
		} else if (FileMetaData.class.isAssignableFrom(o.getClass())) {
			fmd110 = (FileMetaData) o;
		}
		// Any other deserialized type leaves fmd110 null, so checkNotNull throws
		// NullPointerException to the caller.
		return mediaDescriptorFromFmd110(Preconditions.checkNotNull(fmd110));

	}

	/**
	 * Copies device, driver, address, track, codec, fmtp and frame-type flags into a descriptor;
	 * mediaDescriptorFromFmd110 does the same for the other metadata type.
	 */
	private static FileMediaDescriptor mediaDescriptorFromFmd(com.meldavik.vms.recorder.api.types.FileMetaData fmd) {
		return FileMediaDescriptor.builder()
				.deviceId(fmd.getDeviceId())
				.driverType(fmd.getDriverId())
				.deviceHost(new Host(fmd.getDeviceIp()))
				.track(fmd.getTrackId())
				.codecType(fmd.getMediaType())
				.fmtp(fmd.getCodecFormatString())
				.indexedFramesOnly(fmd.getIndexedFrames())
				.pFramesOnly(fmd.getPFramesOnly())
				.build();
	}

	private static FileMediaDescriptor mediaDescriptorFromFmd110(FileMetaData fmd) {
		return FileMediaDescriptor.builder()
				.deviceId(fmd.getDeviceId())
				.driverType(fmd.getDriverId())
				.deviceHost(new Host(fmd.getDeviceIp()))
				.track(fmd.getTrackId())
				.codecType(fmd.getMediaType())
				.fmtp(fmd.getCodecFormatString())
				.indexedFramesOnly(fmd.getIndexedFrames())
				.pFramesOnly(fmd.getPFramesOnly())
				.build();
	}

	/**
	 * Registers an analytics file keyed by its path; a file with no header is deleted, and one
	 * with a header but no frames leaves only its device and data source behind.
	 */
	private void checkAnalytics(
			Path path,
			VolumeInfo volumeInfo
	) throws IOException {
		Optional<AnalyticsFileInfo> fileOpt = datastore.readOne(AnalyticsFileInfo.class,
				AnalyticsFileInfo.Field.PATH.isEqualTo(path));
		if (fileOpt.isPresent()) {
			return;
		}

		LOG.info("Found missing file: {}", path);
		Collection<Long> times = new LinkedList<>();
		FileMediaDescriptor fmd;
		fmd = getFileMediaDescriptor(path.toString(), times, volumeInfo);
		if (fmd == null) {
			LOG.debug("Empty or corrupt file {}", path);
			FileUtils.deleteQuietly(path.toFile());
			return;
		}

		// Device and data source are ensured before the frame check, so they are created even for
		// files without frames.
		DeviceInfo device = checkDevice(fmd.getDeviceId(), fmd.getDeviceHost(), fmd.getDriverType());
		DataSourceInfo dataSource = checkDataSource(device, fmd.getDataSourceId(), fmd.getCodecType());
		if (times.isEmpty()) {
			LOG.debug("No frames in file {}", path);
			return;
		}
		// A single frame gives equal start and end times.
		long min = times.stream().mapToLong(Long::longValue).min().getAsLong();
		long max = times.stream().mapToLong(Long::longValue).max().getAsLong();

		datastore.insert(AnalyticsFileInfo.builder()
				.dataSource(dataSource)
				.path(path)
				.volume(volumeInfo)
				.startTime(new DateTime(min))
				.endTime(new DateTime(max))
				.build()
		);
		// Counts analytics files in the same total as recorded media.
		filesRecovered.getAndIncrement();
	}

	/**
	 * Registers a recorded-media file keyed by its filename string; a file with no header is
	 * deleted, and one with fewer than two frames leaves only its device and data source behind.
	 */
	private void checkRecordedMedia(
			String filename,
            long metaFileGap,
			VolumeInfo volumeInfo
	) throws IOException {

		Optional<FileInfo> fileOpt = datastore.readOne(FileInfo.class, FileInfo.Field.FILENAME.isEqualTo(filename));
		if (fileOpt.isPresent()) {
			return;
		}

		LOG.info("Found missing file: {}", filename);
		Collection<Long> times = new LinkedList<>();
		FileMediaDescriptor fmd;
		fmd = getFileMediaDescriptor(filename, times, volumeInfo);
		if (fmd == null) {
			LOG.debug("Empty or corrupt file {}", filename);
			FileUtils.deleteQuietly(new File(filename));
			return;
		}

		DeviceInfo device = checkDevice(fmd.getDeviceId(), fmd.getDeviceHost(), fmd.getDriverType());
		DataSourceInfo dataSource = checkDataSource(device, fmd.getDataSourceId(), fmd.getCodecType());

		// Files with fewer than two frames have no usable time range
		if (times.size() > 1) {
			long min = times.stream().mapToLong(Long::longValue).min().getAsLong();
			long max = times.stream().mapToLong(Long::longValue).max().getAsLong();

			/* Simple algorithm
			 * 1) create segment if new, or move its start time back
			 * 2) create file
			 */
			try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
				// Files without a track number go to track 1.
				SegmentInfo segment = checkSegment(dataSource,
						fmd.getTrack().orElse(1),
						fmd.getFmtp().orElse(null),
						fmd.getCodecType(),
						fmd.getMediaSource(),
						fmd,
						min);

				insertFile(
						segment,
						min,
						max,
						filename,
						fmd.isIndexedFramesOnly(),
						fmd.isPFramesOnly(),
						volumeInfo
				);

				// Segment start and file are committed together; on an exception the transaction
				// is closed uncommitted.
				tx.commit();
			} catch (DataStoreException dse) {
				LOG.error("Datastore exception inserting recovered file {}", filename, dse);
			}
			// Runs after the transaction whether it committed or not.
			filesRecovered.getAndIncrement();
			// Widens the stored range: a stored 10:00–10:05 and a file covering 09:50–09:55 give
			// 09:50–10:05.
			Range<DateTime> range = Range.closed(new DateTime(min), new DateTime(max));
			if (dataSourceRecoveryRange.containsKey(fmd.getDataSourceId())) {
				range = range.span(dataSourceRecoveryRange.get(fmd.getDataSourceId()));
			}
			dataSourceRecoveryRange.put(fmd.getDataSourceId(), range);
		}
	}

	/**
	 * Returns the device for id from the cache, then from the database, and otherwise creates it;
	 * each path leaves it cached.
	 */
	private DeviceInfo checkDevice(String id, Host addr, String driver) throws DataStoreException {
		// Serialize lookups so concurrent walkers do not insert the same id twice
		synchronized(deviceCache) {
			DeviceInfo device = deviceCache.get(id);
			if (device != null) {
				return device;
			}

			// Not in cache, need to go to database
			device = datastore.getById(DeviceInfo.class, id).orElse(null);
			if (device != null) {
				deviceCache.put(id, device);
				return device;
			}

			// Device does not exist, we need to make it.
			Ip ip = addr.toIp();

			DeviceInfo deviceInfo = DeviceInfo.builder()
					.id(id)
					.ip(ip)
					.hostname(addr.toHostname(false).orElse(null))
					.driver(UUID.fromString(driver))
					.build();

			// If a driver device with the same ip already exists, the record would conflict.
			// In that case, we will mark the new one as deleted to avoid the conflict.
			device = datastore.readOne(DeviceInfo.class, Query.and(
					DeviceInfo.Field.IP.isEqualTo(ip),
					DeviceInfo.Field.TYPE.isIn(DriverManager.DRIVER_DEVICE_TYPES)
			)).orElse(null);
			// The new device is still inserted and cached, only flagged as deleted.
			if (device != null) {
				deviceInfo.setDeleted(true);
			}
			DeviceInfo stored = datastore.insert(deviceInfo);
			deviceCache.put(id, stored);

			LOG.debug("deviceId : {}", stored.getDeviceId());
			return stored;
		}
	}

	/**
	 * Same cache, database, create order as checkDevice, without the lock.
	 */
	private DataSourceInfo checkDataSource(DeviceInfo device, String id, String mediaType) throws DataStoreException {
		DataSourceInfo datasource = dataSourceCache.get(id);
		if (datasource != null) {
			return datasource;
		}
		Optional<DataSourceInfo> dataSourceOpt = datastore.getById(DataSourceInfo.class, id);
		if (dataSourceOpt.isPresent()) {
			dataSourceCache.put(id, dataSourceOpt.get());
			return dataSourceOpt.get();
		}

		// A media type whose first character is 'v' makes a video source, anything else audio; an
		// empty type throws from charAt.
		DataSourceTypeEnum streamType = mediaType.charAt(0) == 'v' ? DataSourceTypeEnum.VIDEO : DataSourceTypeEnum.AUDIO;
		DataSourceInfo dataSource = DataSourceInfo.builder()
				.id(id)
				.parent(device)
				.streamType(streamType)
				.build();
		// The built object, not the value insert returns, is cached.
		datastore.insert(dataSource);
		dataSourceCache.put(id, dataSource);
		return dataSource;
	}

	/**
	 * Finds the segment for the key and moves its start back to the file's first frame when
	 * earlier, or inserts a new segment starting there.
	 */
	private SegmentInfo checkSegment(
			DataSourceInfo dataSource,
			Integer track,
			String codecFormatString,
			String mediaType,
			MediaSourceEnum mediaSource,
			FileMediaDescriptor fmd,
			Long time) throws DataStoreException {
		String segmentKey = String.format("%s-%d-%s-%s", dataSource.getId(), track, codecFormatString, mediaSource);
		SegmentInfo segment = segmentCache.getIfPresent(segmentKey);

		DateTime fileStartTime = new DateTime(time);

		if (segment != null) {
			// Only ever moves earlier: a cached start of 10:00 becomes 09:30 for a file starting
			// 09:30, and stays 10:00 for one starting 10:15.
			if (fileStartTime.isBefore(segment.getStartTime())) {
				segment.setStartTime(fileStartTime);
				// Updates the database and the cached object, since the final pass works from the
				// cached copy.
				datastore.update(SegmentInfo.class, segment.identity(), SegmentInfo.Field.START_TIME.set(fileStartTime));
			}
			LOG.info("cached segment time range of {} {}", segment.getStartTime(), segment.getEndTime());
			return segment;
		}

		segment = datastore.insert(SegmentInfo.builder()
				.codecType(mediaType)
				.fmtp(codecFormatString)
				.dataSource(dataSource)
				.trackId(track)
				// The end time is set later by updateSegment
				.startTime(fileStartTime)
				.mediaSource(mediaSource)
				.xDimension(fmd.getXDimension().orElse(null))
				.yDimension(fmd.getYDimension().orElse(null))
				.framerate(fmd.getFramerate().orElse(null))
				.build());
		segmentCache.put(segmentKey, segment);
		return segment;
	}

	/**
	 * Sets the segment's end time to the latest end time among its files, fetched by sorting
	 * descending and taking one row.
	 */
	private void updateSegment(SegmentInfo segmentToUpdate) {
		Query<FileInfo> q = Query.and(
				FileInfo.Field.SEGMENT.isEqualTo(segmentToUpdate),
				FileInfo.Field.END_TIME.exists()
		)
				.orderDesc(FileInfo.Field.END_TIME)
				.limit(1);
		Optional<DateTime> newestFileEndTime = datastore.readAll(FileInfo.class, q).stream()
				.findFirst()
				.flatMap(FileInfo::getEndTime);

		/*
		 * A segment without files that have an end time is left unchanged.
		 */
		if (newestFileEndTime.isPresent()) {
			// When the update reports false, the in-memory end time is still set below, so
			// metafiles are still created.
			if (!datastore.update(SegmentInfo.class,
					segmentToUpdate.identity(),
					SegmentInfo.Field.END_TIME.set(newestFileEndTime.get()))) {
				LOG.error("Unable to update end time for segment {}", segmentToUpdate.getSegmentId());
			}
			segmentToUpdate.setEndTime(newestFileEndTime.get());
		}
	}

	private FileInfo insertFile(
			SegmentInfo segment,
			Long startTime,
			Long endTime,
			String filename,
			boolean indexedFrames,
			boolean pFramesOnly,
			VolumeInfo volumeInfo

	)
			throws DataStoreException {
		// Recovered files are stored as closed and attached to the local storage record.
		FileInfo file = FileInfo.builder()
				.startTime(new DateTime(startTime))
				.endTime(new DateTime(endTime))
				.fileName(filename)
				.indexedFramesOnly(indexedFrames)
				.pFramesOnly(pFramesOnly)
				.open(Boolean.FALSE)
				.segment(segment)
				.volume(volumeInfo)
				.recorder(recorder)
				.build();
		return datastore.insert(file);
	}

	/**
	 * Inserts one metafile for a time run of a file; a run must have start strictly before end, so
	 * a single-timestamp run is logged and skipped.
	 */
	private void insertMetaFile(SegmentInfo segment, FileInfo file,
			Long startTime, Long endTime) throws DataStoreException {
		if (startTime < endTime) {

			LOG.debug("Inserting metafile for datasource {} from {} to {}",
					segment.getDataSource().getId(), startTime, endTime);

			MetaFileInfo metaFile = MetaFileInfo.builder()
					.startTime(new DateTime(startTime))
					.endTime(new DateTime(endTime))
					.file(file)
					.segment(segment)
					.build();

			// Inserting a metafile that already exists is tolerated, so a repeated recovery over
			// the same segment does not fail.
			try {
				datastore.insert(metaFile);
			} catch (DataStoreConstraintViolationException e) {
				// An existing entry is only logged.
				LOG.warn("Attempted to insert meta file that already exists. Skipping: {}", metaFile);
			}
		} else {
			LOG.warn("Cannot insert metafile entry with times {} and {}", startTime, endTime);
		}
	}

	@Override
	public FileRecovery getStatus() {
		// FAILED takes precedence over SUCCESS; until completed is set the run reports INPROGRESS.
		FileRecoveryStatusEnum status = FileRecoveryStatusEnum.INPROGRESS;
		String message = failureMessage.get();
		if (message != null) {
			status = FileRecoveryStatusEnum.FAILED;
		} else if (completed) {
			status = FileRecoveryStatusEnum.SUCCESS;
		}
		return FileRecovery.builder()
				.status(status)
				.statusMessage(message)
				.filesRecovered(filesRecovered.get())
				.build();
	}

	/**
	 * Checked between volumes, between children and before each visited file, so running walks
	 * stop at their next check.
	 */
	public void halt() {
		halt.set(true);
	}

	/**
	 * Visitor for one directory walk that sends each regular file passing the creation-time filter
	 * to checkAnalytics or checkRecordedMedia.
	 */
	private class CheckFiles extends SimpleFileVisitor<Path> {
		private boolean analytics;
		private VolumeInfo volumeInfo;
		/**
		 * Passed to checkRecordedMedia with each file.
		 */
		private int metaGapMs;

		public CheckFiles(VolumeInfo volumeInfo, int metaGapMs, boolean analyticsFiles) {
			this.volumeInfo = volumeInfo;
			this.metaGapMs = metaGapMs;
			this.analytics = analyticsFiles;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException {
			if (halt.get()) {
				// TERMINATE ends only the walk using this visitor; the other walks stop at their
				// own checks.
				return FileVisitResult.TERMINATE;
			}
			DateTime creation = new DateTime(attr.creationTime().toMillis());
			// Directories and other non-regular entries are skipped, as are files outside the
			// window chosen in recoverOrphanedFiles.
			if (attr.isRegularFile() && filter.apply(creation)) {
				if (analytics) {
					checkAnalytics(file, volumeInfo);
				} else {
					checkRecordedMedia(file.toString(), metaGapMs, volumeInfo);
				}
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException ex) {
			LOG.warn("Failed to visit {} for recovery", file, ex);
			if (halt.get()) {
				return FileVisitResult.TERMINATE;
			}
			return FileVisitResult.CONTINUE;
		}
	}
}
