/*
 * Frees disk space on one volume group by picking closed, unbookmarked files from the data store
 * and either deleting them or moving them to an archive volume. runTask loops while needToCollect
 * holds. Each pass calls collect, which refills fileCache through loadCacheIfEmpty
 * (pruning-threshold files first, marked force-delete, otherwise the oldest files by end time),
 * splits a batch across collectionExecutor and then removes the records of deleted files in one
 * removeAll. Archiving goes through setUpNewRemoteFileToCopy, copyRemoteFile and remoteFileCopied,
 * then updates the record and deletes the local copy, falling back to deleteCollect when volumes
 * are too full. The volumes map is filled by refresh and read by most other methods, so refresh
 * must run before runTask or printDiagnosticInformation.
 */
package com.meldavik.vms.collection;

import com.google.common.base.Stopwatch;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.SubQueryOperation;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.PerformanceLogger;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.FileAccessUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.smb.RemoteIOException;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Garbage collection works by doing two operations
 * 1) Periodic deletion of data. Purged through cycles.
 * 2) Keeps disk usage under a safe maximum
 */
public class VolumeGroupGarbageCollector extends AbstractTask {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeGroupGarbageCollector.class);

    /**
     * Candidate files, taken from the front by collect; the pruning passes add first, so
     * force-delete files are taken before age-ordered ones.
     */
    private ArrayDeque<FileInfo> fileCache;
    private DataStore dataStore;
    private GcConfig config;
    /**
     * Set by forceCollectionCycle() and cleared by the next needToCollect, so it forces exactly
     * one extra loop check to pass.
     */
    private boolean forceCollectionCycle;
    /**
     * Keyed by the id of each volume's VolumeInfo and replaced as a whole by refresh; a file whose
     * volume id is not a key is treated as outside this group.
     */
    private Map<String, Volume> volumes;
    private VolumeGroupInfo volumeGroup;
    private VolumeManager volumeManager;
    /**
     * Only called for copies to a volume whose snapshot reports that it impacts streaming
     * bandwidth.
     */
    private Supplier<SharedBandwidthPool> sharedBandwidthPool;
    /**
     * Runs the per-partition workers of collect; collect blocks on a latch until every submitted
     * partition finishes.
     */
    private ExecutorService collectionExecutor;
    //skip the DB query for 5 minutes for a pruning threshold that recently found too few files
    private Set<Object> pruningThrottleCache = Collections.newSetFromMap(CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .<Object, Boolean>build().asMap());

    /**
     * Leaves volumes null, so refresh has to be called before anything that reads it.
     */
    public VolumeGroupGarbageCollector(VolumeGroupInfo volumeGroup, GcConfig config,
                                       DataStore dataStore, VolumeManager volumeManager,
                                       Supplier<SharedBandwidthPool> sharedBandwidthPool,
                                       ExecutorService collectionExecutor) {
        this.volumeGroup = volumeGroup;
        this.config = config;
        this.dataStore = dataStore;
        this.volumeManager = volumeManager;
        this.sharedBandwidthPool = sharedBandwidthPool;
        this.collectionExecutor = collectionExecutor;
        this.fileCache = new ArrayDeque<>(config.getFileCacheSize());
    }

    /**
     * Shares the object lock with collect, so a refresh waits for a running cycle to finish
     * instead of swapping the map under its workers. Collectors.toMap throws IllegalStateException
     * if two volumes report the same id.
     */
    synchronized void refresh(VolumeGroupInfo volumeGroup, Collection<Volume> volumes) {
        this.volumes = volumes.stream().collect(Collectors
                .toMap(v -> v.getSnapshot().getVolumeInfo().getId(), Function.identity()));
        this.volumeGroup = volumeGroup;
    }

    /**
     * A forced cycle wins outright, even with no available volumes. Otherwise at least one volume
     * must be available and every available one must need collection; for example, two available
     * volumes where only one needs collection give false.
     */
    private boolean needToCollect() {
        if (forceCollectionCycle) {
            forceCollectionCycle = false;
            LOG.debug("Forcing collection cycle for {}", volumeGroup.getName());
            return true;
        }
        if (volumes.values().stream().noneMatch(v -> v.getSnapshot().isAvailable())) {
            LOG.debug("No volumes available for {}", volumeGroup.getName());
            return false;
        }
        return volumes.values().stream()
                .filter(v -> v.getSnapshot().isAvailable())
                .allMatch(v -> v.getSnapshot().needsCollection());
    }

    /**
     * Works in two stages: pruning-threshold files first, and only if that adds nothing, the
     * oldest files of this group. collect clears the cache before calling this, so the first stage
     * runs on every cycle.
     */
    private void loadCacheIfEmpty() throws DataStoreException {
        if (fileCache.isEmpty()) {
            try (
                SteppedTimeLogger timer = new SteppedTimeLogger(LOG, 500, "Loading cache with files elegible for pruning");
                Resource readBlock = dataStore.beginReadOnlyBlock()
            ) {
                // Reads recorders with a positive threshold and every data source that has a
                // threshold; the data-source pass below drops those whose threshold is not above
                // zero.
                loadCacheForPruning(
                    dataStore.readAll(DataStorageInfo.class, DataStorageInfo.Field.PRUNING_THRESHOLD.greaterThan(0)),
                    dataStore.readAll(DataSourceInfo.class, DataSourceInfo.Field.PRUNING_THRESHOLD.exists()));
            }
        }
        // Reached only when no pruning-threshold files were found, so age-based collection never
        // mixes with force-delete files in one cycle.
        if (fileCache.isEmpty()) {
            LOG.debug("Filling cache of files for {}", volumeGroup.getName());
            try (SteppedTimeLogger fileTimer = new SteppedTimeLogger(LOG, 500,
                    "Querying for files to collect from group %s", volumeGroup.getName())) {

                // Limits the query to files on available volumes of this group, ordered by
                // END_TIME with the oldest first, and capped at the cache size.
                Collection<FileInfo> oldFiles = dataStore.readAll(FileInfo.class,
                    Query.and(FileInfo.Field.BOOKMARKS.isEmpty()
                        , FileInfo.Field.OPEN.isEqualTo(Boolean.FALSE)
                        , FileInfo.Field.VOLUME.isIn(volumes.values().stream()
                            .filter(v -> v.getSnapshot().isAvailable())
                            .map(v -> v.getSnapshot().getVolumeInfo())
                            .collect(Collectors.toSet()))) //only consider volumes in our volume group
                        .orderAsc(FileInfo.Field.END_TIME)
                        .limit(config.getFileCacheSize()));

                // An empty result is only logged; collect then finds an empty cache and reports
                // zero files.
                if (oldFiles.isEmpty()) {
                    LOG.warn("Failed to get files to delete for {} from volumes",
                            volumeGroup.getName());
                } else {
                    LOG.debug("Added {} files to cache for {}", oldFiles.size(), volumeGroup.getName());
                    fileCache.addAll(oldFiles);
                }
            }
        }
    }

    //If we have files which are over the pruning thresholds, put them in the cache
    private void loadCacheForPruning(List<DataStorageInfo> recorders, List<DataSourceInfo> dataSources) {
        // Taken once, so every threshold group uses the same reference time.
        DateTime now = DateTime.now();
        recorders.stream()
            .collect(Collectors.groupingBy(DataStorageInfo::getPruningThreshold))
            .entrySet().stream()
            .forEach(e -> {
                // The key pairs the class with the hours, so a recorder threshold and a
                // data-source threshold of the same length are throttled separately.
                Object key = Pair.of(DataStorageInfo.class, e.getKey());
                if (pruningThrottleCache.contains(key)) {
                    LOG.debug("Skipping check for files over recorder pruning threshold of {} because it recently found no eligible files",
                            AutoScale.duration(e.getKey(), TimeUnit.HOURS));
                    return;
                }
                // A threshold of 48 hours gives a cutoff two days before now; only files ending
                // before the cutoff match.
                DateTime retentionTime = now.minusHours(e.getKey());
                // Only P-frame-only files are matched here; I-frame files are left to the
                // age-based and archive paths.
                Query<FileInfo> q = Query.and(FileInfo.Field.BOOKMARKS.isEmpty()
                    , FileInfo.Field.RECORDER.isIn(e.getValue())
                    , FileInfo.Field.OPEN.isEqualTo(Boolean.FALSE)
                    , FileInfo.Field.END_TIME.lessThan(retentionTime)
                    , FileInfo.Field.P_FRAMES_ONLY.isEqualTo(true)) //i frames included in query later
                    .orderAsc(FileInfo.Field.END_TIME)
                    .limit(config.getFileCacheSize());
                //Limit results if there are datasources which have pruning thresholds which do not match recorders
                List<DataSourceInfo> dsWithDifferentThreshold = dataSources.stream().filter(ds -> ds.getPruningThreshold().get().intValue() != e.getKey().intValue()).collect(Collectors.toList());
                // The anti-join drops files whose segment belongs to a data source with a
                // different threshold, so those files follow their data source's own rule. A data
                // source with threshold 0 also differs from every recorder group, so its files are
                // matched neither here nor in the data-source pass.
                if (!dsWithDifferentThreshold.isEmpty()) {
                    q.addOperation(buildDataSourceSubquery(SubQueryOperation.SubQueryOp.ANTI_JOIN, dsWithDifferentThreshold));
                }
                Collection<FileInfo> filesOverPruningThreshold
                        = dataStore.readAll(FileInfo.class, q);
                LOG.info("Found {} files over recorder pruning threshold of {}",
                        filesOverPruningThreshold.size(),
                        AutoScale.duration(e.getKey(), TimeUnit.HOURS));
                // A short result means the backlog for this threshold is drained. With a cache
                // size of 1000, finding 200 files throttles the key for five minutes, while
                // finding 1000 leaves it unthrottled for the next cycle.
                if (filesOverPruningThreshold.size() < config.getFileCacheSize()) {
                    pruningThrottleCache.add(key);
                }
                // The force-delete flag makes collect delete these files even when an archive
                // volume exists.
                filesOverPruningThreshold.forEach(f -> f.setForceDelete(true));
                fileCache.addAll(filesOverPruningThreshold);
            });
        // Only thresholds above zero get a pass. The Optional is read with get(), which relies on
        // the exists() filter in the data-store query.
        dataSources.stream()
                .filter(ds -> ds.getPruningThreshold().get() > 0)
                .collect(Collectors.groupingBy(r -> r.getPruningThreshold().get()))
                .entrySet().stream()
                .forEach(e -> {
                    Object key = Pair.of(DataSourceInfo.class, e.getKey());
                    if (pruningThrottleCache.contains(key)) {
                        LOG.debug("Skipping check for files over DataSource pruning threshold of {} because it recently found no eligible files",
                                AutoScale.duration(e.getKey(), TimeUnit.HOURS));
                        return;
                    }
                    // The same cutoff rule as the recorder pass, reached through a semi-join on
                    // segments.
                    DateTime retentionTime = now.minusHours(e.getKey());
                    //join through segment as a subquery since there is no direct relationship
                    Collection<FileInfo> filesOverPruningThreshold = dataStore.readAll(FileInfo.class,
                        Query.and(FileInfo.Field.BOOKMARKS.isEmpty()
                            , buildDataSourceSubquery(SubQueryOperation.SubQueryOp.SEMI_JOIN, e.getValue())
                            , FileInfo.Field.OPEN.isEqualTo(Boolean.FALSE)
                            , FileInfo.Field.END_TIME.lessThan(retentionTime)
                            , FileInfo.Field.P_FRAMES_ONLY.isEqualTo(true))//i frames included in query later
                        .orderAsc(FileInfo.Field.END_TIME)
                        .limit(config.getFileCacheSize()));
                    // The throttling and force-delete handling below mirror the recorder pass.
                    LOG.info("Found {} files over DataSource pruning threshold of {}",
                            filesOverPruningThreshold.size(),
                            AutoScale.duration(e.getKey(), TimeUnit.HOURS));
                    if (filesOverPruningThreshold.size() < config.getFileCacheSize()) {
                        pruningThrottleCache.add(key);
                    }
                    filesOverPruningThreshold.forEach(f -> f.setForceDelete(true));
                    fileCache.addAll(filesOverPruningThreshold);
                });
    }

    /**
     * Links a file to SegmentInfo through its SEGMENT field and the segment's FILES field.
     * SEMI_JOIN keeps files whose segment has one of the given data sources, and ANTI_JOIN keeps
     * files whose segment has none of them.
     */
    static SubQueryOperation<FileInfo, SegmentInfo> buildDataSourceSubquery(SubQueryOperation.SubQueryOp op,
                                                                                     List<DataSourceInfo> dataSources) {
        return new SubQueryOperation<>(FileInfo.Field.SEGMENT, op, SegmentInfo.class, SegmentInfo.Field.FILES,
                SegmentInfo.Field.DATA_SOURCE.isIn(dataSources));
    }

    /**
     * @param archiveVolume (optional) If present, will try to copy files to the volume, else just delete
     * @return the number of files collected
     */
    private synchronized int collect(Optional<Volume> archiveVolume) throws DataStoreException {
        List<FileInfo> files = new ArrayList<>();
        List<Long> deletedFileIds = new ArrayList<>(config.getFilesToDeletePerCycle());
        // The cache is cleared and reloaded every cycle, so an entry that was bookmarked or whose
        // volume went away since the last cycle is not collected.
        fileCache.clear();
        loadCacheIfEmpty();
        // With 100 files per cycle and 30 cached, 30 are taken; with 500 cached, 100 are taken and
        // the rest are discarded by the next cycle's clear.
        int remaining = Math.min(config.getFilesToDeletePerCycle(), fileCache.size());
        for (int i = 0; i < remaining; i++) {
            files.add(fileCache.pop());
        }

        //we do copy and delete outside of any transaction, so the delete method expects a new transaction and two threads can't
        //try to process the same file
        try {
            if (files.size() > 0) {
                // Spreads files evenly over at most the configured thread count. With 10 files and
                // 4 threads, ceil(2.5)=3 gives partitions of 3, 3, 3 and 1; with 7 files and 8
                // threads, each file gets its own partition.
                int filesPerThread = 1;
                if (files.size() > config.getArchiverThreadCount()) {
                    filesPerThread = (int) Math.ceil((double) files.size() / config.getArchiverThreadCount());
                }
                List<List<FileInfo>> partitions = Lists.partition(new ArrayList<>(files), filesPerThread);
                // One count per partition, so await returns only after each worker's finally has
                // run.
                CountDownLatch latch = new CountDownLatch(partitions.size());
                // Serves as a collector: each worker that fails attaches its exception here, and
                // the exception is thrown only if something was attached.
                RuntimeException innerException = new RuntimeException("Archiving failed"); //we add a suppressed exception for each thread that fails
                Stopwatch sw = Stopwatch.createStarted();
                for (List<FileInfo> partition : partitions) {
                    // Each worker handles its files in order; an exception on one file skips the
                    // rest of that partition, but the other partitions keep going.
                    collectionExecutor.submit((RunnableWithCatch)() -> {
                        try {
                            for (FileInfo file : partition) {
                                Optional<Long> deletedFileId;
                                //Archive if we can and are not force deleting
                                if (archiveVolume.isPresent() && !file.isForceDelete().orElse(false)) {
                                    //we will delete the previous version of the file if successful
                                    deletedFileId = archiveCollect(file, archiveVolume.get());
                                } else {
                                    deletedFileId = deleteCollect(file);
                                }
                                // Several workers append to the same ArrayList, which is not
                                // thread-safe, so appends are serialized on the list itself.
                                synchronized (deletedFileIds) {
                                    deletedFileId.ifPresent(deletedFileIds::add);
                                }
                            }
                        } catch (Exception ex) {
                            LOG.error("Archiving exception", ex);
                            innerException.addSuppressed(ex);
                        } finally {
                            latch.countDown();
                        }
                    });
                }
                // If interrupted, the catch below skips removeAll, so records for files already
                // deleted are left in the database.
                latch.await();
                long t1 = sw.elapsed(TimeUnit.MILLISECONDS);
                LOG.info("It took {}ms to delete files", t1);
                // Only ids returned by deleteCollect or archiveCollect are removed; archived files
                // return empty because their records were updated, not dropped. This runs before
                // any worker failure is rethrown, so records of successful deletes are removed
                // either way.
                dataStore.removeAll(FileInfo.class, FileInfo.Field.FILE_ID.isIn(deletedFileIds));
                long t2 = sw.elapsed(TimeUnit.MILLISECONDS);
                LOG.info("It took {}ms to update database", t2 - t1);
                sw.stop();
                if (innerException.getSuppressed().length > 0) {
                    throw innerException;
                }
            }
        } catch (InterruptedException e) {
            LOG.warn("Caught exception:", e);
        }

        // The count is of files taken from the cache, not of files actually deleted or archived.
        LOG.info("Collected {}/{} files from volume group [{}]",
            files.size(), config.getFilesToDeletePerCycle(), volumeGroup.getName());
        if (files.size() == 0) {
            LOG.warn("No files eligible for collection in this collection cycle");
        }
        // runTask sleeps when this is zero, so a cycle whose files all failed still counts as
        // progress.
        return files.size();
    }

    /**
     * A failure to delete the file is logged and swallowed, and the id is still returned, so the
     * record is removed even if the bytes remain on disk.
     */
    private Optional<Long> deleteCollect(FileInfo fileInfo) throws DataStoreException {
        LOG.debug("Deleting file info {}", fileInfo.getFileName());
        String fileName = fileInfo.getFileName();
        VolumeInfo volume = fileInfo.getVolume();
        try (LocalOrRemoteFile file = FileAccessUtil.getFile(fileName, FileAccessHelper.volumeInfoToFileAccessParameters(volume));) {
            file.deleteFile();
        } catch (Exception e) {
            LOG.warn("Failed to delete file: {}", fileName, e);
        }
        LOG.debug("Deleted file: {}", fileName);
        // Files found by the pruning queries can sit on volumes outside this group, hence the null
        // check before invalidating.
        Volume vol = volumes.get(volume.getId());
        if (vol != null) {
            vol.invalidate();
        }
        return fileInfo.getFileId();
    }

    /**
     * Copies the file to the archive volume, updates its record and deletes the local copy
     */
    private Optional<Long> archiveCollect(FileInfo fileInfo, Volume archiveVolume) throws DataStoreException {

        LOG.debug("VOLUME-GC : Attempting to archive FileInfo [{}]", fileInfo.getFileName());
        String fileName = fileInfo.getFileName();
        VolumeSnapshot volumeSnapshot = archiveVolume.getSnapshot();
        VolumeInfo archiveVolumeInfo = volumeSnapshot.getVolumeInfo();

        VolumeInfo existingVolumeInfo = fileInfo.getVolume();
        Volume sourceVolume = volumes.get(existingVolumeInfo.getId());

        // A file on a volume outside this group is left untouched, both on disk and in the
        // database.
        if (!localSourceVolumeInVolumeGroup(existingVolumeInfo, archiveVolumeInfo, fileName)) {
            // The existing volume is not managed by this garbage collector, so do not delete it.
            return Optional.empty();
        }
        VolumeSnapshot sourceVolumeSnapshot = sourceVolume.getSnapshot();

        // If the archive volume or the source volume is too full, we won't be able to archive
        // fast enough, so just delete the file in order to free up space.
        if (isArchivingTooSlowToArchiveThisFile(fileInfo, sourceVolume, archiveVolume)) {
            LOG.warn("VOLUME-GC : Archiving is too slow -- deleting {} file from {}",
                     fileInfo.isPFramesOnly() ? "P-frames" : "I-Frames",
                     sourceVolumeSnapshot.getRootPath());
            return deleteCollect(fileInfo);
        }

        // Relativize the file path against the local volume path and resolve it against the archive volume path
        Path fileRelativePath = Paths.get(existingVolumeInfo.getPath()).relativize(Paths.get(fileInfo.getFileName()));
        Path newPath = Paths.get(archiveVolumeInfo.getPath()).resolve(fileRelativePath);

        try (
            LocalOrRemoteFile oldFile = FileAccessHelper.getFile(Paths.get(fileName), existingVolumeInfo);
            LocalOrRemoteFile newDirectory = FileAccessHelper.getFile(newPath.getParent(), archiveVolumeInfo);
        ) {
            Optional<Long> deletedFileId;
            // A record whose file is already gone is removed without any copy.
            if (oldFile.isFile()) {
                //check to see directory exists, possible it may not exist if no files previously copied
                if (!newDirectory.exists()) {
                    newDirectory.mkdirs();
                }

                // If the file is already on the archive, the remote copy is deleted first,
                // then the local file is copied over to the remote
                String remoteFileFullPath;
                // The handle is closed before remoteFileCopied opens a fresh one to check the
                // result.
                try (LocalOrRemoteFile newFile = setUpNewRemoteFileToCopy(newPath, archiveVolumeInfo)) {
                    remoteFileFullPath = newFile.getPath();
                    copyRemoteFile(volumeSnapshot, newFile, oldFile);
                }

                // Then, we have two paths:
                if (!remoteFileCopied(newPath, archiveVolumeInfo)) {
                    // If the remote file wasn't copied, leave the local file and database alone, and
                    // the next collection cycle will try to make the copy again and/or delete the file
                    LOG.error("VOLUME-GC : Skipping update of FileInfo [{}] DB record with new Volume [{}] and File Path [{}]",
                                 fileInfo.getFileId(), archiveVolumeInfo.getVolumeId().orElse(null), remoteFileFullPath);
                    LOG.error("VOLUME-GC : Skipping delete Old Local File [{}]", oldFile.getPath());
                    return Optional.empty();
                } else {
                    // If the remote file was copied, update the DB and delete the local file
                    updateDbFileInfoWithArchiveData(fileInfo, archiveVolumeInfo, newPath);
                    LOG.debug("VOLUME-GC : Deleting Old Local File [{}]", oldFile.getPath());
                    oldFile.deleteFile();
                    deletedFileId = Optional.empty();
                }
                LOG.debug("VOLUME-GC : Completed Copy Transfer to Archived File: [{}]", remoteFileFullPath);
            } else {
                LOG.warn("VOLUME-GC : File [{}] does not exist, removing from DB", fileName);
                deletedFileId = fileInfo.getFileId();
            }
            // Called only when the try block completes; the early returns above skip it.
            sourceVolume.invalidate();
            return deletedFileId;
        } catch (Exception e) {
            LOG.warn("VOLUME-GC : Failed to archive file: {}", fileName, e);
            // There was a problem with the transfer, so check to see what the fullness state was of the source volume's drive
            switch (sourceVolumeSnapshot.getFullnessState()) {
                case CRITICAL_FULL:
                case ERROR_FULL:
                case WARN_FULL:
                    LOG.warn("Deleting file {} because the volume is too full", fileName);
                    return deleteCollect(fileInfo);
            }
            LOG.warn("Will retry transfer of file on the next iteration: {}", fileName);
            return Optional.empty();
        }
    }

    /**
     * Returns true when the file should be deleted instead of archived. Archive ERROR_FULL always
     * deletes; source CRITICAL_FULL or ERROR_FULL deletes; source WARN_FULL deletes only
     * P-frame-only files. For example, archive WARN_FULL with source WARN_FULL and an I-frame file
     * gives false, so the file is archived.
     */
    private boolean isArchivingTooSlowToArchiveThisFile(FileInfo recentFileInfo, Volume volume, Volume archiveVolume) {

        VolumeSnapshot archiveState = archiveVolume.getSnapshot();
        VolumeSnapshot sourceVolumeState = volume.getSnapshot();

        VolumeSnapshot.FullnessState archiveFullnessState = archiveState.getFullnessState();

        LOG.debug("Fullness of archive volume {} default volume {}", archiveFullnessState, sourceVolumeState.getFullnessState());

        if(archiveFullnessState == VolumeSnapshot.FullnessState.ERROR_FULL) {
            return true;
        }

        // Check the source volume's fullness state
        switch (sourceVolumeState.getFullnessState()) {
            case CRITICAL_FULL:
            case ERROR_FULL:
                // If the local volume is too full, then delete
                return true;
            case WARN_FULL:
                // If the local volume is getting full, P-frame only files are deleted rather than archived
                return  recentFileInfo.isPFramesOnly();
        }
        // We are good to archive!
        return false;
    }

    /**
     * Keeps collecting until needToCollect fails, re-reading the archive volume on each pass. An
     * archive group, or a group with no archive volume, runs in delete mode.
     */
    public void runTask() throws DataStoreException {
        while (needToCollect()) {
            int fileCount = 0;
            try (Resource log = PerformanceLogger.log("Garbage Collection on volume group: " + volumeGroup.getName(),
                    LOG::info, 100)) {
                Optional<Volume> archiveVolume = volumeManager.getArchiveVolume();
                //don't archive if we are archive, or if we don't have an archive
                if (!volumeGroup.isArchive() && archiveVolume.isPresent()) {
                    fileCount = collect(archiveVolume);
                } else {
                    //delete mode
                    fileCount = collect(Optional.empty());
                }
            }
            // Avoids a busy loop when nothing is eligible but volumes still report that they need
            // collection.
            if (fileCount == 0) {
                SleepUtil.sleepForSeconds(5);
            }
        }
    }

    /**
     * Adds one row per available volume; unavailable volumes go to standard output instead of the
     * table. The cache column shows what the last cycle left after taking its batch.
     */
    public void printDiagnosticInformation(OutputTable table) {
        for (Volume volume : volumes.values()) {
            VolumeSnapshot volumeState = volume.getSnapshot();
            if (volumeState.isAvailable()) {
                table.addRow(volumeGroup.getName(), volumeState.getRootPath(),
                        AutoScale.duration(volumeState.getRetentionPeriod()),
                        AutoScale.bytes(volumeState.getTotalUsableSpace()),
                        AutoScale.bytes(volumeState.getFreeUsableSpace()),
                        String.format("%.3f", volumeState.getFreeUsableSpacePercent()),
                        volumeState.needsCollection(),
                        String.format("%d/%d", fileCache.size(), config.getFileCacheSize()),
                        volumeGroup.isArchive());
            } else {
                System.out.printf("Volume %s is not available%n", volumeState.getRootPath());
            }
        }
    }

    /**
     * The flag is read by the runTask loop, so this only takes effect while runTask is running or
     * on its next call.
     */
    public void forceCollectionCycle() {
        LOG.info("Forcing a garbage collection cycle");
        this.forceCollectionCycle = true;
    }

    /**
     * A RemoteIOException counts as not copied; other exceptions propagate to archiveCollect's
     * catch, which applies the fullness rules.
     */
    private boolean remoteFileCopied(Path remoteFileFullPath, VolumeInfo archiveVolumeInfo) {
        boolean copied = false;

        try (LocalOrRemoteFile newRemoteFile = FileAccessHelper.getFile(remoteFileFullPath, archiveVolumeInfo)) {
            if (!newRemoteFile.exists()) {
                LOG.error("VOLUME-GC : COPY FAILED for Remote File [{}]", remoteFileFullPath);
            } else {
                LOG.debug("VOLUME-GC : COPY SUCCEEDED for Remote File [{}]", remoteFileFullPath);
                copied = true;
            }
        } catch (RemoteIOException ex) {
            LOG.error("VOLUME-GC : COPY FAILED for Remote File [{}]", remoteFileFullPath, ex);
            copied = false;
        }

        return copied;
    }

    /**
     * The throttle decision uses the snapshot passed in, which archiveCollect takes from the
     * archive volume. Both streams are closed by the try-with-resources, and the throttled wrapper
     * is closed first. The byte count only goes to the debug log; IOUtils.copy returns -1 for
     * copies over Integer.MAX_VALUE bytes.
     */
    private void copyRemoteFile(VolumeSnapshot volumeSnapshot,
                                LocalOrRemoteFile newFile,
                                LocalOrRemoteFile oldFile) throws IOException {
        String remoteFileFullPath = newFile.getPath();
        String localFileFullPath = oldFile.getPath();
        try (OutputStream fos = newFile.getOutputStream(false);
             InputStream fis = oldFile.getInputStream(false)) {
            if (volumeSnapshot.impactsStreamingBandwidth()) {
                try (OutputStream tos = sharedBandwidthPool.get().getReservedThrottledOutputStream(fos, 1024)) {
                    LOG.debug("VOLUME-GC : Copy Shared Bandwidth - Copying Local File [{}] to Remote File [{}]",
                                 localFileFullPath,
                                 remoteFileFullPath);
                    int numBytes = IOUtils.copy(fis, tos);
                    LOG.debug("VOLUME-GC : Copy Shared Bandwidth - Number of Bytes Copied [{}] to Remote File [{}]",
                                 numBytes,
                                 remoteFileFullPath);
                }
            }
            else {
                LOG.debug("VOLUME-GC : Copying Local File [{}] to Remote File [{}]",
                             localFileFullPath,
                             remoteFileFullPath);
                int numBytes = IOUtils.copy(fis, fos);
                LOG.debug("VOLUME-GC : Number of Bytes Copied [{}] to Remote File [{}]", numBytes, remoteFileFullPath);
            }
        }
    }

    /**
     * An existing archive copy is deleted and its handle closed, and a new handle is opened for
     * the same path. The caller owns the returned handle and must close it.
     */
    private LocalOrRemoteFile setUpNewRemoteFileToCopy(Path newPath, VolumeInfo archiveVolumeInfo)
            throws RemoteIOException, IOException {

        LocalOrRemoteFile newFile = FileAccessHelper.getFile(newPath, archiveVolumeInfo);
        String remoteFileFullPath = newFile.getPath();
        if (newFile.exists()) {
            LOG.debug("VOLUME-GC : EXISTS : Remote File [{}] is already on Archive Volume [{}]",
                         remoteFileFullPath,
                         archiveVolumeInfo.getPath());
            LOG.debug("VOLUME-GC : Deleting Remote File [{}]", remoteFileFullPath);
            newFile.deleteFile();
            newFile.close();
            // we're gonna need to get a new reference to the file
            newFile = FileAccessHelper.getFile(newPath, archiveVolumeInfo);
        } else {
            LOG.debug("VOLUME-GC : DOES NOT EXIST : Remote File [{}] not on Archive Volume [{}]",
                         remoteFileFullPath,
                         archiveVolumeInfo.getPath());
            LOG.debug("VOLUME-GC : Copying NEW Remote File [{}]", remoteFileFullPath);
        }
        return newFile;
    }

    /**
     * Writes the archive volume and the new path onto the existing record, keeping its id, so
     * removeAll in collect leaves it in place.
     */
    private void updateDbFileInfoWithArchiveData(FileInfo fileInfo, VolumeInfo archiveVolumeInfo, Path newPath) {
        LOG.debug("VOLUME-GC : Updating FileInfo [{}] DB record with new Volume [{}] and File Path [{}]",
                     fileInfo.getFileId(), archiveVolumeInfo.getVolumeId().orElse(null), newPath.toString());
        dataStore.update(FileInfo.class, fileInfo.identity(),
                                      FileInfo.Field.VOLUME.set(archiveVolumeInfo),
                                      FileInfo.Field.FILENAME.set(newPath.toString()));
    }

    /**
     * True when the file's volume id is a key of volumes. The archive volume and file name are
     * used only for the log lines.
     */
    private boolean localSourceVolumeInVolumeGroup(VolumeInfo existingVolumeInfo, VolumeInfo archiveVolumeInfo, String localFileName) {
        Volume sourceVolume = volumes.get(existingVolumeInfo.getId());
        if (sourceVolume == null) {
            String sourceVolumeGroupName = "Unknown Volume Group";
            VolumeGroupInfo volumeGroupInfo = existingVolumeInfo.getVolumeGroup().orElse(null);
            if (volumeGroupInfo != null) {
                sourceVolumeGroupName = volumeGroupInfo.getName();
            }
            LOG.debug("VOLUME-GC : Existing Local Volume [{}] is no longer in Volume Group [{}].",
                    existingVolumeInfo.getPath(),
                    sourceVolumeGroupName);
            LOG.debug("VOLUME-GC : Skipping attempt to copy Local File [{}] to Archive Volume [{}]",
                         localFileName,
                         archiveVolumeInfo.getPath());
            return false;
        }
        return true;
    }
}
