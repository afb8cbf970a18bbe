/*
 * Closes out framestore files that are still marked open by reading each file back and recording
 * its last frame time as the end time. Both public methods open a Transaction, register rollback
 * actions that remove the file's datastore record and, if the file exists, delete it, then call
 * tx.end() only when validate accepts the file and its last time falls after the recorded start.
 * recoverOpenMetaFile also moves the end time of the enclosing meta file, or removes that meta
 * entry.
 */
package com.meldavik.vms.framestore.recovery;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.framestore.common.FramestoreFileReader;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.File;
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
     * 25600 * 4 = 102400, and validate rejects counts at or above it, so accepted files hold 1 to
     * 102399 indexes.
     */
    private static final long MAX_INDEXES = 25600 * 4;

    private FramestoreRecovery() {
        // utility class
    }

    public static void recoverOpenMetaFile(MetaFileInfo metaFile, DataStore datastore) {
        FileInfo info = metaFile.getFile();
        Path candidatePath = Paths.get(info.getFileName());
        VolumeInfo volume = info.getVolume();

        try (Transaction<RuntimeException> tx = Transaction.begin()) {

            // Registered before the existence check, so a missing file still leaves this removal
            // queued while tx.end() is never reached.
            tx.registerRollbackAction(() -> {
                datastore.remove(info);
            });

            try (LocalOrRemoteFile candidate = FileAccessUtil.getFile(candidatePath, volume)) {
                // Try to recover the file
                if( candidate.exists() ){
                    // Deletion is queued only once the file is known to exist.
                    tx.registerRollbackAction(() -> {
                        candidate.delete();
                    });

                    NioFileAccess fileAccess = FileAccessUtil.getFileAccess(candidatePath, volume);

                    try (FramestoreFileReader reader = FramestoreFileReader.open(fileAccess)) {
                        if (validate(reader)) {
                            // The long from getLastTime is used as epoch milliseconds in UTC.
                            DateTime endTime = new DateTime(reader.getLastTime(), DateTimeZone.UTC);
                            // An end time equal to or before the start skips tx.end(), the same as
                            // a failed validation.
                            if (endTime.isAfter(info.getStartTime())) {
                                info.setEndTime(endTime).setOpen(Boolean.FALSE);

                                // If the recovered end is not after the meta file's start, the
                                // meta entry is removed while info keeps its new end time.
                                if (endTime.isAfter(metaFile.getStartTime())) {
                                    metaFile.setEndTime(endTime);
                                } else {
                                    datastore.remove(metaFile);
                                }

                                // This is the only place the transaction is ended, after all
                                // fields are set.
                                tx.end();
                                LOG.info("Recovered file {}", candidatePath);
                            }
                        }
                    }
                }

            }
        } catch (IOException ioException) {
            // IOExceptions from opening or closing the file or reader are rethrown unchecked, so
            // callers need no checked handling.
            throw new RuntimeException(ioException);
        }
    }

    /**
     * Same flow as recoverOpenMetaFile but for a lone FileInfo, with no meta file to adjust.
     */
    public static void recoverOpenFile(FileInfo info, DataStore datastore) {
        Path candidatePath = Paths.get(info.getFileName());
        // Existence is checked through the file's volume, as in recoverOpenMetaFile.
        try (Transaction<RuntimeException> tx = Transaction.begin();
             LocalOrRemoteFile candidate = FileAccessUtil.getFile(candidatePath, info.getVolume())) {

            tx.registerRollbackAction(() -> {
                datastore.remove(info);
            });

            if( candidate.exists() ){
                tx.registerRollbackAction(() -> {
                    candidate.delete();
                });

                NioFileAccess fileAccess = FileAccessUtil.getFileAccess(candidatePath, info.getVolume());

                try (FramestoreFileReader reader = FramestoreFileReader.open(fileAccess)) {
                    if (validate(reader)) {
                        DateTime endTime = new DateTime(reader.getLastTime(), DateTimeZone.UTC);
                        if (endTime.isAfter(info.getStartTime())) {
                            info.setEndTime(endTime).setOpen(false);
                            tx.end();
                            LOG.info("Recovered file {}", candidatePath);
                        }
                    }
                }
            }
        } catch (IOException ioException) {
            throw new RuntimeException(ioException);
        }
    }

    /**
     * Header check first: for example, 0 indexes, 102400 indexes, or a start of 5000 with a last
     * time of 5000 all fail before any frame is read.
     */
    private static boolean validate(FramestoreFileReader reader) {
        // Make sure that we have indexes, then we'll walk through them and
        // assert that we're good
        if (reader.getNumIndexes() <= 0 || reader.getNumIndexes() >= MAX_INDEXES ||
            reader.getStartTime() >= reader.getLastTime()) {
            LOG.info("Failed validation (indexes, start/end): {}, {}, {}",
                    reader.getNumIndexes(), reader.getStartTime(), reader.getLastTime());
            return false;
        }

        // Walk through the file and make sure each frame time is >= startTime
        reader.iterBegin();
        // Every record is visited; the first frame time below the header start time fails the
        // whole file.
        while (reader.iterValid()) {
            long frameTime = reader.getRecordTime();
            if ( frameTime < reader.getStartTime()) {
                LOG.info("Failed validation (frame time): {}", frameTime);
                return false;
            }
            reader.iterNext();
        }
        LOG.info("Validated file!!");
        return true;
    }
}
