/*
 * Closes out recording files left marked open, with one static helper each for meta, plain and
 * analytics file records. Each helper opens the file on its volume, validates it, and reads its
 * last timestamp as UTC epoch milliseconds. If that time lies after the record's start time, the
 * helper writes it as the end time. Before any check, rollback actions are registered on a
 * Transaction to remove the datastore record and, when the file exists, to delete the file;
 * tx.end() is called only after the record has been updated.
 */
package com.meldavik.vms.framestore.recovery;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.framestore.common.FramestoreFileReader;
import com.meldavik.vms.framestore.common.VxFileReader;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.AnalyticsFileInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramestoreRecovery {

    private static final Logger LOG = LoggerFactory.getLogger(FramestoreRecovery.class);

    /**
     * Maximum number of indexes Framestore should consider valid
     */
    private static final long MAX_INDEXES = 102400;

    private FramestoreRecovery() {
    }

    /**
     * Updates both the file record taken from metaFile.getFile() and the metaFile record itself.
     */
    public static void recoverOpenMetaFile(final MetaFileInfo metaFile, final DataStore datastore)
            throws IOException {
        FileInfo info = metaFile.getFile();
        Path candidatePath = Paths.get(info.getFileName());
        VolumeInfo volume = info.getVolume();

        try (
                SteppedTimeLogger stl = new SteppedTimeLogger(LOG, 500, "Recovering open MetaFile %s", candidatePath);
                LocalOrRemoteFile candidate = FileAccessUtil.getFile(candidatePath, volume);
                Transaction<RuntimeException> tx = Transaction.begin();) {

            // Registered before the existence check, so for a missing file the datastore removal
            // is the only rollback action; the delete is added only for a file that exists.
            tx.registerRollbackAction(() -> datastore.remove(info));

            if (candidate.exists()) {
                tx.registerRollbackAction(() -> candidate.delete());

                try (NioFileAccess fileAccess = FileAccessUtil.getFileAccess(candidatePath, volume);
                        VxFileReader reader = FramestoreFileReader.open(fileAccess)) {
                    if (validate(reader)) {
                        // The UTC zone keeps the stored end time independent of the server's
                        // default time zone.
                        DateTime endTime = new DateTime(reader.getLastTime(), DateTimeZone.UTC);

                        if (endTime.isAfter(info.getStartTime())) {
                            info.setEndTime(endTime)
                                    .setOpen(Boolean.FALSE);

                            // The end is checked again against the meta record's own start: if the
                            // file ends at 10:05 but the meta record starts at 10:06, the meta
                            // record is removed while the file record is still closed with end
                            // 10:05.
                            if (endTime.isAfter(metaFile.getStartTime())) {
                                metaFile.setEndTime(endTime);
                            }
                            else {
                                datastore.remove(metaFile);
                            }

                            // Reached only when validation passed and the end time is strictly
                            // after the start; a last time equal to the record's start fails
                            // isAfter and never gets here.
                            tx.end();
                            LOG.info("Recovered file {}", candidatePath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as recoverOpenMetaFile without a meta record; an IOException from
     * opening or reading the file propagates to the caller.
     */
    public static void recoverOpenFile(final FileInfo info, final DataStore datastore)
            throws IOException {
        Path candidatePath = Paths.get(info.getFileName());

        try (SteppedTimeLogger stl = new SteppedTimeLogger(LOG, 500, "Recovering open File %s", candidatePath);
                LocalOrRemoteFile candidate = FileAccessUtil.getFile(candidatePath, info.getVolume());
                Transaction<RuntimeException> tx = Transaction.begin();) {

            tx.registerRollbackAction(() -> datastore.remove(info));

            if (candidate.exists()) {
                tx.registerRollbackAction(() -> candidate.delete());

                try (NioFileAccess fileAccess = FileAccessUtil.getFileAccess(candidatePath, info.getVolume());
                        VxFileReader reader = FramestoreFileReader.open(fileAccess)) {
                    if (validate(reader)) {
                        DateTime endTime = new DateTime(reader.getLastTime(), DateTimeZone.UTC);

                        if (endTime.isAfter(info.getStartTime())) {
                            info.setEndTime(endTime)
                                    .setOpen(false);

                            tx.end();
                            LOG.info("Recovered file {}", candidatePath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the other two helpers, it sets only the end time and leaves the open flag untouched.
     */
    public static void recoverOpenAnalyticsFile(AnalyticsFileInfo info, DataStore datastore) {
        Path candidatePath = info.getPath();

        try (SteppedTimeLogger stl = new SteppedTimeLogger(LOG, 500, "Recovering open AnalyticsFile %s", candidatePath);
                LocalOrRemoteFile candidate = FileAccessUtil.getFile(candidatePath, info.getVolume());
                Transaction<RuntimeException> tx = Transaction.begin();) {

            tx.registerRollbackAction(() -> datastore.remove(info));

            if (candidate.exists()) {
                tx.registerRollbackAction(() -> candidate.delete());

                try (
                        NioFileAccess access = FileAccessUtil.getFileAccess(info.getPath(), info.getVolume());
                        VxFileReader reader = FramestoreFileReader.open(access);) {

                    if (validate(reader)) {
                        DateTime endTime = new DateTime(reader.getLastTime(), DateTimeZone.UTC);

                        if (endTime.isAfter(info.getStartTime())) {
                            info.setEndTime(endTime);
                            tx.end();
                            LOG.info("Recovered file {}", candidatePath);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // Wrapping the IOException means callers of this helper handle no checked exception,
            // unlike the other two helpers.
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts a file only when its index count is in 1..102399, its start time is strictly before
     * its last time, and no frame's record time is earlier than the start; an index count of 0 or
     * 102400 fails.
     */
    private static boolean validate(VxFileReader reader) {
        if ((reader.getNumIndexes() <= 0) || (reader.getNumIndexes() >= MAX_INDEXES)
                || (reader.getStartTime() >= reader.getLastTime())) {

            LOG.info("Failed validation (indexes, start/end): {}, {}, {}", reader.getNumIndexes(),
                    reader.getStartTime(), reader.getLastTime());
            return false;
        }

        // use frame iterator to validate that all data is valid
        reader.iterBegin();

        // Walks the frames from iterBegin and returns false at the first frame older than the
        // file's start time.
        while (reader.iterValid()) {
            long frameTime = reader.getRecordTime();

            if (frameTime < reader.getStartTime()) {
                LOG.info("Failed validation (frame time): {}", frameTime);
                return false;
            }

            reader.iterNext();
        }

        LOG.info("Validated file!!");
        return true;
    }

}
