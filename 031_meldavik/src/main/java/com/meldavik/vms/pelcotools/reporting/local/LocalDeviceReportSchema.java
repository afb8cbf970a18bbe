/*
 * Declares the eleven columns of the local device report, with no filters, start time or duration;
 * each field type here has a case in LocalDeviceReportFiller.getFieldValue.
 */
package com.meldavik.vms.pelcotools.reporting.local;

import com.meldavik.vms.reporting.BaseReportField;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportSchema;
import com.meldavik.vms.reporting.schemas.BaseReportSchema;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.util.Arrays;

public class LocalDeviceReportSchema extends BaseReportSchema
        implements ReportSchema {

    /**
     * Field types paired with labels, in the order offered; adding a type here needs a matching
     * case in the filler, or its cells come out empty.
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
            new BaseReportField(ReportField.Type.DEVICE_ID, "Device ID")

    };

    /**
     * No filters are offered, and LocalDeviceReportFiller.buildQuery ignores any it is given.
     */
    private static final ResourceTypeEnum[] all_available_filters = { };

    public LocalDeviceReportSchema() {
        this.type = ReportTypeEnum.DEVICE;
        // No time range applies, since the device query has no time condition.
        this.supportsStartTime = false;
        this.supportsDuration = false;
        this.supportedFields = Arrays.asList(all_available_fields);
        this.supportedFilters = Arrays.asList(all_available_filters);
    }
}
