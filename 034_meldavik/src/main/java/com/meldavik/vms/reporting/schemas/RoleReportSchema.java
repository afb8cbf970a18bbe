/*
 * Describes the role report: a role name, one nested group of three privilege fields, and the role
 * ID, with no start time or duration. The privilege array is declared first because the top-level
 * array reads it. The constructor copies list views of the top-level arrays into inherited state.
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

public class RoleReportSchema extends BaseReportSchema implements ReportSchema {

	private static final Logger LOG = LoggerFactory.getLogger(RoleReportSchema.class);

	/**
	 * Reached only through the REPORT_GROUP_PRIVILEGES FIELD_GROUP entry below.
	 */
	private static final ReportField[] all_available_privilege_fields = {
			new BaseReportField(ReportField.Type.PRIVILEGE_PERMISSION, "REPORT_FIELD_PRIVILEGE_PERMISSION"),
			new BaseReportField(ReportField.Type.PRIVILEGE_PRIORITY, "REPORT_FIELD_PRIVILEGE_PRIORITY"),
			new BaseReportField(ReportField.Type.PRIVILEGE_RESTRICTED, "REPORT_FIELD_PRIVILEGE_RESTRICTED") };

	private static final ReportField[] all_available_fields = {
			new BaseReportField(ReportField.Type.ROLE_NAME, "REPORT_FIELD_ROLE_NAME"),
			new BaseReportField(ReportField.Type.FIELD_GROUP, "REPORT_GROUP_PRIVILEGES",
					Arrays.asList(all_available_privilege_fields)),
			new BaseReportField(ReportField.Type.ROLE_ID, "REPORT_FIELD_ROLE_ID") };

	/**
	 * The filter list holds one entry, NONE, so it has size one rather than being empty.
	 */
	private static final ReportFilter.Type[] all_available_filters = { ReportFilter.Type.NONE };

	public RoleReportSchema() {
		type = Report.Type.ROLE;
		supportsStartTime = false;
		supportsDuration = false;
		supportedFields = Arrays.asList(all_available_fields);
		supportedFilters = Arrays.asList(all_available_filters);
	}

}
