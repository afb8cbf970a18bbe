/*
 * Writes an export's data stream as a zip file and marks the export record as successful. It picks
 * the target directory, either a per-export location opened with the stored credentials or the
 * shared default directory. It then searches for an unused file name and writes the stream inside
 * a Transaction whose rollback action deletes the file. The final state, including size and path,
 * is committed in a read-write database transaction. A RemoteIOException is turned into an
 * ExportNetworkStorageException carrying a mapped reason code.
 */
package com.meldavik.vms.server.exports;

import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.exports.viewmodel.ExportFinalizationException;
import com.meldavik.vms.exports.viewmodel.ExportNetworkStorageException;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.platform.SystemUtils;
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
    /**
     * Username used when an access to a path starting with a backslash is retried as anonymous.
     */
    private static final String ANON_USER = "anon";
    private ExportInfo export;
    private DataStore dataStore;
    /**
     * Read on every call to write, so a new default directory placed in the shared reference
     * applies to the next export.
     */
    private AtomicReference<LocalOrRemoteFile> defaultExportDirRef;
    
    public ExportWriter(ExportInfo export, DataStore dataStore, AtomicReference<LocalOrRemoteFile> exportDirRef) {
        this.export = export;
        this.dataStore = dataStore;
        this.defaultExportDirRef = exportDirRef;
    }
    
    public void write(InputStream is, long approximateLength) throws IOException, ExportFinalizationException, ExportNetworkStorageException {
        LocalOrRemoteFile exportDir = null;
        boolean altLocation = false;
        
        // An export counts as an alternate location only when its path is present and differs from
        // the current default directory's path. A path equal to the default is handled like the
        // default.
        if (export.getPath().isPresent() && !export.getPath().get().equals(defaultExportDirRef.get().getPath())) {
            // Absent domain, username or password become null, and a stored password is decrypted
            // before use.
            exportDir = new LocalOrRemoteFile(
                export.getPath().get(), 
                export.getPathDomain().orElse(null), 
                export.getPathUsername().orElse(null), 
                export.getPathPassword().map(CryptoUtil::decryptString).orElse(null)
            );
            
            // Only paths starting with a backslash get the anonymous retry. Thanks to
            // short-circuiting, mkdirs is tried only when no username is stored and the directory
            // does not exist. The retry happens only if that mkdirs call also fails.
            if (export.getPath().get().startsWith("\\")) {
                if (export.getPathUsername().isEmpty() &&
                    !exportDir.exists() &&
                    !exportDir.mkdirs()) {
                        
                    // Retry as anonymous
                    exportDir = new LocalOrRemoteFile(export.getPath().get(), null, ANON_USER, null);
                }
            }
            
            // Set for every non-default path, including one reopened as anonymous.
            altLocation = true;
        } else {
            exportDir = defaultExportDirRef.get();
        }
        
        // An unnamed export uses its id as the base file name.
        String toBeFileName = export.getName().orElse(export.getId());
        String zipFileName = makeFileName(toBeFileName);
        
        // Find an available name from trying these names: Export.zip, Export1.zip, Export2.zip, ...
        try (LocalOrRemoteFile exportFileTemp = exportDir.newRelativeInstance(zipFileName)) {
            // For example, if "Export.zip" exists, the loop tries "Export1.zip", "Export2.zip" and
            // so on, keeping the first name that does not exist. The counter is appended before
            // makeFileName sanitizes the result.
            if (exportFileTemp.exists()) {
                int i = 1;
                String originalFileName = toBeFileName;
                boolean exists = true;
                do {
                    toBeFileName = originalFileName + i++;
                    zipFileName = makeFileName(toBeFileName);
                    try (LocalOrRemoteFile temp = exportDir.newRelativeInstance(zipFileName)) {
                        exists = temp.exists();
                    }
                } while (exists);
            }
        }
        
        // Both resources are closed in reverse order when the block exits, whether it completes or
        // throws.
        try (Transaction<RuntimeException> exportTx = Transaction.begin();
            LocalOrRemoteFile exportFile = exportDir.newRelativeInstance(zipFileName)) {
            LOG.info("Writing export {}", zipFileName);
            
            Preconditions.checkState(exportFile.isLocal() == exportDir.isLocal());
            // Called before the rollback action is registered and before any byte is written.
            exportFile.checkFreeSpace(approximateLength);
            
            // Registers deletion of the written file as this transaction's rollback action; end()
            // is reached only after the database commit.
            exportTx.registerRollbackAction(() -> {
                exportFile.delete();
            });
            exportFile.writeInputStreamToFile(is);
            
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                // The record is re-read inside the transaction. If it is gone,
                // ExportFinalizationException is thrown after the file has already been written.
                ExportInfo info = dataStore.readOne(ExportInfo.class, export.identity())
                    .orElseThrow(() -> new ExportFinalizationException("Export no longer exists"));
                DateTime now = DateTime.now();
                
                // alternate locations and local files keep their full path; remote files in the default directory store only the file name
                String path = (altLocation ? exportFile.getPath() : (exportFile.isLocal() ? exportFile.getPath() : zipFileName));
                
                // On Windows the stored path uses backslashes; for example, "exports/a.zip" is
                // stored as "exports\a.zip".
                info.setStatus(ExportStatusEnum.SUCCESSFUL)
                        .setReason(null)
                        .setCompleted(now)
                        .setLastModified(now)
                        .setStoredLocally(exportFile.isLocal())
                        .setSize(exportFile.length())
                        .setRemaining(0)
                        .setPercentComplete(100.0)
                        .setAlternateLocation(altLocation)
                        .setPath(SystemUtils.IS_WINDOWS ? path.replace("/", "\\") : path);
                
                // Runs before commit, so the committed record no longer holds the username or
                // password of an alternate location.
                clrAltLocationCredsIfNecessary(info);
                tx.commit();
            }
            exportTx.end();
        } catch (RemoteIOException e) {
            // Only RemoteIOException is converted; any other IOException, or
            // ExportFinalizationException, propagates unchanged.
            ExportStatusReasonEnum reason = mapRemoteIOExceptionToSerenityCode(e);
            throw new ExportNetworkStorageException(reason, e.getMessage());
        }
    }
    
    static ExportStatusReasonEnum mapRemoteIOExceptionToSerenityCode(RemoteIOException e) {
        // DISK_FULL, UNAUTHENTICATED and UNRETRIEVABLE map to their own reasons; every other error
        // code maps to STORAGE_UNAVAILABLE.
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
    
    static String makeFileName(String name) {
        // Sanitizing happens before ".zip" is appended, so the extension itself is never altered.
        return FileNameUtil.sanitize(name) + ".zip";
    }
    
    private void clrAltLocationCredsIfNecessary(ExportInfo info) {
        // Applies to the ExportInfo read inside the database transaction, not to the export field
        // held by this writer.
        if (info.isAlternateLocation() && info.getPathUsername().isPresent()) {
            // credentials are only needed for connecting, so they are not kept
            info.setPathUsername(null).setPathPassword(null);
        }
    }
}
