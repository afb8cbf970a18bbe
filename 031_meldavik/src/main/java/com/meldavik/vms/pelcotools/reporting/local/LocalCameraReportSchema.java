/*
 * Declares which columns the local camera report offers: nine top-level fields in the order
 * listed, one of them a stream configuration group with five sub-fields. It offers no filters,
 * start time or duration. Each field type listed here has a case in LocalCameraReportFiller, which
 * reads values for whichever of them a report selects.
 */
package com.meldavik.vms.pelcotools.reporting.local;

import com.meldavik.vms.reporting.BaseReportField;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportSchema;
import com.meldavik.vms.reporting.schemas.BaseReportSchema;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCameraReportSchema extends BaseReportSchema
        implements ReportSchema {
    private static final Logger LOG = LoggerFactory.getLogger(LocalCameraReportSchema.class);


    /**
     * Must stay above all_available_fields: static initializers run in textual order, and the
     * group entry below wraps this array.
     */
    private static final ReportField[] all_available_stream_configuration_fields = {
            new BaseReportField(ReportField.Type.CAMERA_STREAM_ENCODING_ID, "Encoding ID"),
            new BaseReportField(ReportField.Type.CAMERA_STREAM_BITRATE, "Bit Rate (bit/s)"),
            new BaseReportField(ReportField.Type.CAMERA_STREAM_FORMAT, "Compression Standard"),
            new BaseReportField(ReportField.Type.CAMERA_STREAM_FRAMERATE, "Frame Rate"),
            new BaseReportField(ReportField.Type.CAMERA_STREAM_RESOLUTION, "Resolution")

    };

    /**
     * Each field type is paired with a label; the stream group carries its sub-fields as a list
     * backed by the array above.
     */
    private static final ReportField[] all_available_fields = {
            new BaseReportField(ReportField.Type.DATASOURCE_NAME, "Camera Name"),
            new BaseReportField(ReportField.Type.DEVICE_NAME, "Host Device Name"),
            new BaseReportField(ReportField.Type.DEVICE_IP, "Camera IP"),
            new BaseReportField(ReportField.Type.DEVICE_PORT, "Camera Port"),
            new BaseReportField(ReportField.Type.DEVICE_HOSTNAME, "Camera Hostname"),
            new BaseReportField(ReportField.Type.DATASOURCE_STATE, "Camera State"),
            new BaseReportField(ReportField.Type.FIELD_GROUP_STREAM_CONFIGURATION, "Stream Configuration",
                    Arrays.asList(all_available_stream_configuration_fields)),
            new BaseReportField(ReportField.Type.DEVICE_ID, "Host Device ID"),
            new BaseReportField(ReportField.Type.DATASOURCE_ID, "Camera ID")

    };

    /**
     * Empty, so no report filters are offered; LocalCameraReportFiller.buildQuery ignores filters
     * as well.
     */
    private static final ResourceTypeEnum[] all_available_filters = { };

    public LocalCameraReportSchema() {
        this.type = ReportTypeEnum.CAMERA;
        // Neither start time nor duration applies; the camera filler's query has no time
        // condition.
        this.supportsStartTime = false;
        this.supportsDuration = false;
        this.supportedFields = Arrays.asList(all_available_fields);
        this.supportedFilters = Arrays.asList(all_available_filters);
    }

}
