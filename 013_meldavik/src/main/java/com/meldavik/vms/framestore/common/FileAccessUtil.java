/*
 * Builds local or remote file handles for a path on a storage volume, passing the volume's domain,
 * username and decrypted password, each replaced by an empty string when absent.
 */
package com.meldavik.vms.framestore.common;

import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.io.FileAccessFactory;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.nio.file.Path;

public class FileAccessUtil {
    private FileAccessUtil() {}

    public static NioFileAccess getFileAccess(Path path, VolumeInfo volume) {
        // FileAccessFactory takes username, password, then domain, while LocalOrRemoteFile takes
        // domain first.
        return FileAccessFactory.create(path,
                volume.getUsername().orElse(""),
                volume.getPassword().map(CryptoUtil::decryptString).orElse(""),
                volume.getDomain().orElse(""));
    }

    public static LocalOrRemoteFile getFile(Path path, VolumeInfo volume) {
        return new LocalOrRemoteFile(path.toString(), volume.getDomain().orElse(""),
                volume.getUsername().orElse(""),
                volume.getPassword().map(CryptoUtil::decryptString).orElse(""));
    }

    /**
     * Same as the two-argument getFile but passes a timeout in seconds.
     */
    public static LocalOrRemoteFile getFile(Path path, VolumeInfo volume, int timeoutInSeconds) {
        return new LocalOrRemoteFile(path.toString(), volume.getDomain().orElse(""),
                volume.getUsername().orElse(""),
                volume.getPassword().map(CryptoUtil::decryptString).orElse(""), timeoutInSeconds);
    }
}
