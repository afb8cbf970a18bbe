/*
 * Wraps one path that is either on the local filesystem or on an SMB share, and sends each file
 * operation to java.io/java.nio or to a jcifs SmbFile to match. The constructor turns backslashes
 * into forward slashes and decides locality once, from whether the path starts with "//". It then
 * fills only that side's fields and leaves the other side's fields null. Remote operations build a
 * new SmbFile from remotePath and the stored NTLM credentials on each call. Most of them pass an
 * SmbException to throwException, which turns it into an ExportNetworkStorageException with a
 * status reason.
 */
package com.meldavik.vms.exports.pro;

import com.google.common.base.Preconditions;
import com.meldavik.vms.exports.viewmodel.DiskFullException;
import com.meldavik.vms.exports.viewmodel.ExportNetworkStorageException;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fields are final, so an instance is fixed to one path; newInstance and newRelativeInstance
 * give objects for other paths that carry the same credentials.
 */
public class LocalOrRemoteFile {

  private static final Logger LOG = LoggerFactory.getLogger(LocalOrRemoteFile.class);
  private static final String smbPrefix = "smb:";
  private final String localPath;
  private final String remotePath;
  /**
   * Built even for local paths, which never read it, so that newInstance can pass the credentials
   * on.
   */
  private final NtlmPasswordAuthentication auth;
  private final File localFile;
  private final boolean isLocal;

  /**
   * Empty domain, user and password are passed, so a remote path built this way connects with
   * those empty credentials.
   */
  public LocalOrRemoteFile(String path) {
    this(path, "", "", "");
  }

  public LocalOrRemoteFile(String path, String domain, String userName, String password) {
    Preconditions.checkNotNull(path);
    // Normalizing before the locality test makes a UNC path such as "\\srv\share\x" into
    // "//srv/share/x", which is then treated as remote.
    path = path.replace("\\", "/");
    auth = new NtlmPasswordAuthentication(domain, userName, password);
    // Must be assigned before the three helpers below, because each of them branches on this
    // field.
    isLocal = isLocal(path);
    remotePath = getRemotePath(path);
    localPath = getLocalPath(path);
    localFile = getLocalFile(path);
  }

  public LocalOrRemoteFile newInstance(String path) {
    Preconditions.checkNotNull(path);
    return new LocalOrRemoteFile(path, auth.getDomain(), auth.getUsername(),
        auth.getPassword());
  }
  
  /**
   * getPath removes "smb:" from remote paths, so the joined path starts with "//" again and stays
   * remote; e.g. "//srv/share/out" with "a.mp4" gives "//srv/share/out/a.mp4".
   */
  public LocalOrRemoteFile newRelativeInstance(String path) {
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
   * Local paths need no check; for a remote path, exists() makes a round trip to the share and
   * reports failures as ExportNetworkStorageException.
   */
  public void checkConnection() throws ExportNetworkStorageException, IOException {
    if (isLocal) {
      return;
    } else {
      try {
        exists();
      } catch (SmbException ex) {
        throwException(ex);
      }
    }

  }

  public boolean exists() throws ExportNetworkStorageException, IOException  {
    boolean exists = false;
    if (isLocal) {
      exists = localFile.exists();
    } else {
      try {
        SmbFile smbFile = getSmbFile(remotePath);
        exists = smbFile.exists();
      } catch (SmbException ex) {
        throwException(ex);
      }
    }
    return exists;
  }

  /**
   * Unlike exists(), the remote branch does not catch SmbException, so an error here propagates as
   * a plain IOException.
   */
  public boolean isDirectory() throws ExportNetworkStorageException, IOException {
    boolean isDirectory;
    if (isLocal) {
      isDirectory = localFile.isDirectory();
    } else {
      SmbFile smbFile = getSmbFile(remotePath);
      isDirectory = smbFile.isDirectory();
    }
    return isDirectory;
  }

  public boolean isFile() throws ExportNetworkStorageException, IOException  {
    boolean isFile;
    if (isLocal) {
      isFile = localFile.isFile();
    } else {
      SmbFile smbFile = getSmbFile(remotePath);
      isFile = smbFile.isFile();
    }
    return isFile;
  }

  /**
   * Gives 0 for a directory or a missing path, because isFile() is false for both.
   */
  public long length() throws IOException, ExportNetworkStorageException {
    if (isFile()) {
      if (isLocal) {
        return localFile.length();
      } else {
        try {
          SmbFile smbFile = getSmbFile(remotePath);
          return smbFile.length();
        } catch(SmbException smbex) {
          throwException(smbex);
          // Not reached, because throwException never returns normally.
          return 0;
        }
      }
    }
    return 0;
  }
  
  
  /**
   * Checks the NT status: the three listed codes give STORAGE_UNAUTHENTICATED, and any other code
   * is logged at debug level and gives UNRETRIEVABLE. The message and cause of ex are copied, but
   * not ex itself. The return type lets a caller write "throw throwException(ex)", as
   * checkFreeSpace does.
   */
  private ExportNetworkStorageException throwException(SmbException ex) throws ExportNetworkStorageException{
    int status = ex.getNtStatus();
    
    switch (status) {
      case 0xC0000022: // access denied
      case 0xC000006A: // wrong password
      case 0xC000006D: // logon failure
        throw new ExportNetworkStorageException(ExportStatusReasonEnum.STORAGE_UNAUTHENTICATED, ex.getMessage(), ex.getCause());
      default:
        LOG.debug("Exception status is {}", status);
        throw new ExportNetworkStorageException(ExportStatusReasonEnum.UNRETRIEVABLE, ex.getMessage(), ex.getCause());
    }

  }

  public boolean renameTo(String destFileName) throws ExportNetworkStorageException, MalformedURLException, IOException 
   {
    boolean success = true;
    if (isLocal) {
      File destFile = new File(destFileName);
      success = localFile.renameTo(destFile);
    } else {
      // The destination is prefixed like this file's own path, so it needs the "//host/share/..."
      // form that getPath returns.
      String remoteDestFileName = getRemotePath(destFileName);
      SmbFile destSmbFile = getSmbFile(remoteDestFileName);
      try {
        SmbFile remoteSmbFile = getSmbFile(remotePath);
        remoteSmbFile.renameTo(destSmbFile);
      } catch (SmbException ex) {
        throwException(ex);
      }
    }
    return success;
  }

  public boolean renameTo(LocalOrRemoteFile destFile) throws ExportNetworkStorageException, MalformedURLException, IOException  {
    // Uses the destination's getPath, which has no "smb:", so the String overload can add the
    // prefix back.
    return renameTo(destFile.getPath());
  }

  /**
   * A missing local path is left alone. For a remote path, the directory form with a trailing
   * slash is deleted, whether the target is a file or a directory.
   */
  public void delete() throws ExportNetworkStorageException, IOException  {
    try {
      if (isLocal) {
        if (localFile.isFile()) {
          localFile.delete();
        } else if(localFile.isDirectory()) {
          deleteDirectoryRecursive(localPath);
        }
      } else {
        String dirName = getRemotePathDir();
        SmbFile dir = getSmbFile(dirName);
        dir.delete();
      }
    } catch (SmbException ex) {
      throwException(ex);
    }
  }

  public boolean mkdirs() throws ExportNetworkStorageException, IOException  {
    boolean dirMade = false;
    if (isLocal) {
      dirMade = localFile.mkdirs();
    } else {
      try {
        // Repeatedly call mkdirs until the exists() method returns true.
        SmbFile remoteSmbFile = getSmbFile(remotePath);
        // Loops until the share reports the directory as present. A name-collision status is
        // swallowed and the loop checks again. Any other failure leaves through the outer catch
        // and is translated. dirMade ends true only if a mkdirs call in the loop completed, so it
        // stays false when the directory already existed.
        while (!remoteSmbFile.exists()) {
          try {
            dirMade = false;
            remoteSmbFile.mkdirs();
            remoteSmbFile = getSmbFile(remotePath);
            dirMade = true;
          } catch (SmbException ex) {
            // Exit with exception unless the failure was an object name collision.
            if (ex.getNtStatus() != 0xC0000035) {
              throw ex;
            }
          }
        }
      } catch (SmbException ex) {
        throwException(ex);
      }
    }
    return dirMade;
  }

  public void createNewFile() throws ExportNetworkStorageException, IOException  {
    try {
      if (isLocal) {
        localFile.createNewFile();
      } else {
        SmbFile remoteSmbFile = getSmbFile(remotePath);
        remoteSmbFile.createNewFile();
      }
    } catch (SmbException ex) {
      throwException(ex);
    }
  }

  /**
   * The stream is unbuffered and not closed here, so the caller must close it.
   */
  public OutputStream getOutputStream() throws ExportNetworkStorageException,  FileNotFoundException, IOException {
    OutputStream os = null;
    try {
      if (isLocal) {
        os = new FileOutputStream(localFile);
      } else {
        SmbFile remoteSmbFile = getSmbFile(remotePath);
        os = remoteSmbFile.getOutputStream();
      }
    } catch (SmbException ex) {
      throwException(ex);
    }
    return os;
  }

  /**
   * Local entries are canonical absolute paths with forward slashes, and directories get a
   * trailing "/". Remote entries are canonical paths with "smb:" removed, e.g.
   * "//srv/share/dir/a.txt". A local listFiles result of null (not a directory, or an I/O error)
   * becomes UNRETRIEVABLE.
   */
  public List<String> getFiles() throws ExportNetworkStorageException, IOException {
    List<String> fileNames = new ArrayList<>();
    try {
      if (isLocal) {
        File[] files = localFile.listFiles();
        if (files == null) {
          throw new ExportNetworkStorageException(ExportStatusReasonEnum.UNRETRIEVABLE, "Cannot list local directory " + localPath);
        }
        for (File file : files) {
          String path = file.getCanonicalPath();
          if (file.isDirectory()) {
            path += "/";
          }
          path = path.replace('\\', '/');
          fileNames.add(path);
        }
      } else {
        String remoteDir = getRemotePathDir();
        SmbFile file = getSmbFile(remoteDir);
        for (SmbFile smbFile : file.listFiles()) {
          fileNames.add(smbFile.getCanonicalPath().replace(smbPrefix, ""));
        }
      }
    } catch (SmbException ex) {
      throwException(ex);
    }
    return fileNames;
  }

  /**
   * Gives an empty list when the directory does not exist, instead of throwing as getFiles does.
   */
  public List<String> getSubDirectories() throws ExportNetworkStorageException, IOException {
    List<String> subDirs = new ArrayList<>();
    try {
      if (isLocal) {
        if (localFile.exists()) {
          for (File file : localFile.listFiles()) {
            if (file.isDirectory()) {
              String path = file.getCanonicalPath();
              path += "/";
              path = path.replace('\\', '/');
              subDirs.add(path);
            }
          }
        }
      } else {
        String remoteDir = getRemotePathDir();
        SmbFile file = getSmbFile(remoteDir);
        if (file.exists()) {
          for (SmbFile smbFile : file.listFiles()) {
            if (smbFile.isDirectory()) {
              subDirs.add(smbFile.getCanonicalPath().replace(smbPrefix, ""));
            }
          }
        }
      }
    } catch (SmbException ex) {
      throwException(ex);
    }
    return subDirs;
  }

  /**
   * The stream is unbuffered and owned by the caller, who must close it.
   */
  public InputStream getInputStream() throws ExportNetworkStorageException, FileNotFoundException,MalformedURLException, IOException {
    InputStream stream = null;
    try {
      if (isLocal) {
        stream = new FileInputStream(localFile);
      } else {
        SmbFile remoteSmbFile = getSmbFile(remotePath);
        stream = new SmbFileInputStream(remoteSmbFile);
      }
    } catch (SmbException ex) {
      throwException(ex);
    }
    return stream;

  }

  /**
   * Removing "smb:" gives back the "//host/..." form, which the constructor treats as remote
   * again.
   */
  public String getPath() {
    String path;
    if (isLocal) {
      path = localPath;
    } else {
      path = remotePath.replace("smb:", "");
    }
    return path;
  }

  public String getName() throws ExportNetworkStorageException, IOException  {
    String name;
    if (isLocal) {
      name = localFile.getName();
    } else {
      SmbFile remoteSmbFile = getSmbFile(remotePath);
      name = remoteSmbFile.getName();
    }
    return name;
  }

  private String getRemotePathDir() {
    String remoteDir = remotePath;
    if (!remoteDir.endsWith("/")) {
      remoteDir += "/";
    }
    return remoteDir;
  }

  /**
   * Gives null for local paths. The backslash replace matters for renameTo destinations, which do
   * not pass through the constructor's normalization.
   */
  private String getRemotePath(String path) {
    String theRemotePath = null;
    if (!isLocal) {
      String fullPath = smbPrefix + path.replace("\\", "/");
      theRemotePath = fullPath;
    }
    return theRemotePath;
  }

  private String getLocalPath(String path) {
    String theLocalPath = null;
    if (isLocal) {
      theLocalPath = path;
    }
    return theLocalPath;
  }

  /**
   * Only for remote paths. MalformedURLException is wrapped in an unchecked exception, so callers
   * do not declare it.
   */
  private SmbFile getSmbFile(String fileName) {
    Preconditions.checkState(!isLocal);
    try {
      return new SmbFile(fileName, auth);
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only a leading "//" marks a path as remote; drive-letter paths, relative paths and paths with
   * a single leading "/" are local.
   */
  private boolean isLocal(String path) {
    Preconditions.checkNotNull(path);
    if (path.startsWith("//")) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * The walk deletes each file as it is visited, and each directory in postVisitDirectory once its
   * contents are gone. A failed visit stops the walk without throwing, and a path that does not
   * exist is left alone.
   */
  private void deleteDirectoryRecursive(String dir) throws IOException {
    Preconditions.checkNotNull(dir);
    final Path dirPath = Paths.get(dir);
    if (Files.exists(dirPath)) {
      Files.walkFileTree(dirPath, new SimpleFileVisitor<Path>() {

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          Files.delete(file);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exception) {
          return FileVisitResult.TERMINATE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path directory, IOException exception)
            throws IOException {
          Files.delete(directory);
          return FileVisitResult.CONTINUE;
        }
      });
    }
  }

  /**
   * Check for the available free space on local or remote drive
   *
   * @param length the number of bytes required
   * @throws DiskFullException if the local storage lacks the space
   */
  public void checkFreeSpace(long length) throws ExportNetworkStorageException, IOException  {
    if (isLocal) {
      if (localFile.getFreeSpace() < length) {
        throw new DiskFullException("Not enough disk space available on local storage");
      }
    } else {
      try {
        // Asks a new SmbFile for the free space of the share. A shortfall gives STORAGE_FULL here,
        // not the DiskFullException used for local storage.
        if (getSmbFile(remotePath).getDiskFreeSpace() < length) {
          throw new ExportNetworkStorageException(ExportStatusReasonEnum.STORAGE_FULL, "Not enough disk space available on remote storage");
        }
      } catch (SmbException ex) {
        // This exception will be wrapped in the correct ExportNetworkStorageException type
        throw throwException(ex);
      }

    }
  }

  /**
   * Both output streams are closed by try-with-resources. The input stream is only wrapped, not
   * closed, so it stays the caller's to close.
   */
  public void writeInputStreamToFile(InputStream is) throws ExportNetworkStorageException, FileNotFoundException, IOException  {
    BufferedInputStream bis = new BufferedInputStream(is);
    try {
      if (isLocal) {
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(localPath))) {
          write(bis, os);
        }
      } else {
        SmbFile remoteSmbFile = getSmbFile(remotePath);
        try (BufferedOutputStream os = new BufferedOutputStream(new SmbFileOutputStream(remoteSmbFile))) {
          write(bis, os);
        }
      }
    } catch (SmbException ex) {
      throwException(ex);
    }
  }

  /**
   * Copies in 1024-byte chunks until read returns -1 and writes only the bytes read, so a
   * 2500-byte input goes out as 1024, 1024 and 452. Any bytes left in the buffer are flushed when
   * the caller's try-with-resources closes the output.
   */
  private void write(BufferedInputStream is, BufferedOutputStream os) throws IOException {
    byte[] buffer = new byte[1024];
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
      path = remotePath;
    }
    return path;
  }

}
