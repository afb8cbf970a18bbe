/*
 * Describes the user action report over events. It has seventeen columns: the situation name, the
 * acknowledging client, the source device and user, acknowledgement state, time and user,
 * severity, situation type and event time, three property columns, and then the raw IDs. It
 * accepts only a user filter and, unlike the system and user schemas, turns on both start time and
 * duration. The constructor fills the inherited fields from the static tables below.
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

public class UserActionReportSchema extends BaseReportSchema implements ReportSchema {
    private static final Logger LOG = LoggerFactory.getLogger(UserActionReportSchema.class);

    /**
     * Named columns come first and the ID columns last, and the list built from this array keeps
     * that order.
     */
    private static final ReportField[] all_available_fields = {
            new BaseReportField(ReportField.Type.SITUATION_NAME, "REPORT_FIELD_SITUATION_NAME"),
            new BaseReportField(ReportField.Type.EVENT_ACK_CLIENT_NAME, "REPORT_FIELD_EVENT_ACK_CLIENT_NAME"),
            new BaseReportField(ReportField.Type.EVENT_SOURCE_DEVICE_NAME, "REPORT_FIELD_EVENT_SOURCE_DEVICE_NAME"),
            new BaseReportField(ReportField.Type.EVENT_SOURCE_USER_NAME, "REPORT_FIELD_EVENT_SOURCE_USER_NAME"),
            new BaseReportField(ReportField.Type.EVENT_ACK_STATE, "REPORT_FIELD_EVENT_ACK_STATE"),
            new BaseReportField(ReportField.Type.EVENT_ACK_TIME, "REPORT_FIELD_EVENT_ACK_TIME"),
            new BaseReportField(ReportField.Type.EVENT_ACK_USER, "REPORT_FIELD_EVENT_ACK_USER"),
            new BaseReportField(ReportField.Type.EVENT_SEVERITY, "REPORT_FIELD_EVENT_SEVERITY"),
            new BaseReportField(ReportField.Type.EVENT_SITUATION_TYPE, "DEVICE_SETTINGS_LABEL_REPORT_FIELD_TYPE"),
            new BaseReportField(ReportField.Type.EVENT_TIME, "REPORT_FIELD_EVENT_TIME"),
            new BaseReportField(ReportField.Type.PROPERTY_IDS, "REPORT_FIELD_PROPERTY_IDS"),
            new BaseReportField(ReportField.Type.PROPERTY_MODS, "REPORT_FIELD_PROPERTY_MODS"),
            new BaseReportField(ReportField.Type.PROPERTY_OTHER, "REPORT_FIELD_PROPERTY_OTHER"),
            new BaseReportField(ReportField.Type.EVENT_ACK_CLIENT_ID, "REPORT_FIELD_EVENT_ACK_CLIENT_ID"),
            new BaseReportField(ReportField.Type.EVENT_SOURCE_CLIENT_ID, "REPORT_FIELD_EVENT_SOURCE_CLIENT_ID"),
            new BaseReportField(ReportField.Type.EVENT_SOURCE_DEVICE_ID, "REPORT_FIELD_EVENT_SOURCE_DEVICE_ID"),
            new BaseReportField(ReportField.Type.EVENT_ID, "REPORT_FIELD_EVENT_ID"),
    };

    /**
     * A single filter type, so results can be narrowed by user only.
     */
    private static final ReportFilter.Type[] all_available_filters = {
            ReportFilter.Type.USER,
    };

    public UserActionReportSchema() {
        type = Report.Type.USER_ACTION;
        // Both time flags are set here, whereas the system and user schemas clear them.
        supportsStartTime = true;
        supportsDuration = true;
        // These lists are fixed-size views over the shared static arrays, not copies.
        supportedFields = Arrays.asList(all_available_fields);
        supportedFilters = Arrays.asList(all_available_filters);
    }

}
