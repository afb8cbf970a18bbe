/*
 * Serves the local camera and device reports: the constructor registers one schema per report
 * type, and getReportFiller creates the matching filler over the injected data store. Only the
 * camera filler also receives the driver manager, for its live stream lookups. The @Condition
 * annotation ties this component to ConfigUtil.configExists for the gRPC config name.
 */
package com.meldavik.vms.pelcotools.reporting.local;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.reporting.BaseReportManager;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportFiller;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.util.osgi.ConfigUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local implementation of report manager
 */
// Bound only as itself: ReportManager is the remote (serenity) report manager.
@Component(service = LocalReportManager.class)
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class LocalReportManager extends BaseReportManager {

	private static final Logger LOG = LoggerFactory.getLogger(LocalReportManager.class);

	private DataStore dataStore;
	private DriverManager driverManager;

	@Inject
	public LocalReportManager(DataStore dataStore, DriverManager driverManager) {
		this.dataStore = dataStore;
		this.driverManager = driverManager;
		// Only CAMERA and DEVICE have schemas, the same two types getReportFiller can build
		// fillers for.
		availableSchemas = ImmutableMap.of(
				Report.Type.CAMERA, new LocalCameraReportSchema(),
				Report.Type.DEVICE, new LocalDeviceReportSchema());
	}

	/** Returns report filler for given report type using given writer. */
	@Override
	protected ReportFiller getReportFiller(Report.Type type, ReportWriter reportWriter) {
		LOG.debug("Creating report filler of type {}", type);
		// A new filler is created per call, so its row counter starts at zero for each report; any
		// other type throws UnsupportedOperationException.
		switch (type) {
			case DEVICE:
				return new LocalDeviceReportFiller(reportWriter, dataStore);
			case CAMERA:
				return new LocalCameraReportFiller(reportWriter, dataStore, driverManager);
			default:
				throw new UnsupportedOperationException();
		}
	}
}
