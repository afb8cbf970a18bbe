/*
 * Allocates analytics output files on a recording volume and records each one in the data store.
 * openFile chooses a volume and a dated folder, picks an unused name and returns access to it
 * while the insert runs on the executor. closeFile then sets the end time of that record, also on
 * the executor. The pending insert is the state shared between the two, so closeFile acts on the
 * file from the most recent openFile. Database tasks go through the retrying callable, which makes
 * up to five attempts.
 */
package com.meldavik.vms.analytics;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.util.io.NioFileAccess;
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
     * Shared date path supplier that updates every 6 hours.
     */
    private static final Supplier<String> datedPathSupplier = Suppliers
            .memoizeWithExpiration(new Supplier<String>() {

                // Yields year, month, day, a literal T, the two-digit 12-hour hour and the AM/PM
                // marker.
                private final DateTimeFormatter format = DateTimeFormat.forPattern("y-MM-dd'T'hha");

                @Override
                public String get() {
                    return format.print(DateTime.now());
                }
            }, 6, TimeUnit.HOURS);

    /**
     * Adds retrying to a Callable: implementers supply callWithCatch and inherit call.
     */
    private interface CallableWithCatchAndRetry<T> extends Callable<T> {

        T callWithCatch() throws Exception;

        @SuppressWarnings("unchecked")
        @Override
        default T call() {
            Exception rethrow = null;
            // Up to five attempts, and the first success returns at once. After the fifth failure
            // the last exception is logged and rethrown, unchanged if it is a RuntimeException and
            // wrapped otherwise.
            for (int i = 0; i < 5; ++i) {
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
    }

    private DataStore dataStore;
    private Path subPath;
    private VolumeManager volumeManager;
    /**
     * Pending insert for the file most recently returned by openFile; closeFile reads it, so an
     * openFile must come first.
     */
    private Future<AnalyticsFileInfo> openFileInfo;
    private ExecutorService executorService;
    private DataSourceInfo dataSource;
    private String deviceId;

    public FilesProxy(DataStore dataStore, VolumeManager volumeManager, DataSourceInfo dataSource,
            Path subPath, ExecutorService executorService) {
        this.dataStore = Preconditions.checkNotNull(dataStore);
        this.volumeManager = Preconditions.checkNotNull(volumeManager);
        this.dataSource = Preconditions.checkNotNull(dataSource);
        // The device id comes from the data source's parent and selects the volume for every file.
        this.deviceId = dataSource.getParent().getId();
        this.subPath = Preconditions.checkNotNull(subPath);
        this.executorService = Preconditions.checkNotNull(executorService);
    }

    private <T> Future<T> submit(CallableWithCatchAndRetry<T> callWithCatch) {
        return executorService.submit(callWithCatch);
    }

    public NioFileAccess openFile(DateTime startTime, String suffix) {
        // An absent volume becomes IllegalStateException before anything touches the disk.
        VolumeSnapshot volumeState = volumeManager.getVolumeForNextFile(deviceId).map(v -> v.getSnapshot()).orElse(null);
        if (volumeState == null) {
            throw new IllegalStateException("Volume is not available for device " + deviceId);
        }

        Path basePath = volumeState.getRootPath().resolve(subPath).resolve(datedPathSupplier.get());

        // Creates the dated folder on demand; a failed mkdirs aborts the open.
        if (!basePath.toFile().exists() && !basePath.toFile().mkdirs()) {
            LOG.error("Failed to create directories to write file {}", basePath);
            throw new RuntimeException("Failed to write in record root");
        }

        long timePart = System.currentTimeMillis();
        int i = 0;
        Path filePath;
        // Picks the first free name of the form millis.suffix.counter: if the .0 name exists it
        // tries .1, and so on.
        do {
            filePath = basePath.resolve(
                String.format("%d.%s.%d", timePart, suffix, i++));
        } while (filePath.toFile().exists());
        final Path finalPath = filePath;

        // The row is inserted asynchronously, so the file is returned before its row exists;
        // closeFile waits on this future.
        openFileInfo = submit(() -> dataStore
                .insert(AnalyticsFileInfo.builder()
                    .dataSource(dataSource)
                    .startTime(startTime)
                    .volume(volumeState.getVolumeInfo())
                    .path(finalPath)
                    .build()));

        return FileAccessUtil.getFileAccess(finalPath, volumeState.getVolumeInfo());
    }

    public void closeFile(DateTime endTime) {
        // Copied to a local so that a later openFile replacing the field cannot redirect this
        // close to the newer file.
        Future<AnalyticsFileInfo> openFileTmp = openFileInfo;
        submit(() -> {
            // Blocks the executor thread until the insert finishes; if the insert failed, get
            // throws on each of the five attempts and the close task fails.
            AnalyticsFileInfo openFile = openFileTmp.get();
            try {
                dataStore.update(AnalyticsFileInfo.class, openFile.identity(),
                        AnalyticsFileInfo.Field.END_TIME.set(endTime));
            } catch (DataStoreConstraintViolationException ex) {
                LOG.warn(
                        "Failed to close out file due to start/end constraints. Deleting the corrupt entry");
                LOG.debug("File close exception", ex);
                dataStore.removeAll(AnalyticsFileInfo.class, openFile.identity());
            }
            return null;
        });
    }
}
