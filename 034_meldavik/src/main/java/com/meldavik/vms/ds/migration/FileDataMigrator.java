/*
 * Rebuilds segment and clip records from legacy recording files. migrate() clears all segments and
 * clips, then starts one reader task per volume on context.executor. Each reader pages through its
 * volume's legacy file rows, opens each file and queues one FileData per stream. The calling
 * thread drains processedFileQueue in transactions of up to PAGE_SIZE entries and hands each entry
 * to a DataSourceFileDataProcessor chosen by audio flag and stream number. It calls onCompletion
 * on every processor at the end. The queue is the only state shared with the reader threads;
 * processorMap is used only by the draining thread.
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
     * Used both as the legacy read page size and as the most entries committed in one transaction.
     */
    private static final int PAGE_SIZE = 555;

    private MigrationContext context;

    private Map<Long, VolumeInfo> volumesByDsStorageId;

    /**
     * Unbounded, so readers never block when they add to it.
     */
    private BlockingQueue<FileData> processedFileQueue = new LinkedBlockingQueue<>();

    /**
     * Keys are Pair(audio, streamNumber), so audio and video streams with the same number get
     * separate processors.
     */
    private Map<Object, DataSourceFileDataProcessor> processorMap = new HashMap<>();

    /**
     * One stream of one legacy file, ready for its processor.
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

    public FileDataMigrator(MigrationContext context, Map<Long, VolumeInfo> volumesByDsStorageId) {
        this.context = context;
        this.volumesByDsStorageId = volumesByDsStorageId;
    }

    public void migrate() throws InterruptedException {

        context.vxDataStore.removeAll(SegmentInfo.class, new LogicalTautology());
        context.vxDataStore.removeAll(ClipInfo.class, new LogicalTautology());

        LOG.info("Migrating file data");

        // One count per volume; with no volumes it starts at zero and the loop below exits after
        // one empty poll.
        CountDownLatch readersDone = new CountDownLatch(volumesByDsStorageId.size());

        volumesByDsStorageId.forEach((storageId, volume) ->
                context.executor.execute(
                        (RunnableWithCatch) () -> {
                            try {
                                migrateFilesFromVolume(storageId, volume);
                            } finally {
                                // Counting down in finally lets the drain loop end even when a
                                // reader task fails.
                                readersDone.countDown();
                            }
                        }));

        // Draining continues until every reader has finished and the queue is empty.
        while (pollQueuedFileData() || readersDone.getCount() > 0 || !processedFileQueue.isEmpty()) {
            // Logged once per round, even for rounds that committed less than a full page.
            LOG.info("Inserted a page of file data");
        }

        // Runs only after the final commit, when every reader has finished and the queue is empty.
        processorMap.values().forEach(DataSourceFileDataProcessor::onCompletion);
    }

    /**
     * Polls up to PAGE_SIZE entries inside one read-write transaction, waiting up to 15 seconds
     * for each, then commits. It returns true only for a full page: 555 entries gives true and the
     * loop polls again at once, while 554 gives false and the loop checks the latch and queue.
     */
    private boolean pollQueuedFileData() throws InterruptedException {

        try (DbTransaction tx = context.vxDataStore.beginReadWriteTransaction()) {

            int entriesToCommit = 0;

            for (; entriesToCommit < PAGE_SIZE; ++entriesToCommit) {
                FileData fileInfo = processedFileQueue.poll(15, TimeUnit.SECONDS);
                if (fileInfo == null) {
                    break;
                }

                int streamNumber = fileInfo.streamInfo.getStreamNumber();
                final boolean audio = fileInfo.streamInfo.getType().is(MediaType.ANY_AUDIO_TYPE);
                final DataSourceFileDataProcessor processor = processorMap.computeIfAbsent(Pair.of(audio, streamNumber), idx -> {
                    return new DataSourceFileDataProcessor(context.vxDataStore, streamNumber, audio);
                });
                processor.process(fileInfo);
                LOG.info("Inserted file {}", fileInfo.path);

            }

            tx.commit();

            return entriesToCommit == PAGE_SIZE;
        }
    }

    /**
     * Pages through the volume's files by VIDEOFILEID, in file-date then file-number order. The
     * last row is recorded only for a full page, and the first short page ends the loop, so
     * exactly 555 files cost a second, empty read.
     */
    private void migrateFilesFromVolume(Long storageId, VolumeInfo volume) {

        DataStore dataStore = context.dsDataStore;

        PagingHelper<VideoFile> filePager = new PagingHelper<VideoFile>(VideoFile.Field.VIDEOFILEID,
                Query.and(VideoFile.Field.STORAGELOCATIONID.isEqualTo(storageId))
                .orderAsc(VideoFile.Field.FILEDATE)
                .orderAsc(VideoFile.Field.FILENUMBER));

        List<VideoFile> pageOfFiles;
        do {
            pageOfFiles = dataStore.readAll(VideoFile.class, filePager.nextPageQuery(PAGE_SIZE));
            if (pageOfFiles.size() == PAGE_SIZE) {
                filePager.setLast(pageOfFiles.get(PAGE_SIZE - 1));
            }

            pageOfFiles.forEach(file -> migrateFile(volume, file));

        } while (pageOfFiles.size() == PAGE_SIZE);
    }

    /**
     * The stored value counts 15-minute intervals since the epoch: 4 gives 4 minutes, or 240000
     * ms, times 15, which is 3600000 ms, one hour past the epoch.
     */
    private DateTime fileTimeFromVideoFile(VideoFile file) {
        long millis = TimeUnit.MINUTES.toMillis(file.getFifteenMinute());
        millis *= 15;

        return new DateTime(millis);
    }

    private void migrateFile(VolumeInfo volume, VideoFile file) {

        DateTime time = fileTimeFromVideoFile(file);

        // Builds volume/MM/DD/NNNNNNNN.XPA, with the month and day taken in the default time zone
        // and the file number as 8 uppercase hex digits. For example, number 255 on 7 March gives
        // 03/07/000000FF.XPA.
        Path path = Paths.get(volume.getPath(),
                String.format("%02d", time.getMonthOfYear()),
                String.format("%02d", time.getDayOfMonth()),
                String.format("%08X.XPA", file.getFileNumber()));

        // Streams are queued only after all index entries have been read, and the reader is closed
        // whatever happens.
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
