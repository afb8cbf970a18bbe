/*
 * Describes the camera role access report: a flat list of role, camera and per-permission fields,
 * filtered by role, with no start time or duration. The constructor loads the report type, both
 * time flags and list views of the two static arrays into state inherited from BaseReportSchema.
 * Unlike the camera schema, nothing here is nested in a FIELD_GROUP.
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

public class CameraRoleAccessReportSchema extends BaseReportSchema implements ReportSchema {

	private static final Logger LOG = LoggerFactory.getLogger(CameraRoleAccessReportSchema.class);

	/**
	 * Seventeen entries and no FIELD_GROUP, so the list is flat. The nine PERMISSION_ types sit
	 * between the six role and camera descriptors and the two trailing ID fields.
	 */
	private static final ReportField[] all_available_fields = {
			new BaseReportField(ReportField.Type.ROLE_NAME, "REPORT_FIELD_ROLE_NAME"),
			new BaseReportField(ReportField.Type.DATASOURCE_NAME, "REPORT_FIELD_DATASOURCE_NAME"),
			new BaseReportField(ReportField.Type.DEVICE_NAME, "REPORT_FIELD_HOST_DEVICE_NAME"),
			new BaseReportField(ReportField.Type.DEVICE_IP, "REPORT_FIELD_CAMERA_DEVICE_IP"),
			new BaseReportField(ReportField.Type.DATASOURCE_NUMBER, "REPORT_FIELD_DATASOURCE_NUMBER"),
			new BaseReportField(ReportField.Type.DEVICE_COMMISSIONED, "REPORT_FIELD_DEVICE_COMMISSIONED"),
			new BaseReportField(ReportField.Type.PERMISSION_SURVEIL_VIDEO, "REPORT_FIELD_PERMISSION_SURVEIL_VIDEO"),
			new BaseReportField(ReportField.Type.PERMISSION_SURVEIL_VIDEO_PTZ,
					"REPORT_FIELD_PERMISSION_SURVEIL_VIDEO_PTZ"),
			new BaseReportField(ReportField.Type.PERMISSION_SURVEIL_VIDEO_PTZ_LOCK,
					"REPORT_FIELD_PERMISSION_SURVEIL_VIDEO_PTZ_LOCK"),
			new BaseReportField(ReportField.Type.PERMISSION_INVEST_CLIPS, "REPORT_FIELD_INVEST_CLIPS"),
			new BaseReportField(ReportField.Type.PERMISSION_INVEST_CLIPS_MARKS, "REPORT_FIELD_INVEST_CLIPS_MARKS"),
			new BaseReportField(ReportField.Type.PERMISSION_INVEST_CLIPS_MARKS_LOCKS,
					"REPORT_FIELD_INVEST_CLIPS_MARKS_LOCKS"),
			new BaseReportField(ReportField.Type.PERMISSION_SUPER_PTZPRESETS,
					"REPORT_FIELD_PERMISSION_SUPER_PTZ_PRESETS"),
			new BaseReportField(ReportField.Type.PERMISSION_DEV_SETTINGS, "REPORT_FIELD_PERMISSION_DEV_SETTING"),
			new BaseReportField(ReportField.Type.PERMISSION_SYS_RECORDING, "REPORT_FIELD_PERMISSION_SYS_RECORDING"),
			new BaseReportField(ReportField.Type.DEVICE_ID, "REPORT_FIELD_HOST_DEVICE_ID"),
			new BaseReportField(ReportField.Type.DATASOURCE_ID, "REPORT_FIELD_DATASOURCE_ID") };

	/**
	 * The single accepted filter type is ROLE, where the camera report accepts DATASOURCE.
	 */
	private static final ReportFilter.Type[] all_available_filters = { ReportFilter.Type.ROLE };

	public CameraRoleAccessReportSchema() {
		type = Report.Type.CAMERA_ROLE_ACCESS;
		supportsStartTime = false;
		supportsDuration = false;
		// These are fixed-size views over the static arrays and are shared by every instance, so
		// writing through them would change the schema for all.
		supportedFields = Arrays.asList(all_available_fields);
		supportedFilters = Arrays.asList(all_available_filters);
	}

}
