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
import com.meldavik.camera.driver.util.UPnPDeviceDescriptionClient;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDeviceDriverFactory implements DeviceDriverFactory {

    public static final String UNKNOWN_INFO = "Unknown";

    private static final Logger LOG = LoggerFactory.getLogger(BaseDeviceDriverFactory.class);

    protected DriverEnvironment driverEnvironment;

    protected void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        this.driverEnvironment = driverEnvironment;
    }

    /**
     * Get an instance of a specific device driver implementation for a host address.
     *
     * @param host The host address of the device.
     * @param initData The data needed to construct a specific implementation of a device driver.
     * @param context The driver context.
     * @return An instance of a specific implementation of DeviceDriver that knows how to talk with devices corresponding to the
     * specific factory implementation.
     * @throws DeviceNotSupportedException If the driver doesn't support the specific host.
     */
    protected abstract BaseDeviceDriver getDriver(Host host, DriverInitializationData initData, DriverContext context)
            throws DeviceNotSupportedException;

    /**
     * Get an instance of a specific device driver implementation for a discovered device.
     *
     * @param device The discovered device
     * @param initializationData The data needed to construct a specific implementation of a device driver.
     * @param context The driver context.
     * @return An instance of a specific implementation of DeviceDriver that knows how to talk with devices corresponding to the
     * specific factory implementation.
     * @throws DeviceNotSupportedException If the driver doesn't support the specific device.
     */
    protected abstract BaseDeviceDriver getDriver(DiscoveredDevice device, DriverInitializationData initializationData, DriverContext context)
            throws DeviceNotSupportedException;

    /**
     * Returns an instance of the device driver implementation for the device types associated with this factory object.
     *
     * @param initializationData The init string can be used to get access to the options that were formerly passed as
     *                           query parameters.
     * @return A device driver
     * @throws DeviceNotSupportedException If this driver doesn't support operating with this device.
     * @throws DriverNotFoundException When the requested driver is not handled by this driver factory.
     */
    public DeviceDriver getDeviceDriver(DriverInitializationData initializationData) throws DeviceNotSupportedException, DriverNotFoundException {

        // With no driver type requested, this factory tries to create a driver. A type it cannot
        // create gives DriverNotFoundException.
        if (initializationData.getDriverType().map(this::canCreateDriver).orElse(true)) {

            try {

                Host host;

                host = initializationData.getHost();

                final DriverContext ctx = DriverContext.fromInitData(initializationData);
                // The environment is set on both the context and the driver so each sees the same
                // one.
                ctx.setDriverEnvironment(this.driverEnvironment);

                BaseDeviceDriver driver = getDriver(host, initializationData, ctx);
                driver.setDriverEnvironment(this.driverEnvironment);
                return driver;

            } catch (Exception e) {
                // A DeviceNotSupportedException passes through unchanged; any other exception is
                // wrapped, so callers see only the declared types.
                Throwables.throwIfInstanceOf(e, DeviceNotSupportedException.class);
                throw new DeviceNotSupportedException(e);
            }
        } else {
            throw new DriverNotFoundException("No such driver supported by this factory");
        }
    }

    /**
     * Returns an instance of the device driver implementation for the device types associated with this factory object.
     *
     * @param device The discovered device
     * @param initializationData The initialization data can be used to get access to the options that were formerly passed as
     *                           query parameters.
     * @return A device driver
     * @throws DeviceNotSupportedException If this driver doesn't support operating with this device.
     */
    public DeviceDriver getDeviceDriver(DiscoveredDevice device, DriverInitializationData initializationData) throws DeviceNotSupportedException {
        try {
            final DriverContext ctx = DriverContext.fromInitData(initializationData);
            ctx.setDriverEnvironment(driverEnvironment);
            BaseDeviceDriver driver = getDriver(device, initializationData, ctx);
            driver.setDriverEnvironment(this.driverEnvironment);
            // Opaque driver data is loaded into the device data after the driver is built. Only
            // this discovery path does so.
            initializationData.getOpaqueDriverData().ifPresent(opaque -> {
                driver.getContext().getDeviceData().initialize(opaque);
            });
            return driver;

        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DeviceNotSupportedException.class);
            throw new DeviceNotSupportedException(e);
        }
    }

    /**
     * Get a list of all descriptions of drivers which this particular driver factory can provide.
     */
    public abstract ImmutableList<DriverDescription> getProvidedDriverDescriptions();

    protected abstract DeviceSupportEnum supportsDevice(Host host, DriverInitializationData driverInitializationData);

    protected DeviceSupportEnum supportsDevice(Set<URI> endpoints, DriverInitializationData initializationData) {
        return DeviceSupportEnum.NOT_SUPPORTED;
    }

    public DeviceSupportEnum supportsDevice(DriverInitializationData driverInitializationData) {
        // Endpoint-based support checking is used only when the endpoint set is present and not
        // empty; otherwise the host is checked. By default the endpoint check answers
        // NOT_SUPPORTED.
        if (driverInitializationData.getEndpoints().isPresent()) {
            if (!driverInitializationData.getEndpoints().get().isEmpty()) {
                return supportsDevice(driverInitializationData.getEndpoints().get(), driverInitializationData);
            }
        }
        return supportsDevice(driverInitializationData.getHost(), driverInitializationData);
    }

    /**
     * A convenience util to check if a discovered SSDP/UPnP device is supported by checking, does UPnP
     * discovery against a specific device and then checks for a match on the manufacturer.
     *
     * @param device The discovered device.
     * @param manufacturer A manufacturer name such as 'Axis'.
     * @param httpClient An HTTP client.
     * @return A root device object from the discovered device if it is non-null and the manufacturer matches, otherwise an empty optional.
     */
    protected Optional<DdfRootDevice> supportsUPnPDevice(final DiscoveredDevice device, final String manufacturer, final Client httpClient) {

        if (device == null) {
            LOG.info("Discovered device is null, cannot determine support");
            return Optional.empty();
        }

        // Only SSDP discoveries carry a location URI; other protocols always give empty.
        if (device.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.SSDP) {

            final SSDPDiscoveredDeviceInfo deviceInfo = (SSDPDiscoveredDeviceInfo)device;
            final URI locationUri = deviceInfo.getLocation();
            if (locationUri == null) {
                LOG.info("Unable to check if device '{}' is supported, location URI is null", device.getHost());
                return Optional.empty();
            } else {
                // The description client is closed after use. Any error fetching or parsing the
                // description is logged and treated as not supported.
                try (UPnPDeviceDescriptionClient client = new UPnPDeviceDescriptionClient(httpClient)) {
                    DdfRootDevice root = client.getDeviceDescription(locationUri);
                    if (root != null && root.getDevice() != null) {
                        final Optional<String> mfgName = root.getDevice().getManufacturer();
                        // Manufacturer names are compared without regard to case. A missing
                        // manufacturer never matches.
                        if (mfgName.isPresent() && mfgName.get().equalsIgnoreCase(manufacturer)) {
                            return Optional.of(root);
                        }
                    }
                } catch (Exception e) {
                    LOG.info("Receieved exception while checking support for '{}'", device.getHost());
                }
            }
        }

        return Optional.empty();
    }


}
