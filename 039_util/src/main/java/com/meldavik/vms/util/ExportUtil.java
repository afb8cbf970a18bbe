package com.meldavik.vms.util;

import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.smb.RemoteIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the export writer, the export manager and the export preparer.
 */
public final class ExportUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ExportUtil.class);

    /**
     * The first bytes of every ZIP archive ("PK\3\4"); an export file that does not start with
     * them is an encrypted one.
     */
    public static final byte[] ZIP_MAGIC_NUMBER = {0x50, 0x4B, 0x03, 0x04};

    private ExportUtil() {
    }

    /**
     * The export status reason shown for a storage failure; failures with no reason of their own
     * count as storage unavailable.
     */
    public static ExportStatusReasonEnum mapRemoteIOExceptionToSerenityCode(RemoteIOException e) {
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

    /**
     * A ZIP file name for the export name that no file in the directory has yet, trying Export.zip,
     * Export1.zip, Export2.zip ... (the name is made safe for a file system first). When the
     * directory cannot be read, the first name is returned and the caller's file operation reports
     * the failure.
     */
    public static String makeUniqueZipFileName(String name, LocalOrRemoteFile directory) {
        String fileName = makeZipFileName(name);
        try {
            for (int i = 1; exists(directory, fileName); i++) {
                fileName = makeZipFileName(name + i);
            }
        } catch (RemoteIOException e) {
            LOG.warn("Could not check the export directory {} for {}", directory, fileName, e);
            return makeZipFileName(name);
        }
        return fileName;
    }

    private static String makeZipFileName(String name) {
        return FileNameUtil.sanitize(name) + ".zip";
    }

    private static boolean exists(LocalOrRemoteFile directory, String fileName) throws RemoteIOException {
        try (LocalOrRemoteFile file = directory.newRelativeInstance(fileName)) {
            return file.exists();
        }
    }
}
