/*
 * Wraps one path so callers can run the same file operations against local disk or remote storage
 * without branching themselves. The constructor turns backslashes into forward slashes and picks
 * the mode once: a path starting with "//" is remote and is handed, with domain, user and
 * password, to a RemoteFile; any other path is kept as a string plus a java.io.File. Every public
 * operation then branches on that fixed mode, using java.io/java.nio locally and delegating to the
 * RemoteFile otherwise. newInstance and newRelativeInstance carry the remote credentials forward,
 * and close releases only the remote handle.
 */
package com.meldavik.vms.util.smb;

import com.google.common.base.Preconditions;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File utility class that allows all file operations to be used based on either a local
 * or remote path (i.e. no need for special casing for local paths vs remote paths on a case by case basis).
 * Paths starting with "//" are treated as remote, everything else as local.
 */
public class LocalOrRemoteFile implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(LocalOrRemoteFile.class);

    /**
     * In local mode only localPath and localFile are set; in remote mode only remoteFile is set,
     * so each method must branch on isLocal before touching any of them.
     */
    private String localPath = null;
    private File localFile = null;
    private RemoteFile remoteFile = null;

    private final boolean isLocal;

    /**
     * For a remote path this passes empty strings as domain, user and password to RemoteFile.
     */
    public LocalOrRemoteFile(String path) throws RemoteIOException {
        this(path, "", "", "");
    }

    public LocalOrRemoteFile(String path, String domain, String userName, String password) throws RemoteIOException {
        Preconditions.checkNotNull(path);

        // we only accept things with forward slashes because
        // (1) windows handles forward slashes just as well for local paths, and
        // (2) remote paths are handled with forward slashes
        path = path.replace("\\", "/");

        // Tested after the backslash replacement, so a path like \\server\share becomes
        // //server/share and counts as remote.
        this.isLocal = !path.startsWith("//");

        if (!this.isLocal) {
            this.remoteFile = new RemoteFile(path, domain, userName, password);
        } else {
            // Depends on isLocal being assigned first, because both helpers return null when it is
            // false.
            this.localPath = getLocalPath(path);
            this.localFile = getLocalFile(path);
        }
    }

    /**
     * Credentials are copied only from a remote instance; a local instance builds the new one with
     * empty credentials, even when the new path is remote.
     */
    public LocalOrRemoteFile newInstance(String path) throws RemoteIOException {
        Preconditions.checkNotNull(path);

        if (remoteFile != null) {
            return new LocalOrRemoteFile(path, remoteFile.getDomain(), remoteFile.getUser(), remoteFile.getPassword());
        }

        return new LocalOrRemoteFile(path);
    }

    /**
     * Joins with a single "/", e.g. local base "C:/data" plus "a.txt" gives "C:/data/a.txt"; for a
     * remote base the prefix is whatever remoteFile.getUrl() returns.
     */
    public LocalOrRemoteFile newRelativeInstance(String path) throws RemoteIOException {
        return newInstance(getPath() + "/" + path);
    }

    private File getLocalFile(String path) {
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
     * Forces a connection check on the remote file so that any connection-related
     * problems can be discovered and handled prior to attempting a disk operation
     *
     * @throws RemoteIOException if the connection could not be established
     */
    public void checkConnection() throws RemoteIOException {
        // Local files have no connection, so there is nothing to check.
        if (isLocal) {
            return;
        }

        // Only one init attempt is made per call; if the file is still disconnected afterwards,
        // the failure is reported as CONNECTION_FAILED.
        if (!remoteFile.isConnected()) {
            remoteFile.init();
            if (!remoteFile.isConnected()) {
                throw new RemoteIOException(ErrorCode.CONNECTION_FAILED, "Connection not established");
            }
        }
    }

    public boolean exists() throws RemoteIOException {
        boolean exists = false;
        if(isLocal){
            exists = localFile.exists();
        } else {
            exists = remoteFile.exists();
        }
        return exists;
    }

    public boolean isDirectory() throws RemoteIOException, IOException {
        boolean isDirectory = false;
        if(isLocal){
            isDirectory = localFile.isDirectory();
        } else {
            isDirectory = remoteFile.isDirectory();
        }
        return isDirectory;
    }

    public boolean isFile() throws RemoteIOException, IOException {
        boolean isFile = false;
        if(isLocal) {
            isFile = localFile.isFile();
        } else {
            isFile = remoteFile.isFile();
        }

        return isFile;
    }

    /**
     * Returns 0 for directories and missing paths because isFile is checked first, so a result of
     * 0 does not by itself mean an empty file.
     */
    public long length() throws IOException, RemoteIOException {
        if(isFile()) {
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
     * In local mode the result is File.renameTo's boolean; in remote mode true is returned
     * whenever rename returns, so remote failures surface only as exceptions.
     */
    public boolean renameTo(String destFileName) throws RemoteIOException, MalformedURLException, IOException {
        boolean success = true;
        if (isLocal){
            File destFile = new File(destFileName);
            success = localFile.renameTo(destFile);
        } else {
            remoteFile.rename(destFileName, true);
        }
        return success;
    }

    /**
     * Passes the destination's getPath(), which is the URL string when the destination is remote.
     */
    public boolean renameTo(LocalOrRemoteFile destFile) throws RemoteIOException, MalformedURLException, IOException {
        return this.renameTo(destFile.getPath());
    }

    /**
     * In local mode this returns false when the path is neither a file nor a directory, e.g.
     * missing; directories are removed recursively and reported as true once the walk returns.
     */
    public boolean delete() throws RemoteIOException, IOException {
        boolean deleted = false;
        if(isLocal) {
            if(localFile.isFile()) {
                deleted = localFile.delete();
            } else if(localFile.isDirectory()) {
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
     * Shares delete()'s local branch; only the remote call differs.
     */
    public boolean deleteFile() throws IOException {
        boolean deleted = false;
        if(isLocal) {
            if(localFile.isFile()) {
                deleted = localFile.delete();
            } else if(localFile.isDirectory()) {
                deleteDirectoryRecursive(localPath);
                deleted = true;
            }
        } else {
            remoteFile.deleteFile();
            deleted = true;
        }
        return deleted;
    }

    /**
     * The remote result is read back from isDirectory after mkDirs, so it is true whenever the
     * directory exists afterwards, while local File.mkdirs returns false if it already existed.
     */
    public boolean mkdirs() throws RemoteIOException {
        boolean dirMade = false;
        if(isLocal){
            dirMade = localFile.mkdirs();
        } else {
            remoteFile.mkDirs();
            dirMade = remoteFile.isDirectory();
        }
        return dirMade;
    }

    /**
     * Any exception is caught, logged at info level and reported as false.
     */
    public boolean createNewFile() {
        boolean created = false;
        try {
            if(isLocal){
                created = localFile.createNewFile();
            } else {
                remoteFile.createNewFile();
                created = true;
            }
        } catch(Exception e) {
            LOG.info("Failed to created file", e);
        }
        return created;
    }

    /**
     * The caller owns the returned stream and must close it; a local FileOutputStream truncates an
     * existing file.
     */
    public OutputStream getOutputStream() throws RemoteIOException, FileNotFoundException, IOException{
        OutputStream os = null;
        if(isLocal) {
            os = new FileOutputStream(localFile);
        } else {
            os = remoteFile.openFileForWriting();
        }
        return os;
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public InputStream getInputStream() throws RemoteIOException, FileNotFoundException, MalformedURLException, IOException{
        InputStream is = null;
        if(isLocal) {
            is = new FileInputStream(localFile);
        } else {
            is = remoteFile.openFileForReading();
        }
        return is;
    }

    /**
     * In local mode this is the path as normalized in the constructor, with forward slashes.
     */
    public String getPath(){
        String path;
        if(isLocal){
            path = localPath;
        } else {
            path = remoteFile.getUrl();
        }
        return path;
    }

    public String getName() throws RemoteIOException, IOException {
        String name;
        if(isLocal){
            name = localFile.getName();
        } else {
            name = remoteFile.getFileName();
        }
        return name;
    }

    private String getLocalPath(String path) {
        String theLocalPath = null;

        if (isLocal) {
            theLocalPath = path;
        }

        return theLocalPath;
    }

    /**
     * Post-order delete: files are removed as they are visited, and each directory is removed
     * after its contents. A path that does not exist is a no-op.
     */
    private void deleteDirectoryRecursive(String dir) throws IOException {
        Preconditions.checkNotNull(dir);
        java.nio.file.Path dirPath = java.nio.file.Paths.get(dir);
        if(java.nio.file.Files.exists(dirPath)) {
            java.nio.file.Files.walkFileTree(dirPath, new SimpleFileVisitor<java.nio.file.Path>(){

                @Override
                public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) throws IOException
                {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(java.nio.file.Path file, IOException exception) throws IOException
                {
                    // Ends the whole walk quietly at the first entry that cannot be read, without
                    // throwing, so later entries are left in place.
                    return FileVisitResult.TERMINATE;
                }

                @Override
                public FileVisitResult postVisitDirectory(java.nio.file.Path directory, IOException exception) throws IOException
                {
                    Files.delete(directory);
                    return FileVisitResult.CONTINUE;
                }

            });
        }
    }

    public long getTotalSpace() {
        long totalSpace = 0;

        if (isLocal) {
            // walk up to the first existing ancestor that reports a size
            for (File temp = localFile; temp != null && totalSpace == 0; temp = temp.getParentFile()) {
                totalSpace = temp.getTotalSpace();
            }
        } else {
            totalSpace = remoteFile.getTotalSpace();
        }

        return totalSpace;
    }

    public long getFreeSpace() {
        long freeSpace = 0;

        if (this.isLocal) {
            // walk up to the first existing ancestor that reports a size
            for (File temp = localFile; temp != null && freeSpace == 0; temp = temp.getParentFile()) {
                // Uses the same climb as getTotalSpace, so an uncreated target reports its nearest
                // existing ancestor's free space.
                freeSpace = temp.getFreeSpace();
            }
        } else {
            freeSpace = remoteFile.getFreeSpace();
        }

        return freeSpace;
    }

    /**
     * Equal values pass, e.g. 100 free and 100 required. If no ancestor resolves, free space is 0,
     * so any positive requirement throws DISK_FULL.
     */
    public void checkFreeSpace(long requiredSpace) throws RemoteIOException {
        long freeSpace = getFreeSpace();

        boolean hasEnoughSpace = freeSpace >= requiredSpace;

        if (! hasEnoughSpace) {
            throw new RemoteIOException(ErrorCode.DISK_FULL, "Not enough disk space available on local storage");
        }
    }

    /**
     * Writes data from an InputStream to the file. The given stream is not closed.
     * @throws IOException
     */
    public void writeInputStreamToFile(InputStream is) throws RemoteIOException, FileNotFoundException, IOException {
        // Only the output stream is in try-with-resources; bis wraps the caller's stream and is
        // never closed, so that stream stays open. Closing bos flushes the last buffered bytes.
        BufferedInputStream bis = new BufferedInputStream(is);
        try (BufferedOutputStream bos = new BufferedOutputStream(isLocal ? new FileOutputStream(localPath) : remoteFile.openFileForWriting())) {
            write(bis, bos);
        }
    }

    private void write(BufferedInputStream is, BufferedOutputStream os) throws IOException {
        // Copies until read returns -1 at end of stream, writing only the count actually read, so
        // a short final chunk is not padded.
        byte[] buffer = new byte[1024]; // bytes to read/write at a time
        int numBytesRead = is.read(buffer);
        while (numBytesRead != -1) {
            os.write(buffer, 0, numBytesRead);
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

    /**
     * Local walks use Files.walkFileTree from localPath; remote walks hand the same visitor to
     * RemoteFile.
     */
    public void walkDir(FileVisitor<Path> visitor) throws IOException {
        if (isLocal) {
            java.nio.file.Files.walkFileTree(java.nio.file.Paths.get(localPath), visitor);
        } else {
            remoteFile.walkDir(visitor);
        }
    }

    public boolean isDirEmpty() {
        if (isLocal) {
            // Counts the directory's entries through File.list; zero entries means empty.
            return Paths.get(localPath).toFile().list().length == 0;
        } else {
            return remoteFile.isDirEmpty();
        }
    }

    /**
     * Local instances hold no open handle, so only remote mode has anything to release.
     */
    @Override
    public void close() {
        if(!isLocal) {
            remoteFile.close();
        }
    }
}
