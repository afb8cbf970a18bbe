/*
 * Periodically walks every device in the data store and keeps a driver for each one. Existing
 * managed drivers are refreshed, missing ones are created through DeviceManager, and the resulting
 * online, offline or unauthenticated state is written back. The task is scheduled on the
 * DriverEnvironment executor at activation and does nothing while UserSessionManager reports no
 * live sessions. Devices whose IP DeviceManager timestamped recently are skipped, and failed
 * creations are counted per device id so retries stop at the configured maximum.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.DeviceManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.authentication.UserSessionManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceSearchToken;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.utils.DeviceOperator;
import com.meldavik.vms.pelcotools.utils.DiscoveryDriverInformation;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device info refresh service for polling the drivers periodically.
 */
@Component(immediate = true, service = DeviceRefreshService.class)
public class DeviceRefreshService {
	private static final Logger LOG = LoggerFactory.getLogger(DeviceRefreshService.class);

	private DataStoreManager dataStore;
	private PeriodicTaskExecutor executor = null;
	private ScheduledFuture<?> refreshFuture = null;
	private DriverEnvironment driverEnvironment;
	private DeviceManager deviceManager;
	private DeviceOperator deviceOperator;
	/**
	 * Counts consecutive driver-creation failures per device id. An entry is removed when a
	 * managed driver is found or a creation succeeds.
	 */
	private Map<String, Integer> driverFailureMap = new ConcurrentHashMap<>();

	private int driverRefreshIntervalMs;
	/**
	 * Overwritten from configuration in start.
	 */
	private int maxDriverFailureAttempts = 2;

	@ObjectClassDefinition
	public static @interface Config {
		@AttributeDefinition(required = false) int driverRefreshIntervalMs() default 120_000;

		@AttributeDefinition(required = false) int maxDriverFailureAttempts() default 2;
	}

	@Activate
	protected void start(Config config) {
		driverRefreshIntervalMs = config.driverRefreshIntervalMs();
		maxDriverFailureAttempts = config.maxDriverFailureAttempts();

		// The initial delay is 0, so the first pass starts at once and then repeats every interval
		// (default 120000 ms).
		refreshFuture = driverEnvironment.getExecutor().scheduleAtFixedRate(new RunnableWithCatch() {
			@Override
			public void runWithCatch() throws Exception {
				// Passes are skipped entirely while no user session is live, but the schedule
				// keeps running.
				if (UserSessionManager.INSTANCE.hasLiveSessions()) {
					initializeDrivers();
				}
			}
		}, 0, driverRefreshIntervalMs, TimeUnit.MILLISECONDS);
	}

	@Reference
	public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
		this.driverEnvironment = driverEnvironment;
	}

	@Reference
	public void bindDataStore(DataStoreManager dataStore) {
		this.dataStore = dataStore;
		// The operator is built around the bound store, so rebinding the store replaces both.
		this.deviceOperator = new DeviceOperator(dataStore);
	}

	@Reference
	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	@Deactivate
	protected void stop() {
		if (refreshFuture != null) {
			// Passing false lets a pass that is already running finish, while no further passes
			// start.
			refreshFuture.cancel(false);
			refreshFuture = null;
		}
		if (executor != null) {
			executor.stop();
		}
	}

	protected void initializeDrivers() {
		LOG.info("Initializing the drivers for devices in cache");
		// A snapshot of the stored devices. Each device is re-read in updateDatastore before
		// anything is written.
		List<DeviceDbObject> deviceDbObjects = dataStore.getAllDevices();
		deviceDbObjects.forEach(deviceDbObject -> {
			try {
				// Ignore IP's which are not eligible for driver creation
				List<InetAddress> nonExpiredIpList = deviceManager.getNonExpiredDriverIps();
				// A successful creation timestamps the IP as well. A device is therefore not
				// refreshed through its managed driver either until that timestamp leaves
				// DeviceManager's window.
				if (deviceDbObject.getState().isAvailable() && deviceDbObject.getDriverId().isPresent()
						&& !nonExpiredIpList.contains(deviceDbObject.getIp())) {
					// The lookup uses the stored ddid. When it is absent, the null id yields empty
					// and the device goes to the creation branch.
					Optional<DeviceDriver> deviceDriver = deviceManager
							.getManagedDriver(deviceDbObject.getDdid().orElse(null));
					if (deviceDriver.isPresent()) {
						driverFailureMap.remove(deviceDbObject.getId());
						LOG.debug("Refreshing the driver for device at {}", deviceDbObject.getIp());
						deviceDriver.get().refresh(DeviceDriver.RefreshMode.FULL);
						updateDatastore(deviceDriver.get(), deviceDbObject);
					} else {
						Integer failureCount = driverFailureMap.get(deviceDbObject.getId());
						// Example with a maximum of 2: creation fails on two passes and the count
						// reaches 2. Later passes skip the device until a managed driver for its
						// ddid appears and the count is cleared.
						if ((failureCount != null) && (failureCount >= maxDriverFailureAttempts)) {
							LOG.debug(
									"Skipping device at {} since it has reached max driver failure attempts of {}",
									deviceDbObject.getIp(), maxDriverFailureAttempts);
						} else {
							loadDeviceDriver(deviceDbObject);
						}
					}
				} else {
					LOG.debug("Skipping the device at {} from driver initialization", deviceDbObject.getIp());
				}
			} catch (DriverException e) {
				// Only DriverException is caught per device, so one failing refresh does not stop
				// the rest of the pass.
				LOG.warn("Failed refresh the driver for device at {} : {}", deviceDbObject.getIp(), e);
			}
		});
	}

	/**
	 * Creates a driver for the device and stores the resulting state; failed attempts are counted per device.
	 * @param deviceDbObject device to create the driver for
	 */
	private void loadDeviceDriver(DeviceDbObject deviceDbObject) {
		InetAddress deviceIp = deviceDbObject.getIp();
		LOG.debug("Creating driver for device at {}", deviceIp);
		Optional<Credentials> credentials = buildCredentials(deviceDbObject);
		try {
			// The get on the driver id relies on initializeDrivers having checked that it is
			// present.
			Optional<DeviceDriver> deviceDriver = deviceManager
					.createDeviceDriver(deviceDbObject.getDriverId().get(), deviceIp, credentials);
			// An empty result, from no matching factory or a creation error, becomes
			// DeviceNotAvailableException so it reaches the failure path.
			DeviceDriver driver = deviceDriver.orElseThrow(DeviceNotAvailableException::new);
			driverFailureMap.remove(deviceDbObject.getId());
			// A driver returned after an authorization failure is not authenticated. The device is
			// then stored as ONLINE with UNAUTHENTICATED instead of being read from the driver.
			if (driver.isAuthenticated()) {
				updateDatastore(driver, deviceDbObject);
			} else {
				updateDatastore(DeviceDbObject.builder(deviceDbObject).state(DeviceState.ONLINE)
						.addStatus(Device.Status.UNAUTHENTICATED).build());
			}
		} catch (DeviceNotAvailableException e) {
			LOG.debug("Driver creation failed for device at {} , so marking the device as offline", deviceIp);
			updateDatastore(DeviceDbObject.builder(deviceDbObject).state(DeviceState.OFFLINE).build());
			// The count starts at 1 on the first failure and grows by one with each failed pass.
			int failureCount = driverFailureMap.get(deviceDbObject.getId()) == null ? 1
					: driverFailureMap.get(deviceDbObject.getId()) + 1;
			driverFailureMap.put(deviceDbObject.getId(), failureCount);
		}
	}

	private void updateDatastore(DeviceDbObject deviceDbObject) {
		// Writes only the given object's credentials and state. Used for the state-only changes.
		dataStore.updateDeviceCredsAndState(deviceDbObject);
	}

	/**
	 * Updates the cached device from the driver's current state.
	 * @param driver driver of the device
	 * @param deviceDbObject device to update
	 */
	private void updateDatastore(DeviceDriver driver, DeviceDbObject deviceDbObject) {
		// Re-reads by id because the record may have changed or been deleted since the snapshot
		// was taken. A deleted device is left untouched.
		Optional<DeviceDbObject> updatedCachedDevice = dataStore.getDevice(deviceDbObject.getId());
		if (updatedCachedDevice.isPresent()) {
			deviceDbObject = updatedCachedDevice.get();
			boolean isOnline = driver.isOnline();
			if (isOnline && driver.isAuthenticated()) {
				DeviceInformation info = driver.getDeviceInformation();
				// For a record where isFakeDevice holds, the store is searched for a device
				// matching the driver's information and IP, so that the two records can be merged
				// into the current one.
				if (DiscoveryDriverInformation.isFakeDevice(deviceDbObject)) {
					Optional<DeviceDbObject> cachedDeviceObject = dataStore.getDevice(
							DeviceSearchToken.buildDeviceSearchToken(info, deviceDbObject.getIp()));
					if (cachedDeviceObject.isPresent()) {
						DeviceDbObject cachedDevice = cachedDeviceObject.get();
						// The update works on a copy, so cachedDevice keeps its own id for the removal.
						dataStore.updateDeviceInfoCache(deviceOperator
								.updateDeviceBuilder(DeviceDbObject.builder(cachedDevice).build(), driver, deviceDbObject.getIp())
								.setId(deviceDbObject.getId())
								.setUsername(deviceDbObject.getUsername().orElse(null))
								.setPassword(deviceDbObject.getPassword().orElse(null))
								.removeStatus(Device.Status.UNAUTHENTICATED));
						// The matched record is removed after its data has been written under the
						// current record's id and credentials.
						dataStore.removeDevice(cachedDevice, true);
					} else {
						dataStore.updateDeviceInfoCache(
								deviceOperator.updateDeviceBuilder(deviceDbObject, driver, deviceDbObject.getIp())
										.removeStatus(Device.Status.UNAUTHENTICATED));
					}
				} else {
					DeviceDbObject newDeviceDbObject = null;
					// If the driver reports a different id than the stored ddid, the record is
					// only marked OFFLINE rather than overwritten with another device's data.
					if (deviceDbObject.getDdid().isPresent() && !info.getId().equals(deviceDbObject.getDdid().get())) {
						newDeviceDbObject = DeviceDbObject.builder(deviceDbObject).state(DeviceState.OFFLINE).build();
					} else {
						newDeviceDbObject = deviceOperator
							.updateDeviceBuilder(deviceDbObject, driver, deviceDbObject.getIp())
							.removeStatus(Device.Status.UNAUTHENTICATED);
					}
					dataStore.updateDeviceInfoCache(newDeviceDbObject);
				}
			} else if (isOnline) {
				// The device is reachable but not authenticated, so it gets ONLINE plus
				// UNAUTHENTICATED, written through the state-only path.
				updateDatastore(DeviceDbObject.builder(deviceDbObject).state(DeviceState.ONLINE)
						.addStatus(Device.Status.UNAUTHENTICATED).build());
			} else {
				updateDatastore(DeviceDbObject.builder(deviceDbObject).state(DeviceState.OFFLINE).build());
			}
		}
	}

	/**
	 * @param deviceDbObject device holding the stored username and encrypted password
	 * @return credentials with the decrypted password, or empty if no username is stored
	 */
	private Optional<Credentials> buildCredentials(DeviceDbObject deviceDbObject) {
		Optional<Credentials> credentials = Optional.empty();
		// A stored username requires a stored password, because the Optional get throws otherwise.
		// The password is stored encrypted and is decrypted only here.
		if (deviceDbObject.getUsername().isPresent()) {
			credentials = Optional.of(new Credentials(deviceDbObject.getUsername().get(),
					CryptoService.INSTANCE.getDecryptedPassword(deviceDbObject.getPassword().get())));
		}
		return credentials;
	}
}
