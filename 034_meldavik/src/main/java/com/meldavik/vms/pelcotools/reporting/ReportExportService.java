/*
 * Copies finished report files to a schedule's export directory, either a local path or a network
 * share reached through LocalOrRemoteFile with the schedule's username and stored password, and
 * records the result on the file record. validateExportCredentials is a standalone check that a
 * configured location can be reached and is a directory. export opens the stored report, writes it
 * to a timestamped target built by getNetworkFile, and then sets the export status to Exported or
 * ExportFailed through the injected DataStoreManager.
 */
package com.meldavik.vms.pelcotools.reporting;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.ReportExportManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.db.types.ReportScheduleDBObject;
import com.meldavik.vms.pelcotools.grpc.FileInfo;
import com.meldavik.vms.pelcotools.grpc.ScheduleInfo;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.smb.RemoteIOException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class ReportExportService implements ReportExportManager {
  private static final Logger LOG = LoggerFactory.getLogger(ReportExportService.class);
  /**
   * Timestamp added to exported names: month-day-year, then a 12-hour time down to milliseconds
   * and the AM/PM marker, with hyphens in place of colons so the result is usable in a file name.
   */
  private static final DateTimeFormatter dtf = DateTimeFormat.forPattern("MM-dd-yyyy hh-mm-ss-SSS-a");
  /**
   * Joins the export directory and the file name with a backslash, the Windows and share path
   * separator.
   */
  private static final String PATH_SPLITTER = "\\";

  private DataStoreManager dataStoreManager;

  @Activate
  public void start() {
    LOG.info("Started the report export service");
  }

  @Deactivate
  public void stop() {
    LOG.info("Stopping report export service");
  }

  @Inject
  public void setDataStoreManager(DataStoreManager dataStoreManager) {
    this.dataStoreManager = dataStoreManager;
  }

  @Override
  public boolean validateExportCredentials(ScheduleInfo scheduleInfo) {
    // A missing export path throws IllegalArgumentException here, outside the try, so the caller
    // gets the exception rather than a false result.
    Preconditions.checkArgument(scheduleInfo.hasExportPath());
    LOG.info("Report export validation request for {}", scheduleInfo.getExportPath());
    boolean isValid = false;
    try {
      // Backslashes become slashes only for this test, so both \\host\share and //host/share count
      // as share paths; a relative path skips the connection attempt and returns false.
      String path = scheduleInfo.getExportPath().getValue().replace('\\', '/');
      if (path.startsWith("//") || Paths.get(path).isAbsolute()) {
        // The location is opened from the path as given, as export does: a "//host/share" path
        // that Paths normalizes outside Windows would lose its leading slash and read as local.
        try (LocalOrRemoteFile exportLocation =
            new LocalOrRemoteFile(
                scheduleInfo.getExportPath().getValue(),
                "",
                scheduleInfo.hasNetworkUsername() ? scheduleInfo.getNetworkUsername().getValue() : null,
                scheduleInfo.hasNetworkPassword() ? scheduleInfo.getNetworkPassword().getValue() : null)) {
          exportLocation.checkConnection();
          // The location is valid only if the connection check passes and it is a directory; any
          // exception from opening, checking or closing is logged and leaves the result false.
          isValid = exportLocation.isDirectory();
        }
      }
    } catch (Exception e) {
      LOG.warn("Caught exception:", e);
    }
    return isValid;
  }

  @Override
  public void export(ReportScheduleDBObject reportScheduleDBObject, FileDbObject fileDbObject) {
    // A file record without a stored path is skipped: nothing is written and its export status is
    // left unchanged.
    Optional<Path> filePath = fileDbObject.getPath();
    if (filePath.isPresent()) {
      try (InputStream exportReport = Files.newInputStream(filePath.get(), StandardOpenOption.READ);
           LocalOrRemoteFile remoteFile = getNetworkFile(reportScheduleDBObject, fileDbObject.getFilename())) {
        remoteFile.writeInputStreamToFile(exportReport);
        dataStoreManager.updateFile(FileDbObject.builder(fileDbObject).exportStatus(FileInfo.ExportStatus.Exported).build());
        LOG.info("Successfully exported the report");
      } catch (Exception e) {
        // Any failure, including a name without an extension or an unreachable share, marks the
        // record ExportFailed instead of propagating to the caller.
        LOG.info("Caught exception while exporting report:", e);
        dataStoreManager.updateFile(FileDbObject.builder(fileDbObject).exportStatus(FileInfo.ExportStatus.ExportFailed).build());
      }
    }
  }

  private LocalOrRemoteFile getNetworkFile(ReportScheduleDBObject reportScheduleDBObject, String reportNameWithExtension) throws RemoteIOException {
    String sanitizedName = FileNameUtil.sanitize(reportNameWithExtension);
    // Splits the sanitized name at its last dot, so "weekly.report.pdf" gives "weekly.report" and
    // ".pdf"; with no dot, lastIndexOf returns -1 and substring throws, which export catches.
    int prefixStart = sanitizedName.lastIndexOf('.');
    String fileName = sanitizedName.substring(0, prefixStart);
    String fileExtension = sanitizedName.substring(prefixStart);

    // For "weekly.pdf" the target is the export path, a backslash, "weekly_", the formatted
    // current time and ".pdf", so exports at different moments get different names. The stored
    // password is decrypted here; a missing username or password is passed as null.
    return new LocalOrRemoteFile(reportScheduleDBObject.getExportPath().get()
        + PATH_SPLITTER + (fileName + "_" + dtf.print(DateTime.now()) + fileExtension),
        "",
        reportScheduleDBObject.getNetworkUsername().orElse(null),
        reportScheduleDBObject.getNetworkPassword().map(CryptoService.INSTANCE::getDecryptedPassword).orElse(null));
  }
}
