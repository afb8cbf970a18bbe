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
import com.meldavik.camera.driver.meldavik.MeldavikDeviceDriver;
import com.meldavik.camera.driver.util.DdfDownloadUtil;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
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
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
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

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DiscoveryHelper implements SpecializedDeviceRefresher {
    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryHelper.class);

    private static final String NSD_DEVICE_TYPE = "urn:schemas-meldavik-com:device:NSD:1";

    private static final int PING_TIMEOUT_IN_MS = 5000;
    private static final Set<DeviceTypeEnum> TYPES_OF_INTEREST = EnumSet.copyOf(DriverManager.DRIVER_DEVICE_TYPES);

    private DataStore dataStore;
    private DriverManager driverManager;
    private DeviceMatchingService deviceMatchingService;

    private RecorderManager recorderManager;
    private ConfigStore configStore;
    private DiscoveryProcessorConfig discoveryConfig;
    private Client jaxRsClient;
    private ProductInformation productInformation;
    private DeviceChangeHandlerImpl changeHandler;
    private Authorization auth;
    private EventReporting eventReporter;
    private DiscoveredDeviceAssignmentHandler assignmentDbHook = new DiscoveredDeviceAssignmentHandler();
    private int discoveryTimeoutMs;
    private Optional<String> localDataStorageId = Optional.empty();

    /**
     * Device types that are marked as not supported when discovered over SSDP
     */
    private Set<DeviceTypeEnum> restrictedDeviceTypes = EnumSet.noneOf(DeviceTypeEnum.class);

    @Inject
    public DiscoveryHelper(DriverManager driverManager, DataStore dataStore,
                           DeviceMatchingService deviceMatchingService,
                           DeviceChangeHandlerImpl changeHandler, RecorderManager recorderManager,
                           Authorization auth, ProductInformation productInformation, ConfigStore configStore,
                           EventReporting eventReporter) {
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
        this.discoveryConfig = this.configStore.getConfig(DiscoveryProcessorConfig.class.getName(),
                DiscoveryProcessorConfig.builder().build(), Boolean.valueOf(true));

        this.discoveryTimeoutMs = this.discoveryConfig.getDiscoveryTimeoutMs();
        this.jaxRsClient = new HttpClientBuilder().withSslSupport().withXmlSupport(new JacksonXmlModule()).
                connectTimeout(this.discoveryTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(this.discoveryTimeoutMs, TimeUnit.MILLISECONDS).build();
        addRestrictedDeviceTypes();

        // The assignment hook and the local storage id are set up only on VxPro; other products
        // never assign devices automatically.
        if(productInformation.getProductType() == ProductInformation.ProductType.VXPRO) {
            localDataStorageId = dataStore.readOne(DataStorageInfo.class,
                    DataStorageInfo.Field.LOCAL.isEqualTo(true)).map(DataStorageInfo::getId);
            // every time a device is added/modified, and if its type is of interest we'll post it to assignment mgr
            dataStore.registerDbHook(DeviceInfo.class, assignmentDbHook);
        }  
    }

    @Deactivate
    public void stop() {
        // Each shutdown step is suppressed on its own, so a failure closing the client still lets
        // the hook be unregistered.
        Suppressor.start().doSuppressed(jaxRsClient::close).doSuppressed(() -> dataStore.unregisterDbHook(DeviceInfo.class, assignmentDbHook));
    }

    /**
     * If device state is not ONLINE, we will only add the device with
     * state OFFLINE. We assume the user will retry the discovery mechanism when the device has come back online.
     *
     * @param host
     * @param port
     * @param driverId
     * @param username
     * @param password
     * @return {@code List<DeviceInfo>} either empty list or a list of one device with right attributes.
     */
    public List<DeviceInfo> discoverDeviceViaDriver(Host host, Optional<Integer> port,
                                                    UUID driverId, Optional<String> username, Optional<String> password) {
        // The port defaults to 80 for probing; buildInitialDevice also stores 80 when no port is
        // given.
        DriverInitializationData initializationData = DriverInitializationData.builder().host(host)
                .port(port.orElse(80)).credentials(Credentials.forOptional(username, password).orElse(null))
                .driverType(driverId).build();
        // An empty list of discovered devices means the probe relies only on the host, port,
        // credentials and requested driver id.
        Optional<DeviceDriver> driverOpt = driverManager.probeDevice(Collections.emptyList(), initializationData);

        // With no driver, a dummy record is still inserted so the host is tracked: ONLINE when it
        // answers a reachability check within 5000 ms, OFFLINE with CONNECT_FAILED otherwise.
        if (driverOpt.isEmpty()) {
            try {
                if (host.toAddress().isReachable(PING_TIMEOUT_IN_MS)) {
                    return Collections.singletonList(buildAndInsertDummyDevice(host, port, username, password,
                            DeviceStateEnum.ONLINE, List.of(DeviceStatusEnum.FAILED_TO_INITIALIZE),
                            InitializationStatusReasonEnum.UNKNOWN));
                } else {
                    LOG.warn("Unable to reach IP at {}", host);
                    return Collections.singletonList(buildAndInsertDummyDevice(host, port, username, password,
                            DeviceStateEnum.OFFLINE, List.of(DeviceStatusEnum.FAILED_TO_INITIALIZE),
                            InitializationStatusReasonEnum.CONNECT_FAILED));
                }
            } catch (IOException e) {
                LOG.warn("Caught exception while trying to reach potential device at {}:", host, e);
                return Collections.emptyList();
            }
        } else if (driverOpt.get().getDeviceInformation() == null ) {
            return Collections.singletonList(buildAndInsertDummyDevice(host, port, username, password,
                    DeviceStateEnum.ONLINE, List.of(DeviceStatusEnum.UNAUTHENTICATED),
                    InitializationStatusReasonEnum.UNKNOWN));
        }
        // The id falls back to a random UUID when the driver reports none, so matching below
        // depends on the device information and the host, not on this id.
        DeviceInfo partialDevice = buildInitialDevice(host, port, username, password,
                driverOpt.get().getDeviceInformation(), DeviceStateEnum.ONLINE,
                List.of(DeviceStatusEnum.INITIALIZING, DeviceStatusEnum.UNAUTHENTICATED), null);
        partialDevice.setName("UnknownDevice");
        //Additional checks for duplication based on
        //other ONVIF mechanisms. Sometimes the ip could change...
        Optional<DeviceInfo> devOpt = this.deviceMatchingService.findMatchingDevice(driverOpt.get().getDeviceInformation(), host);

        // A matched known device is updated in place and returned; the new partial record is never
        // inserted.
        if (devOpt.isPresent()) {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                Optional<DeviceInfo> temp = dataStore.getById(DeviceInfo.class, devOpt.get().getId());
                // temp.get() assumes the matching service returned an id that still exists in the
                // store.
                setIpAndReviveDeviceIfNecessary(temp.get(), partialDevice);
                tx.commitAndClose();
                return Collections.singletonList(temp.get());
            }
        } else {
            // The partial record is inserted and announced before the driver update, so the added
            // event never waits for authentication.
            dataStore.insert(partialDevice);
            sendDeviceAddedEvent(partialDevice);
            return updateDeviceByIpWithDriver(initializationData, partialDevice, driverOpt.get());
        }

    }

    /**
     *  If we already know the device, just set the ip to the new ip if its different now.
     *  Additionally, if the device has been marked as deleted previously, but we find that its alive again,
     *  just restore it. Ensure that it should not already be in the db before calling this method
     *
     *  @param originalDev the existing DeviceInfo at its old IP
     *  @param partialDevice the partial DeviceInfo record at its new IP
     *  @throws DuplicateDeviceException, device was an {@link DeviceTypeEnum#ALL_IN_ONE} or {@link DeviceTypeEnum#CORE_SERVER}
     */
    private void setIpAndReviveDeviceIfNecessary(DeviceInfo originalDev, DeviceInfo partialDevice)  {
        LOG.info("Known device which was at [{}], now potentially at a new IP [{}]",
                originalDev.getIp(), partialDevice.getIp());
        //we currently don't handle setting new IP for vxcore or vxpro
        if (originalDev.getType() == DeviceTypeEnum.ALL_IN_ONE
                || originalDev.getType() == DeviceTypeEnum.CORE_SERVER) {
            // Core and all-in-one servers are never moved to a new IP; the exception aborts the
            // caller's transaction before any change is committed.
            throw new DuplicateDeviceException("Existing device at {}. Ignoring device", partialDevice.getHost());
        }
        originalDev.setIp(partialDevice.getIp());
        // A deleted device that is found again is restored, not added as a second record.
        if (originalDev.isDeleted()) {
            LOG.info("Reviving device at [{}]. Device is alive now.", partialDevice.getIp());
            originalDev.setDeleted(false);
        }
        originalDev.setDiscovered(DateTime.now());
        // The event carries the new partial record, so its id may be a fresh one and not the id of
        // the revived device.
        sendDeviceAddedEvent(partialDevice);
    }

    /**
     * Main method to process device discovered for an IP.
     *
     * @param discoveredDevice {@code List<DiscoveredDeviceInfo>}
     * @param host             IP of the discovered device
     * @param port             optional port
     * @param username         optional username
     * @param password         optional password
     * @throws DeviceNotAvailableException If device can't initialize or match
     */
    public void onDiscoveryForDeviceAtHost(List<DiscoveredDevice> discoveredDevice, Host host,
                                           Optional<Integer> port, Optional<String> username, Optional<String> password)
            throws DeviceNotAvailableException {
        // Only the first SSDP entry is used; any other protocols in the list still go to the
        // driver probe later, which receives the full list.
        Optional<SSDPDiscoveredDeviceInfo> ssdpDeviceOpt = discoveredDevice.stream()
                .filter(d -> d.getDiscoveryProtocol()
                        == DiscoveredDevice.DiscoveryProtocolType.SSDP).findAny().map(SSDPDiscoveredDeviceInfo.class::cast);

        //The next two statements populate the partialDevice with partial information from discovery (SSDP or WS)
        // without initializing the driver. We also set status as INITIALIZING and add this entry to the DB.
        //If a device is already present at this host, or a device with the same id is found,
        //addPartialDevice returns null and the partial device is ignored.
        DeviceInfo partialDevice = addPartialDevice(host, port, username, password, discoveredDevice, ssdpDeviceOpt);
        if(partialDevice == null) {
            LOG.info("We didn't create an unique device entry for [{}], " +
                            "cause it was a duplicate device or we just revived it", host);
            return;
        } else {
            LOG.info("Added partial device at [{}] with [{}] response", host, ssdpDeviceOpt.isPresent() ? 
            "SSDP" : "ONVIF-WS/no" );
        }
        // The DDF download and classification happen only for SSDP discoveries; ONVIF-WS or empty
        // discoveries go straight to the driver probe with the partial record as stored.
        if (ssdpDeviceOpt.isPresent()) {
            SSDPDiscoveredDeviceInfo ssdpDevice = ssdpDeviceOpt.get();
            //Download DDF to obtain rootDevice
            DdfRootDevice rootDevice = null;
            try {
                rootDevice = DdfDownloadUtil.tryGetDiscoveredDeviceDdf(ssdpDevice, jaxRsClient).orElse(null);
            } catch (Exception e) {
                //Device didn't respond. Possible causes:
                //1. Timeout (SSDP's MX header did not match the response time of device).
                //2. connection refused (this is not an SSDP device, or TCP is down)
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    partialDevice = dataStore.readOne(DeviceInfo.class, partialDevice.identity()).orElseThrow(IllegalStateException::new);
                    DeviceUtil.removeStatusIfPresent(partialDevice, DeviceStatusEnum.INITIALIZING);
                    if (e instanceof ProcessingException) {
                        // Only a cause whose exact class matches counts here; subclasses of these
                        // timeout types fall through to the other branches.
                        if (e.getCause().getClass() == ConnectTimeoutException.class
                                || e.getCause().getClass() == SocketTimeoutException.class) {
                            //timeout occured which is unauthorized or timeout, because it is our http client
                            LOG.info("Connection timed out while attempting to get DDF for [{}]", ssdpDevice.getHost());
                            DeviceUtil.removeStatusIfPresent(partialDevice, DeviceStatusEnum.UNAUTHENTICATED);
                            DeviceUtil.addStatusIfMissing(partialDevice, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                            partialDevice.setInitializationStatusReason(InitializationStatusReasonEnum.TIMED_OUT);
                        } else if (e.getCause().getClass() == HttpHostConnectException.class) {
                            LOG.info("Connection refused while attempting to get DDF for [{}]", ssdpDevice.getHost());
                        }
                    } else {
                        DeviceUtil.addStatusIfMissing(partialDevice, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                        DeviceUtil.removeStatusIfPresent(partialDevice, DeviceStatusEnum.UNAUTHENTICATED);
                        partialDevice.setInitializationStatusReason(InitializationStatusReasonEnum.UNKNOWN);
                    }
                    tx.commitAndClose();
                }
                // Every DDF download failure ends processing here, so the driver is never probed
                // for this host.
                return;
            }
            // An empty download result skips all DDF checks and continues to the driver probe with
            // the discovery data only.
            if (rootDevice != null) {
                ssdpDevice.setDdfRootDevice(rootDevice);
                // The NSM check runs before the restricted-type check, so NSM members are removed
                // even when their type would be restricted.
                if (isNsmMember(rootDevice.getDevice())) {
                    LOG.info("NSM member at [{}], so ignoring it", host);
                    //clean up the partialDevice entry created above
                    dataStore.remove(partialDevice);
                    throw new DeviceNotSupportedException("NSM member at {}. Ignoring device", host);
                } else
                if (isUnsupportedDevice(ssdpDevice, partialDevice)) {
                    //the device is not supported, but has been updated in the database to
                    //reflect FAILED_TO_INITIALIZE and associated information
                    if (!shouldPersistDevice(partialDevice, ssdpDevice.getHost().toIp())) {
                        LOG.info("After downloading DDF, found that device {} is a known device at a new IP {}",
                                partialDevice.getId(), partialDevice.getIp());
                        dataStore.remove(partialDevice);
                        throw new DuplicateDeviceException("Existing device at {}. Ignoring device",
                                ssdpDevice.getHost());
                    }
                    return;
                } else if (!updatePartialDeviceFromDDF(ssdpDevice, partialDevice)) {
                    LOG.info("After downloading DDF, found that device {} is a known device at a new IP {}",
                            partialDevice.getId(), partialDevice.getIp());
                    dataStore.remove(partialDevice);
                    throw new DuplicateDeviceException("Existing device {}. Ignoring device.",
                            ssdpDevice.getHost());
                }
            }
        }

        //Since we know that this is a supported device, we can initialize driver from the record in the database
        partialDevice = dataStore.getById(DeviceInfo.class, partialDevice.getId()).orElseThrow(IllegalArgumentException::new);

        DriverInitializationData initializationData = DeviceUtil.buildDriverInitData(partialDevice);
        LOG.info("Trying to probe device at [{}]", initializationData.getHost());
        Optional<DeviceDriver> driverOpt = driverManager.probeDevice(discoveredDevice, initializationData);
        
        if (driverOpt.isPresent()) {
            DeviceDriver driver = driverOpt.get();
            LOG.info("Driver is present for host [{}]. Is online? [{}]", host, driverOpt.get().isOnline());
            processDiscoveredDeviceWithDriver(partialDevice, driver);
        } else {
            //try generating partial device from discovery information from SSDP
            Optional<SSDPDiscoveredDeviceInfo> ssdpDevice = DiscoveryDriverInformation
                    .getDiscoveryInfoByType(discoveredDevice, SSDPDiscoveredDeviceInfo.class);
            // Only an SSDP discovery with a downloaded DDF reaches the UPnP probe; an SSDP entry
            // without a DDF falls through to the unauthenticated or unreachable path.
            if (ssdpDevice.isPresent() && ssdpDevice.flatMap(SSDPDiscoveredDeviceInfo::getDdfRootDevice).isPresent()) {
                LOG.info("Going to probe unknown device at [{}]", host);
                probeUnknownUpnpDevice(ssdpDevice.get(), username, password, partialDevice);
            } else {
                // Any discovery response counts as evidence that the device exists, so it is kept
                // as unauthenticated rather than marked unreachable.
                if(!discoveredDevice.isEmpty()) {
                    updateUnAuthDevice(partialDevice);
                } else {
                    //there's no evidence that this is a valid discoverable device.
                    //In order to potentially recover later, this is marked as an unreachable status.
                    updateUnreachableDevice(partialDevice);
                }
            }
        }
    }

    /**
     * Method updates device in DB with information that it was not reachable.
     * The INITIALIZING status is removed, FAILED_TO_INITIALIZE status is set
     * and the device is marked offline.
     *
     * @throws DeviceNotAvailableException always, after the update
     */

    private void updateUnreachableDevice(DeviceInfo partialDevice) throws DeviceNotAvailableException {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            partialDevice = dataStore.readOne(DeviceInfo.class, partialDevice.identity()).orElseThrow(IllegalStateException::new);
            // Reset to remove INITIALIZING status
            partialDevice.setState(DeviceStateEnum.OFFLINE).setStatus(Set.of(DeviceStatusEnum.FAILED_TO_INITIALIZE))
                    .setInitializationStatusReason(InitializationStatusReasonEnum.CONNECT_FAILED);
            tx.commitAndClose();
        }
        throw new DeviceNotAvailableException("Offline device which failed to initialize");
    }

    /**
     * Checks for duplication and if none is found, adds a new partial device in the database, with status INITIALIZING.
     * If a duplication is found, {@link DiscoveryHelper#setIpAndReviveDeviceIfNecessary(DeviceInfo, DeviceInfo)}
     * is called on it
     *
     * @param host discovered IP
     * @param port associated port
     * @param username optional username
     * @param password optional password
     * @param discoveredDevice discovered protocol information
     * @param ssdpDevice SSDP information
     */
    private DeviceInfo addPartialDevice(Host host, Optional<Integer> port, Optional<String> username,
                                        Optional<String> password, List<DiscoveredDevice> discoveredDevice,
                                        Optional<SSDPDiscoveredDeviceInfo> ssdpDevice) {
        //search by host, only those devices which are not YET in the system and not deleted
        List<DeviceInfo> existingDevices = dataStore.readAll(DeviceInfo.class,
                Query.and(
                        DeviceUtil.buildHostQuery(host),
                        DeviceInfo.Field.SYSTEM.doesNotExist(),
                        DeviceInfo.Field.DELETED.isEqualTo(false)
                ));
        if (!existingDevices.isEmpty()) {
            LOG.info("Looks like this device at {} is already present in the db, so rejecting this add", host);
            return null;
        }
        DeviceInfo partialDevice = null;
        // This random id is kept only when no SSDP entry exists; with SSDP the USN becomes the id,
        // so repeat SSDP discoveries resolve to the same record.
        String id = UUID.randomUUID().toString();
        if (!ssdpDevice.isPresent() && discoveredDevice.isEmpty()) {
            //pick random ID and mark as unknown
            partialDevice = DeviceInfo.builder().ip(host.toIp()).port(port.orElse(null))
                    .state(DeviceStateEnum.ONLINE)
                    .addStatus(List.of(DeviceStatusEnum.INITIALIZING, DeviceStatusEnum.UNAUTHENTICATED))
                    .type(DeviceTypeEnum.UNKNOWN).id(id)
                    .model("").vendor("").version("").discovered(DateTime.now()).build();
        } else {
            // SSDP data is preferred over the first entry of the list when both are present.
            DiscoveredDevice device = ssdpDevice.isPresent() ? ssdpDevice.get() : discoveredDevice.get(0);
            if (ssdpDevice.isPresent()) {
               id = ssdpDevice.get().getUsn();
            }
            LOG.info("[{}] Going to add device with id {} at {}", device.getDiscoveryProtocol(), id, device.getHost());

            partialDevice = DeviceInfo.builder().ip(host.toIp()).port(port.orElse(null))
                    .state(DeviceStateEnum.ONLINE)
                    .addStatus(List.of(DeviceStatusEnum.INITIALIZING, DeviceStatusEnum.UNAUTHENTICATED))
                    .type(DeviceTypeEnum.UNKNOWN)
                    .name(DiscoveryDriverInformation.getDeviceNameFromDiscoveredDevice(discoveredDevice, true))
                    .model(Strings.nullToEmpty(DiscoveryDriverInformation.getDeviceModelFromDiscoveredDevice(discoveredDevice)))
                    .vendor("").version("")
                    .id(id).discovered(DateTime.now()).build();
        }
        // The credentials given for this address go with the record, so the driver probe can log in.
        if (username.isPresent()) {
            partialDevice.setUsername(username.get())
                    .setPassword(password.map(CryptoUtil::encryptString).orElse(null))
                    .setPasswordKey(password.map(HashUtil::getPBKDF2Hash).orElse(null));
        }
        //If a duplicate ID entry is found, we update the device and return null.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<DeviceInfo> devByIdOpt = dataStore.getById(DeviceInfo.class, partialDevice.getId());
            if (devByIdOpt.isPresent()) {
                // A duplicate id revives or re-addresses the existing device and returns null,
                // which callers treat as "nothing new to process".
                setIpAndReviveDeviceIfNecessary(devByIdOpt.get(), partialDevice);
                tx.commitAndClose();
                return null;
            }
            partialDevice = dataStore.insert(partialDevice);
            LOG.info("Checked device at [{}] with ID {} with no matches, so adding to the db",
                      host, id);
            sendDeviceAddedEvent(partialDevice);
            tx.commitAndClose();
        }
        return partialDevice;
    }

    private void sendDeviceAddedEvent(DeviceInfo device) {
        Map<EventPropertyKey, Object> eventProps = new HashMap<>();
        eventProps.put(EventPropertyKey.DEVICE_ID, device.getId());
        eventProps.put(EventPropertyKey.DEVICE_IP, device.getIp());
        device.getHostname().ifPresent(hostname -> eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname));
        device.getName().ifPresent(name -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));

        this.eventReporter.report(InternalSituationTypeEnum.ADMIN_DEVICE_ADDED, eventProps);
    }

    private boolean isUnsupportedDevice(SSDPDiscoveredDeviceInfo partialSSDPDevice, DeviceInfo partialDeviceInfo) {
        // The caller sets the DDF root device before this call, so get() always finds a value.
        DdfRootDevice rootDevice = partialSSDPDevice.getDdfRootDevice().get();
        DdfDevice ddfDevice = rootDevice.getDevice();
        DeviceTypeEnum deviceType = getUpnpDeviceType(rootDevice);
        // The restricted set is built in start(); before that it is empty and nothing is treated
        // as unsupported.
        if (!this.restrictedDeviceTypes.contains(deviceType)) {
            return false;
        }
        LOG.info("Update unsupported partial {} device at [{}] using DDF", deviceType, 
        partialSSDPDevice.getHost());
        updatePartialSSDPDevice(partialDeviceInfo, ddfDevice, deviceType, false);
        return true;
    }
    /**
     * Updates the basic device attributes in the database. Unsupported devices are set to UNKNOWN type and
     * marked as failed to initialize, with INITIALIZING and UNAUTHENTICATED statuses removed.
     * @param partialDevice the partial device in the db
     * @param ddfDevice  device information elements from DDF
     * @param deviceType device type{@link DeviceTypeEnum}
     * @param isDeviceSupported boolean
     */
    private void updatePartialSSDPDevice(DeviceInfo partialDevice, DdfDevice ddfDevice,
                                         DeviceTypeEnum deviceType, boolean isDeviceSupported) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // The record is re-read by identity inside the transaction so the changes below are
            // written to the stored copy.
            partialDevice = dataStore.readOne(DeviceInfo.class, partialDevice.identity()).orElseThrow(IllegalStateException::new);
            partialDevice.setModel(ddfDevice.getModelName().orElse(""))
                    .setName(ddfDevice.getFriendlyName())
                    .setVendor(getVendorIfKnown(ddfDevice.getManufacturer(), deviceType))
                    .setMacAddress(ddfDevice.getMacAddress().orElse(""))
                    .setSerial(ddfDevice.getSerialNumber().orElse(""))
                    .setType(deviceType);
            if (!isDeviceSupported) {
                partialDevice.setType(DeviceTypeEnum.UNKNOWN)
                        .setInitializationStatusReason(InitializationStatusReasonEnum.NOT_SUPPORTED);
                DeviceUtil.addStatusIfMissing(partialDevice, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                DeviceUtil.removeStatusIfPresent(partialDevice, DeviceStatusEnum.INITIALIZING);
                DeviceUtil.removeStatusIfPresent(partialDevice, DeviceStatusEnum.UNAUTHENTICATED);
            }
            tx.commitAndClose();
        }
    }

    /**
     * Prevent 'duplicate' discoveries from showing up
     * Typically when a device is at multiple detected
     * ip's and this isn't a 'revive' case.
     * @param partialDeviceInfo - a device info at this ip.
     * @param ip - the ip address presently being processed.
     * @return true if no duplication is found
     */

    private boolean shouldPersistDevice(DeviceInfo partialDeviceInfo, Ip ip) {
        // The stored copy holds the model, MAC and serial that the DDF update just wrote.
        partialDeviceInfo = dataStore.readOne(DeviceInfo.class, partialDeviceInfo.identity()).orElseThrow(IllegalStateException::new);
        //if there is a matching device with a different ip, avoid showing up in the results for
        //the new IP, this shouldn't be an issue with a revived device
        if (this.deviceMatchingService.findMatchingDevice(DeviceMatchingService.toDeviceInformation(partialDeviceInfo),
                partialDeviceInfo).isPresent()) {
            LOG.info("Found matching device at [{}]", ip);
            return false;
        }
        return true;
    }

    /**
     * Method uses the downloaded ddf of the given SSDP device
     * to update the basic device information in the database
     * @param partialSSDPDevice ssdp Discovery {@link SSDPDiscoveredDeviceInfo}.
     * @return false, if this is a duplicate, otherwise true
     */

    private boolean updatePartialDeviceFromDDF(SSDPDiscoveredDeviceInfo partialSSDPDevice, DeviceInfo partialDeviceInfo) {
        Ip ip = partialSSDPDevice.getHost().toIp();
        LOG.info("Update partial SSDP device at [{}] using DDF", ip);
        DdfRootDevice rootDevice = partialSSDPDevice.getDdfRootDevice().get();
        DdfDevice ddfDevice = rootDevice.getDevice();
        DeviceTypeEnum deviceType = getUpnpDeviceType(rootDevice);

        updatePartialSSDPDevice(partialDeviceInfo, ddfDevice, deviceType, true);
        return shouldPersistDevice(partialDeviceInfo, ip);
    }

    /**
     * This method is called when driver has successfully probed and authenticated against a device. Initializing will
     * remain true until {@link DeviceChangeHandler#onUpdate(String, DeviceDriver, boolean)} is called on it.
     *
     * @param initializationData driver initialization data
     * @param partialDevice      device to update based on information provided by supported driver
     * @param driver             new device driver
     * @return {@code List<DeviceInfo>}
     */
    private List<DeviceInfo> updateDeviceByIpWithDriver(DriverInitializationData initializationData,
                                                        DeviceInfo partialDevice, DeviceDriver driver) {
        // Credentials and driver id are stored only for an online, authenticated driver; otherwise
        // the change handler still gets the unsaved partial record.
        if(driver.isOnline() && driver.isAuthenticated()) {
            Ip ip = partialDevice.getIp();
            LOG.info("Attempting to update device at [{}]", ip);
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                // The lookup uses the device id, so getDeviceId() must be present here or get()
                // throws.
                partialDevice = dataStore.readOne(DeviceInfo.class, DeviceInfo.Field.DEVICE_ID
                                .isEqualTo(partialDevice.getDeviceId().get())).orElse(null);
                if(partialDevice == null) {
                    LOG.warn("This should not happen, we should have this device in the db. " +
                            "Couldn't update device at [{}]", ip);
                    return Collections.emptyList();
                }

                if (initializationData.getCredentials().isPresent()) {
                    Credentials creds = initializationData.getCredentials().get();
                    partialDevice.setUsername(creds.getUser());
                    // The password is stored encrypted, with a separate PBKDF2 hash of the
                    // plaintext.
                    partialDevice.setPassword(CryptoUtil.encryptString(creds.getPassword()));
                    partialDevice.setPasswordKey(HashUtil.getPBKDF2Hash(creds.getPassword()));
                }
                partialDevice.setDriver(driver.getDriverId());
                tx.commitAndClose();
            }
        }
        // The flag passed here is true, unlike the false passed from
        // updateDeviceWithDriverInformation.
        changeHandler.onUpdate(partialDevice.getId(), driver, true);
        return Collections.singletonList(partialDevice);
    }

    /**
     * Main processing attempted after supported driver has been detected for device.
     *
     * @param partialDevice      device to update
     * @param driver             new driver to use for this processing
     */
    private void processDiscoveredDeviceWithDriver(DeviceInfo partialDevice, DeviceDriver driver) {
        LOG.info("Processing device at [{}] with driver [{}]", partialDevice.getHost(), driver.getDriverId());
        DeviceInformation info = driver.getDeviceInformation();
        if (info != null) {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                // A match is checked with the driver's information, since the driver may reveal an
                // identity that discovery did not.
                Optional<DeviceInfo> matchingDeviceInfo = this.deviceMatchingService.findMatchingDevice(info, partialDevice);
                if (matchingDeviceInfo.isPresent()) {
                    Ip ip = partialDevice.getIp();
                    matchingDeviceInfo.get().setIp(ip);
                    dataStore.remove(partialDevice);
                    // The removal and the IP move are committed before throwing, so the exception
                    // signals a duplicate and does not roll them back.
                    tx.commit();
                    LOG.info("Removing partial device at [{}] because it matches a known device " +
                            "after having initialized Driver", ip);
                    throw new DuplicateDeviceException("Device at {} already exists. Ignoring device", ip);
                }
            }
        }

        // A missing, empty or "Unknown" id (any case) is treated as unauthenticated, since the
        // device cannot be told apart from others.
        if (info == null || Strings.isNullOrEmpty(info.getId()) || "Unknown".equalsIgnoreCase(info.getId())) {
            LOG.info("Adding unauth device at [{}]", partialDevice.getHost());
            updateUnAuthDevice(partialDevice);
        } else {
            LOG.info("Updating device with driver information at [{}]", partialDevice.getHost());
            updateDeviceWithDriverInformation(driver, partialDevice);
        }
    }

    /**
     * Probe an unknown UPnP device. On VxCore a discovered recorder is added through the recorder manager if
     * possible; otherwise unknown and recorder devices are marked as unauthenticated.
     *
     * @param ssdpDevice         ssdpDevice
     * @param username           ssdpDevice username
     * @param password           ssdpDevice password
     * @param partialDevice      partial device to update
     */
    private void probeUnknownUpnpDevice(SSDPDiscoveredDeviceInfo ssdpDevice, Optional<String> username,
                                        Optional<String> password, DeviceInfo partialDevice) {
        DdfRootDevice ddf = ssdpDevice.getDdfRootDevice().get();
        DdfDevice ddfDevice = ddf.getDevice();
        // Only VxCore tries the recorder manager, and only when the stored type is already
        // RECORDER.
        if (this.productInformation.getProductType() == ProductInformation.ProductType.VXCORE && 
            partialDevice.getType() == DeviceTypeEnum.RECORDER) {
            //For VxC, add the recorder if we're able to, by accessing the Recorder client
            if(handleDiscoveredRecorder(ssdpDevice, username, password, ddfDevice)) {
                return;
            }
        }
        DeviceTypeEnum deviceType = partialDevice.getType();
        // Devices of other types (camera, encoder, analytic server) are left as they were stored.
        if (deviceType == DeviceTypeEnum.UNKNOWN || deviceType == DeviceTypeEnum.RECORDER) {
            LOG.info("Setting SSDP device at [{}] to unauthenticated for {} device", 
            new Ip(ssdpDevice.getHost().toAddress()), deviceType);
            updateUnAuthDevice(partialDevice);
        }
    }

    private boolean handleDiscoveredRecorder(SSDPDiscoveredDeviceInfo ssdpDevice, Optional<String> username, 
    Optional<String> password, DdfDevice ddfDevice) {
        NewDevice recorderDevice = NewDevice.builder().host(ssdpDevice.getHost())
                .username(username.orElse(null)).password(password.orElse(null))
                .name(ddfDevice.getFriendlyName()).ip(ssdpDevice.getHost().toIp())
                .type(DeviceTypeEnum.RECORDER).build();
        Optional<DataStorageInfo> discoveredDataStorageInfo =  this.recorderManager.discoverRecorder(recorderDevice);
        if (discoveredDataStorageInfo.isPresent()) {
            DataStorageInfo newDataStorageInfo = discoveredDataStorageInfo.get();
            // The storage record is inserted once; on later discoveries the existing one gets the
            // recorders and settings instead.
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                Optional<DataStorageInfo> existingRecorder =  dataStore.getById(DataStorageInfo.class,
                        newDataStorageInfo.getId());
                if (existingRecorder.isEmpty()) {
                    dataStore.insert(newDataStorageInfo);
                }
                Set<DeviceInfo> recordersInPool = newDataStorageInfo.getDevices();
                for (DeviceInfo poolRecorder : recordersInPool) {
                    // Each recorder in the pool is matched against known devices so a returning
                    // recorder is revived and not inserted twice.
                    Optional<DeviceInfo> potentialRecorder = deviceMatchingService.findMatchingDevice(poolRecorder);
                    DeviceInfo recorder;
                    if (potentialRecorder.isPresent()) {
                        //revival of device
                        recorder = potentialRecorder.get();
                        //TODO not sure if changed the ip address
                        recorder.setIp(poolRecorder.getIp()).setDeleted(false).setState(poolRecorder.getState())
                                .setDataStorage(existingRecorder.orElse(newDataStorageInfo));
                        DeviceUtil.removeStatusIfPresent(recorder, DeviceStatusEnum.INITIALIZING);
                    } else {
                        recorder = dataStore.insert(poolRecorder);
                    }
                    //the new  DeviceInfo document contains new object id information, not necessary
                    existingRecorder.ifPresent(poolRecorder::setDataStorage);
                    existingRecorder.ifPresent(stor -> stor.addDevices(recorder)
                            .setVideoStreamSource(newDataStorageInfo.getVideoStreamSource())
                            .setRetentionLimit(newDataStorageInfo.getRetentionLimit())
                            .setManualRecordingTimeout(newDataStorageInfo.getManualRecordingTimeout())
                            .setXcast(newDataStorageInfo.getXcast()));
                }
                tx.commit();
                // Returning true skips the unauthenticated update in probeUnknownUpnpDevice.
                return true;
            }
        }
        return false;
    }

    /**
     * Updates an unauthenticated device at the partial device ip
     *
     * @param partialDevice to update
     */
    private void updateUnAuthDevice(DeviceInfo partialDevice) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // A missing record is skipped quietly, as this also runs on refresh for devices that
            // may have been removed.
            DeviceInfo d = dataStore.readOne(DeviceInfo.class, partialDevice.identity()).orElse(null);
            if (d != null) {
                LOG.info("Updating unauth device at [{}]", d.getHost());
                d.setModel("").setState(DeviceStateEnum.ONLINE);
                // The status is replaced, not extended, so INITIALIZING and FAILED_TO_INITIALIZE
                // are cleared and only UNAUTHENTICATED stays.
                d.setStatus(Set.of(DeviceStatusEnum.UNAUTHENTICATED));
                // A cleared reason keeps the reason of an earlier failure from showing on an
                // unauthenticated device.
                d.setInitializationStatusReason(null);
                DeviceUtil.removeStatusIfPresent(d, DeviceStatusEnum.FAILED_TO_INITIALIZE);
            }
            tx.commitAndClose();
        }
    }

    /**
     * Looks for a NSD type device in the device list of the first embedded device
     * @param baseDevice to check for nsd type
     * @return true if NSD type device otherwise false
     */
    private boolean isNsmMember(DdfDevice baseDevice) {
        // The NSD entry is searched two levels down: in the device list of the first embedded
        // device only.
        if(baseDevice.getDeviceList() == null || baseDevice.getDeviceList().isEmpty()) {
            return false;
        }
        DdfDevice meldavikDevice = baseDevice.getDeviceList().get(0);
        List <DdfDevice> ddfDeviceList =  meldavikDevice.getDeviceList();
        if(ddfDeviceList == null || ddfDeviceList.isEmpty()) {
            return false;
        }
        for (DdfDevice ddfDevice : ddfDeviceList) {
            // equals is called on the DDF value, so a device entry with no type would throw here.
            if (ddfDevice.getDeviceType().equals(NSD_DEVICE_TYPE)) {
                return true;
            }
        }
        return false;

    }

    /**
     *  Returns {@link DeviceTypeEnum} based on UPnP device type info in DDF.
     * @param rootDevice  root device from the DDF to search for device info
     * @return DeviceTypeEnum (UNKNOWN, ALL_IN_ONE, CORE_SERVER, ANALYTIC_SERVER, RECORDER, CAMERA, ENCODER)
     */
    private DeviceTypeEnum getUpnpDeviceType(DdfRootDevice rootDevice) {
        DdfDevice ddfDevice = rootDevice.getDevice();
        String deviceType = ddfDevice.getDeviceType();
        switch (deviceType) {

            case "urn:schemas-meldavik-com:device:VxPro:1":
                return DeviceTypeEnum.ALL_IN_ONE;
            case "urn:schemas-meldavik-com:device:VxCore:1":
                return DeviceTypeEnum.CORE_SERVER;
            case "urn:schemas-meldavik-com:device:VxAnalytic:1":
                return DeviceTypeEnum.ANALYTIC_SERVER;
            case "urn:schemas-meldavik-com:device:VxStorage:1":
                return DeviceTypeEnum.RECORDER;
            // Generic UPnP devices are split by model: an NSM5200 counts as a recorder, others are
            // classified by the driver.
            case "urn:schemas-upnp-org:device:Basic:1":
                if(ddfDevice.getModelName().orElse("").equals("NSM5200")) {
                    return DeviceTypeEnum.RECORDER;
                }
                com.meldavik.camera.driver.api.DeviceTypeEnum typeFromDriver = MeldavikDeviceDriver.getDeviceType(rootDevice.getDevice(),
                        com.meldavik.camera.driver.api.DeviceTypeEnum.CAMERA,
                        ddfDevice.getModelName().orElse(""));
                if (typeFromDriver == com.meldavik.camera.driver.api.DeviceTypeEnum.CAMERA) {
                    return DeviceTypeEnum.CAMERA;
                }
                if (typeFromDriver == com.meldavik.camera.driver.api.DeviceTypeEnum.ENCODER) {
                    return DeviceTypeEnum.ENCODER;
                }
            // Falls through to UNKNOWN when the driver reports any type other than camera or
            // encoder.
            default:
                return DeviceTypeEnum.UNKNOWN;
        }
    }



    /**
     * Returns vendor on DDF if its present or the device type is one vxcore, vxpro, vxs tream and analytic server
     * @param vendorOpt optional vendar info
     * @param deviceType the type of the device
     * @return vendor name
     */
    private String getVendorIfKnown(Optional<String> vendorOpt, DeviceTypeEnum deviceType) {
        // A vendor named in the DDF always wins; the type only supplies a fallback.
        if (vendorOpt.isPresent()) {
            return vendorOpt.get();
        }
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

    /**
     * File information elements copied from driver and updated in the database
     * @param driver  {@link DeviceDriver}
     * @param dev     partial device record
     */
    private void updateDeviceWithDriverInformation(DeviceDriver driver, DeviceInfo dev) {
        this.changeHandler.onUpdate(dev.getId(), driver, false);
    }
    
    private void addRestrictedDeviceTypes() {
        this.restrictedDeviceTypes.add(DeviceTypeEnum.CORE_SERVER);
        this.restrictedDeviceTypes.add(DeviceTypeEnum.ALL_IN_ONE);
        // On VxPro, recorders and analytic servers are restricted too; on other products only core
        // and all-in-one servers are.
        if(this.productInformation.getProductType() == ProductInformation.ProductType.VXPRO) {
            this.restrictedDeviceTypes.add(DeviceTypeEnum.RECORDER);
            this.restrictedDeviceTypes.add(DeviceTypeEnum.ANALYTIC_SERVER);
        }
    }

    /**
     * Does not insert device into DB but builds object
     *
     * @param host      host device is located at
     * @param port      optional port
     * @param username  optional username
     * @param password  optional password
     * @param di        device information
     * @param state     new state for the device
     * @param status    status of the device
     * @return  The built device, but not inserted
     */
    private DeviceInfo buildInitialDevice(Host host, Optional<Integer> port, Optional<String> username, Optional<String> password,
                                                  DeviceInformation di, DeviceStateEnum state, List<DeviceStatusEnum> status,
                                                  InitializationStatusReasonEnum reason) {
        String id = UUID.randomUUID().toString();
        DeviceTypeEnum type = DeviceTypeEnum.UNKNOWN;
        if (di != null) {
            // The driver's id replaces the random one when present, so a known device keeps a
            // stable id across discoveries.
            id = di.getId() == null ? id : di.getId();
            if (di.getDeviceType() != null) {
                // This assumes every driver type name also exists in the server's DeviceTypeEnum;
                // valueOf throws otherwise.
                type = DeviceTypeEnum.valueOf(di.getDeviceType().name());
            }
        }
        DeviceInfo device = DeviceInfo.builder().ip(host.toIp()).id(id).port(port.orElse(80))
                .username(username.orElse(null)).password(password.map(CryptoUtil::encryptString).orElse(null))
                .passwordKey(password.map(HashUtil::getPBKDF2Hash).orElse(null))
                .type(type).state(state).addStatus(status).initializationStatusReason(reason)
                .model(di == null ? "" : Strings.nullToEmpty(di.getModelNumber()))
                .vendor(di == null ? "" : Strings.nullToEmpty(di.getVendor()))
                .version(di == null ? "" : Strings.nullToEmpty(di.getFirmwareVersion()))
                .discovered(DateTime.now()).build();
        return device;
    }

    /**
     * Builds a device without device information, inserts it in the DB and reports it as added.
     *
     * @param host            host device is located at
     * @param port            optional port
     * @param username        optional username
     * @param password        optional password
     * @param state           new state for the device
     * @param status          status of the device
     * @return  The inserted device
     */
    private DeviceInfo buildAndInsertDummyDevice(Host host, Optional<Integer> port, Optional<String> username, Optional<String> password,
                                           DeviceStateEnum state, List<DeviceStatusEnum> status,
                                                 InitializationStatusReasonEnum reason) {
        DeviceInfo device = buildInitialDevice(host, port, username, password, null, state, status, reason);
        dataStore.insert(device);
        sendDeviceAddedEvent(device);
        return device;
    }

    private class DiscoveredDeviceAssignmentHandler implements DbHook<DeviceInfo> {
        @Override
        public void postInsert(DeviceInfo device) {
            // Changes made within a user context are skipped, so only system-driven inserts and
            // updates trigger automatic assignment.
            if (DiscoveryHelper.this.auth.getContextUser().isPresent()) {
                return;
            }
            if(TYPES_OF_INTEREST.contains(device.getType())) {
                // Assignment runs off the database thread, so a slow recorder manager does not
                // hold up the insert.
                ParallelUtil.doAsynchronous(() -> assignDevice(device, device.getDriver().map(UUID::toString)));
            }
        }

        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            if (DiscoveryHelper.this.auth.getContextUser().isPresent()) {
                return;
            }
            // An update triggers assignment only when the type changes into a type of interest,
            // e.g. UNKNOWN to CAMERA once a driver is identified.
            if(TYPES_OF_INTEREST.contains(modified.getType()) && modified.getType() != original.getType()) {
                ParallelUtil.doAsynchronous(() -> assignDevice(modified, modified.getDriver().map(UUID::toString)));
            }
        }
    }

    private void assignDevice(DeviceInfo device, Optional<String> driverId) {
        // The local storage is named, as VxPro's recorder manager also assigns to its recorders'
        // storages; a local recorder manager ignores the argument.
        AssignmentResponse response = this.recorderManager.assign(
                localDataStorageId.get(), device.getId(),
                Optional.empty(), driverId, Optional.empty());
        if(response.getCode() == AssignmentResponseCode.OK) {
            Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            // The local storage id is read only for VxPro, where this hook is registered; get()
            // expects a local storage record to have existed at start.
            eventProps.put(EventPropertyKey.DATA_STORAGE_ID, localDataStorageId.get());
            eventProps.put(EventPropertyKey.DEVICE_ASSIGNMENT_ID, response.getMessage());
            eventProps.put(EventPropertyKey.DEVICE_ID, device.getId());
            eventProps.put(EventPropertyKey.DEVICE_IP, device.getIp());
            device.getHostname().ifPresent(hostname -> eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname));
            device.getName().ifPresent(name -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));

            this.eventReporter.report(InternalSituationTypeEnum.ADMIN_DEVICE_ASSIGNED, eventProps);
        }
    }

    @Override
    public void refreshDevice(DeviceInfo device, boolean local) {
        LOG.info("Triggering refresh of {} device {} ({})", device.getType(), device.getId(), local ? "local" : "clustered");
        DriverInitializationData initializationData = DeviceUtil.buildDriverInitData(device);
        // A refresh probes again with no discovery data, relying only on the stored host and
        // credentials.
        Optional<DeviceDriver> driverOpt = this.driverManager.probeDevice(Collections.emptyList(), initializationData);
        if (driverOpt.isPresent()) {
            DeviceDriver driver = driverOpt.get();
            LOG.info("Found driver [{}] for device at [{}] on refresh {}", driver, device.getIp());
            processDiscoveredDeviceWithDriver(device, driver);
        } else {
            LOG.warn("Couldn't find a driver on device refresh for device at [{}]", device.getIp());
            updateUnAuthDevice(device);
        }
    }

    @Override
    public Set<DeviceTypeEnum> getTypesHandled() {
        // Only UNKNOWN devices are refreshed through this class.
        return EnumSet.of(DeviceTypeEnum.UNKNOWN);
    }

}
