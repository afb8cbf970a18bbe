/*
 * Keeps running drivers and managed recorders in line with stored devices, and records devices
 * found by discovery. The discovery entry points probe a host through the driver manager. They
 * then update a matching stored device, add a new one through the change handler, or fall back to
 * NSM recorder lookup, a generic UPnP record built from the downloaded DDF, or a placeholder
 * device. A SignalThread runs adjust every five minutes and whenever loadLocal, unloadAll or
 * connectSite signal it. Each run reconciles managed drivers and recorders against the devices of
 * the current site plus, when enabled, local devices. start sets the HTTP client and timeout that
 * discovery uses.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.google.common.base.Preconditions;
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
import com.meldavik.soap.ssdp.DdfDevice;
import com.meldavik.soap.ssdp.DdfRootDevice;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.discovery.api.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.discovery.DeviceRequestService;
import com.meldavik.vms.pelcotools.discovery.DeviceRequestServiceConfig;
import com.meldavik.vms.pelcotools.discovery.ToolboxRecorderManager;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.utils.DiscoveryDriverInformation;
import com.meldavik.vms.util.IdUtil;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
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
public class DriverControlbox {
    private static final Logger LOG = LoggerFactory.getLogger(DriverControlbox.class);
    /**
     * Selects devices that either have a driver id or are recorders; both the local and the
     * per-site reads add this filter, so only such devices are ever loaded by adjust.
     */
    private static final Query<DeviceDbObject> MANAGED_DEVICE_QUERY = Query.or(
            DeviceDbObject.Field.DRIVER_ID.exists(),
            DeviceDbObject.Field.TYPE.isEqualTo(Device.Type.RECORDER)
    );

    private DriverManagerControl driverManagerControl;
    private DataStore dataStore;
    /**
     * "-1" stands for no connected site; adjust still queries it as site id -1, and it must stay
     * parseable by Long.valueOf in getDevicesForSite.
     */
    private String currentSite = "-1";
    /**
     * When true, adjust adds every stored local device to the set that should be loaded, on top of
     * the current site's devices.
     */
    private boolean loadLocal = false;
    private DriverManager driverManager;
    private ToolboxDeviceChangeHandler changeHandler;
    private DeviceMatchingService deviceMatchingService;

    /**
     * adjust runs on this thread both on the five-minute interval and after each signal() call;
     * adjust itself is synchronized so two runs cannot overlap.
     */
    private SignalThread controller =
            new SignalThread("DriverControlbox", this::adjust)
                    .withRunInterval(5, TimeUnit.MINUTES);
    private ToolboxRecorderManager recorderManager;
    private Client jaxRsClient;
    private int discoveryTimeoutMs;

    @Inject
    public DriverControlbox(DriverManagerControl driverManagerControl, DriverManager driverManager,
                            ToolboxDeviceChangeHandler changeHandler, DataStore dataStore,
                            DeviceMatchingService deviceMatchingService, ToolboxRecorderManager recorderManager) {
        this.driverManagerControl = driverManagerControl;
        this.driverManager = driverManager;
        this.changeHandler = changeHandler;
        this.dataStore = dataStore;
        this.deviceMatchingService = deviceMatchingService;
        this.recorderManager = recorderManager;
    }

    @Activate
    public void start() {
        // Falls back to the builder's defaults when no stored configuration exists for the
        // discovery request service.
        DeviceRequestServiceConfig config = ConfigUtil.readConfig(DeviceRequestService.class.getName(),
                DeviceRequestServiceConfig.class, DeviceRequestServiceConfig.builder().build());
        this.discoveryTimeoutMs = config.getDiscoveryTimeoutMs();

        // The one discovery timeout bounds both connecting and reading; XML support is what the
        // DDF download in onDiscovery needs to parse device descriptions.
        this.jaxRsClient = new HttpClientBuilder()
                .withSslSupport()
                .withXmlSupport(new JacksonXmlModule())
                .connectTimeout(discoveryTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(discoveryTimeoutMs, TimeUnit.MILLISECONDS)
                .build();

        // The first reconciliation happens from here; until loadLocal or connectSite is called it
        // only sees site "-1".
        controller.startAsync();
    }

    @Deactivate
    public void stop() {
        controller.stopAsync();
        // The HTTP client is closed after the controller is asked to stop; onDiscovery calls made
        // after this would use a closed client.
        jaxRsClient.close();
    }

    /**
     * Builds a generic device description with empty vendor, firmware, MAC, model and serial, lets
     * the driver manager pick a driver from the given endpoint URIs, then initialises it, stores
     * the device and manages it at MONITOR. DeviceNotSupportedException passes through unchanged;
     * any other failure inside the transaction is wrapped in a RuntimeException.
     */
    public DeviceDbObject addGenericDevice(String name, Host host, Set<URI> uris, Optional<String> username, Optional<String> password) throws DriverNotFoundException {
        LOG.info("Adding virtual data source with name '{}'", name);
        // Create a driver for the virtual device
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
        // No driver accepts these URIs; the checked DriverNotFoundException is thrown before any
        // transaction or database work.
        if (!driverOpt.isPresent()) {
            throw new DriverNotFoundException();
        }
        DeviceDriver driver = driverOpt.get();
        // If init, addDevice or manageDevice throws, tx.end is never reached and the rollback
        // closes the driver, so a half-added device does not leave a driver open.
        try (Transaction<RuntimeException> tx = Transaction.begin().registerRollbackAction(driver::close)) {

            driver.init();
            DeviceDbObject device = changeHandler.addDevice(driver, Collections.emptyList());
            driverManagerControl.manageDevice(device.getId(), DriverRunLevel.MONITOR, initializationData, driver);

            tx.end();
            return device;
        } catch (DeviceNotSupportedException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forces the given driver type on the probe and passes no discovery results; an empty list
     * means no driver answered for this host.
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
        // create a db entry for the device if one does not exist,
        // otherwise update the matching one
        return processDiscoveredDeviceWithDriver(Collections.emptyList(), host, initializationData, driverOpt.get());
    }

    /**
     * Handles one host's discovery results in order: DDF download for SSDP entries, driver probe,
     * NSM recorder lookup, UPnP fallback, then a placeholder. It returns only devices that were
     * newly added; an empty list is returned when nothing new was found.
     */
    public List<DeviceDbObject> onDiscovery(List<DiscoveredDevice> discoveredDevice, Host host, Optional<Integer> port,
                                            Optional<String> username, Optional<String> password) {
        LOG.info("Discovered {}", discoveredDevice);
        DriverInitializationData initializationData = DriverInitializationData.builder()
                .host(host)
                .port(port.orElse(null))
                .credentials(Credentials.forOptional(username, password).orElse(null))
                .build();
        // try to download a DDF for each device discovered via SSDP
        for (DiscoveredDevice device : discoveredDevice) {
            // Only SSDP entries get a DDF; the cast depends on SSDP entries being
            // SSDPDiscoveredDeviceInfo instances.
            if (device.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.SSDP) {
                DdfRootDevice rootDevice = null;
                try {
                    // When no DDF is found the entry's DDF is explicitly set to null; when the
                    // download throws, the warning is logged and the entry is left as it was.
                    rootDevice = DdfDownloadUtil.tryGetDiscoveredDeviceDdf((SSDPDiscoveredDeviceInfo) device, jaxRsClient).orElse(null);
                    ((SSDPDiscoveredDeviceInfo) device).setDdfRootDevice(rootDevice);
                } catch (Exception e) {
                    LOG.warn("Caught exception while attempting to download DDF for [{}]", host);
                }
            }
        }
        // The probe must come after the loop so drivers can use the DDFs just attached to the SSDP
        // entries.
        Optional<DeviceDriver> driverOpt = driverManager.probeDevice(discoveredDevice, initializationData);
        if (driverOpt.isPresent()) {
            DeviceDriver driver = driverOpt.get();
            return processDiscoveredDeviceWithDriver(discoveredDevice, host, initializationData, driver);
        } else {
            // NSM lookup is tried only when discovery returned nothing for this host; each
            // recorder found is reported to the change handler and returned without any driver
            // probe.
            if (discoveredDevice.isEmpty()) {
                // see if host is running NSM, if so, add/update the recorder managed by the tool box
                List<DeviceDbObject> recorderDeviceDbObjects = recorderManager.discoverNsmByIp(host, discoveryTimeoutMs, discoveryTimeoutMs);
                if (!recorderDeviceDbObjects.isEmpty()) {
                    recorderDeviceDbObjects.forEach(changeHandler::onNewRecorder);
                    return recorderDeviceDbObjects;
                }
            }
            Optional<SSDPDiscoveredDeviceInfo> ssdpDevice =
                    DiscoveryDriverInformation.getDiscoveryInfoByType(discoveredDevice, SSDPDiscoveredDeviceInfo.class);
            // The UPnP fallback needs both an SSDP entry and a DDF that downloaded successfully;
            // otherwise the placeholder path below is taken.
            if (ssdpDevice.isPresent() && ssdpDevice.flatMap(SSDPDiscoveredDeviceInfo::getDdfRootDevice).isPresent()) {
                return probeUnknownUpnpDevice(ssdpDevice.get(), username, password, discoveredDevice);
            }
            if (!discoveredDevice.isEmpty()) {
                // Something was discovered but nothing could drive or describe it, so a
                // placeholder record is added for the host.
                return changeHandler.addFakeDevice(discoveredDevice, host);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Either refreshes an already stored device that matches the probed information, or adds a new
     * one. The new device is fully managed when the driver reports a usable id, otherwise it is
     * stored as an unauthenticated camera.
     */
    private List<DeviceDbObject> processDiscoveredDeviceWithDriver(List<DiscoveredDevice> discoveredDevice,
                                                                   Host host,
                                                                   DriverInitializationData initializationData,
                                                                   DeviceDriver driver) {
        try (Transaction<RuntimeException> tx = Transaction.begin().registerRollbackAction(driver::close)) {
            DeviceInformation info = driver.getDeviceInformation();
            // Device information may be missing, in which case matching is skipped and the device
            // falls through to the unauthenticated path below.
            if (info != null) { // this can actually be null!
                Optional<DeviceDbObject> matchingDevice = deviceMatchingService.findMatchingDevice(info, Optional.of(host));
                if (matchingDevice.isPresent()) {
                    updateMatchingDevice(initializationData, matchingDevice.get());
                    // Returning before tx.end lets the rollback close the probe driver;
                    // updateMatchingDevice has already handed the stored device to the right
                    // manager, and the empty list reports nothing new.
                    return Collections.emptyList();
                }
            }
            DeviceDbObject device;
            // An id counts as usable only when it is non-empty and not "Unknown" in any letter
            // case; for example an id of "UNKNOWN" goes to addUnAuthCameraDevice and no driver is
            // managed for it.
            if (info != null && !Strings.isNullOrEmpty(info.getId()) && !"Unknown".equalsIgnoreCase(info.getId())) {
                device = changeHandler.addDevice(driver, discoveredDevice);
                driverManagerControl.manageDevice(device.getId(), DriverRunLevel.MONITOR, initializationData, driver);
            } else {
                device = changeHandler.addUnAuthCameraDevice(driver, discoveredDevice);
            }
            // After this point the rollback no longer closes the driver, in either branch.
            tx.end();
            if (device != null) {
                return Collections.singletonList(device);
            }
            return Collections.emptyList();
        } catch (Exception ex) {
            // The transaction resource is closed before this catch runs, so its rollback has
            // already been applied; the device is still recorded as an unauthenticated camera.
            LOG.warn("Failed to process discovery of device at {}", host, ex);
            return Collections.singletonList(changeHandler.addUnAuthCameraDevice(driver, discoveredDevice));
        }
    }

    /**
     * Used when no driver matched but a DDF is known. It asks the recorder manager whether the
     * host is a recorder; otherwise it builds a generic record from the DDF. It then inserts only
     * records with no stored match, and returns those inserted records.
     */
    private List<DeviceDbObject> probeUnknownUpnpDevice(SSDPDiscoveredDeviceInfo ssdpDevice, Optional<String> username,
                                                        Optional<String> password, List<DiscoveredDevice> discoveredDevice) {
        try {
            // The caller has already checked that the DDF is present, so get() does not fail here.
            DdfRootDevice ddf = ssdpDevice.getDdfRootDevice().get();
            // if device has not driver, try to contact the SOAP API to see if it's a recorder or recorder extension
            List<DeviceDbObject> discoveredDevices = recorderManager.discoverRecorder(
                    ssdpDevice, ddf, username, password,discoveryTimeoutMs, discoveryTimeoutMs);
            // If the device is not a recorder then best guess is it's a server or unknown
            if (discoveredDevices.isEmpty()) {
                DdfDevice ddfDevice = ddf.getDevice();
                // if the host is an NSM member, do not add the device to the DB
                if (recorderManager.isNsmMember(ddfDevice)) {
                    return Collections.emptyList();
                }

                // Every "uuid:" occurrence is removed from the UDN, so "uuid:1234-ab" becomes the
                // id "1234-ab".
                String deviceId = ddfDevice.getUdn().replaceAll("uuid:", "");
                // A null DDF device type makes the string switch throw; the catch below then turns
                // that into a placeholder record.
                Device.Type deviceType = getUpnpDeviceType(ddfDevice.getDeviceType());

                // The model name is preferred and the model number is used only when the name is
                // absent; the record is marked local.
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

                // UNKNOWN and RECORDER records start as UNAUTHENTICATED; the all-in-one, core and
                // analytic server types get no status here.
                if (genericUpnpDevice.getType() == Device.Type.UNKNOWN) {
                    genericUpnpDevice.addStatus(Device.Status.UNAUTHENTICATED);
                } else if (genericUpnpDevice.getType() == Device.Type.RECORDER) {
                    genericUpnpDevice.addStatus(Device.Status.UNAUTHENTICATED);
                }

                discoveredDevices = Collections.singletonList(genericUpnpDevice);
            }

            List<DeviceDbObject> devicesNotPresentInDb = new ArrayList<>();
            // One read-write transaction covers every record. Matched devices get the new IP and
            // the local flag in place. If the IP actually changed on a device that belongs to a
            // site, it is flagged IP_INCONSISTENT.
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                for (DeviceDbObject newDevice : discoveredDevices) {
                    Optional<DeviceDbObject> matchingDevice = deviceMatchingService.findMatchingDevice(newDevice);
                    if (matchingDevice.isPresent()) {
                        DeviceDbObject theMatchingDevice = matchingDevice.get();
                        theMatchingDevice.setIp(newDevice.getIp().orElse(null)).setLocal(true);
                        if (theMatchingDevice.hasModifiedFields(DeviceDbObject.Field.IP) && theMatchingDevice.getSiteId().isPresent()) {
                            theMatchingDevice.addStatus(Device.Status.IP_INCONSISTENT);
                        }
                    } else {
                        // Only records inserted here are returned; matched devices are not
                        // reported as new.
                        devicesNotPresentInDb.add(dataStore.insert(newDevice));
                    }
                }
                tx.commit();
            }
            return devicesNotPresentInDb;
        } catch (Exception e) {
            // Any failure in recorder discovery, record building or the database step ends in a
            // placeholder device for the SSDP host.
            LOG.warn("Caught exception downloading device DDF {}:", ssdpDevice.getLocation(), e);
            return changeHandler.addFakeDevice(discoveredDevice, ssdpDevice.getHost());
        }
    }

    /**
     * Maps the four exact DDF device type strings to device types; any other string, including a
     * different version suffix, gives UNKNOWN.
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
     * A manufacturer from the DDF always wins. Without one, the three server types get the company
     * vendor name, and every other type, RECORDER included, gets "unknown".
     */
    private String getVendorIfKnown(Optional<String> vendorOpt, Device.Type deviceType) {
        if (vendorOpt.isPresent()) {
            return vendorOpt.get();
        }

        switch (deviceType) {
            case ALL_IN_ONE:
            case CORE:
            case ANALYTIC_SERVER:
                return "Meldavik";
            default:
                return "unknown";
        }
    }


    /**
     * Rereads the stored copy inside a read-write transaction; IllegalStateException is thrown if
     * the matched device has vanished. New IP, credentials and driver id are then written, with
     * the password stored encrypted and driver id changed only when one was given.
     */
    private void updateMatchingDevice(DriverInitializationData initializationData, DeviceDbObject matchedDevice) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceDbObject current = dataStore.readOne(DeviceDbObject.class, matchedDevice.identity())
                    .orElseThrow(IllegalStateException::new);
            current.setIp(initializationData.getHost().toAddress());
            initializationData.getCredentials().ifPresent(creds -> {
                current.setUsername(creds.getUser())
                        .setPassword(CryptoService.INSTANCE.getEncryptedPassword(creds.getPassword()));
            });
            initializationData.getDriverType().ifPresent(current::setDriverId);
            current.setLocal(true);
            // IP_INCONSISTENT is added only when the IP really changed and the device belongs to a
            // site; local-only devices are updated silently.
            if (current.hasModifiedFields(DeviceDbObject.Field.IP) && current.getSiteId().isPresent()) {
                current.addStatus(Device.Status.IP_INCONSISTENT);
            }
            tx.commitAndClose();
            // After committing, the updated device goes to whichever owner already runs it: the
            // driver manager first, then the recorder manager, otherwise manageDevice starts it.
            if (driverManagerControl.getManagedDevice(matchedDevice.getId()).isPresent()) {
                driverManagerControl.updateDevice(matchedDevice.getId(), buildInitializationData(current));
            } else if (recorderManager.isManagedDevice(matchedDevice.getId())) {
                recorderManager.updateRecorder(current);
            } else {
                manageDevice(current);
            }
        }
    }

    /**
     * Turns off local loading and the site, drops every managed driver to run level NONE and stops
     * all recorders. Each failure is suppressed and logged as a warning, so one failure does not
     * stop the rest. The signal then lets adjust remove managed drivers not stored under site -1.
     */
    public void unloadAll() {
        loadLocal = false;
        currentSite = "-1";
        LOG.info("Unloading all drivers");
        Suppressor.start()
                .doSuppressedForEach(driverManagerControl.getManagedDeviceIds(), (id) ->
                        driverManagerControl.getManagedDevice(id).ifPresent((md) -> md.setRunLevel(DriverRunLevel.NONE)))
                .doSuppressed(recorderManager::stopAllManagedDevices)
                .suppress(LOG::warn);
        controller.signal();
    }

    /**
     * Computes the devices that should be loaded, keyed by id, with site entries replacing local
     * entries of the same id. Recorders are reconciled first and removed from the map, so the
     * driver step never touches them. For example, with managed drivers {a, b} and wanted {b, c},
     * the symmetric difference {a, c} starts c, removes a and leaves b untouched.
     */
    private synchronized void adjust() {
        Map<String, DeviceDbObject> devicesThatShouldBeLoaded = new HashMap<>();
        if (loadLocal) {
            getLocalDevices().forEach(dev -> devicesThatShouldBeLoaded.put(dev.getId(), dev));
        }
        getDevicesForSite(currentSite).forEach(dev -> devicesThatShouldBeLoaded.put(dev.getId(), dev));

        Set<String> recorderDeviceIds = devicesThatShouldBeLoaded.values().stream()
                .filter(dev -> dev.getType() == Device.Type.RECORDER)
                .map(DeviceDbObject::getId)
                .collect(Collectors.toSet());

        // rectify recorder devices
        Sets.difference(recorderManager.getManagedDeviceIds(), recorderDeviceIds).forEach(recorderManager::stopManagedDevice);
        // The managed recorder ids are read again after the stops above, so only recorders that
        // are still missing get started.
        Sets.difference(recorderDeviceIds, recorderManager.getManagedDeviceIds()).forEach(id ->
                manageDevice(devicesThatShouldBeLoaded.get(id)));
        recorderDeviceIds.forEach(devicesThatShouldBeLoaded::remove);

        // rectify non-recording devices
        Sets.symmetricDifference(driverManagerControl.getManagedDeviceIds(), devicesThatShouldBeLoaded.keySet())
                .forEach(id -> {
                    // Ids only in the managed set are removed; ids only in the wanted set are
                    // started or updated through manageDevice.
                    if (devicesThatShouldBeLoaded.containsKey(id)) { // should be loaded but isn't
                        manageDevice(devicesThatShouldBeLoaded.get(id));
                    } else {
                        driverManagerControl.removeManagedDevice(id);
                    }
                });
    }

    /**
     * Sets the flag and wakes the controller; the devices load on the next adjust run, not during
     * this call.
     */
    public void loadLocal() {
        LOG.info("Loading all local devices");
        loadLocal = true;
        controller.signal();
    }

    /**
     * Returns devices flagged local that also have a driver id or are recorders.
     */
    private List<DeviceDbObject> getLocalDevices() {
        return dataStore.readAll(DeviceDbObject.class, Query.and(
                DeviceDbObject.Field.LOCAL.isEqualTo(true),
                MANAGED_DEVICE_QUERY
        ));
    }

    /**
     * Placeholder devices are skipped. Recorders go to the recorder manager, and a device that
     * already has a managed driver is updated with fresh initialisation data. Otherwise the device
     * is started at MONITOR, with start failures logged rather than thrown; update failures are
     * not caught here.
     */
    public void manageDevice(DeviceDbObject dev) {
        // Placeholder devices are skipped; no driver or recorder is started for them.
        if (DiscoveryDriverInformation.isFakeDevice(dev)) {
            LOG.info("Not attempting to spin up driver for unauthenticated device {}", dev);
            return;
        }

        if (dev.getType() == Device.Type.RECORDER) {
            recorderManager.startManagedDevice(dev);
        } else if (driverManagerControl.getManagedDeviceIds().contains(dev.getId())) {
            driverManagerControl.updateDevice(dev.getId(), buildInitializationData(dev));
        } else {
            DriverInitializationData initData = buildInitializationData(dev);
            // Ensure a device is monitored if it was not monitored already
            try {
                driverManagerControl.startManagedDevice(dev.getId(), DriverRunLevel.MONITOR, initData);
            } catch (Exception ex) {
                LOG.warn("Failed to start device {}", dev.getId(), ex);
            }
        }
    }

    /**
     * Turns a stored device into driver initialisation data. Missing text fields become empty
     * strings, and the device's ddid is used as the info id.
     */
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
        // Credentials exist only when a username is stored; a stored password is decrypted, and a
        // missing one becomes the empty string.
        Credentials creds = dev.getUsername().isPresent() ?
                new Credentials(dev.getUsername().get(), dev.getPassword().map(CryptoService.INSTANCE::getDecryptedPassword).orElse("")) : null;

        // The placeholder driver id is dropped to null, so the driver manager is not pinned to the
        // placeholder driver.
        UUID driverTypeOrNull = dev.getDriverId().filter(dt -> !DriverManager.PLACEHOLDER_DRIVER_ID.equals(dt)).orElse(null);
        // A stored hostname is preferred over the IP; a device with neither fails the state check
        // with IllegalStateException.
        Host host = dev.getHostname().map(Hostname::toHost).orElse(null);
        if (host == null) {
            Preconditions.checkState(dev.getIp().isPresent(), "The device IP is not present");
            host = new Host(dev.getIp().get());
        }

        // Endpoints come only from data sources that have a device endpoint; URI.create throws
        // IllegalArgumentException on a malformed one.
        DriverInitializationData initData = DriverInitializationData.builder()
                .host(host)
                .credentials(creds)
                .driverType(driverTypeOrNull)
                .port(dev.getPort().orElse(null))
                .endpoints(
                        dev.getDataSources().stream()
                        .filter(ds -> ds.getDeviceEndpoint().isPresent())
                        .map(ds -> URI.create(ds.getDeviceEndpoint().get()))
                        .collect(Collectors.toSet())
                )
                .deviceInfo(info)
                .opaqueDriverData(dev.getDriverData().orElse(null))
                .build();
        return initData;
    }

    private List<DeviceDbObject> getDevicesForSite(String siteId) {
        // A non-numeric site id makes Long.valueOf throw NumberFormatException, and that happens
        // inside adjust.
        Long id = Long.valueOf(siteId);
        List<DeviceDbObject> devices = dataStore.readAll(DeviceDbObject.class, Query.and(
            DeviceDbObject.Field.SITE_ID.isEqualTo(id),
            MANAGED_DEVICE_QUERY
        ));
        // The count is logged on every adjust run, including the five-minute ones.
        LOG.info("Got {} devices for site {}", devices.size(), id);
        return devices;
    }

    /**
     * The argument is not used; any current site is cleared back to "-1" and a reconciliation is
     * requested.
     */
    private void disconnectSite(String siteId) {
        currentSite = "-1";
        controller.signal();
    }

    /**
     * Clears the old site, then sets the new one, signalling after each; if adjust runs between
     * the two signals it sees no site at all.
     */
    public void connectSite(String siteId) {
        LOG.info("Connecting to site {}", siteId);
        disconnectSite(currentSite);
        currentSite = siteId;
        controller.signal();
    }
}
