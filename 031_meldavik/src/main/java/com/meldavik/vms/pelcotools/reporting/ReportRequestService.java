/*
 * Turns gRPC report requests and scheduled templates into report jobs, keeps a file record for
 * each job and later fills in its outcome. doReportGeneration converts the schema with
 * buildReportFrom, creates a Generating record, starts generation on the local or Vx manager and
 * queues updateReportStatus on a single-thread executor. That monitor polls the report until it
 * reaches a final state, writes path, time and status into the record, and hands completed
 * scheduled reports with an export path to ReportExportManager. start() must run before any
 * generation, since it creates that executor.
 */
package com.meldavik.vms.pelcotools.reporting;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.ReportExportManager;
import com.meldavik.vms.pelcotools.api.ReportRequestManager;
import com.meldavik.vms.pelcotools.api.UserAuthenticationManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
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
import com.meldavik.vms.pelcotools.reporting.local.LocalReportManager;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportManager;
import com.meldavik.vms.reporting.api.SiteInfo;
import com.meldavik.vms.serenity.types.ReportFormatEnum;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.TimeIntervalEnum;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import io.grpc.stub.StreamObserver;

import java.io.File;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ReportRequestService is the bridge between libreport generation layer and the gRPC layer. It
 * provides the REPORT SCHEMA information to the gRPC layer.
 *
 * It have the report code to initiate the report requests
 */
@Component
public class ReportRequestService implements ReportRequestManager {
    private static final Logger LOG = LoggerFactory.getLogger(ReportRequestService.class);
    /**
     * Report files are written here, each named by its file record id; start() creates the
     * directory.
     */
    private static final Path STORAGE_PATH = ConfigUtil.STATIC_CONFIG_DIRECTORY.resolveSibling("files/reports");

    private ReportManager reportManager;
    private LocalReportManager localReportManager;
    private DataStore dataStore;
    private DataStoreManager dataStoreManager;
    private UserAuthenticationManager userAuthenticationManager;
    /**
     * Created in start(). With a single thread, monitors run one after another, so a report's
     * record is updated only after every earlier queued monitor has finished polling.
     */
    private ExecutorService reportsStatusChecker;
    private ReportExportManager reportExportManager;

    @Inject
    public ReportRequestService(
            ReportManager reportManager,
            DataStore dataStore,
            DataStoreManager dataStoreManager,
            UserAuthenticationManager userAuthenticationManager,
            ReportExportManager reportExportManager,
            LocalReportManager localReportManager
    ) {
        this.reportManager = reportManager;
        this.dataStore = dataStore;
        this.dataStoreManager = dataStoreManager;
        this.userAuthenticationManager = userAuthenticationManager;
        this.reportExportManager = reportExportManager;
        this.localReportManager = localReportManager;
    }

    @Override
    public void generateReport(GenerateReportRequest request, StreamObserver<GenerateReportResponse> responseObserver) {
        LOG.info("Request for generating report {}", request.getReportSchema());

        // An auth token with no session makes get() throw before onNext, so the client receives no
        // id and onCompleted is not reached.
        responseObserver.onNext(GenerateReportResponse.newBuilder()
                .setId(
                    doReportGeneration(
                        request.getReportSchema(),
                        userAuthenticationManager.getUserSession(request.getAuthToken()).get().getClientName(),
                        Optional.empty()
                    )
                )
                .build()
        );
        responseObserver.onCompleted();
    }

    /**
     * generate report will actually initiate the thread for report generation and monitoring of the report generation progress.
    */
    private String doReportGeneration(ReportSchema reportSchema, String clientName, Optional<ReportTemplateDBObject> reportTemplateDBObject) {
        // An empty format list throws here, before any record exists; only the first format is
        // used.
        ReportFormatEnum reportFormat = ReportUtil.convertToReportFormat(
                reportSchema.getFormatList().stream()
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("No report format specified")));

        // The report is built before the record is added, so a bad schema, such as an unknown site
        // id, fails without leaving a record behind.
        Report report = buildReportFrom(reportSchema, clientName);
        String fileId = addReportFileToDataStore(reportSchema, reportTemplateDBObject);
        try {
            LOG.info("Starting report generation for {} report {}", reportSchema.getLocal() ? "local" : "Vx", report.getId());
            // The output file is named by the id returned from the data store, under STORAGE_PATH.
            File reportFile = STORAGE_PATH.resolve(fileId).toFile();
            (reportSchema.getLocal() ? localReportManager : reportManager).generateReportAsync(report, reportFormat, reportFile);
            ReportInfo reportInfo = new ReportInfo(fileId, reportFile, report, reportTemplateDBObject);
            // Monitoring runs on the executor, so this method returns the id while generation is
            // still in progress.
            reportsStatusChecker.execute((RunnableWithCatch) () -> updateReportStatus(reportInfo));
            LOG.debug("Started report generation for report {}", report.getId());
        } catch (Throwable ex) {
            // Any failure after the record exists marks it Failed and is rethrown, so no record
            // stays Generating without a monitor.
            dataStoreManager.getFileFromFileStore(fileId).ifPresent(file -> dataStoreManager.updateFile(file.setStatus(FileInfo.Status.Failed)));
            throw ex;
        }
        return fileId;
    }

    @Override
    public void getSchemas(GetReportSchemasRequest getReportSchemasRequest, StreamObserver<ReportSchema> responseObserver) {
        LOG.info("Getting the report schemas");
        // Local types are listed first, then the Vx manager's. The boolean tells the client
        // whether a schema is local, and that flag later picks the manager in doReportGeneration.
        Arrays.asList(localReportManager, reportManager).forEach(
                manager -> manager.getReportTypes().forEach(
                        reportType -> {
                            try {
                                com.meldavik.vms.reporting.api.ReportSchema reportSchema = manager.getReportSchema(reportType);
                                responseObserver.onNext(ReportUtil.buildProtoFrom(reportSchema, manager == localReportManager));
                            } catch (IllegalArgumentException ex) {
                                LOG.warn("Enum name mismatch between gRPC and report framework for report type {} {}", reportType, ex);
                            } catch (Exception ex) {
                                LOG.warn("Exception occurred while building the report schema for report type {} {}", reportType, ex);
                            }
                        }
                )
        );
        responseObserver.onCompleted();
    }

    @Activate
    public void start() {
        LOG.info("Starting ReportRequestService");
        reportsStatusChecker = Executors.newSingleThreadExecutor();
        STORAGE_PATH.toFile().mkdirs();
        // Monitors live only in this executor, so a record still Generating at activation has
        // nothing left to finish it and is marked Failed. A record with no status is treated as
        // UNRECOGNIZED and left as it is.
        dataStoreManager.getFiles(FileInfo.Type.Report).forEach(
                file -> {
                    if (file.getStatus().orElse(FileInfo.Status.UNRECOGNIZED) == FileInfo.Status.Generating) {
                        dataStoreManager.updateFile(file.setStatus(FileInfo.Status.Failed));
                    }
                }
        );
        LOG.info("Started ReportRequestService");
    }

    @Deactivate
    public void stop() {
        LOG.info("Stopping ReportRequestService");

        try {
            reportsStatusChecker.shutdown();
            // shutdown() lets a running monitor finish. After 5 seconds the method moves on
            // whether or not it has finished, and shutdownNow() is called only if this thread is
            // interrupted while waiting.
            reportsStatusChecker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.warn("Terminating report executor");
            reportsStatusChecker.shutdownNow();
            // Restores the interrupt flag that the exception cleared, so callers still see it.
            Thread.currentThread().interrupt();
        }

        LOG.info("ReportRequestService stopped");
    }

    private String addReportFileToDataStore(ReportSchema reportSchema, Optional<ReportTemplateDBObject> reportTemplateDBObject) {
        Optional<Long> siteId = Optional.empty();
        // Only one filter, found with findAny, is checked for a site id; a site id that is not
        // numeric makes Long.valueOf throw NumberFormatException.
        Optional<ReportFilter> reportFiller = reportSchema.getReportFilterList().stream().findAny();

        if (reportFiller.isPresent() && reportFiller.get().hasSiteId()) {
            siteId = Optional.of(Long.valueOf(reportFiller.get().getSiteId().getValue()));
        }

        String fileExtension = ReportUtil.getFileExtension(reportSchema.getFormatList().get(0));
        // If getFileExtension returns "pdf", title "Audit" gives "Audit.pdf"; ReportExportService
        // later splits this name at its last dot.
        String filenameWithExtension = new StringBuilder().append(reportSchema.getTitle()).append(".").append(fileExtension).toString();
        String fileID = UUID.randomUUID().toString();
        FileDbObject fileDbObject = FileDbObject.builder().id(fileID).filename(filenameWithExtension).fileType(FileInfo.Type.Report).siteId(siteId.orElse(null)).status(FileInfo.Status.Generating).build();
        Optional<String> exportPath = reportTemplateDBObject.flatMap(ReportTemplateDBObject::getSchedule).flatMap(ReportScheduleDBObject::getExportPath);
        // Scheduled reports with an export path start as Exporting so that a pending export is
        // visible; updateReportStatus later sets the final value.
        exportPath.ifPresent(exp -> fileDbObject.setExportStatus(FileInfo.ExportStatus.Exporting));

        return dataStoreManager.addNewFile(fileDbObject);
    }

    /**
     * Maps the gRPC schema onto a framework Report: type, title, client name, converted fields,
     * site info from the first filter, the filters, then the time window.
     */
    protected Report buildReportFrom(ReportSchema grpcReportSchema, String clientName) {
        ReportTypeEnum reportType = ReportUtil.convertToReportType(grpcReportSchema.getType());
        // Field, filter and report builders come from reportManager even when the local manager
        // later generates the report.
        ReportManager.ReportBuilder reportBuilder = reportManager.getReportBuilder(reportType)
                .setTitle(grpcReportSchema.getTitle())
                .setClientName(clientName)
                .setFields(
                        grpcReportSchema.getFieldList().stream()
                                .map(this::convertToReportField)
                                .collect(Collectors.toList())
                )
                .withSiteInfo(
                        CollectionUtils.firstFrom(grpcReportSchema.getReportFilterList())
                            .filter(ReportFilter::hasSiteId)
                            .map(f -> f.getSiteId().getValue())
                            .map(this::getSiteInfo)
                            .orElse(null)
                )
                .setFilters(
                        grpcReportSchema.getReportFilterList().stream()
                                .map(p -> convertToReportFilter(p))
                                .collect(Collectors.toList())
                );

        // Despite its name, this Optional first holds the schema's start time, which becomes the
        // report's end.
        Optional<DateTime> endTime = Optional.empty();

        if (grpcReportSchema.hasStartTime()) {
            endTime = Optional.of(ReportUtil.convertGrpcTimeStampToJodaDateTime(grpcReportSchema.getStartTime()));
        }

        if (grpcReportSchema.hasDuration()) {
            // With a duration and no start time, the window ends now; a duration of 3600 seconds
            // sets the start to the end minus 3,600,000 ms.
            endTime = Optional.of(endTime.orElse(DateTime.now()));

            long durationInSeconds = grpcReportSchema.getDuration().getSeconds();

            long endTimeInMillis = endTime.get().getMillis();
            long startTimeInMillis = endTimeInMillis - (durationInSeconds * 1000);

            reportBuilder.setStart(new DateTime(startTimeInMillis));
        }

        if (grpcReportSchema.hasInterval()) {
            // The seconds are cast to int. 3600 maps to HOUR, 86400 to DAY, and any other value,
            // such as 604800, falls to MONTH.
            int intervalInSeconds = (int) grpcReportSchema.getInterval().getSeconds();

            switch(intervalInSeconds) {
                case 3600:
                    reportBuilder.setReportingInterval(TimeIntervalEnum.HOUR);
                    break;
                case 86400:
                    reportBuilder.setReportingInterval(TimeIntervalEnum.DAY);
                    break;
                default:
                    reportBuilder.setReportingInterval(TimeIntervalEnum.MONTH);
                    break;
            }
        }

        // A start time without a duration sets only the end; with neither, no time range is set
        // here.
        endTime.ifPresent(reportBuilder::setEnd);

        return reportBuilder.build();
    }

    private void updateReportStatus(ReportInfo reportInfo) {
        LOG.info("Monitoring report status for report {}", reportInfo.report.getId());

        try {
            // Polls once a second with no time limit until COMPLETE, FAILED or UNAUTHORIZED; a
            // report that never reaches one of them holds the executor's only thread.
            while (reportInfo.report.getState() != Report.State.COMPLETE
                    && reportInfo.report.getState() != Report.State.FAILED
                    && reportInfo.report.getState() != Report.State.UNAUTHORIZED) {

                Thread.sleep(1000);
            }

            LOG.info("Got generated report : {} ({}: {})",
                    reportInfo.report.getId(),
                    reportInfo.report.getType(),
                    reportInfo.report.getTitle()
            );

            final Optional<ReportScheduleDBObject> scheduleDBObject = reportInfo.reportTemplateDBObject.flatMap(ReportTemplateDBObject::getSchedule);
            // The record is re-read by id; if it is gone, nothing is updated or exported.
            final Optional<FileDbObject> fileDbObject = dataStoreManager.getFileFromFileStore(reportInfo.fileId);
            fileDbObject.ifPresent(f -> {
                // The creation time is when the monitor saw the final state; status and failure
                // reason are both derived from that state.
                final FileDbObject newFileDbObject = FileDbObject.builder(f)
                    .path(reportInfo.reportFile.toPath())
                    .creationTime(Timestamp.valueOf(LocalDateTime.now()))
                    .status(ReportUtil.convertToFileInfoState(reportInfo.report.getState()))
                    .failureReason(ReportUtil.convertToFileInfoFailureReason(reportInfo.report.getState())).build();

                LOG.info("Trying to add report contents to DB. The file size is {} bytes", reportInfo.reportFile.length());
                if (isReportExportApplicable(reportInfo, scheduleDBObject)) {
                    dataStoreManager.updateFile(newFileDbObject.setExportStatus(FileInfo.ExportStatus.Exporting));
                    // Export runs synchronously on this monitor thread and sets Exported or
                    // ExportFailed itself, overwriting the Exporting status written just before.
                    reportExportManager.export(scheduleDBObject.get(), newFileDbObject);
                } else {
                    // Unscheduled, failed and unauthorized reports, and those without an export
                    // path, get export status NA.
                    dataStoreManager.updateFile(newFileDbObject.setExportStatus(FileInfo.ExportStatus.NA));
                }
            });
        } catch (InterruptedException e) {
            // An interrupt ends monitoring before the record is touched, so it keeps its
            // Generating status.
            LOG.error("Exception happened while updating report status : {}", e);
        }
    }

    private boolean isReportExportApplicable(ReportInfo reportInfo, Optional<ReportScheduleDBObject> scheduleDBObject) {
        return reportInfo.report.getState() == Report.State.COMPLETE &&
            scheduleDBObject.isPresent() &&
            scheduleDBObject.get().getExportPath().isPresent();
    }

    private SiteInfo getSiteInfo(String siteId) {
        // An unknown site id aborts report building with IllegalArgumentException; the stored
        // password is decrypted before it is handed to the report framework.
        SiteDbObject siteDbObject = dataStoreManager.getSite(siteId)
                .orElseThrow(() -> new IllegalArgumentException("Invalid Site ID given for report generation"));
        return new SiteInfo(siteDbObject.getHost().toString(), siteDbObject.getPort(),siteDbObject.getAlias())
                .withCredentials(
                        siteDbObject.getUserName(),
                        CryptoService.INSTANCE.getDecryptedPassword(siteDbObject.getPassword())
                );
    }

    private com.meldavik.vms.reporting.api.ReportFilter convertToReportFilter(ReportFilter grpcReportFilter) {
        return reportManager.getReportFilterBuilder(
                ReportUtil.convertToReportFilterType(
                        grpcReportFilter.getType()
                )
        )
                .setFilterIds(grpcReportFilter.getDataFilterIdList())
                .build();
    }

    private com.meldavik.vms.reporting.api.ReportField convertToReportField(com.meldavik.vms.pelcotools.grpc.ReportField grpcReportField) {
        // Recurses into child fields, so nested field trees are converted to any depth.
        return reportManager.getReportFieldBuilder(
                ReportUtil.normalizeFieldName(grpcReportField.getName()),
                ReportUtil.convertToReportFieldType(grpcReportField.getType())
        )
                .setIsSelected(grpcReportField.getSelected())
                .setSubFields(
                        grpcReportField.getChildFieldsList().stream()
                                .map(this::convertToReportField)
                                .collect(Collectors.toList())
                )
                .build();
    }

    /**
     * Carries what the monitor needs from doReportGeneration to updateReportStatus on the executor
     * thread.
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

    /**
     * generate report will actually initiate the thread for report generation
     *
     * @param templateId the template id
     */
    @Override
    public void generateScheduleReport(String templateId) {
        // A non-numeric id throws NumberFormatException, and an unknown one throws
        // IllegalArgumentException.
        ReportTemplateDBObject reportTemplateDbObject = this.dataStore.readOne(ReportTemplateDBObject.class, ReportTemplateDBObject.Field.TEMPLATE_ID.isEqualTo(Long.parseLong(templateId))).orElseThrow(() -> new IllegalArgumentException("Report Template Not Found"));
        ReportSchema reportSchema = ReportUtil.buildProtoFrom(reportTemplateDbObject);
        LOG.info("Generating schedule Report {}", reportSchema);
        // The template is passed on so that its schedule's export path decides whether to export;
        // the returned id is discarded.
        doReportGeneration(reportSchema, "Automatic Scheduled Report", Optional.of(reportTemplateDbObject));
    }
}
