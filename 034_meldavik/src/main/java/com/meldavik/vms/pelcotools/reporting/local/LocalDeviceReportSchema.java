/*
 * Describes the device report to clients: eleven device columns, no filters and no time window.
 * Each field type listed has a matching case in LocalDeviceReportFiller.getFieldValue, so every
 * selectable column can receive a value.
 */
package com.meldavik.vms.pelcotools.reporting.local;

import com.meldavik.vms.reporting.BaseReportField;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportSchema;
import com.meldavik.vms.reporting.schemas.BaseReportSchema;

import java.util.Arrays;

public class LocalDeviceReportSchema extends BaseReportSchema implements ReportSchema {

	/**
	 * Display labels are paired with the field types that the filler switches on.
	 */
	private static final ReportField[] all_available_fields = {
			new BaseReportField(ReportField.Type.DEVICE_TYPE, "Device Type"),
			new BaseReportField(ReportField.Type.DEVICE_NAME, "Device Name"),
			new BaseReportField(ReportField.Type.DEVICE_IP, "Device IP"),
			new BaseReportField(ReportField.Type.DEVICE_PORT, "Device Port"),
			new BaseReportField(ReportField.Type.DEVICE_HOSTNAME, "Device Hostname"),
			new BaseReportField(ReportField.Type.DEVICE_STATE, "Device State"),
			new BaseReportField(ReportField.Type.DEVICE_VERSION, "Device Version"),
			new BaseReportField(ReportField.Type.DEVICE_MODEL, "Device Model"),
			new BaseReportField(ReportField.Type.DEVICE_VENDOR, "Device Vendor"),
			new BaseReportField(ReportField.Type.DEVICE_SERIAL, "Device Serial"),
			new BaseReportField(ReportField.Type.DEVICE_ID, "Device ID"),
	};

	/**
	 * No filters are offered, matching the device filler's buildQuery, which ignores the filter
	 * list.
	 */
	private static final ReportFilter.Type[] all_available_filters = new ReportFilter.Type[] {
	};

	public LocalDeviceReportSchema() {
		type = Report.Type.DEVICE;
		supportsStartTime = false;
		supportsDuration = false;
		supportedFields = Arrays.asList(all_available_fields);
		supportedFilters = Arrays.asList(all_available_filters);
	}
}
