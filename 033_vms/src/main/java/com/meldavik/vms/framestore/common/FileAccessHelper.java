/*
 * Opens files on a storage volume by turning the volume's stored connection settings into file
 * access parameters and passing them, with the path, to FileAccessUtil.
 */
package com.meldavik.vms.framestore.common;

import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.io.FileAccessParameters;
import com.meldavik.vms.util.io.FileAccessUtil;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.nio.file.Path;

public class FileAccessHelper {

    private FileAccessHelper() { }

    public static NioFileAccess getFileAccess(Path path, VolumeInfo volume) {
        return getFile(path, volume).createFileAccess();
    }

    public static LocalOrRemoteFile getFile(Path path, VolumeInfo volume) {
        // Passes -1 as the timeout and leaves its meaning to FileAccessUtil.
        return getFile(path, volume, -1);
    }

    public static LocalOrRemoteFile getFile(Path path, VolumeInfo volume, int timeoutInSeconds) {
        return FileAccessUtil.getFile(path.toString(), volumeInfoToFileAccessParameters(volume), timeoutInSeconds);
    }

    public static FileAccessParameters volumeInfoToFileAccessParameters(VolumeInfo volume) {
        // A missing domain, username or password becomes null, and the stored password is
        // decrypted first. The timeout here is fixed at 20 and is separate from the per-call
        // timeout.
        return FileAccessParameters.builder()
                .path(volume.getPath())
                .domain(volume.getDomain().orElse(null))
                .username(volume.getUsername().orElse(null))
                .password(volume.getPassword().map(CryptoUtil::decryptString).orElse(null))
                .useSmb4jAnonymously(volume.isUseAnonymousSmb4j())
                .timeout(20)
                .build();
    }
}
