package com.meldavik.vms.pelcotools.db.types;

import com.meldavik.vms.pelcotools.grpc.FileInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.Optional;

/**
 * queries for use with local cache <br>
 * these functions read from cache only <br>
 * those that implement these functions should read data from a DB or memory based cache <br>
 * only. If the data is present in the cache then the data is returned, if it is <br>
 * not then no further action is taken.
 */

public interface DataStoreManager {

    /**
     * @param deviceId Device id string
     * @return Return true if device is in cache, else false.
     */
    boolean deviceInCache(String deviceId);

    /**
     * @param siteId site id string
     * @return true if site is in cache, else false.
     */
    boolean isSiteInCache(String siteId);

    /**
     * Add site to cache.
     *
     * @param site site object.
     * @return site id string.
     */
    String addSite(SiteDbObject site);

    /**
     * finds a user by username
     */
    Optional<UserDbObject> getUserInfo(String username);

    /**
     * Reads the local cache only, like every method in this interface.
     */
    List<UserDbObject> getUsers();

    Optional<UserDbObject> getUserByAuthId(String authId);

    Optional<UserDbObject> getUserByID(Long id);

    List<DeviceDbObject> getAllDevices();

    /**
     * Get DeviceInfo using Device id
     *
     * @param deviceID device id string
     * @return the matching device, if present.
     */
    Optional<DeviceDbObject> getDevice(String deviceID);

    /**
     * Get DeviceInfo using Device search token
     *
     * @param token device search token.
     * @return the matching device, if present.
     */
    Optional<DeviceDbObject> getDevice(DeviceSearchToken token);

    /**
     * Returns a list, since more than one device can share an address.
     */
    List<DeviceDbObject> getDeviceWithIP(InetAddress ip);

    Optional<DeviceDbObject> getDeviceFromHostId(String hostId);

    List<SiteDbObject> getSites();

    /**
     * The argument is a string id, not the numeric dataSourceId key.
     */
    Optional<DataSourceDbObject> getDataSource(String dataSourceId);

    Optional<SiteDbObject> getSite(String siteId);

    List<DeviceDbObject> getAllSiteDevices(String siteId);

    boolean updateSiteInfoCache(SiteDbObject siteInfo);

    /**
     * Writes both the device and its data sources; the boolean reports whether the update
     * succeeded.
     */
    boolean updateDeviceInfoAndDataSourceInfoCache(DeviceDbObject deviceDbObject);

    boolean updateDeviceInfoCache(DeviceDbObject deviceInfo);

    boolean updateDeviceCredsAndState(DeviceDbObject deviceInfo);

    boolean updateDeviceDriverDetails(DeviceDbObject deviceDbObject);

    boolean updateUserCredentials(UserDbObject dbObject);

    void insertNewDevice(DeviceDbObject deviceInfo);

    void insertUserCredentials(UserDbObject credsDbObject);

    /**
     * forceRemove is passed through to the implementation, which decides what it changes.
     */
    void removeDevice(String deviceId, boolean forceRemove);

    void removeFakeDevicesAtIP(InetAddress ip);

    void removeSite(String id);

    Optional<FileDbObject> getFileFromFileStore(String fileId);

    Optional<LocalConfigDbObject> getLocalConfig(UserDbObject user);

    void updateLocalConfig(LocalConfigDbObject config);

    void insertFileToFileStore(FileDbObject file);

    void removeFileFromFileStore(String fileId);

    /**
     * protocolSync is passed through to the implementation, which decides how it is used.
     */
    void updateDeviceState(String deviceId, DeviceState state, boolean protocolSync);

    /**
     * Returns the id of the added file as a string.
     */
    String addNewFile(FileDbObject file);

    void updateFile(FileDbObject file);

    List<FileDbObject> getFiles(FileInfo.Type type);

}
