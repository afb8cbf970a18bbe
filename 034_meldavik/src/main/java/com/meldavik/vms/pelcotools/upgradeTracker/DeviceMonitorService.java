/*
 * On activation, hands a refresh callback to the driver environment; each run walks the shared
 * maintenance registry and revisits devices whose holder reports expired. For each of these it
 * drops the current driver, reloads the record and credentials from the data store, and builds a
 * new driver. It then writes a cache update based on what that driver reports. Handled devices,
 * and devices missing from the store, leave the registry, while a failed driver build or any
 * exception reschedules the holder instead. The injected setters must run before start, since
 * start and the callback use those fields.
 */
package com.meldavik.vms.pelcotools.upgradeTracker;

import com.google.inject.Inject;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.DeviceManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.pelcotools.utils.DeviceOperator;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers its refresh callback as soon as it is created.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class DeviceMonitorService {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceMonitorService.class);

    private DataStoreManager dataStore;

    private DeviceManager deviceManager;

    private PeriodicTaskExecutor executor = null;

    /**
     * The single enum constant, so this service reads the same map that any add call on the
     * registry fills.
     */
    private DeviceMaintenanceRegistry deviceMaintenanceRegistry = DeviceMaintenanceRegistry.maintenanceRegistry;

    private CryptoService cryptoService = CryptoService.INSTANCE;

    private DriverEnvironment driverEnvironment;

    @Activate
    protected void start() {
        // Passes a method reference instead of running now; the environment decides when
        // upgradeDevice is invoked.
        driverEnvironment.scheduleRefresh(this::upgradeDevice);
    }

    @Inject
    protected void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        this.driverEnvironment = driverEnvironment;
    }

    @Inject
    public void bindDataStore(DataStoreManager dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Deactivate
    protected void stop() {
        if (executor != null) {
            executor.stop();
        }
    }

    protected void setFirmwareRegistry(DeviceMaintenanceRegistry deviceMaintenanceRegistry) {
        this.deviceMaintenanceRegistry = deviceMaintenanceRegistry;
    }

    protected void setCryptoService(CryptoService cryptoService) {
        this.cryptoService = cryptoService;
    }

    protected void upgradeDevice() {
        LOG.info("Checking for Device Status");
        // Iterating the concurrent map directly makes removing the current entry inside the loop
        // legal. Entries whose holder is not expired stay untouched for a later run.
        deviceMaintenanceRegistry.getUpgradeDevices().forEach((deviceId, deviceExpiryHolder) -> {

            if (deviceExpiryHolder.isExpired()) {
                try {
                    LOG.info("Check the device status after time interval");
                    // The old driver is removed before the lookup, so even a device missing from
                    // the store ends without a driver.
                    deviceManager.removeDriver(deviceId);
                    Optional<DeviceDbObject> deviceDbObject = dataStore.getDevice(deviceId);
                    if (deviceDbObject.isPresent()) {
                        DeviceDbObject cachedDevice = deviceDbObject.get();
                        Optional<Credentials> credentials = Optional.empty();
                        // Credentials are built only when both username and password are stored,
                        // and the password is decrypted first; otherwise an empty Optional is
                        // passed.
                        if (cachedDevice.getUsername().isPresent() && cachedDevice.getPassword().isPresent()) {
                            credentials = Optional.of(
                                    new Credentials(cachedDevice.getUsername().get(),
                                                    cryptoService.getDecryptedPassword(cachedDevice.getPassword().get())));
                        }
                        // A missing driver ID is passed as null. An empty result means no driver
                        // could be made, which the else branch below handles.
                        Optional<DeviceDriver> deviceDriver = deviceManager.createDeviceDriver(cachedDevice.getDriverId().orElse(null), cachedDevice.getIp(), credentials);
                        // Reads the device again after driver creation, so updates are applied to
                        // the latest cached copy; a device gone by now ends in the catch and is
                        // rescheduled.
                        cachedDevice = dataStore.getDevice(deviceId).orElseThrow(() -> new DeviceNotAvailableException("Device not in cache"));

                        if (deviceDriver.isPresent()) {
                            DeviceDriver driverReceived = deviceDriver.get();
                            DeviceInformation info = driverReceived.getDeviceInformation();
                            if (info != null) {
                                // Matches only when the driver's reported ID equals the stored
                                // ddid; a missing ddid becomes null and never equals a non-null
                                // ID.
                                if (info.getId().equals(cachedDevice.getDdid().orElse(null))) {
                                    // Rebuilds the cache entry from the driver, then sets or
                                    // clears UNAUTHENTICATED to follow the driver's authentication
                                    // result.
                                    DeviceDbObject newDeviceDbObject = new DeviceOperator(dataStore).updateDeviceBuilder(cachedDevice, driverReceived, cachedDevice.getIp());
                                    if (driverReceived.isAuthenticated()) {
                                        newDeviceDbObject.removeStatus(Device.Status.UNAUTHENTICATED);
                                    } else {
                                        newDeviceDbObject.addStatus(Device.Status.UNAUTHENTICATED);
                                    }
                                    dataStore.updateDeviceInfoCache(newDeviceDbObject);
                                } else {
                                    // On an ID mismatch the stored device is marked OFFLINE and
                                    // UNAUTHENTICATED instead of being updated from this driver.
                                    dataStore.updateDeviceInfoCache(DeviceDbObject.builder(cachedDevice)
                                            .state(DeviceState.OFFLINE)
                                            .addStatus(Device.Status.UNAUTHENTICATED)
                                            .build());

                                }
                            } else {
                                // With no device information at all, the state becomes UNKNOWN and
                                // the device is also flagged UNAUTHENTICATED.
                                dataStore.updateDeviceInfoCache(DeviceDbObject.builder(cachedDevice)
                                        .state(DeviceState.UNKNOWN)
                                        .addStatus(Device.Status.UNAUTHENTICATED)
                                        .build());
                            }
                            // Once any driver was obtained, monitoring ends for this device,
                            // whichever update was written.
                            deviceMaintenanceRegistry.remove(deviceId);
                        } else {
                            LOG.info("Attempted driver creation, Camera internal services are down, IP {}", cachedDevice.getIp());
                            // The entry stays in the registry, so the device is tried again on a
                            // later run.
                            deviceExpiryHolder.reSchedule();
                        }
                    } else {
                        LOG.warn("Device not found in the cache, removing from Monitoring");
                        deviceMaintenanceRegistry.remove(deviceId);
                    }
                } catch (Exception e) {
                    LOG.warn("Exception caught while checking device {}", deviceId, e);
                    deviceExpiryHolder.reSchedule();
                }

            }
        });
    }
}
