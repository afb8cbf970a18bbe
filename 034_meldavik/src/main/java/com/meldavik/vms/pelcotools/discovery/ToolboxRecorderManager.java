/*
 * Discovers VXS and NSM storage recorders over HTTP, turns each recorder found into a
 * DeviceDbObject and registers it with a cluster periodic task manager that runs a check on it
 * every 30 seconds. start builds the shared JAX-RS client, the NSM client, the thread pool and the
 * task manager, so it must run before any discovery or management call, and stop closes the task
 * manager and the client. Each check picks a path from the model name: the VXS path tests whether
 * the recorder is reachable and whether its credentials work, and the NSM path asks whether the
 * recorder is the pool manager or a member. Changes in state, status or configuration are reported
 * to the RecorderChangeHandler, and the changed RecorderData is written back through updateItem. A
 * config sync every five minutes also checks that the ID the recorder reports still matches the
 * key it is managed under.
 */
package com.meldavik.vms.pelcotools.discovery;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.pelcotools.utils.DeviceSerenityMapper;
import com.meldavik.vms.pelcotools.utils.DeviceStateMapper;
import com.meldavik.vms.pelcotools.utils.DeviceUtil;
import com.meldavik.vms.recordermanager.RecorderManagerConfig;
import com.meldavik.vms.recordermanager.RecorderManagerUtil;
import com.meldavik.vms.recordermanager.nsm.NsmClient;
import com.meldavik.vms.recordermanager.nsm.NsmPoolManagerState;
import com.meldavik.vms.recordermanager.nsm.NsmRecorderManagerUtil;
import com.meldavik.vms.recordermanager.vxs.OnlineAndAuthenticatedResult;
import com.meldavik.vms.recordermanager.vxs.VxStorageClient;
import com.meldavik.vms.recordermanager.vxs.VxsRecorderManagerUtil;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Hostname;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;

import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activation is gated by the Condition annotation, which calls ConfigUtil.configExists with the
 * gRPC config name.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class ToolboxRecorderManager {

    private static final Logger LOG = LoggerFactory.getLogger(ToolboxRecorderManager.class);

    /**
     * Period handed to the periodic task manager, so each managed recorder is checked roughly
     * every 30 seconds.
     */
    private static final int BACKGROUND_TASK_INTERVAL_SECONDS = 30;
    /**
     * Used as both the connect and the read timeout, in seconds, when fetching a recorder's device
     * description (DDF) during a VXS config sync.
     */
    private static final int DISCOVERY_TIMEOUT_SECONDS = 5;

    /**
     * Connect and read timeouts for the periodic checks, credential checks, password resets and
     * config refreshes. The discover methods take their own timeouts as arguments instead.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int READ_TIMEOUT_MILLIS = 10000;
    /**
     * Core size of the scheduled pool on which the task manager runs recorder checks, so up to 20
     * checks can run at once.
     */
    private static final int THREAD_POOL_SIZE = 20;
    /**
     * Passed unchanged to every VXS client and utility call made here.
     */
    private static final boolean FORCE_HTTP = false;
    /**
     * Retry count and delay that checkOnlineAndAuthenticated uses before it treats a VXS as
     * unreachable.
     */
    private static final int MAX_DEVICE_CONTACT_ATTEMPTS = 3;
    private static final int DEVICE_CONTACT_RETRY_INTERVAL_MILLIS = 1000;
    /**
     * Five minutes is 300000 ms, which fits in an int. With the 30-second poll, a config sync
     * falls due about every tenth check of a recorder.
     */
    private static final int CONFIG_SYNC_INTERVAL_MILLIS = (int) TimeUnit.MINUTES.toMillis(5);
    /**
     * Device type URN that isNsmMember looks for among a DDF's embedded devices.
     */
    private static final String NSD_DEVICE_TYPE = "urn:schemas-meldavik-com:device:NSD:1";

    private final Cluster cluster;
    private final RecorderChangeHandler changeHandler;
    /**
     * Created in start and shared by all VXS and NSM calls, and closed in stop. It is null until
     * start has run.
     */
    private Client jaxRsClient;

    /**
     * Holds one RecorderData per managed recorder, keyed by device ID, and drives the periodic
     * checks. It also serves as the record of which recorders are managed.
     */
    private PeriodicTaskManager<String, RecorderData> taskManager;
    private ScheduledExecutorService executorService;
    private NsmClient nsmClient;

    /**
     * Only the cluster and the change handler are injected here. All network and scheduling
     * resources are built in start.
     */
    @Inject
    public ToolboxRecorderManager(final Cluster cluster, final RecorderChangeHandler changeHandler) {
        this.changeHandler = changeHandler;
        this.cluster = cluster;
    }

    /**
     * Tries the SSDP-announced device first as a VXS and then as an NSM. Every recorder found is
     * mapped to a DeviceDbObject and immediately placed under periodic management. Any exception
     * is logged and swallowed, so the caller gets the objects added before the failure, or an
     * empty list. Those earlier recorders have already been started.
     */
    public List<DeviceDbObject> discoverRecorder(final SSDPDiscoveredDeviceInfo ssdpDiscoveredDevice,
            final DdfRootDevice ddfRootDevice,
            final Optional<String> username,
            final Optional<String> password,
            final int connectTimeoutMillis,
            final int readTimeoutMillis) {

        final List<DeviceDbObject> deviceDbObjects = new ArrayList<>();

        try {
            Optional<DataStorageInfo> dataStorageOpt = Optional.empty();
            // Try VXS discovery first
            dataStorageOpt
                    = VxsRecorderManagerUtil.discoverRecorder(ssdpDiscoveredDevice.getHost(), ssdpDiscoveredDevice.getLocation(),
                            ddfRootDevice, username, password, Optional.empty(), Optional.empty(),
                            connectTimeoutMillis, readTimeoutMillis, FORCE_HTTP, jaxRsClient);

            // If VXS discovery didn't work, check for NSM
            if (!dataStorageOpt.isPresent()) {
                // The NSM attempt reuses only the host and port of the SSDP location URI. The VXS
                // attempt above gets the full location together with the parsed DDF and the
                // credentials.
                dataStorageOpt = NsmRecorderManagerUtil.discoverRecorder(new Host(ssdpDiscoveredDevice.getLocation().getHost()),
                        Optional.of(ssdpDiscoveredDevice.getLocation().getPort()), Optional.empty(),
                        connectTimeoutMillis, readTimeoutMillis, nsmClient, jaxRsClient);
            }

            // A VXS result describes the one recorder that was contacted. An NSM result can list
            // several pool devices, and each of them is mapped and started in turn.
            if (dataStorageOpt.isPresent()) {
                for (final DeviceInfo recorder : dataStorageOpt.get().getDevices()) {
                    // mapRecorderDevice can throw UnknownHostException. That exits the loop
                    // through the catch below, leaving the remaining devices unmapped.
                    final DeviceDbObject deviceDbObject = mapRecorderDevice(recorder);
                    deviceDbObjects.add(deviceDbObject);
                    // Start managing any recorder(s) that was discovered
                    startManagedDevice(deviceDbObject);
                }
            }
        } catch (final Exception ex) {
            LOG.info("Caught exception while trying to discover recorder, ignoring", ex);
        }

        return deviceDbObjects;
    }

    /**
     * Probes a bare address for an NSM with no DDF port, so NsmRecorderManagerUtil decides how to
     * reach it. Results and failures are handled the same way as in discoverRecorder.
     */
    public List<DeviceDbObject> discoverNsmByIp(final Host nsmHost,
            final int connectTimeoutMillis,
            final int readTimeoutMillis) {

        LOG.info("Checking if device at IP {} is an NSM, connect timeout {}, read timeout {}", nsmHost, connectTimeoutMillis, readTimeoutMillis);
        final List<DeviceDbObject> deviceDbObjects = new ArrayList<>();

        try {
            final Optional<DataStorageInfo> dataStorageOpt = NsmRecorderManagerUtil.discoverRecorder(nsmHost,
                    Optional.empty(), // DDF port
                    Optional.empty(),
                    connectTimeoutMillis, readTimeoutMillis, nsmClient, jaxRsClient);

            if (dataStorageOpt.isPresent()) {
                for (final DeviceInfo recorder : dataStorageOpt.get().getDevices()) {
                    final DeviceDbObject deviceDbObject = mapRecorderDevice(recorder);
                    deviceDbObjects.add(deviceDbObject);
                    // Start managing any recorder(s) that was discovered
                    startManagedDevice(deviceDbObject);
                }
            }
        } catch (final Exception ex) {
            LOG.info("Caught exception while trying to discover recorder, ignoring", ex);
        }

        return deviceDbObjects;
    }

    /**
     * Returns true only when the first device nested under the root has an embedded device whose
     * type equals the NSD URN. Only that first child is examined. An absent or empty list at
     * either level gives false.
     */
    public boolean isNsmMember(final DdfDevice baseDevice) {
        if ((baseDevice.getDeviceList() != null) && !baseDevice.getDeviceList().isEmpty()) {
            // Base device is meldavikUMDRoot device that contains single Meldavik device
            final DdfDevice meldavikDevice = baseDevice.getDeviceList().get(0);
            // Embedded devices
            final List<DdfDevice> ddfDeviceList = meldavikDevice.getDeviceList();
            if ((ddfDeviceList != null) && !ddfDeviceList.isEmpty()) {
                for (final DdfDevice ddfDevice : ddfDeviceList) {
                    if (ddfDevice.getDeviceType().equals(NSD_DEVICE_TYPE)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Activate
    public void start() {
        // The same client is given SSL and XML support because VXS and NSM responses are read
        // through it. It has to exist before nsmClient, which wraps it.
        jaxRsClient = new HttpClientBuilder()
                .withSslSupport()
                .withXmlSupport(new JacksonXmlModule())
                .build();
        nsmClient = new NsmClient(jaxRsClient, RecorderManagerConfig.builder().build());
        // Adapts the task manager's callback interface. Each scheduled run for a key calls
        // performPeriodicRecorderTask with that key's current RecorderData, and a failure to
        // schedule is only logged.
        final PeriodicTaskManager.Processor<String, RecorderData> processor = new PeriodicTaskManager.Processor<String, RecorderData>() {
            @Override
            public void doWorkOnItem(String id, RecorderData item) {
                ToolboxRecorderManager.this.performPeriodicRecorderTask(id, item);
            }

            @Override
            public void failedToScheduleWorkOnItem(String id) {
                LOG.error("Could not schedule periodic check on recorder {}", id);
            }
        };
        // Threads are named after this class with a running number, for example
        // ToolboxRecorderManager-0.
        final ThreadFactory threadPoolFactory = new ThreadFactoryBuilder()
                .setNameFormat(getClass().getSimpleName() + "-%d").build();
        executorService = new ScheduledThreadPoolExecutor(THREAD_POOL_SIZE, threadPoolFactory);
        // The task manager is built from the cluster and named after this class. It runs the
        // processor on the pool at the 30-second period, and the class token lets it handle
        // RecorderData items.
        taskManager = cluster.buildPeriodicTaskManager(getClass().getSimpleName(), processor,
                Period.seconds(BACKGROUND_TASK_INTERVAL_SECONDS), executorService, RecorderData.class);
        taskManager.start();
    }

    @Deactivate
    public void stop() {
        // Each close runs through the Suppressor, so a failure closing the task manager still lets
        // the client close. The task manager close is skipped if start never assigned it.
        Suppressor.start()
                .conditionallyDoSuppressed(taskManager != null, () -> taskManager.close())
                .doSuppressed(() -> jaxRsClient.close())
                .finish();
    }

    /**
     * Chooses the path from the model string recorded when management started. Any model
     * containing "NSM" takes the NSM path, and everything else is treated as a VXS.
     */
    protected void performPeriodicRecorderTask(final String id, final RecorderData recorderData) {
        if (recorderData.getModel().contains("NSM")) {
            performPeriodicNsmTask(id, recorderData);
        } else {
            performPeriodicVxsTask(id, recorderData);
        }
    }

    /**
     * Checks a VXS for reachability and valid credentials, updates its state and status, and runs
     * a config sync when one is due. It then reports and replicates whatever changed.
     */
    private void performPeriodicVxsTask(final String recorderDeviceId, final RecorderData recorderData) {

        final Host recorderDeviceIp = recorderData.getHost();

        LOG.info("Performing periodic tasks on VXS {}", recorderDeviceIp);

        final long now = System.currentTimeMillis();
        // A recorder is due for a sync when its stored next-sync time is at or before now. For
        // example, a recorder synced at 1,000,000 ms has next sync 1,300,000 ms, so checks at
        // 1,030,000 through 1,270,000 skip the sync.
        final boolean doConfigSync = (recorderData.getNextConfigSyncTime() <= now);

        // A recorder flagged ID_INCONSISTENT is not checked at all between syncs. It is looked at
        // only once its config sync is due, so it can be re-tested every five minutes.
        if (recorderData.getStatus().contains(DeviceStatusEnum.ID_INCONSISTENT) && !doConfigSync) {
            // This VXS has a device ID that doesn't match the recorder's database ID
            LOG.info("Recorder {} has suspended state checks, skipping periodic tasks", recorderDeviceIp);
            return;
        }

        boolean recorderDataModified = false;
        boolean notifyChangeHandler = false;

        // The recorder's current authentication flag is passed into the check, along with the
        // decrypted stored password and the retry settings.
        final boolean currentlyAuthenticated = !recorderData.getStatus().contains(DeviceStatusEnum.UNAUTHENTICATED);

        // Query the recorder state
        final Optional<String> password
                = recorderData.getEncryptedPassword().map(CryptoService.INSTANCE::getDecryptedPassword);
        final OnlineAndAuthenticatedResult result = VxsRecorderManagerUtil.checkOnlineAndAuthenticated(recorderData.getHost().toAddress(),
                recorderData.getUsername(), password, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS,
                FORCE_HTTP, MAX_DEVICE_CONTACT_ATTEMPTS, DEVICE_CONTACT_RETRY_INTERVAL_MILLIS,
                currentlyAuthenticated, jaxRsClient);
        // The client is non-null only when the check produced a usable connection. The config sync
        // below depends on it.
        final VxStorageClient vxStorageClient = result.getVxStorageClient();
        final boolean deviceIsOnline = result.getIsOnline();
        final boolean deviceIsAuthenticated = result.getIsAuthenticated();
        final boolean deviceIsAuthExpired = result.getIsAuthExpired();

        // The rebuilt status can hold only UNAUTHENTICATED and AUTH_EXPIRED. For example, an
        // online recorder with good, unexpired credentials yields ONLINE with an empty set.
        final DeviceState updatedState = (deviceIsOnline ? DeviceState.ONLINE : DeviceState.OFFLINE);
        final Set<DeviceStatusEnum> updatedStatus = new HashSet<>();

        if (!deviceIsAuthenticated) {
            updatedStatus.add(DeviceStatusEnum.UNAUTHENTICATED);
        }

        if (deviceIsAuthExpired) {
            updatedStatus.add(DeviceStatusEnum.AUTH_EXPIRED);
        }

        // A mismatch in either the state or the status set replaces both. Any other stored flag,
        // ID_INCONSISTENT included, is therefore dropped here, and the config sync that follows
        // re-adds ID_INCONSISTENT if the IDs still differ.
        if ((updatedState != recorderData.getState()) || !updatedStatus.equals(recorderData.getStatus())) {
            recorderData.setState(updatedState);
            recorderData.setStatus(updatedStatus);
            // State/status changed, notify the change handler
            notifyChangeHandler = true;
            recorderDataModified = true;
        }

        // The VXS API doesn't support fetching the full configuration without authentication, so if we can't
        // connect to the VXS, then we can't fetch its full configuration
        if (doConfigSync && (vxStorageClient != null)) {
            // Fetch the recorder's latest configuration and update the device state as appropriate in order to
            // detect address, authentication, or device configuration changes made outside of the Toolbox
            if (refreshVxsConfiguration(recorderDeviceId, recorderDeviceIp, recorderData)) {
                // Only a change to the ID flag or the DDF URI notifies the handler. A sync that
                // changes nothing still counts as a modification because the next-sync time moved.
                notifyChangeHandler = true;
            }
            // Update the next time to fetch the recorder configuration
            recorderData.setNextConfigSyncTime(now + CONFIG_SYNC_INTERVAL_MILLIS);
            // Config sync always modifies RecorderData
            recorderDataModified = true;
        }

        // The handler is told only about real state, status or configuration changes. A sync that
        // only advanced the timer is replicated but not reported.
        if (notifyChangeHandler) {
            // The handler is passed the recorder's state and status as they stand after the config
            // sync, which may have changed them, for example to mark an ID mismatch.
            changeHandler.onRecorderUpdate(recorderDeviceId, recorderData.getDdfUri(), recorderData.getState(),
                    recorderData.getStatus());
        }

        // updateItem is how the mutated RecorderData reaches the shared task manager. Without it,
        // the new state and next-sync time would not carry to the next run.
        if (recorderDataModified) {
            // Replicate the updated recorder data to other Toolbox consoles
            taskManager.updateItem(recorderDeviceId, recorderData);
        }

        LOG.info("Performed periodic tasks on VxS recorder {}", recorderDeviceIp);
    }

    /**
     * Building a VxStorageClient with the credentials is used as the test. Any exception, whether
     * a bad password or an unreachable host, returns false after a warning.
     */
    public boolean validateCredentials(final Host host, final int port, final String username, final String password) {
        try {
            new VxStorageClient(host, port, Optional.ofNullable(username), Optional.ofNullable(password), jaxRsClient,
                    CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS, FORCE_HTTP);
            // Getting here means authentication credentials are valid
            return true;
        } catch (final Exception ex) {
            LOG.warn("Failed to validate credentials for VxS {}", host, ex);
            return false;
        }
    }

    /**
     * Delegates to VxsRecorderManagerUtil with this class's timeouts, its HTTP setting and the
     * shared client, and returns that call's result.
     */
    public boolean resetDevicePassword(final Host host, final int port, final String newPassword,
            final String username, final String password) {
        return VxsRecorderManagerUtil.resetExpiredPassword(host, port, newPassword, username, password,
                CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS, FORCE_HTTP, jaxRsClient);
    }

    /**
     * Builds the polling record from a device object and adds it under the object's ID. The model
     * must be present, because getModel().get() throws if it is empty. Absent username, password
     * or DDF URI are stored as null.
     */
    public void startManagedDevice(final DeviceDbObject deviceDbObject) {
        final RecorderData recorderData = new RecorderData();
        recorderData.setHost(DeviceUtil.getHost(deviceDbObject));
        recorderData.setDdfUri(deviceDbObject.getDdfUri().map(URI::create).orElse(null));
        recorderData.setModel(deviceDbObject.getModel().get());
        recorderData.setUsername(deviceDbObject.getUsername().orElse(null));
        // The password is stored in the form the device object holds it, and the periodic tasks
        // decrypt it with CryptoService when they use it.
        recorderData.setEncryptedPassword(deviceDbObject.getPassword().orElse(null));
        recorderData.setState(deviceDbObject.getState());
        // gRPC statuses are converted one by one through mapStatus. Any status it does not list
        // becomes __INVALID.
        recorderData.setStatus(deviceDbObject.getStatus().stream().map(this::mapStatus).collect(Collectors.toSet()));
        taskManager.addItem(deviceDbObject.getId(), recorderData);
    }

    /**
     * Maps the six listed gRPC statuses to the enum value of the same name. Any other input,
     * including values added later, maps to __INVALID.
     */
    private DeviceStatusEnum mapStatus(final Device.Status status) {
        switch (status) {
            case ID_INCONSISTENT:
                return DeviceStatusEnum.ID_INCONSISTENT;
            case NSM_MANAGER:
                return DeviceStatusEnum.NSM_MANAGER;
            case NSM_MEMBER:
                return DeviceStatusEnum.NSM_MEMBER;
            case INITIALIZING:
                return DeviceStatusEnum.INITIALIZING;
            case UNAUTHENTICATED:
                return DeviceStatusEnum.UNAUTHENTICATED;
            case AUTH_EXPIRED:
                return DeviceStatusEnum.AUTH_EXPIRED;
            default:
                return DeviceStatusEnum.__INVALID;
        }
    }

    /**
     * Removes the recorder's item so no further periodic checks are scheduled for it.
     */
    public void stopManagedDevice(final String id) {
        taskManager.removeItem(id);
    }

    /**
     * Converts a discovered recorder into a new device object marked ONLINE, local, of recorder
     * type, and added at the current local time. The host string is resolved with
     * InetAddress.getByName, so a name that cannot be resolved throws UnknownHostException to the
     * caller.
     */
    private DeviceDbObject mapRecorderDevice(final DeviceInfo recorder) throws UnknownHostException {
        final InetAddress ipAddress = InetAddress.getByName(recorder.getHost().toString());
        final Hostname hostname = recorder.getHostname().orElse(null);
        final Device.Type deviceType = DeviceSerenityMapper.getGRPCDeviceType(DeviceTypeEnum.RECORDER);
        final Timestamp dateAdded = DeviceStateMapper.getCurrentLocalDateTimeStamp();
        final DeviceDbObject.Builder newDeviceBuilder
                = DeviceDbObject.builder()
                        .id(recorder.getId())
                        .ip(ipAddress)
                        .hostname(hostname)
                        .port(recorder.getPort().orElse(null))
                        .ddfUri(recorder.getDdfUri().orElse(null))
                        .name(recorder.getName().orElse(null))
                        .type(deviceType)
                        .state(DeviceState.ONLINE)
                        .model(recorder.getModel())
                        .version(recorder.getVersion())
                        .vendor(recorder.getVendor())
                        .serial(recorder.getSerial().orElse(null))
                        .dateAdded(dateAdded)
                        .username(recorder.getUsername().orElse(null))
                        .password(recorder.getPassword()
                                .map(CryptoUtil::decryptString)
                                .map(CryptoService.INSTANCE::getEncryptedPassword).orElse(null))
                        .local(true)
                        .addStatus(DeviceSerenityMapper.getGRPCDeviceStatuses(recorder.getStatus()));

        return newDeviceBuilder.build();
    }

    /**
     * Re-reads a VXS's DDF and configuration and applies any ID or DDF URI change to the
     * RecorderData. It returns true only if one of those changed. Any failure along the way leaves
     * the stored data untouched and returns false.
     */
    private boolean refreshVxsConfiguration(final String recorderDeviceId, final Host recorderDeviceIp,
            final RecorderData recorderData) {
        boolean recorderDataModified = false;

        final URI ddfLocation = recorderData.getDdfUri().orElse(null);
        if (ddfLocation == null) {
            LOG.info("VXS at IP {} has no DDF URI, not refreshing configuration", recorderDeviceIp);
            return recorderDataModified;
        }

        final DdfRootDevice ddfRootDevice;
        try {
            // The DDF is fetched from the stored URI with the 5-second discovery timeouts. It is
            // needed because VXS discovery takes the parsed root device as input.
            ddfRootDevice = RecorderManagerUtil.getDeviceDescription(ddfLocation, DISCOVERY_TIMEOUT_SECONDS,
                    DISCOVERY_TIMEOUT_SECONDS, TimeUnit.SECONDS, jaxRsClient);
        } catch (final Exception ex) {
            // Keep stale configuration when unable to retrieve the recorder DDF
            LOG.warn("Could not retrieve DDF for recorder {}, not updating configuration", recorderDeviceIp);
            return recorderDataModified;
        }

        // Always use RecorderData username
        final Optional<String> username = recorderData.getUsername();
        // Always use RecorderData password
        final Optional<String> password = recorderData.getEncryptedPassword().map(CryptoService.INSTANCE::getDecryptedPassword);

        // Placeholder hostname for VXS discovery
        final Optional<String> hostname = Optional.of("bogusandignored");

        // The stored credentials are used here rather than anything from the DDF, so a VXS whose
        // password was changed elsewhere fails this step and keeps its stale configuration.
        final DataStorageInfo dataStorageFromNetwork = VxsRecorderManagerUtil.discoverRecorder(recorderDeviceIp, ddfLocation,
                ddfRootDevice, username, password, hostname, Optional.empty(), CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS,
                FORCE_HTTP, jaxRsClient).orElse(null);
        if (dataStorageFromNetwork == null) {
            // Keep stale configuration when unable to retrieve the recorder configuration
            LOG.warn("Could not retrieve configuration for recorder {}, not updating configuration", recorderDeviceIp);
            return recorderDataModified;
        }

        // The DataStorageInfo object only contains current recorder configuration
        final DeviceInfo recorderDeviceFromNetwork = dataStorageFromNetwork.getDevices().iterator().next();

        // The ID check and the DDF check are separate statements, so both run even when the first
        // one reports a change.
        if (updateIdInconsistentIfNecessary(recorderDeviceId, recorderData, recorderDeviceFromNetwork)) {
            recorderDataModified = true;
        }

        if (updateDdfUriIfNecessary(recorderData, recorderDeviceFromNetwork)) {
            recorderDataModified = true;
        }

        return recorderDataModified;
    }

    /**
     * Compares the ID reported by the device with the key it is managed under. A match on a
     * flagged recorder clears ID_INCONSISTENT and sets ONLINE. A mismatch on an unflagged recorder
     * adds the flag and sets OFFLINE. The other two cases change nothing and return false.
     */
    private boolean updateIdInconsistentIfNecessary(final String recorderDeviceId, final RecorderData recorderData,
            final DeviceInfo recorderDeviceFromNetwork) {

        boolean recorderDataModified = false;

        if (recorderDeviceFromNetwork.getId().equals(recorderDeviceId)
                && recorderData.getStatus().contains(DeviceStatusEnum.ID_INCONSISTENT)) {
            // The previously-inconsistent recorder now has a matching device ID, so mark recorder online and resume state checks
            recorderData.setState(DeviceState.ONLINE);
            // Removes the flag from the stored set in place.
            recorderData.getStatus().remove(DeviceStatusEnum.ID_INCONSISTENT);
            recorderDataModified = true;
            LOG.warn("Device at IP {} has matching ID {}. Marked recorder online and resuming state checks",
                    recorderDeviceFromNetwork.getHost(), recorderDeviceFromNetwork.getId());
        } else if (!recorderDeviceFromNetwork.getId().equals(recorderDeviceId)
                && !recorderData.getStatus().contains(DeviceStatusEnum.ID_INCONSISTENT)) {
            // The recorder now has a device ID that doesn't match the recorder database device ID,
            // so mark recorder offline and suspend state checks
            recorderData.setState(DeviceState.OFFLINE);
            // Copies the current status into a new set before adding the flag, so this also works
            // when the stored set is the immutable singleton the NSM paths assign.
            final Set<DeviceStatusEnum> inconsistentStatus = new HashSet<>(recorderData.getStatus());
            inconsistentStatus.add(DeviceStatusEnum.ID_INCONSISTENT);
            recorderData.setStatus(inconsistentStatus);
            recorderDataModified = true;
            LOG.warn("Device at IP {} has ID {} which doesn't match expected recorder device ID {}. "
                    + "Marked recorder offline and suspended state checks",
                    recorderDeviceFromNetwork.getHost(), recorderDeviceFromNetwork.getId(), recorderDeviceId);
        }

        return recorderDataModified;
    }

    /**
     * Replaces the stored DDF URI only when the device reports one and it differs from the stored
     * one, a missing stored URI counting as different. A device that reports no URI keeps the
     * stored value.
     */
    private boolean updateDdfUriIfNecessary(final RecorderData recorderData,
            final DeviceInfo recorderDeviceFromNetwork) {

        final Optional<URI> ddfUriFromNetwork = recorderDeviceFromNetwork.getDdfUri().map(URI::create);
        if (ddfUriFromNetwork.isPresent()
                && !ddfUriFromNetwork.get().equals(recorderData.getDdfUri().orElse(null))) {
            // Recorder changed its DDF URI, so update RecorderData
            LOG.info("Recorder at IP {} has new DDF URI {}", recorderData.getHost(), ddfUriFromNetwork.get());
            recorderData.setDdfUri(ddfUriFromNetwork.get());
            return true;
        } else {
            // No RecorderData changes to replicate so return false to skip replication
            return false;
        }
    }

    /**
     * A recorder counts as managed whenever the task manager has an item for its ID.
     */
    public boolean isManagedDevice(final String id) {
        return taskManager.getItem(id) != null;
    }

    /**
     * Replaces a managed recorder's data with a fresh copy built from the given device object.
     * Removing the item first stops new runs, and the wait lets any run already working on the old
     * data finish before the new data is added.
     */
    public void updateRecorder(final DeviceDbObject deviceDbObject) {
        final String recorderDeviceId = deviceDbObject.getId();
        // Stop background tasks for the recorder
        taskManager.removeItem(recorderDeviceId);
        // Wait for any in-progress background recorder task to complete
        while (true) {
            try {
                // An interrupt does not end the wait. It is logged and the wait starts again, so
                // this loop returns only once the key's tasks are done. The thread's interrupt
                // status is not restored.
                taskManager.waitForTasksCompletionOnKey(recorderDeviceId);
                break;
            } catch (final InterruptedException ex) {
                LOG.warn("Caught exception:", ex);
            }
        }
        // Replace RecorderData with updated DeviceDbObject and resume background recorder tasks
        startManagedDevice(deviceDbObject);
    }

    // Gather remote state and then perform tasks (state changes, refresh config) on local recorder data
    private void performPeriodicNsmTask(final String recorderDeviceId, final RecorderData recorderData) {

        final Host recorderDeviceIp = recorderData.getHost();

        LOG.debug("Performing periodic tasks on NSM RECORDER Device ID {} with IP address {}", recorderDeviceId, recorderDeviceIp);

        final NsmPoolManagerState nsmPoolManagerState = NsmRecorderManagerUtil.getNsmPoolManagerState(recorderDeviceId,
                recorderDeviceIp, nsmClient);

        if (nsmPoolManagerState.isManager()) {
            performPeriodicNsmManagerTask(recorderDeviceId, recorderDeviceIp, recorderData, nsmPoolManagerState);
        } else {
            performPeriodicNsmMemberTask(recorderDeviceId, recorderDeviceIp, recorderData, nsmPoolManagerState);
        }

        LOG.debug("Performed periodic tasks on NSM recorder {}", recorderDeviceIp);
    }

    /**
     * Polls a recorder that reports itself as pool manager, following the VXS flow. The status
     * becomes exactly {NSM_MANAGER}, and a pool sync runs when one is due or when the recorder was
     * a member before this check.
     */
    private void performPeriodicNsmManagerTask(final String recorderDeviceId, final Host recorderDeviceIp,
            final RecorderData recorderData, final NsmPoolManagerState nsmPoolManagerState) {

        LOG.info("Performing periodic NSM manager tasks on recorder {}", recorderDeviceIp);

        final long now = System.currentTimeMillis();
        final boolean doConfigSync = (recorderData.getNextConfigSyncTime() <= now);

        // As on the VXS path, a manager flagged ID_INCONSISTENT is skipped until its next config
        // sync is due.
        if (recorderData.getStatus().contains(DeviceStatusEnum.ID_INCONSISTENT) && !doConfigSync) {
            // This manager has a device ID that doesn't match the NSM's database ID
            LOG.info("Recorder {} has suspended state checks, skipping periodic tasks", recorderDeviceIp);
            return;
        }

        // A member status stored from the previous check means the role changed since then, which
        // forces an immediate pool refresh.
        final boolean hasBecomeManager = recorderData.getStatus().contains(DeviceStatusEnum.NSM_MEMBER);
        if (hasBecomeManager) {
            LOG.info("NSM RECORDER {} has changed from MEMBER to MANAGER", recorderDeviceIp);
        }

        boolean itemModified = false;
        boolean notifyChangeHandler = false;

        final DeviceState updatedState = (nsmPoolManagerState.isOnline() ? DeviceState.ONLINE : DeviceState.OFFLINE);
        // The status set is replaced as a whole, so any other stored flag is cleared whenever the
        // set differs. The pool refresh below re-adds ID_INCONSISTENT if the IDs still differ.
        final Set<DeviceStatusEnum> updatedStatus = Collections.singleton(DeviceStatusEnum.NSM_MANAGER);

        if ((updatedState != recorderData.getState()) || !updatedStatus.equals(recorderData.getStatus())) {
            // Update recorder state and status
            recorderData.setState(updatedState);
            recorderData.setStatus(updatedStatus);
            // State/status changed, notify the change handler
            notifyChangeHandler = true;
            itemModified = true;
        }

        // For example, a member that becomes manager is refreshed at once, even if its last sync
        // was one minute ago, and its next sync is then set five minutes from now.
        if (hasBecomeManager || doConfigSync) {
            // Refresh the manager and pool configuration
            if (refreshPoolConfiguration(recorderDeviceId, recorderDeviceIp, recorderData)) {
                notifyChangeHandler = true;
            }
            // Update the next time to fetch the recorder configuration
            recorderData.setNextConfigSyncTime(now + CONFIG_SYNC_INTERVAL_MILLIS);
            // Config sync always modifies RecorderData
            itemModified = true;
        }

        // The handler receives the stored state and status, which may include changes made by the
        // pool refresh.
        if (notifyChangeHandler) {
            changeHandler.onRecorderUpdate(recorderDeviceId, recorderData.getDdfUri(), recorderData.getState(),
                    recorderData.getStatus());
        }

        if (itemModified) {
            // Replicate the updated recorder data to other Toolbox consoles
            taskManager.updateItem(recorderDeviceId, recorderData);
        }

        LOG.info("Performed periodic NSM manager tasks on recorder {}", recorderDeviceIp);
    }

    /**
     * Polls a recorder that reports itself as a pool member. It updates only the online state and
     * sets the status to exactly {NSM_MEMBER}. No config sync runs, and the next-sync time is left
     * alone.
     */
    private void performPeriodicNsmMemberTask(final String recorderDeviceId, final Host recorderDeviceIp,
            final RecorderData recorderData, final NsmPoolManagerState nsmPoolManagerState) {

        LOG.info("Performing periodic NSM member tasks on recorder {}", recorderDeviceIp);

        // A manager status from the previous check means a demotion. That is logged but causes no
        // extra work beyond the status change below.
        final boolean hasBecomeMember = recorderData.getStatus().contains(DeviceStatusEnum.NSM_MANAGER);
        if (hasBecomeMember) {
            LOG.info("NSM RECORDER with Device ID {} and IP address {} has changed from MANAGER to MEMBER",
                    recorderDeviceId, recorderDeviceIp);
        }

        boolean itemModified = false;
        boolean notifyChangeHandler = false;

        final DeviceState updatedState = (nsmPoolManagerState.isOnline() ? DeviceState.ONLINE : DeviceState.OFFLINE);
        final Set<DeviceStatusEnum> updatedStatus = Collections.singleton(DeviceStatusEnum.NSM_MEMBER);

        if ((updatedState != recorderData.getState()) || !updatedStatus.equals(recorderData.getStatus())) {
            // Update recorder state and status
            recorderData.setState(updatedState);
            recorderData.setStatus(updatedStatus);
            // State/status changed, notify the change handler
            notifyChangeHandler = true;
            itemModified = true;
        }

        if (notifyChangeHandler) {
            // After the assignment above these match the stored values, so the handler sees the
            // same data that is replicated.
            changeHandler.onRecorderUpdate(recorderDeviceId, recorderData.getDdfUri(), updatedState, updatedStatus);
        }

        if (itemModified) {
            // Replicate the updated recorder data to other Toolbox consoles
            taskManager.updateItem(recorderDeviceId, recorderData);
        }

        LOG.info("Performed periodic NSM member tasks on recorder {}", recorderDeviceIp);
    }

    // Update the manager's recorder data and start managing any pool members not yet in the recorder cache.
    // Pool members are only added while the manager's device ID is consistent.
    private boolean refreshPoolConfiguration(final String managerDeviceId, final Host managerDeviceIp,
            final RecorderData managerData) {

        LOG.info("Refreshing NSM pool configuration for recorder {}", managerDeviceIp);

        boolean recorderDataModified = false;

        // Only the port of the stored DDF URI is reused. If that URI has no explicit port, getPort
        // gives -1 and that value is passed on.
        final Optional<Integer> ddfPort = managerData.getDdfUri().map(u -> u.getPort());

        final DataStorageInfo dataStorageFromNetwork = NsmRecorderManagerUtil.discoverRecorder(managerDeviceIp,
                ddfPort, Optional.empty(), CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS,
                nsmClient, jaxRsClient).orElse(null);
        if (dataStorageFromNetwork == null) {
            // Keep stale configuration when unable to retrieve the recorder configuration
            LOG.warn("Could not retrieve configuration for recorder {}, not updating configuration", managerDeviceIp);
            return recorderDataModified;
        }

        // The pool result lists all member devices, so the manager entry is located inside it
        // before its ID is compared with the managed key.
        final DeviceInfo managerDeviceFromNetwork = NsmRecorderManagerUtil.getManager(dataStorageFromNetwork).orElse(null);
        if (managerDeviceFromNetwork == null) {
            LOG.warn("Could not find manager for pool that contains recorder {}, not updating configuration", managerDeviceIp);
            return recorderDataModified;
        }

        if (updateIdInconsistentIfNecessary(managerDeviceId, managerData, managerDeviceFromNetwork)) {
            recorderDataModified = true;
        }

        // While the manager's ID is inconsistent, neither its DDF URI nor the pool membership is
        // updated. This avoids acting on data from what may be a different device.
        if (!managerData.getStatus().contains(DeviceStatusEnum.ID_INCONSISTENT)) {

            if (updateDdfUriIfNecessary(managerData, managerDeviceFromNetwork)) {
                recorderDataModified = true;
            }

            // Add any newly-found pool member recorders to the recorder cache
            for (final DeviceInfo poolMemberFromNetwork : dataStorageFromNetwork.getDevices()) {
                final String memberDeviceId = poolMemberFromNetwork.getId();
                // The manager is already managed under its own key, so it is not added again as a
                // member.
                if (memberDeviceId.equals(managerDeviceId)) {
                    // Skip the manager itself
                    continue;
                }
                // Members that already have an item are left as they are. This keeps their state
                // and timers, and later changes to their data do not come from this step.
                final RecorderData memberData = taskManager.getItem(memberDeviceId);
                if (memberData != null) {
                    // Skip pool members that are already in the recorder cache
                    continue;
                }
                // Add newly-found pool member to recorder cache
                try {
                    // A new member is first reported through onNewRecorder and then placed under
                    // management. A host that cannot be resolved skips that member only, and the
                    // loop continues.
                    final DeviceDbObject memberDeviceDbObject = mapRecorderDevice(poolMemberFromNetwork);
                    changeHandler.onNewRecorder(memberDeviceDbObject);
                    startManagedDevice(memberDeviceDbObject);
                } catch (final UnknownHostException ex) {
                    LOG.warn("Could not resolve host name", ex);
                }
            }
        }

        return recorderDataModified;
    }

    /**
     * Removes every recorder item at once. The task manager itself keeps running until stop.
     */
    public void stopAllManagedDevices() {
        taskManager.removeAllItems();
    }

    /**
     * Returns the keys of all recorders the task manager currently holds.
     */
    public Set<String> getManagedDeviceIds() {
        return taskManager.getAllItemKeys();
    }
}
