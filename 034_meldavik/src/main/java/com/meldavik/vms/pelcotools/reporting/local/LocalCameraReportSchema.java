/*
 * Describes the camera report to clients: the selectable top-level columns, the
 * stream-configuration sub-columns nested under one FIELD_GROUP entry, no filters, and no start
 * time or duration. Every top-level type listed here has a case in
 * LocalCameraReportFiller.getFieldValue, and every sub-field type has one in its video stream
 * lookup.
 */
package com.meldavik.vms.pelcotools.reporting.local;

import com.meldavik.vms.reporting.BaseReportField;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportSchema;
import com.meldavik.vms.reporting.schemas.BaseReportSchema;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCameraReportSchema extends BaseReportSchema implements ReportSchema {

	private static final Logger LOG = LoggerFactory.getLogger(LocalCameraReportSchema.class);

	/**
	 * Sub-fields of the Stream Configuration group; for audio streams only encoding ID, bit rate
	 * and format get values, so frame rate and resolution stay blank.
	 */
	private static final ReportField[] all_available_stream_configuration_fields = {
			new BaseReportField(ReportField.Type.CAMERA_STREAM_ENCODING_ID, "Encoding ID"),
			new BaseReportField(ReportField.Type.CAMERA_STREAM_BITRATE, "Bit Rate (bit/s)"),
			new BaseReportField(ReportField.Type.CAMERA_STREAM_FORMAT, "Compression Standard"),
			new BaseReportField(ReportField.Type.CAMERA_STREAM_FRAMERATE, "Frame Rate"),
			new BaseReportField(ReportField.Type.CAMERA_STREAM_RESOLUTION, "Resolution"),
		};

	/**
	 * The group entry carries the sub-field list, which the filler receives back as
	 * getSelectedSubFields when building the nested stream rows.
	 */
	private static final ReportField[] all_available_fields = {
			new BaseReportField(ReportField.Type.DATASOURCE_NAME, "Camera Name"),
			new BaseReportField(ReportField.Type.DEVICE_NAME, "Host Device Name"),
			new BaseReportField(ReportField.Type.DEVICE_IP, "Camera IP"),
			new BaseReportField(ReportField.Type.DEVICE_PORT, "Camera Port"),
			new BaseReportField(ReportField.Type.DEVICE_HOSTNAME, "Camera Hostname"),
			new BaseReportField(ReportField.Type.DATASOURCE_STATE, "Camera State"),
			new BaseReportField(ReportField.Type.FIELD_GROUP, "Stream Configuration", Arrays.asList(all_available_stream_configuration_fields)),
			new BaseReportField(ReportField.Type.DEVICE_ID, "Host Device ID"),
			new BaseReportField(ReportField.Type.DATASOURCE_ID, "Camera ID"),
	};

	/**
	 * No filters are offered, matching the camera filler's buildQuery, which ignores the filter
	 * list.
	 */
	private static final ReportFilter.Type[] all_available_filters = new ReportFilter.Type[] {
	};

	public LocalCameraReportSchema() {
		type = Report.Type.CAMERA;
		// No time window is offered; the report lists current local data sources.
		supportsStartTime = false;
		supportsDuration = false;

		supportedFields = Arrays.asList(all_available_fields);
		supportedFilters = Arrays.asList(all_available_filters);
	}

}
