/*
 * Discovers devices at a host and keeps one DeviceInfo row per device in the data store. Each
 * entry point takes a host, optional discovery results and optional credentials, then creates a
 * row or revives and re-addresses a known one. For SSDP replies it fills the row from the
 * downloaded UPnP description (DdfRootDevice), probes the driver manager, and leaves the row ready
 * for a driver update or marked as unauthenticated, unreachable, unsupported or duplicate. Many of
 * these outcomes end by throwing an exception after the row is committed. start() must run first,
 * because it builds the shared HTTP client, the timeout and the restricted-type set, and it
 * registers the DB hooks that run device assignment and modification events on other threads.
 */
package com.meldavik.vms.server.manager.discovery;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.meldavik.MeldavikDeviceDriver;
import com.meldavik.camera.driver.util.DdfDownloadUtil;
import com.meldavik.soap.ssdp.DdfDevice;
import com.meldavik.soap.ssdp.DdfRootDevice;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.discovery.api.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InitializationStatusReasonEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.server.api.SpecializedDeviceRefresher;
import com.meldavik.vms.server.common.drivers.DeviceChangeHandlerImpl;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DiscoveryHelper implements SpecializedDeviceRefresher {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryHelper.class);

    /**
     * Device type URN searched for two levels down in a DDF; finding it marks the host as an NSM
     * member, and such hosts are rejected with DeviceNotSupportedException.
     */
    private static final String NSD_DEVICE_TYPE = "urn:schemas-meldavik-com:device:NSD:1";
    /**
     * Path and ports tried, in list order, when an NSM description is fetched directly over plain
     * HTTP; on VXCORE, an SSDP reply whose port is in this list also triggers the NSM pre-check in
     * addPartialDevice.
     */
    private static final String NSM_DDF_PATH = "/NSPDevice.xml";
    private static final List<Integer> NSM_DDF_PORTS = List.of(49153, 49154, 49152, 49155);
    /**
     * Limit for InetAddress.isReachable in discoverDeviceViaDriver, used only when no driver
     * accepted the host.
     */
    private static final int PING_TIMEOUT_IN_MS = 5000;
    /**
     * Only devices of these types make the DB hooks act, on insert, on update and on a type
     * change.
     */
    private static final Set<DeviceTypeEnum> TYPES_OF_INTEREST = EnumSet.copyOf(DriverManager.DRIVER_DEVICE_TYPES);

    private DataStore dataStore;
    private DriverManager driverManager;
    private DeviceMatchingService deviceMatchingService;
    private RecorderManager recorderManager;
    private ConfigStore configStore;
    /**
     * Null until start() runs, so every HTTP-based step needs the component to be activated first.
     */
    private DiscoveryProcessorConfig discoveryConfig;
    private Client jaxRsClient;

    private ProductInformation productInformation;
    private DeviceChangeHandlerImpl changeHandler;
    private Authorization auth;
    private EventReporting eventReporter;

    /**
     * Both hooks are created here, but start() registers them only for some product types; stop()
     * unregisters both whatever was registered.
     */
    private DiscoveredDeviceAssignmentHandler assignmentDbHook;
    private DeviceAuthDbHook deviceAuthDbHook;
    /**
     * Copied from discoveryConfig in start() and used as the connect timeout of the shared client
     * and of each NSM port request.
     */
    private int discoveryTimeoutMs;
    /**
     * Stays empty unless the product is VXPRO and a local DataStorageInfo exists; assignDevice
     * reads it with get() when it reports an assignment.
     */
    private Optional<String> localDataStorageId;
    /**
     * Filled once by addRestrictedDeviceTypes; a DDF whose mapped type is in this set makes the
     * row NOT_SUPPORTED instead of being probed further.
     */
    private Set<DeviceTypeEnum> restrictedDeviceTypes;

    /**
     * Only stores collaborators and creates the hook objects; no configuration, network or
     * database work happens until start().
     */
    @Inject
    public DiscoveryHelper(final DriverManager driverManager,
                           final DataStore dataStore,
                           final DeviceMatchingService deviceMatchingService,
                           final DeviceChangeHandlerImpl changeHandler,
                           final RecorderManager recorderManager,
                           final Authorization auth,
                           final ProductInformation productInformation,
                           final ConfigStore configStore,
                           final EventReporting eventReporter) {
        this.assignmentDbHook = new DiscoveredDeviceAssignmentHandler();
        this.deviceAuthDbHook = new DeviceAuthDbHook();
        this.localDataStorageId = Optional.empty();
        this.restrictedDeviceTypes = EnumSet.noneOf(DeviceTypeEnum.class);
        this.driverManager = driverManager;
        this.dataStore = dataStore;
        this.deviceMatchingService = deviceMatchingService;
        this.changeHandler = changeHandler;
        this.recorderManager = recorderManager;
        this.auth = auth;
        this.productInformation = productInformation;
        this.configStore = configStore;
        this.eventReporter = eventReporter;
    }

    @Activate
    public void start() {
        // Reads the discovery config, falling back to an instance built with the builder defaults.
        this.discoveryConfig = (DiscoveryProcessorConfig) this.configStore.getConfig(DiscoveryProcessorConfig.class.getName(), DiscoveryProcessorConfig.builder().build(), true);
        this.discoveryTimeoutMs = this.discoveryConfig.getDiscoveryTimeoutMs();
        // One client serves all DDF downloads: SSL support, Jackson XML so DdfRootDevice can be
        // read from XML, and both connect and read timeouts set to discoveryTimeoutMs. The NSM
        // port probe overrides the read timeout per request.
        this.jaxRsClient = (new HttpClientBuilder()).withSslSupport().withXmlSupport(new JacksonXmlModule()).connectTimeout(this.discoveryTimeoutMs, TimeUnit.MILLISECONDS).readTimeout(this.discoveryTimeoutMs, TimeUnit.MILLISECONDS).build();
        // Restricted types depend on the product type, so they are set here once
        // productInformation can be asked.
        this.addRestrictedDeviceTypes();
        // On VXPRO only, the local storage id is looked up and the assignment hook registered, so
        // inserted devices of interest are assigned to the local recorder manager.
        if (this.productInformation.getProductType() == ProductInformation.ProductType.VXPRO) {
            this.localDataStorageId = this.dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).map(DataStorageInfo::getId);
            this.dataStore.registerDbHook(DeviceInfo.class, this.assignmentDbHook);
        }

        // The auth hook, which reports devices leaving the unauthenticated state, runs on both
        // VXPRO and VXCORE.
        if (this.productInformation.getProductType() == ProductInformation.ProductType.VXPRO || this.productInformation.getProductType() == ProductInformation.ProductType.VXCORE) {
            this.dataStore.registerDbHook(DeviceInfo.class, this.deviceAuthDbHook);
        }

    }

    @Deactivate
    public void stop() {
        // Closes the shared client and unregisters both hooks, each step passed separately through
        // the Suppressor chain.
        Suppressor.start().doSuppressed(this.jaxRsClient::close).doSuppressed(() -> this.dataStore.unregisterDbHook(DeviceInfo.class, this.assignmentDbHook)).doSuppressed(() -> this.dataStore.unregisterDbHook(DeviceInfo.class, this.deviceAuthDbHook));
    }

    /**
     * Adds a single host through a chosen driver. A driver without device information gives an
     * UNAUTHENTICATED placeholder; a driver with information either re-addresses a matching known
     * device or inserts a new row and updates it through the driver; no driver leads to a
     * reachability check. The returned list holds the resulting rows and is empty when nothing was
     * stored.
     */
    public List<DeviceInfo> discoverDeviceViaDriver(Host host, Optional<Integer> port, UUID driverId, Optional<String> username, Optional<String> password, boolean discoverViaIpRange) {
        // The port defaults to 80, the same default buildInitialDevice stores, so the probed port
        // and the stored port agree. Credentials are null unless Credentials.forOptional yields a
        // value.
        DriverInitializationData initializationData = DriverInitializationData.builder().host(host).port(port.orElse(80)).credentials((Credentials) Credentials.forOptional(username, password).orElse(null)).driverType(driverId).build();
        // An empty discovery list means the driver manager probes only with the host, port,
        // credentials and driver type.
        Optional<DeviceDriver> driverOpt = this.driverManager.probeDevice(Collections.emptyList(), initializationData);
        if (!driverOpt.isEmpty()) {
            // A driver answered but gave no device information, so an ONLINE row marked
            // UNAUTHENTICATED and FAILED_TO_INITIALIZE is stored without trying to match a known
            // device.
            if (driverOpt.get().getDeviceInformation() == null) {
                return Collections.singletonList(this.buildAndInsertDummyDevice(host, port, username, password, DeviceStateEnum.ONLINE, List.of(DeviceStatusEnum.UNAUTHENTICATED, DeviceStatusEnum.FAILED_TO_INITIALIZE), InitializationStatusReasonEnum.UNAUTHENTICATED));
            } else {
                // The row's id and type come from the driver's device information when it has them
                // (see buildInitialDevice); INITIALIZING and UNAUTHENTICATED stay set until a
                // driver update clears them.
                DeviceInfo partialDevice = this.buildInitialDevice(host, port, username, password, driverOpt.get().getDeviceInformation(), DeviceStateEnum.ONLINE, List.of(DeviceStatusEnum.INITIALIZING, DeviceStatusEnum.UNAUTHENTICATED), null);
                partialDevice.setName("UnknownDevice");
                // Matching uses the driver's device information and the host, so a known device
                // that moved to this IP is found before a second row is created.
                Optional<DeviceInfo> devOpt = this.deviceMatchingService.findMatchingDevice(driverOpt.get().getDeviceInformation(), host);
                if (devOpt.isPresent()) {
                    // On a match the partial row is never inserted; only the stored match is
                    // changed. Passing true revives a deleted match with the partial row's port,
                    // credentials and driver. For ALL_IN_ONE and CORE_SERVER matches
                    // setIpAndReviveDeviceIfNecessary throws DuplicateDeviceException out of this
                    // method.
                    try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
                        if (driverOpt.isPresent()) {
                            partialDevice.setDriver((UUID) initializationData.getDriverType().orElse(null));
                        }

                        List<DeviceInfo> deviceInfoList = new ArrayList<>();
                        // If the matched row can no longer be read by id, nothing is changed and
                        // the returned list is empty.
                        DeviceInfo temp = (DeviceInfo) this.dataStore.getById(DeviceInfo.class, devOpt.get().getId()).orElse(null);
                        if (temp != null) {
                            this.setIpAndReviveDeviceIfNecessary(temp, partialDevice, true);
                            deviceInfoList.add(temp);
                        }

                        tx.commitAndClose();
                        return deviceInfoList;
                    }
                } else {
                    // New device: insert and announce it first, because updateDeviceByIpWithDriver
                    // reloads the row by device id before adding credentials and the driver.
                    this.dataStore.insert(partialDevice);
                    this.sendDeviceAddedEvent(partialDevice);
                    return this.updateDeviceByIpWithDriver(initializationData, partialDevice, driverOpt.get());
                }
            }
        } else {
            try {
                // With no driver, reachability decides what is stored: a reachable host gets an
                // ONLINE placeholder with reason UNKNOWN.
                if (host.toAddress().isReachable(PING_TIMEOUT_IN_MS)) {
                    return Collections.singletonList(this.buildAndInsertDummyDevice(host, port, username, password, DeviceStateEnum.ONLINE, List.of(DeviceStatusEnum.FAILED_TO_INITIALIZE), InitializationStatusReasonEnum.UNKNOWN));
                } else {
                    LOG.warn("Unable to reach IP at {}", host);
                    // During an IP range scan an unreachable address yields no row at all; only a
                    // single-host request stores an OFFLINE placeholder with reason
                    // CONNECT_FAILED.
                    if (discoverViaIpRange) {
                        LOG.info("IP range: Early return while probing potential device at [{}] with driver", host);
                        return Collections.emptyList();
                    } else {
                        return Collections.singletonList(this.buildAndInsertDummyDevice(host, port, username, password, DeviceStateEnum.OFFLINE, List.of(DeviceStatusEnum.FAILED_TO_INITIALIZE), InitializationStatusReasonEnum.CONNECT_FAILED));
                    }
                }
            } catch (IOException e) {
                // An IOException from the reachability check stores nothing and returns an empty
                // list.
                LOG.warn("Caught exception while trying to reach potential device at {}:", host, e);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Defaults to false: a revived device loses its stored credentials and driver and is flagged
     * as unauthenticated.
     */
    private void setIpAndReviveDeviceIfNecessary(DeviceInfo originalDevice, DeviceInfo partialDevice) {
        this.setIpAndReviveDeviceIfNecessary(originalDevice, partialDevice, false);
    }

    /**
     * Changes the known originalDevice in place; the caller owns the transaction that persists it.
     * It takes the new IP from partialDevice, and a deleted device is undeleted and announced with
     * an added event. With reviveUsingPartialDeviceData it copies connection data from
     * partialDevice, otherwise it clears that data and flags the device UNAUTHENTICATED. Every
     * accepted match gets a new discovered time and loses INITIALIZING.
     */
    private void setIpAndReviveDeviceIfNecessary(DeviceInfo originalDevice, DeviceInfo partialDevice, boolean reviveUsingPartialDeviceData) {
        LOG.info("Known device which was at [{}], now potentially at a new IP [{}]", originalDevice.getIp(), partialDevice.getIp());
        // Server types (ALL_IN_ONE, CORE_SERVER) are never re-addressed from discovery; a second
        // sighting of one is reported as a duplicate.
        if (originalDevice.getType() != DeviceTypeEnum.ALL_IN_ONE && originalDevice.getType() != DeviceTypeEnum.CORE_SERVER) {
            originalDevice.setIp(partialDevice.getIp());
            if (originalDevice.isDeleted()) {
                LOG.info("Reviving device at [{}]. Device is alive now.", partialDevice.getIp());
                originalDevice.setDeleted(false);
                if (reviveUsingPartialDeviceData) {
                    // Each Optional field is copied or becomes null; for example, a partial row
                    // with no port leaves the revived device with port null. The initialization
                    // reason is cleared and the commissioned flag taken over.
                    originalDevice.setPort((Integer) partialDevice.getPort().orElse(null)).setUsername((String) partialDevice.getUsername().orElse(null)).setPassword((String) partialDevice.getPassword().orElse(null)).setPasswordKey((String) partialDevice.getPasswordKey().orElse(null)).setDriver((UUID) partialDevice.getDriver().orElse(null)).setDriverData((String) partialDevice.getDriverData().orElse(null)).setDriverDeviceId((String) partialDevice.getDriverDeviceId().orElse(null)).setInitializationStatusReason(null).setCommissioned(partialDevice.isCommissioned());
                } else {
                    // The reason is set before the two statuses are added, so the revived row ends
                    // with FAILED_TO_INITIALIZE, UNAUTHENTICATED and reason UNAUTHENTICATED until
                    // credentials are supplied.
                    originalDevice.setPort(null).setUsername(null).setPassword(null).setPasswordKey(null).setDriver(null).setDriverData(null).setDriverDeviceId(null).setInitializationStatusReason(InitializationStatusReasonEnum.UNAUTHENTICATED);
                    DeviceUtil.addStatusIfMissing(originalDevice, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                    DeviceUtil.addStatusIfMissing(originalDevice, DeviceStatusEnum.UNAUTHENTICATED);
                }

                // The added event is sent only on revival; a plain IP change of a live device
                // produces no event here.
                this.sendDeviceAddedEvent(originalDevice);
            }

            // Runs for every accepted match, deleted or not, so rediscovery always refreshes the
            // timestamp and drops INITIALIZING.
            originalDevice.setDiscovered(DateTime.now());
            DeviceUtil.removeStatusIfPresent(originalDevice, DeviceStatusEnum.INITIALIZING);
        } else {
            // The message carries a {} placeholder filled with the partial row's host.
            throw new DuplicateDeviceException("Device at {} already exists. Ignoring device.", partialDevice.getHost());
        }
    }

    /**
     * Main discovery pipeline for one host: create or revive a row, stop early for duplicates or
     * NSM recorders, enrich the row from the SSDP description, then probe drivers. Depending on
     * the outcome the row is handed to the change handler, or marked unauthenticated or
     * unreachable, and most of those branches throw after committing. DuplicateDeviceException,
     * UnsupportedDeviceException, DeviceNotSupportedException, UnAuthorizedException and
     * DeviceNotAvailableException can all leave this method.
     */
    public void onDiscoveryForDeviceAtHost(List<DiscoveredDevice> discoveredDevice, Host host, Optional<Integer> port, Optional<String> username, Optional<String> password) {
        // findAny takes one SSDP entry if there are several; the full list still goes to the
        // driver probe. The cast expects SSDP entries to be SSDPDiscoveredDeviceInfo instances.
        Optional<SSDPDiscoveredDeviceInfo> ssdpDeviceOpt = discoveredDevice.stream().filter((d) -> {
            return d.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.SSDP;
        }).findAny().map(SSDPDiscoveredDeviceInfo.class::cast);
        DeviceInfo partialDevice = this.addPartialDevice(host, port, username, password, discoveredDevice, ssdpDeviceOpt);
        // Null means a non-deleted row already sits at this host, or an existing row with the same
        // id was re-addressed or revived instead of inserted.
        if (partialDevice == null) {
            LOG.info("We didn't create an unique device entry for [{}], cause it was a duplicate device or we just revived it", host);
        } else {
            LOG.info("Added device at [{}] with [{}] response", host, ssdpDeviceOpt.isPresent() ? "SSDP" : "ONVIF-WS/no");

            // Skip device information discovery and driver probe if it's NSM initialization
            if (partialDevice.getType() == DeviceTypeEnum.RECORDER) {
                LOG.info("Early return since we determined device at [{}] to be an NSM manager recorder", host);
                return;
            }

            // Stays null when there is no SSDP reply or the download yields nothing; in that case
            // the unknown-UPnP branch below is entered only if the SSDP info already held a DDF.
            DdfRootDevice ddfRootDevice = null;
            if (ssdpDeviceOpt.isPresent()) {
                SSDPDiscoveredDeviceInfo ssdpDevice = ssdpDeviceOpt.get();

                try {
                    ddfRootDevice = (DdfRootDevice) DdfDownloadUtil.tryGetDiscoveredDeviceDdf(ssdpDevice, this.jaxRsClient).orElse(null);
                } catch (Exception e) {
                    // A failed download ends the pipeline without a driver probe and without an
                    // exception: the row is reloaded, INITIALIZING removed, and the failure
                    // classified. The cause is compared by exact class, so subclasses of the
                    // timeout or connect exceptions do not match.
                    try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
                        partialDevice = (DeviceInfo) this.dataStore.readOne(DeviceInfo.class, partialDevice.identity()).orElseThrow(IllegalStateException::new);
                        DeviceUtil.removeStatusIfPresent(partialDevice, DeviceStatusEnum.INITIALIZING);
                        if (e instanceof ProcessingException) {
                            // A connect or socket timeout gives TIMED_OUT and drops
                            // UNAUTHENTICATED; a refused connection (HttpHostConnectException)
                            // gives FAILED_TO_INITIALIZE with reason UNAUTHENTICATED; any other
                            // ProcessingException cause only loses INITIALIZING.
                            if (e.getCause().getClass() != ConnectTimeoutException.class && e.getCause().getClass() != SocketTimeoutException.class) {
                                if (e.getCause().getClass() == HttpHostConnectException.class) {
                                    LOG.info("Connection refused while attempting to get DDF for [{}]", ssdpDevice.getHost());
                                    DeviceUtil.addStatusIfMissing(partialDevice, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                                    partialDevice.setInitializationStatusReason(InitializationStatusReasonEnum.UNAUTHENTICATED);
                                }
                            } else {
                                LOG.info("Connection timed out while attempting to get DDF for [{}]", ssdpDevice.getHost());
                                DeviceUtil.removeStatusIfPresent(partialDevice, DeviceStatusEnum.UNAUTHENTICATED);
                                DeviceUtil.addStatusIfMissing(partialDevice, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                                partialDevice.setInitializationStatusReason(InitializationStatusReasonEnum.TIMED_OUT);
                            }
                        } else {
                            // Any exception other than ProcessingException gives reason UNKNOWN
                            // with FAILED_TO_INITIALIZE and drops UNAUTHENTICATED.
                            DeviceUtil.addStatusIfMissing(partialDevice, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                            DeviceUtil.removeStatusIfPresent(partialDevice, DeviceStatusEnum.UNAUTHENTICATED);
                            partialDevice.setInitializationStatusReason(InitializationStatusReasonEnum.UNKNOWN);
                        }

                        tx.commitAndClose();
                    }

                    return;
                }

                if (ddfRootDevice != null) {
                    // Stores the DDF on the SSDP info, so the driver probe receives it and the
                    // later check for a DDF sees it.
                    ssdpDevice.setDdfRootDevice(ddfRootDevice);
                    // isUnsupportedDevice has already written NOT_SUPPORTED to the row. If that
                    // row now matches a known device it is deleted and a duplicate is reported;
                    // otherwise the unsupported row stays and UnsupportedDeviceException is
                    // thrown.
                    if (this.isUnsupportedDevice(ddfRootDevice, host, partialDevice)) {
                        if (!this.shouldPersistDevice(partialDevice, host.toIp())) {
                            LOG.info("After downloading DDF, found that device {} is a known device at a new IP {}", partialDevice.getId(), partialDevice.getIp());
                            this.dataStore.remove(partialDevice);
                            this.sendDeviceRemovedEvent(partialDevice);
                            throw new DuplicateDeviceException("Device at {} already exists. Ignoring device.", host);
                        }

                        throw new UnsupportedDeviceException("Unsupported device at {}", ssdpDevice.getHost());
                    }

                    // Writes the DDF fields and then matches on them; false means a known device
                    // was found, so the new row is removed and announced as removed before the
                    // duplicate is reported.
                    if (!this.updatePartialDeviceFromDDF(ddfRootDevice, host, partialDevice)) {
                        LOG.info("After downloading DDF, found that device {} is a known device at a new IP {}", partialDevice.getId(), partialDevice.getIp());
                        this.dataStore.remove(partialDevice);
                        this.sendDeviceRemovedEvent(partialDevice);
                        throw new DuplicateDeviceException("Device at {} already exists. Ignoring device.", host);
                    }
                }
            }

            // Reloads by id because the DDF update changed the stored row and the local copy is
            // stale; a row that disappeared meanwhile gives IllegalArgumentException.
            partialDevice = (DeviceInfo) this.dataStore.getById(DeviceInfo.class, partialDevice.getId()).orElseThrow(IllegalArgumentException::new);
            // The driver is probed with host, port, credentials and driver as stored in the row,
            // not with the method arguments.
            DriverInitializationData initializationData = DeviceUtil.buildDriverInitData(partialDevice);
            LOG.info("Trying to probe device at [{}]", initializationData.getHost());
            Optional<DeviceDriver> driverOpt = Optional.empty();

            // DeviceNotSupportedException from the probe is only logged, so that case continues
            // exactly like finding no driver.
            try {
                driverOpt = this.driverManager.probeDevice(discoveredDevice, initializationData);
            } catch (DeviceNotSupportedException ex) {
                LOG.info("Unable to probe device at {}", host);
            }

            if (driverOpt.isPresent()) {
                DeviceDriver driver = driverOpt.get();
                LOG.info("Driver is present for host [{}]. Is online? [{}]", host, driverOpt.get().isOnline());
                this.processDiscoveredDeviceWithDriver(partialDevice, driver);
            } else {
                // Without a driver: with a DDF the UPnP-specific handling runs and may return
                // normally; with only non-SSDP discovery results the host answered, so it is
                // marked unauthenticated; with no results at all it is marked unreachable. The
                // last two helpers end by throwing.
                if (ssdpDeviceOpt.flatMap(SSDPDiscoveredDeviceInfo::getDdfRootDevice).isPresent()) {
                    LOG.info("Going to probe unknown device at [{}]", host);
                    this.probeUnknownUpnpDevice(host, ddfRootDevice, username, password, partialDevice);
                } else {
                    if (!discoveredDevice.isEmpty()) {
                        this.updateUnAuthDevice(partialDevice, Optional.empty());
                    } else {
                        this.updateUnreachableDevice(partialDevice);
                    }
                }
            }

        }

    }

    /**
     * Replaces the whole status set with FAILED_TO_INITIALIZE rather than adding to it, sets
     * OFFLINE and CONNECT_FAILED, commits, and then throws DeviceNotAvailableException in every
     * case, so the caller sees the failure after the row is saved.
     */
    private void updateUnreachableDevice(DeviceInfo partialDevice) throws DeviceNotAvailableException {
        try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
            partialDevice = (DeviceInfo) this.dataStore.readOne(DeviceInfo.class, partialDevice.identity()).orElseThrow(IllegalStateException::new);
            partialDevice.setState(DeviceStateEnum.OFFLINE).setStatus(Set.of(DeviceStatusEnum.FAILED_TO_INITIALIZE)).setInitializationStatusReason(InitializationStatusReasonEnum.CONNECT_FAILED);
            tx.commitAndClose();
        }

        throw new DeviceNotAvailableException("Offline device which failed to initialize");
    }

    /**
     * Returns the newly inserted row, or an NSM manager row set up by the recorder manager, or
     * null when a live row already exists at the host or an existing id was re-addressed. NSM
     * member hosts are rejected with DeviceNotSupportedException before any row is written.
     */
    private DeviceInfo addPartialDevice(Host host, Optional<Integer> port, Optional<String> username, Optional<String> password, List<DiscoveredDevice> discoveredDevice, Optional<SSDPDiscoveredDeviceInfo> ssdpDevice) {
        // Rows count as existing only if they match the host, have no SYSTEM field and are not
        // deleted; deleted rows at the same host do not block a new add.
        List<DeviceInfo> existingDevices = this.dataStore.readAll(DeviceInfo.class, Query.and(new Operation[]{DeviceUtil.buildHostQuery(host), DeviceInfo.Field.SYSTEM.doesNotExist(), DeviceInfo.Field.DELETED.isEqualTo(false)}));
        if (!existingDevices.isEmpty()) {
            LOG.info("Device at [{}] is already present in the db, so rejecting this add", host);
            return null;
        } else {
            // The NSM pre-check runs only on VXCORE, only with an SSDP reply, and only when that
            // reply's port is in NSM_DDF_PORTS; a reply without a port or on any other port skips
            // it.
            if (ssdpDevice.isPresent() && this.productInformation.getProductType() == ProductInformation.ProductType.VXCORE && (Boolean) ssdpDevice.get().getPort().map((p) -> {
                return NSM_DDF_PORTS.contains(p);
            }).orElse(false)) {
                Optional<DeviceInfo> nsmManagerOpt = this.handleNsmPreemptively(ssdpDevice, host);
                if (nsmManagerOpt.isPresent()) {
                    DeviceInfo nsmManager = nsmManagerOpt.get();
                    LOG.info("Returning recorder at {}", nsmManager);
                    return nsmManager;
                }
            }

            DeviceInfo partialDevice = null;
            // A random UUID is the row id unless an SSDP USN replaces it below.
            String id = UUID.randomUUID().toString();
            String ddfUri = null;
            // No discovery result of any kind: on VXCORE the NSM ports are probed directly before
            // a bare row is built.
            if (!ssdpDevice.isPresent() && discoveredDevice.isEmpty()) {
                if (this.productInformation.getProductType() == ProductInformation.ProductType.VXCORE) {
                    LOG.info("Trying to search for NSM at {}", host);
                    Optional<DdfRootDevice> ddfRootDevice = this.getNsmDdfRootDeviceIfNsmManager(host, Optional.empty());
                    if (ddfRootDevice.isPresent()) {
                        if (this.isNsmMember(ddfRootDevice.get().getDevice())) {
                            LOG.info("NSM member at [{}], so ignoring it", host);
                            // Thrown before anything is stored, so an NSM member never gets its
                            // own row.
                            throw new DeviceNotSupportedException("NSM member at {}. Ignoring device", new Object[]{host});
                        }

                        Optional<DeviceInfo> nsmManagerOpt = this.handleNsmManager(ddfRootDevice.get(), host);
                        if (nsmManagerOpt.isPresent()) {
                            DeviceInfo nsmManager = nsmManagerOpt.get();
                            LOG.info("Returning recorder at {}", nsmManager);
                            return nsmManager;
                        }
                    }
                }

                // A bare row: empty model, vendor and version and no name, since nothing but the
                // IP is known.
                partialDevice = DeviceInfo.builder().ip(host.toIp()).port(port.orElse(null)).state(DeviceStateEnum.ONLINE).addStatus(List.of(DeviceStatusEnum.INITIALIZING, DeviceStatusEnum.UNAUTHENTICATED)).type(DeviceTypeEnum.UNKNOWN).id(id).model("").vendor("").version("").discovered(DateTime.now()).build();
            } else {
                DiscoveredDevice device;
                if (ssdpDevice.isPresent()) {
                    device = ssdpDevice.get();
                } else {
                    // The first non-SSDP result is used only for the log line below; name and
                    // model are still derived from the whole list.
                    device = discoveredDevice.get(0);
                }

                if (ssdpDevice.isPresent()) {
                    // The SSDP USN without its "uuid:" prefix becomes the row id, for example
                    // "uuid:abc" gives "abc", so the same device seen at another IP maps to the
                    // same id and is caught by the getById check below.
                    id = ssdpDevice.get().getUsn().replace("uuid:", "");
                    ddfUri = ssdpDevice.get().getLocation().toString();
                }

                LOG.info("[{}] Going to add device with id {} at {}", new Object[]{device.getDiscoveryProtocol(), id, device.getHost()});
                // Name and model are derived from all discovery results; a null model is stored as
                // an empty string.
                partialDevice = DeviceInfo.builder().ip(host.toIp()).port(port.orElse(null)).state(DeviceStateEnum.ONLINE).addStatus(List.of(DeviceStatusEnum.INITIALIZING, DeviceStatusEnum.UNAUTHENTICATED)).type(DeviceTypeEnum.UNKNOWN).name(DiscoveryDriverInformation.getDeviceNameFromDiscoveredDevice(discoveredDevice, true)).model(Strings.nullToEmpty(DiscoveryDriverInformation.getDeviceModelFromDiscoveredDevice(discoveredDevice))).vendor("").version("").id(id).discovered(DateTime.now()).ddfUri(ddfUri).build();
            }

            // Credentials are attached before insert; a password is stored only together with a
            // username.
            this.setCredentialsIfAvailable(partialDevice, username, password);
            // The id lookup and insert share one transaction. A new id is inserted, announced and
            // returned; a known id is re-addressed or revived (without copying connection data),
            // committed, and null is returned.
            try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
                Optional<DeviceInfo> devByIdOpt = this.dataStore.getById(DeviceInfo.class, partialDevice.getId());
                if (!devByIdOpt.isPresent()) {
                    partialDevice = (DeviceInfo) this.dataStore.insert(partialDevice);
                    LOG.info("Checked device at [{}] with ID {} with no matches, so adding to the db", host, id);
                    this.sendDeviceAddedEvent(partialDevice);
                    tx.commitAndClose();
                    return partialDevice;
                }

                this.setIpAndReviveDeviceIfNecessary(devByIdOpt.get(), partialDevice);
                tx.commitAndClose();
                return null;
            }
        }
    }

    /**
     * Hostname and name are added to the event only when the row has them; id and IP are always
     * sent.
     */
    private void sendDeviceAddedEvent(DeviceInfo device) {
        Map<EventPropertyKey, Object> eventProps = new HashMap<>();
        eventProps.put(EventPropertyKey.DEVICE_ID, device.getId());
        eventProps.put(EventPropertyKey.DEVICE_IP, device.getIp());
        device.getHostname().ifPresent((hostname) -> {
            eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname);
        });
        device.getName().ifPresent((name) -> {
            eventProps.put(EventPropertyKey.DEVICE_NAME, name);
        });
        this.eventReporter.report(InternalSituationTypeEnum.ADMIN_DEVICE_ADDED, eventProps);
    }

    /**
     * Same properties as the added event, reported as ADMIN_DEVICE_REMOVED.
     */
    private void sendDeviceRemovedEvent(DeviceInfo device) {
        Map<EventPropertyKey, Object> eventProps = new HashMap<>();
        eventProps.put(EventPropertyKey.DEVICE_ID, device.getId());
        eventProps.put(EventPropertyKey.DEVICE_IP, device.getIp());
        device.getHostname().ifPresent((hostname) -> {
            eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname);
        });
        device.getName().ifPresent((name) -> {
            eventProps.put(EventPropertyKey.DEVICE_NAME, name);
        });
        this.eventReporter.report(InternalSituationTypeEnum.ADMIN_DEVICE_REMOVED, eventProps);
    }

    /**
     * Has a side effect: when the mapped type is restricted, the stored row is updated from the
     * DDF and marked NOT_SUPPORTED before true is returned. For example, on VXPRO a DDF with the
     * VxStorage URN maps to RECORDER, which is restricted, so it returns true; on VXCORE the same
     * DDF returns false.
     */
    private boolean isUnsupportedDevice(DdfRootDevice rootDevice, Host host, DeviceInfo partialDeviceInfo) {
        DeviceTypeEnum deviceType = this.getUpnpDeviceType(rootDevice);
        if (!this.restrictedDeviceTypes.contains(deviceType)) {
            return false;
        } else {
            LOG.info("Update unsupported partial {} device at [{}] using DDF", deviceType, host);
            DdfDevice ddfDevice = rootDevice.getDevice();
            this.updatePartialSSDPDevice(partialDeviceInfo, ddfDevice, deviceType, false);
            return true;
        }
    }

    /**
     * Reloads the row by identity in its own transaction and copies model, friendly name, vendor,
     * MAC, serial and mapped type from the DDF; missing optional values become empty strings. For
     * an unsupported device the type is forced back to UNKNOWN with reason NOT_SUPPORTED,
     * FAILED_TO_INITIALIZE added, and INITIALIZING and UNAUTHENTICATED removed.
     */
    private void updatePartialSSDPDevice(DeviceInfo partialDevice, DdfDevice ddfDevice, DeviceTypeEnum deviceType, boolean isDeviceSupported) {
        LOG.info("Update device parameters (model, vendor, etc) for [{}]", partialDevice.getHost());
        try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
            partialDevice = (DeviceInfo) this.dataStore.readOne(DeviceInfo.class, partialDevice.identity()).orElseThrow(IllegalStateException::new);
            partialDevice.setModel((String) ddfDevice.getModelName().orElse("")).setName(ddfDevice.getFriendlyName()).setVendor(this.getVendorIfKnown(ddfDevice.getManufacturer(), deviceType)).setMacAddress((String) ddfDevice.getMacAddress().orElse("")).setSerial((String) ddfDevice.getSerialNumber().orElse("")).setType(deviceType);
            if (!isDeviceSupported) {
                partialDevice.setType(DeviceTypeEnum.UNKNOWN).setInitializationStatusReason(InitializationStatusReasonEnum.NOT_SUPPORTED);
                DeviceUtil.addStatusIfMissing(partialDevice, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                DeviceUtil.removeStatusIfPresent(partialDevice, DeviceStatusEnum.INITIALIZING);
                DeviceUtil.removeStatusIfPresent(partialDevice, DeviceStatusEnum.UNAUTHENTICATED);
            }

            tx.commitAndClose();
        }

    }

    /**
     * Returns false when the matching service finds a device for this row; the IP is used only for
     * logging.
     */
    private boolean shouldPersistDevice(DeviceInfo partialDeviceInfo, Ip ip) {
        if (this.deviceMatchingService.findMatchingDevice(partialDeviceInfo).isPresent()) {
            LOG.info("Found matching device at [{}]", ip);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes the DDF data first and then matches on the freshly read row, so serial, MAC and model
     * from the DDF take part in the match.
     */
    private boolean updatePartialDeviceFromDDF(DdfRootDevice rootDevice, Host host, DeviceInfo partialDeviceInfo) {
        Ip ip = host.toIp();
        LOG.info("Update partial SSDP device at [{}] using DDF", ip);
        DdfDevice ddfDevice = rootDevice.getDevice();
        DeviceTypeEnum deviceType = this.getUpnpDeviceType(rootDevice);
        this.updatePartialSSDPDevice(partialDeviceInfo, ddfDevice, deviceType, true);
        DeviceInfo updatedDeviceInfo = (DeviceInfo) this.dataStore.readOne(DeviceInfo.class, partialDeviceInfo.identity()).orElseThrow(IllegalStateException::new);
        return this.shouldPersistDevice(updatedDeviceInfo, ip);
    }

    /**
     * Only an online and authenticated driver causes the stored row to be reloaded by device id
     * and given the probe's credentials and the driver id. The change handler is called with true
     * in every case that reaches the end, using the partial row as passed when the driver is not
     * ready.
     */
    private List<DeviceInfo> updateDeviceByIpWithDriver(DriverInitializationData initializationData, DeviceInfo partialDevice, DeviceDriver driver) {
        if (driver.isOnline() && driver.isAuthenticated()) {
            Ip ip = partialDevice.getIp();
            LOG.info("Attempting to update device at [{}]", ip);
            try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
                partialDevice = (DeviceInfo) this.dataStore.readOne(DeviceInfo.class, DeviceInfo.Field.DEVICE_ID.isEqualTo(partialDevice.getDeviceId().get())).orElse(null);
                if (partialDevice == null) {
                    LOG.warn("This should not happen, we should have this device in the db. Couldn't update device at [{}]", ip);
                    // Returns before the change handler runs, so the device gets no driver update.
                    return Collections.emptyList();
                }

                if (initializationData.getCredentials().isPresent()) {
                    Credentials creds = (Credentials) initializationData.getCredentials().get();
                    partialDevice.setUsername(creds.getUser());
                    // Probe credentials overwrite the stored ones, using the same encryption and
                    // PBKDF2 key as setCredentialsIfAvailable.
                    partialDevice.setPassword(CryptoUtil.encryptString(creds.getPassword()));
                    partialDevice.setPasswordKey(HashUtil.getPBKDF2Hash(creds.getPassword()));
                }

                partialDevice.setDriver(driver.getDriverId());
                tx.commitAndClose();
            }
        }

        this.changeHandler.onUpdate(partialDevice.getId(), driver, true);
        return Collections.singletonList(partialDevice);
    }

    /**
     * With driver information, first checks whether this row duplicates a known device; if so the
     * known device takes the row's IP and connection data, the row is deleted and a duplicate is
     * thrown. Otherwise a usable driver id hands the row to the change handler, and anything else
     * marks it unauthenticated, which throws.
     */
    private void processDiscoveredDeviceWithDriver(DeviceInfo partialDevice, DeviceDriver driver) {
        LOG.info("Processing device at [{}] with driver [{}]", partialDevice.getHost(), driver.getDriverId());
        DeviceInformation info = driver.getDeviceInformation();
        if (info != null) {
            try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
                // When no match is found the transaction closes without commit; nothing was
                // changed inside it.
                DeviceInfo matchingDeviceInfo = (DeviceInfo) this.deviceMatchingService.findMatchingDevice(info, partialDevice).orElse(null);
                if (matchingDeviceInfo != null) {
                    Ip ip = partialDevice.getIp();
                    this.setIpAndReviveDeviceIfNecessary(matchingDeviceInfo, partialDevice, true);
                    this.dataStore.remove(partialDevice);
                    this.sendDeviceRemovedEvent(partialDevice);
                    tx.commitAndClose();
                    LOG.info("Removing partial device at [{}] because it matches a known device after having initialized Driver", ip);
                    throw new DuplicateDeviceException("Device at {} already exists. Ignoring device.", ip);
                }
            }
        }

        // An id that is null, empty or "Unknown" in any letter case, for example "unknown", counts
        // as not identified and leads to the unauthenticated path.
        if (info != null && !Strings.isNullOrEmpty(info.getId()) && !"Unknown".equalsIgnoreCase(info.getId())) {
            LOG.info("Updating device with driver information at [{}]", partialDevice.getHost());
            this.updateDeviceWithDriverInformation(driver, partialDevice);
        } else {
            LOG.info("Adding unauth device at [{}]", partialDevice.getHost());
            this.updateUnAuthDevice(partialDevice, Optional.of(driver));
        }

    }

    /**
     * On VXCORE a RECORDER row is first offered to the recorder manager, and success returns
     * normally. A RECORDER whose model is still an NSM model then fails with TIMED_OUT and a
     * RuntimeException. CAMERA, UNKNOWN and other RECORDER rows are marked unauthenticated, which
     * throws; any other type returns with no change.
     */
    private void probeUnknownUpnpDevice(Host host, DdfRootDevice ddfRootDevice, Optional<String> username, Optional<String> password, DeviceInfo partialDevice) {
        DdfDevice ddfDevice = ddfRootDevice.getDevice();
        if (this.productInformation.getProductType() == ProductInformation.ProductType.VXCORE && partialDevice.getType() == DeviceTypeEnum.RECORDER && this.handleDiscoveredRecorder(host, username, password, ddfDevice)) {
            return;
        }

        DeviceTypeEnum deviceType = partialDevice.getType();
        if (deviceType == DeviceTypeEnum.RECORDER && this.isNsmDevice(partialDevice.getModel())) {
            LOG.warn("Something went wrong with NSM discovery at [{}]", host);
            try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
                DeviceInfo d = (DeviceInfo) this.dataStore.readOne(DeviceInfo.class, partialDevice.identity()).orElse(null);
                if (d != null) {
                    // The status set is replaced, not merged, so INITIALIZING and UNAUTHENTICATED
                    // are dropped along with everything else.
                    d.setStatus(Set.of(DeviceStatusEnum.FAILED_TO_INITIALIZE));
                    d.setInitializationStatusReason(InitializationStatusReasonEnum.TIMED_OUT);
                }

                tx.commitAndClose();
            }

            throw new RuntimeException("Timed out while initializing NSM");
        }

        if (deviceType == DeviceTypeEnum.CAMERA || deviceType == DeviceTypeEnum.UNKNOWN || deviceType == DeviceTypeEnum.RECORDER) {
            LOG.info("Setting SSDP device at [{}] to unauthenticated for {} device", host, deviceType);
            this.updateUnAuthDevice(partialDevice, Optional.empty());
        }
    }

    /**
     * Asks the recorder manager to discover the recorder from the DDF name and the given
     * credentials; an empty answer returns false with no writes. Otherwise the data storage is
     * inserted if its id is new, and each device in its pool either updates the matching known row
     * or is inserted as a new row, all in one committed transaction.
     */
    private boolean handleDiscoveredRecorder(Host host, Optional<String> username, Optional<String> password, DdfDevice ddfDevice) {
        LOG.info("Handling discovered recorder at [{}]", host);
        NewDevice recorderDevice = NewDevice.builder().host(host).username(username.orElse(null)).password(password.orElse(null)).name(ddfDevice.getFriendlyName()).ip(host.toIp()).type(DeviceTypeEnum.RECORDER).build();
        Optional<DataStorageInfo> discoveredDataStorageInfo = this.recorderManager.discoverRecorder(recorderDevice);
        if (discoveredDataStorageInfo.isPresent()) {
            DataStorageInfo newDataStorageInfo = discoveredDataStorageInfo.get();
            try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
                Optional<DataStorageInfo> existingRecorder = this.dataStore.getById(DataStorageInfo.class, newDataStorageInfo.getId());
                if (!existingRecorder.isPresent()) {
                    this.dataStore.insert(newDataStorageInfo);
                }

                Set<DeviceInfo> recordersInPool = newDataStorageInfo.getDevices();
                for (DeviceInfo poolRecorder : recordersInPool) {
                    Optional<DeviceInfo> potentialRecorder = this.deviceMatchingService.findMatchingDevice(poolRecorder);
                    DeviceInfo recorder;
                    if (potentialRecorder.isPresent()) {
                        recorder = potentialRecorder.get();
                        // The known row takes IP, state, status and credentials from the pool
                        // entry, is undeleted, and is linked to the stored storage if one exists,
                        // else to the newly discovered one.
                        recorder.setIp(poolRecorder.getIp()).setDeleted(false).setState(poolRecorder.getState()).setStatus(poolRecorder.getStatus()).setUsername((String) poolRecorder.getUsername().orElse(null)).setPassword((String) poolRecorder.getPassword().orElse(null)).setDataStorage(existingRecorder.orElse(newDataStorageInfo));
                        // A pool entry with a username must also carry a password and a password
                        // key, since get() is called on both.
                        if (poolRecorder.getUsername().isPresent()) {
                            recorder.setUsername((String) poolRecorder.getUsername().get()).setPassword((String) poolRecorder.getPassword().get()).setPasswordKey((String) poolRecorder.getPasswordKey().get());
                        }

                        DeviceUtil.removeStatusIfPresent(recorder, DeviceStatusEnum.INITIALIZING);
                    } else {
                        recorder = (DeviceInfo) this.dataStore.insert(poolRecorder);
                    }

                    // Only when the storage already existed are the pool entry's storage link, the
                    // stored storage's device set and its stream source, retention, manual
                    // recording timeout and xcast settings refreshed from the discovered storage.
                    existingRecorder.ifPresent(poolRecorder::setDataStorage);
                    existingRecorder.ifPresent((stor) -> {
                        stor.addDevices(recorder).setVideoStreamSource(newDataStorageInfo.getVideoStreamSource()).setRetentionLimit(newDataStorageInfo.getRetentionLimit()).setManualRecordingTimeout(newDataStorageInfo.getManualRecordingTimeout()).setXcast(newDataStorageInfo.getXcast());
                    });
                }

                tx.commit();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Reloads the row; if it exists, clears model and credentials, sets ONLINE, adds
     * FAILED_TO_INITIALIZE and UNAUTHENTICATED with that reason, and drops INITIALIZING. With a
     * driver the change handler may add its user-required handling. It then throws
     * UnAuthorizedException in every case, even when the row was missing.
     */
    private void updateUnAuthDevice(DeviceInfo partialDevice, Optional<DeviceDriver> driverOpt) {
        try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
            DeviceInfo d = (DeviceInfo) this.dataStore.readOne(DeviceInfo.class, partialDevice.identity()).orElse(null);
            if (d != null) {
                LOG.info("Updating unauth device at [{}]", d.getHost());
                d.setModel("").setState(DeviceStateEnum.ONLINE);
                DeviceUtil.addStatusIfMissing(d, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                d.setInitializationStatusReason(InitializationStatusReasonEnum.UNAUTHENTICATED);
                DeviceUtil.addStatusIfMissing(d, DeviceStatusEnum.UNAUTHENTICATED);
                DeviceUtil.removeStatusIfPresent(d, DeviceStatusEnum.INITIALIZING);
                d.setUsername(null).setPassword(null).setPasswordKey(null);
                if (driverOpt.isPresent()) {
                    this.changeHandler.handleUserRequiredStatusIfNecessary(d, driverOpt.get());
                }
            }

            tx.commitAndClose();
        }

        throw new UnAuthorizedException();
    }

    /**
     * Looks only at the first child of the root device and that child's children; for example
     * root, then child0 with children [x, NSD type], gives true, while an NSD child under a second
     * top-level child is not seen.
     */
    private boolean isNsmMember(DdfDevice baseDevice) {
        if (baseDevice.getDeviceList() != null && !baseDevice.getDeviceList().isEmpty()) {
            DdfDevice meldavikDevice = (DdfDevice) baseDevice.getDeviceList().get(0);
            List<DdfDevice> ddfDeviceList = meldavikDevice.getDeviceList();
            if (ddfDeviceList != null && !ddfDeviceList.isEmpty()) {
                for (DdfDevice ddfDevice : ddfDeviceList) {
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

    /**
     * Downloads the DDF from the SSDP location, and on failure falls back to fetching from the NSM
     * ports directly. If any DDF was obtained, an answer on an NSM port goes to handleNsmManager;
     * otherwise an SSDP description that shows an NSM member is rejected.
     */
    private Optional<DeviceInfo> handleNsmPreemptively(Optional<SSDPDiscoveredDeviceInfo> ssdpDevice, Host host) {
        LOG.info("Handle NSMs preemptively");
        if (ssdpDevice.isPresent()) {
            DdfRootDevice ddfRootDevice = null;
            Optional<DdfRootDevice> managerDdf = Optional.empty();

            try {
                ddfRootDevice = (DdfRootDevice) DdfDownloadUtil.tryGetDiscoveredDeviceDdf(ssdpDevice.get(), this.jaxRsClient).orElse(null);
            } catch (Exception e) {
                LOG.warn("Caught exception while attempting to probe potential NSM with SSDP locationUri:", e);
                managerDdf = this.getNsmDdfRootDeviceIfNsmManager(host, Optional.empty());
                if (managerDdf.isPresent()) {
                    ddfRootDevice = managerDdf.get();
                }
            }

            if (ddfRootDevice != null) {
                // Skips a second round of port requests when the failure path already probed the
                // NSM ports.
                if (managerDdf.isEmpty()) {
                    managerDdf = this.getNsmDdfRootDeviceIfNsmManager(host, Optional.empty());
                }

                if (!managerDdf.isEmpty()) {
                    // Any NSM port answer ends the check here with handleNsmManager's result, even
                    // an empty one, so the member check below runs only when no port answered.
                    return this.handleNsmManager(managerDdf.get(), host);
                }

                if (this.isNsmMember(ddfRootDevice.getDevice())) {
                    LOG.info("NSM member at [{}], so ignoring it", host);
                    throw new DeviceNotSupportedException("NSM member at {}. Ignoring device", new Object[]{host});
                }
            }
        }

        return Optional.empty();
    }

    private Optional<DdfRootDevice> getNsmDdfRootDeviceIfNsmManager(Host host, Optional<Integer> usedPort) {
        List<Integer> portsToTry = new ArrayList<>(NSM_DDF_PORTS);
        if (usedPort.isPresent()) {
            // portsToTry holds Integer objects, so remove(Integer) removes that port value, not
            // the element at that index.
            portsToTry.remove(usedPort.get());
        }

        for (Integer port : portsToTry) {
            URI locationUri = UriBuilder.fromPath(NSM_DDF_PATH).scheme("http").host(host.toIp().toString()).port(port).build(new Object[0]);

            try {
                DdfRootDevice ddfRootDevice = this.jaxRsClient.target(locationUri).request().property("jersey.config.client.connectTimeout", this.discoveryTimeoutMs).property("jersey.config.client.readTimeout", 15000).get(DdfRootDevice.class);
                LOG.info("Found a service for NSM at [{}]", locationUri);
                return Optional.of(ddfRootDevice);
            } catch (Exception e) {
                LOG.info("Couldn't find a NSM service at [{}]", locationUri);
            }
        }

        return Optional.empty();
    }

    /**
     * Only the NSM5200 and NSM5300 model names qualify; other models return empty. Success looks
     * up the non-deleted row stored at the host IP, stamps its discovered time and announces it,
     * and returns that row, which may be empty. Failure stores an ONLINE placeholder with
     * TIMED_OUT and throws a RuntimeException.
     */
    private Optional<DeviceInfo> handleNsmManager(DdfRootDevice ddfRootDevice, Host host) {
        String modelName = (String) ddfRootDevice.getDevice().getModelName().orElse("");
        if (this.isNsmManagerDeviceByModelName(modelName)) {
            LOG.info("Preemptively discovering potential NSM at {}", host);
            // No credentials are passed, so the recorder manager gets only the host and the DDF
            // friendly name.
            boolean discoveredRecorder = this.handleDiscoveredRecorder(host, Optional.empty(), Optional.empty(), ddfRootDevice.getDevice());
            LOG.info("Handled NSM recorder at {}", host);
            if (discoveredRecorder) {
                try (DbTransaction tx = this.dataStore.beginReadWriteTransaction()) {
                    // The recorder manager is expected to have stored a row at this IP during
                    // handleDiscoveredRecorder; that row is what the caller receives.
                    Optional<DeviceInfo> nsmManager = this.dataStore.readOne(DeviceInfo.class, Query.and(new Operation[]{DeviceInfo.Field.IP.isEqualTo(host.toIp()), DeviceInfo.Field.DELETED.isEqualTo(false)}));
                    LOG.info("Finished setting up NSM manager at {}", host);
                    if (nsmManager.isPresent()) {
                        nsmManager.get().setDiscovered(DateTime.now());
                        this.sendDeviceAddedEvent(nsmManager.get());
                    }

                    tx.commitAndClose();
                    return nsmManager;
                }
            }

            LOG.warn("Unable to initialize NSM at [{}]", host);
            this.buildAndInsertDummyDevice(host, Optional.empty(), Optional.empty(), Optional.empty(), DeviceStateEnum.ONLINE, List.of(DeviceStatusEnum.FAILED_TO_INITIALIZE), InitializationStatusReasonEnum.TIMED_OUT);
            throw new RuntimeException("Timed out while initializing NSM");
        } else {
            return Optional.empty();
        }
    }

    /**
     * Manager model names plus "NSD" count as NSM; modelName must not be null, since equals is
     * called on it.
     */
    private boolean isNsmDevice(String modelName) {
        return this.isNsmManagerDeviceByModelName(modelName) || modelName.equals("NSD");
    }

    private boolean isNsmManagerDeviceByModelName(String modelName) {
        return modelName.equals("NSM5200") || modelName.equals("NSM5300");
    }

    /**
     * Maps the DDF device type URN to a stored type. For the generic Basic URN, NSM model names
     * count as recorders, and anything else is left to the Meldavik driver to choose between camera
     * and encoder. Unrecognised URNs map to UNKNOWN.
     */
    private DeviceTypeEnum getUpnpDeviceType(DdfRootDevice rootDevice) {
        DdfDevice ddfDevice = rootDevice.getDevice();
        String deviceType = ddfDevice.getDeviceType();
        // The DDF device type must not be null, since a switch on a null String throws
        // NullPointerException.
        switch (deviceType) {
            case "urn:schemas-meldavik-com:device:VxPro:1":
                return DeviceTypeEnum.ALL_IN_ONE;
            case "urn:schemas-meldavik-com:device:VxCore:1":
                return DeviceTypeEnum.CORE_SERVER;
            case "urn:schemas-meldavik-com:device:VxAnalytic:1":
                return DeviceTypeEnum.ANALYTIC_SERVER;
            case "urn:schemas-meldavik-com:device:VxStorage:1":
                return DeviceTypeEnum.RECORDER;
            case "urn:schemas-upnp-org:device:Basic:1": {
                String modelName = (String) ddfDevice.getModelName().orElse("");
                if (this.isNsmDevice(modelName)) {
                    return DeviceTypeEnum.RECORDER;
                }

                // The driver's DeviceTypeEnum is a different type from the stored one, so each
                // constant is mapped by hand; any driver type other than CAMERA or ENCODER becomes
                // UNKNOWN.
                com.meldavik.camera.driver.api.DeviceTypeEnum typeFromDriver = MeldavikDeviceDriver.getDeviceType(rootDevice.getDevice(), com.meldavik.camera.driver.api.DeviceTypeEnum.CAMERA, modelName);
                if (typeFromDriver == com.meldavik.camera.driver.api.DeviceTypeEnum.CAMERA) {
                    return DeviceTypeEnum.CAMERA;
                } else if (typeFromDriver == com.meldavik.camera.driver.api.DeviceTypeEnum.ENCODER) {
                    return DeviceTypeEnum.ENCODER;
                } else {
                    return DeviceTypeEnum.UNKNOWN;
                }
            }
            default:
                return DeviceTypeEnum.UNKNOWN;
        }
    }

    /**
     * Without a manufacturer in the DDF, the server and recorder types are taken to be Meldavik, and
     * anything else gets "unknown".
     */
    private String getVendorIfKnown(Optional<String> vendorOpt, DeviceTypeEnum deviceType) {
        // A manufacturer present in the DDF is used as given, even for server and recorder types.
        if (vendorOpt.isPresent()) {
            return vendorOpt.get();
        } else {
            switch (deviceType) {
                case ALL_IN_ONE:
                case CORE_SERVER:
                case ANALYTIC_SERVER:
                case RECORDER:
                    return "Meldavik";
                default:
                    return "unknown";
            }
        }
    }

    /**
     * Unlike updateDeviceByIpWithDriver, this passes false as the third onUpdate argument.
     */
    private void updateDeviceWithDriverInformation(DeviceDriver driver, DeviceInfo dev) {
        this.changeHandler.onUpdate(dev.getId(), driver, false);
    }

    /**
     * For example, VXCORE restricts {CORE_SERVER, ALL_IN_ONE}, while VXPRO also restricts RECORDER
     * and ANALYTIC_SERVER; the set only grows, so a repeated call adds nothing new.
     */
    private void addRestrictedDeviceTypes() {
        this.restrictedDeviceTypes.add(DeviceTypeEnum.CORE_SERVER);
        this.restrictedDeviceTypes.add(DeviceTypeEnum.ALL_IN_ONE);
        if (this.productInformation.getProductType() == ProductInformation.ProductType.VXPRO) {
            this.restrictedDeviceTypes.add(DeviceTypeEnum.RECORDER);
            this.restrictedDeviceTypes.add(DeviceTypeEnum.ANALYTIC_SERVER);
        }

    }

    /**
     * Builds an unsaved row. The id and type come from the driver information when given;
     * otherwise a random UUID and UNKNOWN are used. The type is mapped by enum constant name, so
     * valueOf throws IllegalArgumentException for a driver type with no stored constant of the
     * same name. Missing model, vendor or firmware become empty strings and the port defaults to
     * 80.
     */
    private DeviceInfo buildInitialDevice(Host host, Optional<Integer> port, Optional<String> username, Optional<String> password, DeviceInformation deviceInformation, DeviceStateEnum state, List<DeviceStatusEnum> status, InitializationStatusReasonEnum reason) {
        String id = UUID.randomUUID().toString();
        DeviceTypeEnum type = DeviceTypeEnum.UNKNOWN;
        if (deviceInformation != null) {
            id = deviceInformation.getId() == null ? id : deviceInformation.getId();
            if (deviceInformation.getDeviceType() != null) {
                type = DeviceTypeEnum.valueOf(deviceInformation.getDeviceType().name());
            }
        }

        DeviceInfo device = DeviceInfo.builder().ip(host.toIp()).id(id).port(port.orElse(80)).type(type).state(state).addStatus(status).initializationStatusReason(reason).model(deviceInformation == null ? "" : Strings.nullToEmpty(deviceInformation.getModelNumber())).vendor(deviceInformation == null ? "" : Strings.nullToEmpty(deviceInformation.getVendor())).version(deviceInformation == null ? "" : Strings.nullToEmpty(deviceInformation.getFirmwareVersion())).discovered(DateTime.now()).build();
        this.setCredentialsIfAvailable(device, username, password);
        return device;
    }

    /**
     * A password without a username is ignored; with both, the stored password is encrypted and a
     * PBKDF2 hash is kept as the password key.
     */
    private void setCredentialsIfAvailable(DeviceInfo device, Optional<String> username, Optional<String> password) {
        if (username.isPresent()) {
            device.setUsername(username.get());
            if (password.isPresent()) {
                String pass = password.get();
                device.setPassword(CryptoUtil.encryptString(pass));
                device.setPasswordKey(HashUtil.getPBKDF2Hash(pass));
            }
        }

    }

    /**
     * Inserts without checking for an existing row at the host and always sends the added event;
     * state, statuses and reason are whatever the caller passes.
     */
    private DeviceInfo buildAndInsertDummyDevice(Host host, Optional<Integer> port, Optional<String> username, Optional<String> password, DeviceStateEnum state, List<DeviceStatusEnum> status, InitializationStatusReasonEnum reason) {
        DeviceInfo device = this.buildInitialDevice(host, port, username, password, null, state, status, reason);
        this.dataStore.insert(device);
        this.sendDeviceAddedEvent(device);
        return device;
    }

    /**
     * Refreshes routed to this class are limited to UNKNOWN-typed devices.
     */
    public Set<DeviceTypeEnum> getTypesHandled() {
        return EnumSet.of(DeviceTypeEnum.UNKNOWN);
    }

    /**
     * On each update of a device of interest, checks on another thread whether it left the
     * unauthenticated state.
     */
    private class DeviceAuthDbHook implements DbHook<DeviceInfo> {
        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            if (DiscoveryHelper.TYPES_OF_INTEREST.contains(modified.getType())) {
                // ParallelUtil runs the check asynchronously, so the database update does not wait
                // for the event report.
                ParallelUtil.doAsynchronous(() -> {
                    DiscoveryHelper.this.sendDeviceModifiedEventIfNecessary(original, modified);
                });
            }
        }
    }

    /**
     * Reports ADMIN_DEVICE_MODIFIED when the original had the UNAUTHENTICATED status or reason and
     * the modified row lacks the status or the reason. For example, original status
     * {UNAUTHENTICATED} with reason UNAUTHENTICATED and modified status {} with the same reason
     * reports; a modified row keeping both does not.
     */
    private void sendDeviceModifiedEventIfNecessary(DeviceInfo original, DeviceInfo modified) {
        DeviceStatusEnum unauthStatus = DeviceStatusEnum.UNAUTHENTICATED;
        InitializationStatusReasonEnum unauthInitReason = InitializationStatusReasonEnum.UNAUTHENTICATED;
        if ((DeviceUtil.hasStatus(original, unauthStatus) || DeviceUtil.hasInitReason(original, unauthInitReason)) && (!DeviceUtil.hasStatus(modified, unauthStatus) || !DeviceUtil.hasInitReason(modified, unauthInitReason))) {
            Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            eventProps.put(EventPropertyKey.DEVICE_ID, original.getId());
            // MOD_ORIGINAL holds the original's full properties and MOD_CHANGES only what differs
            // in the modified row.
            Map<String, Object> modOriginal = DeviceUtil.buildDeviceProperties(original);
            Map<String, Object> modChanges = DeviceUtil.buildModChanges(modified, modOriginal);
            eventProps.put(EventPropertyKey.MOD_ORIGINAL, modOriginal);
            eventProps.put(EventPropertyKey.MOD_CHANGES, modChanges);
            this.eventReporter.report(InternalSituationTypeEnum.ADMIN_DEVICE_MODIFIED, eventProps);
        }

    }

    /**
     * Assigns devices to the local recorder manager on another thread: on insert when no user is
     * in the auth context, and on update when the type changes into a type of interest.
     */
    private class DiscoveredDeviceAssignmentHandler implements DbHook<DeviceInfo> {
        @Override
        public void postInsert(DeviceInfo device) {
            // Inserts made with a user in the auth context are skipped by this hook.
            if (!DiscoveryHelper.this.auth.getContextUser().isPresent()) {
                if (DiscoveryHelper.TYPES_OF_INTEREST.contains(device.getType())) {
                    ParallelUtil.doAsynchronous(() -> {
                        DiscoveryHelper.this.assignDevice(device, device.getDriver().map(UUID::toString));
                    });
                }

            }
        }

        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            // For example, a row going from UNKNOWN to CAMERA is assigned, while an update that
            // keeps CAMERA is not.
            if (DiscoveryHelper.TYPES_OF_INTEREST.contains(modified.getType()) && modified.getType() != original.getType()) {
                ParallelUtil.doAsynchronous(() -> {
                    DiscoveryHelper.this.assignDevice(modified, modified.getDriver().map(UUID::toString));
                });
            }
        }
    }

    /**
     * Assignment goes to the local recorder manager with a literal first argument. Only an OK
     * response produces ADMIN_DEVICE_ASSIGNED, with the response message as the assignment id; any
     * other code reports nothing. localDataStorageId must be present here, and this hook is
     * registered only on VXPRO, where start() looked it up.
     */
    private void assignDevice(DeviceInfo device, Optional<String> driverId) {
        LOG.debug("Assigning device [{}] to local Pro", device.getIp());
        AssignmentResponse response = this.recorderManager.assign("Local recorder manager ignores this argument", device.getId(), Optional.empty(), driverId, Optional.empty());
        if (response.getCode() == AssignmentResponseCode.OK) {
            Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            eventProps.put(EventPropertyKey.DATA_STORAGE_ID, this.localDataStorageId.get());
            eventProps.put(EventPropertyKey.DEVICE_ASSIGNMENT_ID, response.getMessage());
            eventProps.put(EventPropertyKey.DEVICE_ID, device.getId());
            eventProps.put(EventPropertyKey.DEVICE_IP, device.getIp());
            device.getHostname().ifPresent((hostname) -> {
                eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname);
            });
            device.getName().ifPresent((name) -> {
                eventProps.put(EventPropertyKey.DEVICE_NAME, name);
            });
            this.eventReporter.report(InternalSituationTypeEnum.ADMIN_DEVICE_ASSIGNED, eventProps);
        }

    }

    /**
     * Probes with the data stored in the row; local affects only the log line. With a driver the
     * normal post-probe path runs and a DuplicateDeviceException is caught and ignored; without
     * one the row is marked unauthenticated and UnAuthorizedException reaches the caller.
     */
    public void refreshDevice(DeviceInfo device, boolean local) {
        LOG.info("Triggering refresh of {} device {} ({})", new Object[]{device.getType(), device.getId(), local ? "local" : "clustered"});
        DriverInitializationData initializationData = DeviceUtil.buildDriverInitData(device);
        Optional<DeviceDriver> driverOpt = this.driverManager.probeDevice(Collections.emptyList(), initializationData);
        if (driverOpt.isPresent()) {
            DeviceDriver driver = driverOpt.get();
            LOG.info("Found driver [{}] for device at [{}] on refresh", driver, device.getIp());

            try {
                this.processDiscoveredDeviceWithDriver(device, driver);
            } catch (DuplicateDeviceException e) {
            }
        } else {
            LOG.warn("Couldn't find a driver on device refresh for device at [{}]", device.getIp());
            this.updateUnAuthDevice(device, Optional.empty());
        }

    }
}
