/*
 * Offers the local camera and device report schemas and creates a fresh filler for each report,
 * sharing the injected DataStore and DriverManager between them.
 */
package com.meldavik.vms.pelcotools.reporting.local;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.reporting.BaseReportManager;
import com.meldavik.vms.reporting.api.ReportFiller;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.serenity.types.ReportTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class LocalReportManager extends BaseReportManager {
    private static final Logger LOG = LoggerFactory.getLogger(LocalReportManager.class);

    private DataStore dataStore;
    private DriverManager driverManager;

    @Inject
    public LocalReportManager(DataStore dataStore, DriverManager driverManager) {
        this.dataStore = dataStore;
        this.driverManager = driverManager;

        // ImmutableMap.of keys the two schemas by report type and rejects duplicate keys.
        this.availableSchemas = ImmutableMap.of(
                ReportTypeEnum.CAMERA, new LocalCameraReportSchema(),
                ReportTypeEnum.DEVICE, new LocalDeviceReportSchema()
        );
    }

    @Override
    protected ReportFiller getReportFiller(ReportTypeEnum reportTypeEnum, ReportWriter reportWriter) {
        LOG.debug("Creating report filler of ReportTypeEnum {}", reportTypeEnum);
        switch (reportTypeEnum) {
            case DEVICE:
                return new LocalDeviceReportFiller(reportWriter, this.dataStore);
            case CAMERA:
                return new LocalCameraReportFiller(reportWriter, this.dataStore, this.driverManager);
            default:
                throw new UnsupportedOperationException();
        }
    }
}
