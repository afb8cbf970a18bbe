/*
 * Declares the persistence operations for sites, users, devices, data sources, files, local
 * configurations, relay outputs, alarm inputs and access points. Lookups that expect one result
 * return Optional, so absence needs no null, while lookups that may match several entries return
 * List. Writes are split into add, insert, update and remove calls, most keyed by an assembly id
 * string. The generic merge compares a source set with an already known set of EntityWithId values
 * by a DbField, and takes a BiConsumer over two entities of the same type.
 */
package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.db.types.AccessPointDbObject;
import com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceSearchToken;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.db.types.LocalConfigDbObject;
import com.meldavik.vms.pelcotools.db.types.RelayOutputDbObject;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.db.types.UserDbObject;
import com.meldavik.vms.pelcotools.grpc.FileInfo;
import com.meldavik.vms.pelcotools.grpc.RelayOutput;
import com.meldavik.vms.util.network.Host;

import java.net.InetAddress;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

public interface DataStoreManager {

    <T extends EntityWithId> boolean merge(Set<T> sourceSet, Set<T> alreadyKnown, DbField<T> field, BiConsumer<T, T> mergeCallback);

    String addSite(SiteDbObject siteObject);

    Optional<UserDbObject> getUserInfo(String userName);

    List<UserDbObject> getUsers();

    Optional<UserDbObject> getUserByAuthId(String authId);

    Optional<UserDbObject> getUserByID(Long userId);

    List<DeviceDbObject> getAllDevices();

    Optional<DeviceDbObject> getDevice(String assemblyId);

    /**
     * The first device matching the token's id, its ddid, or (for a device without a ddid) its
     * address and type.
     */
    Optional<DeviceDbObject> getDevice(DeviceSearchToken token);

    /**
     * Returns a List rather than an Optional because more than one stored device may share the
     * same Host.
     */
    List<DeviceDbObject> getDeviceWithHost(Host host);

    List<SiteDbObject> getSites();

    Optional<DataSourceDbObject> getDataSource(String assemblyId);

    Optional<SiteDbObject> getSite(String assemblyId);

    List<DeviceDbObject> getAllSiteDevices(String assemblyId);

    /**
     * Returns a boolean, whereas its device counterpart updateDeviceInfoCache returns nothing, so
     * only site updates report an outcome to the caller.
     */
    boolean updateSiteInfoCache(SiteDbObject siteInfo);

    void updateDeviceInfoCache(DeviceDbObject device);

    void updateDeviceCredsAndState(DeviceDbObject deviceDb);

    boolean updateUserCredentials(UserDbObject user);

    void insertNewDevice(DeviceDbObject device);

    void insertUserCredentials(UserDbObject user);

    void removeDevice(DeviceDbObject device, boolean removeDependents);

    void removeFakeDevicesAtIP(InetAddress inetAddress);

    void removeSite(String assemblyId);

    void removeDuplicateSites(String connectedAssemblyId, SiteDbObject siteDbObject);

    Optional<FileDbObject> getFileFromFileStore(String assemblyId);

    Optional<LocalConfigDbObject> getLocalConfig(UserDbObject user);

    void updateLocalConfig(LocalConfigDbObject existingConfig);

    void insertFileToFileStore(FileDbObject fileDbObject);

    void removeFileFromFileStore(String assemblyId);

    void updateDeviceState(String connectedAssemblyId, DeviceState newState);

    String addNewFile(FileDbObject fileDbObject);

    void updateFile(FileDbObject fileDbObject);

    /**
     * The filter type is the gRPC FileInfo enum, so file kinds are named by the wire type rather
     * than by a database type.
     */
    List<FileDbObject> getFiles(FileInfo.Type fileType);

    Optional<RelayOutputDbObject> getRelayOutput(String assemblyId);

    /**
     * Changes only the state of a relay output, given as the gRPC RelayOutput.State enum, while
     * updateRelayOutput takes a whole RelayOutputDbObject.
     */
    void updateRelayOutputState(String assemblyId, RelayOutput.State state);

    void updateRelayOutput(String assemblyId, RelayOutputDbObject relayOutputDbObject);

    Optional<AlarmInputDbObject> getAlarmInput(String assemblyId);

    void updateAlarmInput(String assemblyId, AlarmInputDbObject relayOutputDbObject);

    Optional<AccessPointDbObject> getAccessPoint(String assemblyId);

    void updateAccessPoint(String assemblyId, AccessPointDbObject relayOutputDbObject);
}
