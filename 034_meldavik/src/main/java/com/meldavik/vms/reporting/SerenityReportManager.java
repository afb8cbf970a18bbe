/*
 * Supplies the report types, schemas and fillers for BaseReportManager, using a client builder
 * received by injection. The constructor fills two maps keyed by the same nine report types: one
 * holds schemas and is exposed through availableSchemas, the other holds filler constructors.
 * getReportFiller picks a constructor by type and binds it to the report's writer and the shared
 * client builder.
 */
package com.meldavik.vms.reporting;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportFiller;
import com.meldavik.vms.reporting.api.ReportManager;
import com.meldavik.vms.reporting.api.ReportSchema;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.fillers.CameraReportFiller;
import com.meldavik.vms.reporting.fillers.CameraRoleAccessReportFiller;
import com.meldavik.vms.reporting.fillers.DeviceReportFiller;
import com.meldavik.vms.reporting.fillers.EventReportFiller;
import com.meldavik.vms.reporting.fillers.RecordingGapReportFiller;
import com.meldavik.vms.reporting.fillers.RoleReportFiller;
import com.meldavik.vms.reporting.fillers.StorageReportFiller;
import com.meldavik.vms.reporting.fillers.UserActionReportFiller;
import com.meldavik.vms.reporting.fillers.UserReportFiller;
import com.meldavik.vms.reporting.schemas.CameraReportSchema;
import com.meldavik.vms.reporting.schemas.CameraRoleAccessReportSchema;
import com.meldavik.vms.reporting.schemas.DeviceReportSchema;
import com.meldavik.vms.reporting.schemas.EventReportSchema;
import com.meldavik.vms.reporting.schemas.RecordingGapReportSchema;
import com.meldavik.vms.reporting.schemas.RoleReportSchema;
import com.meldavik.vms.reporting.schemas.StorageReportSchema;
import com.meldavik.vms.reporting.schemas.UserActionReportSchema;
import com.meldavik.vms.reporting.schemas.UserReportSchema;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.ReportTypeEnum;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SerenityReportManager extends BaseReportManager implements ReportManager {

    private static final Logger LOG = LoggerFactory.getLogger(SerenityReportManager.class);

    /**
     * The report types whose reports cover a span of time (their fillers ask for the report's
     * start and end), so a template of them may set a duration and end time.
     */
    public static final Set<ReportTypeEnum> REPORT_TYPES_SUPPORTING_TIME_BOUNDING =
            Collections.unmodifiableSet(EnumSet.of(ReportTypeEnum.EVENT, ReportTypeEnum.RECORDING_GAP, ReportTypeEnum.USER_ACTION));

    /**
     * Injected once and passed to every filler this manager creates.
     */
    private final SerenityClientBuilder clientBuilder;

    private ImmutableMap<Report.Type, ReportFillerBuilder> reportFillers;

    @Inject
    public SerenityReportManager(SerenityClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
        // ImmutableMap keeps insertion order, so getReportTypes and the info command list CAMERA
        // as 0, DEVICE as 1 and USER_ACTION as 8. A repeated key would make build throw
        // IllegalArgumentException.
        this.availableSchemas = ImmutableMap.<Report.Type, ReportSchema>builder()
                .put(Report.Type.CAMERA, new CameraReportSchema())
                .put(Report.Type.DEVICE, new DeviceReportSchema())
                .put(Report.Type.EVENT, new EventReportSchema())
                .put(Report.Type.RECORDING_GAP, new RecordingGapReportSchema())
                .put(Report.Type.ROLE, new RoleReportSchema())
                .put(Report.Type.CAMERA_ROLE_ACCESS, new CameraRoleAccessReportSchema())
                .put(Report.Type.STORAGE, new StorageReportSchema())
                .put(Report.Type.USER, new UserReportSchema())
                .put(Report.Type.USER_ACTION, new UserActionReportSchema())
                .build();
        // Must cover every key of availableSchemas, because a type with a schema but no filler
        // would pass getReportSchema yet fail in getReportFiller; both maps list the same nine
        // types.
        this.reportFillers = ImmutableMap.<Report.Type, ReportFillerBuilder>builder()
                .put(Report.Type.CAMERA, CameraReportFiller::new)
                .put(Report.Type.DEVICE, DeviceReportFiller::new)
                .put(Report.Type.EVENT, EventReportFiller::new)
                .put(Report.Type.ROLE, RoleReportFiller::new)
                .put(Report.Type.CAMERA_ROLE_ACCESS, CameraRoleAccessReportFiller::new)
                .put(Report.Type.RECORDING_GAP, RecordingGapReportFiller::new)
                .put(Report.Type.STORAGE, StorageReportFiller::new)
                .put(Report.Type.USER, UserReportFiller::new)
                .put(Report.Type.USER_ACTION, UserActionReportFiller::new)
                .build();
    }

    @Override
    protected ReportFiller getReportFiller(Report.Type type, ReportWriter reportWriter) {
        LOG.debug("Creating report filler for type {}", type);
        // A type missing from the map makes get return null and the build call throw
        // NullPointerException, which generateReportAsync catches, marking the report FAILED. Each
        // call builds a new filler, so no filler is shared between reports.
        return reportFillers.get(type).build(reportWriter, clientBuilder);
    }


    /**
     * Matches filler constructors that take a writer and a client builder, such as
     * CameraReportFiller::new.
     */
    interface ReportFillerBuilder {
        ReportFiller build(ReportWriter reportWriter, SerenityClientBuilder clientBuilder);
    }

}
