/*
 * Creates new analytics files on the device's current recording volume and keeps an
 * AnalyticsFileInfo record for each in the data store. openFile picks a volume, a dated directory
 * and an unused name, submits the record insert to the executor and returns file access without
 * waiting. closeFile later submits a task that waits for that insert and then sets the record's
 * end time. Both database tasks run through CallableWithCatchAndRetry, so each is attempted up to
 * five times. The insert future is the only state the two calls share, so closeFile acts on the
 * most recently opened file.
 */
package com.meldavik.vms.analytics;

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
import com.meldavik.vms.vxs.db.types.AnalyticsFileInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesProxy {
    private static final Logger LOG = LoggerFactory.getLogger(FilesProxy.class);

    /**
     * call() retries callWithCatch up to five times back to back with no delay; only the last
     * exception is logged, then rethrown as is if it is a RuntimeException or wrapped otherwise.
     */
    private interface CallableWithCatchAndRetry<T> extends Callable<T> {
        @Override
        default T call() {
            Exception rethrow = null;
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

    private DataStore dataStore;
    private Path subPath;
    private VolumeManager volumeManager;
    /**
     * Future of the insert started by the latest openFile; each openFile replaces it.
     */
    private Future<AnalyticsFileInfo> openFileInfo;

    private ExecutorService executorService;
    private DataSourceInfo dataSource;

    private String deviceId;

    /**
     * Shared by all instances: the directory name is formatted once and reused for six hours, so
     * it can trail the clock by up to that long; the Joda pattern gives year, month, day, a
     * literal T, the 12-hour clock hour and the AM/PM marker.
     */
    private static final Supplier<String> datedPathSupplier = Suppliers.memoizeWithExpiration(new Supplier<String>() {

        private final DateTimeFormatter format = DateTimeFormat.forPattern("y-MM-dd'T'hha");

        @Override
        public String get() {
            return format.print(DateTime.now());
        }
    }, 6, TimeUnit.HOURS);

    public FilesProxy(DataStore dataStore,
                      VolumeManager volumeManager,
                      DataSourceInfo dataSource,
                      Path subPath,
                      ExecutorService executorService) {
        this.dataStore = Preconditions.checkNotNull(dataStore);
        this.volumeManager = Preconditions.checkNotNull(volumeManager);
        this.dataSource = Preconditions.checkNotNull(dataSource);
        this.deviceId = dataSource.getParent().getId();
        this.subPath = Preconditions.checkNotNull(subPath);
        this.executorService = Preconditions.checkNotNull(executorService);
    }

    private <T> Future<T> submit(CallableWithCatchAndRetry<T> callWithCatch) {
        // The executor runs the default call(), so the retries happen on the executor thread.
        return executorService.submit(callWithCatch);
    }

    public NioFileAccess openFile(DateTime startTime, String suffix) {
        // Throws when the volume manager offers no volume for this device.
        VolumeSnapshot volumeState = volumeManager.getVolumeForNextFile(deviceId)
                .map(Volume::getSnapshot)
                .orElse(null);

        if (volumeState == null) {
            throw new IllegalStateException("Volume is not available for device " + deviceId);
        }

        // Files go under the volume root, then subPath, then the dated directory.
        Path basePath = volumeState.getRootPath()
                .resolve(subPath)
                .resolve(datedPathSupplier.get());

        try (LocalOrRemoteFile baseDir = FileAccessHelper.getFile(basePath, volumeState.getVolumeInfo())) {
            if (!baseDir.exists()) {
                if (!baseDir.mkdirs()) {
                    LOG.error("Failed to create directories to write file {}", basePath);
                    throw new RuntimeException("Failed to write in record root");
                }
            }

            long timePart = System.currentTimeMillis();
            int i = 0;
            String fileName;
            Path filePath;

            // Names follow millis.suffix.counter, and the counter climbs until the name is free;
            // with timePart 1234 and suffix m, 1234.m.0 is tried first, and 1234.m.1 is used if
            // that one exists.
            do {
                fileName = String.format("%d.%s.%d", timePart, suffix, i++);
                filePath = basePath.resolve(fileName);
            } while (filePath.toFile().exists());

            final Path finalPath = filePath;

            // Any failure of this insert shows only through the stored future, which closeFile
            // waits on.
            openFileInfo = submit(() -> dataStore.insert(AnalyticsFileInfo.builder()
                    .dataSource(dataSource)
                    .startTime(startTime)
                    .volume(volumeState.getVolumeInfo())
                    .path(finalPath)
                    .build()));

            // The file access is built from baseDir before the try-with-resources closes it.
            return baseDir.newRelativeInstance(fileName).createFileAccess();
        } catch (Exception ex) {
            Throwables.throwIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Requires an earlier openFile, since it reads the future that call stored.
     */
    public void closeFile(DateTime endTime) {
        // Copied to a local before submitting, so a later openFile that replaces the field does
        // not change which record this task closes.
        Future<AnalyticsFileInfo> openFileTmp = openFileInfo;

        submit(() -> {
            // Blocks until the insert has finished; if the insert failed, get() throws and the
            // whole task is retried.
            AnalyticsFileInfo openFile = openFileTmp.get();
            try {
                dataStore.update(AnalyticsFileInfo.class,
                                 openFile.identity(),
                                 AnalyticsFileInfo.Field.END_TIME.set(endTime));
            } catch (DataStoreConstraintViolationException ex) {
                // The record is removed rather than left without an end time.
                LOG.warn("Failed to close out file due to start/end constraints. Deleting the corrupt entry");
                LOG.debug("File close exception", ex);
                // start time > end time probably
                dataStore.removeAll(AnalyticsFileInfo.class, openFile.identity());
            }
            // Returns null only to satisfy the Callable's result type.
            return null;
        });
    }
}
