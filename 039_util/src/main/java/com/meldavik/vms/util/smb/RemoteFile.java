/*
 * Wraps one path on an SMB share, reached through the smbj client, with a java.io.File-like API:
 * existence and type checks, streams, delete, rename, directory creation, listing and a tree walk.
 * The URL is turned into UNC form and split into server, share and path at construction. init()
 * then connects, authenticates and opens the share, keeping connection, session and diskShare as
 * shared state. Share operations go through share(), which calls init() again when there is no
 * live connection. Each method that opens into the file field closes the handle held there first,
 * and close() releases handle, share and connection.
 */
package com.meldavik.vms.util.smb;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.ShareInfo;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.NioFileAccess;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.io.output.ProxyOutputStream;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteFile implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteFile.class);

  private String url;
  private String domain;
  private String user;
  private String password;
  private String share;
  private String server;
  /**
   * Share-relative path; getDirectoryPath, getFileName and mkDirs treat it as backslash-separated,
   * and rename() replaces it together with server and share.
   */
  private String path;
  // Seconds allowed for connecting and for each request; negative keeps the SMB client defaults.
  private int timeoutInSeconds = -1;

  /**
   * Set by init(); isConnected() needs this and diskShare non-null and the connection still live.
   */
  private Connection connection;
  private AuthenticationContext auth;
  private Session session;
  private DiskShare diskShare;
  /**
   * The handle this instance holds; each open method replaces it, and close() or closeHandle()
   * clears it.
   */
  private File file;

  /**
   * Connects at once through init(), so a bad server or bad credentials fail here; the timeout
   * stays at -1.
   */
  public RemoteFile(String url, String domain, String user, String password)
      throws RemoteIOException {
    this.url = RemoteFileUtils.toUncFormat(url);
    // The converted URL must begin with two backslashes, otherwise IllegalArgumentException is
    // thrown before any field is used.
    Preconditions.checkArgument(this.url.startsWith("\\\\"));

    this.domain = domain;
    this.user = user;
    this.password = password;

    RemoteFileUtils.UrlParts parts = RemoteFileUtils.parseUrl(this.url);
    server = parts.server;
    share = parts.share;
    path = parts.path;

    init();
  }

  /**
   * Connects lazily: nothing goes over the network until the first operation (or init()), so a
   * bad server or bad credentials surface there as RemoteIOException.
   */
  public RemoteFile(String url, String domain, String user, String password, int timeoutInSeconds) {
    this.url = RemoteFileUtils.toUncFormat(url);
    Preconditions.checkArgument(this.url.startsWith("\\\\"));

    this.domain = domain;
    this.user = user;
    this.password = password;
    this.timeoutInSeconds = timeoutInSeconds;

    RemoteFileUtils.UrlParts parts = RemoteFileUtils.parseUrl(this.url);
    server = parts.server;
    share = parts.share;
    path = parts.path;
  }

  /**
   * The new instance shares these credentials but not this instance's timeout, and it connects
   * immediately.
   */
  public RemoteFile getInstance(String path) throws RemoteIOException {
    return new RemoteFile(path, domain, user, password);
  }

  public String getUrl() {
    return url;
  }

  public String getShare() {
    return share;
  }

  public String getServer() {
    return server;
  }

  public String getPath() {
    return path;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  public String getDomain() {
    return domain;
  }

  public String getDirectoryPath() {
    // For "a\\b\\c.txt" this yields "a\\b"; a path with no backslash gives index -1, and
    // substring(0, -1) throws.
    int backslashIdx = path.lastIndexOf('\\');
    return path.substring(0, backslashIdx);
  }

  public String getFileName() {
    // For "a\\b\\c.txt" this yields "c.txt"; with no backslash the index is -1, so the whole path
    // is returned.
    int backslashIdx = path.lastIndexOf('\\');
    return path.substring(backslashIdx + 1);
  }

  /**
   * The open share, connecting first when there is no live connection.
   */
  private DiskShare share() throws RemoteIOException {
    if (!isConnected()) {
      init();
    }
    return diskShare;
  }

  public ShareInfo getShareInfo() throws RemoteIOException {
    return share().getShareInformation();
  }

  public long getFreeSpace() throws RemoteIOException {
    return share().getShareInformation().getFreeSpace();
  }

  public long getTotalSpace() throws RemoteIOException {
    return share().getShareInformation().getTotalSpace();
  }

  /**
   * Only the two not-found statuses mean false; any other SMBApiException is unchecked and reaches
   * the caller.
   */
  public boolean exists() throws RemoteIOException {
    try {
      share().getFileInformation(path);
      return true;
    } catch (SMBApiException e) {
      if (e.getStatus() != NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
          && e.getStatus() != NtStatus.STATUS_OBJECT_NAME_NOT_FOUND) {
        throw e;
      }
    }
    return false;
  }

  public boolean isConnected() {
    return connection != null && diskShare != null && connection.isConnected();
  }

  /**
   * False both for a missing path and for a plain file.
   */
  public boolean isDirectory() throws RemoteIOException {
    try {
      FileAllInformation info = share().getFileInformation(path);
      return info.getStandardInformation().isDirectory();
    } catch (SMBApiException e) {
      if (e.getStatus() != NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
          && e.getStatus() != NtStatus.STATUS_OBJECT_NAME_NOT_FOUND) {
        throw e;
      }
    }
    return false;
  }

  /**
   * False both for a missing path and for a directory.
   */
  public boolean isFile() throws RemoteIOException {
    try {
      FileAllInformation info = share().getFileInformation(path);
      return !info.getStandardInformation().isDirectory();
    } catch (SMBApiException e) {
      if (e.getStatus() != NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
          && e.getStatus() != NtStatus.STATUS_OBJECT_NAME_NOT_FOUND) {
        throw e;
      }
    }
    return false;
  }

  /**
   * Size in bytes from the end-of-file field; a missing path throws SMBApiException rather than
   * returning 0.
   */
  public long length() throws RemoteIOException {
    return share().getFileInformation(path).getStandardInformation().getEndOfFile();
  }

  /**
   * FILE_OPEN fails when the file is absent; closing the returned stream closes this whole
   * instance, connection included.
   */
  public InputStream openFileForReading() throws RemoteIOException {
    if (file != null) {
      file.close();
      file = null;
    }
    file = share().openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null,
        SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
    return new RemoteFileInputStream(file.getInputStream(), this);
  }

  /**
   * FILE_OPEN_IF creates the file when absent and opens an existing one without truncating it,
   * unlike getOutputStream.
   */
  public OutputStream openFileForWriting() throws RemoteIOException {
    if (file != null) {
      file.close();
      file = null;
    }
    file = share().openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE),
        EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL,
        SMB2CreateDisposition.FILE_OPEN_IF, null);
    return new RemoteFileOutputStream(file.getOutputStream(), this);
  }

  /**
   * isFile() is also false for a missing path, so a path that is not there goes to
   * deleteDirectory().
   */
  public void delete() throws RemoteIOException {
    if (isFile()) {
      deleteFile();
    } else {
      deleteDirectory();
    }
  }

  /**
   * A file that is not there fails with {@link ErrorCode#FILE_DOES_NOT_EXIST}.
   */
  public void deleteFile() throws RemoteIOException {
    try {
      share().rm(path);
    } catch (SMBApiException e) {
      if (e.getStatus() == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
          || e.getStatus() == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND) {
        throw new RemoteIOException(ErrorCode.FILE_DOES_NOT_EXIST, "No such file: " + url, e);
      }
      throw e;
    }
  }

  public void deleteDirectory() throws RemoteIOException {
    // The true flag makes rmdir remove the directory's contents as well.
    share().rmdir(path, true);
  }

  /**
   * A UNC target is split into server, share and path; anything else is taken as a path on this
   * share.
   */
  public void rename(String newPath, boolean overwrite) throws RemoteIOException {
    newPath = RemoteFileUtils.toUncFormat(newPath);
    String updatedPath = newPath;
    String updatedServer = server;
    String updatedShare = share;
    if (newPath.startsWith("\\\\")) {
      RemoteFileUtils.UrlParts parts = RemoteFileUtils.parseUrl(newPath);
      updatedPath = parts.path;
      updatedServer = parts.server;
      updatedShare = parts.share;
    }

    if (file != null) {
      file.close();
      file = null;
    }
    // DELETE access is needed on the handle for the rename; if rename throws, the handle stays in
    // file until the next open or close().
    file = share().openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.DELETE),
        EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL,
        SMB2CreateDisposition.FILE_OPEN, null);
    file.rename(updatedPath, overwrite);
    file.close();
    file = null;

    // The fields change only after the rename has returned, so a failed rename leaves them as they
    // were.
    path = updatedPath;
    server = updatedServer;
    share = updatedShare;
  }

  public void rename(RemoteFile dest, boolean overwrite) throws RemoteIOException {
    // Only dest's path is passed on, not its server or share.
    rename(dest.getPath(), overwrite);
  }

  public void mkDir() throws RemoteIOException {
    share().mkdir(path);
  }

  /**
   * For "a\\b\\c" this calls mkdir on "a", then "a\\b", then "a\\b\\c"; a name collision means the
   * level already exists and is skipped, so an existing tree raises nothing.
   */
  public void mkDirs() throws RemoteIOException {
    String[] parts = path.split("\\\\");
    StringBuilder testPath = new StringBuilder();
    for (String part : parts) {
      if (testPath.length() > 0) {
        testPath.append('\\');
      }
      testPath.append(part);
      try {
        share().mkdir(testPath.toString());
      } catch (SMBApiException e) {
        if (e.getStatus() != NtStatus.STATUS_OBJECT_NAME_COLLISION) {
          throw e;
        }
      }
    }
  }

  /**
   * FILE_CREATE fails with SMBApiException when the file already exists; the handle is closed at
   * once, leaving an empty new file.
   */
  public void createNewFile() throws RemoteIOException {
    if (file != null) {
      file.close();
      file = null;
    }
    file = share().openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE),
        EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL,
        SMB2CreateDisposition.FILE_CREATE, null);
    file.close();
    file = null;
  }

  public void flush() {
    if (file != null) {
      file.flush();
    }
  }

  @Override
  public void close() {
    try {
      // Closes the handle, then the share, then the connection, each only if set; an exception
      // from finish() is logged, not thrown.
      Suppressor.start()
        .conditionallyDoSuppressed(file != null, () -> file.close())
        .conditionallyDoSuppressed(diskShare != null, () -> diskShare.close())
        .conditionallyDoSuppressed(connection != null, () -> connection.close())
        .finish();
    } catch (Exception e) {
      LOG.warn("Failed to close file: {}", url, e);
    } finally {
      // diskShare and connection keep their references, so a later operation relies on share()'s
      // live-connection check to reconnect.
      file = null;
    }
  }

  /**
   * Closing this stream closes the owning RemoteFile, not just the SMB handle.
   */
  private static class RemoteFileInputStream extends ProxyInputStream {

    private RemoteFile remoteFile;

    public RemoteFileInputStream(InputStream delegate, RemoteFile remoteFile) {
      super(delegate);
      this.remoteFile = remoteFile;
    }

    @Override
    public void close() throws IOException {
      // The delegate is closed before the handle and connection underneath it.
      super.close();
      remoteFile.close();
    }
  }

  private static class RemoteFileOutputStream extends ProxyOutputStream {

    private RemoteFile remoteFile;

    public RemoteFileOutputStream(OutputStream delegate, RemoteFile remoteFile) {
      super(delegate);
      this.remoteFile = remoteFile;
    }

    @Override
    public void close() throws IOException {
      super.close();
      remoteFile.close();
    }
  }

  /**
   * The directory handle is separate from the file field and is closed by try-with-resources; only
   * "." and ".." are ignored when counting.
   */
  public boolean isDirEmpty() throws RemoteIOException {
    try (Directory dir = share().openDirectory(path, EnumSet.of(AccessMask.GENERIC_READ),
        EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL,
        SMB2CreateDisposition.FILE_OPEN, null)) {
      return dir.list().stream()
          .filter(i -> !i.getFileName().equals(".") && !i.getFileName().equals(".."))
          .count() == 0;
    }
  }

  /**
   * Opens the file for reading. With closeFileWhenStreamCloses, closing the stream closes this
   * whole instance and its connection; otherwise it closes only the file handle, and the caller
   * closes this instance later.
   */
  public InputStream getInputStream(boolean closeFileWhenStreamCloses) throws RemoteIOException {
    if (closeFileWhenStreamCloses) {
      return openFileForReading();
    }
    // The handle is also kept in file, so a later open on this instance closes it under the
    // stream.
    File opened = openFile(EnumSet.of(AccessMask.GENERIC_READ), SMB2CreateDisposition.FILE_OPEN);
    return new ProxyInputStream(opened.getInputStream()) {
      @Override
      public void close() throws IOException {
        super.close();
        closeHandle(opened);
      }
    };
  }

  /**
   * Opens the file for writing from the start, creating it when absent and replacing any earlier
   * content, as a local FileOutputStream does. closeFileWhenStreamCloses works as for
   * {@link #getInputStream(boolean)}.
   */
  public OutputStream getOutputStream(boolean closeFileWhenStreamCloses) throws RemoteIOException {
    File opened = openFile(EnumSet.of(AccessMask.GENERIC_WRITE), SMB2CreateDisposition.FILE_OVERWRITE_IF);
    // The handle is opened before the branch, so both kinds of stream wrap the same handle.
    if (closeFileWhenStreamCloses) {
      return new RemoteFileOutputStream(opened.getOutputStream(), this);
    }
    return new ProxyOutputStream(opened.getOutputStream()) {
      @Override
      public void close() throws IOException {
        super.close();
        closeHandle(opened);
      }
    };
  }

  /**
   * Shared by the stream methods: replaces the held handle with one opened on path using the given
   * access and disposition.
   */
  private File openFile(EnumSet<AccessMask> access, SMB2CreateDisposition disposition)
      throws RemoteIOException {
    if (file != null) {
      file.close();
      file = null;
    }
    file = share().openFile(path, access, EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
        SMB2ShareAccess.ALL, disposition, null);
    return file;
  }

  /**
   * The field is cleared only if it still holds this handle, so a newer handle opened since then
   * is not lost.
   */
  private void closeHandle(File opened) {
    opened.close();
    if (file == opened) {
      file = null;
    }
  }

  /**
   * Names of the entries in this directory, without "." and "..".
   */
  public List<String> list() throws RemoteIOException {
    // share().list opens and closes the directory itself; the file field is untouched.
    return share().list(path).stream()
        .map(FileIdBothDirectoryInformation::getFileName)
        .filter(name -> !name.equals(".") && !name.equals(".."))
        .collect(Collectors.toList());
  }

  public DateTime getCreationTime() throws RemoteIOException {
    // The SMB timestamp is converted through epoch milliseconds; Joda's DateTime(long) puts it in
    // the default time zone.
    return new DateTime(share().getFileInformation(path).getBasicInformation().getCreationTime()
        .toEpochMillis());
  }

  /**
   * Positional access to this file through its own connection, opened by
   * {@link NioFileAccess#open}.
   */
  public NioFileAccess createFileAccess() {
    // The channel gets these credentials and the current url, and stays unconnected until open()
    // is called.
    return RemoteFileChannel.create(Paths.get(url), domain, user, password);
  }

  /**
   * Adapts one directory-listing entry to BasicFileAttributes for the walk; no symbolic links or
   * other kinds are reported.
   */
  private class RemoteFileAttributes implements BasicFileAttributes {

    private FileIdBothDirectoryInformation info;

    public RemoteFileAttributes(FileIdBothDirectoryInformation info) {
      this.info = info;
    }

    /**
     * Going through epoch milliseconds drops any sub-millisecond part of the SMB time.
     */
    private FileTime convertFileTime(com.hierynomus.msdtyp.FileTime fileTime) {
      return FileTime.fromMillis(fileTime.toEpochMillis());
    }

    @Override
    public FileTime lastModifiedTime() {
      return convertFileTime(info.getLastWriteTime());
    }

    @Override
    public FileTime lastAccessTime() {
      return convertFileTime(info.getLastAccessTime());
    }

    @Override
    public FileTime creationTime() {
      return convertFileTime(info.getCreationTime());
    }

    @Override
    public boolean isRegularFile() {
      return (info.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) == 0;
    }

    @Override
    public boolean isDirectory() {
      return (info.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
    }

    @Override
    public boolean isSymbolicLink() {
      return false;
    }

    @Override
    public boolean isOther() {
      return false;
    }

    @Override
    public long size() {
      // Reports the file's end-of-file length in bytes.
      return info.getEndOfFile();
    }

    @Override
    public Object fileKey() {
      // The listing entry itself serves as the key.
      return info;
    }
  }


  /**
   * Handles one listing entry and returns false to stop the whole walk, true to go on. For a file,
   * any result other than CONTINUE stops it; for a directory, SKIP_SUBTREE skips it, TERMINATE
   * stops, and any other result recurses.
   */
  private boolean walk(Path absoluteDirPath, Path smbRelativePath,
      FileIdBothDirectoryInformation info, FileVisitor<Path> visitor) throws IOException {
    if (info.getFileName().equals(".") || info.getFileName().equals("..")) {
      // Skip navigation
      return true;
    }

    // Attributes are built from the directory listing entry
    BasicFileAttributes attrs = new RemoteFileAttributes(info);
    if ((info.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0) {
      // smbRelativePath names the directory on the share, while absoluteDirPath, built from the
      // url, is what the visitor sees.
      Path newDirPath = smbRelativePath.resolve(info.getFileName());

      FileVisitResult result = visitor.preVisitDirectory(
          absoluteDirPath.resolve(info.getFileName()), attrs);
      if (result == FileVisitResult.SKIP_SUBTREE) {
        // Do not recurse into this directory
        return true;
      } else if (result == FileVisitResult.TERMINATE) {
        // Immediately stop the walk
        return false;
      }

      return walkDirRecursive(absoluteDirPath.resolve(info.getFileName()), newDirPath,
          visitor);
    } else {
      if (visitor.visitFile(
          absoluteDirPath.resolve(info.getFileName()), attrs) != FileVisitResult.CONTINUE) {
        return false;
      }
    }
    return true;
  }

  private boolean walkDirRecursive(Path absoluteDirPath, Path smbRelativePath,
      FileVisitor<Path> visitor) throws IOException {
    // Path.resolve can join with '/' on a Unix host, so "dir\\sub" resolved with "x" gives
    // "dir\\sub/x", which this turns into "dir\\sub\\x" for the share.
    String dirPathString = smbRelativePath.toString().replace('/', '\\');

    try (Directory dir = share().openDirectory(dirPathString, EnumSet.of(AccessMask.GENERIC_READ),
        EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL,
        SMB2CreateDisposition.FILE_OPEN, null)) {
      // Walk each entry of the directory
      Iterator<FileIdBothDirectoryInformation> it = dir.iterator();
      while (it.hasNext()) {
        try {
          if (!walk(absoluteDirPath, smbRelativePath, it.next(), visitor)) {
            // Stop immediately
            visitor.postVisitDirectory(absoluteDirPath, null);
            return false;
          }
        } catch (IOException e) {
          // After this directory is post-visited with the error, rethrowing lets each enclosing
          // level do the same.
          visitor.postVisitDirectory(absoluteDirPath, e);
          throw e;
        }
      }
      visitor.postVisitDirectory(absoluteDirPath, null);
    } catch (SMBRuntimeException e) {
      // The visitFileFailed is called in case of error, which could represent an access denied
      if (visitor.visitFileFailed(absoluteDirPath, new IOException(e)) != FileVisitResult.CONTINUE) {
        return false;
      }
    }
    return true;
  }

  public void walkDir(FileVisitor<Path> visitor) throws IOException {
    // checkState throws IllegalStateException unless the path is an existing directory.
    Preconditions.checkState(isDirectory());
    // The start directory gets postVisitDirectory but no preVisitDirectory; only its
    // subdirectories are pre-visited.
    walkDirRecursive(Paths.get(url), Paths.get(path), visitor);
  }


  /**
   * (Re)initialize the instance
   * @throws RemoteIOException
   */
  public void init() throws RemoteIOException {
    // Releases any earlier handle, share and connection before building new ones, so a second
    // init() does not leave the old connection open.
    close();
    SMBClient client = RemoteFileUtils.newSmbClient(timeoutInSeconds);
    try (Transaction<RuntimeException> tx = Transaction.begin()) {
      // close() is registered as the rollback, and tx.end() is reached only once the share has
      // connected.
      tx.registerRollbackAction(this::close);
      connection = client.connect(server);

      // Anonymous login is used when either user or password is null or empty.
      if (!Strings.isNullOrEmpty(user) && !Strings.isNullOrEmpty(password)) {
        auth = new AuthenticationContext(user, password.toCharArray(), domain);
      } else {
        LOG.info("Creating anonymous authentication context");
        auth = AuthenticationContext.anonymous();
      }

      session = connection.authenticate(auth);
      // The cast assumes a disk share; a share of another kind fails with ClassCastException.
      diskShare = (DiskShare) session.connectShare(share);
      tx.end();
    } catch (SMBApiException e) {
      switch (e.getStatus()) {
        case STATUS_ACCESS_DENIED:
        case STATUS_LOGON_FAILURE:
          // Mask password
          String error = String.format("Auth failure %s/******", user);
          throw new RemoteIOException(ErrorCode.UNAUTHENTICATED, error, e);

        default:
          throw new RemoteIOException(e);
      }
    } catch (SocketTimeoutException e) {
      throw new RemoteIOException(ErrorCode.CONNECTION_FAILED, "Failed to connect", e);
    } catch (IOException e) {
      throw new RemoteIOException(e);
    }
  }
}
