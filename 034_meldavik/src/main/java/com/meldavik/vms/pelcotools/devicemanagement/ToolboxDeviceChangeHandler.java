/*
 * Keeps stored device records and their per-feature license rows in step with what device drivers
 * and recorder discovery report. Driver updates enter through onUpdate, which changes the stored
 * record inside one read-write transaction, may hand a placeholder record to
 * replaceFakeDeviceWithRealOne, and then refreshes license rows in a separate transaction through
 * addLicensesForDevice. Discovery callers use the public add methods to create placeholder
 * records, unauthenticated camera records or full records built from driver information. Recorder
 * events overwrite a stored record's ddf URI, state and statuses. driverManager is set by
 * bindDriverManager after construction, and it must be set before addFakeDevice,
 * addUnAuthCameraDevice or a placeholder replacement runs.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.LicenseFeature;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DeviceChangeHandler;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceLicenseDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.discovery.RecorderChangeHandler;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.pelcotools.upgradeTracker.DeviceMaintenanceRegistry;
import com.meldavik.vms.pelcotools.utils.DeviceOperator;
import com.meldavik.vms.pelcotools.utils.DeviceSerenityMapper;
import com.meldavik.vms.pelcotools.utils.DeviceStateMapper;
import com.meldavik.vms.pelcotools.utils.DiscoveryDriverInformation;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.server.common.drivers.DeviceChangeHandlerImpl;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Hostname;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.net.InetAddress;
import java.net.URI;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared as the replacement for DeviceChangeHandlerImpl, under a condition that calls
 * ConfigUtil.configExists with the gRPC config name.
 */
@Component(overrides = DeviceChangeHandlerImpl.class)
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class ToolboxDeviceChangeHandler implements DeviceChangeHandler, RecorderChangeHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ToolboxDeviceChangeHandler.class);

  private DataStoreManager dataStoreMgr;
  private DeviceMatchingService deviceMatchingService;
  /**
   * Set through bindDriverManager rather than the constructor, so it is null until that method has
   * been called.
   */
  private DriverManager driverManager;
  private DeviceOperator deviceOperator;
  private DataStore dataStore;

  @Inject
  public ToolboxDeviceChangeHandler(DataStoreManager dataStoreMgr, DataStore dataStore, DeviceMatchingService deviceMatchingService) {
    this.dataStoreMgr = dataStoreMgr;
    this.dataStore = dataStore;
    this.deviceMatchingService = deviceMatchingService;
    // Built over the same DataStoreManager as dataStoreMgr, so both work on the same stored device
    // records.
    this.deviceOperator = new DeviceOperator(dataStoreMgr);
  }

  @Inject
  public void bindDriverManager(DriverManager driverManager) {
    this.driverManager = driverManager;
  }

  @Override
  public void onUpdate(String id, DeviceDriver driver, boolean majorChange) {
    // A tracked device skips the whole method, including the license refresh at the end.
    if (DeviceMaintenanceRegistry.maintenanceRegistry.getUpgradeDevices().containsKey(id)) {
      // Rebooting, upgrading or restoring: its state stays until DeviceMonitorService finds it back.
      LOG.info("Not updating {} while its maintenance is tracked", id);
      return;
    }
    // If no record exists for the id, nothing changes and the commit runs with no writes.
    try(DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      Optional<DeviceDbObject> updatedCachedDevice = dataStore.getById(DeviceDbObject.class, id);
      if (updatedCachedDevice.isPresent()) {
        LOG.info("Updating {} {}", id, majorChange);
        DeviceDbObject deviceDbObject = updatedCachedDevice.get();
        // The driver id is written in every branch, including the offline one.
        deviceDbObject.setDriverId(driver.getDriverId());
        boolean isOnline = driver.isOnline();
        if (isOnline && driver.isAuthenticated()) { // Handle the case where a device becomes authenticated
          DeviceInformation info = driver.getDeviceInformation();
          if (DiscoveryDriverInformation.isFakeDevice(deviceDbObject)) { // Handle the case where a fake device becomes authenticated
            replaceFakeDeviceWithRealOne(id, driver, info);
          } else { // Handle the case where a known device becomes authenticated
            LOG.info("Updating authenticated device {}", id);
            // Check if the device is the same as what we expected
            if (majorChange || deviceMatchingService.deviceMatches(info, deviceDbObject)) { // It is what we expected
              // The same deviceDbObject is changed in place, so the removed statuses are saved
              // with the commit below.
              deviceOperator.updateDeviceBuilder(deviceDbObject, driver, driver.getHost().toAddress())
                  .removeStatus(Device.Status.UNAUTHENTICATED)
                  .removeStatus(Device.Status.ID_INCONSISTENT);
            } else {
              // Device at this IP address is not what we expected it to be
              deviceDbObject
                  .setState(DeviceState.OFFLINE)
                  .addStatus(Device.Status.ID_INCONSISTENT);
              LOG.info("Device at ip {} is not the same device it used to be! {} vs {}", driver.getHost(), info.getId(), deviceDbObject.getDdid().orElse(""));
            }
          }
        } else if (isOnline) { // Handle the case where a device is known but not authenticated
          // Only UNAUTHENTICATED is added here, so an ID_INCONSISTENT flag set by an earlier
          // update stays in place.
          deviceDbObject.setState(DeviceState.ONLINE).addStatus(Device.Status.UNAUTHENTICATED);
        } else { // Handle the case where a device is known but offline
          deviceDbObject.setState(DeviceState.OFFLINE);
        }
      }
      tx.commit();
    }

    // Check with the driver for available licenses
    Optional<DeviceDbObject> updatedCachedDevice = dataStore.getById(DeviceDbObject.class, id);
    if (updatedCachedDevice.isPresent()) {
      addLicensesForDevice(updatedCachedDevice.get(), driver);
    }
  }

  @Override
  public void onRecorderUpdate(String recorderDeviceId, Optional<URI> ddfUri, DeviceState state, Set<DeviceStatusEnum> deviceStatus) {
    try(DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      Optional<DeviceDbObject> updatedCachedDevice = dataStore.getById(DeviceDbObject.class, recorderDeviceId);
      if (updatedCachedDevice.isPresent()) {
        // clearStatus runs before addStatus, so the recorder's statuses replace the stored set
        // rather than adding to it. An empty ddfUri stores null.
        updatedCachedDevice.get()
            .setDdfUri(ddfUri.map(URI::toString).orElse(null))
            .setState(state)
            .clearStatus()
            .addStatus(DeviceSerenityMapper.getGRPCDeviceStatuses(deviceStatus));
        // The commit only runs when the record exists. Otherwise the transaction closes without
        // committing.
        tx.commit();
      }
    }
  }

  private void replaceFakeDeviceWithRealOne(String id, DeviceDriver driver, DeviceInformation info) {
    LOG.info("Updating fake device {} with real information", id);
    //Find match for fake device and update driver
    Optional<DeviceDbObject> cachedDeviceObject = deviceMatchingService.findMatchingDevice(info, driver.getHost());
    if (cachedDeviceObject.isPresent()) {
      LOG.info("Found matching existing device for newly authenticted fake device {}", id, cachedDeviceObject.get().getIp());
      DeviceDbObject cachedDevice = cachedDeviceObject.get();

      // A driver id already stored on the matched device is kept. The reporting driver's id is
      // used only when none is stored.
      UUID driverToUse = cachedDevice.getDriverId().orElse(driver.getDriverId());
      // clearStatus drops every status on the matched record, including UNAUTHENTICATED and
      // ID_INCONSISTENT.
      DeviceDbObject updatedCachedDevice = deviceOperator.updateDeviceBuilder(cachedDevice, driver, driver.getHost().toAddress())
          .setDriverId(driverToUse)
          .clearStatus();

      // Have DriverManager update the device online
      driverManager.updateDevice(cachedDevice.getId(), DriverControlbox.buildInitializationData(updatedCachedDevice));

      // Add licenses to the matched device
      addLicensesForDevice(updatedCachedDevice, driver);
    } else {
      // Could not find a matching device, so insert the newly authenticated device
      LOG.info("Inserting newly authenticated device to replace fake device {}", id);
      // This path runs inside onUpdate's transaction, so the insert and the placeholder removal
      // commit together with that update.
      InetAddress ipAddress = driver.getHost().toAddress();
      DeviceDbObject newDeviceBuilder = buildNewDevice(driver);
      dataStore.insert(newDeviceBuilder);
      // The record is inserted first and then changed in place by updateDeviceBuilder, in the same
      // order that addDevice uses.
      deviceOperator.updateDeviceBuilder(newDeviceBuilder, driver, ipAddress);

      // Add licenses to new device
      addLicensesForDevice(newDeviceBuilder, driver);
    }
    // Remove the fake device now that we should have a new authenticated device replacing it
    dataStoreMgr.removeFakeDevicesAtIP(driver.getHost().toAddress());
  }

  /**
   * Returns an empty list when the host already has a placeholder. Otherwise it returns a
   * one-element list holding the record it inserted.
   */
  public List<DeviceDbObject> addFakeDevice(UUID driverId, List<DiscoveredDevice> discoveredDevice, Host host, boolean unauthenticated) {
    if (isExistingFakeDevice(host)) { // Do not add an fake device if there is already one using the same host
      return Collections.emptyList();
    }
    Optional<DriverDescription> driverDescription = driverManager.getDriverDescription(driverId.toString());
    String model = DiscoveryDriverInformation.getDeviceModelFromDiscoveredDevice(driverId, discoveredDevice);

    // The id is a random UUID plus the suffix ":00". Vendor is "-" when the driver manager has no
    // description for the driver.
    DeviceDbObject newDeviceDbObject = DeviceDbObject.builder()
        .id(UUID.randomUUID().toString() + ":00")
        .ip(host.toAddress())
        .hostname(host.toHostname(false).orElse(null))
        .type(Device.Type.UNKNOWN)
        .state(DeviceState.ONLINE)
        .driverId(driverId)
        .name(DiscoveryDriverInformation.getDeviceNameFromDiscoveredDevice(driverId, discoveredDevice, unauthenticated))
        .model(model)
        .vendor(driverDescription.map(DriverDescription::getName).orElse("-"))
        .dateAdded(DeviceStateMapper.getCurrentLocalDateTimeStamp())
        .local(true)
        .addStatus(Device.Status.UNAUTHENTICATED)
        .build();

    dataStoreMgr.insertNewDevice(newDeviceDbObject);
    return Collections.singletonList(newDeviceDbObject);
  }

  /**
   * Placeholders at the host's address are removed first. The method then returns null when any
   * record at the host has the same IP, so callers must handle null. License rows are written only
   * for a record this method created.
   */
  public DeviceDbObject addUnAuthCameraDevice(DeviceDriver driver, List<DiscoveredDevice> discoveredDevice) {
    final Host driverHost = driver.getHost();

    if (isExistingFakeDevice(driverHost)) {
      dataStoreMgr.removeFakeDevicesAtIP(driverHost.toAddress());
    }
    if (isExistingDevice(driverHost)) {
      return null;
    }

    final UUID driverId = driver.getDriverId();
    Optional<DriverDescription> driverDescription = driverManager.getDriverDescription(driverId.toString());
    String model = DiscoveryDriverInformation.getDeviceModelFromDiscoveredDevice(driverId, discoveredDevice);
    DeviceDbObject newDeviceDbObject = DeviceDbObject.builder()
        .id(UUID.randomUUID().toString())
        .ip(driverHost.toAddress())
        .webappUrl(driver.getWebappUrl().orElse(null))
        .hostname(driverHost.toHostname(false).orElse(null))
        .type(Device.Type.CAMERA)
        .state(DeviceState.ONLINE)
        .driverId(driverId)
        .name(DiscoveryDriverInformation.getDeviceNameFromDiscoveredDevice(driverId, discoveredDevice, true))
        .model(model)
        .vendor(driverDescription.map(DriverDescription::getName).orElse("-"))
        .dateAdded(DeviceStateMapper.getCurrentLocalDateTimeStamp())
        .local(true)
        .addStatus(Device.Status.UNAUTHENTICATED)
        .build();

    dataStoreMgr.insertNewDevice(newDeviceDbObject);
    addLicensesForDevice(newDeviceDbObject, driver);
    return newDeviceDbObject;
  }

  /**
   * True when any stored record for the host is a placeholder according to
   * DiscoveryDriverInformation.isFakeDevice.
   */
  public Boolean isExistingFakeDevice(Host host) {
    if (dataStoreMgr.getDeviceWithHost(host).stream().anyMatch(DiscoveryDriverInformation::isFakeDevice)){
      return true;
    }
    return false;
  }

  public Boolean isExistingDevice(Host host) {
    // A record returned for the host counts only if its stored IP equals the host's resolved
    // address.
    if(dataStoreMgr.getDeviceWithHost(host).stream().anyMatch(d -> d.getIp().equals(host.toAddress()))){
      return true;
    }
    return false;
  }

  /**
   * The id and ddid are both the reported device id, so a record added this way has the same id as
   * its ddid. No driver id, name or vendor is set here.
   */
  private DeviceDbObject buildNewDevice(DeviceDriver driver) {
    DeviceInformation info = driver.getDeviceInformation();
    InetAddress ipAddress = driver.getHost().toAddress();
    Hostname hostname = driver.getHost().toHostname(false).orElse(null);
    // The driver's device type is mapped by enum constant name. valueOf throws
    // IllegalArgumentException when DeviceTypeEnum has no constant with that name.
    Device.Type deviceType = DeviceSerenityMapper.getGRPCDeviceType(DeviceTypeEnum.valueOf(info.getDeviceType().name()));
    Timestamp dateAdded = DeviceStateMapper.getCurrentLocalDateTimeStamp();

    return DeviceDbObject.builder()
        .id(info.getId())
        .ip(ipAddress)
        .hostname(hostname)
        .port(driver.getPort().orElse(null))
        .webappUrl(driver.getWebappUrl().orElse(null))
        .type(deviceType)
        .state(DeviceState.ONLINE)
        .dateAdded(dateAdded)
        .local(true)
        .ddid(info.getId())
        .build();
  }

  /**
   * The insert, the update and the placeholder removal at this IP share one transaction. License
   * rows follow in their own transaction after the commit.
   */
  public DeviceDbObject addDevice(DeviceDriver driver) {
    InetAddress ipAddress = driver.getHost().toAddress();
    DeviceDbObject newDeviceBuilder = buildNewDevice(driver);
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      dataStore.insert(newDeviceBuilder);
      deviceOperator.updateDeviceBuilder(newDeviceBuilder, driver, ipAddress);
      dataStoreMgr.removeFakeDevicesAtIP(ipAddress);
      tx.commit();
    }

    addLicensesForDevice(newDeviceBuilder, driver);

    return newDeviceBuilder;
  }

  public void onDeviceFailedToInitialize(String deviceId, boolean unauthenticated) {
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      // An unknown id throws IllegalStateException, and the transaction closes without committing.
      DeviceDbObject device = dataStore.getById(DeviceDbObject.class, deviceId).orElseThrow(IllegalStateException::new);
      if (unauthenticated) {
        device.addStatus(Device.Status.UNAUTHENTICATED);
      }
      // When unauthenticated, the device is marked ONLINE with UNAUTHENTICATED, since it answered
      // but refused access. Otherwise it is marked OFFLINE, and existing statuses are left as they
      // are.
      device.setState(unauthenticated ? DeviceState.ONLINE : DeviceState.OFFLINE);
      tx.commit();
    }
  }

  @Override
  public void onNewRecorder(DeviceDbObject newDeviceDbObject) {
    // The recorder record is stored as given, with no check for an existing record at the same
    // host.
    dataStoreMgr.insertNewDevice(newDeviceDbObject);
  }

  /**
   * Adds or updates one license row per licensable feature, keyed by device and feature name. For
   * example, licensable {A, B} with licensed {A} gives A true and B false. Rows for features that
   * are no longer licensable are left untouched.
   */
  private void addLicensesForDevice(DeviceDbObject device, DeviceDriver driver) {
    if (device == null) {
      return;
    }

    ImmutableSet<String> licensableFeatures = driver.getLicensableFeatures();
    ImmutableSet<LicenseFeature> licensedFeatures = driver.getLicensedFeatures();

    // With no licensable features, the method returns before opening a transaction.
    if (licensableFeatures.isEmpty()) {
      return;
    }

    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      for (String feature : licensableFeatures) {
        boolean licensed = false;
        if (!licensedFeatures.isEmpty()) {
          // A feature counts as licensed only when a licensed feature has exactly the same name.
          licensed = licensedFeatures.stream().anyMatch(l -> l.getName().equals(feature));
        }

        Query<DeviceLicenseDbObject> query = Query.and(
            DeviceLicenseDbObject.Field.DEVICE.isEqualTo(device),
            DeviceLicenseDbObject.Field.LICENSABLE_FEATURE.isEqualTo(feature));
        Optional<DeviceLicenseDbObject> matchFromId = dataStore.readOne(DeviceLicenseDbObject.class, query);
        // An existing row only has its licensed flag changed. A duplicate row is never inserted
        // for the same device and feature.
        if (matchFromId.isPresent()) {
          matchFromId.get().setLicensed(licensed);
        } else {
          DeviceLicenseDbObject license = DeviceLicenseDbObject.builder()
              .device(device)
              .licensablefeature(feature)
              .licensed(licensed)
              .build();
          dataStore.insert(license);
        }
      }
      tx.commit();
    }
  }
}
