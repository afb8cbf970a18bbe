package com.meldavik.vms.framestore.common;

import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.io.FileAccessFactory;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Utility methods for accessing media files.
 */
public class FileAccessUtil
{
    private FileAccessUtil()
    {
    }

    /**
     * Get an appropriate recursive file accessor for the given path, provided the volume for that path.
     * 
     * @param path
     *            The path to access/explore.
     * @param vol
     *            The volume that owns that path.
     * @see FileAccessFactory
     * @return An object that abstracts away file system access.
     */
    public static NioFileAccess getFileAccess(Path path, VolumeInfo vol)
    {
        // Stays null when the volume has no password, and is then passed on as null.
        String pw = null;
        var password = vol.getPassword();
        if (password.isPresent())
            pw = CryptoUtil.decryptString(password.get());
        // A missing username or domain is passed as an empty string, not null.
        return FileAccessFactory.create(path, vol.getUsername().orElse(""), pw, vol.getDomain().orElse(""));
    }
    
    
    /**
     * Get a local or remote file for the given path, using the credentials of the volume.
     * 
     * @param path
     *            The path of the file.
     * @param vol
     *            The volume that owns that path.
     * @return The file.
     * @throws IOException 
     */
    public static LocalOrRemoteFile getFile(Path path, VolumeInfo vol) throws IOException
    {
    	String pw = null;
        var password = vol.getPassword();
        if (password.isPresent())
            pw = CryptoUtil.decryptString(password.get());
        
    	// The order here is domain, user, password, which differs from getFileAccess.
    	return new LocalOrRemoteFile(path.toString(), vol.getDomain().orElse(""), 
    			vol.getUsername().orElse(""), pw);
    }
}
