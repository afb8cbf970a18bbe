package com.meldavik.vms.driver.management.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Driver management contract. Static helpers and constants defined here are shared by every
 * implementation, so changing them changes behaviour for all of them.
 */
public interface DriverManager {

	/**
	 * The all-zero UUID is used as a fixed, recognisable driver id. Callers can compare against it
	 * to tell that no real driver id has been set.
	 */
	UUID PLACEHOLDER_DRIVER_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");
	/**
	 * An EnumSet holding the device types that this API groups under drivers. It is mutable, so
	 * any code holding the reference can change the shared set.
	 */
	Set<DeviceTypeEnum> DRIVER_DEVICE_TYPES = EnumSet.of(DeviceTypeEnum.CAMERA, DeviceTypeEnum.ENCODER, DeviceTypeEnum.GENERIC);
	/**
	 * The greedy first group takes everything up to the last colon that comes before a type
	 * suffix. The suffix must end the string, so "a:b:video" splits into "a:b" and "video".
	 */
	static final Pattern DATA_SOURCE_PATTERN = Pattern.compile("(.+):(video|audio|metadata)$");

	/** parses data source id */
	static Pair<String, DataSourceType> parseDataSourceId(String id) {
		// Ids of 100 characters or more skip parsing and get the fallback pair. This also keeps
		// the regex from running over long input.
		if(id.length() < 100) {
			// A null id throws NullPointerException on the length check above, before any matching
			// is attempted.
			Matcher match = DATA_SOURCE_PATTERN.matcher(id);
			// When the id has no ":video", ":audio" or ":metadata" suffix, the fallback pair is
			// returned.
			if(!match.find()) {
				return Pair.of("", DataSourceType.VIDEO);
			}
			// The suffix is upper-cased with Locale.US so that "video" maps to VIDEO whatever the
			// default locale is. For example, "cam1:audio" yields the pair ("cam1", AUDIO).
			return Pair.of(match.group(1), DataSourceType.valueOf(match.group(2).toUpperCase(Locale.US)));
		} else {
			// Over-long ids yield an empty source id with type VIDEO rather than an exception.
			return Pair.of("", DataSourceType.VIDEO);
		}
    }

	/**
	 * returns deviceDriver associated with id
	 */
	Optional<DeviceDriver> getDriverFromDeviceId(String id);

	/**
	 * Adds a new device to the manager
	 * @param initializationData data needed to initialize a device
	 * @param locationId The associate location Id
	 * @param runLevel whether the device's driver should be started to be just paused.
	 * @return The new created device driver for this device.
	 */
	DeviceDriver addNewDevice(DriverInitializationData initializationData, String locationId, DriverRunLevel runLevel) throws DeviceNotSupportedException;

	/**
	 * Finds the data source matching the data source id, type and number
	 * @param dataSourceId unique Id for data source
	 * @param dataSourceType Video, audio, metadata
	 * @param dataSourceNumber Which video, audio or metadata data source desired
	 * @return The DataSource that matches the given criteria if available
	 * @throws DriverNotFoundException When driver not found
	 * @throws NoSuchDeviceException When no such device found
	 */
	DataSource findDataSourceForIdAndNumber(String dataSourceId, String dataSourceType, int dataSourceNumber) throws DriverNotFoundException, NoSuchDeviceException;

	/**
	 * Finds the data source matching the data source id and type
	 * @param dataSourceId unique Id for data source
	 * @param dataSourceType Video, audio, metadata
	 * @return list of DataSources that matches the given criteria if available
	 * @throws NoSuchDeviceException When no such device found
	 */
	List<DataSource> findDataSourcesForId(String dataSourceId, String dataSourceType) throws NoSuchDeviceException;

	/**
	 * returns list of driver descriptions
	 */
	ImmutableList<DriverDescription> getProvidedDriverDescriptions();

	/**
	 * Gets a driver description for a given id if available
	 * @param id driver id
	 * @return driver description
	 */
	Optional<DriverDescription> getDriverDescription(String id);

	/**
	 * Sets the {@link TransportPreference} for use when creating new sessions
	 * @param transportPreference, either UDP or TCP
	 */
	void setTransportPreference(TransportPreference transportPreference);

	/**
	 * tests a given initialization data on the provided deviceId, if successful, will update device.
	 * @param deviceId deviceId to test against
	 * @param initializationData initialization data to test
	 * @return The driver to test against
	 * @throws DeviceNotSupportedException if device isn't found or cannot be reached
	 */
	DeviceDriver testConfigurationThenUpdateDevice(String deviceId, DriverInitializationData initializationData)throws DeviceNotSupportedException;

	/**
	 * Gets the camera denoted by the given IDs, if it exists.
	 * @return the camera for the given IDs, if the given cameraId exists within the given deviceId
	 */
	Optional<CameraDevice> getCameraByIds(String deviceId, String cameraId);

	/**
	 * Tests all possible parameters for a device's driver(s)
	 */
	void updateDevice(String deviceId, DriverInitializationData initializationData) throws DeviceNotSupportedException;

	/**
	 * Closes all connections and will send a request to driver to relogin
	 * @param deviceId The deviceId to relogin against
	 */
	void refreshDevice(String deviceId);

	/**
	 * attempts to get a device driver from list of discovered devices
	 * @param discoveredDevices The list of potential devices that this deviceDriver can take
	 * @param initializationData the data needed to initialize the deviceDriver
	 * @return deviceDriver if found
	 */
	Optional<DeviceDriver> probeDevice(List<DiscoveredDevice> discoveredDevices, DriverInitializationData initializationData);

	/**
	 * Looks for a Driver based on the Host name and Port.
	 * @return matching DeviceDriver if it can be found.
	 */
	Optional<DeviceDriver> getDriverByUris(DriverInitializationData initializationData);

	/**
	 * {@link Capabilities} used for PTZ
	 */
	static final Set<Capabilities> ptzCapabilities = ImmutableSet.of(
		Capabilities.RELATIVE_PAN_TILT,
		Capabilities.SET_FOCUS_POSITION,
		Capabilities.SET_FOCUS_VELOCITY,
		Capabilities.SET_IRIS_POSITION,
		Capabilities.SET_IRIS_VELOCITY,
		Capabilities.SET_PAN_TILT_VELOCITY,
		Capabilities.SET_POSITION,
		Capabilities.SET_ZOOM_VELOCITY,
		Capabilities.TRIGGER_PTZ_PATTERNS,
		Capabilities.TRIGGER_PTZ_PRESETS
		);
}
