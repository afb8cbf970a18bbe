/*
 * Supplies the concrete report types: the constructor fills the base class's schema map and a
 * matching map from each type to a filler constructor, and getReportFiller uses that second map to
 * make a new filler per request, passing it the request's writer and the injected client builder.
 * Both maps list the same twelve types, so every type from getReportTypes also has a filler.
 */
package com.meldavik.vms.reporting;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.reporting.api.ReportFiller;
import com.meldavik.vms.reporting.api.ReportManager;
import com.meldavik.vms.reporting.api.ReportSchema;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.fillers.CameraReportFiller;
import com.meldavik.vms.reporting.fillers.CameraRoleAccessReportFiller;
import com.meldavik.vms.reporting.fillers.CountingLinesReportFiller;
import com.meldavik.vms.reporting.fillers.DeviceReportFiller;
import com.meldavik.vms.reporting.fillers.EventReportFiller;
import com.meldavik.vms.reporting.fillers.LicensingReportFiller;
import com.meldavik.vms.reporting.fillers.RecordingGapReportFiller;
import com.meldavik.vms.reporting.fillers.RoleReportFiller;
import com.meldavik.vms.reporting.fillers.StorageReportFiller;
import com.meldavik.vms.reporting.fillers.SystemStatusReportFiller;
import com.meldavik.vms.reporting.fillers.UserActionReportFiller;
import com.meldavik.vms.reporting.fillers.UserReportFiller;
import com.meldavik.vms.reporting.schemas.CameraReportSchema;
import com.meldavik.vms.reporting.schemas.CameraRoleAccessReportSchema;
import com.meldavik.vms.reporting.schemas.CountingLinesReportSchema;
import com.meldavik.vms.reporting.schemas.DeviceReportSchema;
import com.meldavik.vms.reporting.schemas.EventReportSchema;
import com.meldavik.vms.reporting.schemas.LicensingReportSchema;
import com.meldavik.vms.reporting.schemas.RecordingGapReportSchema;
import com.meldavik.vms.reporting.schemas.RoleReportSchema;
import com.meldavik.vms.reporting.schemas.StorageReportSchema;
import com.meldavik.vms.reporting.schemas.SystemStatusReportSchema;
import com.meldavik.vms.reporting.schemas.UserActionReportSchema;
import com.meldavik.vms.reporting.schemas.UserReportSchema;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.ReportTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main class that handles report generation.
 */
@Component
public class SerenityReportManager extends BaseReportManager implements ReportManager {

    private static final Logger LOG = LoggerFactory.getLogger(SerenityReportManager.class);
    /**
     * One instance is handed to every filler this manager creates.
     */
    private final SerenityClientBuilder clientBuilder;
    private ImmutableMap<ReportTypeEnum, ReportFillerBuilder> reportFillers;

    @Inject
    public SerenityReportManager(SerenityClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
        // ImmutableMap keeps insertion order, so getReportTypes and the info command list CAMERA
        // first at index 0 and LICENSE last at index 11; a duplicate key would make build() throw
        // IllegalArgumentException.
        availableSchemas = ImmutableMap.<ReportTypeEnum, ReportSchema>builder()
                .put(ReportTypeEnum.CAMERA, new CameraReportSchema())
                .put(ReportTypeEnum.DEVICE, new DeviceReportSchema())
                .put(ReportTypeEnum.EVENT, new EventReportSchema())
                .put(ReportTypeEnum.RECORDING_GAP, new RecordingGapReportSchema())
                .put(ReportTypeEnum.ROLE, new RoleReportSchema())
                .put(ReportTypeEnum.CAMERA_ROLE_ACCESS, new CameraRoleAccessReportSchema())
                .put(ReportTypeEnum.STORAGE, new StorageReportSchema())
                .put(ReportTypeEnum.USER, new UserReportSchema())
                .put(ReportTypeEnum.USER_ACTION, new UserActionReportSchema())
                .put(ReportTypeEnum.SYSTEM_STATUS, new SystemStatusReportSchema())
                .put(ReportTypeEnum.LINE_COUNT, new CountingLinesReportSchema())
                .put(ReportTypeEnum.LICENSE, new LicensingReportSchema())
                .build();

        // Must have an entry for each key of availableSchemas; a type missing here would pass
        // getReportSchema yet fail in getReportFiller.
        reportFillers = ImmutableMap.<ReportTypeEnum, ReportFillerBuilder>builder()
                .put(ReportTypeEnum.CAMERA, CameraReportFiller::new)
                .put(ReportTypeEnum.DEVICE, DeviceReportFiller::new)
                .put(ReportTypeEnum.EVENT, EventReportFiller::new)
                .put(ReportTypeEnum.ROLE, RoleReportFiller::new)
                .put(ReportTypeEnum.CAMERA_ROLE_ACCESS, CameraRoleAccessReportFiller::new)
                .put(ReportTypeEnum.RECORDING_GAP, RecordingGapReportFiller::new)
                .put(ReportTypeEnum.STORAGE, StorageReportFiller::new)
                .put(ReportTypeEnum.USER, UserReportFiller::new)
                .put(ReportTypeEnum.USER_ACTION, UserActionReportFiller::new)
                .put(ReportTypeEnum.SYSTEM_STATUS, SystemStatusReportFiller::new)
                .put(ReportTypeEnum.LINE_COUNT, CountingLinesReportFiller::new)
                .put(ReportTypeEnum.LICENSE, LicensingReportFiller::new)
                .build();
    }

    @Override
    protected ReportFiller getReportFiller(ReportTypeEnum type, ReportWriter reportWriter) {
        LOG.debug("Creating report filler for type {}", type);
        // A type with no entry makes get return null and the call throw NullPointerException,
        // which the base class's generate methods catch and record as FAILED; each call builds a
        // new filler.
        return reportFillers.get(type).build(reportWriter, clientBuilder);
    }

    /**
     * Matches each filler constructor that takes a writer and a client builder, which lets the
     * constructor references in reportFillers serve as these builders.
     */
    @FunctionalInterface
    interface ReportFillerBuilder {
        ReportFiller build(ReportWriter reportWriter, SerenityClientBuilder clientBuilder);
    }
}
