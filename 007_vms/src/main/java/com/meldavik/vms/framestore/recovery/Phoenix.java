/*
 * Rebuilds database records for recording files on disk that have no FileInfo entry.
 * recoverOrphanedFiles sets a creation-time filter, seeds the segment cache with segments open at
 * the start time, loads the local recorder and calls revive for each volume. revive walks the
 * directory with CheckFiles, which passes each matching file to check. check reads the file's
 * metadata frame and record times, finds or creates the device, data source and segment through
 * caches, inserts file and metafile rows and widens a per-data-source time range. After the walk,
 * revive sets segment end times from their newest files and inserts one clip per data source
 * covering its range.
 */
package com.meldavik.vms.framestore.recovery;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Range;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.framestore.common.FramestoreFileReader;
import com.meldavik.vms.recorder.api.FileRecoverer;
import com.meldavik.vms.recorder.api.types.FileMetaData;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.Ip;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.ThreadClassLoaderBlock;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generation and recovery utilities necessary for broken databases
 *
 */
@Component
public class Phoenix implements FileRecoverer {

    private static final Logger LOG = LoggerFactory.getLogger(Phoenix.class);

    /**
     * Gap in milliseconds between consecutive record times that starts a new metafile; revive
     * overwrites this default with its seconds argument times 1000.
     */
    private int metaFileGap = 5000;

    private DataStore datastore;
    /**
     * Caches keyed by data source id and device id; revive never clears them, so entries found or
     * created on one volume are reused on later volumes.
     */
    private Map<String, DataSourceInfo> dataSourceCache = new HashMap<>();
    private Map<String, CameraDeviceInfo> deviceCache = new HashMap<>();
    /**
     * Keyed by "dataSourceId-trackId-fmtp-mediaSource", the same format at both put sites, so
     * seeded segments are found again by checkSegment; once more than 1000 keys exist, Guava may
     * evict entries and a later file with an evicted key gets a new segment.
     */
    private Cache<String, SegmentInfo> segmentCache = CacheBuilder.newBuilder().maximumSize(1000).build();
    /**
     * Per data source id, the span of record times of all files recovered in the current revive
     * call; revive clears it at its start and turns each entry into a clip.
     */
    private Map<String, Range<DateTime>> dataSourceRecoveryRange = new HashMap<>();
    /**
     * Set by revive and read by getFileMetaData to open files and by insertFile to attach each row
     * to its volume.
     */
    private VolumeInfo volumeInfo;
    /**
     * Set by recoverOrphanedFiles; insertFile attaches it to every inserted file, so revive called
     * alone relies on an earlier call having set it.
     */
    private RecorderDeviceInfo recorder;
    /**
     * Applied by CheckFiles to each file's creation time; it must be set before a walk begins.
     */
    private Predicate<DateTime> filter;

    @Reference
    public void bindDataStore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Override
    public synchronized void recoverOrphanedFiles(Optional<DateTime> since) {
        if (SystemUtils.IS_OS_LINUX) {
            // Linux does not store firstWrite
            filter = Predicates.alwaysTrue();
        } else {
            // Captured once, so files created while the walk runs fail the before-check and are
            // skipped.
            final DateTime recoverEnd = DateTime.now();
            if (since.isPresent()) {
                final DateTime recoverStart = since.get();
                // Both bounds are exclusive: a file created exactly at since or at recoverEnd is
                // not checked.
                filter = creation -> creation.isBefore(recoverEnd) && creation.isAfter(recoverStart);
            } else {
                filter = creation -> creation.isBefore(recoverEnd);
            }

        }

        try {
            // Only when a start time is given, segments that began at or before it and are still
            // open or ended at or after it are cached, so files from that period extend those
            // segments instead of creating new ones.
            since.ifPresent(time -> {
                final Query<SegmentInfo> q = Query.and(
                        SegmentInfo.Field.START_TIME.lessThanOrEqual(time), Query.or(
                                SegmentInfo.Field.END_TIME.doesNotExist(),
                                SegmentInfo.Field.END_TIME.greaterThanOrEqual(time)));
                datastore.readAll(SegmentInfo.class, q).forEach(segment -> {
                    final String key = String.format("%s-%d-%s-%s", segment.getDataSource().getId(), segment.getTrackId(),
                            segment.getFmtp().get(), segment.getMediaSource());
                    segmentCache.put(key, segment);
                });
            });
            // Optional.get throws if no local recorder row exists, and that exception is not a
            // DataStoreException, so it leaves this method.
            recorder = datastore.readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true)).get();
            for (VolumeInfo volume : datastore.readAll(VolumeInfo.class)) {
                // Each volume has its own catch, so a failing volume is logged and the remaining
                // volumes are still revived.
                try {
                    // A gap of 5 seconds becomes 5000 ms in revive.
                    revive(volume.getPath(), volume, 5);
                } catch (Exception ex) {
                    LOG.warn("Caught exception while reviving {}", volume.getPath(), ex);
                }
            }
        } catch (DataStoreException e) {
            LOG.warn("Caught exception while reading volumes:", e);
        }
    }

    /**
     * Attempt to recover recordings from a given directory.
     *
     * @param metaFileGap in seconds
     */
    public void revive(String fromPath, VolumeInfo volumeInfo, int metaFileGap) throws IOException, DataStoreException {
        this.volumeInfo = volumeInfo;
        dataSourceRecoveryRange.clear();
        LOG.info("Attempting to revive from {}", fromPath);
        try (ThreadClassLoaderBlock clb = ThreadClassLoaderBlock.begin(FileMetaData.class)) {

            this.metaFileGap = metaFileGap * 1000;
            final Path filePath = Paths.get(fromPath);

            try (LocalOrRemoteFile dir = FileAccessUtil.getFile(filePath, volumeInfo)) {
                Preconditions.checkState(dir.exists(), "This should not be possible");
                // Walks the tree; each accepted file goes through check, which fills the caches
                // and dataSourceRecoveryRange used by the next two steps.
                dir.walkDir(new CheckFiles());
                // Runs over every cached segment, seeded ones included, setting its end time from
                // the newest file now stored for it.
                segmentCache.asMap().values().forEach(this::updateSegment);
                for (Map.Entry<String, Range<DateTime>> entry : dataSourceRecoveryRange.entrySet()) {
                    DataSourceInfo dataSource = dataSourceCache.get(entry.getKey());
                    Range<DateTime> range = entry.getValue();
                    // One closed, non-open clip per data source, from the earliest to the latest
                    // recovered record time, gaps between files included.
                    datastore.insert(ClipInfo.builder().dataSource(dataSource)
                            .startTime(range.lowerEndpoint())
                            .endTime(range.upperEndpoint())
                            .eventType("timed")
                            .framerate(RecordFramerateEnum.NORMAL)
                            .open(false)
                            .build());
                }
            }
        }
        LOG.info("Finished reviving from {}", fromPath);
    }

    /**
     * Returns metadata from the file's first frame, or null if the file has no frames or that
     * frame holds neither metadata type; record times of every later frame are appended to times
     * in file order.
     */
    FileMetaData getFileMetaData(String filename, Collection<Long> times) throws IOException {
        FileMetaData fmd = null;
        com.meldavik.recorder.api.types.FileMetaData legacyMetaData = null;
        final NioFileAccess fileAccess = FileAccessUtil.getFileAccess(Paths.get(filename), volumeInfo);
        try (FramestoreFileReader reader = FramestoreFileReader.open(fileAccess)) {
            reader.iterBegin();
            if (reader.iterValid()) {
                final ByteBuf frame = reader.getFrame();
                try {
                    // Reads from a duplicate, so if this throws, the fallback below can still read
                    // the frame from its start.
                    final Object object = SerializationUtils.deserialize(
                            new ByteBufInputStream(frame.duplicate()), FileMetaData.class.getClassLoader());
                    if (FileMetaData.class.isAssignableFrom(object.getClass())) {
                        fmd = (FileMetaData) object;
                    } else if (com.meldavik.recorder.api.types.FileMetaData.class.isAssignableFrom(object.getClass())) {
                        legacyMetaData = (com.meldavik.recorder.api.types.FileMetaData) object;
                    }
                } catch (SerializationException serializationError) {
                    // Retries with the legacy type's class loader; a failure here propagates to
                    // check, which logs it.
                    legacyMetaData = (com.meldavik.recorder.api.types.FileMetaData) SerializationUtils.deserialize(
                            new ByteBufInputStream(frame),
                            com.meldavik.recorder.api.types.FileMetaData.class.getClassLoader());
                }
                // Copy the legacy metadata fields into the current metadata type
                if (legacyMetaData != null) {
                    // Legacy metadata is converted so that callers only ever see the current
                    // FileMetaData type.
                    fmd = FileMetaData.builder()
                        .codecFormatString(legacyMetaData.getCodecFormatString())
                        .dataSourceId(legacyMetaData.getDataSourceId())
                        .deviceId(legacyMetaData.getDeviceId())
                        .deviceIp(legacyMetaData.getDeviceIp())
                        .driverId(legacyMetaData.getDriverId())
                        .indexedFrames(legacyMetaData.getIndexedFrames())
                        .mediaSource(legacyMetaData.getMediaSource().orElse(null))
                        .mediaType(legacyMetaData.getMediaType())
                        .pFramesOnly(legacyMetaData.getPFramesOnly())
                        .trackId(legacyMetaData.getTrackId())
                        .build();
                }
                // The first frame is metadata only; skipping it keeps its time out of the
                // collected record times.
                reader.iterNext();
                while (reader.iterValid()) {
                    times.add(reader.getRecordTime());
                    reader.iterNext();
                }
            }
        }
        return fmd;
    }

    private void check(String filename) throws DataStoreException {

        // A file already recorded in the store is left untouched, so running recovery twice
        // inserts nothing new for the same filename.
        Optional<FileInfo> fileOpt = datastore.readOne(FileInfo.class, FileInfo.Field.FILENAME.isEqualTo(filename));
        if (!fileOpt.isPresent()) {
            LOG.info("Found missing file: {}", filename);
            Collection<Long> times = new LinkedList<>();
            try {
                // Any exception from reading or inserting is caught below and logged per file, so
                // one bad file does not stop the walk.
                FileMetaData fmd = getFileMetaData(filename, times);

                if (null == fmd) {
                    LOG.debug("Empty or corrupt file {}", filename);
                    return;
                }

                // Device and data source are created even when the file then turns out to hold a
                // single record time.
                final CameraDeviceInfo device = checkDevice(fmd.getDeviceId(), fmd.getDeviceIp().getHostAddress(), fmd.getDriverId());
                DataSourceInfo dataSource = checkDataSource(device, fmd.getDataSourceId(), fmd.getMediaType());
                // A single record time would give a file whose start equals its end, so no file,
                // segment or range is written for it.
                if (times.size() == 1) {
                    return;
                }
                long min = times.stream().mapToLong(Long::longValue).min().getAsLong();
                long max = times.stream().mapToLong(Long::longValue).max().getAsLong();

                final SegmentInfo segment = checkSegment(dataSource, fmd.getTrackId(), fmd.getCodecFormatString(),
                        fmd.getMediaType(), fmd.getMediaSource().orElse(MediaSourceEnum.PRIMARY), min);

                // The file row spans the smallest to the largest record time, not the first to the
                // last.
                FileInfo file = insertFile(segment, min, max, filename, fmd.getIndexedFrames(), fmd.getPFramesOnly());
                Range<DateTime> range = Range.closed(new DateTime(min), new DateTime(max));
                // Merges with earlier files of the same data source: [1000,2000] then [8000,9000]
                // gives [1000,9000].
                if (dataSourceRecoveryRange.containsKey(fmd.getDataSourceId())) {
                    range = range.span(dataSourceRecoveryRange.get(fmd.getDataSourceId()));
                }
                dataSourceRecoveryRange.put(fmd.getDataSourceId(), range);
                // Files with only indexed frames or only P-frames get a file row but no metafile
                // rows.
                if (fmd.getIndexedFrames() || fmd.getPFramesOnly()) return;

                // Determine metafile boundaries (namely, a gap of metaFileGap milliseconds)
                long startTime = 0L;
                // A lastTime of zero marks that no time has been seen yet; the first time starts
                // the first run.
                long lastTime = 0L;
                for (Long curTime : times) {
                    if (lastTime == 0L) {
                        lastTime = curTime;
                        startTime = curTime;
                        continue;
                    }
                    // With a gap of 5000 and times 1000, 2000, 8000, 9000: at 8000, 2000+5000 is
                    // at most 8000, so run 1000–2000 is inserted and a new run starts at 8000; the
                    // final call after the loop inserts 8000–9000.
                    if (lastTime + metaFileGap <= curTime) {
                        insertMetaFile(segment, file, startTime, lastTime);
                        startTime = curTime;
                    }
                    lastTime = curTime;
                }
                insertMetaFile(segment, file, startTime, lastTime);
            } catch (Exception ex) {
                LOG.error("Failed to recover file {}", filename, ex);
            }
        }
    }

    /**
     * Looks up the device in the cache, then by id in the store, and creates it only if both miss;
     * the result is cached under id either way.
     */
    private CameraDeviceInfo checkDevice(String id, String ip, String driver) throws DataStoreException {
        CameraDeviceInfo device = deviceCache.get(id);
        if (null != device) return device;

        // First check if it's in the database and add to the cache, if so
        device = datastore.getById(CameraDeviceInfo.class, id).orElse(null);
        if (null != device) {
            deviceCache.put(id, device);
            return device;
        }
        // Ip and UUID.fromString run before any insert, so a malformed driver string throws here
        // and the file is logged as failed in check.
        final Ip addr = new Ip(ip);
        CameraDeviceInfo deviceInfo = CameraDeviceInfo.builder()
                .id(id)
                .ip(addr)
                .driver(UUID.fromString(driver))
                .build();

        // Next, check by IP address; if another device has it, store this one without IP and marked deleted
        device = datastore.readOne(CameraDeviceInfo.class, DeviceInfo.Field.IP.isEqualTo(addr)).orElse(null);
        // Keeps the recovered device without an address and marked deleted when another device
        // already has this address.
        if (null != device) deviceInfo.setIp(null).setDeleted(true);
        CameraDeviceInfo stored = (CameraDeviceInfo) datastore.insert(deviceInfo);

        // Cache the stored device and return it
        deviceCache.put(id, stored);
        LOG.debug("deviceId : {}", stored.getDeviceId());
        return stored;
    }

    /**
     * Same cache, then store, then insert order as checkDevice; the object cached after an insert
     * is the built one, not the value insert returns.
     */
    private DataSourceInfo checkDataSource(CameraDeviceInfo device, String id, String mediaType) throws DataStoreException {
        DataSourceInfo datasource = dataSourceCache.get(id);
        if (null != datasource) return datasource;

        Optional<DataSourceInfo> dataSourceOpt = datastore.getById(DataSourceInfo.class, id);
        if (dataSourceOpt.isPresent()) {
            dataSourceCache.put(id, dataSourceOpt.get());
            return dataSourceOpt.get();
        }

        // Only the first character is checked: "video" gives VIDEO and any other type, such as
        // "audio", gives AUDIO; an empty string throws here.
        final DataSourceTypeEnum streamType = ((mediaType.charAt(0) == 'v') ? DataSourceTypeEnum.VIDEO : DataSourceTypeEnum.AUDIO);
        DataSourceInfo dataSource = DataSourceInfo.builder()
                .id(id)
                .parent(device)
                .streamType(streamType)
                .ptzEnabled(false)
                .build();
        datastore.insert(dataSource);
        dataSourceCache.put(id, dataSource);
        return dataSource;
    }

    /**
     * Reuses the segment with the same data source, track, format and media source if cached,
     * otherwise inserts one starting at this file's earliest time.
     */
    private SegmentInfo checkSegment(DataSourceInfo dataSource, Integer track, String codecFormatString,
            String mediaType, MediaSourceEnum mediaSource, Long time) throws DataStoreException {


        String segmentKey = String.format("%s-%d-%s-%s", dataSource.getId(), track, codecFormatString, mediaSource);
        SegmentInfo segment = segmentCache.getIfPresent(segmentKey);
        DateTime fileStartTime = new DateTime(time);
        if (segment != null) {
            // Moves the start back only; a later file never moves it forward, so the segment start
            // becomes the earliest file time seen.
            if (fileStartTime.isBefore(segment.getStartTime())) {
                segment.setStartTime(fileStartTime);
                datastore.update(SegmentInfo.class, segment.identity(), SegmentInfo.Field.START_TIME.set(fileStartTime));
            }
            LOG.info("cached segment time range of {} {}", segment.getStartTime(), segment.getEndTime());
            return segment;
        }
        segment = (SegmentInfo)datastore.insert(SegmentInfo.builder()
           .codecType(mediaType)
           .fmtp(codecFormatString)
           .dataSource(dataSource)
           .trackId(track)
           .startTime(fileStartTime)
           .mediaSource(mediaSource)
           .build());
        segmentCache.put(segmentKey, segment);
        return segment;
    }

    /**
     * Queries files of this segment that have an end time, sorted newest end first and limited to
     * one, and writes that end time to the segment.
     */
    private void updateSegment(SegmentInfo segmentToUpdate) {
        Query<FileInfo> q = Query.and(FileInfo.Field.SEGMENT.isEqualTo(segmentToUpdate),
           FileInfo.Field.END_TIME.exists())
           .orderDesc(FileInfo.Field.END_TIME)
           .limit(1);
        Optional<DateTime> newestFileEndTime = datastore.readAll(FileInfo.class, q).stream().findFirst()
          .flatMap(FileInfo::getEndTime);
        // Nothing is written when the segment has no such file; a false result from update is
        // logged, not thrown.
        if (newestFileEndTime.isPresent() && !datastore.update(SegmentInfo.class, segmentToUpdate.identity(), SegmentInfo.Field.END_TIME.set(newestFileEndTime.get()))) {
            LOG.error("Unable to update end time for segment {}", segmentToUpdate.getSegmentId());
        }
    }

    /**
     * Files are inserted closed and tied to the current volume and the local recorder.
     */
    private FileInfo insertFile(SegmentInfo segment, Long startTime, Long endTime, String filename, boolean indexedFrames, boolean pFramesOnly) throws DataStoreException {
        FileInfo file = FileInfo.builder()
                .startTime(new DateTime(startTime))
                .endTime(new DateTime(endTime))
                .fileName(filename)
                .indexedFramesOnly(indexedFrames)
                .pFramesOnly(pFramesOnly)
                .open(false)
                .segment(segment)
                .volume(volumeInfo)
                .recorder(recorder)
                .build();
        return (FileInfo) datastore.insert(file);
    }

    private void insertMetaFile(SegmentInfo segment, FileInfo file, Long startTime, Long endTime) throws DataStoreException {
        // A run with a single time has equal start and end and is logged instead of inserted.
        if (startTime < endTime) {
            datastore.insert(MetaFileInfo.builder()
                    .startTime(new DateTime(startTime))
                    .endTime(new DateTime(endTime))
                    .file(file)
                    .segment(segment)
                    .build());
        } else {
            LOG.warn("Cannot insert metafile entry with times {} and {}", startTime, endTime);
        }
    }

    private class CheckFiles extends SimpleFileVisitor<Path> {

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException {
            // On Linux the filter accepts every time, so this value then has no effect.
            final DateTime creation = new DateTime(attr.creationTime().toMillis());
            if (attr.isRegularFile() && filter.apply(creation)) {
                try {
                    // Only DataStoreException is caught here; check catches the others itself.
                    check(file.toString());
                } catch (DataStoreException e) {
                    LOG.warn("Failed to read from data store", e);
                }
            }
            // Always continues, so one file never ends the walk.
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException ex) {
            LOG.warn("Failed to visit {} for recovery", file, ex);
            // An unreadable entry is logged and skipped instead of aborting the walk.
            return FileVisitResult.CONTINUE;
        }
    }
}
