package com.meldavik.camera.driver.core;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns initialisation data into configured drivers; any failure is reported as
 * DeviceNotSupportedException.
 */
public abstract class BaseDeviceDriverFactory implements DeviceDriverFactory {
	public static final String UNKNOWN_INFO = "Unknown";

	private static final Logger LOG = LoggerFactory.getLogger(BaseDeviceDriverFactory.class);

	protected DriverEnvironment driverEnvironment;

	protected void setDriverEnvironment(DriverEnvironment driverEnvironment) {
		this.driverEnvironment = driverEnvironment;
	}

	/**
	 * Create Base device driver
	 * 
	 * @param host
	 * @param initializationData
	 * @param context
	 * @return BaseDeviceDriver
	 * @throws DeviceNotSupportedException
	 */
	protected abstract BaseDeviceDriver getDriver(Host host, DriverInitializationData initializationData, DriverContext context) throws DeviceNotSupportedException;

	/**
	 * Create Base device driver for a discovered device
	 * 
	 * @param device
	 * @param initializationData
	 * @param context
	 * @return BaseDeviceDriver
	 * @throws DeviceNotSupportedException
	 */
	protected abstract BaseDeviceDriver getDriver(DiscoveredDevice device, DriverInitializationData initializationData, DriverContext context) throws DeviceNotSupportedException;

	public DeviceDriver getDeviceDriver(DriverInitializationData initializationData) throws DeviceNotSupportedException, DriverNotFoundException {

		// A request with no driver type is accepted; when a type is given, it must be one this
		// factory can create.
		if (!initializationData.getDriverType()
		                       .map(this::canCreateDriver)
		                       .orElse(true))
			throw new DriverNotFoundException("No such driver supported by this factory");
		try {
			Host host = initializationData.getHost();
			DriverContext ctx = DriverContext.fromInitData(initializationData);
			// The environment is set on the context before getDriver runs, so the driver can use
			// it while it is being built, and is set again on the finished driver.
			ctx.setDriverEnvironment(driverEnvironment);
			BaseDeviceDriver driver = getDriver(host, initializationData, ctx);
			driver.setDriverEnvironment(driverEnvironment);
			return driver;
		} catch (Exception e) {
			// A DeviceNotSupportedException is rethrown unchanged; any other exception is wrapped
			// in one.
			Throwables.throwIfInstanceOf(e, DeviceNotSupportedException.class);
			throw new DeviceNotSupportedException(e);
		}
	}

	public DeviceDriver getDeviceDriver(DiscoveredDevice device, DriverInitializationData initializationData) throws DeviceNotSupportedException {

		try {
			DriverContext ctx = DriverContext.fromInitData(initializationData);
			ctx.setDriverEnvironment(driverEnvironment);
			BaseDeviceDriver driver = getDriver(device, initializationData, ctx);
			driver.setDriverEnvironment(driverEnvironment);
			// Opaque data saved from earlier contact with the device is loaded only on the
			// discovery path, after the driver has been built.
			initializationData.getOpaqueDriverData()
			                  .ifPresent(opaque -> driver.getContext()
			                                             .getDeviceData()
			                                             .initialize(opaque));
			return driver;
		} catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DeviceNotSupportedException.class);
			throw new DeviceNotSupportedException(e);
		}
	}

	public abstract ImmutableList<DriverDescription> getProvidedDriverDescriptions();

	protected abstract DeviceSupportEnum supportsDevice(Host host, DriverInitializationData initializationData);

	/**
	 * Return whether or not this factory can create a driver for an endpoint
	 * and when the model is known. Intended to be used when multiple endpoints
	 * are available.
	 * Defaults to {@link DeviceSupportEnum#NOT_SUPPORTED}.
	 * 
	 * @param endpoints
	 *            All endpoints on the device
	 * @param initializationData
	 *            Data package with discovery info we can use to determine
	 *            support (model, manufacturer, mac, etc)
	 * 
	 * @return a {@link DeviceSupportEnum}
	 */
	protected DeviceSupportEnum supportsDevice(Set<URI> endpoints, DriverInitializationData initializationData) {
		return DeviceSupportEnum.NOT_SUPPORTED;
	}

	public DeviceSupportEnum supportsDevice(DriverInitializationData driverInitializationData) {
		// A non-empty endpoint set takes priority over the host check; an empty or absent set
		// falls back to the host check.
		if (driverInitializationData.getEndpoints()
		                            .isPresent()
				&& !driverInitializationData.getEndpoints()
				                            .get()
				                            .isEmpty()) {
			// Always return the result if the extension implements supportsDevice(endpoints,...).
			return supportsDevice(driverInitializationData.getEndpoints()
			                                              .get(), driverInitializationData);
		}

		return supportsDevice(driverInitializationData.getHost(), driverInitializationData);
	}

	/**
	 * This is to support the specialized UPnP discovered device protocol.
	 * The device is supported if its UPnP manufacturer matches the vendor.
	 *
	 * @param discoveredDevice the upnp discovered device
	 * @param vendor  the devices vendor
	 * @return Optional upnp DdfRootDevice if supported or empty
	 */
	protected Optional<DdfRootDevice> supportsUPnPDevice(SSDPDiscoveredDeviceInfo discoveredDevice, String vendor, Client httpClient) {
		// Null input means the device is not supported and is logged, not an error.
		if (discoveredDevice == null) {
			LOG.info("Discovered device is null, cannot determine support");

			return Optional.empty();
		}
		if (discoveredDevice.getDdfRootDevice().isPresent()) {
			DdfRootDevice root = discoveredDevice.getDdfRootDevice().get();
			if (checkDdfManufacturer(root, vendor)) {
				return Optional.of(root);
			}
		}
		return Optional.empty();
	}

	/**
	 * Checks the UPnP manufacturer from the discovered ddf device object
	 *
	 * @param root the upnp discovered device
	 * @param vendor devices vendor
	 * @return if the manufacturer matches {@code vendor}
	 */
	private boolean checkDdfManufacturer(DdfRootDevice root, String vendor) {
		if (root != null && root.getDevice() != null) {
			Optional<String> manufacturer = root.getDevice().getManufacturer();
			// The vendor match ignores case, and a missing manufacturer is never a match.
			if (manufacturer.isPresent() && manufacturer.get().equalsIgnoreCase(vendor)) {
				return true;
			}
		}
		return false;
	}

}
