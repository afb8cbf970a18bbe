/*
 * Describes the recording gap report: ten flat fields naming the data source, its storage, the
 * gap's start, end, reason and filler status, plus both IDs. It is filtered by DATASOURCE and
 * accepts both a start time and a duration. The constructor fills inherited state from the two
 * static arrays.
 */
package com.meldavik.vms.reporting.schemas;

import com.meldavik.vms.reporting.BaseReportField;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportSchema;

import java.util.Arrays;

public class RecordingGapReportSchema extends BaseReportSchema implements ReportSchema {

	/**
	 * DATASTORAGE_NAME and DATASTORAGE_ID are paired with RECORDER keys here instead of the
	 * DATASTORAGE keys the storage schema uses for the same types.
	 */
	private static final ReportField[] all_available_fields = {
			new BaseReportField(ReportField.Type.DATASOURCE_NAME, "REPORT_FIELD_DATASOURCE_NAME"),
			new BaseReportField(ReportField.Type.DATASTORAGE_NAME, "REPORT_FIELD_RECORDER_NAME"),
			new BaseReportField(ReportField.Type.DEVICE_IP, "REPORT_FIELD_CAMERA_DEVICE_IP"),
			new BaseReportField(ReportField.Type.DATASOURCE_NUMBER, "REPORT_FIELD_DATASOURCE_NUMBER"),
			new BaseReportField(ReportField.Type.GAP_START, "REPORT_FIELD_GAP_START"),
			new BaseReportField(ReportField.Type.GAP_END, "REPORT_FIELD_GAP_END"),
			new BaseReportField(ReportField.Type.GAP_REASON, "REPORT_FIELD_GAP_REASON"),
			new BaseReportField(ReportField.Type.GAP_FILLER_STATUS, "REPORT_FIELD_GAP_FILLER_STATUS"),
			new BaseReportField(ReportField.Type.DATASOURCE_ID, "REPORT_FIELD_DATASOURCE_ID"),
			new BaseReportField(ReportField.Type.DATASTORAGE_ID, "REPORT_FIELD_RECORDER_ID") };

	private static final ReportFilter.Type[] all_available_filters = { ReportFilter.Type.DATASOURCE };

	public RecordingGapReportSchema() {
		type = Report.Type.RECORDING_GAP;
		supportsStartTime = true;
		supportsDuration = true;
		// Fixed-size views backed by the static arrays; add or remove throws
		// UnsupportedOperationException.
		supportedFields = Arrays.asList(all_available_fields);
		supportedFilters = Arrays.asList(all_available_filters);
	}

}
