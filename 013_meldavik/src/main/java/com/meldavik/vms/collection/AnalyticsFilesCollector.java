/*
 * Deletes analytics files, and their database rows, that ended before a cutoff: the oldest start
 * time among files with no bookmarks that are neither P-frames-only nor indexed-frames-only, or
 * now when no such file exists. runWithCatch computes the cutoff once per run, then reads matching
 * unbookmarked rows in pages of at most 1000 and passes each to collect, which deletes the file on
 * disk and then its row.
 */
package com.meldavik.vms.collection;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.AnalyticsFileInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsFilesCollector implements RunnableWithCatch {

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsFilesCollector.class);

    private DataStore dataStore;

    public AnalyticsFilesCollector(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void runWithCatch() throws Exception {

        // use the min start_time as the cutoff
        DateTime minTime = dataStore
                .select(FileInfo.Field.START_TIME.min(DateTime.class),
                        Query.and(FileInfo.Field.BOOKMARKS.isEmpty(),
                                FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                                FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)))
                .orElseGet(DateTime::now);

        // paging query
        Query<AnalyticsFileInfo> query = Query.and(
                AnalyticsFileInfo.Field.END_TIME.exists(),
                AnalyticsFileInfo.Field.END_TIME.lessThan(minTime),
                AnalyticsFileInfo.Field.BOOKMARKS.isEmpty()).limit(1000);

        List<AnalyticsFileInfo> filesToDelete;
        // The loop ends only when a read returns no rows; each pass sees new rows because collect
        // removes every row it handles, so a full page of 1000 is followed by the next matching
        // rows until none remain.
        do {
            filesToDelete = dataStore.readAll(AnalyticsFileInfo.class, query);

            filesToDelete.forEach(this::collect);

        } while (!filesToDelete.isEmpty());
    }

    private void collect(AnalyticsFileInfo fileInfo) {
        Path filePath = fileInfo.getPath();
        LOG.debug("Deleting file info {}", filePath);

        // A missing file is not an error, and a failed delete is only logged; the row is removed
        // either way, so that file is not picked up again.
        try {
            // delete the file
            Files.deleteIfExists(filePath);
        } catch (IOException e) {
            LOG.warn("Failed to delete file: {}", filePath, e);
        }

        // remove file info
        dataStore.remove(fileInfo);

        LOG.debug("Deleted file: {}", filePath);
    }
}
