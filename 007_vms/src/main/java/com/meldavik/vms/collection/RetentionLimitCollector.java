package com.meldavik.vms.collection;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetentionLimitCollector implements RunnableWithCatch {
    private static final Logger LOG = LoggerFactory.getLogger(RetentionLimitCollector.class);
    /**
     * The oldest-file age is cached for one minute to avoid a query per recorder; runWithCatch
     * invalidates it after each productive pass.
     */
    private MemoizingSupplier<Duration> retentionDuration = new MemoizingSupplier<>(
            this::oldestUnlockedFileDuration, 1, TimeUnit.MINUTES
        );
    private DataStore dataStore;

    public RetentionLimitCollector(final DataStore dataStore) {
        this.dataStore = dataStore;
    }

    protected boolean needToCollect(final RecorderDeviceInfo recorder) {
        LOG.debug(
                "Need to collect? {} >= {} for {}",
                retentionDuration.get().getStandardHours(),
                recorder.getRetentionLimit(),
                recorder.getIp().orElse(null)
        );
        // A limit of zero disables retention for that recorder; otherwise collection starts when
        // the oldest unlocked file is at least limit hours old, e.g. 73 hours old against a limit
        // of 72.
        return (recorder.getRetentionLimit() != 0
                && retentionDuration.get().getStandardHours() >= recorder.getRetentionLimit());

    }

    protected int collectFilesOverRetentionLimit() throws DataStoreException {
        int filesDeleted = 0;
        for (RecorderDeviceInfo recorder : dataStore.readAll(RecorderDeviceInfo.class)) {
            if (needToCollect(recorder)) {
                // Files are eligible once they ended before now minus the limit, e.g. a 72-hour
                // limit at noon removes files ending before noon three days earlier.
                final DateTime retentionTime = DateTime.now().minusHours(recorder.getRetentionLimit());

                // Only closed files not held by a locked bookmark are taken, at most 1000 per
                // recorder per pass, so large backlogs drain across repeated passes.
                final Collection<FileInfo> filesOverRetentionLimit = dataStore.readAll(
                        FileInfo.class,
                        Query.and(
                                FileInfo.Field.BOOKMARKS.antiJoin(BookmarkInfo.Field.LOCK.isEqualTo(true)),
                                FileInfo.Field.RECORDER.isEqualTo(recorder),
                                FileInfo.Field.OPEN.isEqualTo(false),
                                FileInfo.Field.END_TIME.lessThan(retentionTime)
                        ).limit(1000)
                );
                FileInfo end = null;

                FileInfo start = null;
                for (FileInfo fileInfo : filesOverRetentionLimit) {
                    collectFileInfo(fileInfo);

                    // Start is the first full-frame file and is logged only when one exists; end
                    // is simply the last file read.
                    if (start == null && !fileInfo.isIndexedFramesOnly() && !fileInfo.isPFramesOnly()) {
                        start = fileInfo;
                    }
                    end = fileInfo;
                    ++filesDeleted;
                }

                if (start != null) {
                    LOG.info("First file to delete is: {}", start.getStartTime().toString());
                    LOG.info("Last file to delete is: {}", end.getEndTime().toString());
                }
            }
        }
        return filesDeleted;
    }

    protected void collectFileInfo(final FileInfo fileInfo) {
        final String fileName = fileInfo.getFileName();
        try {
            // File and database record are removed independently; a failure on either is logged
            // and the count still includes the file.
            Files.deleteIfExists(Paths.get(fileName));
        } catch (IOException e) {
            LOG.warn("Failed to delete file: {}", fileName, e);
        }
        try {
            dataStore.remove(fileInfo);
        } catch (DataStoreException e) {
            LOG.warn("Failed to remove file from data store", e);
        }

        LOG.debug("Deleted file: {}", fileName);
    }

    @Override
    public void runWithCatch() throws Exception {
        // Repeats until a pass deletes nothing, refreshing the cached age so the next pass sees
        // the new oldest file.
        while (collectFilesOverRetentionLimit() > 0) {
            retentionDuration.invalidate();
        }
    }

    private Duration oldestUnlockedFileDuration() {
        try {
            final DateTime minTime = dataStore.select(
                FileInfo.Field.START_TIME.min(DateTime.class),
                Query.and(
                        FileInfo.Field.BOOKMARKS.antiJoin(BookmarkInfo.Field.LOCK.isEqualTo(true)),
                        FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                        FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)
                )).orElseGet(DateTime::now);
            return new Duration(minTime, DateTime.now());
        } catch (Throwable t) {
            LOG.warn("Failed to get retention: ", t);
        }
        return Duration.ZERO;
    }
}
