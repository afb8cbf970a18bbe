/*
 * Serves gRPC requests that add, update, list and remove report templates, storing them in the
 * DataStore through a ReportTemplateHandler and keeping scheduled runs in step through
 * ReportScheduleManager. On activation it seeds one default template per report type for each
 * stored site. Property records guard the seeding so it runs once. Add and update first reject a
 * schedule whose export credentials fail validation, then store the template. A stored template
 * that carries a schedule is handed to the scheduler. Argument and state failures go back to the
 * caller as INVALID_ARGUMENT.
 */
package com.meldavik.vms.pelcotools.reporting;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.protobuf.Duration;
import com.google.protobuf.StringValue;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.api.ReportExportManager;
import com.meldavik.vms.pelcotools.api.ReportScheduleManager;
import com.meldavik.vms.pelcotools.api.ReportTemplateRequestManager;
import com.meldavik.vms.pelcotools.db.types.PropertyInfoDbObject;
import com.meldavik.vms.pelcotools.db.types.ReportScheduleDBObject;
import com.meldavik.vms.pelcotools.db.types.ReportTemplateDBObject;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.grpc.AddReportTemplateRequest;
import com.meldavik.vms.pelcotools.grpc.AddReportTemplateResponse;
import com.meldavik.vms.pelcotools.grpc.RemoveReportTemplateRequest;
import com.meldavik.vms.pelcotools.grpc.RemoveReportTemplateResponse;
import com.meldavik.vms.pelcotools.grpc.ReportFilter;
import com.meldavik.vms.pelcotools.grpc.ReportTemplate;
import com.meldavik.vms.pelcotools.grpc.ScheduleInfo;
import com.meldavik.vms.pelcotools.grpc.UpdateReportTemplateRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateReportTemplateResponse;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportManager;
import com.meldavik.vms.reporting.api.ReportSchema;
import com.meldavik.vms.util.osgi.ConfigUtil;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.text.WordUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class ReportTemplateRequestService implements ReportTemplateRequestManager {

    private static final Logger LOG = LoggerFactory.getLogger(ReportTemplateRequestService.class);

    private static final long DEFAULT_TEMPLATE_DURATION = 86400L; // Duration of 24 hours
    private static final String DEFAULT_TEMPLATE_TITLE_FORMAT = "Default %s Report";
    /**
     * Keys of PropertyInfoDbObject records that mark seeding as done; only whether a record exists
     * is checked, and its value is the time it was written.
     */
    private static final String DEFAULT_TEMPLATES_CREATED = "default_templates_created";
    private static final String DEFAULT_CAMERA_ROLE_TEMPLATE_CREATED = "default_camera_role_template_created";

    private DataStore dataStore;

    private ReportScheduleManager reportScheduleManager;

    private ReportExportManager reportExportManager;

    private ReportManager reportManager;

    @Activate
    public void start() {
        createDefaultTemplates();
    }

    private void createDefaultTemplates() {
        LOG.info("Starting report template request service");

        // A missing first marker means this store has never been seeded, so templates for every
        // report type are created for every site.
        Optional<PropertyInfoDbObject> defaultTemplateCreated = dataStore.getById(PropertyInfoDbObject.class,
                DEFAULT_TEMPLATES_CREATED);

        if (!defaultTemplateCreated.isPresent()){
            LOG.info("Creating default templates for all the existing Vx sites");
            try {
                // If getSiteId().get() or any template step throws, forEach stops at that site and
                // later sites get no defaults; the catch only logs.
                dataStore.readAll(SiteDbObject.class)
                        .forEach(s -> createDefaultTemplatesForSite(String.valueOf(s.getSiteId().get())));
            }
            catch (Exception e) {
                LOG.warn("Exception occurred while creating default templates for the Vx sites");
            }

            // Both markers are written even when seeding threw, so the catch above never causes a
            // retry on a later start. Writing the camera-role marker here also keeps the branch
            // below from running on later starts.
            dataStore.insert(PropertyInfoDbObject.builder().id(DEFAULT_TEMPLATES_CREATED).value(DateTime.now().toString()).build());
            dataStore.insert(PropertyInfoDbObject.builder().id(DEFAULT_CAMERA_ROLE_TEMPLATE_CREATED).value(DateTime.now().toString()).build());
        }
        else {
            // Seeding was done before, but without the camera-role marker: only the
            // CAMERA_ROLE_ACCESS default is added to each site, then the marker is written.
            Optional<PropertyInfoDbObject> defaultCameraRoleTemplateCreated = dataStore.getById(PropertyInfoDbObject.class,
                    DEFAULT_CAMERA_ROLE_TEMPLATE_CREATED);
            if(!defaultCameraRoleTemplateCreated.isPresent()) {
                try {
                    dataStore.readAll(SiteDbObject.class)
                            .forEach(s -> createDefaultTemplateForSite(String.valueOf(s.getSiteId().get()), Report.Type.CAMERA_ROLE_ACCESS));
                }
                catch (Exception e) {
                    LOG.warn("Exception occurred while creating default template of Camera Role Access report for the Vx sites");
                }
                dataStore.insert(PropertyInfoDbObject.builder().id(DEFAULT_CAMERA_ROLE_TEMPLATE_CREATED).value(DateTime.now().toString()).build());
            }
        }
    }

    @Deactivate
    public void stop() {
        LOG.info("Stopping report template request service");
    }

    @Inject
    public void setReportManager(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

    @Inject
    public void setReportExportManager(ReportExportManager reportExportManager) {
        this.reportExportManager = reportExportManager;
    }

    @Inject
    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    public void setReportScheduleManager(ReportScheduleManager reportScheduleManager) {
        this.reportScheduleManager = reportScheduleManager;
    }

    @Override
    public void addReportTemplate(AddReportTemplateRequest request,
            StreamObserver<AddReportTemplateResponse> responseObserver) {
        // The credential check runs before the try block, so a failed check returns
        // PERMISSION_DENIED and nothing is stored or scheduled.
        if (request.hasSchedule()) {
            ScheduleInfo scheduleInfo = request.getSchedule();
            if (scheduleInfo.getValidateCreds() && isInvalidExportsCredentials(scheduleInfo)) {
                LOG.warn("Invalid credentials");
                responseObserver.onError(Status.PERMISSION_DENIED.withDescription("Invalid export credentials")
                        .asException());
                return;
            }
        }

        try {
            LOG.info("Adding a report template {}", request.getReportSchema());
            // checkArgument throws IllegalArgumentException, which the catch below turns into
            // INVALID_ARGUMENT.
            Preconditions.checkArgument(request.hasReportSchema(), "Report Schema missing in the template");

            responseObserver.onNext(
                    AddReportTemplateResponse.newBuilder()
                            .setId(addReportTemplate(request.getReportSchema(),
                                    Optional.ofNullable(request.hasSchedule() ? request.getSchedule() : null)))
                            .build());
            responseObserver.onCompleted();
        } catch (IllegalArgumentException ex) {
            LOG.warn("Exception occurred while adding the template {}", ex);
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription(ex.getMessage())
                    .asException());
        }
    }

    @Override
    public void updateReportTemplate(UpdateReportTemplateRequest request,
            StreamObserver<UpdateReportTemplateResponse> responseObserver) {

        if (request.hasSchedule()) {
            ScheduleInfo scheduleInfo = request.getSchedule();
            if (scheduleInfo.getValidateCreds() && isInvalidExportsCredentials(scheduleInfo)) {
                LOG.warn("Invalid credentials");
                responseObserver.onError(Status.PERMISSION_DENIED.withDescription("Invalid export credentials")
                        .asException());
                return;
            }
        }

        try {
            Optional<ScheduleInfo> scheduleInfo =
                    Optional.ofNullable(request.hasSchedule() ? request.getSchedule() : null);
            LOG.info("Received a request for updating a template {}", request.getId());
            Preconditions.checkArgument(request.hasReportSchema(), "Report Schema missing in the template");

            // The stored template's schedule is read before the handler overwrites the record, so
            // the comparison below sees the old schedule. An unknown id raises
            // IllegalArgumentException and yields INVALID_ARGUMENT.
            ReportTemplateDBObject reportTemplateDBObject = dataStore.getById(ReportTemplateDBObject.class,
                    request.getId())
                    .orElseThrow(() -> new IllegalArgumentException("No such report template"));
            Optional<ReportScheduleDBObject> reportScheduleDBObject = reportTemplateDBObject.getSchedule();

            // The handler returns the updated record, and that record is what the scheduler gets
            // if rescheduling is needed.
            reportTemplateDBObject = new ReportTemplateHandler(dataStore).updateReportTemplate(request, scheduleInfo);

            // Rescheduling happens only when a schedule was added, removed or changed; an
            // unchanged schedule keeps its current run.
            if (isScheduleUpdated(scheduleInfo, reportScheduleDBObject)) {
                reportScheduleManager.cancelAndUpdateSchedule(reportTemplateDBObject);
            }

            responseObserver.onNext(UpdateReportTemplateResponse.getDefaultInstance());
            responseObserver.onCompleted();
        } catch (IllegalArgumentException | IllegalStateException ex) {
            LOG.warn("Exception occurred while updating the template {}", ex);
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription(ex.getMessage())
                    .asException());
        }
    }

    @Override
    public void getReportTemplates(StreamObserver<ReportTemplate> responseObserver) {
        LOG.info("Getting all the report templates");
        // Each template goes out as a separate stream message, and the stream is completed once
        // all have been sent.
        List<ReportTemplate> reportTemplates = new ReportTemplateHandler(dataStore).getReportTemplates();
        reportTemplates.forEach(responseObserver::onNext);
        responseObserver.onCompleted();
        LOG.info("Getting all the report templates");
    }

    @Override
    public void removeReportTemplate(RemoveReportTemplateRequest request,
            StreamObserver<RemoveReportTemplateResponse> responseObserver) {
        LOG.info("Received a request for removing the template {}", request.getId());

        // Replies with an empty response whenever removeById returns without throwing.
        dataStore.removeById(ReportTemplateDBObject.class, request.getId());

        responseObserver.onNext(RemoveReportTemplateResponse.getDefaultInstance());
        responseObserver.onCompleted();
    }

    @Override
    public void createDefaultTemplatesForSite(String siteId) {
        // Makes one default template per type that reportManager reports for the given site.
        reportManager.getReportTypes().forEach(
                reportType -> createDefaultTemplateForSite(siteId, reportType));
    }

    private void createDefaultTemplateForSite(String siteId, Report.Type reportType) {
        ReportSchema reportSchema = reportManager.getReportSchema(reportType);

        // The proto schema starts from the report's own schema; its filters and start time are
        // cleared so the filters can be added back bound to this site.
        com.meldavik.vms.pelcotools.grpc.ReportSchema gRPCReportSchema = ReportUtil.buildProtoFrom(reportSchema, false);
        com.meldavik.vms.pelcotools.grpc.ReportSchema.Builder gRPCReportSchemaBuilder =
                com.meldavik.vms.pelcotools.grpc.ReportSchema.newBuilder(gRPCReportSchema)
                        .clearReportFilter()
                        .clearStartTime();

        // Builds the title from the enum name: CAMERA_ROLE_ACCESS becomes "CAMERA ROLE ACCESS",
        // then "Camera Role Access", then "Default Camera Role Access Report".
        gRPCReportSchemaBuilder.setTitle(String.format(DEFAULT_TEMPLATE_TITLE_FORMAT,
                WordUtils.capitalizeFully(reportType.name().replace('_', ' '))));

        // Every filter from the base schema is copied with siteId set, so each site's template
        // reports only on that site.
        gRPCReportSchemaBuilder.addAllReportFilter(gRPCReportSchema.getReportFilterList()
                .stream()
                .map(rf -> ReportFilter.newBuilder(rf)
                        .setSiteId(StringValue.newBuilder().setValue(siteId))
                        .build())
                .collect(Collectors.toList()));
        // A 24-hour duration is set only when the schema accepts both a start time and a duration;
        // other schemas get none.
        if (reportSchema.supportsStartTime() && reportSchema.supportsDuration()) {
            gRPCReportSchemaBuilder.setDuration(Duration.newBuilder().setSeconds(DEFAULT_TEMPLATE_DURATION).build());
        }

        // Defaults are stored without a schedule, so addReportTemplate schedules nothing for them.
        addReportTemplate(gRPCReportSchemaBuilder.build(), Optional.empty());
    }

    private boolean isInvalidExportsCredentials(ScheduleInfo scheduleInfo) {
        // An empty export path counts as valid without calling reportExportManager; the validation
        // call is made only when a path is given.
        return !scheduleInfo.getExportPath().getValue().isEmpty()
                && !reportExportManager.validateExportCredentials(scheduleInfo);
    }

    /**
     * Returns false when both schedules are absent, or when both are present with the same time
     * and first recurrence. Returns true when only one is present or they differ. Example: adding
     * a schedule to a template that had none gives true.
     */
    private boolean isScheduleUpdated(Optional<ScheduleInfo> scheduleInfo,
            Optional<ReportScheduleDBObject> reportScheduleDBObject) {
        if (!scheduleInfo.isPresent() &&
                !reportScheduleDBObject.isPresent()) {
            return false;
        }

        if (scheduleInfo.isPresent() &&
                reportScheduleDBObject.isPresent()) {
            ScheduleInfo newScheduleInfo = scheduleInfo.get();
            ReportScheduleDBObject newReportScheduleDBObject = reportScheduleDBObject.get();

            // Only the first entry of the request's recur list is compared with the stored recur
            // value.
            if (newScheduleInfo.getScheduleTime() == newReportScheduleDBObject.getScheduledTime() &&
                    newReportScheduleDBObject.getRecur() == newScheduleInfo.getRecurList().get(0)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the template first, then schedules it only if the stored record holds a schedule, and
     * returns the id of the stored record.
     */
    private String addReportTemplate(com.meldavik.vms.pelcotools.grpc.ReportSchema reportSchema,
            Optional<ScheduleInfo> scheduleInfo) {
        ReportTemplateDBObject reportTemplateDBObject =
                new ReportTemplateHandler(dataStore).addTemplate(reportSchema, scheduleInfo);

        reportTemplateDBObject.getSchedule()
                .ifPresent(r -> reportScheduleManager.scheduleReport(reportTemplateDBObject));
        return reportTemplateDBObject.getId();
    }
}
