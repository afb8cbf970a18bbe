/*
 * Keeps the devices run by the driver manager and the recorder manager in step with the stored
 * device records, and turns discovery results into stored devices. The discovery entry points
 * probe DriverManager for a driver. Depending on the result, they update a matching stored device,
 * add a new one through the change handler, hand recorders to ToolboxRecorderManager, or store
 * placeholder records. A SignalThread runs adjust every five minutes and whenever connectSite,
 * loadLocal or unloadAll signal it. adjust reloads the wanted set from the DataStore and starts or
 * stops managed devices to match. start must run before discovery, because it builds the HTTP
 * client and reads the timeout that discovery uses.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.util.DdfDownloadUtil;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.discovery.DeviceRequestService;
import com.meldavik.vms.pelcotools.discovery.DeviceRequestServiceConfig;
import com.meldavik.vms.pelcotools.discovery.ToolboxRecorderManager;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.pelcotools.utils.DiscoveryDriverInformation;
import com.meldavik.vms.util.IdUtil;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Hostname;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.threading.SignalThread;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class DriverControlbox {

    private static final Logger LOG = LoggerFactory.getLogger(DriverControlbox.class);
    /**
     * Matches records that either carry a driver id or are recorders. Both loading queries add
     * this filter to their own, so adjust never loads a stored device that has neither.
     */
    private static final Query<DeviceDbObject> MANAGED_DEVICE_QUERY=Query.or(DeviceDbObject.Field.DRIVER_ID.exists(),DeviceDbObject.Field.TYPE.isEqualTo(Device.Type.RECORDER));

    private DriverManagerControl driverManagerControl;
    private DataStore dataStore;
    /**
     * Reset to "-1" whenever no site is connected. getDevicesForSite parses it with Long.valueOf,
     * so it must always hold a number string.
     */
    private String currentSite = "-1";
    /**
     * When true, adjust adds every device flagged local to the wanted set, on top of the current
     * site's devices.
     */
    private boolean loadLocal = false;
    private DriverManager driverManager;
    private ToolboxDeviceChangeHandler changeHandler;
    private DeviceMatchingService deviceMatchingService;
    /**
     * Calls adjust every five minutes and again on each signal, so callers change currentSite or
     * loadLocal and leave the reconciling to this thread.
     */
    private SignalThread controller = new SignalThread("DriverControlbox", this::adjust).withRunInterval(5, TimeUnit.MINUTES);
    private ToolboxRecorderManager recorderManager;
    private Client jaxRsClient;
    /**
     * Set in start and used both as the HTTP connect and read timeout and as the two timeouts
     * passed to the recorder discovery calls.
     */
    private int discoveryTimeoutMs;

    @Inject
    public DriverControlbox(DriverManagerControl driverManagerControl,
                            DriverManager driverManager,
                            ToolboxDeviceChangeHandler changeHandler,
                            DataStore dataStore,
                            DeviceMatchingService deviceMatchingService,
                            ToolboxRecorderManager recorderManager) {
        this.driverManagerControl = driverManagerControl;
        this.driverManager = driverManager;
        this.changeHandler = changeHandler;
        this.dataStore = dataStore;
        this.deviceMatchingService = deviceMatchingService;
        this.recorderManager = recorderManager;
    }

    @Activate
    public void start() {

        // The default-built config is used when no stored config exists, so the timeout always has
        // a value after this line.
        DeviceRequestServiceConfig config = ConfigUtil
                .readConfig(DeviceRequestService.class.getName(), DeviceRequestServiceConfig.class, DeviceRequestServiceConfig.builder().build());
        discoveryTimeoutMs = config.getDiscoveryTimeoutMs();
        // Used only to download the DDF description of SSDP-discovered devices in onDiscovery, and
        // closed again in stop.
        jaxRsClient = new HttpClientBuilder()
                .withSslSupport()
                .withXmlSupport(new JacksonXmlModule())
                .connectTimeout(discoveryTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(discoveryTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
        controller.startAsync();
    }

    @Deactivate
    public void stop() {
        // The thread is only asked to stop, so an adjust run may still be in progress while the
        // client is closed.
        controller.stopAsync();
        jaxRsClient.close();
    }

    /**
     * Builds synthetic GENERIC device information whose id is derived from the host and whose
     * vendor fields are empty. A driver is picked from the given URIs, and DriverNotFoundException
     * is thrown when none fits.
     */
    public DeviceDbObject addGenericDevice(String name, Host host, Set<URI> uris, Optional<String> username, Optional<String> password) throws DriverNotFoundException {
        LOG.info("Adding virtual data source with name '{}'", name);

        DeviceInformation deviceInfo = DeviceInformation.builder()
                .withId(IdUtil.uuidFromValue(host))
                .withDeviceType(DeviceTypeEnum.GENERIC)
                .withFriendlyName(name)
                .withVendor("")
                .withFirmwareVersion("")
                .withMacAddress("")
                .withModelNumber("")
                .withSerialNumber("")
                .build();

        DriverInitializationData initializationData = DriverInitializationData.builder()
                .host(host)
                .credentials(Credentials.forOptional(username, password).orElse(null))
                .deviceInfo(deviceInfo)
                .endpoints(uris)
                .build();

        Optional<DeviceDriver> driverOpt = driverManager.getDriverByUris(initializationData);
        if (!driverOpt.isPresent()) {
            throw new DriverNotFoundException();
        }

        DeviceDriver driver = driverOpt.get();

        // The rollback action closes the driver unless tx.end() is reached, so a failure in init,
        // addDevice or manageDevice leaves no open driver behind.
        try (Transaction<RuntimeException> tx = Transaction.begin()
                .registerRollbackAction(driver::close)) {

            driver.init();

            DeviceDbObject device = changeHandler.addDevice(driver);
            driverManagerControl.manageDevice(device.getId(), DriverRunLevel.MONITOR, initializationData, driver);

            tx.end();

            return device;
        } catch (DeviceNotSupportedException e) {
            // Rethrown unchanged so callers can tell an unsupported device apart from other
            // failures, which are wrapped as RuntimeException below.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forces the given driver id and probes with no discovery results. An empty list means no
     * driver accepted the host.
     */
    public List<DeviceDbObject> discoverDeviceViaDriver(Host host, Optional<Integer> port, UUID driverId, Optional<String> username, Optional<String> password) {
        LOG.info("Adding Device '{}'", host);

        DriverInitializationData initializationData = DriverInitializationData.builder()
                .host(host)
                .port(port.orElse(null))
                .credentials(Credentials.forOptional(username, password).orElse(null))
                .driverType(driverId)
                .build();

        Optional<DeviceDriver> driverOpt = driverManager.probeDevice(Collections.emptyList(), initializationData);
        if (!driverOpt.isPresent()) {
            return Collections.emptyList();
        }

        return processDiscoveredDeviceWithDriver(Collections.emptyList(), host, initializationData, driverOpt.get());
    }

    public List<DeviceDbObject> onDiscovery(List<DiscoveredDevice> discoveredDevice, Host host, Optional<Integer> port, Optional<String> username, Optional<String> password) {
        LOG.info("Discovered {}", discoveredDevice);

        DriverInitializationData initializationData = DriverInitializationData.builder()
                .host(host)
                .port(port.orElse(null))
                .credentials(Credentials.forOptional(username, password).orElse(null))
                .build();

        // Attaches the downloaded DDF to each SSDP result before probing, so both the driver probe
        // and probeUnknownUpnpDevice can read it. A failed download stores null.
        for (DiscoveredDevice device : discoveredDevice) {
            if (device.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.SSDP) {
                DdfRootDevice rootDevice = DdfDownloadUtil.tryGetDiscoveredDeviceDdf((SSDPDiscoveredDeviceInfo) device, jaxRsClient).orElse(null);
                ((SSDPDiscoveredDeviceInfo) device).setDdfRootDevice(rootDevice);
            }
        }

        Optional<DeviceDriver> driverOpt = driverManager.probeDevice(discoveredDevice, initializationData);
        if (driverOpt.isPresent()) {
            // Something we can talk to
            DeviceDriver driver = driverOpt.get();
            return processDiscoveredDeviceWithDriver(discoveredDevice, host, initializationData, driver);
        }

        // No driver and nothing discovered - check whether the host is an NSM
        if(discoveredDevice.isEmpty()) {
            // Only tried when discovery found nothing at all. The same timeout is passed for both
            // timeout parameters.
            List<DeviceDbObject> recorderDeviceDbObjects = recorderManager.discoverNsmByIp(host, discoveryTimeoutMs, discoveryTimeoutMs);
            if(!recorderDeviceDbObjects.isEmpty()) {
                // Each recorder found is reported to the change handler before the list is
                // returned.
                recorderDeviceDbObjects.forEach(changeHandler::onNewRecorder);

                return recorderDeviceDbObjects;

            }
        }

        // No driver, but we found UPnP so we can attempt to download the DDF and go from there
        Optional<DiscoveredDevice> ssdpDevice = discoveredDevice.stream()
                .filter(d -> d.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.SSDP)
                .findFirst();
        if (ssdpDevice.isPresent()) {
            // Only the first SSDP result is examined, and the full list is passed along for the
            // placeholder fallback.
            return probeUnknownUpnpDevice((SSDPDiscoveredDeviceInfo) ssdpDevice.get(), username, password, discoveredDevice);
        }

        if (!discoveredDevice.isEmpty()) {
            // Stores the discovery results under the placeholder driver id.
            // buildInitializationData later turns that id into no driver type.
            return changeHandler.addFakeDevice(DriverManager.PLACEHOLDER_DRIVER_ID, discoveredDevice, host, true);
        }

        return Collections.emptyList();
    }

    /**
     * If the driver reports information that matches a stored device, that record is refreshed and
     * an empty list is returned, because nothing new was added. An id that is null, empty or
     * "Unknown" in any case yields an unauthenticated camera record that is not managed. Otherwise
     * the device is added and managed at MONITOR level with this driver.
     */
    private List<DeviceDbObject> processDiscoveredDeviceWithDriver(List<DiscoveredDevice> discoveredDevice, Host host, DriverInitializationData initializationData, DeviceDriver driver) {
        try (Transaction<RuntimeException> tx = Transaction.begin()
                .registerRollbackAction(driver::close)) {

            DeviceInformation info = driver.getDeviceInformation();
            if (info != null) {
                Optional<DeviceDbObject> matchingDevice = deviceMatchingService.findMatchingDevice(info, host);
                if (matchingDevice.isPresent()) {
                    updateMatchingDevice(initializationData, matchingDevice.get());
                    return Collections.emptyList();
                }
            }

            DeviceDbObject device;
            if (info == null || Strings.isNullOrEmpty(info.getId()) || "Unknown".equalsIgnoreCase(info.getId())) {
                device = changeHandler.addUnAuthCameraDevice(driver,discoveredDevice);

            } else {
                device = changeHandler.addDevice(driver);
                driverManagerControl.manageDevice(device.getId(), DriverRunLevel.MONITOR, initializationData, driver);
            }
            tx.end();

            // addUnAuthCameraDevice may return null, and the caller then gets an empty list.
            return (device != null) ? Collections.singletonList(device) : Collections.emptyList();
        } catch (Exception ex) {
            LOG.warn("Failed to process discovery of device at {}", host, ex);
            // Any failure still records the device as an unauthenticated camera, so the discovery
            // is not lost.
            return Collections.singletonList(changeHandler.addUnAuthCameraDevice(driver,discoveredDevice));
        }
    }

    /**
     * Any exception in this method, including one from reading the attached DDF, ends in the catch
     * below, which stores placeholder records instead.
     */
    private List<DeviceDbObject> probeUnknownUpnpDevice(SSDPDiscoveredDeviceInfo ssdpDevice, Optional<String> username, Optional<String> password, List<DiscoveredDevice> discoveredDevice) {
        try {
            DdfRootDevice ddf = ssdpDevice.getDdfRootDevice().get();
            List<DeviceDbObject> discoveredDevices = recorderManager.discoverRecorder(ssdpDevice, ddf, username, password, discoveryTimeoutMs, discoveryTimeoutMs);
            // When no recorder answered, a single generic record is built from the DDF fields. NSM
            // members are skipped entirely.
            if(discoveredDevices.isEmpty()) {
                DdfDevice ddfDevice = ddf.getDevice();
                if (recorderManager.isNsmMember(ddfDevice)) {
                    return Collections.emptyList();
                }
                // Strips every "uuid:" from the UDN, e.g. "uuid:ab12" becomes "ab12".
                String deviceId = ddfDevice.getUdn().replaceAll("uuid:", "");
                Device.Type deviceType = getUpnpDeviceType(ddfDevice.getDeviceType());
                DeviceDbObject genericUpnpDevice = DeviceDbObject.builder()
                        .model(OptionalUtil.or(ddfDevice.getModelName(), ddfDevice.getModelNumber()).orElse(null))
                        .id(deviceId)
                        .ip(ssdpDevice.getHost().toAddress())
                        .port(ssdpDevice.getPort().orElse(null))
                        .name(ddfDevice.getFriendlyName())
                        .type(deviceType)
                        .vendor(getVendorIfKnown(ddfDevice.getManufacturer(), deviceType))
                        .macAddress(ddfDevice.getMacAddress().orElse(null))
                        .serial(ddfDevice.getSerialNumber().orElse(null))
                        .local(true)
                        .build();

                // UNKNOWN and RECORDER types start as unauthenticated; ALL_IN_ONE, CORE and
                // ANALYTIC_SERVER do not.
                if(genericUpnpDevice.getType() == Device.Type.UNKNOWN) {
                    genericUpnpDevice.addStatus(Device.Status.UNAUTHENTICATED);
                }else if(genericUpnpDevice.getType() == Device.Type.RECORDER){
                    genericUpnpDevice.addStatus(Device.Status.UNAUTHENTICATED);
                }
                discoveredDevices = Collections.singletonList(genericUpnpDevice);
            }

            List<DeviceDbObject> devicesNotPresentInDb = new ArrayList<>();
            // A device already stored gets the new IP and the local flag and is not returned. If
            // its IP changed and it belongs to a site, it is flagged IP_INCONSISTENT. Only newly
            // inserted devices are returned.
            try(DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                for (DeviceDbObject newDevice : discoveredDevices) {
                    // If the device is already in the DB, don't add it again, just set the local flag and update the ip address
                    // if the device isn't in the db, it needs to get bubbled up to the caller so it can be added
                    Optional<DeviceDbObject> matchingDevice = deviceMatchingService.findMatchingDevice(newDevice);
                    if (matchingDevice.isPresent()) {
                        DeviceDbObject theMatchingDevice = matchingDevice.get();
                        theMatchingDevice.setIp(newDevice.getIp())
                                .setLocal(true);
                        if (theMatchingDevice.hasModifiedFields(DeviceDbObject.Field.IP) && theMatchingDevice.getSiteId().isPresent()) {
                            theMatchingDevice.addStatus(Device.Status.IP_INCONSISTENT);
                        }
                    } else {
                        devicesNotPresentInDb.add(dataStore.insert(newDevice));
                    }
                }
                tx.commit();
            }

            return devicesNotPresentInDb;
        } catch (Exception e) {
            LOG.warn("Caught exception downloading device DDF {}:", ssdpDevice.getLocation(), e);
            return changeHandler.addFakeDevice(DriverManager.PLACEHOLDER_DRIVER_ID, discoveredDevice, ssdpDevice.getHost(), true);
        }
    }

    /**
     * Maps the UPnP device type URN to a Device.Type, with UNKNOWN for anything else. A null type
     * throws NullPointerException in the switch, which the caller's catch turns into the
     * placeholder fallback.
     */
    private Device.Type getUpnpDeviceType(String deviceType) {
        switch (deviceType) {
            case "urn:schemas-meldavik-com:device:VxPro:1":
                return Device.Type.ALL_IN_ONE;
            case "urn:schemas-meldavik-com:device:VxCore:1":
                return Device.Type.CORE;
            case "urn:schemas-meldavik-com:device:VxAnalytic:1":
                return Device.Type.ANALYTIC_SERVER;
            case "urn:schemas-meldavik-com:device:VxStorage:1":
                return Device.Type.RECORDER;
            default:
                return Device.Type.UNKNOWN;
        }
    }

    /**
     * The vendor from the DDF wins. Without one, only the three Meldavik server types get a vendor
     * name, and everything else gets "unknown".
     */
    private String getVendorIfKnown(Optional<String> vendorOpt, Device.Type deviceType) {
        if (vendorOpt.isPresent()) {
            return vendorOpt.get();
        }

        // RECORDER is not in this list, so a recorder with no manufacturer gets "unknown".
        switch (deviceType) {
            case ALL_IN_ONE:
            case CORE:
            case ANALYTIC_SERVER:
                return "Meldavik";
            default:
                return "unknown";
        }
    }

    private void updateMatchingDevice(DriverInitializationData initializationData, DeviceDbObject matchedDevice) {
        // Update the ip, credentials and driver of the stored device and mark it local
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Re-reads the record inside the transaction instead of editing the passed object, and
            // fails with IllegalStateException if it is gone.
            DeviceDbObject current = dataStore.readOne(DeviceDbObject.class, matchedDevice.identity()).orElseThrow(IllegalStateException::new);

            current.setIp(initializationData.getHost().toAddress());
            // The password is stored encrypted. buildInitializationData decrypts it again when
            // driver data is built.
            initializationData.getCredentials().ifPresent(creds -> current.setUsername(creds.getUser()).setPassword(CryptoService.INSTANCE.getEncryptedPassword(creds.getPassword())));
            initializationData.getDriverType().ifPresent(current::setDriverId);
            current.setLocal(true);
            if (current.hasModifiedFields(DeviceDbObject.Field.IP) && current.getSiteId().isPresent()) {
                current.addStatus(Device.Status.IP_INCONSISTENT);
            }

            // The managers are touched only after the commit succeeds, and they are given data
            // built from the just-written record.
            tx.commitAndClose();

            // Were we already managing this device
            if(driverManagerControl.getManagedDevice(matchedDevice.getId()).isPresent()) {
                // Routes the change to whichever manager already holds the device. If neither
                // does, it is started fresh through manageDevice.
                driverManagerControl.updateDevice(matchedDevice.getId(), buildInitializationData(current));
            }else if(recorderManager.isManagedDevice(matchedDevice.getId())) {
                recorderManager.updateRecorder(current);
            }else{
                manageDevice(current);
            }
        }

    }

    /**
     * Clears both load sources, so the next adjust wants nothing. Before that, every driver's run
     * level drops to NONE and every recorder stops at once. Failures are collected and logged as
     * warnings, so one failing device does not stop the rest.
     */
    public void unloadAll() {
        loadLocal = false;
        currentSite = "-1";
        LOG.info("Unloading all drivers");

        Suppressor.start()
                .doSuppressedForEach(driverManagerControl.getManagedDeviceIds(), id -> driverManagerControl.getManagedDevice(id)
                        .ifPresent(md -> md.setRunLevel(DriverRunLevel.NONE)))
                .doSuppressed(recorderManager::stopAllManagedDevices)
                .suppress(LOG::warn);
        controller.signal();
    }

    /**
     * Synchronized, so overlapping calls on this instance are serialized. Example: local devices
     * {A,B} and site devices {B,R}, where R is a recorder, give the wanted set {A,B,R}, with the
     * site copy of B winning. R is started on the recorder manager if it is not already there and
     * is then dropped from the map. If the driver manager holds {B,C}, the symmetric difference
     * {A,C} starts A and removes C.
     */
    private synchronized void adjust() {

        Map<String, DeviceDbObject> devicesThatShouldBeLoaded = new HashMap<>();
        if (loadLocal) {
            getLocalDevices().forEach(dev -> devicesThatShouldBeLoaded.put(dev.getId(), dev));
        }

        getDevicesForSite(currentSite).forEach(dev -> devicesThatShouldBeLoaded.put(dev.getId(), dev));

        // Make sure we manage the recorders
        Set<String> recorderDeviceIds = devicesThatShouldBeLoaded.values()
                .stream()
                .filter(dev -> dev.getType() == Device.Type.RECORDER)
                .map(DeviceDbObject::getId)
                .collect(Collectors.toSet());

        // Recorders still managed but no longer wanted are stopped first, then wanted ones not yet
        // managed are started.
        Sets.difference(recorderManager.getManagedDeviceIds(), recorderDeviceIds)
                .forEach(recorderManager::stopManagedDevice);
        Sets.difference(recorderDeviceIds, recorderManager.getManagedDeviceIds())
                .forEach(id -> manageDevice(devicesThatShouldBeLoaded.get(id)));

        // Make sure the recorders aren't managed by the driver manager
        recorderDeviceIds.forEach(devicesThatShouldBeLoaded::remove);

        Sets.symmetricDifference(driverManagerControl.getManagedDeviceIds(), devicesThatShouldBeLoaded.keySet())
                .forEach(id -> {
                    if (devicesThatShouldBeLoaded.containsKey(id)) {
                        // We should have this device and don't
                        manageDevice(devicesThatShouldBeLoaded.get(id));
                    } else {
                        // This device is managed but should no longer be
                        driverManagerControl.removeManagedDevice(id);

                    }
                });
    }

    /**
     * Only sets the flag and wakes the controller. Loading happens in adjust.
     */
    public void loadLocal() {
        LOG.info("Loading all local devices");
        loadLocal = true;
        controller.signal();
    }


    /**
     * Devices flagged local that also carry a driver id or are recorders.
     */
    private List<DeviceDbObject> getLocalDevices() {
        return dataStore.readAll(DeviceDbObject.class, Query.and(DeviceDbObject.Field.LOCAL.isEqualTo(true), MANAGED_DEVICE_QUERY));
    }

    /**
     * Fake devices are only logged. They are not passed on to the managers below.
     */
    public void manageDevice(DeviceDbObject dev) {
        // A fake device returns here, so adjust keeps seeing it as missing and tries again on each
        // run without effect.
        if (DiscoveryDriverInformation.isFakeDevice(dev)) {
            LOG.info("Not attempting to spin up driver for unauthenticated device {}", dev);
            return;
        }

        if(dev.getType()== Device.Type.RECORDER) {
            recorderManager.startManagedDevice(dev);
        }else {
            // A device already held is updated with freshly built data instead of being started
            // twice.
            if (driverManagerControl.getManagedDeviceIds().contains(dev.getId())) {
                driverManagerControl.updateDevice(dev.getId(), buildInitializationData(dev));
            } else {
                DriverInitializationData initData = buildInitializationData(dev);
                try {
                    driverManagerControl.startManagedDevice(dev.getId(), DriverRunLevel.MONITOR, initData);
                } catch (Exception ex) {
                    // Start failures are logged and not thrown, so adjust goes on with the
                    // remaining devices.
                    LOG.warn("Failed to start device {}", dev.getId(), ex);
                }

            }
        }
    }

    public static DriverInitializationData buildInitializationData(DeviceDbObject dev) {
        DeviceInformation info = DeviceInformation.builder()
                .withFriendlyName(dev.getName().orElse(String.format("Device - %s", dev.getIp())))
                .withDeviceType(DeviceTypeEnum.GENERIC)
                .withModelNumber(dev.getModel().orElse(""))
                .withFirmwareVersion(dev.getVersion().orElse(""))
                .withSerialNumber(dev.getSerial().orElse(""))
                .withVendor(dev.getVendor().orElse(""))
                .withId(dev.getDdid().orElse(""))
                .build();

        Credentials creds = null;
        if (dev.getUsername().isPresent()) {
            // A username without a stored password gives an empty password. Without a username, no
            // credentials are passed.
            creds = new Credentials(dev.getUsername().get(), dev.getPassword().map(CryptoService.INSTANCE::getDecryptedPassword).orElse(""));
        }

        // The placeholder id becomes null, so the driver manager is not tied to a driver type for
        // placeholder records.
        UUID driverTypeOrNull = dev.getDriverId()
                .filter(dt -> !DriverManager.PLACEHOLDER_DRIVER_ID.equals(dt))
                .orElse(null);
        DriverInitializationData initData = DriverInitializationData.builder()
                .host(dev.getHostname().map(Hostname::toHost).orElse(new Host(dev.getIp())))
                .credentials(creds)
                .driverType(driverTypeOrNull)
                .port(dev.getPort().orElse(null))
                .endpoints(dev.getDataSources().stream()
                        .filter(ds -> ds.getDeviceEndpoint().isPresent())
                        .map(ds -> URI.create(ds.getDeviceEndpoint().get()))
                        .collect(Collectors.toSet()))
                .deviceInfo(info)
                .opaqueDriverData(dev.getDriverData().orElse(null))
                .build();

        return initData;
    }

    private List<DeviceDbObject> getDevicesForSite(String siteId) {
        // Long.valueOf throws NumberFormatException for a non-numeric id. "-1" queries site -1.
        Long id = Long.valueOf(siteId);
        List<DeviceDbObject> devices = dataStore.readAll(DeviceDbObject.class, Query.and(DeviceDbObject.Field.SITE_ID.isEqualTo(id), MANAGED_DEVICE_QUERY));
        LOG.info("Got {} devices for site {}", devices.size(), id);
        return devices;
    }

    /**
     * The argument is ignored: it always resets to "-1" and wakes the controller.
     */
    private void disconnectSite(String siteId) {
        currentSite = "-1";
        controller.signal();
    }


    /**
     * The old site is dropped and the new one set, each followed by a signal. Whichever adjust run
     * sees the new value loads that site's devices.
     */
    public void connectSite(String siteId) {
        LOG.info("Connecting to site {}", siteId);
        disconnectSite(currentSite);
        currentSite = siteId;
        controller.signal();
    }

}
