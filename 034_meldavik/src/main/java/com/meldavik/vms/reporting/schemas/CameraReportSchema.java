/*
 * Describes the camera report: its fields, its single DATASOURCE filter, and that it takes neither
 * a start time nor a duration. Two of the three static field arrays are wrapped as FIELD_GROUP
 * entries inside the top-level array. The constructor loads the report type, both time flags and
 * list views of the top-level field and filter arrays into state inherited from BaseReportSchema.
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

public class CameraReportSchema extends BaseReportSchema implements ReportSchema {

	private static final Logger LOG = LoggerFactory.getLogger(CameraReportSchema.class);

	/**
	 * Nested under the stream configuration group; each BaseReportField pairs a ReportField.Type
	 * with a string key, and this array reaches the schema only through its FIELD_GROUP entry
	 * below.
	 */
	private static final ReportField[] all_available_stream_configuration_fields = {
			/* Stream Configuration */
			new BaseReportField(ReportField.Type.CAMERA_STREAM_ENCODING_ID, "REPORT_FIELD_CAMERA_STREAM_ENCODING"),
			new BaseReportField(ReportField.Type.CAMERA_STREAM_BITRATE, "REPORT_FIELD_CAMERA_STREAM_BITRATE"),
			new BaseReportField(ReportField.Type.CAMERA_STREAM_FORMAT, "REPORT_FIELD_CAMERA_STREAM_FORMAT"),
			new BaseReportField(ReportField.Type.CAMERA_STREAM_FRAMERATE,
					"DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_FRAMERATE"),
			new BaseReportField(ReportField.Type.CAMERA_STREAM_RESOLUTION,
					"DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_RESOLUTION") };

	private static final ReportField[] all_available_storage_assignment_fields = {
			/* Storage Assignment */
			new BaseReportField(ReportField.Type.DATASTORAGE_NAME, "REPORT_FIELD_DATASTORAGE_NAME"),
			new BaseReportField(ReportField.Type.DEVICE_IP, "REPORT_FIELD_DATASTORAGE_DEVICE_IP"),
			new BaseReportField(ReportField.Type.DEVICE_HOSTNAME, "REPORT_FIELD_DATASTORAGE_HOSTNAME"),
			new BaseReportField(ReportField.Type.DEVICE_STATE, "REPORT_FIELD_DATASTORAGE_DEVICE_STATE"),
			new BaseReportField(ReportField.Type.DATASTORAGE_TYPE, "REPORT_FIELD_DATASTORAGE_TYPE"),
			new BaseReportField(ReportField.Type.DATASOURCE_ID, "REPORT_FIELD_DATASOURCE_ID"),
			new BaseReportField(ReportField.Type.DATASTORAGE_ID, "REPORT_FIELD_DATASTORAGE_ID") };

	/**
	 * Must stay declared after the two group arrays, because Java rejects a static initializer
	 * that reads a later static field by simple name. DEVICE_IP and DEVICE_HOSTNAME appear both
	 * here and inside the storage group under different keys, and DATASOURCE_ID appears in both
	 * places under the same key, so a Type by itself does not pick out one entry in the tree.
	 */
	private static final ReportField[] all_available_fields = {
			new BaseReportField(ReportField.Type.DATASOURCE_NAME, "REPORT_FIELD_DATASOURCE_NAME"),
			new BaseReportField(ReportField.Type.DEVICE_NAME, "REPORT_FIELD_HOST_DEVICE_NAME"),
			new BaseReportField(ReportField.Type.DEVICE_IP, "REPORT_FIELD_CAMERA_DEVICE_IP"),
			new BaseReportField(ReportField.Type.DEVICE_PORT, "REPORT_FIELD_CAMERA_DEVICE_PORT"),
			new BaseReportField(ReportField.Type.DEVICE_HOSTNAME, "REPORT_FIELD_CAMERA_HOSTNAME"),
			new BaseReportField(ReportField.Type.DATASOURCE_NUMBER, "REPORT_FIELD_DATASOURCE_NUMBER"),
			new BaseReportField(ReportField.Type.DATASOURCE_STATE, "REPORT_FIELD_DATASOURCE_STATE"),
			new BaseReportField(ReportField.Type.DEVICE_COMMISSIONED, "REPORT_FIELD_DEVICE_COMMISSIONED"),
			new BaseReportField(ReportField.Type.DATASOURCE_RECORDING, "REPORT_FIELD_DATASOURCE_RECORDING"),
			new BaseReportField(ReportField.Type.FIELD_GROUP, "REPORT_GROUP_STREAM_CONFIGURATION",
					Arrays.asList(all_available_stream_configuration_fields)),
			new BaseReportField(ReportField.Type.FIELD_GROUP, "REPORT_GROUP_STORAGE_ASSIGNMENTS",
					Arrays.asList(all_available_storage_assignment_fields)),

			new BaseReportField(ReportField.Type.DEVICE_ID, "REPORT_FIELD_HOST_DEVICE_ID"),
			new BaseReportField(ReportField.Type.DATASOURCE_ID, "REPORT_FIELD_DATASOURCE_ID") };

	private static final ReportFilter.Type[] all_available_filters = { ReportFilter.Type.DATASOURCE };

	public CameraReportSchema() {
		type = Report.Type.CAMERA;
		supportsStartTime = false;
		supportsDuration = false;
		// Arrays.asList gives fixed-size lists backed by the static arrays, so all instances share
		// the same storage; add or remove throws UnsupportedOperationException, and set would
		// change the array for every instance.
		supportedFields = Arrays.asList(all_available_fields);
		supportedFilters = Arrays.asList(all_available_filters);
	}

}
