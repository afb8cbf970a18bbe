/*
 * Gives positional read and write access to one SMB file through the NioFileAccess interface.
 * Construction only splits the path into server, share and path; open() records the options and
 * init() connects, authenticates, opens the share and opens the file with access and disposition
 * taken from those options. read and write then use that single handle at explicit file offsets,
 * and close() releases handle, share and connection. Unlike RemoteFile it never reconnects on its
 * own and always uses the client's default timeouts.
 */
package com.meldavik.vms.util.smb;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.NioFileAccess;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteFileChannel implements NioFileAccess {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteFileChannel.class);

  private Path originalPath;
  private String url;
  private String domain;
  private String user;
  private String password;
  private String share;
  private String server;
  private String path;
  /**
   * Only READ, WRITE and CREATE are consulted; any other option is kept but has no effect.
   */
  private Set<OpenOption> options;

  private Connection connection;
  private AuthenticationContext auth;
  private Session session;
  private DiskShare diskShare;
  private File file;

  public RemoteFileChannel(Path path, String domain, String user, String password) {
    originalPath = path;
    this.url = RemoteFileUtils.toUncFormat(path.toString());

    this.domain = domain;
    this.user = user;
    this.password = password;

    RemoteFileUtils.UrlParts parts = RemoteFileUtils.parseUrl(this.url);
    server = parts.server;
    this.path = parts.path;
    share = parts.share;
  }

  public static RemoteFileChannel create(Path path, String domain, String user, String password) {
    return new RemoteFileChannel(path, domain, user, password);
  }

  @Override
  public void open(OpenOption... options) throws IOException {
    this.options = ImmutableSet.copyOf(options);
    init();
  }

  /**
   * (Re)initialize the instance
   * @throws RemoteIOException
   */
  protected void init() throws IOException {
    SMBClient client = RemoteFileUtils.newSmbClient(-1);
    // Unlike RemoteFile.init, nothing earlier is closed first.
    try (Transaction<RuntimeException> tx = Transaction.begin()) {
      tx.registerRollbackAction(this::close);
      connection = client.connect(server);

      if (!Strings.isNullOrEmpty(user) && !Strings.isNullOrEmpty(password)) {
        auth = new AuthenticationContext(user, password.toCharArray(), domain);
      } else {
        auth = AuthenticationContext.anonymous();
      }

      session = connection.authenticate(auth);
      diskShare = (DiskShare) session.connectShare(share);
      Set<AccessMask> access = new HashSet<>();
      // Without READ or WRITE the access set stays empty and is passed to openFile as is.
      if (options.contains(StandardOpenOption.READ)) {
        access.add(AccessMask.GENERIC_READ);
      }
      if (options.contains(StandardOpenOption.WRITE)) {
        access.add(AccessMask.GENERIC_WRITE);
      }

      SMB2CreateDisposition cd;
      // CREATE maps to FILE_OPEN_IF (open, or create if absent); without it the file must already
      // exist.
      if (options.contains(StandardOpenOption.CREATE)) {
        cd = SMB2CreateDisposition.FILE_OPEN_IF;
      } else {
        cd = SMB2CreateDisposition.FILE_OPEN;
      }
      file = diskShare.openFile(path, access, EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
          SMB2ShareAccess.ALL, cd, null);
      tx.end();
    } catch (SMBApiException e) {
      switch (e.getStatus()) {
        case STATUS_ACCESS_DENIED:
        case STATUS_LOGON_FAILURE:
          // Unlike RemoteFile, the message does not name the user.
          throw new RemoteIOException(ErrorCode.UNAUTHENTICATED, "Auth failure", e);

        default:
          throw new RemoteIOException(e);
      }
    } catch (SocketTimeoutException e) {
      throw new RemoteIOException(ErrorCode.CONNECTION_FAILED, "Failed to connect", e);
    } catch (IOException e) {
      throw new RemoteIOException(e);
    }
  }

  @Override
  public void close() throws IOException {
    try {
      Suppressor.start()
          .conditionallyDoSuppressed(file != null, () -> file.close())
          .conditionallyDoSuppressed(diskShare != null, () -> diskShare.close())
          .conditionallyDoSuppressed(connection != null, () -> connection.close())
          .finish();
    } catch (Exception e) {
      LOG.warn("Failed to close file: {}", url, e);
    } finally {
      file = null;
    }
  }

  @Override
  public boolean isOpen() {
    // True only while a handle is held; close() clears it even if closing failed.
    return file != null;
  }

  @Override
  public int write(ByteBuffer src, long position) throws IOException {
    int offset;
    int bytesLeft = src.remaining();
    byte[] bytes;
    // For heap buffers the backing array is written in place; direct buffers are copied out.
    // Either way the buffer position is advanced past the bytes to be written.
    if (src.hasArray()) {
      // Example: a heap buffer with arrayOffset 0, position 10 and 100 remaining writes array
      // bytes 10 to 109, and its position becomes 110 before anything is sent, so a failed write
      // still leaves it advanced.
      offset = src.arrayOffset() + src.position();
      bytes = src.array();
      src.position(src.position() + bytesLeft);
    } else {
      bytes = new byte[bytesLeft];
      src.get(bytes);
      offset = 0;
    }

    int bytesWritten = 0;
    while (bytesLeft > 0) {
      // Loops until every byte is written, each call continuing where the previous one stopped.
      int temp = file.write(bytes, position + bytesWritten, offset + bytesWritten, bytesLeft);
      bytesWritten += temp;
      bytesLeft -= temp;
    }
    return bytesWritten;
  }

  @Override
  public int read(ByteBuffer dst, long position) throws IOException {
    // A single read of up to dst.remaining() bytes, which may return fewer; for 4096 requested and
    // 1000 read, dst advances by 1000.
    byte[] buffer = new byte[dst.remaining()];
    int bytesRead = file.read(buffer, position);
    // Only the bytes actually read go into the destination
    if (bytesRead > 0) {
      dst.put(buffer, 0, bytesRead);
    }
    return bytesRead;
  }

  @Override
  public Path getPath() {
    // The path exactly as passed to the constructor, not its UNC form.
    return originalPath;
  }
}
