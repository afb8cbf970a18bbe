/*
 * Runs device-driver setup off the caller's thread. createDriver queues a task on a five-thread
 * pool that start() creates and stop() shuts down, so createDriver only works between those two
 * calls. Each task loads the stored device record by id, builds credentials from it and infers a
 * driver id from the Serenity device. It then takes the locally discovered path or the
 * Serenity-only path, and each path writes an updated record back to the data store. Any exception
 * inside a task is logged and dropped.
 */
package com.meldavik.vms.pelcotools.vxSite;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.DeviceManager;
import com.meldavik.vms.pelcotools.api.DriverCreationAsyncManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.AuthenticationStatus;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.utils.DeviceOperator;
import com.meldavik.vms.pelcotools.utils.DeviceSerenityMapper;
import com.meldavik.vms.pelcotools.utils.DiscoveryDriverInformation;
import com.meldavik.vms.pelcotools.utils.SerenityToDbObjectConverter;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;

import java.net.InetAddress;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class DeviceDriverCreationAsync implements DriverCreationAsyncManager {

  private static final Logger LOG = LoggerFactory.getLogger(DeviceDriverCreationAsync.class);
  /**
   * Null until start() runs, so calling createDriver before activation fails with a
   * NullPointerException on the caller's thread.
   */
  private ExecutorService driverCreationProcessor;
  private DataStoreManager dataStore;
  private DeviceManager deviceManager;
  /**
   * Decrypts the stored password before a driver is created, and encrypts the password a driver
   * reports before it is stored.
   */
  private CryptoService cryptoService = CryptoService.INSTANCE;

  @Reference
  public void bindDataStore(DataStoreManager dataStore) {
    this.dataStore = dataStore;
  }

  @Reference
  public void bindDeviceDriver(DeviceManager deviceManager) {
    this.deviceManager = deviceManager;
  }

  @Activate
  public void start() {
    // At most five creation tasks run at once; further tasks wait in the pool's unbounded queue.
    driverCreationProcessor = Executors.newFixedThreadPool(5);
    LOG.info("Async Driver Creation  Handler started");
  }

  @Deactivate
  public void stop() {
    // Queued and running tasks still finish, but later createDriver calls are rejected with
    // RejectedExecutionException.
    driverCreationProcessor.shutdown();
    LOG.info("Stopping Async Driver Creation  Handler");
  }

  @Override
  public void createDriver(final String deviceId, final Device device) {
    // Returns at once; the outcome shows only in the data store and the log.
    driverCreationProcessor.execute(createDriverTask(deviceId, device));
  }

  private Runnable createDriverTask(String deviceId, Device device) {
    return new Runnable() {

      @Override
      public void run() {
        try {
          // With no stored record for deviceId, the task ends without doing anything.
          Optional<DeviceDbObject> cachedDeviceDbObject = dataStore.getDevice(deviceId);
          DataSources dataSources = null;
          InetAddress ipAddress = device.getIp().toAddress();
          // With an empty embedded map, dataSources stays null and is passed as null to both
          // paths.
          if (!device.getEmbedded().isEmpty()) {
            dataSources =
                (DataSources) device.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
          }
          if (cachedDeviceDbObject.isPresent()) {
            final DeviceDbObject deviceDbObject = cachedDeviceDbObject.get();
            Optional<Credentials> credentials = Optional.empty();
            // Credentials are built only when both username and password are stored; otherwise the
            // driver is created without credentials.
            if (deviceDbObject.getUsername().isPresent() && deviceDbObject.getPassword().isPresent()) {
              credentials = Optional.of(new Credentials(deviceDbObject.getUsername().get(),
                  cryptoService.getDecryptedPassword(deviceDbObject.getPassword().get())));
            }
            UUID vxDriverUsed = DiscoveryDriverInformation.inferDriverID(device);
            if (deviceDbObject.isLocal() && deviceDbObject.getSiteId().isPresent()) {
              processLocallyDiscoveredVxDevices(deviceDbObject, credentials, dataSources, ipAddress,
                  vxDriverUsed, device, deviceId);
            } else {
              processSerenityOnlyDevice(deviceDbObject, credentials, dataSources, ipAddress,
                  vxDriverUsed, device, deviceId);
            }
          }

        } catch (Exception e) {
          // This also catches a record deleted while the task ran (DeviceNotAvailableException)
          // and a device type with no matching DeviceTypeEnum constant; the stored record is left
          // as it was.
          LOG.warn("Exception occurred while creating the driver {}", e);
        }
      }


    };
  }

  /**
   * Handles devices found by local discovery that have a site id. A matching stored driver id only
   * refreshes data sources; otherwise a new driver is created and the record is updated from what
   * that driver reports.
   */
  private void processLocallyDiscoveredVxDevices(DeviceDbObject deviceDbObject,
      Optional<Credentials> credentials, DataSources dataSources, InetAddress ipAddress,
      UUID vxDriverUsed, Device device, String deviceId) {
    // The ids are compared as UUID strings; a missing stored driver id counts as a mismatch.
    if(deviceDbObject.getDriverId().isPresent() && deviceDbObject.getDriverId().get().equals(vxDriverUsed.toString())){
      //The stored driver already matches the inferred one, so only the data sources
      //are updated, without creating a driver
      if(deviceDbObject.getDataSources().size() > 0){
        dataStore.updateDeviceDriverDetails(deviceDbObject
            .copyBuilder().dataSources(SerenityToDbObjectConverter
                .mergeDataSources(deviceDbObject.getDataSources(),dataSources)).build());
      }else{
        dataStore.updateDeviceDriverDetails(deviceDbObject
            .copyBuilder().dataSources(SerenityToDbObjectConverter
                .createDataSources(dataSources)).build());
      }
    }else{
      Optional<DeviceDriver> deviceDriver =
          deviceManager.createDeviceDriver(vxDriverUsed, ipAddress, credentials);
      if (!deviceDriver.isPresent()) {
        LOG.info("Failed to create the driver used to in VxSystem for the device {}", ipAddress);
      } else {
        DeviceDriver driverReceived = deviceDriver.get();
        DeviceInformation info = driverReceived.getDeviceInformation();
        // Without device information the record only gets the inferred driver id, UNAUTHENTICATED
        // status and the Serenity data sources.
        if(info != null){
          boolean isAuthenticated = deviceDriver.get().isAuthenticated();
          if(isAuthenticated){
            Set<DataSourceDbObject> dataSourceDbObjects =
                SerenityToDbObjectConverter.mergeDataSources(DeviceOperator.getDataSources(driverReceived, ipAddress), dataSources);
            // The record is read again instead of reusing deviceDbObject, so changes stored since
            // the task began form the base. The authenticated status always ends up AUTHENTICATED
            // here, because this branch runs only when isAuthenticated is true.
            DeviceDbObject newDeviceDbObject = dataStore.getDevice(deviceDbObject.getId())
                .orElseThrow(DeviceNotAvailableException::new).copyBuilder()
                .ip(ipAddress)
                .type(DeviceSerenityMapper.getGRPCDeviceType(DeviceTypeEnum.valueOf(info.getDeviceType().name())))
                .model(info.getModelNumber())
                .version(info.getFirmwareVersion())
                .vendor(info.getVendor())
                .serial(info.getSerialNumber())
                .macAddress(info.getMacAddress())
                .driverId(driverReceived.getDriverId().toString())
                .dataSources(dataSourceDbObjects)
                .authenticated(isAuthenticated ? AuthenticationStatus.AUTHENTICATED : AuthenticationStatus.UNAUTHENTICATED)
                .ddid(info.getId())
                .build();
            dataStore.updateDeviceInfoAndDataSourceInfoCache(newDeviceDbObject);
          }else{
            LOG.info("New Serenity driver created is UnAuthenticated {}", ipAddress);
            // Data sources are replaced by the Serenity ones alone, since an unauthenticated
            // driver reports none.
            dataStore.updateDeviceDriverDetails(deviceDbObject.copyBuilder()
                .authenticated(AuthenticationStatus.UNAUTHENTICATED)
                .driverId(vxDriverUsed.toString())
                .dataSources(SerenityToDbObjectConverter.createDataSources(dataSources))
                .build());
            // The driver is removed only after the record has been written.
            deviceManager.removeDriver(deviceId);
          }
        }else{
          LOG.info("With new Serenity driver created does not have information so just adding details from serenity {}", ipAddress);
          dataStore.updateDeviceDriverDetails(deviceDbObject.copyBuilder()
              .authenticated(AuthenticationStatus.UNAUTHENTICATED)
              .driverId(vxDriverUsed.toString())
              .dataSources(SerenityToDbObjectConverter.createDataSources(dataSources))
              .build());
        }
      }
    }
  }

  /**
   * Handles every other stored device. A managed driver found by ddid is reused only when its
   * driver id equals the inferred one; otherwise a new driver is created. Credentials the driver
   * reports are stored back.
   */
  private void processSerenityOnlyDevice(DeviceDbObject deviceDbObject,
      Optional<Credentials> credentials, DataSources dataSources, InetAddress ipAddress,
      UUID vxDriverUsed, Device device, String deviceId) {
    // A missing ddid is passed as null.
    Optional<DeviceDriver> deviceDriver =
        deviceManager.getManagedDriver(deviceDbObject.getDdid().orElse(null));

    //make sure it is the correct type of driver
    if(deviceDriver.isPresent() && !deviceDriver.get().getDriverId().equals(vxDriverUsed)){
      // A driver of the wrong type is discarded and removed by deviceId, so a new one is created
      // below.
      deviceDriver = Optional.empty();
      deviceManager.removeDriver(deviceId);
    }

    if(!deviceDriver.isPresent()) {
      // UUID.fromString on the UUID's own string gives an equal UUID.
      deviceDriver =
          deviceManager.createDeviceDriver(UUID.fromString(vxDriverUsed.toString()), ipAddress,
              credentials, true);
    }

    if (deviceDriver.isPresent()) {
      if (deviceDriver.get().isAuthenticated()) {
        DeviceDriver driver = deviceDriver.get();
        String username = null;
        String password = null;
        // With no driver credentials both values stay null. A password is encrypted only when it
        // is not empty, so an empty password is stored as null.
        Optional<Credentials> driverCredentials = driver.getCredentials();
        if(driverCredentials.isPresent()){
          username = driverCredentials.get().getUser();
          if(!driverCredentials.get().getPassword().isEmpty()){
            password = cryptoService.getEncryptedPassword(driverCredentials.get().getPassword());
          }
        }
        // The device type is mapped by enum constant name; a name that DeviceTypeEnum lacks throws
        // IllegalArgumentException, which run() catches.
        final DeviceInformation info = driver.getDeviceInformation();
        Set<DataSourceDbObject> dataSourceDbObjects = SerenityToDbObjectConverter.mergeDataSources(DeviceOperator.getDataSources(driver, ipAddress), dataSources);
        DeviceDbObject newDeviceDbObject = dataStore.getDevice(deviceDbObject.getId())
            .orElseThrow(DeviceNotAvailableException::new).copyBuilder()
            .ip(ipAddress)
            .type(DeviceSerenityMapper.getGRPCDeviceType(DeviceTypeEnum.valueOf(info.getDeviceType().name())))
            .model(info.getModelNumber())
            .version(info.getFirmwareVersion())
            .vendor(info.getVendor())
            .serial(info.getSerialNumber())
            .macAddress(info.getMacAddress())
            .driverId(driver.getDriverId().toString())
            .dataSources(dataSourceDbObjects)
            .username(username)
            .password(password)
            .authenticated(AuthenticationStatus.AUTHENTICATED)
            .ddid(info.getId())
            .build();
        dataStore.updateDeviceInfoAndDataSourceInfoCache(newDeviceDbObject);
      } else {
        // The record gets UNAUTHENTICATED status, the inferred driver id and only the Serenity
        // data sources; the driver is kept.
        dataStore.updateDeviceDriverDetails(deviceDbObject.copyBuilder()
            .authenticated(AuthenticationStatus.UNAUTHENTICATED)
            .driverId(vxDriverUsed.toString()).dataSources(
                SerenityToDbObjectConverter.createDataSources(dataSources)).build());

      }
    } else {
      // No driver could be obtained, so the device is marked OFFLINE and its authentication status
      // is left as stored.
      dataStore.updateDeviceDriverDetails(deviceDbObject.copyBuilder().state(DeviceState.OFFLINE)
          .driverId(vxDriverUsed.toString()).dataSources(
              SerenityToDbObjectConverter.createDataSources(dataSources)).build());
    }
  }
}
