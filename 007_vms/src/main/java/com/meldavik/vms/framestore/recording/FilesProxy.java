/*
 * Tracks framestore files and their meta files in the DataStore and picks where each file lives on
 * disk. openFile chooses a volume for the device, creates a dated directory, builds a unique file
 * name and submits a database insert. closeFile, openMetaFile and closeMetaFile submit tasks that
 * wait on the Future of the record open at call time, so they reach the right row even though the
 * insert runs later. All database work runs on the executor with up to five attempts. configure
 * must be called before openFile.
 */
package com.meldavik.vms.framestore.recording;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreContraintVolationException;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesProxy {
    private static final Logger LOG = LoggerFactory.getLogger(FilesProxy.class);
    /**
     * The dated folder name is computed at most once every six hours, so files written within that
     * window share one directory named after the first computation.
     */
    private static final Supplier<String> datedPathSupplier = Suppliers.memoizeWithExpiration(new Supplier<String>() {
        private final DateTimeFormatter format = DateTimeFormat.forPattern("y-MM-dd'T'hha");

        @Override
        public String get() {
            return format.print(DateTime.now());
        }
    }, 6, TimeUnit.HOURS);

    private DataStore dataStore;
    private SegmentInfo segment;
    private Path subPath;
    private VolumeManager volumeManager;
    private FileInfo.Builder fileTemplate;
    private Future<FileInfo> openFileInfo;
    private Future<MetaFileInfo> openMetaFileInfo;
    private ExecutorService executorService;
    private RecorderDeviceInfo recorder;

    /**
     * call() runs callWithCatch up to five times. After five failures it logs the last exception
     * and rethrows it as is if it is a RuntimeException, otherwise wrapped in a RuntimeException.
     */
    private interface CallableWithCatchAndRetry<T> extends Callable<T> {

        @Override
        public default T call() {
            int count = 0;
            Exception ex = null;
            while (count < 5) {
                try {
                    return callWithCatch();
                }
                catch (Exception e) {
                    ex = e;
                    count++;
                }
            }
            LOG.warn("Caught exception while attempting to complete task:", ex);
            Throwables.throwIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }

        public T callWithCatch() throws Exception;
    }

    /**
     * Set by configure; true only for the full-stream sink, the only one allowed to move the
     * segment start earlier.
     */
    private boolean isPrimaryFile = false;

    public FilesProxy(DataStore dataStore, VolumeManager volumeManager, SegmentInfo segment,
            RecorderDeviceInfo recorder,
            Path subPath, ExecutorService executorService) {
        this.dataStore = dataStore;
        this.volumeManager = volumeManager;
        this.segment = segment;
        this.recorder = recorder;
        this.subPath = subPath;
        this.executorService = executorService;
    }

    public SegmentInfo getSegment() {
        return segment;
    }

    /**
     * Any failure stays inside the returned Future and surfaces only when a later task calls get()
     * on it.
     */
    private <T> Future<T> submit(CallableWithCatchAndRetry<T> callWithCatch) {
        return executorService.submit(callWithCatch);
    }

    public NioFileAccess openFile(DateTime startTime, String suffix)
            throws IOException {
        // The volume is picked per device, using the id of the data source's parent.
        Volume volume = volumeManager.getVolumeForNextFile(segment.getDataSource().getParent().getId());
        VolumeInfo volumeInfo = volume.getVolumeInfo();
        Preconditions.checkState(volume != null, "No volume available to write for DataSource",
                segment.getDataSource().getId());
        // Directory layout: volume root, then subPath, then the dated folder.
        Path basePath = volume.getRootPath().resolve(subPath).resolve(datedPathSupplier.get());
        try (LocalOrRemoteFile baseDir = FileAccessUtil.getFile(basePath, volumeInfo)) {
            if (baseDir.exists() || baseDir.mkdirs()) {
                // File name is current millis, suffix and a random 0–999 number, for example
                // "<millis>.idx.417", which keeps names apart when two files open in the same
                // millisecond.
                long timePart = System.currentTimeMillis();
                int randomSuffix = ThreadLocalRandom.current().nextInt(0, 1000);
                Path filePath = basePath.resolve(String.format("%d.%s.%d", timePart, suffix, randomSuffix));
                // A primary file starting before the segment pulls the segment start back both in
                // memory and in the database.
                if (isPrimaryFile && startTime.isBefore(segment.getStartTime())) {
                    segment.setStartTime(startTime);
                    submit(() -> dataStore.update(SegmentInfo.class, segment.identity(),
                            SegmentInfo.Field.START_TIME.set(startTime)));
                }
                // Replaces the tracked insert; an earlier closeFile already captured the previous
                // Future.
                this.openFileInfo = submit(() -> dataStore.insert(fileTemplate.startTime(startTime)
                        .volume(volume.getVolumeInfo())
                        .fileName(filePath.toString())
                        .build()));
                return FileAccessUtil.getFileAccess(filePath, volumeInfo);
            }
            else {
                LOG.error("Failed to create directories to write file {}", basePath);
                throw new RuntimeException("Failed to write in record root");
            }
        }
    }

    public void closeFile(DateTime endTime) {
        // Captured locally because the next openFile may replace openFileInfo before this task
        // runs.
        Future<FileInfo> openFileTmp = openFileInfo;
        submit(() -> {
            // Blocks an executor thread until the insert finishes; a failed insert makes get()
            // throw, which triggers this task's own retries.
            FileInfo openFile = openFileTmp.get();
            try {
                dataStore.update(FileInfo.class, openFile.identity(), FileInfo.Field.END_TIME.set(endTime),
                        FileInfo.Field.OPEN.set(Boolean.FALSE));
            }
            catch (DataStoreContraintVolationException ex) {
                LOG.warn("Failed to close out file due to start/end constraints. Deleting the corrupt entry");
                LOG.debug("File close exception", ex);
                dataStore.removeAll(FileInfo.class, openFile.identity());
            }
            return null;
        });
    }

    public void closeMetaFile(DateTime endTime) {
        // Captured for the same reason as in closeFile, so the end time goes to the meta record
        // that was open at call time.
        Future<MetaFileInfo> openMetaFileTmp = openMetaFileInfo;
        submit(() -> {
            MetaFileInfo openMeta = openMetaFileTmp.get();
            try {
                dataStore.update(MetaFileInfo.class, openMeta.identity(), MetaFileInfo.Field.END_TIME.set(endTime));
            }
            catch (DataStoreContraintVolationException ex) {
                LOG.warn("Failed to close out meta file due to start/end constraints. Deleting the corrupt entry");
                LOG.debug("Meta file close exception", ex);
                dataStore.removeAll(MetaFileInfo.class, openMeta.identity());
            }
            return null;
        });
    }

    public void openMetaFile(DateTime startTime) {
        // The meta record links to the file open at call time, waiting for that file's insert to
        // finish first.
        Future<FileInfo> openFileTmp = openFileInfo;
        openMetaFileInfo = submit(() -> {
            FileInfo openFile = openFileTmp.get();
            return dataStore.insert(MetaFileInfo.builder().file(openFile).startTime(startTime).segment(segment).build());
        });
    }

    public void configure(boolean indexedFrames, boolean pFramesOnly) {
        // Primary means the full stream: neither indexed frames nor P-frames only.
        this.isPrimaryFile = !indexedFrames && !pFramesOnly;
        // openFile fills in start time, volume and file name on this template for each new file.
        this.fileTemplate = FileInfo.builder()
                .segment(segment)
                .recorder(recorder)
                .open(true)
                .indexedFramesOnly(indexedFrames)
                .pFramesOnly(pFramesOnly);
    }

}
