/*
 * Describes the user report: nine columns about each user account, from user name and first and
 * last names to employee ID, phone, roles, note, password expiry and ID. It can be filtered by
 * user only. It sets no start time or duration. The constructor copies the static tables into the
 * inherited fields, so every instance shares them.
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

public class UserReportSchema extends BaseReportSchema implements ReportSchema {
    private static final Logger LOG = LoggerFactory.getLogger(UserReportSchema.class);

    /**
     * The ID column sits last, after the descriptive ones, and the list built from this array
     * keeps this order.
     */
    private static final ReportField[] all_available_fields = {
            new BaseReportField(ReportField.Type.USER_NAME, "REPORT_FIELD_USER_NAME"),
            new BaseReportField(ReportField.Type.USER_FIRST_NAME, "REPORT_FIELD_USER_FIRST_NAME"),
            new BaseReportField(ReportField.Type.USER_LAST_NAME, "REPORT_FIELD_USER_LAST_NAME"),
            new BaseReportField(ReportField.Type.USER_EMPLOYEE_ID, "REPORT_FIELD_USER_EMPLOYEE_ID"),
            new BaseReportField(ReportField.Type.USER_PHONE_NUMBER, "REPORT_FIELD_USER_PHONE_NUMBER"),
            new BaseReportField(ReportField.Type.USER_ROLE_NAMES, "REPORT_FIELD_USER_ROLE_NAMES"),
            new BaseReportField(ReportField.Type.USER_NOTE, "REPORT_FIELD_USER_NOTE"),
            new BaseReportField(ReportField.Type.USER_PASSWORD_EXPIRATION, "REPORT_FIELD_USER_PASSWORD_EXPIRATION"),
            new BaseReportField(ReportField.Type.USER_ID, "REPORT_FIELD_USER_ID"),
    };

    /**
     * One filter type only, the same user filter the user action schema offers.
     */
    private static final ReportFilter.Type[] all_available_filters = {
            ReportFilter.Type.USER,
    };

    public UserReportSchema() {
        type = Report.Type.USER;
        // Both time flags are cleared, as in the system schema.
        supportsStartTime = false;
        supportsDuration = false;
        supportedFields = Arrays.asList(all_available_fields);
        supportedFilters = Arrays.asList(all_available_filters);
    }

}
