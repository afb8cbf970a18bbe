/*
 * Persists devices with their data sources, sites, users, per-user local configs and files in the
 * injected DataStore, and reports changes to the CacheEventListenerManager. Most update methods
 * first read the stored record by id, compare it field by field with the incoming object, send
 * only the differing fields to dataStore.update, and publish a change event built by a lambda that
 * takes an auth token. Device update events are built from the device as reread from the store, so
 * they show the stored state rather than the caller's object. Deleting a device also asks the
 * DeviceManager to remove its driver. No method checks the three injected references for null.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.pelcotools.api.CacheEventListenerManager;
import com.meldavik.vms.pelcotools.api.DeviceManager;
import com.meldavik.vms.pelcotools.grpc.Change;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.FileInfo;
import com.meldavik.vms.pelcotools.utils.DeviceToProto;
import com.meldavik.vms.pelcotools.utils.DiscoveryDriverInformation;
import com.meldavik.vms.pelcotools.utils.FileToProto;
import com.meldavik.vms.pelcotools.utils.SiteToProto;
import com.meldavik.vms.util.expressions.ActionOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared as an OSGi component with immediate activation, so it is activated as soon as its
 * references are satisfied rather than when a consumer first asks for DataStoreManager.
 */
@Component(immediate = true)
public class HsqlDataStoreManager implements DataStoreManager {
    private static final Logger LOG = LoggerFactory.getLogger(HsqlDataStoreManager.class);

    /**
     * Backing store for every read, insert, update and removal in this class; set once by
     * bindDataStore.
     */
    private DataStore dataStore;
    /**
     * Receives every Add, Update and Delete change event that this class produces; set by
     * bindCacheEventListener.
     */
    private CacheEventListenerManager cacheEventListener;
    /**
     * Used only by removeDevice, to remove the driver of a device that is really deleted.
     */
    private DeviceManager deviceManager;

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    protected void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Reference
    public void bindCacheEventListener(CacheEventListenerManager cacheEventListener) {
        this.cacheEventListener = cacheEventListener;
    }


    @Override
    public List<DeviceDbObject> getAllDevices() {
        return dataStore.readAll(DeviceDbObject.class);
    }

    /**
     * Checks presence by primary id only, through getDevice(String); ddid and ip are not consulted
     * here.
     */
    @Override
    public boolean deviceInCache(String deviceId) {
        Optional<DeviceDbObject> deviceDbObject = getDevice(deviceId);
        if (deviceDbObject.isPresent()) {
            LOG.trace("Found device {} in the cache.", deviceId);
            return true;
        }
        LOG.trace("Device {} was not found in the cache.", deviceId);
        return false;
    }

    /**
     * Inserts the device, then its data sources, and publishes an Add event for the result.
     */
    @Override
    public void insertNewDevice(DeviceDbObject object) {
        // The data sources are captured before the device is stripped of them, because they can
        // only be stored once the inserted device exists to be set as their parent.
        Set<DataSourceDbObject> dataSourceObjects = object.getDataSources();
        // The device is stored with an empty data-source set, and the returned object, not the
        // argument, is used as the parent below, so any values the store assigned on insert reach
        // the data sources.
        DeviceDbObject device = (DeviceDbObject) dataStore.insert(
                object.copyBuilder().dataSources(Collections.<DataSourceDbObject>emptySet()).build());
        // Each data source is copied with its device set to the inserted row; addDataSources then
        // removes stored rows with the same ids and inserts these copies.
        addDataSources(dataSourceObjects
                .stream()
                .map(d -> d.copyBuilder().device(device).build())
                .collect(Collectors.toSet())
               , device);

        // The change event is built from the device as reread from the store, with its data
        // sources.
        cacheEventListener.publish(authToken -> DeviceToProto.toChangeProto(
            getDevice(device.getId()).orElseThrow(() -> new DataStoreException("Insert device operation failed")), Change.Type.Add));
    }

    /**
     * Returns false without inserting anything when no device with this id is stored. Otherwise it
     * returns true if either the device fields or any data source were written.
     */
    @Override
    public boolean updateDeviceInfoAndDataSourceInfoCache(DeviceDbObject newDeviceInfo) {
        Optional<DeviceDbObject> cachedDeviceInfo = getDevice(newDeviceInfo.getId());
        Boolean updated = false;
        if (cachedDeviceInfo.isPresent()) {
            DeviceDbObject deviceObject = cachedDeviceInfo.get();
            // Writes the scalar device fields; the data-source set is reconciled separately below.
            updated = updateDevice(deviceObject, newDeviceInfo);

            // Attach the new data sources to the cached device id
            Set<DataSourceDbObject> datasources = newDeviceInfo.getDataSources()
                    .stream()
                    .map(d -> d.copyBuilder()
                            .device(newDeviceInfo.copyBuilder()
                                    .deviceId(deviceObject.getDeviceId().get())
                                    .build())
                            .build())
                    .collect(Collectors.toSet());
            // updateDataSource returns one flag per incoming data source. Stored data sources that
            // are only deleted add no flag, so a deletion alone does not make this method report
            // an update.
            List<Boolean> dataSourceUpdates = updateDataSource(
                    deviceObject.getDataSources(),
                    datasources,
                    newDeviceInfo);
            // Example: device fields unchanged (false) and flags [false, true] give true, so an
            // Update event is published.
            updated = (updated || dataSourceUpdates.contains(true)) ? true : false;
            if (updated) {
                cacheEventListener.publish(authToken -> DeviceToProto.toChangeProto(
                    getDevice(newDeviceInfo.getId()).orElseThrow(() -> new DataStoreException("Update device info and data source operation failed")), Change.Type.Update));
            }
        }
        return updated;
    }

    /**
     * Same as updateDeviceInfoAndDataSourceInfoCache, but the stored data sources are left
     * untouched.
     */
    @Override
    public boolean updateDeviceInfoCache(DeviceDbObject newDeviceInfo) {
        Optional<DeviceDbObject> cachedDeviceInfo = getDevice(newDeviceInfo.getId());
        Boolean updated = false;
        if (cachedDeviceInfo.isPresent()) {
            updated = updateDevice(cachedDeviceInfo.get(), newDeviceInfo);
            if (updated) {
                cacheEventListener.publish(authToken -> DeviceToProto.toChangeProto(
                    getDevice(newDeviceInfo.getId()).orElseThrow(() -> new DataStoreException("Update device info operation failed")), Change.Type.Update));
            }
        }
        return updated;
    }

    /**
     * Upserts the config for the object's user. When a row exists for that user, only its CONFIG
     * column is overwritten, addressed by the stored row's config id; otherwise the whole object
     * is inserted. No change event is published either way.
     */
    @Override
    public void updateLocalConfig(LocalConfigDbObject localConfig) {
        Optional<LocalConfigDbObject> localConfigDbObject = getLocalConfig(localConfig.getUser());
        if (localConfigDbObject.isPresent()) {
            List<ActionOperation<? extends LocalConfigDbObject>> updates = new ArrayList<>();
            updates.add(LocalConfigDbObject.Field.CONFIG.set(localConfig.getConfig()));

            dataStore.update(LocalConfigDbObject.class, LocalConfigDbObject.Field.LOCAL_CONFIG_ID.isEqualTo(localConfigDbObject.get().getConfigId().get()),
                                updates);
        } else {
            dataStore.insert(localConfig);
        }
    }

    /**
     * Narrower update used for driver results: it compares only authenticated status, driver id
     * and state, always writes site state, and then reconciles the data sources as
     * updateDeviceInfoAndDataSourceInfoCache does.
     */
    @Override
    public boolean updateDeviceDriverDetails(DeviceDbObject newDeviceInfo) {
        Optional<DeviceDbObject> cachedDeviceInfo = getDevice(newDeviceInfo.getId());
        Boolean updated = false;
        if (cachedDeviceInfo.isPresent()) {
            DeviceDbObject deviceObject = cachedDeviceInfo.get();
            List<ActionOperation<? extends DeviceDbObject>> updates = new ArrayList<>();
            if (!newDeviceInfo.getAuthenticated().equals(deviceObject.getAuthenticated())) {
                updates.add(DeviceDbObject.Field.AUTHENTICATED.set(newDeviceInfo.getAuthenticated()));
            }
            if (!newDeviceInfo.getDriverId().equals(deviceObject.getDriverId())) {
                updates.add(DeviceDbObject.Field.DRIVER_ID.set(newDeviceInfo.getDriverId().orElse(null)));
            }
            if (!newDeviceInfo.getState().equals(deviceObject.getState())) {
                updates.add(DeviceDbObject.Field.STATE.set(newDeviceInfo.getState()));
            }
            // SITE_STATE is added unconditionally, so the list is never empty and dataStore.update
            // runs for every stored device; whether that counts as updated depends on what the
            // store returns.
            updates.add(DeviceDbObject.Field.SITE_STATE.set(newDeviceInfo.getSiteState()));
            if (!updates.isEmpty()) {
                updated = dataStore.update(DeviceDbObject.class, DeviceDbObject.Field.ID.isEqualTo(newDeviceInfo.getId()),
                        updates);
            }

            // Attach the new data sources to the cached device id
            Set<DataSourceDbObject> datasources = newDeviceInfo.getDataSources()
                    .stream()
                    .map(d -> d.copyBuilder()
                            .device(newDeviceInfo.copyBuilder()
                                    .deviceId(deviceObject.getDeviceId().get())
                                    .build())
                            .build())
                    .collect(Collectors.toSet());
            List<Boolean> dataSourceUpdates = updateDataSource(
                    deviceObject.getDataSources(),
                    datasources,
                    newDeviceInfo);
            // Any true flag from a data source makes the method report true and publish an Update
            // event.
            updated = (updated || dataSourceUpdates.contains(true)) ? true : false;
            if (updated) {
                cacheEventListener.publish(authToken -> DeviceToProto.toChangeProto(
                    getDevice(newDeviceInfo.getId()).orElseThrow(() -> new DataStoreException("Update device info operation failed")), Change.Type.Update));
            }
        }
        return updated;
    }

    /**
     * Exact match on the primary id column.
     */
    @Override
    public Optional<DeviceDbObject> getDevice(String deviceID) {
        return (Optional<DeviceDbObject>) dataStore.readOne(DeviceDbObject.class, DeviceDbObject.Field.ID.isEqualTo(deviceID));
    }

    /**
     * Finds one device from a token whose id, ddid and ip are each optional.
     */
    @Override
    public Optional<DeviceDbObject> getDevice(DeviceSearchToken deviceSearchToken) {
        // Search for DeviceDBObject in all the 3 fields, id, ddid and ip
        List<Operation<DeviceDbObject>> deviceSearchOperations = new ArrayList<>();
        if (deviceSearchToken.getId().isPresent()) {
            deviceSearchOperations.add(DeviceDbObject.Field.ID.isEqualTo(deviceSearchToken.getId().get()));
        }
        if (deviceSearchToken.getDdid().isPresent()) {
            deviceSearchOperations.add(DeviceDbObject.Field.DDID.isEqualTo(deviceSearchToken.getDdid().get()));
        }
        if (deviceSearchToken.getIp().isPresent()) {
            deviceSearchOperations.add(DeviceDbObject.Field.IP.isEqualTo(deviceSearchToken.getIp().get()));
        }
        // The store query is an OR of the present criteria, so it can return devices that match on
        // ip alone; the in-memory filter below narrows them.
        List<DeviceDbObject> filteredDevices = dataStore.readAll(DeviceDbObject.class, Query.or((Operation<DeviceDbObject>[])deviceSearchOperations.toArray(new Operation[deviceSearchOperations.size()])));

        // Return the first device matching the id, the ddid, or (without a ddid) the ip and type
        return filteredDevices.stream()
            .filter(fd -> ((deviceSearchToken.getId().isPresent() && deviceSearchToken.getId().get().equals(fd.getId())) ||
                    (deviceSearchToken.getDdid().isPresent() && deviceSearchToken.getDdid().get().equals(fd.getDdid().orElse(null))) ||
                    (!fd.getDdid().isPresent() && fd.getIp().equals(deviceSearchToken.getIp().orElse(null)) && fd.getType().equals(deviceSearchToken.getType().orElse(Device.Type.UNKNOWN)))))
            .findFirst();
    }

    /**
     * Looks the config up by equality on the USER column.
     */
    @Override
    public Optional<LocalConfigDbObject> getLocalConfig(UserDbObject userDbObject) {
        return (Optional<LocalConfigDbObject>) dataStore.readOne(LocalConfigDbObject.class,
                LocalConfigDbObject.Field.USER.isEqualTo(userDbObject));
    }

    /**
     * Several devices can share an ip, so this returns them all.
     */
    @Override
    public List<DeviceDbObject> getDeviceWithIP(InetAddress ip) {
        return dataStore.readAll(DeviceDbObject.class, DeviceDbObject.Field.IP.isEqualTo(ip));
    }

    /**
     * The host id may name either a device or one of its data sources. The device table is tried
     * first, then the data source's parent device; Optional.ofNullable yields empty when that data
     * source has no device set.
     */
    @Override
    public Optional<DeviceDbObject> getDeviceFromHostId(String hostId) {
        // Search for Device from id
        Optional<DeviceDbObject> deviceDBObject = getDevice(hostId);
        if (!deviceDBObject.isPresent()) {
            // If not found, search for dataSource from id and get Device from there
            Optional<DataSourceDbObject> dataSourceDBObject = getDataSource(hostId);
            if (dataSourceDBObject.isPresent()) {
                deviceDBObject = Optional.ofNullable(dataSourceDBObject.get().getDevice());
            }
        }
        return deviceDBObject;
    }

    /**
     * Deletes devices at the ip that are unauthenticated and that
     * DiscoveryDriverInformation.isFakeDevice accepts. Each gets a Delete event built from the
     * object read here, published before its row is removed by id.
     */
    @Override
    public void removeFakeDevicesAtIP(InetAddress ip) {
        List<DeviceDbObject> devices = dataStore.readAll(DeviceDbObject.class,
                Query.and(DeviceDbObject.Field.IP.isEqualTo(ip),
                        DeviceDbObject.Field.AUTHENTICATED.isEqualTo(AuthenticationStatus.UNAUTHENTICATED)));
        devices.forEach(d -> {
            if (DiscoveryDriverInformation.isFakeDevice(d)) {
                cacheEventListener.publish(authToken -> DeviceToProto.toChangeProto(d, Change.Type.Delete));
                dataStore.removeAll(DeviceDbObject.class, DeviceDbObject.Field.ID.isEqualTo(d.getId()));
            }
        });
    }

    /**
     * Does nothing when the id is not stored. A local device that belongs to a site is kept and
     * rewritten through updateDeviceInfoAndDataSourceInfoCache. Any other device has its driver
     * removed, a Delete event published from the pre-delete object, and its row deleted.
     */
    @Override
    public void removeDevice(String deviceID, boolean removeLocal) {
        Optional<DeviceDbObject> device = getDevice(deviceID);
        if (device.isPresent()) {
            DeviceDbObject cachedDevice = device.get();
            if (cachedDevice.getSiteId().isPresent() && cachedDevice.isLocal()) {
                if (removeLocal) {
                    // With removeLocal only the local flag is cleared; the site link stays.
                    updateDeviceInfoAndDataSourceInfoCache(device.get().copyBuilder().local(false).build());
                } else {
                    // Sets each data source read with the device to enabled in place, before the
                    // copy below is built from that same device.
                    device.get().getDataSources().forEach(ds -> ds.setEnabled(true));
                    // Detaches the device from its site by clearing site device id, system id and
                    // site id, marking it uncommissioned and setting site state to UNKNOWN.
                    updateDeviceInfoAndDataSourceInfoCache(device.get().copyBuilder()
                            .siteDeviceId(null)
                            .systemId(null)
                            .siteId(null)
                            .commissioned(false)
                            .siteState(DeviceState.UNKNOWN)
                            .build());
                }
            } else {
                deviceManager.removeDriver(device.get().getId());
                cacheEventListener.publish(authToken -> DeviceToProto.toChangeProto(device.get(), Change.Type.Delete));
                dataStore.removeAll(DeviceDbObject.class, DeviceDbObject.Field.ID.isEqualTo(deviceID));
            }
        }
    }

    /**
     * Deduplicates on the pair of site IP column and port, comparing the IP column with the
     * incoming host name. A new site is inserted, announced with an Add event carrying the auth
     * token, and its store-assigned id is returned as a string. When a matching site already
     * exists, nothing is written and an empty string is returned.
     */
    @Override
    public String addSite(SiteDbObject siteDbObject) {
        Optional<SiteDbObject> siteDbobject = dataStore.readOne(SiteDbObject.class,
                Query.and(SiteDbObject.Field.IP.isEqualTo(siteDbObject.getHostName()),
                        SiteDbObject.Field.PORT.isEqualTo(siteDbObject.getPort())));
        if (!siteDbobject.isPresent()) {
            SiteDbObject newSiteAdded = (SiteDbObject) dataStore.insert(siteDbObject);
            cacheEventListener.publish(authToken -> SiteToProto.toChangeProto(newSiteAdded, Change.Type.Add, authToken));
            return String.valueOf(newSiteAdded.getSiteId().get());
        }
        return "";
    }

    @Override
    public List<SiteDbObject> getSites() {
        return dataStore.readAll(SiteDbObject.class);
    }

    /**
     * The incoming site must carry a site id, or Preconditions.checkState throws
     * IllegalStateException. Returns false when the site is not stored or no compared field
     * differs.
     */
    @Override
    public boolean updateSiteInfoCache(SiteDbObject newVxSiteDBObject) {
        Optional<Long> siteId = newVxSiteDBObject.getSiteId();
        Preconditions.checkState(siteId.isPresent());
        Optional<SiteDbObject> cachedSiteInfo =  getSite(String.valueOf(siteId.get()));
        Boolean updated = false;
        if (cachedSiteInfo.isPresent()) {
            SiteDbObject siteObject = cachedSiteInfo.get();
            List<ActionOperation<? extends SiteDbObject>> updates = new ArrayList<>();
            if (!newVxSiteDBObject.getUserName().equals(siteObject.getUserName())) {
                updates.add(SiteDbObject.Field.USERNAME.set(newVxSiteDBObject.getUserName()));
            }
            if (!newVxSiteDBObject.getPassword().equals(siteObject.getPassword())) {
                updates.add(SiteDbObject.Field.PASSWORD.set(newVxSiteDBObject.getPassword()));
            }
            if (!newVxSiteDBObject.getAlias().equals(siteObject.getAlias())) {
                updates.add(SiteDbObject.Field.ALIAS.set(newVxSiteDBObject.getAlias()));
            }
            // Port is compared with != rather than equals.
            if (newVxSiteDBObject.getPort() != siteObject.getPort()) {
                updates.add(SiteDbObject.Field.PORT.set(newVxSiteDBObject.getPort()));
            }
            if (!newVxSiteDBObject.isWarnInvalidCert().equals(siteObject.isWarnInvalidCert())) {
                updates.add(SiteDbObject.Field.WARN_INVALID_CERT.set(newVxSiteDBObject.isWarnInvalidCert()));
            }
            if (!updates.isEmpty()) {
                updated = dataStore.update(SiteDbObject.class,
                        (SiteDbObject.Field.SITE_ID.isEqualTo(siteId.get())),
                        updates);
                // After a successful write the site is reread, and the event is published with
                // type Add and the auth token.
                if (updated)
                    cacheEventListener.publish(authToken -> {
                        SiteDbObject site = getSite(String.valueOf(siteId.get()))
                                .orElseThrow(() -> new DataStoreException("Update site info operation failed"));
                        return SiteToProto.toChangeProto(site, Change.Type.Add, authToken);
                    });
            }
        }
        return updated;
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric or null id instead of
     * returning false.
     */
    @Override
    public boolean isSiteInCache(String vxSiteId) {
        Optional<SiteDbObject> vxSiteDBObject =
                dataStore.readOne(SiteDbObject.class, SiteDbObject.Field.SITE_ID.isEqualTo(Long.parseLong(vxSiteId)));
        if (vxSiteDBObject.isPresent()) {
            LOG.trace("Found device {} in the cache.", vxSiteId);
            return true;
        }
        LOG.trace("Device {} was not found in the cache.", vxSiteId);
        return false;
    }

    /**
     * Devices of the site are processed first with removeLocal false, so local devices are
     * detached and kept while the others are deleted, each with its own event. Then the site's
     * Delete event is published and the site row removed.
     */
    @Override
    public void removeSite(String siteId) {
        Optional<SiteDbObject> site = getSite(siteId);
        if (site.isPresent()) {
            getAllSiteDevices(siteId).forEach(d -> removeDevice(d.getId(), false));
            cacheEventListener.publish(authToken -> SiteToProto.toChangeProto(site.get(), Change.Type.Delete, authToken));
            dataStore.removeAll(SiteDbObject.class, SiteDbObject.Field.SITE_ID.isEqualTo(Long.parseLong(siteId)));
        }
    }

    /**
     * The string id is parsed to a long, so a non-numeric id throws NumberFormatException rather
     * than giving an empty result.
     */
    @Override
    public Optional<SiteDbObject> getSite(String siteID) {
        return dataStore.readOne(SiteDbObject.class,  SiteDbObject.Field.SITE_ID.isEqualTo(Long.parseLong(siteID)));
    }

    /**
     * Matches devices by the parsed numeric site id; the same parsing rule as getSite applies.
     */
    @Override
    public List<DeviceDbObject> getAllSiteDevices(String siteId) {
        return dataStore.readAll(DeviceDbObject.class, DeviceDbObject.Field.SITE_ID.isEqualTo(Long.parseLong(siteId)));
    }

    /**
     * Inserts without checking for an existing user of the same name and publishes no event.
     */
    @Override
    public void insertUserCredentials(UserDbObject object) {
        LOG.info("Inserting Token in to the Database");
        dataStore.insert(object);
    }

    @Override
    public Optional<UserDbObject> getUserInfo(String userName) {
        return dataStore.readOne(UserDbObject.class, UserDbObject.Field.USERNAME.isEqualTo(userName));
    }

    @Override
    public Optional<DataSourceDbObject> getDataSource(String dataSourceID) {
        return dataStore.readOne(DataSourceDbObject.class, DataSourceDbObject.Field.ID.isEqualTo(dataSourceID));
    }

    /**
     * Inserts without publishing a change event, unlike addNewFile.
     */
    @Override
    public void insertFileToFileStore(FileDbObject fileStoreDBObject) {
        dataStore.insert(fileStoreDBObject);
    }

    @Override
    public Optional<FileDbObject> getFileFromFileStore(String fileId) {
        return dataStore.readOne(FileDbObject.class, FileDbObject.Field.ID.isEqualTo(fileId));

    }

    /**
     * The file is read first so that the Delete event can carry it. Here the row is removed before
     * the event is published.
     */
    @Override
    public void removeFileFromFileStore(String fileID) {
        Optional<FileDbObject> fileStoreDBObject = getFileFromFileStore(fileID);
        if (fileStoreDBObject.isPresent()) {
            dataStore.removeAll(FileDbObject.class,  FileDbObject.Field.ID.isEqualTo(fileID));
            cacheEventListener.publish(authToken -> FileToProto.toChangeProto(fileStoreDBObject.get(), Change.Type.Delete));
        }
    }

    /**
     * Reconciles the stored data sources of a device with the incoming set, matched by id. A
     * matched source gets only its differing fields written, an unmatched incoming one is
     * inserted, and stored ones missing from the incoming set are deleted. Example: stored {A, B,
     * C} and incoming {A, D} with A unchanged: A adds false, D is inserted and adds true, B and C
     * are deleted, and the result is [false, true] in iteration order. An empty incoming set
     * changes nothing and returns an empty list.
     */
    private List<Boolean> updateDataSource(
            Set<DataSourceDbObject> cachedDataSources,
            Set<DataSourceDbObject> newDataSources,
            DeviceDbObject newDevice) {

        List<Boolean> dataSourceUpdates = new ArrayList<>();
        if (!newDataSources.isEmpty()) {
            // New data sources without a name take the device's name (null if it has none), and
            // those without a number take 0.
            String defaultName = newDevice.getName().orElse(null);
            Integer defaultNumber = 0;
            newDataSources.forEach(n -> {
                // Lookup is a linear scan of the stored set, comparing ids with equals.
                Optional<DataSourceDbObject> cd = cachedDataSources.stream().filter(c -> c.getId().equals(n.getId()))
                        .findAny();
                List<ActionOperation<? extends DataSourceDbObject>> updates = new ArrayList<>();
                if (cd.isPresent()) {
                    DataSourceDbObject cachedDataSource = cd.get();
                    if (!n.getIp().equals(cachedDataSource.getIp())) {
                        updates.add(DataSourceDbObject.Field.IP.set(n.getIp()));
                    }
                    if (!n.getType().equals(cachedDataSource.getType())) {
                        updates.add(DataSourceDbObject.Field.TYPE.set(n.getType()));
                    }
                    // Name and number are written only when the incoming value is present, so an
                    // absent value never clears a stored one.
                    if ((n.getName().isPresent() && !n.getName().equals(cachedDataSource.getName()))) {
                        updates.add(DataSourceDbObject.Field.NAME.set(n.getName().orElse(null)));
                    }
                    if ((n.getNumber().isPresent() && !n.getNumber().equals(cachedDataSource.getNumber()))) {
                        updates.add(DataSourceDbObject.Field.NUMBER.set(n.getNumber().orElse(0)));
                    }
                    if (!n.getLive().equals(cachedDataSource.getLive())) {
                        updates.add(DataSourceDbObject.Field.LIVE.set(n.getLive()));
                    }
                    if (!n.isCapturing().equals(cachedDataSource.isCapturing())) {
                        updates.add(DataSourceDbObject.Field.CAPTURING.set(n.isCapturing().orElse(null)));
                    }
                    if (!n.isRecording().equals(cachedDataSource.isRecording())) {
                        updates.add(DataSourceDbObject.Field.RECORDING.set(n.isRecording().orElse(null)));
                    }
                    if (!n.isRecorded().equals(cachedDataSource.isRecorded())) {
                        updates.add(DataSourceDbObject.Field.RECORDED.set(n.isRecorded().orElse(null)));
                    }
                    if (!n.isEnabled().equals(cachedDataSource.isEnabled())) {
                        updates.add(DataSourceDbObject.Field.ENABLED.set(n.isEnabled().orElse(null)));
                    }
                    if (!n.isPtz().equals(cachedDataSource.isPtz())) {
                        updates.add(DataSourceDbObject.Field.PTZ.set(n.isPtz()));
                    }
                    if (!n.isPanoramic().equals(cachedDataSource.isPanoramic())) {
                        updates.add(DataSourceDbObject.Field.PANORAMIC.set(n.isPanoramic()));
                    }
                    if (!updates.isEmpty()) {
                        Boolean status = dataStore.update(DataSourceDbObject.class,
                                DataSourceDbObject.Field.ID.isEqualTo(n.getId()), updates);
                        dataSourceUpdates.add(status);
                    } else {
                        dataSourceUpdates.add(false);
                    }
                    // Removing the match from the stored set marks it as kept. This mutates the
                    // caller's set, which must therefore be modifiable, and leaves only unmatched
                    // stored sources for deletion below.
                    cachedDataSources.remove(cachedDataSource);
                } else {
                    DataSourceDbObject.Builder newDataSourceBuilder = n.copyBuilder();
                    if (!n.getName().isPresent()) {
                        newDataSourceBuilder.name(defaultName);
                    }
                    if (!n.getNumber().isPresent()) {
                        newDataSourceBuilder.number(defaultNumber);
                    }
                    dataStore.insert(newDataSourceBuilder.build());
                    dataSourceUpdates.add(true);
                }
            });

            // The remaining stored sources were not in the incoming set and are deleted together
            // by id.
            if (!cachedDataSources.isEmpty()) {
                List<String> existingDataSourceIDs = cachedDataSources
                        .stream()
                        .map(d -> d.getId())
                        .collect(Collectors.toList());

                dataStore.removeAll(DataSourceDbObject.class,
                        DataSourceDbObject.Field.ID.isIn(existingDataSourceIDs));
            }
        }
        return dataSourceUpdates;
    }

    /**
     * Replaces data sources by id. Rows with the same ids are deleted first so that reinserting
     * them cannot collide, and each source is then inserted with the same name and number defaults
     * as in updateDataSource.
     */
    private void addDataSources(Set<DataSourceDbObject> dataSources, DeviceDbObject device) {
        String defaultName = device.getName().orElse(null);
        Integer defaultNumber = 0;
        List<String> existingDataSourceIDs = dataSources.stream()
                .map(d -> d.getId())
                .collect(Collectors.toList());
        // The delete is skipped for an empty set, so no isIn query is issued with an empty list.
        if (!existingDataSourceIDs.isEmpty()) {
            dataStore.removeAll(DataSourceDbObject.class,
                    DataSourceDbObject.Field.ID.isIn(existingDataSourceIDs));
        }

        dataSources.forEach(d -> {
            DataSourceDbObject.Builder dataSourceBuilder = d.copyBuilder();
            if (!d.getName().isPresent()) {
                dataSourceBuilder.name(defaultName);
            }
            if (!d.getNumber().isPresent()) {
                dataSourceBuilder.number(defaultNumber);
            }
            dataStore.insert(dataSourceBuilder.build());
        });
    }

    /**
     * Writes the scalar fields in which the new device differs from the stored one and returns the
     * store's result.
     */
    private boolean updateDevice(DeviceDbObject cachedDeviceInfo, DeviceDbObject newDeviceInfo) {
        Boolean updated = false;
        List<ActionOperation<? extends DeviceDbObject>> updates = new ArrayList<>();
        if (!newDeviceInfo.getSiteDeviceId().equals(cachedDeviceInfo.getSiteDeviceId())) {
            updates.add(DeviceDbObject.Field.SITE_DEVICE_ID.set(newDeviceInfo.getSiteDeviceId().orElse(null)));
        }
        if (!newDeviceInfo.getSystemId().equals(cachedDeviceInfo.getSystemId())) {
            updates.add(DeviceDbObject.Field.SYSTEM_ID.set(newDeviceInfo.getSystemId().orElse(null)));
        }
        if (!newDeviceInfo.getIp().equals(cachedDeviceInfo.getIp())) {
            updates.add(DeviceDbObject.Field.IP.set(newDeviceInfo.getIp()));
        }
        if (!newDeviceInfo.getName().equals(cachedDeviceInfo.getName())) {
            updates.add(DeviceDbObject.Field.NAME.set(newDeviceInfo.getName().orElse(null)));
        }
        if (!newDeviceInfo.getState().equals(cachedDeviceInfo.getState())) {
            updates.add(DeviceDbObject.Field.STATE.set(newDeviceInfo.getState()));
        }
        if (!newDeviceInfo.getUsername().equals(cachedDeviceInfo.getUsername())) {
            updates.add(DeviceDbObject.Field.USERNAME.set(newDeviceInfo.getUsername().orElse(null)));
        }
        if (!newDeviceInfo.getPassword().equals(cachedDeviceInfo.getPassword())) {
            updates.add(DeviceDbObject.Field.PASSWORD.set(newDeviceInfo.getPassword().orElse(null)));
        }
        if (!newDeviceInfo.getAuthenticated().equals(cachedDeviceInfo.getAuthenticated())) {
            updates.add(DeviceDbObject.Field.AUTHENTICATED.set(newDeviceInfo.getAuthenticated()));
        }
        if (!newDeviceInfo.getDdid().equals(cachedDeviceInfo.getDdid())) {
            updates.add(DeviceDbObject.Field.DDID.set(newDeviceInfo.getDdid().orElse(null)));
        }
        // MAC address, version and serial are written only when present in the new object, so an
        // absent value never erases a stored one.
        if (newDeviceInfo.getMacAddress().isPresent() && !newDeviceInfo.getMacAddress().equals(cachedDeviceInfo.getMacAddress())) {
            updates.add(DeviceDbObject.Field.MAC_ADDRESS.set(newDeviceInfo.getMacAddress().orElse(null)));
        }
        if (!newDeviceInfo.isLocal().equals(cachedDeviceInfo.isLocal())) {
            updates.add(DeviceDbObject.Field.LOCAL.set(newDeviceInfo.isLocal()));
        }
        // A version equal to DbConstants.DEFAULT_UNKNOWN_FIELD_VALUE is also skipped, so that
        // value never overwrites a stored version.
        if (newDeviceInfo.getVersion().isPresent() &&
            !newDeviceInfo.getVersion().get().equals(DbConstants.DEFAULT_UNKNOWN_FIELD_VALUE.getValue()) && !newDeviceInfo.getVersion().equals(cachedDeviceInfo.getVersion())) {
            updates.add(DeviceDbObject.Field.VERSION.set(newDeviceInfo.getVersion().orElse(null)));
        }
        if (newDeviceInfo.getSerial().isPresent() && !newDeviceInfo.getSerial().equals(cachedDeviceInfo.getSerial())) {
            updates.add(DeviceDbObject.Field.SERIAL.set(newDeviceInfo.getSerial().orElse(null)));
        }
        if (!newDeviceInfo.getVendor().equals(cachedDeviceInfo.getVendor())) {
            updates.add(DeviceDbObject.Field.VENDOR.set(newDeviceInfo.getVendor()));
        }
        if (!newDeviceInfo.getType().equals(cachedDeviceInfo.getType())) {
            updates.add(DeviceDbObject.Field.TYPE.set(newDeviceInfo.getType()));
        }
        if (!newDeviceInfo.getModel().equals(cachedDeviceInfo.getModel())) {
            updates.add(DeviceDbObject.Field.MODEL.set(newDeviceInfo.getModel().orElse(null)));
        }

        if (!newDeviceInfo.getSiteId().equals(cachedDeviceInfo.getSiteId())) {
            updates.add(DeviceDbObject.Field.SITE_ID.set(newDeviceInfo.getSiteId().orElse(null)));
        }
        if (!newDeviceInfo.isCommissioned().equals(cachedDeviceInfo.isCommissioned())) {
            updates.add(DeviceDbObject.Field.COMMISSIONED.set(newDeviceInfo.isCommissioned()));
        }
        if (!newDeviceInfo.getDriverId().equals(cachedDeviceInfo.getDriverId())) {
            updates.add(DeviceDbObject.Field.DRIVER_ID.set(newDeviceInfo.getDriverId().orElse(null)));
        }
        // These three fields are added without comparison, so the list is never empty and every
        // call issues an update.
        updates.add(DeviceDbObject.Field.SITE_AUTHORIZED.set(newDeviceInfo.isSiteAuthorized()));
        updates.add(DeviceDbObject.Field.SITE_STATE.set(newDeviceInfo.getSiteState()));
        updates.add(DeviceDbObject.Field.ID_INCONSISTENT.set(newDeviceInfo.isIdInconsistent()));
        if (!updates.isEmpty()) {
            updated = dataStore.update(DeviceDbObject.class,
                    DeviceDbObject.Field.ID.isEqualTo(newDeviceInfo.getId()),
                    updates);
        }
        return updated;
    }

    @Override
    public Optional<UserDbObject> getUserByAuthId(String authId) {
        return dataStore.readOne(UserDbObject.class, UserDbObject.Field.AUTHID.isEqualTo(authId));
    }

    /**
     * Updates credentials, authenticated status and state. When the device exists, an Update event
     * is published even if no field differed. Returns the store's update result, or false when the
     * device is not stored.
     */
    @Override
    public boolean updateDeviceCredsAndState(DeviceDbObject newDeviceInfo) {
        Optional<DeviceDbObject> cachedDeviceInfo = getDevice(newDeviceInfo.getId());
        Boolean updated = false;
        if (cachedDeviceInfo.isPresent()) {
            DeviceDbObject deviceObject = cachedDeviceInfo.get();
            List<ActionOperation<? extends DeviceDbObject>> updates = new ArrayList<>();
            if (!newDeviceInfo.getUsername().equals(deviceObject.getUsername())) {
                updates.add(DeviceDbObject.Field.USERNAME.set(newDeviceInfo.getUsername().orElse(null)));
            }
            if (!newDeviceInfo.getPassword().equals(deviceObject.getPassword())) {
                updates.add(DeviceDbObject.Field.PASSWORD.set(newDeviceInfo.getPassword().orElse(null)));
            }
            if (!newDeviceInfo.getAuthenticated().equals(deviceObject.getAuthenticated())) {
                updates.add(DeviceDbObject.Field.AUTHENTICATED.set(newDeviceInfo.getAuthenticated()));
            }
            if (!newDeviceInfo.getState().equals(deviceObject.getState())) {
                updates.add(DeviceDbObject.Field.STATE.set(newDeviceInfo.getState()));
            }

            if (!updates.isEmpty()) {
                updated = dataStore.update(DeviceDbObject.class, DeviceDbObject.Field.ID.isEqualTo(newDeviceInfo.getId()),
                        updates);
            }
            cacheEventListener.publish(authToken -> DeviceToProto.toChangeProto(
                getDevice(newDeviceInfo.getId()).orElseThrow(() -> new DataStoreException("Update device credentials and state operation failed")), Change.Type.Update));

            return updated;
        }
        return false;
    }

    /**
     * The incoming user must carry a user id, since it is read with get(). Only user name and auth
     * id are compared and written, and no change event is published.
     */
    @Override
    public boolean updateUserCredentials(UserDbObject userInfo) {
        Optional<UserDbObject> cachedUserInfo = getUserByID(userInfo.getUserId().get());
        Boolean updated = false;
        if (cachedUserInfo.isPresent()) {
            UserDbObject userObject = cachedUserInfo.get();
            List<ActionOperation<? extends UserDbObject>> updates = new ArrayList<>();
            if (!userInfo.getUserName().equals(userObject.getUserName())) {
                updates.add(UserDbObject.Field.USERNAME.set(userInfo.getUserName()));
            }
            if (!userInfo.getAuthId().equals(userObject.getAuthId())) {
                updates.add(UserDbObject.Field.AUTHID.set(userInfo.getAuthId()));
            }
            if (!updates.isEmpty()) {
                updated = dataStore.update(UserDbObject.class, UserDbObject.Field.USER_ID.isEqualTo(userInfo.getUserId().get()),
                        updates);
            }
            return updated;
        }
        return updated;
    }

    /**
     * Reads every user and scans them linearly, returning the first whose id equals userId. Each
     * stored user's id is read with get(), so every stored user must have one.
     */
    @Override
    public Optional<UserDbObject> getUserByID(Long userId) {
        List<UserDbObject> userDbObjects = dataStore.readAll(UserDbObject.class);
        for (UserDbObject user : userDbObjects) {
            if (user.getUserId().get().equals(userId)) {
                return Optional.of(user);
            }
        }
        return Optional.empty();
    }

    @Override
    public List<UserDbObject> getUsers() {
        return dataStore.readAll(UserDbObject.class);
    }

    /**
     * Returns the id of the object passed in, not of the one the store returns, and publishes an
     * Add event built from that same object.
     */
    @Override
    public String addNewFile(FileDbObject fileDbObject) {
        dataStore.insert(fileDbObject);
        cacheEventListener.publish(authToken -> FileToProto.toChangeProto(fileDbObject, Change.Type.Add));
        return fileDbObject.getId();
    }

    /**
     * Reads and writes inside one read-write transaction that try-with-resources closes. The state
     * is compared with !=. Commit happens only when the state differs, and the event is published
     * only when notify is set and the update reported success.
     */
    @Override
    public void updateDeviceState(String id, DeviceState state, boolean notify) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<DeviceDbObject> dbObject = dataStore.readOne(DeviceDbObject.class, DeviceDbObject.Field.ID.isEqualTo(id));
            dbObject.ifPresent(o -> {
                if (o.getState() != state) {
                    boolean updated = dataStore.update(DeviceDbObject.class, DeviceDbObject.Field.ID.isEqualTo(id),
                                                       DeviceDbObject.Field.STATE.set(state));
                    tx.commit();
                    if (notify && updated) {
                        cacheEventListener.publish(authToken -> DeviceToProto.toChangeProto(
                                                           getDevice(id).orElseThrow(() -> new DataStoreException("Update device state operation failed")),
                                                           Change.Type.Update));
                    }
                }
            });
        }
    }

    /**
     * Compares five fields of the stored file with the update and writes the ones that differ. The
     * Update event carries the file reread after the write. When the store reports no update, it
     * only logs. A missing file id is logged as a warning and nothing is written.
     */
    @Override
    public void updateFile(FileDbObject fileUpdate) {
        List<ActionOperation<? extends FileDbObject>> updates = new ArrayList<>();
        Optional<FileDbObject> cachedFileObject = getFileFromFileStore(fileUpdate.getId());
        if (cachedFileObject.isPresent()) {
            FileDbObject cachedFile = cachedFileObject.get();
            if (!fileUpdate.getCreationTime().equals(cachedFile.getCreationTime())) {
                updates.add(FileDbObject.Field.CREATION_TIME.set(fileUpdate.getCreationTime().orElse(null)));
            }
            if (!fileUpdate.getStatus().equals(cachedFile.getStatus())) {
                updates.add(FileDbObject.Field.STATUS.set(fileUpdate.getStatus().orElse(null)));
            }
            if (!fileUpdate.getTitle().equals(cachedFile.getTitle())) {
                updates.add(FileDbObject.Field.TITLE.set(fileUpdate.getTitle().orElse(null)));
            }
            if (!fileUpdate.getPath().equals(cachedFile.getPath())) {
                updates.add(FileDbObject.Field.PATH.set(fileUpdate.getPath().orElse(null)));
            }
            if (!fileUpdate.getExportStatus().equals(cachedFile.getExportStatus())) {
                updates.add(FileDbObject.Field.EXPORT_STATUS.set(fileUpdate.getExportStatus().orElse(null)));
            }

            if (!updates.isEmpty()) {
                if (dataStore.update(FileDbObject.class, FileDbObject.Field.ID.isEqualTo(fileUpdate.getId()), updates)) {
                    FileDbObject file = getFileFromFileStore(fileUpdate.getId()).orElseThrow(() -> new DataStoreException("Update file operation failed"));
                    cacheEventListener.publish(authToken -> FileToProto.toChangeProto(file, Change.Type.Update));
                } else {
                    LOG.info("No change in given file update");
                }
            }
        } else {
            LOG.warn("No file found with id {}", fileUpdate.getId());
        }

    }

    /**
     * Returns every stored file whose FILE_TYPE column equals the requested type.
     */
    @Override
    public List<FileDbObject> getFiles(FileInfo.Type fileType) {
        return dataStore.readAll(FileDbObject.class, FileDbObject.Field.FILE_TYPE.isEqualTo(fileType));
    }
}
