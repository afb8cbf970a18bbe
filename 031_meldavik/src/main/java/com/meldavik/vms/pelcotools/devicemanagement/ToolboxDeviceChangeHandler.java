/*
 * Keeps stored device records in step with what device drivers report. onUpdate reads a driver's
 * online and authenticated state inside a read-write transaction and sets the stored record's
 * state and status flags; when a placeholder ("fake") record first authenticates, it is swapped
 * for a real one, and license rows are refreshed afterwards in their own transaction. Discovery
 * paths create placeholder records for hosts that are not yet identified (addFakeDevice) or full
 * records from a driver (addDevice, addUnAuthCameraDevice), and these remove placeholders at the
 * same IP. Recorder callbacks replace a record's state and statuses wholesale. DriverManager is
 * set by method injection after construction, so the paths that read it need bindDriverManager to
 * have run first.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.LicenseFeature;
import com.meldavik.camera.driver.api.LicenseTypeEnum;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DeviceChangeHandler;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceLicenseDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.discovery.RecorderChangeHandler;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.DeviceLicense;
import com.meldavik.vms.pelcotools.utils.DeviceOperator;
import com.meldavik.vms.pelcotools.utils.DeviceSerenityMapper;
import com.meldavik.vms.pelcotools.utils.DeviceStateMapper;
import com.meldavik.vms.pelcotools.utils.DiscoveryDriverInformation;
import com.meldavik.vms.pelcotools.utils.LicenseTypeMapper;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.soap.SoapResponseException;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Hostname;

import java.net.InetAddress;
import java.net.URI;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ToolboxDeviceChangeHandler implements DeviceChangeHandler, RecorderChangeHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ToolboxDeviceChangeHandler.class);

  /**
   * Manager-level helper used for device inserts, host lookups and placeholder removal; dataStore
   * below is used directly for transactions, reads and inserts.
   */
  private DataStoreManager dataStoreMgr;
  private DeviceMatchingService deviceMatchingService;
  private DriverManager driverManager;
  private DeviceOperator deviceOperator;
  private DataStore dataStore;

  @Inject
  public ToolboxDeviceChangeHandler(
      DataStoreManager dataStoreMgr, DataStore dataStore, DeviceMatchingService deviceMatchingService) {
    this.dataStoreMgr = dataStoreMgr;
    this.dataStore = dataStore;
    this.deviceMatchingService = deviceMatchingService;
    // The DeviceOperator is built here from the same manager rather than injected, so each handler
    // has its own instance.
    this.deviceOperator = new DeviceOperator(dataStoreMgr);
  }

  /**
   * Injected after the constructor, so driverManager is null until the injector calls this method.
   */
  @Inject
  public void bindDriverManager(DriverManager driverManager) {
    this.driverManager = driverManager;
  }

  /**
   * majorChange skips the identity check below, so a device that reports a different identity is
   * still accepted and updated.
   */
  public void onUpdate(String id, DeviceDriver driver, boolean majorChange) {
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

      Optional<DeviceDbObject> updatedCachedDevice = dataStore.getById(DeviceDbObject.class, id);
      if (updatedCachedDevice.isPresent()) {
        LOG.info("Updating {} major change? [{}]", id, majorChange);

        DeviceDbObject deviceDbObject = updatedCachedDevice.get();

        boolean isOnline = driver.isOnline();

        // Device information is only read and applied when the driver is both online and
        // authenticated; the other two branches change state and flags only.
        if (isOnline && driver.isAuthenticated()) {

          deviceDbObject.setDriverId(driver.getDriverId());

          DeviceInformation info = driver.getDeviceInformation();

          if (DiscoveryDriverInformation.isFakeDevice(deviceDbObject)) {
            replaceFakeDeviceWithRealOne(id, driver, info);
          } else {
            LOG.info("Updating authenticated device {}", id);

            // A mismatch keeps the stored record but marks it OFFLINE with ID_INCONSISTENT instead
            // of overwriting it with the new identity.
            if (majorChange || deviceMatchingService.deviceMatches(info, deviceDbObject)) {
              deviceOperator
                  .updateDeviceBuilder(deviceDbObject, driver, driver.getHost().toAddress())
                  .removeStatus(Device.Status.UNAUTHENTICATED)
                  .removeStatus(Device.Status.ID_INCONSISTENT)
                  .removeStatus(Device.Status.USER_REQUIRED);
            } else {
              deviceDbObject.setState(DeviceState.OFFLINE).addStatus(Device.Status.ID_INCONSISTENT);
              LOG.info(
                  "Device at ip {} is not the same device it used to be! {} vs {}",
                  driver.getHost(),
                  info.getId(),
                  deviceDbObject.getDdid().orElse(""));
            }
          }
        } else if (isOnline) {
          // Reachable but not logged in stays ONLINE; USER_REQUIRED is recomputed on each update,
          // so it is removed once users exist.
          deviceDbObject.setState(DeviceState.ONLINE).addStatus(Device.Status.UNAUTHENTICATED);
          if (isUserRequired(driver)) {
            deviceDbObject.addStatus(Device.Status.USER_REQUIRED);
          } else {
            deviceDbObject.removeStatus(Device.Status.USER_REQUIRED);
          }
        } else {
          // Offline leaves every status flag as it was.
          deviceDbObject.setState(DeviceState.OFFLINE);
        }
      }
      // Commits even when no record exists, which then writes nothing.
      tx.commit();
    }

    // The record is read again after the commit, outside any transaction, and licenses are written
    // only for a record that still exists while the driver is online and authenticated.
    Optional<DeviceDbObject> updatedCachedDevice = dataStore.getById(DeviceDbObject.class, id);
    if (updatedCachedDevice.isPresent() && driver.isOnline() && driver.isAuthenticated()) {
      addLicensesForDevice(updatedCachedDevice.get(), driver);
    }
  }

  @Override
  public void onRecorderUpdate(
      String recorderDeviceId,
      Optional<URI> ddfUri,
      DeviceState state,
      Set<DeviceStatusEnum> deviceStatus) {

    // Statuses are cleared before the mapped ones are added, so earlier flags never survive a
    // recorder update; an empty ddfUri stores null.
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      Optional<DeviceDbObject> updatedCachedDevice =
          dataStore.getById(DeviceDbObject.class, recorderDeviceId);
      if (updatedCachedDevice.isPresent()) {
        updatedCachedDevice
            .get()
            .setDdfUri(ddfUri.map(URI::toString).orElse(null))
            .setState(state)
            .clearStatus()
            .addStatus(DeviceSerenityMapper.getGRPCDeviceStatuses(deviceStatus));
        // Commits only when the record exists; otherwise the transaction closes without a commit.
        tx.commit();
      }
    }
  }

  /**
   * Looks for an existing record matching the reported identity and host; if one exists it is
   * updated, otherwise a new record is inserted, and in both cases every placeholder at the
   * driver's IP is removed at the end.
   */
  private void replaceFakeDeviceWithRealOne(
      String id, DeviceDriver driver, DeviceInformation info) {
    LOG.info("Updating fake device {} with real information", id);
    Optional<DeviceDbObject> cachedDeviceObject =
        deviceMatchingService.findMatchingDevice(info, Optional.of(driver.getHost()));
    if (cachedDeviceObject.isPresent()) {
      LOG.info(
          "Found matching existing device for newly authenticated fake device {}",
          id,
          cachedDeviceObject.get().getIp());
      DeviceDbObject cachedDevice = cachedDeviceObject.get();
      // An existing record keeps its own driver id when it has one; only a record without one
      // takes the current driver's id.
      UUID driverToUse = cachedDevice.getDriverId().orElse(driver.getDriverId());

      // clearStatus drops UNAUTHENTICATED and the other flags, since the device has now
      // authenticated.
      DeviceDbObject updatedCachedDevice =
          deviceOperator
              .updateDeviceBuilder(cachedDevice, driver, driver.getHost().toAddress())
              .setDriverId(driverToUse)
              .clearStatus();
      // The driver manager is told about the change under the existing record's id, not the
      // placeholder id passed in.
      driverManager.updateDevice(
          cachedDevice.getId(), DriverControlbox.buildInitializationData(updatedCachedDevice));
      addLicensesForDevice(updatedCachedDevice, driver);
    } else {
      LOG.info(
          "Inserting newly authenticated device to replace fake device {}", id);

      InetAddress ipAddress = driver.getHost().toAddress();
      DeviceDbObject newDeviceBuilder = buildNewDevice(driver);
      dataStore.insert(newDeviceBuilder);
      deviceOperator.updateDeviceBuilder(newDeviceBuilder, driver, ipAddress);
      addLicensesForDevice(newDeviceBuilder, driver);
    }

    dataStoreMgr.removeFakeDevicesAtIP(driver.getHost().toAddress());
  }

  /**
   * Returns an empty list when a placeholder already exists for the host, otherwise a one-element
   * list with the inserted placeholder.
   */
  public List<DeviceDbObject> addFakeDevice(List<DiscoveredDevice> discoveredDevice, Host host) {

    if (isExistingFakeDevice(host)) {
      return Collections.emptyList();
    }

    String model = DiscoveryDriverInformation.getDeviceModelFromDiscoveredDevice(discoveredDevice);
    DiscoveredDevice firstDiscovery = CollectionUtils.firstFrom(discoveredDevice).orElse(null);

    String webappUrl =
        (firstDiscovery == null)
            ? null
            : UriBuilder.fromUri("http://a:80")
                .host(host.getUriSafeHostString())
                .port(firstDiscovery.getPort().orElse(80))
                .build()
                .toString();

    // Placeholder records get a generated id, the placeholder driver id and vendor "-", and start
    // ONLINE with UNAUTHENTICATED.
    DeviceDbObject newDeviceDbObject =
        DeviceDbObject.builder()
            .id(fakeId())
            .ip(host.toAddress())
            .hostname(host.toHostname(false).orElse(null))
            .type(Device.Type.UNKNOWN)
            .state(DeviceState.ONLINE)
            .driverId(DriverManager.PLACEHOLDER_DRIVER_ID)
            .name(
                DiscoveryDriverInformation.getDeviceNameFromDiscoveredDevice(
                    DriverManager.PLACEHOLDER_DRIVER_ID, discoveredDevice, true))
            .model(model)
            .vendor("-")
            .dateAdded(DeviceStateMapper.getCurrentLocalDateTimeStamp())
            .local(true)
            .addStatus(Device.Status.UNAUTHENTICATED)
            .webappUrl(webappUrl)
            .build();
    dataStoreMgr.insertNewDevice(newDeviceDbObject);

    return Collections.singletonList(newDeviceDbObject);
  }

  /**
   * Returns null when a record with this IP already exists, otherwise the record inserted by
   * addDevice.
   */
  public DeviceDbObject addUnAuthCameraDevice(
      DeviceDriver driver, List<DiscoveredDevice> discoveredDevice) {

    Host driverHost = driver.getHost();

    // Placeholders are removed first so that a placeholder at this IP does not count as an
    // existing device in the check below.
    if (isExistingFakeDevice(driverHost)) {
      dataStoreMgr.removeFakeDevicesAtIP(driverHost.toAddress());
    }

    if (isExistingDevice(driverHost)) {
      return null;
    }

    return addDevice(driver, discoveredDevice);
  }

  private String fakeId() {
    // A random UUID followed by ":00", used both for placeholders and for devices that report no
    // id.
    return UUID.randomUUID().toString() + ":00";
  }

  public boolean isExistingFakeDevice(Host host) {
    // Already have fake device for this host
    if (dataStoreMgr.getDeviceWithHost(host).stream()
        .anyMatch(DiscoveryDriverInformation::isFakeDevice)) {
      return true;
    }
    return false;
  }

  /**
   * Only records whose stored IP equals the host's address count, even if the host lookup returned
   * others.
   */
  public boolean isExistingDevice(Host host) {
    if (dataStoreMgr.getDeviceWithHost(host).stream()
        .anyMatch(d -> d.getIp().equals(host.toAddress()))) {
      return true;
    }
    return false;
  }

  /**
   * Builds the record without storing it; callers insert it.
   */
  private DeviceDbObject buildNewDevice(DeviceDriver driver) {
    DeviceInformation info = driver.getDeviceInformation();
    InetAddress ipAddress = driver.getHost().toAddress();
    Hostname hostname = driver.getHost().toHostname(false).orElse(null);

    Device.Type deviceType = Device.Type.CAMERA;

    // Type defaults to CAMERA; a reported type is mapped by constant name, and valueOf throws
    // IllegalArgumentException if DeviceTypeEnum has no constant with that name.
    if (info != null && info.getDeviceType() != null) {
      deviceType =
          DeviceSerenityMapper.getGRPCDeviceType(
              DeviceTypeEnum.valueOf(info.getDeviceType().name()));
    }

    Timestamp dateAdded = DeviceStateMapper.getCurrentLocalDateTimeStamp();
    DeviceDbObject ret =
        DeviceDbObject.builder()
            .id(info != null && !Strings.isNullOrEmpty(info.getId()) ? info.getId() : fakeId())
            .ip(ipAddress)
            .hostname(hostname)
            .port(driver.getPort().orElse(null))
            .webappUrl(driver.getWebappUrl().orElse(null))
            .type(deviceType)
            .state(DeviceState.ONLINE)
            .dateAdded(dateAdded)
            .local(true)
            .ddid(info == null ? null : info.getId())
            .name(info == null ? null : info.getDeviceName())
            .model(info == null ? null : info.getModelNumber())
            .vendor(info == null ? null : info.getVendor())
            .build();

    // Unauthenticated drivers get status flags but no driver id; authenticated online drivers get
    // the driver id and its initialization data; authenticated offline drivers get neither.
    if (!driver.isAuthenticated()) {
      ret.addStatus(Device.Status.UNAUTHENTICATED);
      if (isUserRequired(driver)) {
        ret.addStatus(Device.Status.USER_REQUIRED);
      }
    } else if (driver.isOnline()) {
      ret.setDriverId(driver.getDriverId())
          .setDriverData(driver.getOpaqueInitializationData().orElse(null));
    }

    return ret;
  }

  /**
   * True only for an unauthenticated driver that reports no users, or one whose user lookup fails
   * with a SOAP 403; an authenticated driver returns false without calling getUsers, and any other
   * exception gives false.
   */
  private boolean isUserRequired(DeviceDriver driver) {
    try {
      return !driver.isAuthenticated() && driver.getUsers().isEmpty();
    } catch (SoapResponseException ex) {
      return ex.getStatusCode() == 403;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * When device information is incomplete, name and model come from the discovery results and the
   * vendor from the driver description's name, or "-" if there is none.
   */
  public DeviceDbObject addDevice(DeviceDriver driver, List<DiscoveredDevice> discoveredDevice) {

    InetAddress ipAddress = driver.getHost().toAddress();

    DeviceDbObject newDeviceBuilder = buildNewDevice(driver);

    // The information being added isn't fully initialized. So put in placeholder information here.
    if (!deviceOperator.isFullyInitializedDeviceInfo(driver.getDeviceInformation())) {
      UUID driverId = driver.getDriverId();
      Optional<DriverDescription> driverDescription =
          driverManager.getDriverDescription(driverId.toString());
      String model =
          DiscoveryDriverInformation.getDeviceModelFromDiscoveredDevice(discoveredDevice);
      newDeviceBuilder
          .setName(
              DiscoveryDriverInformation.getDeviceNameFromDiscoveredDevice(
                  driverId, discoveredDevice, true))
          .setModel(model)
          .setVendor(driverDescription.map(DriverDescription::getName).orElse("-"))
          .addStatus(Device.Status.UNAUTHENTICATED);
    }

    // Insert, operator update and placeholder removal commit together; licenses follow in their
    // own transaction once this one has closed.
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      dataStore.insert(newDeviceBuilder);

      deviceOperator.updateDeviceBuilder(newDeviceBuilder, driver, ipAddress);
      dataStoreMgr.removeFakeDevicesAtIP(ipAddress);
      tx.commit();
    }
    addLicensesForDevice(newDeviceBuilder, driver);
    return newDeviceBuilder;
  }

  /**
   * A missing record throws IllegalStateException and the transaction closes without a commit.
   */
  public void onDeviceFailedToInitialize(String deviceId, boolean unauthenticated) {
      try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
          DeviceDbObject device = dataStore
                  .getById(DeviceDbObject.class, deviceId)
                  .orElseThrow(IllegalStateException::new);
          if (unauthenticated) {
              device.addStatus(Device.Status.UNAUTHENTICATED);
          }
          // An unauthenticated failure leaves the device ONLINE with UNAUTHENTICATED; any other
          // failure sets OFFLINE.
          device.setState(unauthenticated ? DeviceState.ONLINE : DeviceState.OFFLINE);
          tx.commit();
      }
  }

  @Override
  public void onNewRecorder(DeviceDbObject newDeviceDbObject) {
    dataStoreMgr.insertNewDevice(newDeviceDbObject);
  }


  /**
   * Store or update the DeviceLicense entries for a given DeviceDbObject
   *
   * @param device the DeviceDbObject whose licenses are stored.
   * @param driver the DeviceDriver associated with the DeviceDbObject to retrieve feature flag information from.
   */
  private void addLicensesForDevice(DeviceDbObject device, DeviceDriver driver) {

    if (device == null)
      return;

    ImmutableSet<String> licensableFeatures = driver.getLicensableFeatures();
    ImmutableSet<LicenseFeature> licensedFeatures = driver.getLicensedFeatures();

    // With no licensable features, nothing is read or written and no transaction is opened.
    if (licensableFeatures.isEmpty())
      return;

    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

      for (String feature : licensableFeatures) {
        Optional<LicenseFeature> licensed = Optional.empty();
        if (! licensedFeatures.isEmpty()) {
          // Takes the first licensed entry whose name equals the feature; features with no entry
          // keep the defaults below.
          licensed = licensedFeatures.stream().filter(l -> l.getName().equals(feature)).findFirst();
        }

        boolean isLicensed = false;
        // Defaults for a feature without a licensed entry: not licensed, NON_PERMANENT, and no
        // hours or activation date.
        DeviceLicense.Type licenseType = DeviceLicense.Type.NON_PERMANENT;
        Optional<Integer> remainingHours = Optional.empty();
        Optional<LocalDate> activationDate = Optional.empty();
        if (licensed.isPresent()) {
          LicenseFeature lf = licensed.get();
          // PERMANENT is always licensed; NON_PERMANENT needs an activation date and more than
          // zero remaining hours, with missing hours read as -1, so an activated feature with 5
          // hours left is licensed and one with 0 is not.
          isLicensed = lf.getLicenseType().equals(LicenseTypeEnum.PERMANENT)
                        || (lf.getLicenseType().equals(LicenseTypeEnum.NON_PERMANENT)
                              && lf.getActivationDate().isPresent()
                              && lf.getRemainingHours().orElse(-1) > 0);
          licenseType = LicenseTypeMapper.getGRPCLicenseType(lf.getLicenseType());
          remainingHours = lf.getRemainingHours();
          activationDate = lf.getActivationDate();
        }

        // At most one row is expected per device and feature pair; readOne picks the existing row
        // to update.
        Query<DeviceLicenseDbObject> query =
          Query.and(DeviceLicenseDbObject.Field.DEVICE.isEqualTo(device),
                         DeviceLicenseDbObject.Field.LICENSABLE_FEATURE.isEqualTo(feature));

        Optional<DeviceLicenseDbObject> match = dataStore.readOne(DeviceLicenseDbObject.class, query);

        if (match.isPresent()) {
          match.get().setLicensed(isLicensed);
          match.get().setLicenseType(licenseType);
          // Absent hours or date are written as null, so values stored earlier are cleared rather
          // than kept.
          remainingHours.ifPresentOrElse(r -> match.get().setRemainingHours(r),
                                                   () -> match.get().setRemainingHours(null));
          activationDate.ifPresentOrElse(a -> match.get().setActivationDate(Date.valueOf(a)),
                                                   () -> match.get().setActivationDate(null));
        } else {
          DeviceLicenseDbObject.Builder builder = DeviceLicenseDbObject.builder()
                                                            .device(device)
                                                            .licensablefeature(feature)
                                                            .licensed(isLicensed)
                                                            .licenseType(licenseType);

          // For new rows, absent hours and dates are simply not set on the builder.
          remainingHours.ifPresent(builder::remainingHours);
          activationDate.ifPresent(a -> builder.activationDate(Date.valueOf(a)));

          dataStore.insert(builder.build());
        }
      }

      // One commit covers every feature, so all license rows for the device are written together.
      tx.commit();
    }
  }
}
