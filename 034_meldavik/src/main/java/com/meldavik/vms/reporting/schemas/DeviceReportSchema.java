/*
 * Describes the device report: twelve flat fields about a device, from type and network address to
 * version, model, vendor, serial and commissioning state, with the device ID last. It is
 * filterable by DEVICE and takes no start time or duration. The constructor fills the inherited
 * schema state from the two static arrays.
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

public class DeviceReportSchema extends BaseReportSchema implements ReportSchema {

	private static final Logger LOG = LoggerFactory.getLogger(DeviceReportSchema.class);

	/**
	 * Every entry pairs a DEVICE_ type with a REPORT_FIELD_DEVICE_ key, and none is a FIELD_GROUP,
	 * so there is no nesting.
	 */
	private static final ReportField[] all_available_fields = {
			new BaseReportField(ReportField.Type.DEVICE_TYPE, "REPORT_FIELD_DEVICE_TYPE"),
			new BaseReportField(ReportField.Type.DEVICE_NAME, "REPORT_FIELD_DEVICE_NAME"),
			new BaseReportField(ReportField.Type.DEVICE_IP, "REPORT_FIELD_DEVICE_IP"),
			new BaseReportField(ReportField.Type.DEVICE_PORT, "REPORT_FIELD_DEVICE_PORT"),
			new BaseReportField(ReportField.Type.DEVICE_HOSTNAME, "REPORT_FIELD_DEVICE_HOSTNAME"),
			new BaseReportField(ReportField.Type.DEVICE_STATE, "REPORT_FIELD_DEVICE_STATE"),
			new BaseReportField(ReportField.Type.DEVICE_VERSION, "REPORT_FIELD_DEVICE_VERSION"),
			new BaseReportField(ReportField.Type.DEVICE_MODEL, "REPORT_FIELD_DEVICE_MODEL"),
			new BaseReportField(ReportField.Type.DEVICE_VENDOR, "REPORT_FIELD_DEVICE_VENDOR"),
			new BaseReportField(ReportField.Type.DEVICE_SERIAL, "REPORT_FIELD_DEVICE_SERIAL"),
			new BaseReportField(ReportField.Type.DEVICE_COMMISSIONED, "REPORT_FIELD_DEVICE_COMMISSIONED"),
			new BaseReportField(ReportField.Type.DEVICE_ID, "REPORT_FIELD_DEVICE_ID") };

	private static final ReportFilter.Type[] all_available_filters = { ReportFilter.Type.DEVICE };

	public DeviceReportSchema() {
		type = Report.Type.DEVICE;
		supportsStartTime = false;
		supportsDuration = false;
		// Fixed-size list views over the static arrays, shared by all instances of this schema.
		supportedFields = Arrays.asList(all_available_fields);
		supportedFilters = Arrays.asList(all_available_filters);
	}

}
