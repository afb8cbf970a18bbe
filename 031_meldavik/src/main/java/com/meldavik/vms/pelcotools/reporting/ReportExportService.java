/*
 * Copies finished report files to a network share named in a report schedule and records the
 * outcome on the file's database record. validateExportCredentials probes a schedule's path and
 * credentials before they are relied on. export later opens the stored report, resolves a target
 * file through getNetworkFile, streams the bytes across and sets the export status to Exported or
 * ExportFailed. It does this through the injected DataStoreManager, which must be set before
 * export runs.
 */
package com.meldavik.vms.pelcotools.reporting;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.ReportExportManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.db.types.ReportScheduleDBObject;
import com.meldavik.vms.pelcotools.grpc.FileInfo;
import com.meldavik.vms.pelcotools.grpc.ScheduleInfo;
import com.meldavik.vms.util.io.FileAccessParameters;
import com.meldavik.vms.util.io.FileAccessProbeResult;
import com.meldavik.vms.util.io.FileAccessUtil;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.smb.RemoteIOException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report Export Service implements report export feature. 
 * It attempts to export report to a given network path and 
 * filename in CIFS share. 
 * The exported filename is suffixed with the current time-stamp.
 */
@Component
public class ReportExportService implements ReportExportManager {
    private static final Logger LOG = LoggerFactory.getLogger(ReportExportService.class);
    /**
     * Uses a 12-hour clock with an AM/PM marker and milliseconds, separated only by hyphens and a
     * space, with no colons or slashes, so the stamp can sit inside a file name.
     */
    private static final DateTimeFormatter dtf = DateTimeFormat.forPattern("MM-dd-yyyy hh-mm-ss-SSS-a");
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
        // This check is outside the try, so a request with no export path throws
        // IllegalArgumentException to the caller instead of returning false.
        Preconditions.checkArgument(scheduleInfo.hasExportPath());
        LOG.info("Report export validation request for {}",scheduleInfo.getExportPath());
        boolean isValid = false;
        try {
            FileAccessParameters params = FileAccessParameters.builder()
                .path(scheduleInfo.getExportPath().getValue())
                .username(scheduleInfo.hasNetworkUsername() ? scheduleInfo.getNetworkUsername().getValue() : null)
                .password(scheduleInfo.hasNetworkPassword() ? scheduleInfo.getNetworkPassword().getValue() : null)
                .build();

            FileAccessProbeResult probeResult = FileAccessUtil.probeAccess(params);
            // A path that resolves to a local file fails validation even when it is reachable, so
            // only remote locations pass; any exception while probing leaves the result false.
            isValid = probeResult.isAvailable() && !probeResult.getReference().isLocal();

        } catch (Exception e) {
            LOG.warn("Caught exception:", e);
        }

        return isValid;
    }

    @Override
    public void export(ReportScheduleDBObject reportScheduleDBObject, final FileDbObject fileDbObject) {

        Optional<Path> filePath = fileDbObject.getPath();
        // With no stored path the method returns without touching the export status.
        if (filePath.isPresent()) {
            // Both resources are closed when the block ends, in success or failure, before the
            // catch block's status update runs.
            try (InputStream exportReport = Files.newInputStream(filePath.get(), StandardOpenOption.READ); LocalOrRemoteFile remoteFile = getNetworkFile(reportScheduleDBObject, fileDbObject.getFilename());) {

                remoteFile.writeInputStreamToFile(exportReport);
                dataStoreManager.updateFile(FileDbObject.builder(fileDbObject)
                    .exportStatus(FileInfo.ExportStatus.Exported).build());
                LOG.info("Successfully exported the report");

            } catch (Exception e) {
                // Any failure, whether opening the source, resolving or writing the target, or the
                // Exported update itself, records ExportFailed instead.
                LOG.info("Caught exception while exporting report:", e);
                dataStoreManager.updateFile(FileDbObject.builder(fileDbObject)
                    .exportStatus(FileInfo.ExportStatus.ExportFailed)
                    .build());
            }
        } 
    }
    
    private LocalOrRemoteFile getNetworkFile(ReportScheduleDBObject reportScheduleDBObject, String reportNameWithExtension) throws RemoteIOException {
        String sanitizedName = FileNameUtil.sanitize(reportNameWithExtension);
        // The sanitized name must contain a dot, because the extension is taken from the last dot
        // onward; "Audit.v2.csv" splits into "Audit.v2" and ".csv".
        int prefixStart = sanitizedName.lastIndexOf('.');
        String fileName = sanitizedName.substring(0, prefixStart);
        String fileExtension = sanitizedName.substring(prefixStart);
        // The stored network password is decrypted through CryptoService before use; a missing
        // username or password is passed as null.
        FileAccessParameters params = FileAccessParameters.builder()
            .path(reportScheduleDBObject.getExportPath().get())
            .username(reportScheduleDBObject.getNetworkUsername().orElse(null))
            .password(reportScheduleDBObject.getNetworkPassword().map(CryptoService.INSTANCE::getDecryptedPassword).orElse(null))
            .build();

        // For "Audit.csv" this yields "Audit_" followed by the formatted current time and ".csv",
        // so repeated exports of the same report get distinct names.
        String exportFileName = String.format("%s_%s%s", fileName, dtf.print(DateTime.now()), fileExtension);
        FileAccessProbeResult probeResult = FileAccessUtil.probeAccess(params);

        // The stamped name is resolved relative to the reference that the export path probed to.
        return probeResult.getReference().newRelativeInstance(exportFileName);
    }

}
