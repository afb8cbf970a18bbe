/*
 * Copies recording file metadata from the source database into the local store through a
 * producer-consumer pipeline. migrate first empties the local segment and clip tables, then starts
 * one task per volume on the context executor. Each task pages through that volume's file rows,
 * opens each file and queues one FileData per stream it contains. The calling thread drains the
 * queue in transactions of up to PAGE_SIZE entries and routes each entry to a processor keyed by
 * audio flag and stream number. At the end it calls onCompletion on every processor. Only the
 * calling thread touches processorMap; the queue is the one thing the volume tasks share with it.
 */
package com.meldavik.vms.ds.migration;

import com.google.common.net.MediaType;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.PagingHelper;
import com.meldavik.vms.ds.migration.types.VideoFile;
import com.meldavik.vms.dsvideo.XPAReader;
import com.meldavik.vms.dsvideo.XPAStreamInfo;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDataMigrator {

    private static final Logger LOG = LoggerFactory.getLogger(FileDataMigrator.class);
    /**
     * Serves both as the source read page size and as the most queue entries committed in one
     * transaction.
     */
    private static final int PAGE_SIZE = 555;

    private MigrationContext context;
    private Map<Long, VolumeInfo> volumesByDsStorageId;
    /**
     * Unbounded, so volume tasks never block when adding; the draining thread is its only reader.
     */
    private BlockingQueue<FileData> processedFileQueue = new LinkedBlockingQueue<>();
    private Map<Object, DataSourceFileDataProcessor> processorMap = new HashMap<>();

    /**
     * One queued unit: a single stream of a single file, along with the volume it was found on.
     */
    public static class FileData {
        VolumeInfo volumeInfo;
        Path path;
        XPAStreamInfo streamInfo;

        FileData(VolumeInfo volumeInfo, Path path, XPAStreamInfo streamInfo) {
            this.volumeInfo = volumeInfo;
            this.path = path;
            this.streamInfo = streamInfo;
        }
    }

    public FileDataMigrator(MigrationContext context,  Map<Long, VolumeInfo> volumesByDsStorageId) {
        this.context = context;
        this.volumesByDsStorageId = volumesByDsStorageId;
    }

    public void migrate() throws InterruptedException {
        // LogicalTautology matches every row, so all existing segments and clips are deleted
        // before any file is processed.
        context.vxDataStore.removeAll(SegmentInfo.class, (Operation) new LogicalTautology());
        context.vxDataStore.removeAll(ClipInfo.class, (Operation) new LogicalTautology());
        
        LOG.info("Migrating file data");
        // Counts volumes still being read. With an empty map the count starts at zero, and the
        // loop below stops after one poll that waits 15 seconds.
        CountDownLatch remainingVolumes = new CountDownLatch(volumesByDsStorageId.size());
        volumesByDsStorageId.forEach((storageId, volume) -> context.executor.execute((RunnableWithCatch) () -> {
            try {
                migrateFilesFromVolume(storageId, volume);
            } finally {
                remainingVolumes.countDown();
            }
        }));

        // Keeps going until every volume reader has finished and the queue has been drained.
        while (pollQueuedFileData() || remainingVolumes.getCount() > 0 || !processedFileQueue.isEmpty()) {
            LOG.info("Inserted a page of file data");
        }
        // Runs only after every volume task has finished and the queue is empty, so each processor
        // has already received all its entries.
        processorMap.values().forEach(DataSourceFileDataProcessor::onCompletion);
    }

    /**
     * Polls up to PAGE_SIZE entries, waiting at most 15 seconds for each, and commits them as one
     * transaction. Returns true only for a full page, which tells migrate that more may be
     * waiting. A partial or empty page is still committed.
     */
    private boolean pollQueuedFileData() throws InterruptedException {
        try (final DbTransaction tx = context.vxDataStore.beginReadWriteTransaction()) {
            int entriesToCommit = 0;
            for (; entriesToCommit < PAGE_SIZE; ++entriesToCommit) {
                FileData fileInfo = processedFileQueue.poll(15, TimeUnit.SECONDS);
                if (fileInfo == null) {
                    break;
                }
                int streamNumber = fileInfo.streamInfo.getStreamNumber();
                boolean audio = fileInfo.streamInfo.getType().is(MediaType.ANY_AUDIO_TYPE);
                // The key is the pair (audio, streamNumber), so audio stream 1 and video stream 1
                // get separate processors, each created the first time its key appears.
                DataSourceFileDataProcessor processor = processorMap.computeIfAbsent(Pair.of(audio, streamNumber), idx -> new DataSourceFileDataProcessor(context.vxDataStore, streamNumber, audio));
                processor.process(fileInfo);
                LOG.info("Inserted file {}", fileInfo.path);
            }
            tx.commit();
            return entriesToCommit == PAGE_SIZE;
        }
    }

    private void migrateFilesFromVolume(Long storageId, VolumeInfo volume) {
        DataStore dataStore = context.dsDataStore;
        // Reads only this volume's files, ordered by file date and then by file number.
        PagingHelper<VideoFile> filePager = new PagingHelper<>(VideoFile.Field.VIDEOFILEID,
                Query.and(VideoFile.Field.STORAGELOCATIONID.isEqualTo(storageId)).orderAsc(VideoFile.Field.FILEDATE).orderAsc(VideoFile.Field.FILENUMBER));

        List<VideoFile> pageOfFiles;
        do {
            pageOfFiles = dataStore.readAll(VideoFile.class, filePager.nextPageQuery(PAGE_SIZE));
            // Only a full page moves the pager on, and a shorter page ends the loop. A volume
            // holding exactly 555 files therefore costs one extra read that returns nothing.
            if (pageOfFiles.size() == PAGE_SIZE) {
                filePager.setLast(pageOfFiles.get(PAGE_SIZE - 1));
            }
            pageOfFiles.forEach(file -> migrateFile(volume, file));
        } while (pageOfFiles.size() == PAGE_SIZE);
    }

    private DateTime fileTimeFromVideoFile(VideoFile file) {
        // getFifteenMinute counts fifteen-minute intervals from the epoch. For example, a value of
        // 4 gives 4 × 15 × 60,000 = 3,600,000 ms, one hour after the epoch.
        long millis = 15l * TimeUnit.MINUTES.toMillis(file.getFifteenMinute());
        return new DateTime(millis);
    }

    private void migrateFile(VolumeInfo volume, VideoFile file) {
        DateTime time = fileTimeFromVideoFile(file);
        // Month and day come from the DateTime in the default time zone. For example, file number
        // 255 on month 3, day 7 gives <volume>/03/07/000000FF.XPA.
        Path path = Paths.get(volume.getPath(), String.format("%02d", time.getMonthOfYear()), String.format("%02d", time.getDayOfMonth()),
                String.format("%08X.XPA", file.getFileNumber()));
        try (XPAReader reader = new XPAReader(FileAccessUtil.getFileAccess(path, volume))) {
            reader.open();
            reader.readAllIndexEntries();
            reader.getStreamInfo().forEach(info -> {
                processedFileQueue.add(new FileData(volume, path, info));
            });
            LOG.info("Processed {}", path);
        } catch (IOException ex) {
            LOG.info("Failed to read file {}", path);
        } catch (Exception ex) {
            LOG.warn("Failed to migrate file {}", path, ex);
        }
    }
}
