/*
 * Writes recording files for one segment: openFile picks a volume, builds a dated directory under
 * it and returns access to a new uniquely named file, while the matching database rows are written
 * later as tasks on the executor. Segment, file and meta-file record changes run as retried tasks.
 * Close and meta-file tasks wait on the insert future that was current when they were submitted,
 * so each refers to the file open at that moment. configure must run before openFile, because the
 * insert task builds its row from fileTemplate.
 */
package com.meldavik.vms.framestore.recording;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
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
     * The pattern gives year, month, day and an hour on a 12-hour clock with an AM/PM marker, so a
     * directory name carries no finer time than the hour.
     */
    public static final DateTimeFormatter format = DateTimeFormat.forPattern("y-MM-dd'T'hha");
    private static final Logger LOG = LoggerFactory.getLogger(FilesProxy.class);

    /**
     * Memoized for six hours, so every caller in that window gets the same directory name and one
     * directory can collect files started over several hours.
     */
    private static final Supplier<String> datedPathSupplier = Suppliers.memoizeWithExpiration(new Supplier<String>() {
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
    /**
     * Futures of the latest inserts; close and meta tasks copy them into locals when they are
     * submitted.
     */
    private Future<FileInfo> openFileInfo;
    private Future<MetaFileInfo> openMetaFileInfo;
    private ExecutorService executorService;
    private DataStorageInfo recorder;
    // Tries the task up to five times before rethrowing the last failure.
    private interface CallableWithCatchAndRetry<T> extends Callable<T>  {
        @Override
        default T call() {
            Exception rethrow = null;
            // Example: if four attempts throw and the fifth returns, the result comes back with
            // nothing logged; five failures log and propagate the fifth exception, with checked
            // ones wrapped in RuntimeException.
            for (int i = 0; i < 5; i++) {
                try {
                    return callWithCatch();
                } catch (Exception ex) {
                    rethrow = ex;
                }
            }
            LOG.warn("Caught exception while attempting to complete task:", rethrow);
            Throwables.throwIfInstanceOf(rethrow, RuntimeException.class);
            throw new RuntimeException(rethrow);
        }
        T callWithCatch() throws Exception;
    }
    /**
     * Set by configure; only a file holding all frames (neither indexed-only nor P-frames-only)
     * may move the segment start earlier.
     */
    private boolean isPrimaryFile = false;

    private Function<DateTime, String> pathFunction;


    public FilesProxy(DataStore dataStore, VolumeManager volumeManager,
                      SegmentInfo segment, DataStorageInfo recorder, Path subPath, ExecutorService executorService) {
        // The default path function ignores the start time and returns the memoized name for the
        // current time.
        this(dataStore, volumeManager, segment, recorder, subPath, executorService, dt -> datedPathSupplier.get());
    }

    public FilesProxy(DataStore dataStore, VolumeManager volumeManager,
                      SegmentInfo segment, DataStorageInfo recorder, Path subPath,
                      ExecutorService executorService, Function<DateTime, String> pathFunction) {
        this.dataStore = dataStore;
        this.volumeManager = volumeManager;
        this.segment = segment;
        this.recorder = recorder;
        this.subPath = subPath;
        this.executorService = executorService;
        this.pathFunction = pathFunction;
    }

    public SegmentInfo getSegment() {
        return segment;
    }

    /**
     * Only the insert futures are kept by callers; for plain update tasks a failure shows only in
     * the retry warning log.
     */
    private <T> Future<T> submit(CallableWithCatchAndRetry<T> callWithCatch) {
        return executorService.submit(callWithCatch);
    }

    public NioFileAccess openFile(DateTime startTime, String suffix) throws IOException {
        // The volume is chosen by the id of the data source's parent; an empty result throws
        // IllegalStateException before any directory or record is made.
        Volume volume = volumeManager.getVolumeForNextFile(segment.getDataSource().getParent().getId()).orElse(null);
        if (volume == null) {
            throw new IllegalStateException("No record volume available for DataSource " +
                    segment.getDataSource().getId());
        }
        VolumeSnapshot volumeState = volume.getSnapshot();
        VolumeInfo vi = volumeState.getVolumeInfo();
        Preconditions.checkState(volume != null, "No volume available to write for DataSource",
                segment.getDataSource().getId());
        // Layout is the volume root, then subPath, then the path function's string for the start
        // time.
        Path basePath = volumeState.getRootPath().resolve(subPath).resolve(pathFunction.apply(startTime));
        try (LocalOrRemoteFile baseDir = FileAccessHelper.getFile(basePath, vi)) {
            // Missing directories are created with their parents; a failed mkdirs aborts before
            // any database task is submitted.
            if (!baseDir.exists()) {
                if (!baseDir.mkdirs()) {
                    LOG.error("Failed to create directories to write file {}", basePath);
                    throw new RuntimeException("Failed to write in record root");
                }
            }
            // The name joins millis, suffix and a random draw from 0 to 999; e.g. time 5000,
            // suffix vx and draw 42 give 5000.vx.42, and the draw separates files opened in the
            // same millisecond.
            long timePart = System.currentTimeMillis();
            int i = ThreadLocalRandom.current().nextInt(0, 1000);
            String fileName = String.format("%d.%s.%d", timePart, suffix, i);
            Path filePath = basePath.resolve(fileName);

            // The in-memory segment changes at once, while its database row is updated later on
            // the executor.
            if (isPrimaryFile && startTime.isBefore(segment.getStartTime())) {
                segment.setStartTime(startTime);
                submit(() ->
                        dataStore.update(SegmentInfo.class, segment.identity(),
                                SegmentInfo.Field.START_TIME.set(startTime)));
            }
            // Opening any file clears the segment end time, marking the segment open-ended again.
            segment.setEndTime(null);
            submit(() ->
                    dataStore.update(SegmentInfo.class, segment.identity(),
                            SegmentInfo.Field.END_TIME.set(null)));
            // The insert reads fileTemplate only when the task runs, setting start time, volume
            // and full file path on the shared builder before building; later close and meta-file
            // tasks wait on this future.
            openFileInfo = submit(() -> dataStore.insert(fileTemplate.
                    startTime(startTime).volume(volumeState.getVolumeInfo()).fileName(filePath.toString()).build()));
            // Created inside the try, so the access is made before baseDir is closed.
            return baseDir.newRelativeInstance(fileName).createFileAccess();
        }
    }

    public void closeFile(DateTime endTime) {
        // Copying the field pins this close to the file open now; a later openFile replaces
        // openFileInfo without redirecting this task.
        Future<FileInfo> openFileTmp = openFileInfo;
        submit(() -> {
            // Blocks the executor thread until the insert finishes; if the insert failed, get
            // throws and the retry loop repeats that five times.
            FileInfo openFile = openFileTmp.get();
            try {
                dataStore.update(FileInfo.class, openFile.identity(),
                        FileInfo.Field.END_TIME.set(endTime),
                        FileInfo.Field.OPEN.set(Boolean.FALSE));
            } catch (DataStoreConstraintViolationException ex) {
                // When the update breaks the start/end constraints, the row is deleted instead of
                // being left open.
                LOG.warn("Failed to close out file due to start/end constraints. Deleting the corrupt entry");
                LOG.debug("File close exception", ex);
                dataStore.removeAll(FileInfo.class, openFile.identity());
            }
            return null;
        });
    }

    public void closeMetaFile(DateTime endTime) {
        // Pinned like closeFile: the task closes the meta record whose insert was current when
        // this method was called.
        Future<MetaFileInfo> openMetaFileTmp = openMetaFileInfo;
        submit(() -> {
            MetaFileInfo openMeta = openMetaFileTmp.get();
            try {
                dataStore.update(MetaFileInfo.class, openMeta.identity(),
                        MetaFileInfo.Field.END_TIME.set(endTime));
            } catch (DataStoreConstraintViolationException ex) {
                LOG.warn("Failed to close out meta file due to start/end constraints. Deleting the corrupt entry");
                LOG.warn("Meta file close exception", ex);
                dataStore.removeAll(MetaFileInfo.class, openMeta.identity());
            }
            return null;
        });
    }

    public void openMetaFile(DateTime startTime) {
        // A new recorded span, like a new file, marks the segment as open-ended again; the end of
        // its clip ends it again.
        segment.setEndTime(null);
        submit(() -> dataStore.update(SegmentInfo.class, segment.identity(), SegmentInfo.Field.END_TIME.set(null)));
        // The meta record links to the file open now; its insert waits for that file's insert to
        // get the stored FileInfo.
        Future<FileInfo> openFileTmp = openFileInfo;
        openMetaFileInfo = submit(() -> {
            FileInfo openFile = openFileTmp.get();
            return dataStore.insert(MetaFileInfo.builder().file(openFile).startTime(startTime).segment(segment).build());
        });
    }

    public void configure(boolean indexedFrames, boolean pFramesOnly) {
        // Example: indexedFrames false and pFramesOnly false give a primary file; either flag true
        // does not.
        isPrimaryFile = !indexedFrames && !pFramesOnly;
        // The template is shared by every later openFile on this proxy and marks rows open, tied
        // to this segment and recorder.
        fileTemplate =FileInfo.builder().segment(segment).recorder(recorder).open(Boolean.TRUE)
                .indexedFramesOnly(indexedFrames).pFramesOnly(pFramesOnly);

    }
}
