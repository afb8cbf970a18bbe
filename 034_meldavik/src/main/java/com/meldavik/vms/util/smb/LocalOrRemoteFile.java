/*
 * Wraps one path that is either handled through java.io/java.nio on this machine or through a
 * RemoteFile when it is a UNC-style path with a user name. The constructor fixes the mode once in
 * isLocal, and every operation then branches on it, so only the fields for that mode are ever set.
 * Results are reported the same way for both modes: booleans for success, a long of zero for a
 * size that could not be read, and Optional or empty lists where nothing exists. newInstance and
 * newRelativeInstance reuse the remote credentials so derived paths stay in the same mode, and
 * close releases the remote connection.
 */
package com.meldavik.vms.util.smb;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.hierynomus.msfscc.fileinformation.ShareInfo;
import com.meldavik.vms.util.io.FastFileDelete;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalOrRemoteFile implements Closeable {
	private static final Logger LOG = LoggerFactory.getLogger(LocalOrRemoteFile.class);
	
    /**
     * localPath and localFile are set only in local mode and remoteFile only in remote mode; the
     * others stay null.
     */
    private String localPath = null;
    private File localFile = null;

    private RemoteFile remoteFile = null;
    
    private final boolean isLocal;

    public LocalOrRemoteFile (String path) {
        this(path, "", "", "");
    }

    public LocalOrRemoteFile (String path, String domain, String userName, String password) {
    	this(path, domain, userName, password, -1);
    }
    
    /**
     * Backslashes become slashes first, so "\\\\srv\\share\\a" turns into "//srv/share/a"; such a
     * path goes remote only with a non-empty user name, otherwise even a UNC path is opened as a
     * local File. A negative timeout selects the RemoteFile constructor without a timeout
     * argument.
     */
    public LocalOrRemoteFile (String path, String domain, String userName, String password, int remoteTimeoutInSeconds) {
        Preconditions.checkNotNull (path);
        path = path.replace("\\", "/");
        isLocal = (path.startsWith("//") == false || Strings.isNullOrEmpty(userName));

        if (!isLocal) {
        	if (remoteTimeoutInSeconds < 0) {
        		remoteFile = new RemoteFile (path, domain, userName, password);
        	} else {
        		remoteFile = new RemoteFile (path, domain, userName, password, remoteTimeoutInSeconds);
        	}
        } else {
            localPath = getLocalPath (path);
            localFile = getLocalFile (path);
        }

    }

    /**
     * For a local copy the credentials are null, which still selects local mode; no timeout is
     * passed, so a remote copy uses the RemoteFile constructor without one.
     */
    public LocalOrRemoteFile (LocalOrRemoteFile copy) throws RemoteIOException {
        this ( copy.getPath(),
              copy.isLocal ? null : copy.remoteFile.getDomain(),
              copy.isLocal ? null : copy.remoteFile.getUser(),
              copy.isLocal ? null : copy.remoteFile.getPassword());
    }

    public LocalOrRemoteFile newInstance (String path) {
        Preconditions.checkNotNull (path);
        if (remoteFile != null) {
            return new LocalOrRemoteFile (path, remoteFile.getDomain(), remoteFile.getUser(), remoteFile.getPassword());
        } else {
            return new LocalOrRemoteFile (path);
        }
    }

    /**
     * Joins with a single slash, so a parent at "//srv/share/dir" and "a.txt" give
     * "//srv/share/dir/a.txt" with the same credentials.
     */
    public LocalOrRemoteFile newRelativeInstance (String path) {
        return newInstance (getPath() + "/" + path);
    }

    private File getLocalFile (String path) {
        File theLocalFile = null;
        if (isLocal) {
            theLocalFile = new File(path);
        }

        return theLocalFile;
    }

    public boolean isLocal() {
        return isLocal;
    }
    
    /**
     * Empty in local mode, since only a remote file has a share.
     */
    public Optional<ShareInfo> getRemoteShareInfo() throws RemoteIOException {
    	if (remoteFile != null) {
    		return Optional.of(remoteFile.getShareInfo());
    	}
    	
    	return Optional.empty();
    }

    /**
     * Makes a single init attempt when the remote side is disconnected and fails with
     * CONNECTION_FAILED if that does not connect; local mode needs no connection.
     */
    public void checkConnection() throws RemoteIOException {
        if (isLocal) return;
        if (!remoteFile.isConnected()) {
            remoteFile.init();
            if (!remoteFile.isConnected())
                throw new RemoteIOException (ErrorCode.CONNECTION_FAILED, "Connection not established");
        }
    }

    public boolean exists() throws RemoteIOException{
        boolean exists = false;

        if (isLocal) {
            exists = localFile.exists();
        } else  {
            exists = remoteFile.exists();
        }

        return exists;
    }

    public boolean isDirectory() throws RemoteIOException, IOException {
        boolean isDirectory = false;

        if (isLocal) {
            isDirectory = localFile.isDirectory();
        } else {
            isDirectory = remoteFile.isDirectory();
        }

        return isDirectory;
    }

    public boolean isFile() throws RemoteIOException, IOException {
        boolean isFile = false;

        if (isLocal) {
            isFile = localFile.isFile();
        } else {
            isFile = remoteFile.isFile();
        }

        return isFile;
    }

    /**
     * Checks isFile first, so a directory or a missing path reports a length of zero in both
     * modes.
     */
    public long length() throws IOException, RemoteIOException {
        if (isFile()) {
            if (isLocal) {
                return localFile.length();
            } else {
                return remoteFile.length();
            }
        } else {
            return 0;
        }



    }

    /**
     * The remote branch reports true whenever rename returns without throwing, while the local
     * branch passes on File.renameTo's result.
     */
    public boolean renameTo (String destFileName) throws RemoteIOException, MalformedURLException, IOException {
        boolean success = true;
        if (isLocal) {
            File destFile   = new File(destFileName);
            success         = localFile.renameTo (destFile);
        } else {
            remoteFile.rename(destFileName, true);
        }

        return success;
    }

    public boolean renameTo (LocalOrRemoteFile destFile) throws RemoteIOException, MalformedURLException, IOException {
        return renameTo(destFile.getPath());
    }

    /**
     * A local directory is removed with all its contents and reported as deleted when no exception
     * escapes; a local path that is neither file nor directory yields false.
     */
    public boolean delete() throws RemoteIOException, IOException {
        boolean deleted = false;

        if (isLocal) {
            if (localFile.isFile()) {
                deleted = localFile.delete();
            } else if (localFile.isDirectory()) {
                deleteDirectoryRecursive(localPath);
                deleted = true;
            }
        } else {
            remoteFile.delete();
            deleted = true;
        }

        return deleted;
    }

    /**
     * When fast deletion is available, or in remote mode, the result is true unless a call throws.
     */
    public boolean deleteFile() throws IOException {
        boolean deleted = true;

        if (isLocal) {
            if (FastFileDelete.isFastDeleteAvailable()) {
                FastFileDelete.deleteFile(localPath);
            } else {
                deleted = localFile.delete();
            }
        } else {
            remoteFile.deleteFile();
        }

        return deleted;
    }


    /**
     * Locally, mkdirs returns false if the directory already existed; remotely, the result is
     * whether a directory exists afterwards, so an existing one yields true.
     */
    public boolean mkdirs() throws RemoteIOException {
        boolean dirMade = false;

        if (isLocal) {
            dirMade = localFile.mkdirs();
        } else {
            remoteFile.mkDirs();
            dirMade = remoteFile.isDirectory();
        }

        return dirMade;
    }

    /**
     * Any exception is logged and turned into false rather than thrown.
     */
    public boolean createNewFile() {
        boolean created = false;
        try {
            if (isLocal) {
                created = localFile.createNewFile();
            } else {
                remoteFile.createNewFile();
                created = true;
            }
        } catch (Exception e) {
        	LOG.info("Failed to created file", e);
        }

        return created;
    }


    /**
     * The flag only reaches the remote stream; a local FileOutputStream truncates an existing
     * file.
     */
    public OutputStream getOutputStream (boolean closeFileWhenStreamCloses) throws RemoteIOException, FileNotFoundException, IOException {
        OutputStream os = null;

        if (isLocal) {
            os = new FileOutputStream(localFile);
        } else {
            os = remoteFile.getOutputStream(closeFileWhenStreamCloses);
        }

        return os;
    }

    public InputStream getInputStream (boolean closeFileWhenStreamCloses) throws RemoteIOException, FileNotFoundException, MalformedURLException, IOException {
        InputStream is = null;

        if (isLocal) {
            is = new FileInputStream(localFile);
        } else {
            is = remoteFile.getInputStream(closeFileWhenStreamCloses);
        }

        return is;
    }

    public String getPath () {
        String path = "";

        if (isLocal) {
            path = localPath;
        } else {
            path = remoteFile.getUrl();
        }

        return path;
    }

    public String getName() throws RemoteIOException, IOException {
        String name = "";

        if (isLocal) {
            name = localFile.getName();
        } else {
            name = remoteFile.getFileName();
        }

        return name;
    }

    private String getLocalPath (String path) {
        String theLocalPath = null;
        if (isLocal) {
            theLocalPath = path;
        }

        return theLocalPath;
    }

    /**
     * Files are deleted as they are visited and each directory only after its contents in
     * postVisitDirectory; a failed visit ends the walk and leaves the remaining entries in place.
     */
    private void deleteDirectoryRecursive (String dir) throws IOException{
        Preconditions.checkNotNull (dir);
        Path dirPath = Paths.get (dir);

        if (Files.exists(dirPath)) {
            Files.walkFileTree (dirPath, new SimpleFileVisitor<Path>() {
                public FileVisitResult visitFile (Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete (file);
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException {
                    return FileVisitResult.TERMINATE;
                }

                public FileVisitResult postVisitDirectory (Path directory, IOException exception) throws IOException {
                    Files.delete (directory);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * File.getTotalSpace returns zero for a path that does not exist, so the loop climbs parents
     * until one answers, e.g. a not yet created "/data/new/x" falls back to "/data/new", then
     * "/data"; a relative name without a parent stays at zero.
     */
    public long getTotalSpace() throws RemoteIOException {
    	long totalSpace = 0;
    	
    	if (isLocal) {
    		File temp = localFile;
    		while (temp != null && totalSpace == 0) {
    			totalSpace = temp.getTotalSpace();
    			temp = temp.getParentFile();
    		}
    	} else {
    		totalSpace = remoteFile.getTotalSpace();
    	}
    	
    	return totalSpace;
    }
    
    /**
     * Uses the same parent climb as getTotalSpace for a path that does not exist yet.
     */
    public long getFreeSpace() throws RemoteIOException {
    	long freeSpace = 0;
    	
    	if (isLocal) {
    		File temp = localFile;
    		while (temp != null && freeSpace == 0) {
    			freeSpace = temp.getFreeSpace();
    			temp = temp.getParentFile();
    		}
    	} else {
    		freeSpace = remoteFile.getFreeSpace();
    	}
    	
    	return freeSpace;
    }
    
    /**
     * Compares the requested byte count with the free space of the nearest existing ancestor and
     * throws DISK_FULL when it is smaller.
     */
    public void checkFreeSpace(long length) throws RemoteIOException {
    	long freeSpace = this.getFreeSpace();
    	if (freeSpace < length) {
    		throw new RemoteIOException(ErrorCode.DISK_FULL, "Not enough disk space available on local storage");
    	}
    }

    /**
     * The output stream is closed through the buffered wrapper by try-with-resources; the caller's
     * input stream is left open.
     */
    public void writeInputStreamToFile (InputStream is) throws RemoteIOException, FileNotFoundException, IOException {
        BufferedInputStream bis = new BufferedInputStream(is);

        OutputStream os = isLocal ?
        		new FileOutputStream(localPath)
                : remoteFile.getOutputStream(false);

        try (BufferedOutputStream bos = new BufferedOutputStream(os)) {
            write (bis, bos);
        }
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1, writing only the bytes actually
     * read.
     */
    private void write (BufferedInputStream is, BufferedOutputStream os) throws IOException {
        int numBytesRead;
        byte[] buffer = new byte [1024];

        numBytesRead = is.read(buffer);
        while (numBytesRead != -1) {
            os.write (buffer, 0, numBytesRead);
            numBytesRead = is.read(buffer);
        }
    }

    @Override
    public String toString() {
        String path = "";

        if (isLocal) {
            path = localPath;
        } else {
            path = remoteFile.getUrl();
        }

        return path;
    }

    public void walkDir (FileVisitor<Path> visitor) throws IOException {
        if (isLocal) {
            Files.walkFileTree(Paths.get(localPath), visitor);
        } else {
            remoteFile.walkDir(visitor);
        }
    }

    /**
     * Locally this lists the directory's entries and checks for zero.
     */
    public boolean isDirEmpty() throws RemoteIOException {
        if (isLocal) {
            return Paths.get (localPath).toFile().list().length == 0;
        } else {
            return remoteFile.isDirEmpty();
        }
    }

    @Override
    public void close() {
        if (!isLocal)
            remoteFile.close();
    }

    /**
     * File.list returns null when the path is not a directory or cannot be read, which becomes an
     * empty list.
     */
    public List<String> list() throws RemoteIOException {
        if (isLocal) {
            String[] list = localFile.list();
            return list == null ? Collections.emptyList() : Arrays.asList(list);
        } else {
            return remoteFile.list();
        }
    }
    
    /**
     * The local creation time is read from file attributes as epoch milliseconds and wrapped in a
     * Joda DateTime in the default time zone.
     */
    public DateTime getCreationTime() throws IOException
    {
    	if (isLocal)
    	{
    		BasicFileAttributes attr = Files.readAttributes(localFile.toPath(), BasicFileAttributes.class);
    		return new DateTime(attr.creationTime().toMillis());
    	}
    	else
    	{
    		return remoteFile.getCreationTime();
    	}
    }
}
