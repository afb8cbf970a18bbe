/*
 * Builds the camera report: one row per data source whose owning device is flagged local. Most
 * columns come from the stored data source or its device record, while the stream-configuration
 * column is a nested list built from live driver objects that DriverManager finds by device id. A
 * failure while reading one column is logged and leaves that cell empty instead of stopping the
 * report.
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
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.NetworkUtil;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCameraReportFiller extends BaseLocalReportFiller<DataSourceDbObject> {

	private static final Logger LOG = LoggerFactory.getLogger(LocalCameraReportFiller.class);

	private DriverManager driverManager;

	protected LocalCameraReportFiller(ReportWriter reportWriter, DataStore dataStore, DriverManager dm) {
		super(reportWriter, dataStore, Report.Type.CAMERA, DataSourceDbObject.class, DataSourceDbObject.Field.ID);
		this.driverManager = dm;
		LOG.debug("Preparing to fill a camera report locally");
	}

	@Override
	protected Query<DataSourceDbObject> buildQuery(List<ReportFilter> list) {
		// The filter list is ignored; the query joins each data source to its device and keeps
		// only those whose device has LOCAL set to true.
		return Query.and(
				DataSourceDbObject.Field.DEVICE.join(DeviceDbObject.Field.LOCAL.isEqualTo(true)));
	}

	@Override
	protected Object getFieldValue(ReportField reportField, DataSourceDbObject item) {
		// Any exception inside the switch is logged below and the method returns null, which
		// homogenizeValues later renders as an empty cell.
		try {
			DeviceDbObject device = item.getDevice();

			switch (reportField.getType()) {
				// DEVICE_TYPE, DEVICE_VERSION, DEVICE_MODEL, DEVICE_VENDOR and DEVICE_SERIAL break
				// out of the switch, so they yield null and an empty cell.
				case DEVICE_TYPE:
					break;
				case DATASOURCE_NAME:
					return item.getName().orElse(null);
				case DEVICE_NAME:
					return device.getName().orElse(null);
				case DEVICE_IP:
					// The IP is read from the data source record, not from the device.
					return NetworkUtil.getHostAddress(item.getIp());
				case DEVICE_PORT:
					return device.getPort().orElse(null);
				case DEVICE_HOSTNAME:
					return device.getHostname().orElse(null);
				case DATASOURCE_STATE:
					// State is the device's, lower-cased with Locale.US so the text does not
					// depend on the JVM's default locale.
					return item.getDevice().getState().toString().toLowerCase(Locale.US);
				case DEVICE_VERSION:
					break;
				case DEVICE_MODEL:
					break;
				case DEVICE_VENDOR:
					break;
				case DEVICE_SERIAL:
					break;
				case DEVICE_ID:
					return device.getId();
				case DATASOURCE_ID:
					return item.getId();
				case FIELD_GROUP:
					// Returns a list of rows, one per stream, each holding the selected sub-field
					// values in order.
					return getStreamConfigurations(reportField.getSelectedSubFields(), item);
			}
		} catch (Exception e) {
			LOG.warn("Exception getting local camera report field {} from {}", reportField, item, e);
		}
		return null;
	}

	/**
	 * Finds the driver-side camera or audio input that owns this data source and turns each of its
	 * streams into one list of sub-field values. The result never comes back empty: with no
	 * driver, no matching device, another data source type or an exception, it holds a single row
	 * of empty strings.
	 */
	private ImmutableList<ImmutableList<Object>> getStreamConfigurations(List<ReportField> streamConfigSubFields, DataSourceDbObject dataSource) {
		ImmutableList.Builder<ImmutableList<Object>> streamConfigInfo = new ImmutableList.Builder<>();
		try {
			String deviceID = dataSource.getDevice().getId();
			String dataSourceId = dataSource.getId();
			// An empty Optional here means neither flatMap below finds a device, so no stream rows
			// are added.
			Optional<DeviceDriver> driver = driverManager.getDriverFromDeviceId(deviceID);
			if (dataSource.getType() == DataSource.Type.VIDEO) {
				// Takes the first driver camera whose id is a prefix of the data source id, e.g. a
				// data source id "cam1-0" matches camera id "cam1".
				CameraDevice cameraDevice = driver.flatMap(dev ->
						dev.getCameraDevices().stream().filter(cam ->
								dataSourceId.startsWith(cam.getId())).findFirst()).orElse(null);
				if (cameraDevice != null) {
					// Position of the stream in the driver's list; index 0 is labeled primary in
					// the encoding-ID column.
					int configIdx = 0;
					for (VideoDataSource stream : cameraDevice.getVideoDataSources()) {
						VideoEncoderConfiguration encoderConfiguration = stream.getVideoEncoderConfiguration();
						Object[] values = new Object[streamConfigSubFields.size()];
						for (int fieldIndex = 0; fieldIndex < streamConfigSubFields.size(); fieldIndex++) {
							ReportField reportField = streamConfigSubFields.get(fieldIndex);
							values[fieldIndex] = getVideoStreamConfigFieldValue(encoderConfiguration, configIdx, reportField);
						}
						// Nulls must become empty strings first, because Guava's
						// ImmutableList.copyOf throws on null elements.
						streamConfigInfo.add(ImmutableList.copyOf(homogenizeValues(values)));
						configIdx++;
					}
				}
			} else if (dataSource.getType() == DataSource.Type.AUDIO) {
				AudioInputDevice audioInputDevice = driver.flatMap(dev ->
						dev.getAudioInputDevices().stream().filter(cam ->
								dataSourceId.startsWith(cam.getId())).findFirst()).orElse(null);
				if (audioInputDevice != null) {
					for (AudioDataSource stream : audioInputDevice.getDataSources()) {
						Object[] values = new Object[streamConfigSubFields.size()];
						for (int fieldIndex = 0; fieldIndex < streamConfigSubFields.size(); fieldIndex++) {
							ReportField reportField = streamConfigSubFields.get(fieldIndex);
							values[fieldIndex] = getAudioStreamConfigFieldValue(stream, reportField);
						}
						streamConfigInfo.add(ImmutableList.copyOf(homogenizeValues(values)));
					}
				}
			}
		} catch (Exception e) {
			// Rows added before the exception stay in the builder and are still returned.
			LOG.warn("Exception getting report stream configuration {}", e.getMessage());
		}

		ImmutableList<ImmutableList<Object>> streamList = streamConfigInfo.build();
		// A stream-less data source still gets one blank row, so the FIELD_GROUP cell has the same
		// shape as for a data source with streams.
		if (streamList.isEmpty()) {
			Object[] values = new Object[streamConfigSubFields.size()];
			streamConfigInfo.add(ImmutableList.copyOf(homogenizeValues(values)));
			streamList = streamConfigInfo.build();
		}
		return streamList;
	}

	private Object getVideoStreamConfigFieldValue(VideoEncoderConfiguration encoderConfiguration, int configIdx, ReportField reportField) {
		switch(reportField.getType()) {
			case CAMERA_STREAM_BITRATE:
				return encoderConfiguration.getBitrate();
			case CAMERA_STREAM_FORMAT:
				return encoderConfiguration.getFormat();
			case CAMERA_STREAM_FRAMERATE:
				return encoderConfiguration.getFramerate();
			case CAMERA_STREAM_RESOLUTION:
				return encoderConfiguration.getResolution();
			case CAMERA_STREAM_ENCODING_ID:
				// Only the first stream is "primary"; every later one is "secondary".
				return configIdx == 0 ? "primary" : "secondary";
			default:
				return null;
		}
	}

	private Object getAudioStreamConfigFieldValue(AudioDataSource audioDataSource, ReportField reportField) {
		switch(reportField.getType()) {
			case CAMERA_STREAM_BITRATE:
				// Audio values are fixed strings, not read from the stream; frame rate and
				// resolution fall to default and come out empty.
				return "64000";
			case CAMERA_STREAM_FORMAT:
				return "g711";
			case CAMERA_STREAM_ENCODING_ID:
				return "primary";
			default:
				return null;
		}
	}
}
