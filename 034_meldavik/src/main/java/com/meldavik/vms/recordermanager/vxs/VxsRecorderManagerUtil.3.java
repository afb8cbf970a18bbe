package com.meldavik.vms.recordermanager.vxs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.recordermanager.RecorderManagerConfig;
import com.meldavik.vms.recordermanager.RecorderManagerImpl;
import com.meldavik.vms.recordermanager.RecorderManagerUtil;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.query.AdvancedFilterExpressionParser;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceAssignment;
import com.meldavik.vms.serenity.types.DeviceAssignments;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import java.net.InetAddress;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import javax.ws.rs.client.Client;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VxsRecorderManagerUtil {

    private static final Logger LOG = LoggerFactory.getLogger(VxsRecorderManagerUtil.class);

    /**
     * Built once at class load and sent as the "q" filter on every device listing.
     */
    private static final String devicesOfInterestFilter = AdvancedFilterExpressionParser
            .toExpression(Device.FieldEnum.TYPE.isIn(RecorderManagerImpl.DEVICE_TYPES_OF_INTEREST));

    private final DataStore datastore;
    private final RecorderManagerConfig config;
    private final RecorderManagerImpl recorderManager;
    private final Client jaxRsClient;

    private EventManager eventManager;

    private DeviceInfo insertUnknownDeviceIntoDataStore(Host recorderIpAddress, VxsDeviceData vxsDeviceData,
            Device vxsDevice) {
        DeviceInfo newDevice = DeviceInfo.builder()
                .id(vxsDevice.getId())
                .ip(vxsDevice.getIp())
                .hostname(vxsDevice.getHostname().orElse(null))
                .driver(vxsDevice.getDriverType().map(UUID::fromString).orElse(null))
                .driverDeviceId(vxsDevice.getDdid().orElse(null))
                .type(vxsDevice.getType())
                .name(vxsDevice.getName().orElse(null))
                .port(vxsDevice.getPort().orElse(null))
                .username(vxsDevice.getUsername().orElse(null))
                .password(vxsDevice.getPassword().map(CryptoUtil::encryptString).orElse(null))
                .passwordKey(vxsDevice.getPasswordKey().orElse(null))
                .model(vxsDevice.getModel().orElse("unknown"))
                .vendor(vxsDevice.getVendor().orElse("unknown"))
                .version(vxsDevice.getVersion().orElse("unknown"))
                .state(vxsDevice.getState())
                .build();
        // The device is inserted before its data sources, because each data source names it as
        // parent.
        datastore.insert(newDevice);
        for (DataSource vxsDataSource : vxsDeviceData.getDataSourceIdToDataSource().values()) {
            DataSourceInfo dataSource = DataSourceInfo.builder()
                    .parent(newDevice)
                    .id(vxsDataSource.getId())
                    .name(vxsDataSource.getName().orElse(null))
                    .streamType(vxsDataSource.getType())
                    .state(vxsDataSource.getState())
                    .positionalIndex(vxsDataSource.getIndex().orElse(null))
                    .build();
            datastore.insert(dataSource);
        }
        LOG.info("Pulled in device on VXS {} which was not in datastore [{}]", recorderIpAddress, vxsDevice);
        // The added-device event is raised only after the device and all its data sources are
        // stored.
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.ADMIN_DEVICE_ADDED)
                .addProperties(EventPropertyKey.DEVICE_ID, newDevice.getId())
                .addProperties(EventPropertyKey.DEVICE_IP, newDevice.getIp())
                .build());
        return newDevice;
    }

    private void syncFailoverMonitoringVxs(DeviceInfo recorderDevice, VxStorageClient vxStorageClient,
            List<Device> vxsRecorderDevices) {
        for (Device vxsRecorderDevice : vxsRecorderDevices) {
            String recorderDeviceId = vxsRecorderDevice.getId();
            // Recorders listed on the failover VxS are synced when the core knows them and deleted
            // from the VxS when it does not.
            DeviceInfo otherRecorderDevice = datastore.getById(DeviceInfo.class, recorderDeviceId).orElse(null);
            if (otherRecorderDevice != null) {
                // We have this device on the core, sync its data to the VxS
                ensureVxsDeviceMatchesCore(recorderDevice, otherRecorderDevice, vxsRecorderDevice, vxStorageClient);
            } else {
                // Failover mgr VxS has a recorder that isn't known to the core.
                // Let's get rid of it.
                URI deleteUri = vxsRecorderDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get();
                if (deleteResourceWithUri(deleteUri, vxStorageClient)) {
                    LOG.info("Deleted recorder {} from VxS {}", vxsRecorderDevice, recorderDevice.getHost());
                } else {
                    LOG.warn("Could not delete recorder {} from VxS {}", vxsRecorderDevice, recorderDevice.getHost());
                }
            }
        }
    }

    private static Set<URI> toUriSet(List<URI> uris) {
        return new HashSet<>(uris);
    }

    private void ensureVxsDeviceMatchesCore(DeviceInfo recorderDevice, DeviceInfo device, Device vxStorageDevice,
            VxStorageClient vxStorageClient) {
        Device.Patch.Builder patchDeviceBuilder = Device.Patch.builder();
        boolean versionGte51 = Comparables.greaterThanOrEqualTo(vxStorageClient.getVersion(),
                SerenityVersion.V5_1);
        // On VxS 5.1 and later, the core's hostname is pushed when the core has one. Otherwise the
        // IP is pushed and the hostname is cleared, so the VxS addresses the device by IP alone.
        // Example: core hostname absent, IP differs → patch sets ip and hostname=null.
        if (versionGte51 && device.getHostname().isPresent()) {
            if (!vxStorageDevice.getHostname().equals(device.getHostname())) {
                patchDeviceBuilder.hostname(device.getHostname().get());
            }
        } else if (!device.getHostname().isPresent() || !versionGte51) {
            if (!device.getIp().equals(vxStorageDevice.getIp())) {
                patchDeviceBuilder.ip(device.getIp()).hostname(null);
            }
        }
        if (!device.getPort().equals(vxStorageDevice.getPort())) {
            patchDeviceBuilder.port(device.getPort().orElse(null));
        }
        if (!device.getName().equals(vxStorageDevice.getName())) {
            patchDeviceBuilder.name(device.getName().orElse(null));
        }
        // Only a driver the core knows is pushed. A core device with no driver never clears the
        // driver on the VxS.
        if (device.getDriver().isPresent() && !device.getDriver().map(UUID::toString).equals(vxStorageDevice.getDriverType())) {
            patchDeviceBuilder.driverType(device.getDriver().get().toString());
        }
        // The VxS reports endpoints as a list, but the core's are compared as a set, so
        // differences in order or duplicates alone do not trigger a patch. A missing endpoint list
        // counts as empty.
        Set<URI> storageEndpoints = vxStorageDevice.getEndpoints().map(e -> toUriSet(e)).orElse(Collections.emptySet());
        if (!device.getEndpoints().equals(storageEndpoints)) {
            patchDeviceBuilder.endpoints(ImmutableList.copyOf(device.getEndpoints()));
        }
        Optional<String> usernameOpt = device.getUsername();
        Optional<String> passwordKeyOpt = device.getPasswordKey();
        // Credentials are resent whenever the username or the password key differs. The core keeps
        // the password encrypted (see the insert above), so it is decrypted before being sent.
        if (!usernameOpt.equals(vxStorageDevice.getUsername())
                || !passwordKeyOpt.equals(vxStorageDevice.getPasswordKey())) {
            patchDeviceBuilder.username(usernameOpt.orElse(null))
                    .password(device.getPassword().map(CryptoUtil::decryptString).orElse(null));
        }
        Device.Patch patchDevice = patchDeviceBuilder.build();
        // A PATCH goes out only if at least one field was set on the builder. This keeps every
        // sync pass that finds no change free of writes.
        if (!patchDevice.getPatchKeys().isEmpty()) {
            // Something's different, we need to patch change
            URI patchUri = vxStorageDevice.getLinkUri(SerenityRelationEnum.EDIT).get();
            try (SerenityResponse vxsResponse = vxStorageClient.patchResourceWithUri(patchUri, patchDevice)) {
                // The entity is buffered so the response data can still be read for the warning
                // log. The try block then closes the response.
                vxsResponse.bufferEntity();
                if (ResponseUtil.isSuccessful(vxsResponse)) {
                    LOG.info("Successfully updated device {} info on VxStorage {}", device.getId(),
                            recorderDevice.getHost());
                } else if (ResponseUtil.isConflict(vxsResponse)) {
                    LOG.warn(
                            "Failed to update device {} because there is a conflicting device on VxStorage {}",
                            device.getId(), recorderDevice.getHost());
                } else {
                    LOG.warn("Could not update device {} info on VxStorage {} - {}: {}", device.getId(),
                            recorderDevice.getHost(), vxsResponse.getResponseCode(),
                            vxsResponse.getResponseData());
                }
            }
        }
    }

    /**
     * Only changes to name, retention limit or enabled need to reach the VxS. Other modified
     * fields are handled elsewhere or not at all.
     */
    public boolean needToUpdateDataSourceInVxs(DataSourceInfo modified) {
        return modified.hasModifiedFields(DataSourceInfo.Field.NAME, DataSourceInfo.Field.RETENTION_LIMIT,
                DataSourceInfo.Field.ENABLED);
    }

    public void ensureVxsDataSourceMatchesCore(DeviceInfo recorderDevice, DataSourceInfo dataSource) {
        VxStorageClient client = getVxStorageClient(recorderDevice);

        // get the specific vxs data source
        DataSource vxsDataSource = client.getDataSource(dataSource.getId()).orElse(null);
        // A data source the VxS does not have is left alone; it is not created here.
        if (vxsDataSource != null) {
            ensureVxsDataSourceMatchesCore(recorderDevice, dataSource, vxsDataSource, client);
        }
    }

    /**
     * Compares the data source from the core with the data source from the vxstorage.
     * If they don't match up, PATCH is used to make changes on the vxstorage's version
     * @param recorderDevice the vxstorage recorder holding the data source
     * @param dataSource the data source as it's in the core's db
     * @param vxsDataSource the details on the vxstorage's version of the data source
     * @param vxStorageClient the http client to use for vxstorage interaction
     */
    private void ensureVxsDataSourceMatchesCore(DeviceInfo recorderDevice, DataSourceInfo dataSource,
            DataSource vxsDataSource, VxStorageClient vxStorageClient) {
        DataSource.Patch.Builder patchDataSourceBuilder = DataSource.Patch.builder();
        if (!dataSource.getName().equals(vxsDataSource.getName())) {
            patchDataSourceBuilder.name(dataSource.getName().orElse(null));
        }
        // Retention and enabled are compared only when the VxS reports them. A VxS that omits a
        // field is never patched for it.
        if (vxsDataSource.getRetentionLimit().isPresent()
                && !dataSource.getRetentionLimit().equals(vxsDataSource.getRetentionLimit().get())) {
            patchDataSourceBuilder.retentionLimit(dataSource.getRetentionLimit());
        }
        if (vxsDataSource.isEnabled().isPresent() && dataSource.isEnabled() != vxsDataSource.isEnabled().get()) {
            patchDataSourceBuilder.enabled(dataSource.isEnabled());
        }
        DataSource.Patch patch = patchDataSourceBuilder.build();
        if (!patch.getPatchKeys().isEmpty()) {
            URI patchUri = vxsDataSource.getLinkUri(SerenityRelationEnum.EDIT).get();
            if (patchResourceWithUri(patchUri, patch, vxStorageClient)) {
                LOG.info("Successfully updated data source {} to {}/{} on VxStorage {}",
                        dataSource.getId(), dataSource.getName().orElse(null),
                        dataSource.getRetentionLimit(), recorderDevice.getHost());
            } else {
                // No retry happens here. The mismatch remains and is found again on the next sync
                // pass.
                LOG.warn("Could not update data source {} name on VxStorage {}, will retry at next iteration",
                        dataSource.getId(), recorderDevice.getHost());
            }
        }
    }

    private boolean assignmentExistsOnVxS(DeviceInfo recorderDevice, VxStorageClient vxStorageClient,
            DataSourceInfo dataSource) {
        // Any assignment on the built-in storage that matches this data source id counts as
        // existing.
        DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);
        URI assignmentsUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS).get();
        DeviceAssignments vxsAssignments = vxStorageClient.getResourceFromUri(DeviceAssignments.class, assignmentsUri,
                ImmutableMap.of("data_source_id", dataSource.getId()));
        return !vxsAssignments.getAssignments().isEmpty();
    }

    private boolean assignmentExistsOnVxS(DeviceInfo recorderDevice, VxStorageClient vxStorageClient,
            DeviceInfo device) {
        // Same check keyed by device id instead of data source id.
        DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);
        URI assignmentsUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS).get();
        DeviceAssignments vxsAssignments = vxStorageClient.getResourceFromUri(DeviceAssignments.class, assignmentsUri,
                ImmutableMap.of("device_id", device.getId()));
        return !vxsAssignments.getAssignments().isEmpty();
    }

    private Optional<Map<String, VxsDeviceData>> getDeviceIdToVxsDeviceData(DeviceInfo recorderDevice,
            VxStorageClient vxStorageClient, DataStorage vxsDataStorage) {
        Map<String, VxsDeviceData> result = new HashMap<>();
        try {
            String embedParamValue = RecorderManagerUtil.buildEmbedQueryParamValue(
                    SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, Collections.emptyMap(),
                    SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS,
                    ImmutableMap.of("data_storage_id", vxsDataStorage.getId()));
            List<Device> vxsDevicesList = vxStorageClient.getDevices(
                    vxStorageClient.getRelFromSystem(SerenityRelationEnum.MELDAVIK_REL_DEVICES),
                    ImmutableMap.of("embed", embedParamValue, "q", devicesOfInterestFilter, "theHaxxAreInsane", true));
            for (Device vxsDevice : vxsDevicesList) {
                // The recorder's own device entry is skipped, so the result holds only devices
                // recorded by it.
                if (vxsDevice.getId().equals(recorderDevice.getId())) {
                    // skip adding the recorder-device-provided data-source
                    // mapping
                    continue;
                }

                List<DeviceAssignment> vxsAssignmentsList = Collections.emptyList();
                Map<String, DataSource> dataSourceIdToVxsDataSource;
                // Recorders carry no data sources or assignments of their own here. They get an
                // empty map and an empty list.
                if (vxsDevice.getType() == DeviceTypeEnum.RECORDER) {
                    dataSourceIdToVxsDataSource = Collections.emptyMap();
                } else {
                    DataSources vxsDataSources = (DataSources) vxsDevice.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
                    List<DataSource> vxsDataSourcesList = Collections.emptyList();
                    // Data sources are read from the embedded section when present. Otherwise they
                    // are fetched through the device's link. With neither, the device gets an
                    // empty map.
                    if (vxsDataSources == null) {
                        URI dataSourcesUri = vxsDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
                                .orElse(null);
                        if (dataSourcesUri != null) {
                            vxsDataSourcesList = vxStorageClient.getDataSources(dataSourcesUri, Collections.emptyMap());
                        }
                    } else {
                        vxsDataSourcesList = vxStorageClient.getDataSourcesFromEmbedded(vxsDataSources);
                    }
                    dataSourceIdToVxsDataSource = new HashMap<>();
                    for (DataSource vxsDataSource : vxsDataSourcesList) {
                        dataSourceIdToVxsDataSource.put(vxsDataSource.getId(), vxsDataSource);
                    }
                    DeviceAssignments vxsAssignments = (DeviceAssignments) vxsDevice.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS);
                    // Same fallback as for data sources: embedded first, then the link, else an
                    // empty list.
                    if (vxsAssignments == null) {
                        URI assignmentsUri = vxsDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS)
                                .orElse(null);
                        if (assignmentsUri != null) {
                            vxsAssignmentsList = vxStorageClient.getDeviceAssignments(assignmentsUri,
                                    Collections.emptyMap());
                        }
                    } else {
                        vxsAssignmentsList = vxStorageClient.getAssignmentsFromEmbedded(vxsAssignments);
                    }
                }
                // Keyed by device id, so a repeated id in the VxS list keeps only the last entry.
                result.put(vxsDevice.getId(),
                        new VxsDeviceData(vxsDevice, vxsAssignmentsList, dataSourceIdToVxsDataSource));
            }
        } catch (Exception ex) {
            LOG.warn("Exception when retrieving assignments from VxS {}", recorderDevice.getHost(), ex);
            return Optional.empty();
        }
        return Optional.of(result);
    }

    private Pair<DeviceInfo, VxStorageClient> checkOnlineAndAuthenticated(DeviceInfo recorderDevice) {
        // The stored status decides whether the device counts as authenticated before this check.
        boolean currentlyAuthenticated = !recorderDevice.getStatus().contains(DeviceStatusEnum.UNAUTHENTICATED);
        OnlineAndAuthenticatedResult result = checkOnlineAndAuthenticated(recorderDevice,
                config.getConnectTimeoutMs(),
                config.getReadTimeoutMs(), config.isForceHttp(), config.getMaxDeviceContactAttempts(),
                config.getPollRetryTimeoutMs(), currentlyAuthenticated, jaxRsClient);
        VxStorageClient vxStorageClient = result.getVxStorageClient();
        boolean deviceIsOnline = result.getIsOnline();
        boolean deviceIsAuthenticated = result.getIsAuthenticated();
        boolean deviceIsAuthExpired = result.getIsAuthExpired();

        Collection<DeviceStatusEnum> statusToAdd = new HashSet<>();
        Collection<DeviceStatusEnum> statusToRemove = new HashSet<>();

        // Each status flag is either added or removed on every call, so a stale UNAUTHENTICATED or
        // AUTH_EXPIRED never lingers.
        if (deviceIsAuthenticated) {
            statusToRemove.add(DeviceStatusEnum.UNAUTHENTICATED);
        } else {
            statusToAdd.add(DeviceStatusEnum.UNAUTHENTICATED);
        }

        if (deviceIsAuthExpired) {
            statusToAdd.add(DeviceStatusEnum.AUTH_EXPIRED);
        } else {
            statusToRemove.add(DeviceStatusEnum.AUTH_EXPIRED);
        }

        // Set device status
        recorderDevice = recorderManager.setRecorderDeviceStateAndAuthStatus(recorderDevice,
                deviceIsOnline ? DeviceStateEnum.ONLINE : DeviceStateEnum.OFFLINE, statusToAdd, statusToRemove);

        return Pair.of(recorderDevice, vxStorageClient);
    }

    public static OnlineAndAuthenticatedResult checkOnlineAndAuthenticated(DeviceInfo recorderDevice,
            int connectTimeoutMillis, int readTimeoutMillis, boolean isForceHttp,
            int maxDeviceContactAttempts, int retryIntervalMillis,
            boolean currentlyAuthenticated, Client jaxRsClient) {

        // The client is built lazily so each contact attempt can create it inside the retry logic.
        Callable<VxStorageClient> clientProvider = () -> new VxStorageClient(recorderDevice,
                        jaxRsClient, connectTimeoutMillis, readTimeoutMillis,
                        isForceHttp);
        return checkOnlineAndAuthenticated(recorderDevice.getHost(), maxDeviceContactAttempts,
                retryIntervalMillis, clientProvider);
    }

    public static OnlineAndAuthenticatedResult checkOnlineAndAuthenticated(InetAddress addr,
            Optional<String> username, Optional<String> password,
            int connectTimeoutMillis, int readTimeoutMillis, boolean forceHttp,
            int maxDeviceContactAttempts, int deviceContactRetryIntervalMillis,
            boolean currentlyAuthenticated, Client jaxRsClient2) {

        Host ip = new Host(addr);
        Callable<VxStorageClient> clientProvider = () -> new VxStorageClient(ip,
                        9443, username, password, jaxRsClient2,
                        connectTimeoutMillis, readTimeoutMillis, forceHttp);
        return checkOnlineAndAuthenticated(ip, maxDeviceContactAttempts, deviceContactRetryIntervalMillis,
                clientProvider);
    }

}
