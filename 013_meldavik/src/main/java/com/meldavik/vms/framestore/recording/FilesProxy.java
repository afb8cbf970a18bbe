/*
 * Acts as the storage-side partner of a recording sink. For each new file it picks a volume,
 * creates a dated directory, names the file and returns file access for it. The data-store rows
 * for files, meta spans and segment start times are written on the executor with retries. These
 * tasks are chained through Futures, so a meta row waits for its file's insert and a close waits
 * for the matching open. configure must run before openFile, because it builds the FileInfo
 * template and the primary flag. openFile and openMetaFile replace the shared Future fields, so
 * each close captures the Future current at its call.
 */
package com.meldavik.vms.framestore.recording;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesProxy {

    /**
     * Pattern for the dated directory name: year, month, day, then the hour of the half-day with
     * an AM/PM marker.
     */
    public static final DateTimeFormatter format = DateTimeFormat.forPattern("y-MM-dd'T'hha");

    private static final Logger LOG = LoggerFactory.getLogger(FilesProxy.class);

    /**
     * The directory name is cached for six hours and shared by every instance. Files opened in
     * that window land in the same directory even after the hour changes, and the name does not
     * depend on the file's start time.
     */
    private static final Supplier<String> datedPathSupplier = Suppliers.memoizeWithExpiration(
            new Supplier<String>() {
                public String get() {
                    return format.print(DateTime.now());
                }

            },
            6L, TimeUnit.HOURS);

    private DataStore dataStore;
    private SegmentInfo segment;
    private Path subPath;
    private VolumeManager volumeManager;
    private Future<FileInfo> openFileInfo;
    private Future<MetaFileInfo> openMetaFileInfo;
    private ExecutorService executorService;

    /**
     * Retries the task up to five times in a row with no delay between tries. After the fifth
     * failure it logs the last exception and rethrows it, wrapping it first if it is checked.
     */
    private interface CallableWithCatchAndRetry<T> extends Callable<T> {

        default T call() {
            Exception rethrow = null;
            for (int i = 0; i < 5; i++) {
                try {
                    return callWithCatch();
                } catch (Exception e) {
                    rethrow = e;
                }
            }

            LOG.warn("Caught exception while attempting to complete task:", rethrow);

            Throwables.throwIfInstanceOf(rethrow, RuntimeException.class);
            throw new RuntimeException(rethrow);
        }

        T callWithCatch() throws Exception;
    }

    private FileInfo.Builder fileTemplate;
    /**
     * True only for full-stream recordings, and only those may move the segment's start time
     * earlier.
     */
    private boolean isPrimaryFile = false;
    private DataStorageInfo recorder;
    private Function<DateTime, String> pathFunction;

    public FilesProxy(DataStore dataStore, VolumeManager volumeManager, SegmentInfo segment, DataStorageInfo recorder,
            Path subPath, ExecutorService executorService) {
        // The default path function ignores the DateTime it receives and uses the cached dated
        // name.
        this(dataStore, volumeManager, segment, recorder, subPath, executorService, dt -> datedPathSupplier.get());
    }

    public FilesProxy(DataStore dataStore, VolumeManager volumeManager, SegmentInfo segment, DataStorageInfo recorder,
            Path subPath, ExecutorService executorService, Function<DateTime, String> pathFunction) {
        this.dataStore = dataStore;
        this.volumeManager = volumeManager;
        this.segment = segment;
        this.recorder = recorder;
        this.subPath = subPath;
        this.executorService = executorService;
        this.pathFunction = pathFunction;
    }

    public SegmentInfo getSegment() {
        return this.segment;
    }

    /**
     * Failures show up only to callers that later call get() on the returned Future, as the close
     * and meta tasks do.
     */
    private <T> Future<T> submit(CallableWithCatchAndRetry<T> callWithCatch) {
        return this.executorService.submit(callWithCatch);
    }

    public NioFileAccess openFile(DateTime startTime, String suffix) throws IOException {

        // choose volume
        Volume volume = volumeManager.getVolumeForNextFile(this.segment.getDataSource().getParent().getId())
                .orElse(null);

        if (volume == null) {
            throw new IllegalStateException(
                    "No record volume available for DataSource " + this.segment.getDataSource().getId());
        }

        VolumeSnapshot volumeState = volume.getSnapshot();
        VolumeInfo vi = volumeState.getVolumeInfo();

        Preconditions.checkState(volume != null, "No volume available to write for DataSource",
                this.segment.getDataSource().getId());

        // create the base directory if it doesn't already exist
        Path basePath = volumeState.getRootPath().resolve(subPath).resolve(pathFunction.apply(startTime));

        // Missing domain, username or password are passed as empty strings, and a stored password
        // is decrypted first. The resource is closed when this block exits.
        try (LocalOrRemoteFile baseDir = new LocalOrRemoteFile(basePath.toString(),
                vi.getDomain().orElse(""),
                vi.getUsername().orElse(""),
                vi.getPassword().map(CryptoUtil::decryptString).orElse(""))) {
            if (!baseDir.exists()) {
                if (!baseDir.mkdirs()) {
                    LOG.error("Failed to create directories to write file {}", basePath);
                    throw new RuntimeException("Failed to write in record root");
                }
            }

            // Example: timePart 12345, suffix "idx" and random 7 give the file name "12345.idx.7".
            // The random part makes a clash less likely when two files open in the same
            // millisecond.
            long timePart = System.currentTimeMillis();
            int i = ThreadLocalRandom.current().nextInt(0, 1000);

            Path filePath = basePath.resolve(String.format("%d.%s.%d", timePart, suffix, i));

            // The in-memory segment changes at once, while the data-store update runs later on the
            // executor.
            if (this.isPrimaryFile && startTime.isBefore(this.segment.getStartTime())) {
                this.segment.setStartTime(startTime);
                // update datastore
                this.submit(() -> {
                    return dataStore.update(SegmentInfo.class, segment.identity(),
                            SegmentInfo.Field.START_TIME.set(startTime));
                });
            }

            // insert new FileInfo into DataStore
            this.openFileInfo = this.submit(() -> {
                return dataStore.insert(
                        fileTemplate.startTime(startTime)
                                .volume(volumeState.getVolumeInfo())
                                .fileName(filePath.toString())
                                .build());
            });

            return FileAccessUtil.getFileAccess(filePath, vi);
        }
    }

    public void closeFile(DateTime endTime) {
        // Copied into a local so that a later openFile, which replaces the field, cannot redirect
        // this close to another file.
        Future<FileInfo> openFileTmp = openFileInfo;
        this.submit(() -> {
            // Blocks this executor task until the insert finishes; if the insert failed, this task
            // fails too after its retries.
            FileInfo openFile = openFileTmp.get();

            try {
                dataStore.update(FileInfo.class,
                        openFile.identity(),
                        FileInfo.Field.END_TIME.set(endTime),
                        FileInfo.Field.OPEN.set(Boolean.FALSE));
            } catch (DataStoreConstraintViolationException e) {
                LOG.warn("Failed to close out file due to start/end constraints. Deleting the corrupt entry");
                LOG.debug("File close exception", e);
                dataStore.removeAll(FileInfo.class, openFile.identity());
            }
            return null;
        });
    }

    public void closeMetaFile(DateTime endTime) {
        // The span to close is fixed at call time, as in closeFile.
        Future<MetaFileInfo> openMetaFileTmp = this.openMetaFileInfo;
        this.submit(() -> {
            // Waits for the span's insert before updating its end time.
            MetaFileInfo openMeta = openMetaFileTmp.get();

            try {
                this.dataStore.update(MetaFileInfo.class, openMeta.identity(),
                        MetaFileInfo.Field.END_TIME.set(endTime));
            } catch (DataStoreConstraintViolationException e) {
                LOG.warn("Failed to close out meta file due to start/end constraints. Deleting the corrupt entry");
                LOG.debug("Meta file close exception", e);
                // A span whose end time the store rejects is deleted, the same way closeFile
                // handles files.
                dataStore.removeAll(MetaFileInfo.class, openMeta.identity());
            }

            return null;
        });
    }

    public void openMetaFile(DateTime startTime) {
        // Links the span to the file open now, and waits for that file's row to exist before
        // inserting the span.
        Future<FileInfo> openFileTmp = this.openFileInfo;
        this.openMetaFileInfo = this.submit(() -> {
            FileInfo openFile = openFileTmp.get();
            return dataStore.insert(
                    MetaFileInfo.builder()
                            .file(openFile)
                            .startTime(startTime)
                            .segment(this.segment)
                            .build());
        });
    }

    public void configure(boolean indexedFrames, boolean pFramesOnly) {
        // Only a recording that is neither indexed-frames nor P-frames-only counts as primary.
        this.isPrimaryFile = !indexedFrames && !pFramesOnly;
        // openFile sets startTime, volume and fileName on this template each time it inserts a
        // file row.
        this.fileTemplate = FileInfo.builder()
                .segment(this.segment)
                .recorder(this.recorder)
                .open(Boolean.TRUE)
                .indexedFramesOnly(indexedFrames)
                .pFramesOnly(pFramesOnly);
    }
}
