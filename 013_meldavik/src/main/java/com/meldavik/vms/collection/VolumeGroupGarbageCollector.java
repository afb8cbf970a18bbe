/*
 * Frees space in a volume group by repeatedly running collection cycles while every available
 * volume reports needing collection, or once when a cycle is forced. runTask checks needToCollect,
 * picks archiving or deletion, and calls collect. collect takes the oldest closed, unbookmarked
 * files from a cache refilled from the data store. It splits them across the shared executor and
 * waits for all workers, then removes the records of deleted files in one call. refresh must
 * supply the volume map before runTask, diagnostics or collection run. refresh and collect both
 * lock the instance, so the map cannot be swapped mid-cycle.
 */
package com.meldavik.vms.collection;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.recorder.api.VolumeSnapshot.FullnessState;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.PerformanceLogger;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.meldavik.vms.framestore.common.FileAccessUtil.getFile;
import static com.meldavik.vms.util.expressions.Query.and;
import static java.lang.String.format;

/**
 * Task to handle garbage collection cycles for volume groups
 */
public class VolumeGroupGarbageCollector extends AbstractTask {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeGroupGarbageCollector.class);
    /**
     * Queue of candidate files ordered by ascending end time; filled by loadCacheIfEmpty and
     * drained from the head by collect, so it persists between cycles.
     */
    private ArrayDeque<FileInfo> fileCache;
    private DataStore dataStore;
    private GcConfig config;
    /**
     * Set by forceCollectionCycle and cleared by the next needToCollect call, so one request
     * forces at most one loop entry.
     */
    private boolean forceCollectionCycle;
    /**
     * Keyed by VolumeInfo id and replaced wholesale by refresh; worker threads look up source
     * volumes here to invalidate or check their snapshots.
     */
    private Map<String, Volume> volumes;
    private VolumeGroupInfo volumeGroup;
    private VolumeManager volumeManager;
    /**
     * Only resolved when copying to an archive volume whose snapshot impacts streaming bandwidth.
     */
    private Supplier<SharedBandwidthPool> sharedBandwidthPool;
    /**
     * Shared executor; collect blocks on a latch until every partition it submits here has
     * finished.
     */
    private ExecutorService collectionExecutor;

    public VolumeGroupGarbageCollector(final VolumeGroupInfo volumeGroup,
                                       final GcConfig config,
                                       final DataStore dataStore,
                                       final VolumeManager volumeManager,
                                       final Supplier<SharedBandwidthPool> sharedBandwidthPool,
                                       final ExecutorService collectionExecutor) {
        this.volumeGroup = volumeGroup;
        this.config = config;
        this.dataStore = dataStore;
        this.volumeManager = volumeManager;
        this.sharedBandwidthPool = sharedBandwidthPool;
        this.collectionExecutor = collectionExecutor;
        // The size is only an initial capacity; the deque grows if the store returns more.
        fileCache = new ArrayDeque<>(config.getFileCacheSize());
    }

    /**
     * Collectors.toMap throws IllegalStateException if two volumes share an id; the group info is
     * replaced only after the map is built successfully.
     */
    synchronized void refresh(final VolumeGroupInfo volumeGroup,
                              Collection<Volume> volumes) {
        this.volumes = volumes.stream()
            .collect(Collectors.toMap(v -> v.getSnapshot().getVolumeInfo().getId(), Function.identity()));
        this.volumeGroup = volumeGroup;
    }

    private boolean needToCollect() {

        if (forceCollectionCycle) {
            forceCollectionCycle = false;

            LOG.debug("Forcing collection cycle for {}", volumeGroup.getName());

            return true;
        }

        // Guards the check below, because allMatch on an empty stream returns true and would start
        // collection with no available volume; an empty map also lands here.
        if (volumes.values().stream().noneMatch(v -> v.getSnapshot().isAvailable())) {
            LOG.debug("No volumes available for {}", volumeGroup.getName());
            return false;
        }

        // Collection starts only when every available volume needs it; one available volume that
        // does not need it blocks the cycle for the whole group.
        return volumes.values().stream()
            .filter(v -> v.getSnapshot().isAvailable())
            .allMatch(v -> v.getSnapshot().needsCollection());
    }

    /**
     * Queries only when the cache is empty. excludeIds holds files already taken this cycle, whose
     * records still exist until the cycle's removal step, so they are not loaded twice.
     */
    private void loadCacheIfEmpty(Collection<Long> excludeIds) throws DataStoreException {
        if (fileCache.isEmpty()) {
            LOG.debug("Filling cache of files for {}", volumeGroup.getName());

            try (SteppedTimeLogger timer = new SteppedTimeLogger(LOG, 500, "Querying for files to collect from group %s", volumeGroup.getName())) {
                // add to file cache
                Collection<FileInfo> oldFiles = dataStore.readAll(FileInfo.class,
                    and(FileInfo.Field.BOOKMARKS.isEmpty(),
                        FileInfo.Field.OPEN.isEqualTo(false),
                        FileInfo.Field.VOLUME.isIn(volumes.values().stream()
                            .filter(v -> v.getSnapshot().isAvailable())
                            .map(v -> v.getSnapshot().getVolumeInfo())
                            .collect(Collectors.toSet())),
                        FileInfo.Field.FILE_ID.isNotIn(excludeIds))
                        .orderAsc(FileInfo.Field.END_TIME)
                        .limit(config.getFileCacheSize()));

                // An empty result leaves the cache empty; collect then works with whatever it
                // already took.
                if (oldFiles.isEmpty()) {
                    LOG.warn("Failed to get files to delete for {} from volumes", volumeGroup.getName());
                } else {
                    LOG.debug("Added {} files to cache for {}", oldFiles.size(), volumeGroup.getName());
                    fileCache.addAll(oldFiles);
                }
            }
        }
    }

    /**
     * Runs one collection cycle, deleting or archiving up to the configured number of files per cycle.
     * @return the number of files taken for collection
     */
    private synchronized int collect(Optional<Volume> archiveVolume) throws DataStoreException {
        List<FileInfo> files = new ArrayList<>();
        List<Long> deletedFileIds = new ArrayList<>(config.getFilesToDeletePerCycle());

        // When the cache holds at most one cycle's worth, everything is taken and the cache
        // refilled. Example: 100 per cycle and 30 cached gives 30 files, a refill, then up to 70
        // more popped below.
        if (fileCache.size() <= config.getFilesToDeletePerCycle()) {
            files.addAll(fileCache);
            fileCache.clear();
            Set<Long> fileIds = files.stream()
                .map(f -> f.getFileId().orElse(1L)).collect(Collectors.toSet());
            loadCacheIfEmpty(fileIds);
        }

        // Example: 250 cached and 100 per cycle skips the refill, leaving files empty, so
        // remaining is min(100, 250) = 100 oldest entries.
        final int remaining = Math.min(config.getFilesToDeletePerCycle() - files.size(), fileCache.size());
        for (int i = 0; i < remaining; i++) {
            files.add(fileCache.pop());
        }

        try {
            if (files.size() > 0) {
                final int filesPerThread;
                if (files.size() > config.getArchiverThreadCount()) {
                    // Rounds up so the partition count never exceeds the thread count: 10 files
                    // over 4 threads gives 3 per partition, so partitions of 3, 3, 3 and 1.
                    filesPerThread = (int) Math.ceil((double) files.size() / (double) config.getArchiverThreadCount());
                } else {
                    filesPerThread = 1;
                }
                List<List<FileInfo>> partitions = Lists.partition(new ArrayList<>(files), filesPerThread);
                // Each task counts down in its finally block, so await returns even when a task
                // throws.
                CountDownLatch latch = new CountDownLatch(partitions.size());
                // Worker failures are attached as suppressed exceptions; a failure stops the rest
                // of that partition but not the other partitions.
                RuntimeException innerException = new RuntimeException("Archiving failed");
                Stopwatch sw = Stopwatch.createStarted();

                partitions.forEach(partition -> collectionExecutor.submit((RunnableWithCatch) () -> {
                    try {
                        for (FileInfo file : partition) {
                            final Optional<Long> deletedFileId;
                            if (archiveVolume.isPresent()) {
                                deletedFileId = archiveCollect(file, archiveVolume.get());
                            } else {
                                deletedFileId = deleteCollect(file);
                            }
                            // deletedFileIds is a plain ArrayList written by several worker
                            // threads, hence the lock.
                            synchronized (deletedFileIds) {
                                deletedFileId.ifPresent(deletedFileIds::add);
                            }
                        }
                    } catch (Exception e) {
                        LOG.error("Archiving exception", e);
                        innerException.addSuppressed(e);
                    } finally {
                        latch.countDown();
                    }
                }));

                latch.await();

                long t1 = sw.elapsed(TimeUnit.MILLISECONDS);
                LOG.info("It took {}ms to delete files", t1);

                // Only ids returned as deleted are removed; archived files return empty because
                // their records were updated in place instead.
                dataStore.removeAll(FileInfo.class, FileInfo.Field.FILE_ID.isIn(deletedFileIds));

                long t2 = sw.elapsed(TimeUnit.MILLISECONDS);

                LOG.info("It took {}ms to update database", t2 - t1);
                sw.stop();

                // Thrown after the database step so records of files already deleted are removed
                // even when some workers failed.
                if (innerException.getSuppressed().length > 0) throw innerException;
            }
        } catch (InterruptedException e) {
            LOG.warn("Caught exception:", e);
        }

        LOG.info("Collected {}/{} files from volume group [{}]", files.size(), config.getFilesToDeletePerCycle(), volumeGroup.getName());
        if (files.size() == 0) {
            LOG.warn("No files eligible for collection in this collection cycle");
        }
        // Counts files taken from the cache, not files successfully collected; runTask only uses
        // this to stop on zero.
        return files.size();
    }

    /**
     * A failure to delete the physical file is only logged, so the file id is still returned and
     * its record removed. Missing credentials are passed as empty strings, and the stored password
     * is decrypted first.
     */
    private Optional<Long> deleteCollect(FileInfo fileInfo) throws DataStoreException {
        LOG.debug("Deleting file info {}", fileInfo.getFileName());

        String fileName = fileInfo.getFileName();
        VolumeInfo volume = fileInfo.getVolume();

        try (LocalOrRemoteFile file = new LocalOrRemoteFile(fileName,
            volume.getDomain().orElse(""),
            volume.getUsername().orElse(""),
            volume.getPassword().map(CryptoUtil::decryptString).orElse(""))) {
            file.deleteFile();
        } catch (Exception e) {
            LOG.warn("Failed to delete file: {}", fileName, e);
        }
        LOG.debug("Deleted file: {}", fileName);

        // Invalidate that volume's snapshot, so that it can update itself sooner rather than later
        Volume vol = volumes.get(volume.getId());
        if (vol != null) vol.invalidate();

        return fileInfo.getFileId();
    }

    /**
     * Returns empty when the file was moved and its record repointed, or the file id when the
     * record should be removed. Falls back to deleteCollect when archiving is judged too slow or
     * any step throws.
     */
    private Optional<Long> archiveCollect(FileInfo fileInfo, Volume archiveVolume) throws DataStoreException {
        LOG.debug("Archiving file info {}", fileInfo.getFileName());

        String fileName = fileInfo.getFileName();

        VolumeSnapshot volumeSnapshot = archiveVolume.getSnapshot();
        VolumeInfo archiveVolumeInfo = volumeSnapshot.getVolumeInfo();
        VolumeInfo existingVolumeInfo = fileInfo.getVolume();

        Volume volume = volumes.get(existingVolumeInfo.getId());
        // A file whose volume is not in the current map is left alone and keeps its record.
        if (volume == null) return Optional.empty();
        VolumeSnapshot sourceVolumeSnapshot = volume.getSnapshot();

        if (isArchivingTooSlowToArchiveThisFile(fileInfo, volume, archiveVolume)) {
            LOG.warn("Archiving is too slow -- deleting {} file from {}", fileInfo.isPFramesOnly() ? "P-frames" : "I-Frames", sourceVolumeSnapshot.getRootPath());
            return deleteCollect(fileInfo);
        }

        // Example: source volume path /data/v1 and file /data/v1/cam3/a.dat give cam3/a.dat, which
        // resolves under the archive volume's path.
        Path fileRelativePath = Paths.get(existingVolumeInfo.getPath()).relativize(Paths.get(fileInfo.getFileName()));
        Path newPath = Paths.get(archiveVolumeInfo.getPath()).resolve(fileRelativePath);

        try (
            LocalOrRemoteFile oldFile = getFile(Paths.get(fileName), existingVolumeInfo);
            LocalOrRemoteFile newDirectory = getFile(newPath.getParent(), archiveVolumeInfo)
        ) {
            final Optional<Long> deletedFileId;
            // A missing source file returns its id so the stale record is removed.
            if (oldFile.isFile()) {
                if (!newDirectory.exists()) {
                    newDirectory.mkdirs();
                }

                try (
                    LocalOrRemoteFile newFile = getFile(newPath, archiveVolumeInfo);
                    OutputStream fos = newFile.getOutputStream(false);
                    InputStream fis = oldFile.getInputStream(false)
                ) {
                    // Throttling draws on the shared bandwidth pool only for archive volumes that
                    // compete with streaming.
                    if (volumeSnapshot.impactsStreamingBandwidth()) {
                        try (OutputStream tos = sharedBandwidthPool.get().getReservedThrottledOutputStream(fos)) {
                            IOUtils.copy(fis, tos);
                        }
                    } else {
                        IOUtils.copy(fis, fos);
                    }
                }

                // The source is deleted only after the copy streams close without error; then the
                // record is pointed at the archive volume and new path.
                oldFile.deleteFile();
                dataStore.update(FileInfo.class, fileInfo.identity(), FileInfo.Field.VOLUME.set(archiveVolumeInfo),
                    FileInfo.Field.FILENAME.set(newPath.toString()));
                LOG.debug("Archived to file: {}", newPath);
                deletedFileId = Optional.empty();
            } else {
                LOG.warn("File {} does not exist, removing from Db", fileName);
                deletedFileId = fileInfo.getFileId();
            }

            // Invalidate that volume's snapshot, so that it can update itself sooner rather than later
            volume.invalidate();
            return deletedFileId;
        } catch (Exception e) {
            LOG.warn("Failed to archive file: {}", fileName, e);
            return deleteCollect(fileInfo);
        }
    }

    /**
     * Heuristic to determine if archiving is too slow for this file
     * @return true if archive is in bad state, false otherwise
     */
    private boolean isArchivingTooSlowToArchiveThisFile(FileInfo recentFileInfo, Volume volume, Volume archiveVolume) {
        VolumeSnapshot archiveState = archiveVolume.getSnapshot();
        VolumeSnapshot sourceVolumeState = volume.getSnapshot();

        FullnessState archiveFullnessState = archiveState.getFullnessState();
        LOG.debug("Fullness of archive volume {} default volume {}", archiveFullnessState, sourceVolumeState.getFullnessState());

        if (archiveFullnessState == FullnessState.ERROR_FULL) {
            return true;
        }

        switch (sourceVolumeState.getFullnessState()) {
            case WARN_FULL:
                return recentFileInfo.isPFramesOnly();
            case ERROR_FULL:
                return true;
            default:
                return false;
        }
    }

    public void runTask() throws DataStoreException {
        // Loops as long as the volumes still report needing collection. Deleting files invalidates
        // the snapshots so the condition can change between cycles. A cycle that collects nothing
        // ends the loop, so full volumes with no eligible files do not keep it running.
        while (this.needToCollect()) {
            try (Resource log = PerformanceLogger.log("Garbage Collection on volume group: " + volumeGroup.getName(), LOG::info, 100)) {
                Optional<Volume> archiveVolume = volumeManager.getArchiveVolume();
                final int collected;
                // An archive group always deletes, so files are never archived into the archive
                // itself; other groups archive only when the manager reports an archive volume.
                if (!volumeGroup.isArchive() && archiveVolume.isPresent()) {
                    collected = collect(archiveVolume);
                } else {
                    collected = collect(Optional.empty());
                }
                if (collected == 0) {
                    break;
                }
            }
        }
    }

    /**
     * One row per available volume, with cache fill shown as current/capacity; unavailable volumes
     * are printed to standard output instead of added to the table.
     */
    public void printDiagnosticInformation(OutputTable table) {
        for (Volume volume : volumes.values()) {
            VolumeSnapshot volumeState = volume.getSnapshot();
            if (volumeState.isAvailable()) {
                table.addRow(volumeGroup.getName(),
                    volumeState.getRootPath(),
                    AutoScale.duration(volumeState.getRetentionPeriod()),
                    AutoScale.bytes(volumeState.getTotalUsableSpace()),
                    AutoScale.bytes(volumeState.getFreeUsableSpace()),
                    format("%.3f", volumeState.getFreeUsableSpacePercent()),
                    volumeState.needsCollection(),
                    format("%d/%d", fileCache.size(), config.getFileCacheSize()),
                    volumeGroup.isArchive());
            } else {
                System.out.printf("Volume %s is not available%n", volumeState.getRootPath());
            }
        }
    }

    /**
     * The next needToCollect returns true regardless of volume state, so one cycle runs even if no
     * volume needs collection.
     */
    public void forceCollectionCycle() {
        LOG.info("Forcing a garbage collection cycle");
        this.forceCollectionCycle = true;
    }
}
