/*
 * Frees space in one volume group by deleting or archiving its oldest closed files that have no
 * locking bookmark. runTask chooses archiveCollect when the group is not itself an archive and the
 * volume manager offers an archive volume, and deleteCollect otherwise. It passes the chosen
 * action to collect. collect runs only when forced or when every available volume needs
 * collection, and then feeds up to getFilesToDeletePerCycle files from getNextFileToDelete to that
 * action. refresh must be called before runTask, since needToCollect, getNextFileToDelete and
 * archiveCollect read the volumes map it builds.
 */
package com.meldavik.vms.collection;

import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.debug.PerformanceLogger;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.ThrottledOutputStream;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolumeGroupGarbageCollector extends AbstractTask {
    private static final Logger LOG = LoggerFactory.getLogger(VolumeGroupGarbageCollector.class);

    /**
     * Holds up to getFileCacheSize() files ordered by end time, so the database is queried only
     * when the cache runs dry. The cache is cleared at the start of each cycle.
     */
    private ArrayDeque<FileInfo> fileCache;
    private DataStore dataStore;
    private GcConfig config;
    /**
     * A one-shot flag: forceCollectionCycle sets it and the next needToCollect clears it.
     */
    private boolean forceCollectionCycle;
    /**
     * Volumes keyed by volume id, replaced in full by refresh and null until refresh has been
     * called once.
     */
    private Map<String, Volume> volumes;
    private VolumeGroupInfo volumeGroup;
    private AssignmentController assignmentController;
    private VolumeManager volumeManager;

    public VolumeGroupGarbageCollector(VolumeGroupInfo volumeGroup, GcConfig config, DataStore dataStore,
                                       AssignmentController assignmentController, VolumeManager volumeManager) {

        this.volumeGroup = volumeGroup;
        this.config = config;
        this.dataStore = dataStore;
        this.assignmentController = assignmentController;
        this.volumeManager = volumeManager;
        this.fileCache = new ArrayDeque<>(config.getFileCacheSize());
    }

    synchronized void refresh(Collection<Volume> volumes) {
        // Collectors.toMap throws IllegalStateException if two volumes share an id.
        this.volumes = volumes.stream().collect(Collectors.toMap(v -> v.getVolumeInfo().getId(), Function.identity()));
    }

    private boolean needToCollect() {
        // A forced cycle skips the availability check as well as the needsCollection check.
        if (forceCollectionCycle) {
            forceCollectionCycle = false;
            LOG.debug("Forcing collection cycle for {}", volumeGroup.getName());
            return true;
        }

        // This guard is required because allMatch on an empty stream returns true; without it, a
        // group with no available volumes would collect.
        if (volumes.values().stream().noneMatch(Volume::isAvailable)) {
            LOG.debug("No volumes available for {}", volumeGroup.getName());
            return false;
        }

        // Every available volume must need collection. For example, with two available volumes
        // where only one needs collection, nothing is collected.
        return volumes.values().stream()
                .filter(Volume::isAvailable)
                .allMatch(Volume::needsCollection);
    }

    protected Optional<FileInfo> getNextFileToDelete() throws DataStoreException {
        // Refills only when empty, reading at most getFileCacheSize files ordered by ascending
        // END_TIME, so pop hands out the earliest-ending files first. Volume availability is
        // evaluated at refill time, not on each pop.
        if (fileCache.isEmpty()) {
            LOG.debug("Filling cache of files for {}", volumeGroup.getName());
            Query query = Query.and(
                    // Never delete anything that is locked by a bookmark
                    FileInfo.Field.BOOKMARKS.antiJoin(BookmarkInfo.Field.LOCK.isEqualTo(true)),
                    //We will only delete files that are not open
                    FileInfo.Field.OPEN.isEqualTo(Boolean.FALSE),
                    //Only delete files on volumes that are available
                    FileInfo.Field.VOLUME.isIn(this.volumes.values()
                            .stream()
                            .filter(Volume::isAvailable)
                            .map(Volume::getVolumeInfo)
                            .collect(Collectors.toSet())));

            Collection<FileInfo> oldFiles = dataStore.readAll(FileInfo.class, query
                    .orderAsc(FileInfo.Field.END_TIME)
                    .limit(config.getFileCacheSize()));
            // Returning empty ends the loop in collect early.
            if (oldFiles.isEmpty()) {

                LOG.warn("Failed to get files to delete for {} from volumes", volumeGroup.getName());
                return Optional.empty();
            }
            LOG.debug("Added {} files to cache for {}", oldFiles.size(), volumeGroup.getName());
            fileCache.addAll(oldFiles);
        }
        return Optional.of(fileCache.pop());
    }

    private synchronized int collect(CollectionInterface collectionInterface) throws DataStoreException {
        if (!needToCollect()) {
            return 0;
        }

        // Clearing here means files moved or removed, or availability changes, since the last
        // cycle are not served from a stale cache.
        fileCache.clear();
        int filesProcessed = 0;
        // For example, with 100 files per cycle and a cache size of 40, the cache is filled three
        // times. The 20 files left over from the last fill are dropped by the next cycle's clear.
        for (int i = 0; i < config.getFilesToDeletePerCycle(); i++) {

            Optional<FileInfo> fileInfo = getNextFileToDelete();
            if (!fileInfo.isPresent()) {
                break;
            }
            // A DataStoreException from the action ends the cycle and propagates out of runTask.
            collectionInterface.collect(fileInfo.get());
            ++filesProcessed;
        }
        LOG.info("Collected {}/{} files from {}", filesProcessed, config.getFilesToDeletePerCycle(), volumeGroup.getName());
        if (filesProcessed == 0) {
            LOG.error("Failed to process any files in collection cycle");
        }
        return filesProcessed;

    }

    /**
     * Opens the file with the volume's domain, username and decrypted password, using empty
     * strings for any that are absent. An IOException during physical deletion is only logged; the
     * database record is removed either way.
     */
    private void deleteCollect(FileInfo fileInfo) throws DataStoreException {
        LOG.debug("Deleting file info {}", fileInfo.getFileName());
        String fileName = fileInfo.getFileName();
        VolumeInfo volume = fileInfo.getVolume();

        try {
            try (LocalOrRemoteFile file = new LocalOrRemoteFile(fileName, volume.getDomain().orElse(""),
                    volume.getUsername().orElse(""), volume.getPassword().map(CryptoUtil::decryptString).orElse(""))) {
                file.deleteFile();
            }
        } catch (IOException e) {
            LOG.warn("Failed to delete file: {}", fileName, e);
        }

        dataStore.remove(fileInfo);
        LOG.debug("Deleted file: {}", fileName);
    }

    private void archiveCollect(FileInfo fileInfo, Volume archiveVolume) throws DataStoreException {
        LOG.debug("Archiving file info {}", fileInfo.getFileName());
        String fileName = fileInfo.getFileName();

        //Archived files get moved from fileInfo.getVolume() to archiveVolume; copy throttled to 115% of the assigned bitrate
        long transferMaxBitrate = (long) (assignmentController.getAssignedBitrate() * 1.15);

        VolumeInfo archiveVolumeInfo = archiveVolume.getVolumeInfo();

        VolumeInfo existingVolumeInfo = fileInfo.getVolume();
        // If the file's volume is not in the current map, the file is left untouched in the
        // database. It has already been popped and counted, so this cycle does not retry it.
        Volume volume = volumes.get(existingVolumeInfo.getId());
        if (volume == null) {
            return;
        }

        // DELETE THE FILE INSTEAD OF ARCHIVING IT IF THERE IS ANY CHANCE THE ARCHIVING PROCESS WON'T BE ABLE TO KEEP UP
        if (isArchivingTooSlowToArchiveThisFile(fileInfo, volume, archiveVolume)) {
            LOG.warn("Archiving is too slow -- deleting {} file from {}",
                    fileInfo.isPFramesOnly() ? "P-frames" : "I-Frames",
                    volume.getRootPath());
            deleteCollect(fileInfo);
            return;
        }

        //finds the relative path of the archive file
        Path fileRelativePath = Paths.get(existingVolumeInfo.getPath()).relativize(Paths.get(fileInfo.getFileName()));
        //resolve archive path
        Path newPath = Paths.get(archiveVolumeInfo.getPath()).resolve(fileRelativePath);

        try (LocalOrRemoteFile oldFile = FileAccessUtil.getFile(Paths.get(fileName), existingVolumeInfo);
             LocalOrRemoteFile newDirectory = FileAccessUtil.getFile(newPath.getParent(), archiveVolumeInfo)) {
            // When the source is missing, only the database record is removed.
            if (oldFile.isFile()) {
                if (!newDirectory.exists()) {
                    newDirectory.mkdirs();
                }

                try (LocalOrRemoteFile newFile = FileAccessUtil.getFile(newPath, archiveVolumeInfo)) {

                    try (OutputStream fos = newFile.getOutputStream();
                         InputStream fis = oldFile.getInputStream()) {

                        ThrottledOutputStream tos = new ThrottledOutputStream(fos, transferMaxBitrate);
                        // The streams close before the source is deleted. The database record then
                        // moves to the archive volume and path in two separate updates. An
                        // IOException anywhere in this block falls through to deleteCollect, which
                        // deletes the source and its record.
                        IOUtils.copy(fis, tos);
                    }
                }

                oldFile.deleteFile();
                dataStore.update(FileInfo.class, fileInfo.identity(), FileInfo.Field.VOLUME.set(archiveVolumeInfo));
                dataStore.update(FileInfo.class, fileInfo.identity(), FileInfo.Field.FILENAME.set(newPath.toString()));
                LOG.debug("Archived to file: {}", newPath);
            } else {
                LOG.warn("File {} does not exist, removing from Db", fileName);
                dataStore.remove(fileInfo);
            }
        } catch (IOException e) {
            LOG.warn("Failed to archive file: {}", fileName, e);
            deleteCollect(fileInfo);

        }
    }

    private boolean isArchivingTooSlowToArchiveThisFile(FileInfo recentFileInfo, Volume volume, Volume archiveVolume) {
        // A full archive volume forces deletion. If the source volume is WARN_FULL, only
        // P-frame-only files are deleted and others are archived; if it is ERROR_FULL, everything
        // is deleted; in any other state the file is archived.
        if (archiveVolume.getFullnessState() == Volume.FullnessState.ERROR_FULL) {
            return true;
        }

        switch (volume.getFullnessState()) {
            case WARN_FULL:
                // DELETE P-FRAME FILES INSTEAD OF ARCHIVING THEM
                return recentFileInfo.isPFramesOnly();

            case ERROR_FULL:
                // DELETE IMMEDIATELY
                return true;
        }

        return false;
    }

    @Override
    public void runTask() throws DataStoreException {
        try (Resource log = PerformanceLogger.log("Garbage Collection " + volumeGroup.getName(), LOG::info, 100)) {

            Optional<Volume> archiveVolume = volumeManager.getArchiveVolume();
            // An archive group never archives into itself; its files are always deleted.
            if (!volumeGroup.isArchive() && archiveVolume.isPresent()) {
                collect(f -> archiveCollect(f, archiveVolume.get()));
            } else {
                collect(this::deleteCollect);
            }
        }
    }

    @Override
    public void printDiagnosticInformation(OutputTable table) {
        // Unavailable volumes are printed to standard output instead of being added to the table.
        for (Volume volume : volumes.values()) {
            if (volume.isAvailable()) {
                table.addRow(
                        volumeGroup.getName(),
                        volume.getRootPath(),
                        DateTime.now(),
                        AutoScale.duration(volume.getRetentionPeriod()),
                        AutoScale.bytes(volume.getTotalUsableSpace()),
                        AutoScale.bytes(volume.getFreeUsableSpace()),
                        volume.needsCollection(),
                        String.format("%d/%d", fileCache.size(), config.getFileCacheSize()),
                        volumeGroup.isArchive());
            } else {
                System.out.printf("Volume %s is not available%n", volume.getRootPath());
            }
        }
    }

    /**
     * Will force a collection cycle that bypasses need to collect checks
     */
    public void forceCollectionCycle() {
        LOG.info("Forcing a garbage collection cycle");
        forceCollectionCycle = true;
    }

    /**
     * Lets collect accept lambdas that throw the checked DataStoreException, which
     * java.util.function.Consumer does not allow.
     */
    private interface CollectionInterface {
        void collect(FileInfo info) throws DataStoreException;
    }
}
