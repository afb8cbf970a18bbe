/*
 * Describes the storage report: storage settings, retention, failover and host device details,
 * plus a nested group of six camera assignment fields. It is filtered by DATASTORAGE and takes no
 * start time or duration. The group array is declared before the top-level array that wraps it,
 * since a static initializer may not read a later field by simple name. The constructor copies
 * list views into inherited schema state.
 */
package com.meldavik.vms.reporting.schemas;

import com.meldavik.vms.reporting.BaseReportField;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportSchema;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageReportSchema extends BaseReportSchema implements ReportSchema {

	private static final Logger LOG = LoggerFactory.getLogger(StorageReportSchema.class);

	/**
	 * Shown inside the REPORT_GROUP_CAMERA_ASSIGNMENTS group. Like the camera schema's storage
	 * group, it carries both DATASOURCE_ID and DATASTORAGE_ID.
	 */
	private static final ReportField[] all_available_camera_assignment_fields = {
			new BaseReportField(ReportField.Type.DATASOURCE_NAME, "REPORT_FIELD_DATASOURCE_NAME"),
			new BaseReportField(ReportField.Type.DEVICE_IP, "REPORT_FIELD_CAMERA_DEVICE_IP"),
			new BaseReportField(ReportField.Type.DATASOURCE_NUMBER, "REPORT_FIELD_DATASOURCE_NUMBER"),
			new BaseReportField(ReportField.Type.DATASOURCE_STATE, "REPORT_FIELD_DATASOURCE_STATE"),
			new BaseReportField(ReportField.Type.DATASTORAGE_ID, "REPORT_FIELD_DATASTORAGE_ID"),
			new BaseReportField(ReportField.Type.DATASOURCE_ID, "REPORT_FIELD_DATASOURCE_ID") };

	/**
	 * DATASTORAGE_ID appears both here, last, and inside the camera assignment group under the
	 * same key. DEVICE_IP appears in both places under different keys, so a Type alone does not
	 * identify one entry.
	 */
	private static final ReportField[] all_available_fields = {
			new BaseReportField(ReportField.Type.CONFIGURED_MAX_RETENTION, "REPORT_FIELD_CONFIGURED_MAX_RETENTION"),
			new BaseReportField(ReportField.Type.DATASTORAGE_NAME, "REPORT_FIELD_DATASTORAGE_NAME"),
			new BaseReportField(ReportField.Type.DEVICE_NAME, "REPORT_FIELD_HOST_DEVICE_NAME"),
			new BaseReportField(ReportField.Type.DEVICE_IP, "REPORT_FIELD_DATASTORAGE_DEVICE_IP"),
			new BaseReportField(ReportField.Type.DEVICE_HOSTNAME, "REPORT_FIELD_DATASTORAGE_HOSTNAME"),
			new BaseReportField(ReportField.Type.DATASTORAGE_TYPE, "REPORT_FIELD_DATASTORAGE_TYPE"),
			new BaseReportField(ReportField.Type.DEVICE_STATE, "REPORT_FIELD_DATASTORAGE_DEVICE_STATE"),
			new BaseReportField(ReportField.Type.DATASTORAGE_FAILOVER, "REPORT_FIELD_DATASTORAGE_FAILOVER"),
			new BaseReportField(ReportField.Type.DATASTORAGE_RETENTION, "REPORT_FIELD_DATASTORAGE_RETENTION"),
			new BaseReportField(ReportField.Type.FIELD_GROUP, "REPORT_GROUP_CAMERA_ASSIGNMENTS",
					Arrays.asList(all_available_camera_assignment_fields)),
			new BaseReportField(ReportField.Type.DEVICE_ID, "REPORT_FIELD_HOST_DEVICE_ID"),
			new BaseReportField(ReportField.Type.DATASTORAGE_ID, "REPORT_FIELD_DATASTORAGE_ID") };

	private static final ReportFilter.Type[] all_available_filters = { ReportFilter.Type.DATASTORAGE };

	public StorageReportSchema() {
		type = Report.Type.STORAGE;
		supportsStartTime = false;
		supportsDuration = false;
		// Fixed-size list views over the static arrays, shared by every instance; writing through
		// them would alter the arrays themselves.
		supportedFields = Arrays.asList(all_available_fields);
		supportedFilters = Arrays.asList(all_available_filters);
	}

}
