/*
 * Describes the system report: seven columns for the system's name, ID and counts of devices,
 * video and audio data sources, data storages and users. It has no filters and no start time or
 * duration. The constructor copies these static tables into the fields it inherits, so every
 * instance reports the same schema.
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

public class SystemReportSchema extends BaseReportSchema implements ReportSchema {
    private static final Logger LOG = LoggerFactory.getLogger(SystemReportSchema.class);

    /**
     * Each entry pairs a field type with a label key, and the list built from this array keeps
     * this order.
     */
    private static final ReportField[] all_available_fields = {
            new BaseReportField(ReportField.Type.SYSTEM_NAME, "REPORT_FIELD_SYSTEM_NAME"),
            new BaseReportField(ReportField.Type.SYSTEM_NUM_DEVICES, "REPORT_FIELD_SYSTEM_NUM_DEVICES"),
            new BaseReportField(ReportField.Type.SYSTEM_NUM_VIDEO_DATASOURCES, "REPORT_FIELD_SYSTEM_NUM_VIDEO_DATASOURCES"),
            new BaseReportField(ReportField.Type.SYSTEM_NUM_AUDIO_DATASOURCES, "REPORT_FIELD_SYSTEM_NUM_AUDIO_DATASOURCES"),
            new BaseReportField(ReportField.Type.SYSTEM_NUM_DATASTORAGES, "REPORT_FIELD_SYSTEM_NUM_DATASTORAGES"),
            new BaseReportField(ReportField.Type.SYSTEM_NUM_USERS, "REPORT_FIELD_SYSTEM_NUM_USERS"),
            new BaseReportField(ReportField.Type.SYSTEM_ID, "REPORT_FIELD_SYSTEM_ID"),};

    /**
     * Empty, so this schema offers no filters at all.
     */
    private static final ReportFilter.Type[] all_available_filters = new ReportFilter.Type[]{};

    public SystemReportSchema() {
        type = Report.Type.SYSTEM;
        supportsStartTime = false;
        supportsDuration = false;
        // Arrays.asList wraps the shared static array without copying it, so the list is
        // fixed-size and all instances see the same entries.
        supportedFields = Arrays.asList(all_available_fields);
        supportedFilters = Arrays.asList(all_available_filters);
    }

}
