package com.meldavik.vms.driver.management.api;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Resolves drivers and data sources for devices, and adds, tests and updates devices through their
 * drivers. A device id carries its driver's UUID as a prefix, and devices without such a prefix
 * use the all-zero placeholder id. Username and password are Optional, so devices with no
 * credentials can be added. The lookup methods signal an unknown device by throwing
 * NoSuchDeviceException; getCameraByIds and getDriverDescription return an empty Optional instead.
 * Changing the transport preference disables removed modes on all cameras before enabling any new
 * ones.
 */
public interface DriverManager {


    /**
     * Placeholder driver ID for devices whose ids are not prefixed with a driver id.
     */
    UUID PLACEHOLDER_DRIVER_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * Retrieves the appropriate device driver for a given device id.
     *
     * Devices provide their driver uuid in their id prefix.
     * 
     * @param id Device Id
     * @return Returns DeviceDriver associated to provided device id.
     */
    Optional<DeviceDriver> getDriverFromDeviceId(String id);

    /**
     * Add a newly discovered device given its IP address, a username and password as well as a device ID prefix to use
     * as a model to determine which DeviceDriver to use.
     *
     * @param ipAddress Address of device to be added
     * @param username Username for configuration connection to device 
     * @param password Password for configuration connection to device
     * @param id ID that uniquely ID's this device
     * @param driverPrefix Additional prefix used for device identification.
     * @return The DataSourceList List of Data Sources added as part of this device add operation.
     */
    List<DataSourceInfo> addNewDevice(InetAddress ipAddress, Optional<String> username, Optional<String> password,
                                      Optional<String> id, String driverPrefix, DriverRunLevel driverRunLevel) 
                                      throws DeviceNotSupportedException;

    /**
     * Finds a data source matching the current device ID and data source number
     *
     * @param deviceId ID of device to find data source
     * @param sourceNumber source number of data source to find
     * @return The/an arbitrary DataSource implementation for the specified driver where the device ID and source number
     *         match
     * @throws NoSuchDeviceException
     *             When the device is not found.
     * @throws DriverNotFoundException
     */
    DataSource findDataSourceForIdAndNumber(String deviceId, String deviceName, int sourceNumber)
            throws DriverNotFoundException, NoSuchDeviceException;

    /**
     * Returns all data sources for a device.
     *
     * @param deviceId
     *            ID of device
     * @return The data sources attached to the device with ID {@code deviceId}.
     * @throws NoSuchDeviceException
     *             When the device is not found.
     */
    List<DataSource> findDataSourcesForId(String deviceId, String deviceName) throws NoSuchDeviceException;

    /**
     * Returns descriptions of all the drivers supported by this driver manager.
     *
     * @return A portion of the driver runtime metadata that the driver manager needs to know at runtime.
     */
    ImmutableList<DriverDescription> getProvidedDriverDescriptions();

    /**
     * Returns an optional containing the description object for a driver given its name. Returns an empty Optional if
     * the driver name is not found.
     *
     * @param name
     *            Name of the device driver
     * @return Description of the device
     */
    Optional<DriverDescription> getDriverDescription(String name);

    /**
     * Sets this driver manager's transport preference. If a transport mode is disabled it is first disabled on all
     * cameras before continuing on to enable needed modes, if those modes are not already enabled.
     * 
     * @param preference
     *            The transport preference to apply
     */
    void setTransportPreference(TransportPreference preference);

    /**
     * Test a new configuration given the device id for an already-added device.
     * 
     * @param id
     *            ID provided for protocol configuration
     * @param ipAddress
     *            Address of device being configured
     * @param username
     *            Username for configuration connection to device 
     * @param password
     *            Password for configuration connection to device
     * @param driverId
     *            ID of driver responsible for device
     * @throws DeviceNotSupportedException
     *             If the driver associated with the provided device ID fails to accept the new configuration.
     */
    void testConfigurationThenUpdateDevice(String id, InetAddress ipAddress, Optional<String> username,
            Optional<String> password, UUID driverId) throws DeviceNotSupportedException;

    /**
     * Returns the CameraDevice with the given camera ID that can be accessed through the driver with the given ID.
     *
     * @param driverId
     *            ID of driver responsible for device
     * @param id
     *            Camera ID
     * @return Optional CameraDevice
     */
    Optional<CameraDevice> getCameraByIds(String driverId, String id);

    /**
     * Update the device's credentials with the specified ID by delegating the call to the specified driver by UUID.
     *
     * @param id
     *            ID provided for protocol configuration
     * @param ipAddress
     *            Address of device being configured
     * @param username
     *            Username for configuration connection to device 
     * @param password
     *            Password for configuration connection to device
     * @param driverId
     *            ID of driver responsible for device
     * @throws DeviceNotSupportedException 
     *             If the driver does not accept the device.
     */
    void updateDevice(String id, InetAddress ipAddress, Optional<String> username,
            Optional<String> password, UUID driverId) throws DeviceNotSupportedException;

    /**
     * Check the driver to see if it thinks it can communicate with the device.
     * 
     * @param id
     *            Device ID
     * @return True if the device driver is able to communicate with the device; false if they're not able to.
     */
    boolean isOnline(String id, String sourceNumber);

}
