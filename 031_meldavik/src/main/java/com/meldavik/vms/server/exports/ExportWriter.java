/*
 * Streams one export's data into a zip file in the current export directory, then marks the
 * export's database record as successful. write reads the shared directory reference once, creates
 * the file relative to it, checks free space, copies the stream and then updates the record in its
 * own read-write transaction. Deleting the file is registered on an outer Transaction, and end()
 * is reached only after the database commit. Remote storage failures surface as
 * ExportNetworkStorageException, carrying a reason code taken from the RemoteIOException error
 * code.
 */
package com.meldavik.vms.server.exports;

import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.exports.viewmodel.ExportFinalizationException;
import com.meldavik.vms.exports.viewmodel.ExportNetworkStorageException;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.smb.RemoteIOException;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportWriter {
    private static final Logger LOG = LoggerFactory.getLogger(ExportWriter.class);
    private ExportInfo export;
    private DataStore dataStore;
    /**
     * Shared with other components; read once per write, so a directory swapped mid-write does not
     * affect a write already in progress.
     */
    private AtomicReference<LocalOrRemoteFile> exportDirRef;

    public ExportWriter(ExportInfo export, DataStore dataStore, AtomicReference<LocalOrRemoteFile> exportDirRef) {
        this.export = export;
        this.dataStore = dataStore;
        this.exportDirRef = exportDirRef;
    }

    public void write(InputStream is, long approximateLength) throws IOException, ExportFinalizationException, ExportNetworkStorageException {
        LocalOrRemoteFile exportDir = exportDirRef.get();
        // The name comes from the export's name, or from its id when no name is set.
        String exportFileName = makeFileName(export);

        try (Transaction<RuntimeException> exportTx = Transaction.begin()) {
            try (LocalOrRemoteFile exportFile = exportDir.newRelativeInstance(exportFileName)) {
                LOG.info("Writing export {}", exportFileName);
                // The file and its directory must agree on local versus remote, because the stored
                // path and the storedLocally flag below both depend on exportFile.isLocal().
                Preconditions.checkState(exportFile.isLocal() == exportDir.isLocal());

                // Runs before any bytes are written, so a lack of space fails without creating a
                // partial file.
                exportFile.checkFreeSpace(approximateLength);

                // Registered before the write starts, so a failed copy, a missing record or a
                // failed commit all leave exportTx unended with the delete pending.
                exportTx.registerRollbackAction(() -> exportFile.delete());
                exportFile.writeInputStreamToFile(is);

                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    // The record is re-read inside this transaction rather than taken from the
                    // field; if it was deleted meanwhile, finalization fails and exportTx is left
                    // unended.
                    ExportInfo info = dataStore.readOne(ExportInfo.class, export.identity())
                            .orElseThrow(() -> new ExportFinalizationException("Export no longer exists"));

                    DateTime now = DateTime.now();

                    info.setStatus(ExportStatusEnum.SUCCESSFUL)
                            .setReason(null)
                            .setCompleted(now)
                            .setLastModified(now)
                            .setPath(exportFile.isLocal() ? exportFile.getPath() : exportFileName)
                            .setStoredLocally(exportFile.isLocal())
                            .setSize(exportFile.length())
                            .setRemaining(0)
                            .setPercentComplete(100.0);

                    tx.commit();
                }
                exportTx.end();
            }
        } catch (RemoteIOException e) {
            ExportStatusReasonEnum reason = mapRemoteIOExceptionToSerenityCode(e);
            throw new ExportNetworkStorageException(reason, e.getMessage());
        }
    }

    /**
     * Any error code other than the three listed, for example a connection failure, maps to
     * STORAGE_UNAVAILABLE.
     */
    static ExportStatusReasonEnum mapRemoteIOExceptionToSerenityCode(RemoteIOException e) {
        switch (e.getErrorCode()) {
            case DISK_FULL:
                return ExportStatusReasonEnum.STORAGE_FULL;
            case UNAUTHENTICATED:
                return ExportStatusReasonEnum.STORAGE_UNAUTHENTICATED;
            case UNRETRIEVABLE:
                return ExportStatusReasonEnum.UNRETRIEVABLE;
            default:
                return ExportStatusReasonEnum.STORAGE_UNAVAILABLE;
        }
    }

    static String makeFileName(ExportInfo ex) {
        return makeFileName(ex.getName().orElse(ex.getId()));
    }

    static String makeFileName(String name) {
        return FileNameUtil.sanitize(name) + ".zip";
    }
}
