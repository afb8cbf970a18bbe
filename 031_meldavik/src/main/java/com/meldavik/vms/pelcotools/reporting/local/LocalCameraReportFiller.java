/*
 * Fills the camera report with one row per data source whose device is marked local. Plain columns
 * come from the data source or its device record. The stream configuration group is built by
 * asking the DriverManager for the device's driver and reading the stream settings of the matching
 * camera or audio input device. The group value is a list of sub-rows, one per stream, each padded
 * like a top-level row so that empty values become empty strings.
 */
package com.meldavik.vms.pelcotools.reporting.local;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.grpc.DataSource;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.util.expressions.Query;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCameraReportFiller extends BaseLocalReportFiller<DataSourceDbObject> {

    private static final Logger LOG = LoggerFactory.getLogger(LocalCameraReportFiller.class);

    private DriverManager driverManager;

    protected LocalCameraReportFiller(ReportWriter reportWriter, DataStore dataStore, DriverManager dm) {
        // Rows are data sources, counted and paged by their ID field.
        super(reportWriter, dataStore, ReportTypeEnum.CAMERA, DataSourceDbObject.class, DataSourceDbObject.Field.ID);
        this.driverManager = dm;
        LOG.debug("Preparing to fill a camera report locally");
    }

    @Override
    protected Query<DataSourceDbObject> buildQuery(List<ReportFilter> list) {
        // Filters are ignored; the join keeps only data sources whose device has LOCAL set to
        // true.
        return Query.and(DataSourceDbObject.Field.DEVICE.join(DeviceDbObject.Field.LOCAL.isEqualTo(true)));
    }

    @Override
    protected Object getFieldValue(ReportField reportField, DataSourceDbObject item) {
        DeviceDbObject device;

        // Any exception while reading a field is logged below and the cell becomes null, which
        // writeRow then turns into an empty string, so one bad field does not stop the report.
        try {
            device = item.getDevice();

            switch (reportField.getType()) {
                case DEVICE_ID:
                    return  device.getId();
                case DEVICE_NAME:
                    return device.getName().orElse(null);
                case DEVICE_HOSTNAME:
                    return device.getHostname().orElse(null);
                case DEVICE_IP:
                    // The IP comes from the data source itself, not from the device, and is
                    // rendered as text by InetAddress.getHostAddress.
                    return item.getIp().map(InetAddress::getHostAddress).orElse(null);
                case DATASOURCE_ID:
                    return item.getId();
                case DATASOURCE_NAME:
                    return item.getName().orElse(null);
                case DATASOURCE_STATE:
                    // The state is the device's, lowercased with Locale.US so the text does not
                    // vary with the default locale.
                    return item.getDevice().getState().toString().toLowerCase(Locale.US);
                case DEVICE_PORT:
                    return device.getPort().orElse(null);
                case FIELD_GROUP:
                case FIELD_GROUP_STREAM_CONFIGURATION:
                    // Both group types yield a list of per-stream sub-rows holding only the
                    // sub-fields the report selected, in their selected order.
                    return getStreamConfigurations(reportField.getSelectedSubFields(), item);
                default:
                    return null;
            }
        } catch (Exception e) {
            LOG.warn("Exception getting local camera report field {} from {}", reportField, item, e);
        }

        return null;
    }

    /**
     * Returns at least one sub-row. The driver is looked up by device ID, and the matching camera
     * or audio device is the first one whose ID is a prefix of the data source ID. A missing
     * driver or device yields no stream rows, and types other than video and audio add nothing.
     */
    private ImmutableList<ImmutableList<Object>> getStreamConfigurations(
            List<ReportField> streamConfigSubFields, DataSourceDbObject dataSource) {
        ImmutableList.Builder<ImmutableList<Object>> streamConfigInfo = new ImmutableList.Builder<>();
        try {
            String deviceID = dataSource.getDevice().getId();
            String dataSourceId = dataSource.getId();
            Optional<DeviceDriver> driver = this.driverManager.getDriverFromDeviceId(deviceID);
            if (dataSource.getType() == DataSource.Type.VIDEO) {
                CameraDevice cameraDevice = driver
                        .flatMap((DeviceDriver dev) -> dev.getCameraDevices()
                                .stream()
                                .filter(cam -> dataSourceId.startsWith(cam.getId()))
                                .findFirst()
                        )
                        .orElse(null);

                if (cameraDevice != null) {
                    // Position among the camera's video sources; the first is labelled primary and
                    // the rest secondary, so three streams give primary, secondary, secondary.
                    int configIdx = 0;
                    for (VideoDataSource stream : cameraDevice.getVideoDataSources()) {
                        VideoEncoderConfiguration encoderConfiguration = stream.getVideoEncoderConfiguration();
                        Object[] values = new Object[streamConfigSubFields.size()];

                        for (int fieldIndex = 0; fieldIndex < streamConfigSubFields.size(); fieldIndex++) {
                            ReportField reportField = streamConfigSubFields.get(fieldIndex);
                            values[fieldIndex] =
                                    getVideoStreamConfigFieldValue(encoderConfiguration, configIdx, reportField);
                        }
                        // Each sub-row is padded and copied into an immutable list the same way
                        // for both branches.
                        streamConfigInfo.add(ImmutableList.copyOf(homogenizeValues(values)));
                        configIdx++;
                    }
                }
            } else if (dataSource.getType() == DataSource.Type.AUDIO) {
                AudioInputDevice audioInputDevice = driver
                        .flatMap((DeviceDriver dev) -> dev.getAudioInputDevices()
                                .stream()
                                .filter(cam -> dataSourceId.startsWith(cam.getId()))
                                .findFirst()
                        )
                        .orElse(null);
                if (audioInputDevice != null) {
                    for (AudioDataSource stream : audioInputDevice.getDataSources()) {
                        Object[] values = new Object[streamConfigSubFields.size()];

                        for (int fieldIndex = 0; fieldIndex < streamConfigSubFields.size(); fieldIndex++) {
                            ReportField reportField = streamConfigSubFields.get(fieldIndex);
                            values[fieldIndex] =
                                    getAudioStreamConfigFieldValue(stream, reportField);
                        }
                        streamConfigInfo.add(ImmutableList.copyOf(homogenizeValues(values)));
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged; sub-rows added before the failure are kept and still
            // returned.
            LOG.warn("Exception getting report stream configuration {}", e.getMessage());
        }

        // Without any stream, keep one row of empty columns in the stream configuration group.
        ImmutableList<ImmutableList<Object>> streamList = streamConfigInfo.build();
        // ImmutableList.Builder may be built again after more adds; with no selected sub-fields
        // the placeholder row is an empty list.
        if (streamList.isEmpty()) {
            Object[] values = new Object[streamConfigSubFields.size()];
            streamConfigInfo.add(ImmutableList.copyOf(homogenizeValues(values)));
            streamList = streamConfigInfo.build();
        }
        return streamList;
    }

    /**
     * Maps one selected sub-field to a value from the encoder configuration; configIdx only
     * affects the encoding ID, and unknown types give null, shown as an empty cell.
     */
    private Object getVideoStreamConfigFieldValue(
            VideoEncoderConfiguration encoderConfiguration, int configIdx, ReportField reportField) {
        switch (reportField.getType()) {
            case CAMERA_STREAM_ENCODING_ID:
                return configIdx == 0 ? "primary" : "secondary";
            case CAMERA_STREAM_BITRATE:
                return encoderConfiguration.getBitrate();
            case CAMERA_STREAM_FORMAT:
                return encoderConfiguration.getFormat();
            case CAMERA_STREAM_FRAMERATE:
                return encoderConfiguration.getFramerate();
            case CAMERA_STREAM_RESOLUTION:
                return encoderConfiguration.getResolution();
            default:
                return null;
        }
    }

    /**
     * Audio sub-fields are constants, with the bit rate given as text rather than a number; frame
     * rate, resolution and any other type give null, shown empty.
     */
    private Object getAudioStreamConfigFieldValue(
            AudioDataSource audioDataSource, ReportField reportField) {
        switch (reportField.getType()) {
            case CAMERA_STREAM_ENCODING_ID:
                return "primary";
            case CAMERA_STREAM_BITRATE:
                return "64000";
            case CAMERA_STREAM_FORMAT:
                return "g711";
            default:
                return null;
        }
    }
}
