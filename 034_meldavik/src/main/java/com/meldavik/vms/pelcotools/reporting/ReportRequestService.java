/*
 * Turns report requests into report files: gRPC requests from a signed-in user and scheduled runs
 * of a stored template both go through doReportGeneration, which converts the proto schema into a
 * Report, adds a file record with status Generating, and starts asynchronous generation into a
 * file under STORAGE_PATH named by the record ID. A watcher queued on the single-thread
 * reportsStatusChecker then polls the report until it ends and rewrites the record with path,
 * time, final status and export status, passing completed scheduled reports that have an export
 * path to ReportExportManager. start must run first because it creates that executor. With one
 * thread, watchers run one after another, so a long report delays the record updates of later
 * ones.
 */
package com.meldavik.vms.pelcotools.reporting;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.ReportExportManager;
import com.meldavik.vms.pelcotools.api.ReportRequestManager;
import com.meldavik.vms.pelcotools.api.UserAuthenticationManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.authentication.UserSession;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.db.types.ReportScheduleDBObject;
import com.meldavik.vms.pelcotools.db.types.ReportTemplateDBObject;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.grpc.FileInfo;
import com.meldavik.vms.pelcotools.grpc.GenerateReportRequest;
import com.meldavik.vms.pelcotools.grpc.GenerateReportResponse;
import com.meldavik.vms.pelcotools.grpc.GetReportSchemasRequest;
import com.meldavik.vms.pelcotools.grpc.ReportFilter;
import com.meldavik.vms.pelcotools.grpc.ReportSchema;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.pelcotools.reporting.local.LocalReportManager;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportManager;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.api.SiteInfo;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import io.grpc.stub.StreamObserver;

import java.io.File;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class ReportRequestService implements ReportRequestManager {
  private static final Logger LOG = LoggerFactory.getLogger(ReportRequestService.class);

  /**
   * Generated reports are kept in a "files/reports" directory beside the static config directory,
   * one file per record ID.
   */
  private static final Path STORAGE_PATH = ConfigUtil.STATIC_CONFIG_DIRECTORY.resolveSibling("files/reports");

  private ReportManager reportManager;
  private LocalReportManager localReportManager;
  private DataStore dataStore;
  private DataStoreManager dataStoreManager;
  private UserAuthenticationManager userAuthenticationManager;
  private ExecutorService reportsStatusChecker;
  private ReportExportManager reportExportManager;

  @Inject
  public ReportRequestService(ReportManager reportManager,
                              DataStore dataStore,
                              DataStoreManager dataStoreManager,
                              UserAuthenticationManager userAuthenticationManager,
                              ReportExportManager reportExportManager,
                              LocalReportManager localReportManager) {
    this.reportManager = reportManager;
    this.dataStore = dataStore;
    this.dataStoreManager = dataStoreManager;
    this.userAuthenticationManager = userAuthenticationManager;
    this.reportExportManager=reportExportManager;
    this.localReportManager = localReportManager;
  }

  @Override
  public void generateReport(GenerateReportRequest request, StreamObserver<GenerateReportResponse> responseObserver) {
    LOG.info("Request for generating report {}", request.getReportSchema());
    // The session Optional is read with get, so a token without a session throws
    // NoSuchElementException before any record exists; the response holds only the file ID and is
    // sent while the report is still being generated.
    responseObserver.onNext(GenerateReportResponse.newBuilder().setId(doReportGeneration(request.getReportSchema(),
        userAuthenticationManager.getUserSession(request.getAuthToken()).get().getClientName(),
        Optional.empty())).build());
    responseObserver.onCompleted();
  }

  private String doReportGeneration(ReportSchema reportSchema, String clientName,
                                    Optional<ReportTemplateDBObject> reportTemplateDBObject) {

    // Only the first requested format is used; an empty format list throws here, before the report
    // is built or any record is stored.
    ReportWriter.Format reportFormat = ReportUtil.convertToReportFormat(
        reportSchema.getFormatList().stream().findFirst().orElseThrow(() -> new IllegalArgumentException("No report format specified")));

    // Building the report resolves every filter's site, so an unknown site ID also fails here,
    // with no record left behind.
    Report report = buildReportFrom(reportSchema, clientName);
    // The record is added before generation starts so the watcher and clients can look it up by
    // ID.
    String fileId = addReportFileToDataStore(reportSchema, reportTemplateDBObject);

    try {
      LOG.info("Starting report generation for {} report {}", reportSchema.getLocal() ? "local" : "Vx", report.getId());
      File reportFile = STORAGE_PATH.resolve(fileId).toFile();
      (reportSchema.getLocal() ? localReportManager : reportManager).generateReportAsync(report, reportFormat, reportFile);
      ReportInfo reportInfo = new ReportInfo(fileId, reportFile, report, reportTemplateDBObject);
      // Everything the watcher needs is bundled into one ReportInfo, since it runs later on
      // another thread.
      reportsStatusChecker.execute((RunnableWithCatch) () -> updateReportStatus(reportInfo));
      LOG.debug("Started report generation for report {}", report.getId());
      return fileId;
    } catch (Throwable ex) {
      // If starting generation or queuing the watcher fails, the stored record is marked Failed
      // and the error rethrown, so this record does not stay Generating.
      dataStoreManager.getFileFromFileStore(fileId).ifPresent(file -> dataStoreManager.updateFile(file.setStatus(FileInfo.Status.Failed)));
      throw ex;
    }
  }

  @Override
  public void getSchemas(GetReportSchemasRequest getReportSchemasRequest, StreamObserver<ReportSchema> responseObserver) {
    LOG.info("Getting the report schemas");
    // Local schemas are sent first, then the remote manager's; the second argument of
    // buildProtoFrom marks which manager a schema came from.
    Arrays.asList(new ReportManager[]{localReportManager, reportManager}).forEach(manager ->
        manager.getReportTypes().forEach(reportType -> {
          try {
            com.meldavik.vms.reporting.api.ReportSchema reportSchema = manager.getReportSchema(reportType);
            responseObserver.onNext(ReportUtil.buildProtoFrom(reportSchema, manager == localReportManager));
          } catch (IllegalArgumentException ex) {
            LOG.warn("Enum name mismatch between gRPC and report framework for report type {} {}", reportType, ex);
          } catch (Exception ex) {
            LOG.warn("Exception occurred while building the report schema for report type {} {}", reportType, ex);
          }
        }));
    responseObserver.onCompleted();
  }

  @Activate
  public void start() {
    LOG.info("Starting ReportRequestService");
    reportsStatusChecker = Executors.newSingleThreadExecutor();
    STORAGE_PATH.toFile().mkdirs();
    // Records still Generating when the service starts have no live watcher in the new executor,
    // so they are marked Failed; a record with no status is compared as UNRECOGNIZED and left
    // alone.
    dataStoreManager.getFiles(FileInfo.Type.Report).forEach(file -> {
      if (file.getStatus().orElse(FileInfo.Status.UNRECOGNIZED) == FileInfo.Status.Generating) {
        dataStoreManager.updateFile(file.setStatus(FileInfo.Status.Failed));
      }
    });
    LOG.info("Started ReportRequestService");
  }

  @Deactivate
  public void stop() {
    LOG.info("Stopping ReportRequestService");
    try {
      reportsStatusChecker.shutdown();
      // Waits up to five seconds for queued watchers; shutdownNow is reached only when the wait is
      // interrupted, and the interrupt flag is then restored for the caller.
      reportsStatusChecker.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      LOG.warn("Terminating report executor");
      reportsStatusChecker.shutdownNow();
      Thread.currentThread().interrupt();
    }
    LOG.info("ReportRequestService stopped");
  }

  private String addReportFileToDataStore(ReportSchema reportSchema, Optional<ReportTemplateDBObject> reportTemplateDBObject) {
    Optional<Long> siteId = Optional.empty();
    // The site ID comes from one filter picked by findAny and stays empty when there is no filter
    // or that filter has no site ID.
    Optional<ReportFilter> reportFiller = reportSchema.getReportFilterList().stream().findAny();
    if (reportFiller.isPresent() && reportFiller.get().hasSiteId()) {
      siteId = Optional.of(Long.valueOf(reportFiller.get().getSiteId().getValue()));
    }

    String fileExtension = ReportUtil.getFileExtension(reportSchema.getFormatList().get(0));
    // The stored name is the schema title, a dot, and the first format's extension, so title
    // "Alarms" with extension "pdf" gives "Alarms.pdf".
    String filenameWithExtension = new StringBuilder().append(reportSchema.getTitle()).append(".").append(fileExtension).toString();
    String fileID = UUID.randomUUID().toString();
    FileDbObject fileDbObject = FileDbObject.builder()
        .id(fileID)
        .filename(filenameWithExtension)
        .fileType(FileInfo.Type.Report)
        .siteId(siteId.orElse(null))
        .status(FileInfo.Status.Generating)
        .build();
    Optional<String> exportPath = reportTemplateDBObject.
        flatMap(ReportTemplateDBObject::getSchedule).flatMap(ReportScheduleDBObject::getExportPath);
    // Export status is set to Exporting up front only when the template has a schedule with an
    // export path; otherwise it stays unset until the watcher writes NA or the export result.
    exportPath.ifPresent(exp -> fileDbObject.setExportStatus(FileInfo.ExportStatus.Exporting));
    // The ID returned by addNewFile is what doReportGeneration uses for the storage file and later
    // lookups.
    return dataStoreManager.addNewFile(fileDbObject);
  }

  protected Report buildReportFrom(ReportSchema grpcReportSchema, String clientName) {
    Report.Type reportType = ReportUtil.convertToReportType(grpcReportSchema.getType());
    // The remote manager's builders are used for the report, its fields and its filters even when
    // generation later goes to the local manager.
    ReportManager.ReportBuilder reportBuilder = reportManager.getReportBuilder(reportType)
        .setTitle(grpcReportSchema.getTitle())
        .setClientName(clientName)
        .setFields((List) grpcReportSchema.getFieldList().stream()
            .map(this::convertToReportField)
            .collect(Collectors.toList()))
        .setFilters((List) grpcReportSchema.getReportFilterList().stream()
            .map(p -> convertToReportFilter(p))
            .collect(Collectors.toList()));

    Optional<DateTime> endTime = Optional.empty();
    if (grpcReportSchema.hasStartTime()) {
      // The schema's start time is used as the end of the reporting window.
      endTime = Optional.of(ReportUtil.convertGrpcTimeStampToJodaDateTime(grpcReportSchema.getStartTime()));
    }

    if (grpcReportSchema.hasDuration()) {
      //if we get duration with out start time, then we go with the duration
      // from the current time
      endTime = Optional.of(endTime.orElse(DateTime.now()));
      long durationInSeconds = grpcReportSchema.getDuration().getSeconds();
      long endTimeInMillis = endTime.get().getMillis();
      long startTimeInMillis = endTimeInMillis - (durationInSeconds * 1000);
      reportBuilder.setStart(new DateTime(startTimeInMillis));
    }
    endTime.ifPresent(reportBuilder::setEnd);
    return reportBuilder.build();
  }

  private void updateReportStatus(ReportInfo reportInfo) {
    LOG.info("Monitoring report status for report {}", reportInfo.report.getId());
    try {

      // Polls once a second, with no time limit, until the report is COMPLETE, FAILED or
      // UNAUTHORIZED; any other state keeps the single watcher thread occupied.
      while (!(reportInfo.report.getState() == Report.State.COMPLETE ||
          reportInfo.report.getState() == Report.State.FAILED || reportInfo.report.getState() == Report.State.UNAUTHORIZED)) {
        Thread.sleep(1000);
      }
      LOG.info("Got generated report : {} ({}: {})", reportInfo.report.getId(), reportInfo.report.getType(), reportInfo.report.getTitle());
      Optional<ReportScheduleDBObject> scheduleDBObject = reportInfo.reportTemplateDBObject.flatMap(ReportTemplateDBObject::getSchedule);
      // The record is re-read so the update starts from its current stored values; if it is no
      // longer found, nothing is written.
      Optional<FileDbObject> fileDbObject = dataStoreManager.getFileFromFileStore(reportInfo.fileId);
      fileDbObject.ifPresent(f -> {
        FileDbObject newFileDbObject = FileDbObject.builder(f)
            .path(reportInfo.reportFile.toPath())
            .creationTime(Timestamp.valueOf(LocalDateTime.now()))
            .status(ReportUtil.convertToFileInfoState(reportInfo.report.getState()))
            .failureReason(ReportUtil.convertToFileInfoFailureReason(reportInfo.report.getState()))
            .build();

        LOG.info("Trying to add report contents to DB. The file size is {} bytes", reportInfo.reportFile.length());
        if (isReportExportApplicable(reportInfo, scheduleDBObject)) {
          dataStoreManager.updateFile(newFileDbObject.setExportStatus(FileInfo.ExportStatus.Exporting));
          // Export runs synchronously on the watcher thread after the record is saved as
          // Exporting, and export itself writes the Exported or ExportFailed result.
          reportExportManager.export(scheduleDBObject.get(), newFileDbObject);
        } else {
          // Reports that are not exported, including failed scheduled ones, end with export status
          // NA.
          dataStoreManager.updateFile(newFileDbObject.setExportStatus(FileInfo.ExportStatus.NA));
        }
      });
    } catch (InterruptedException e) {
      LOG.error("Exception happened while updating report status : {}", e);
    }
  }

  private boolean isReportExportApplicable(ReportInfo reportInfo, Optional<ReportScheduleDBObject> scheduleDBObject) {
    // Export needs all three: a COMPLETE report, a template schedule, and an export path on that
    // schedule.
    return reportInfo.report.getState() == Report.State.COMPLETE && scheduleDBObject.isPresent() && scheduleDBObject.get().getExportPath().isPresent();
  }

  private SiteInfo getSiteInfo(String siteId) {
    SiteDbObject siteDbObject = dataStoreManager.getSite(siteId)
        .orElseThrow(() -> new IllegalArgumentException("Invalid Site ID given for report generation"));
    // The stored site password is decrypted before it is passed to the reporting framework.
    return new SiteInfo(siteDbObject.getHost().toString(), siteDbObject.getPort(), siteDbObject.getAlias(), siteDbObject.getUserName(),
        CryptoService.INSTANCE.getDecryptedPassword(siteDbObject.getPassword()));
  }


  private com.meldavik.vms.reporting.api.ReportFilter convertToReportFilter(ReportFilter grpcReportFilter) {
    // Each filter is resolved to its site's connection details here; a site ID that is not stored
    // makes getSiteInfo throw IllegalArgumentException.
    return reportManager.getReportFilterBuilder(ReportUtil.convertToReportFilterType(grpcReportFilter.getType()))
        .setSiteInfo(getSiteInfo(grpcReportFilter.getSiteId().getValue())).setFilterIds(grpcReportFilter.getDataFilterIdList())
        .build();
  }

  private ReportField convertToReportField(
      com.meldavik.vms.pelcotools.grpc.ReportField grpcReportField) {

    // Converts one field and, recursively, all its child fields, normalizing each name first.
    return reportManager.getReportFieldBuilder(ReportUtil.normalizeFieldName(grpcReportField.getName()), ReportUtil.convertToReportFieldType(grpcReportField.getType()))
        .setIsSelected(grpcReportField.getSelected())
        .setSubFields((List) grpcReportField.getChildFieldsList().stream()
            .map(this::convertToReportField)
            .collect(Collectors.toList()))
        .build();
  }

  /**
   * Immutable bundle passed from doReportGeneration to the watcher thread.
   */
  private static class ReportInfo {
    public final String fileId;
    public final Report report;
    public final File reportFile;
    public final Optional<ReportTemplateDBObject> reportTemplateDBObject;

    public ReportInfo(String fileId, File reportFile, Report report, Optional<ReportTemplateDBObject> reportTemplateDBObject) {
      this.fileId = fileId;
      this.report = report;
      this.reportFile = reportFile;
      this.reportTemplateDBObject = reportTemplateDBObject;
    }
  }


  @Override
  public void generateScheduleReport(String templateId) {
    // A non-numeric template ID throws NumberFormatException and an unknown one
    // IllegalArgumentException, both before anything is stored.
    ReportTemplateDBObject reportTemplateDbObject = dataStore.readOne(ReportTemplateDBObject.class,
        ReportTemplateDBObject.Field.TEMPLATE_ID.isEqualTo(Long.parseLong(templateId))).orElseThrow(() -> new IllegalArgumentException("Report Template Not Found"));
    ReportSchema reportSchema = ReportUtil.buildProtoFrom(reportTemplateDbObject);
    LOG.info("Generating schedule Report {}", reportSchema);

    // Scheduled runs use a fixed client name and pass the template, which later decides whether
    // the result is exported; the returned file ID is not used.
    doReportGeneration(reportSchema, "Automatic Scheduled Report", Optional.of(reportTemplateDbObject));
  }
}
