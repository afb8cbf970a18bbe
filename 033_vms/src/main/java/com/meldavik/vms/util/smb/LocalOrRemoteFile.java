/*
 * Wraps a path that is opened either as a local java.io.File or as a RemoteFile, chosen once in
 * the constructor from the path and credentials. Exactly one of localFile and remoteFile is set,
 * and nearly every public method branches on isLocal and delegates to that object. The
 * FileAccessParameters are kept so that copies and sibling paths can be built with the same
 * domain, credentials and timeout settings. Only the remote side holds anything to release in
 * close(). The local side fills gaps in java.io.File, such as recursive directory deletion and
 * space queries on paths that do not exist yet.
 */
package com.meldavik.vms.util.smb;

import com.google.common.base.Preconditions;
import com.hierynomus.msfscc.fileinformation.ShareInfo;
import com.meldavik.vms.util.io.FastFileDelete;
import com.meldavik.vms.util.io.FileAccessChannel;
import com.meldavik.vms.util.io.FileAccessParameters;
import com.meldavik.vms.util.io.NioFileAccess;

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

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalOrRemoteFile implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(LocalOrRemoteFile.class);

    private File localFile = null;
    private RemoteFile remoteFile = null;
    private final boolean isLocal;
    /**
     * Kept unchanged after construction; getPath() and the derived instances read the raw path
     * from here, not the normalized one.
     */
    private FileAccessParameters parameters;

    public LocalOrRemoteFile(String path) {
        this(FileAccessParameters.builder().path(path).build());
    }

    public LocalOrRemoteFile(String path, String domain, String userName, String password) {
        this(FileAccessParameters.builder().path(path).domain(domain).username(userName).password(password).build());
    }

    public LocalOrRemoteFile(String path, String domain, String userName, String password, int timeoutInSeconds) {
        this(FileAccessParameters.builder().path(path).domain(domain).username(userName).password(password)
                .timeout(timeoutInSeconds).build());
    }

    public LocalOrRemoteFile(FileAccessParameters parameters) {
        this.parameters = parameters;

        // Normalize the file path and use forward slashes. Remote (UNC) paths
        // are detected by their leading "//".
        Path normalizedPath = Paths.get(parameters.getPath()).normalize();
        // Turning backslashes into forward slashes lets a Windows-style "\\\\server\\share" path
        // match the "//" test below, and gives RemoteFile one separator style.
        String path = normalizedPath.toString().replace('\\', '/');

        // && binds tighter than ||, so a path is local unless it starts with "//" and has either a
        // non-blank username or the anonymous flag set. Example: "//nas/rec" with no username and
        // the flag false is opened as a local File; with username "u" it becomes a RemoteFile.
        isLocal = !path.startsWith("//")
                || parameters.getUsername().orElse("").isBlank() && !parameters.isUseSmb4jAnonymously();
        LOG.debug("Initial path: ({}) vs normalized path: ({})", parameters.getPath().toString(), path);

        if (!isLocal) {
            remoteFile = new RemoteFile(path,
                    parameters.getDomain().orElse(""),
                    parameters.getUsername().orElse(""),
                    parameters.getPassword().orElse(""),
                    parameters.getTimeout().intValue());
        }
        else {
            localFile = new File(path);
        }
    }

    public LocalOrRemoteFile(LocalOrRemoteFile copy) throws RemoteIOException {
        // Rebuilds from the other instance's parameters, so the copy gets its own File or
        // RemoteFile rather than sharing the other's connection.
        this(copy.parameters);
    }

    public LocalOrRemoteFile newInstance(String path) {
        Preconditions.checkNotNull(path);
        // Starts the builder from this instance's parameters and replaces only the path, so the
        // new instance goes through the same local/remote decision.
        return new LocalOrRemoteFile(FileAccessParameters.builder(parameters).path(path).build());
    }

    public LocalOrRemoteFile newRelativeInstance(String path) {
        // Appends to the raw, unnormalized path. Example: "C:\\data" plus "x" gives "C:\\data/x",
        // which the constructor then normalizes.
        return newInstance(getPath() + "/" + path);
    }

    public boolean isLocal() {
        return isLocal;
    }

    /**
     * Only remote instances can report share info; a local instance always yields empty.
     */
    public Optional<ShareInfo> getRemoteShareInfo() throws RemoteIOException {
        if (remoteFile != null) {
            return Optional.of(remoteFile.getShareInfo());
        }

        return Optional.empty();
    }

    /**
     * A no-op for local files. A remote file is initialised only when it is not already connected,
     * and the connection is checked again so that a failed init surfaces as CONNECTION_FAILED.
     */
    public void checkConnection() throws RemoteIOException {
        if (isLocal) {
            return;
        }
        if (!remoteFile.isConnected()) {
            remoteFile.init();
            if (!remoteFile.isConnected()) {
                throw new RemoteIOException(ErrorCode.CONNECTION_FAILED, "Connection not established");
            }
        }
    }

    public boolean exists() throws RemoteIOException {
        boolean exists = false;
        if (isLocal) {
            exists = localFile.exists();
        }
        else {
            exists = remoteFile.exists();
        }
        return exists;
    }

    public boolean isDirectory() throws RemoteIOException, IOException {
        boolean isDirectory = false;
        if (isLocal) {
            isDirectory = localFile.isDirectory();
        }
        else {
            isDirectory = remoteFile.isDirectory();
        }
        return isDirectory;
    }

    public boolean isFile() throws RemoteIOException, IOException {
        boolean isFile = false;
        if (isLocal) {
            isFile = localFile.isFile();
        }
        else {
            isFile = remoteFile.isFile();
        }
        return isFile;
    }

    public long length() throws IOException, RemoteIOException {

        // The isFile() guard makes directories and missing paths report 0 rather than whatever the
        // underlying length call returns for them.
        if (isFile()) {
            if (isLocal) {
                return localFile.length();
            }
            return remoteFile.length();
        }
        return 0;
    }

    public boolean renameTo(String destFileName) throws RemoteIOException, MalformedURLException, IOException {

        boolean success = true;

        if (isLocal) {
            File destFile = new File(destFileName);
            success = localFile.renameTo(destFile);
        }
        else {
            // The remote branch leaves success at true, so a remote rename reports failure only by
            // throwing.
            remoteFile.rename(destFileName, true);
        }
        return success;
    }

    public boolean renameTo(LocalOrRemoteFile destFile) throws RemoteIOException, MalformedURLException, IOException {
        return renameTo(destFile.getPath());
    }

    public boolean delete() throws RemoteIOException, IOException {

        boolean deleted = false;
        // Locally, a regular file returns the result of File.delete, a directory is removed
        // recursively and reports true, and a missing path returns false. Remote deletion reports
        // true unless it throws.
        if (isLocal) {

            if (localFile.isFile()) {
                deleted = localFile.delete();
            } else if (localFile.isDirectory()) {
                deleteDirectoryRecursive();
                deleted = true;
            }

        }
        else {
            remoteFile.delete();
            deleted = true;
        }
        return deleted;
    }

    public boolean deleteFile() throws IOException {
        boolean deleted = true;
        if (isLocal) {
            // With fast delete the result stays true, because the return value of that call is not
            // used.
            if (FastFileDelete.isFastDeleteAvailable()) {
                FastFileDelete.deleteFile(localFile.getAbsolutePath());
            }
            else {
                deleted = localFile.delete();
            }
        }
        else {
            remoteFile.deleteFile();
        }
        return deleted;
    }

    public boolean mkdirs() throws RemoteIOException {

        boolean dirMade = false;
        if (isLocal) {
            dirMade = localFile.mkdirs();
        }
        else {
            remoteFile.mkDirs();
            // Success is judged by whether the directory exists afterwards, so an already existing
            // remote directory counts as true, while File.mkdirs returns false in that case.
            dirMade = remoteFile.isDirectory();
        }
        return dirMade;
    }

    public boolean createNewFile() {

        boolean created = false;
        try {
            if (isLocal) {
                created = localFile.createNewFile();
            }
            else {
                remoteFile.createNewFile();
                created = true;
            }
        }
        catch (Exception e) {
            LOG.info("Failed to created file", e);
        }

        return created;
    }

    public OutputStream getOutputStream(boolean closeFileWhenStreamCloses)
        throws RemoteIOException, FileNotFoundException, IOException {

        OutputStream os = null;

        if (isLocal) {
            // The closeFileWhenStreamCloses flag only matters for remote files; a local
            // FileOutputStream replaces any existing content.
            os = new FileOutputStream(localFile);
        }
        else {
            os = remoteFile.getOutputStream(closeFileWhenStreamCloses);
        }
        return os;
    }

    public InputStream getInputStream(boolean closeFileWhenStreamCloses)
        throws RemoteIOException, FileNotFoundException, MalformedURLException, IOException {

        InputStream is = null;

        if (isLocal) {
            is = new FileInputStream(localFile);
        }
        else  {
            is = remoteFile.getInputStream(closeFileWhenStreamCloses);
        }
        return is;
    }

    public String getPath() {
        return parameters.getPath();
    }

    public String getName() throws RemoteIOException, IOException {
        String name;
        if (isLocal) {
            name = localFile.getName();
        }
        else {
            name = remoteFile.getFileName();
        }
        return name;
    }

    private void deleteDirectoryRecursive() throws IOException {
        Path dirPath = localFile.toPath();

        if (Files.exists(dirPath)) {
            // Post-order walk: files are deleted as they are visited and each directory only after
            // its children, so it is empty when removed.
            Files.walkFileTree(dirPath, new SimpleFileVisitor<Path>() {


                    @Override
                    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
                        throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(final Path file, final IOException exception)
                        throws IOException {
                        // Ends the walk without throwing, so entries not yet visited stay on disk
                        // and delete() still reports true.
                        return FileVisitResult.TERMINATE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(final Path directory, final IOException exception)
                        throws IOException {
                        Files.delete(directory);
                        return FileVisitResult.CONTINUE;
                    }
                });
        }
    }

    public long getTotalSpace() throws RemoteIOException {
        long totalSpace = 0;
        if (isLocal) {
            // walk up in directory structure until a non-zero value is found.
            File temp = localFile;
            // File.getTotalSpace returns 0 for a path that does not exist, so climbing parents
            // finds the nearest existing ancestor. Example: for /rec/new/a.mp4 with only /rec
            // present, it tries a.mp4, then new, then /rec.
            while (temp != null && totalSpace == 0) {
                totalSpace = temp.getTotalSpace();
                temp = temp.getParentFile();
            }
        }
        else {
            totalSpace = remoteFile.getTotalSpace();
        }
        return totalSpace;
    }

    public long getFreeSpace() throws RemoteIOException {
        long freeSpace = 0;
        if (isLocal) {
            // walk up in directory structure until a non-zero value is found.
            File temp = localFile;
            // Same climb as for total space, so free space can be checked for a file before it is
            // created.
            while (temp != null && freeSpace == 0) {
                freeSpace = temp.getFreeSpace();
                temp = temp.getParentFile();
            }
        }
        else {
            freeSpace = remoteFile.getFreeSpace();
        }
        return freeSpace;
    }

    public void checkFreeSpace(long length) throws RemoteIOException {
        long freeSpace = getFreeSpace();
        // Passes when free space equals the requested length; the length is compared in the same
        // byte unit that getFreeSpace returns.
        if (freeSpace < length) {
            throw new RemoteIOException(ErrorCode.DISK_FULL, "Not enough disk space available on local storage");
        }
    }

    public void writeInputStreamToFile(InputStream is) throws RemoteIOException, FileNotFoundException, IOException {

        // Only the output stream is closed here; the caller still owns and must close the input
        // stream. The remote stream is requested with closeFileWhenStreamCloses set to false.
        try (OutputStream os = isLocal ? new FileOutputStream(localFile) : remoteFile.getOutputStream(false)) {
            IOUtils.copy(is, os);
        }
    }

    @Override
    public String toString() {
        // Returns the path as given to the parameters, not the normalized form.
        return getPath();
    }

    public void walkDir(FileVisitor<Path> visitor) throws IOException {
        if (isLocal) {
            Files.walkFileTree(localFile.toPath(), visitor);
        }
        else {
            remoteFile.walkDir(visitor);
        }
    }

    public boolean isDirEmpty() throws RemoteIOException {
        if (isLocal) {
            // Goes through list(), so a local path that is missing or is a regular file also
            // counts as empty.
            return list().isEmpty();
        }
        else {
            return remoteFile.isDirEmpty();
        }
    }

    @Override
    public void close() {
        if (!isLocal) {
            // Local instances hold no open resources, so closing them does nothing.
            remoteFile.close();
        }
    }

    public List<String> list() throws RemoteIOException {
        if (isLocal) {
            String[] list = localFile.list();
            // File.list returns null when the path is not a readable directory; that case becomes
            // an empty list.
            return list == null ? Collections.emptyList() : Arrays.asList(list);
        }
        else {
            return remoteFile.list();
        }
    }

    public DateTime getCreationTime() throws IOException {
        if (isLocal) {
            // Throws an IOException when the local path does not exist, instead of returning a
            // default time.
            BasicFileAttributes attr = Files.readAttributes(localFile.toPath(), BasicFileAttributes.class);
            return new DateTime(attr.creationTime().toMillis());
        }
        else {
            return remoteFile.getCreationTime();
        }
    }

    public NioFileAccess createFileAccess() {
        if (isLocal) {
            return new FileAccessChannel(localFile.toPath());
        }
        else {
            return remoteFile.createFileAccess();
        }
    }

}
