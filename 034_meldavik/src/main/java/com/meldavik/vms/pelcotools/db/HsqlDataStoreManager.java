/*
 * Stores and reads devices, sites, users, files, local configs and device alarm inputs, relay
 * outputs and access points through the injected DataStore, and sends site and file add, update
 * and delete events to the injected ChangeEventListener. Multi-step writes run inside a read-write
 * DbTransaction opened with try-with-resources, and each commits only after its target row is
 * found and changed; otherwise the transaction is closed without a commit. Some update methods
 * compare each field of the incoming object with the stored row and send only the changed columns
 * in a single update. Others load the entity, call its merge or setters inside the transaction and
 * then commit. The three collaborators are set through the @Inject setters and must be bound
 * before any method runs.
 */
package com.meldavik.vms.pelcotools.db;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.api.ChangeEventListener;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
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
import com.meldavik.vms.pelcotools.grpc.Change;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.FileInfo;
import com.meldavik.vms.pelcotools.grpc.RelayOutput;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.pelcotools.utils.DeviceOperator;
import com.meldavik.vms.pelcotools.utils.DiscoveryDriverInformation;
import com.meldavik.vms.pelcotools.utils.FileToProto;
import com.meldavik.vms.pelcotools.utils.SiteToProto;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.expressions.ActionOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class HsqlDataStoreManager implements DataStoreManager {

    private static final Logger LOG = LoggerFactory.getLogger(HsqlDataStoreManager.class);

    /**
     * All persistence goes through this store; every read and write method dereferences it.
     */
    private DataStore dataStore;

    /**
     * Receives change events keyed by site id or file id, each built lazily by a supplier.
     */
    private ChangeEventListener cacheEventListener;

    /**
     * Used only by removeDevice, to stop managing a device after its row is deleted.
     */
    private DriverManagerControl deviceManager;

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    public void setDeviceManager(DriverManagerControl deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Inject
    public void bindCacheEventListener(ChangeEventListener cacheEventListener) {
        this.cacheEventListener = cacheEventListener;
    }

    public List<DeviceDbObject> getAllDevices() {
        return this.dataStore.readAll(DeviceDbObject.class);
    }

    /**
     * The device row is inserted first, with its data source, alarm input and relay output
     * collections cleared; each child is then rebuilt to point at that stored device and inserted
     * separately. All these inserts share one transaction, so if any of them throws, the
     * transaction closes uncommitted.
     */
    public void insertNewDevice(DeviceDbObject object) {
        // The data sources are captured before copyBuilder clears them from the copy that gets
        // inserted.
        Set<DataSourceDbObject> dataSourceObjects = object.getDataSources();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceDbObject device = object.copyBuilder()
                    .clearDataSources()
                    .clearAlarmInputs()
                    .clearRelayOutputs()
                    .build();
            this.dataStore.insert(device);
            // addDataSources first deletes any stored data sources that have the same ids, then
            // inserts these with a default name and number filled in.
            addDataSources(dataSourceObjects.stream().map(d -> DataSourceDbObject.builder(d).device(device).build()).collect(Collectors.toSet()), device);
            object.getAlarmInputs().stream().map(a -> AlarmInputDbObject.builder(a).device(device).build()).forEach(dataStore::insert);
            object.getRelayOutputs().stream().map(r -> RelayOutputDbObject.builder(r).device(device).build()).forEach(dataStore::insert);
            object.getAccessPoints().stream().map(r -> AccessPointDbObject.builder(r).device(device).build()).forEach(dataStore::insert);
            tx.commit();
        }
    }

    /**
     * Loads the stored device inside the transaction and merges the new values into it. The commit
     * happens only when the device exists, so an unknown id neither inserts nor changes anything.
     */
    public void updateDeviceInfoCache(DeviceDbObject newDeviceInfo) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<DeviceDbObject> cachedDeviceInfo = getDevice(newDeviceInfo.getId());
            if (cachedDeviceInfo.isPresent()) {
                updateDevice(cachedDeviceInfo.get(), newDeviceInfo);
                tx.commit();
            }
        }
    }

    /**
     * Works as an upsert keyed on the user. When a config already exists for the user, only its
     * CONFIG column is rewritten, matched by the stored config id. Otherwise the whole object is
     * inserted.
     */
    public void updateLocalConfig(LocalConfigDbObject localConfig) {
        Optional<LocalConfigDbObject> localConfigDbObject = getLocalConfig(localConfig.getUser());
        if (localConfigDbObject.isPresent()) {
            List<ActionOperation<? extends LocalConfigDbObject>>
                updates = new ArrayList<>();

            updates.add(LocalConfigDbObject.Field.CONFIG.set(localConfig.getConfig()));

            this.dataStore.update(LocalConfigDbObject.class,
                    LocalConfigDbObject.Field.LOCAL_CONFIG_ID
                            .isEqualTo(localConfigDbObject.get().getConfigId().get()), updates);
        } else  {
            this.dataStore.insert(localConfig);
        }
    }

    public Optional<DeviceDbObject> getDevice(String deviceID) {
        return this.dataStore.readOne(DeviceDbObject.class,
                DeviceDbObject.Field.ID.isEqualTo(deviceID));
    }

    @Override
    public Optional<DeviceDbObject> getDevice(DeviceSearchToken deviceSearchToken) {
        // Search for DeviceDBObject in all the 3 fields, id, ddid and ip
        List<Operation<DeviceDbObject>> deviceSearchOperations = new ArrayList<>();
        // Only the token fields that are present become OR terms, so a token holding just an IP
        // queries only by IP.
        deviceSearchToken.getId().ifPresent(id -> deviceSearchOperations.add(DeviceDbObject.Field.ID.isEqualTo(id)));
        deviceSearchToken.getDdid().ifPresent(ddid -> deviceSearchOperations.add(DeviceDbObject.Field.DDID.isEqualTo(ddid)));
        deviceSearchToken.getIp().ifPresent(ip -> deviceSearchOperations.add(DeviceDbObject.Field.IP.isEqualTo(ip)));
        @SuppressWarnings("unchecked")
        List<DeviceDbObject> filteredDevices = this.dataStore.readAll(DeviceDbObject.class,
                Query.or((Operation<DeviceDbObject>[]) deviceSearchOperations.toArray(new Operation[0])));

        // Return the first device matching the id, the ddid, or (without a ddid) the ip and type
        return filteredDevices.stream()
            .filter(fd -> ((deviceSearchToken.getId().isPresent() && deviceSearchToken.getId().get().equals(fd.getId())) ||
                    (deviceSearchToken.getDdid().isPresent() && deviceSearchToken.getDdid().get().equals(fd.getDdid().orElse(null))) ||
                    (!fd.getDdid().isPresent() && fd.getIp().equals(deviceSearchToken.getIp().orElse(null)) && fd.getType().equals(deviceSearchToken.getType().orElse(Device.Type.UNKNOWN)))))
            .findFirst();
    }

    /**
     * Matches on the user field, so each user has at most the config that readOne returns.
     */
    public Optional<LocalConfigDbObject> getLocalConfig(UserDbObject userDbObject) {
        return this.dataStore.readOne(LocalConfigDbObject.class,
                LocalConfigDbObject.Field.USER.isEqualTo(userDbObject));
    }

    /**
     * Builds the host query with DeviceOperator.createDbQueryForHost, so the matching rules live
     * there.
     */
    public List<DeviceDbObject> getDeviceWithHost(Host host) {
        return this.dataStore.readAll(DeviceDbObject.class,
                DeviceOperator.createDbQueryForHost(host));
    }

    /**
     * Reads every device with this IP and deletes only those that
     * DiscoveryDriverInformation.isFakeDevice flags. Each removal is a separate call, with no
     * enclosing transaction.
     */
    @Override
    public void removeFakeDevicesAtIP(InetAddress ip) {
        List<DeviceDbObject> devices = this.dataStore.readAll(DeviceDbObject.class,
                DeviceDbObject.Field.IP.isEqualTo(ip));
        devices.forEach(d -> {
            if (DiscoveryDriverInformation.isFakeDevice(d)) {
                this.dataStore.remove(d);
            }
        });
    }

    /**
     * A non-local device, or any device when removeLocal is true, is deleted and dropped from the
     * driver manager. A local device kept under removeLocal false is detached from its site
     * instead: its data sources are re-enabled, the site, site-device and system ids are cleared,
     * and it becomes uncommissioned with site state UNKNOWN. These setters change the entity in
     * place; removeSite calls this inside its own transaction before committing.
     */
    public void removeDevice(DeviceDbObject cachedDevice, boolean removeLocal) {
        if (removeLocal || !cachedDevice.isLocal()) {
            this.dataStore.remove(cachedDevice);
            this.deviceManager.removeManagedDevice(cachedDevice.getId());
        } else {
            cachedDevice.getDataSources().forEach(ds -> ds.setEnabled(true));
            cachedDevice
                    .setSiteDeviceId(null)
                    .setSiteId(null)
                    .setSystemId(null)
                    .setCommissioned(false)
                    .setSiteState(DeviceState.UNKNOWN)
                    .clearSiteStatus();
        }
    }

    /**
     * A site counts as a duplicate when another site has the same system id and host. A site
     * without a system id throws IllegalStateException before any query runs. The method returns
     * the generated site id as text, or an empty string when a duplicate exists, in which case
     * nothing is inserted or published.
     */
    public String addSite(SiteDbObject siteDbObject) {
        //Ensure the site is not a duplicate
        Optional<SiteDbObject> siteDbobject = this.dataStore.readOne(SiteDbObject.class,
                Query.and(SiteDbObject.Field.SYSTEM_ID.
                        isEqualTo(siteDbObject.getSystemId().orElseThrow(() -> new IllegalStateException("Site does not have sys id"))),
                        SiteDbObject.Field.HOST.isEqualTo(siteDbObject.getHost())));
        if (!siteDbobject.isPresent()) {
            SiteDbObject newSiteAdded = this.dataStore.insert(siteDbObject);

            //Publish add event
            cacheEventListener.publish(newSiteAdded.getId(),
                    () -> SiteToProto.toChangeProto(newSiteAdded, Change.Type.Add, ""));

            // Uses the site id on the entity that insert returns, so the store is expected to
            // assign it there.
            return String.valueOf(newSiteAdded.getSiteId().get());
        } else {
            return "";
        }
    }

    public List<SiteDbObject> getSites() {
        return this.dataStore.readAll(SiteDbObject.class);
    }

    /**
     * Reads the sites that have the given systemId and the same host as siteDbObject, then removes
     * every one whose site id differs from siteDbObject's. For example, if sites 3 and 7 match and
     * siteDbObject has id 7, only site 3 is removed. Removal goes through removeSite, so each one
     * publishes a Delete event and cleans up its devices.
     */
    public void removeDuplicateSites(String systemId, SiteDbObject siteDbObject) {
        List<SiteDbObject> duplicateSites = this.dataStore.readAll(SiteDbObject.class,
                Query.and(
                        SiteDbObject.Field.SYSTEM_ID.isEqualTo(systemId),
                        SiteDbObject.Field.HOST.isEqualTo(siteDbObject.getHost())));
        duplicateSites.forEach(duplicateSiteDbObject -> {
            // Optional.equals compares the wrapped values. If siteDbObject has no site id, no
            // match is equal to it, so every match is removed.
            if (!duplicateSiteDbObject.getSiteId().equals(siteDbObject.getSiteId())) {
                removeSite(String.valueOf(duplicateSiteDbObject.getSiteId().get()));
            }
        });
    }

    /**
     * Requires a site id and throws IllegalStateException without one. Returns true only when the
     * stored site exists, at least one field differs, and the store reports the update as applied.
     */
    public boolean updateSiteInfoCache(SiteDbObject newVxSiteDBObject) {
        Optional<Long> siteId = newVxSiteDBObject.getSiteId();
        Preconditions.checkState(siteId.isPresent());
        Optional<SiteDbObject> cachedSiteInfo = getSite(String.valueOf(siteId.get()));
        Boolean updated = false;
        if (cachedSiteInfo.isPresent()) {
            SiteDbObject siteObject = cachedSiteInfo.get();
            // Only the fields that differ are collected, so an unchanged site issues no update and
            // publishes nothing.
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
            if (newVxSiteDBObject.getPort() != (siteObject.getPort())) {
                updates.add(SiteDbObject.Field.PORT.set(newVxSiteDBObject.getPort()));
            }
            if (!newVxSiteDBObject.isWarnInvalidCert().equals(siteObject.isWarnInvalidCert())) {
                updates.add(SiteDbObject.Field.WARN_INVALID_CERT.set(newVxSiteDBObject.isWarnInvalidCert()));
            }
            if (!newVxSiteDBObject.getSystemId().equals(siteObject.getSystemId())) {
                updates.add(SiteDbObject.Field.SYSTEM_ID.set(newVxSiteDBObject.getSystemId().get()));
            }
            if (!newVxSiteDBObject.getServerVersion().equals(siteObject.getServerVersion())) {
                // An absent server version on the new object writes null, which clears the stored
                // value.
                updates.add(SiteDbObject.Field.SERVER_VERSION.set(newVxSiteDBObject.getServerVersion().orElse(null)));
            }
            if (!updates.isEmpty()) {
                updated = dataStore.update(SiteDbObject.class, SiteDbObject.Field.SITE_ID.isEqualTo(siteId.get()), updates);
                if (updated) {
                    String siteIdStr = String.valueOf(siteId.get());
                    // The event re-reads the site so that it carries the stored row after the
                    // update, and it is published as an Add change. If the supplier finds the row
                    // gone, it throws DataStoreException.
                    cacheEventListener.publish(siteIdStr, () -> {
                            SiteDbObject site = getSite(siteIdStr)
                                    .orElseThrow(() -> new DataStoreException("Update site info operation failed"));
                            return SiteToProto.toChangeProto(site, Change.Type.Add, "");
                    });
                }
            }
        }
        return updated;
    }

    /**
     * The Delete event is built from the row read before deletion, because the cleanup below
     * removes it. An unknown id publishes nothing. Long.parseLong throws NumberFormatException for
     * a non-numeric id, here and in getSite and getAllSiteDevices.
     */
    public void removeSite(String siteId) {
        Optional<SiteDbObject> site = getSite(siteId);
        if (site.isPresent()) {
            //Publish removal event
            cacheEventListener.publish(siteId, () -> SiteToProto.toChangeProto(site.get(), Change.Type.Delete, ""));
            //Perform database cleanup
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                // Each site device goes through removeDevice with removeLocal false, so non-local
                // devices are deleted while local ones are only detached. The site row is removed
                // afterwards, in the same transaction.
                getAllSiteDevices(siteId).forEach(d -> removeDevice(d, false));
                dataStore.removeAll(SiteDbObject.class, SiteDbObject.Field.SITE_ID.isEqualTo(Long.parseLong(siteId)));
                tx.commit();
            }
        }
    }

    public Optional<SiteDbObject> getSite(String siteID) {
        return dataStore.readOne(SiteDbObject.class, SiteDbObject.Field.SITE_ID.isEqualTo(Long.parseLong(siteID)));
    }

    public List<DeviceDbObject> getAllSiteDevices(String siteId) {
        return this.dataStore.readAll(DeviceDbObject.class,
                DeviceDbObject.Field.SITE_ID.isEqualTo(Long.parseLong(siteId)));
    }

    @Override
    public void insertUserCredentials(UserDbObject object) {
        LOG.info("Inserting Token in to the Database");
        this.dataStore.insert(object);
    }

    @Override
    public Optional<UserDbObject> getUserInfo(String userName) {
        Optional<UserDbObject> profileDbObject = this.dataStore.readOne(UserDbObject.class,
                UserDbObject.Field.USER_NAME.isEqualTo(userName));
        return profileDbObject;
    }

    @Override
    public Optional<DataSourceDbObject> getDataSource(String dataSourceID) {
        return this.dataStore.readOne(DataSourceDbObject.class,
            DataSourceDbObject.Field.ID.isEqualTo(dataSourceID));
    }

    @Override
    public void insertFileToFileStore(FileDbObject fileStoreDBObject) {
        this.dataStore.insert(fileStoreDBObject);
    }

    @Override
    public Optional<FileDbObject> getFileFromFileStore(String fileId) {
        return this.dataStore.readOne(FileDbObject.class,
                FileDbObject.Field.ID.isEqualTo(fileId));
    }

    /**
     * Reads the file first so the Delete event can carry its stored fields. An unknown id removes
     * nothing and publishes nothing.
     */
    @Override
    public void removeFileFromFileStore(String fileID) {
        Optional<FileDbObject> fileStoreDBObject = getFileFromFileStore(fileID);
        if (fileStoreDBObject.isPresent()) {
            this.dataStore.removeAll(FileDbObject.class, FileDbObject.Field.ID.isEqualTo(fileID));
            cacheEventListener.publish(fileID, () -> FileToProto.toChangeProto(fileStoreDBObject.get(), Change.Type.Delete));
        }
    }

    /**
     * Reconciles the stored set with the current one. Each current entry is matched to a stored
     * entry, first by id, then by its pk value. A matched entry is passed to mergeFn, an unmatched
     * one is inserted, and stored entries that nothing matched are removed. Returns true if
     * anything was inserted, a merge left the stored entry dirty, or anything was removed.
     */
    @Override
    public <T extends EntityWithId> boolean merge(
            Set<T> existing, Set<T> current, DbField<T> pk, BiConsumer<T, T> mergeFn) {
        // Entries are matched as follows:
        // - first match on id
        // - then match on a "pk" field
        // - else treat as a new entry
        Set<String> currentIds =
                current.stream().map(EntityWithId::getId).collect(Collectors.toSet());
        // A repeated id in current would make two entries claim the same stored row, so it fails
        // fast with IllegalStateException.
        Preconditions.checkState(current.size() == currentIds.size(),
                "Duplicate ids in current resource set");
        // Collectors.toMap throws IllegalStateException if two stored entries share an id, or, in
        // the next map, a pk value.
        Map<String, T> existingById = existing.stream()
                .collect(Collectors.toMap(EntityWithId::getId, Function.identity()));
        Map<Object, T> existingByPk = existing.stream()
            .collect(Collectors.toMap(e -> OptionalUtil.unwrap(pk.access(e)), Function.identity()));

        boolean ret = false;
        for (T updated : current) {
            Object pkOfUpdated = OptionalUtil.unwrap(pk.access(updated));
            // The getOrDefault argument is evaluated eagerly, so the pk entry is removed even when
            // the id matches. For example, with stored A(id 1, pk x) and B(id 2, pk y) and current
            // C(id 3, pk y), C matches B by pk. B's id then leaves existingById, so B is not
            // deleted.
            T entryToUpdate = existingById.getOrDefault(updated.getId(), existingByPk.remove(pkOfUpdated));
            if (entryToUpdate == null) {
                // New entry
                dataStore.insert(updated);
                ret = true;
            } else {
                // Existing entry
                mergeFn.accept(entryToUpdate, updated);
                // The removal uses the id of the matched stored entry. Anything still left in
                // existingById after the loop is treated as deleted.
                existingById.remove(entryToUpdate.getId());
                // isDirty reports whether mergeFn actually changed the stored entry, so a merge
                // that changes nothing does not make the result true.
                ret |= entryToUpdate.isDirty();
            }
        }

        // Whatever is left was matched by no current entry. For example, an empty current set
        // deletes every stored entry and returns true if there were any.
        if (!existingById.isEmpty()) {
            // Entries to remove
            ret = true;
            existingById.values().forEach(dataStore::remove);
        }
        return ret;
    }

    /**
     * Fills a missing name with the device name (null if the device has none) and a missing number
     * with 0. Stored rows with the same ids are deleted first, so the inserts below replace them
     * instead of duplicating them.
     */
    private void addDataSources(Set<DataSourceDbObject> dataSources, DeviceDbObject device) {
        String defaultName = device.getName().orElse(null);
        Integer defaultNumber = 0;

        List<String> existingDataSourceIDs = dataSources.stream()
                .map(d -> d.getId())
                .collect(Collectors.toList());

        // The delete is skipped for an empty set, so an IN condition with no values is never
        // issued.
        if (!existingDataSourceIDs.isEmpty()) {
            this.dataStore.removeAll(DataSourceDbObject.class, DataSourceDbObject.Field.ID.isIn(existingDataSourceIDs));
        }

        dataSources.forEach(d -> {
            DataSourceDbObject.Builder dataSourceBuilder = DataSourceDbObject.builder(d);
            if (!d.getName().isPresent()) {
                dataSourceBuilder.name(defaultName);
            }
            if (!d.getNumber().isPresent()) {
                dataSourceBuilder.number(defaultNumber);
            }
            this.dataStore.insert(dataSourceBuilder.build());
        });
    }

    /**
     * Copies every field of the new device into the cached entity, unlike
     * updateDeviceCredsAndState, which limits the fields.
     */
    private void updateDevice(DeviceDbObject cachedDeviceInfo, DeviceDbObject newDeviceInfo) {
        cachedDeviceInfo.merge(newDeviceInfo);
    }

    @Override
    public Optional<UserDbObject> getUserByAuthId(String authId) {
        return this.dataStore.readOne(UserDbObject.class,
                UserDbObject.Field.AUTH_ID.isEqualTo(authId));
    }

    /**
     * Merges only the username, password, status and state fields into the stored device, leaving
     * its other fields as stored. The commit happens only when the device exists.
     */
    public void updateDeviceCredsAndState(DeviceDbObject newDeviceInfo) {
        try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
            Optional<DeviceDbObject> cachedDeviceInfo = getDevice(newDeviceInfo.getId());
            if (cachedDeviceInfo.isPresent()) {
                DeviceDbObject deviceObject = cachedDeviceInfo.get();
                deviceObject.merge(newDeviceInfo,
                    EnumSet.of(
                            DeviceDbObject.Field.USERNAME,
                            DeviceDbObject.Field.PASSWORD,
                            DeviceDbObject.Field.STATUS,
                            DeviceDbObject.Field.STATE));
                tx.commit();
            }
        }
    }

    /**
     * User update operation
     *
     * @param userInfo
     * @return boolean
     */
    @Override
    public boolean updateUserCredentials(UserDbObject userInfo) {
        // Calls get() on the user id of userInfo, so a missing id throws NoSuchElementException.
        // Only the user name and auth id are compared, and the result is the update outcome, or
        // false when the user is unknown or nothing changed.
        Optional<UserDbObject> cachedUserInfo = getUserByID(userInfo.getUserId().get());
        Boolean updated = false;
        if (cachedUserInfo.isPresent()) {
            UserDbObject userObject = cachedUserInfo.get();
            List<ActionOperation<? extends UserDbObject>> updates = new ArrayList<>();
            if (!userInfo.getUserName().equals(userObject.getUserName())) {
                updates.add(UserDbObject.Field.USER_NAME.set(userInfo.getUserName()));
            }
            if (!userInfo.getAuthId().equals(userObject.getAuthId())) {
                updates.add(UserDbObject.Field.AUTH_ID.set(userInfo.getAuthId()));
            }
            if (!updates.isEmpty()) {
                updated = dataStore.update(UserDbObject.class, UserDbObject.Field.USER_ID.
                    isEqualTo(userInfo.getUserId().get()), updates);
            }
            return updated;
        }
        return updated;
    }

    @Override
    public Optional<UserDbObject> getUserByID(Long userId) {
        // Loads every user and scans them in order, returning the first whose id equals userId.
        // get() is called on each stored user id, so every stored user is expected to have one.
        List<UserDbObject> userDbObjects = this.dataStore.readAll(UserDbObject.class);
        for (UserDbObject user : userDbObjects) {
            if (user.getUserId().get().equals(userId)) {
                return Optional.of(user);
            }
        }
        return Optional.empty();
    }

    @Override
    public List<UserDbObject> getUsers() {
        return this.dataStore.readAll(UserDbObject.class);
    }

    /**
     * Publishes an Add event after the insert and returns the id already set on the passed object.
     */
    @Override
    public String addNewFile(FileDbObject fileDbObject) {
        this.dataStore.insert(fileDbObject);
        cacheEventListener.publish(fileDbObject.getId(), () -> FileToProto.toChangeProto(fileDbObject, Change.Type.Add));
        return fileDbObject.getId();
    }

    /**
     * The commit sits inside ifPresent, so for an unknown id the transaction closes without
     * committing.
     */
    @Override
    public void updateDeviceState(String id, DeviceState state) {
        try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
            Optional<DeviceDbObject> dbObject = dataStore.readOne(DeviceDbObject.class, DeviceDbObject.Field.ID.isEqualTo(id));
            dbObject.ifPresent(o -> {
                o.setState(state);
                tx.commit();
            });
        }
    }

    /**
     * Compares six optional fields and sends only the changed ones; an absent new value writes
     * null and clears the column. After an applied update, the file is re-read and an Update event
     * is published. An unknown id only logs a warning.
     */
    @Override
    public void updateFile(FileDbObject fileUpdate) {
        Optional<FileDbObject> cachedFileObject = getFileFromFileStore(fileUpdate.getId());
        if (cachedFileObject.isPresent()) {
            FileDbObject cachedFile = cachedFileObject.get();
            List<ActionOperation<? extends FileDbObject>> updates = new ArrayList<>();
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
            if (!fileUpdate.getFailureReason().equals(cachedFile.getFailureReason())) {
                updates.add(FileDbObject.Field.FAILURE_REASON.set(fileUpdate.getFailureReason().orElse(null)));
            }
            if (!updates.isEmpty()) {
                boolean updated = dataStore.update(FileDbObject.class, FileDbObject.Field.ID.isEqualTo(fileUpdate.getId()), updates);
                if (updated) {
                    // Re-reads the file so the event reflects the stored row rather than the
                    // partial update object; if the row has gone, DataStoreException is thrown.
                    FileDbObject file = getFileFromFileStore(fileUpdate.getId())
                            .orElseThrow(() -> new DataStoreException("Update file operation failed"));
                    cacheEventListener.publish(fileUpdate.getId(), () -> FileToProto.toChangeProto(file, Change.Type.Update));
                } else {
                    LOG.info("No change in given file update");
                }
            }
        } else {
            LOG.warn("No file found with id {}", fileUpdate.getId());
        }
    }

    @Override
    public List<FileDbObject> getFiles(FileInfo.Type fileType) {
        return this.dataStore.readAll(FileDbObject.class, FileDbObject.Field.FILE_TYPE.isEqualTo(fileType));
    }

    @Override
    public Optional<RelayOutputDbObject> getRelayOutput(String id) {
        return this.dataStore.getById(RelayOutputDbObject.class, id);
    }

    /**
     * Loads the relay output by id and sets its state. The commit runs only when the output
     * exists.
     */
    @Override
    public void updateRelayOutputState(String id, RelayOutput.State state) {
        try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
            this.dataStore.getById(RelayOutputDbObject.class, id).ifPresent(o -> {
                o.setState(state);
                tx.commit();
            });
        }
    }

    /**
     * Copies only description, name and enabled from the update into the stored relay output, so
     * its state and device link stay as stored.
     */
    @Override
    public void updateRelayOutput(String id, RelayOutputDbObject updatedDbObject) {
        try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
            this.dataStore.getById(RelayOutputDbObject.class, id).ifPresent(o -> {
                o.merge(updatedDbObject, EnumSet.of(RelayOutputDbObject.Field.DESCRIPTION,
                        RelayOutputDbObject.Field.NAME, RelayOutputDbObject.Field.ENABLED));
                tx.commit();
            });
        }
    }

    @Override
    public Optional<AlarmInputDbObject> getAlarmInput(String id) {
        return this.dataStore.getById(AlarmInputDbObject.class, id);
    }

    /**
     * Copies only description, name and type into the stored alarm input, committing only when it
     * exists.
     */
    @Override
    public void updateAlarmInput(String id, AlarmInputDbObject updatedDbObject) {
        try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
            this.dataStore.getById(AlarmInputDbObject.class, id).ifPresent(o -> {
                o.merge(updatedDbObject, EnumSet.of(AlarmInputDbObject.Field.DESCRIPTION,
                        AlarmInputDbObject.Field.NAME, AlarmInputDbObject.Field.TYPE));
                tx.commit();
            });
        }
    }

    @Override
    public Optional<AccessPointDbObject> getAccessPoint(String id) {
        return this.dataStore.getById(AccessPointDbObject.class, id);
    }

    /**
     * Copies only type and name into the stored access point, committing only when the id is
     * found.
     */
    @Override
    public void updateAccessPoint(String id, AccessPointDbObject updatedDbObject) {
        try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
            this.dataStore.getById(AccessPointDbObject.class, id).ifPresent(o -> {
                o.merge(updatedDbObject, EnumSet.of(AccessPointDbObject.Field.TYPE,
                        AccessPointDbObject.Field.NAME));
                tx.commit();
            });
        }
    }

}
