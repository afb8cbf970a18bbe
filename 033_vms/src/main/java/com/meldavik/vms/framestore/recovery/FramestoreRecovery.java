/*
 * Restores records that were left open: each method checks that the named file exists and reads as
 * a sane framestore file, then stamps the record with the file's last frame time. The shared
 * validate check and a Transaction wrap every attempt. Only tx.end() on the success path marks it
 * complete; any other exit leaves the registered rollback actions, which remove the record and
 * delete the file if it existed. Changes are made through setters on the passed objects; the
 * datastore is called directly only to remove.
 */
package com.meldavik.vms.framestore.recovery;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.framestore.common.FileAccessHelper;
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
     * Exclusive upper bound on the index count: 1024 × 100 = 102400.
     */
    private static final long MAX_INDEXES = 1024 * 100;

    private FramestoreRecovery() {}

    public static void recoverOpenMetaFile(MetaFileInfo metaFile, DataStore datastore) throws IOException {
        FileInfo info = metaFile.getFile();
        // The record holds the full path that was stored when the file was opened.
        Path candidatePath = Paths.get(info.getFileName());
        VolumeInfo volume = info.getVolume();
        try (SteppedTimeLogger stl = new SteppedTimeLogger(LOG, 500, "Recovering open MetaFile %s", candidatePath);
             LocalOrRemoteFile candidate = FileAccessHelper.getFile(candidatePath, volume);
             Transaction<RuntimeException> tx = Transaction.begin()) {
            // Registered before the existence check, so it also covers a file that is missing.
            tx.registerRollbackAction(() -> datastore.remove(info));
            if (candidate.exists()) {
                // Deletion is registered only after the file is seen to exist.
                tx.registerRollbackAction(() -> candidate.delete());
                NioFileAccess fileAccess = FileAccessHelper.getFileAccess(candidatePath, volume);
                try (VxFileReader reader = FramestoreFileReader.open(fileAccess)) {
                    if (validate(reader)) {
                        DateTime endTime = new DateTime(reader.getLastTime(), DateTimeZone.UTC);
                        // An end that is not after the file start leaves the record to the
                        // rollback path; e.g. start 1000 and last frame 1000 fail.
                        if (endTime.isAfter(info.getStartTime())) {
                            info.setEndTime(endTime).setOpen(Boolean.FALSE);
                            // The meta entry is kept only if it also spans time; otherwise only
                            // the meta entry is removed, and the file record is still closed.
                            if (endTime.isAfter(metaFile.getStartTime())) {
                                metaFile.setEndTime(endTime);
                            } else {
                                datastore.remove(metaFile);
                            }
                            tx.end();
                            LOG.info("Recovered file {}", candidatePath);
                        }
                    }
                }
            }
        }
    }

    public static void recoverOpenFile(FileInfo info, DataStore datastore) throws IOException {
        Path candidatePath = Paths.get(info.getFileName());
        try (SteppedTimeLogger stl = new SteppedTimeLogger(LOG, 500, "Recovering open File %s", candidatePath);
             LocalOrRemoteFile candidate = FileAccessHelper.getFile(candidatePath, info.getVolume());
             Transaction<RuntimeException> tx = Transaction.begin()) {
            tx.registerRollbackAction(() -> datastore.remove(info));
            if (candidate.exists()) {
                tx.registerRollbackAction(() -> candidate.delete());
                NioFileAccess fileAccess = FileAccessHelper.getFileAccess(candidatePath, info.getVolume());
                try (VxFileReader reader = FramestoreFileReader.open(fileAccess)) {
                    if (validate(reader)) {
                        DateTime endTime = new DateTime(reader.getLastTime(), DateTimeZone.UTC);
                        if (endTime.isAfter(info.getStartTime())) {
                            // As in the meta-file case, minus the meta step: the end time comes
                            // from the last frame and the open flag is cleared.
                            info.setEndTime(endTime).setOpen(false);
                            tx.end();
                            LOG.info("Recovered file {}", candidatePath);
                        }
                    }
                }
            }
        }
    }

    public static void recoverOpenAnalyticsFile(AnalyticsFileInfo info, DataStore datastore)
    {
        Path candidatePath = info.getPath();
        try {
            try (SteppedTimeLogger stl = new SteppedTimeLogger(LOG, 500, "Recovering open AnalyticsFile %s",
                    candidatePath);
                    LocalOrRemoteFile candidate = FileAccessHelper.getFile(candidatePath, info.getVolume());
                    Transaction<RuntimeException> tx = Transaction.begin()) {
                tx.registerRollbackAction(() -> datastore.remove(info));
                if (candidate.exists()) {
                    tx.registerRollbackAction(() -> candidate.delete());
                    // Here the file access is itself a resource and is closed after the reader.
                    try (NioFileAccess access = FileAccessHelper.getFileAccess(info.getPath(), info.getVolume());
                            VxFileReader reader = FramestoreFileReader.open(access)) {
                        if (validate(reader)) {
                            DateTime endTime = new DateTime(reader.getLastTime(), DateTimeZone.UTC);
                            if (endTime.isAfter(info.getStartTime())) {
                                // Only the end time is set; this record type has no open flag
                                // changed here.
                                info.setEndTime(endTime);
                                tx.end();
                                LOG.info("Recovered file {}", candidatePath);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Wrapped, so this method declares no checked exception, unlike the other two.
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: 0 indexes, 102400 indexes, or a start time equal to the last time each fail at
     * once; 500 indexes with start 1000 and last 2000 go on to the frame scan.
     */
    private static boolean validate(VxFileReader reader) {
        if (reader.getNumIndexes() <= 0 || reader.getNumIndexes() >= MAX_INDEXES ||
                reader.getStartTime() >= reader.getLastTime()) {
            LOG.info("Failed validation (indexes, start/end): {}, {}, {}", reader.getNumIndexes(),
                    reader.getStartTime(), reader.getLastTime());
            return false;
        }
        // Walks the frames from the first; any frame stamped before the file's start time rejects
        // the file, and frame times are not compared with the last time.
        for (reader.iterBegin(); reader.iterValid(); reader.iterNext()) {
            long frameTime = reader.getFrameTime();
            if (frameTime < reader.getStartTime()) {
                LOG.info("Failed validation (frame time): {}", frameTime);
                return false;
            }
        }
        LOG.info("Validated file!!");
        return true;
    }
}
