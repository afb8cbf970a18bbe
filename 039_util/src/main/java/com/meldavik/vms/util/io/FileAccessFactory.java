package com.meldavik.vms.util.io;

import com.meldavik.vms.util.smb.RemoteFileChannel;
import com.meldavik.vms.util.smb.RemoteFileUtils;

import java.nio.file.Path;

/**
 * Simple factory to determine which {@link NioFileAccess} implementation is appropriate for the given file system
 * {@link Path}.
 *
 * @see FileAccessChannel
 * @see RemoteFileChannel
 */
public class FileAccessFactory {

    /**
     * Static factory only; it is never instantiated.
     */
    private FileAccessFactory() {

    }

    /**
     * Returns a {@link FileAccessChannel} implementation for the {@link Path}.
     *
     * @param path A local {@link Path} to file.
     * @return A {@link NioFileAccess} implementation.
     */
    public static NioFileAccess create(Path path) {
        return new FileAccessChannel(path);
    }

    /**
     *Returns a {@link FileAccessChannel} implementation for the {@link Path} if a local path.
     * If the path is an UNC (network) path, returns a {@link RemoteFileChannel} implementation.
     *
     * @param path A local or remote {@link Path} to file.
     * @param username The Windows UNC username to use for network access to the file.
     * @param password The Windows UNC password to use for network access to the file.
     * @param domain The Windows UNC domain for the file.
     * @return A {@link NioFileAccess} implementation.
     */
    public static NioFileAccess create(Path path, String username, String password, String domain) {
        // Decides local versus remote from the UNC form of the path: a leading double backslash
        // means a network share.
        String unc = RemoteFileUtils.toUncFormat(path.toString());
        if (unc.startsWith("\\\\")) {
            // The argument order differs from this method's: domain comes before username and
            // password.
            return RemoteFileChannel.create(path, domain, username, password);
        } else {
            return create(path);
        }
    }
}
