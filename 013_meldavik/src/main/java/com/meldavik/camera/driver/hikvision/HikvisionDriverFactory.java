/*
 * Decides whether a Hikvision device at a host, or one found by SSDP discovery, can be handled,
 * and builds HikvisionDeviceDriver instances that share one HTTP client and one configuration. The
 * host path queries device info and accepts only API version 2.0 cameras, domes and zoom devices.
 * The discovery path matches the UPnP description and caches it per host, so getDriver can fill in
 * device information without fetching it again. start must run before any support check or driver
 * creation, since both use the client it builds, and stop closes that client.
 */
package com.meldavik.camera.driver.hikvision;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.capture.HttpCaptureFilter;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.BaseDeviceDriverFactory;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = DeviceDriverFactory.class)
public class HikvisionDriverFactory extends BaseDeviceDriverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(HikvisionDriverFactory.class);

    private static final String SUPPORTED_API_VERSION = "2.0";

    /**
     * Holds UPnP descriptions found by the discovery support check, keyed by host. Entries expire
     * one minute after being written and are removed once getDriver for a discovered device
     * finishes.
     */
    private Cache<Host, DdfRootDevice> ddfCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    private Client jaxRsClient;
    private HikvisionDriverConfig hikvisionDriverConfig;

    @Activate
    public void start() {

        // Reads settings stored under this class's name, falling back to a config built with the
        // builder's defaults.
        @SuppressWarnings("all") HikvisionDriverConfig hikvisionDriverConfig =
                ConfigUtil.readConfig(
                        getClass().getName(),
                        HikvisionDriverConfig.class,
                        HikvisionDriverConfig.builder().build());

        start(hikvisionDriverConfig);
    }

    public void start(HikvisionDriverConfig hikvisionDriverConfig) {
        this.hikvisionDriverConfig = hikvisionDriverConfig;

        final JacksonXmlModule module = new JacksonXmlModule();
        // Lists in XML responses are read without an extra wrapper element around their items.
        module.setDefaultUseWrapper(false);

        // This one client, with HTTP authentication, XML mapping and the capture filter, is shared
        // by every support check and every driver this factory creates.
        this.jaxRsClient = HttpClientUtil.newBuilder().withHttpAuthentication()
                .withXmlSupport(module).builder().register(new HttpCaptureFilter()).build();
    }

    @Deactivate
    public void stop() {
        // Assumes start has already set the client.
        this.jaxRsClient.close();
    }

    @Override
    @Inject
    public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        super.setDriverEnvironment(driverEnvironment);
    }



    public DeviceSupportEnum supportsDevice(Host host, DriverInitializationData initializationData) {
        LOG.info("Supports device {}?", host);

        try {

            // Each check builds a new client for the given port and credentials and asks the
            // device for its info before filtering on API version and device type.
            HikvisionClient newClient = new HikvisionClient(host, initializationData.getPort(),
                    initializationData.getCredentials(), jaxRsClient);

            DeviceInfo deviceInfo = newClient.getDeviceInfo();

            // The version string must equal "2.0" exactly, so "2.00" is rejected. A missing
            // version throws here and ends in the catch block.
            if (!deviceInfo.getApiVersion().equals(SUPPORTED_API_VERSION)) {
                LOG.info("Device not supported. Only version '{}' of the API is supported",
                        SUPPORTED_API_VERSION);
                return DeviceSupportEnum.NOT_SUPPORTED;
            }

            DeviceType deviceType = deviceInfo.getDeviceType();

            if (deviceType != DeviceType.IPCamera && deviceType != DeviceType.IPDome &&
                    deviceType != DeviceType.IPZoom) {
                LOG.info("Device type '{}' not supported, only camera devices are supported",
                        deviceType);
                return DeviceSupportEnum.NOT_SUPPORTED;
            }

            return DeviceSupportEnum.SUPPORTED;

        } catch (Exception e) {
            // Every failure, including network errors, is mapped to a DriverException. The
            // returned value then depends only on whether that mapped exception is an
            // UnAuthorizedException.
            DriverException ex = ResponseUtil.toProperException(e);
            LOG.info("Device at '{}' not supported, reason: {}", host, ex.getMessage());
            return DeviceSupportEnum.unauthenticated(ex instanceof UnAuthorizedException);
        }
    }

    public DeviceSupportEnum supportsDevice(DiscoveredDevice device,
            DriverInitializationData initializationData) {
        // Only SSDP discoveries are matched, against the "hikvision" UPnP description. Any other
        // protocol gives NOT_SUPPORTED.
        if (device.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.SSDP) {
            Optional<DdfRootDevice> ddf =
                    supportsUPnPDevice((SSDPDiscoveredDeviceInfo) device, "hikvision",
                            jaxRsClient);
            if (ddf.isPresent()) {
                ddfCache.put(device.getHost(), ddf.get());

                // Return potentially supported at this stage
                return DeviceSupportEnum.supported(true);
            }
        }
        return DeviceSupportEnum.NOT_SUPPORTED;
    }

    /**
     * Accepts only the single ID that getProvidedDriverDescriptions advertises.
     */
    public boolean canCreateDriver(UUID deviceDriverId) {
        return deviceDriverId.equals(HikvisionDeviceDriver.ID);
    }

    public BaseDeviceDriver getDriver(Host host, DriverInitializationData initializationData,
            DriverContext context) throws DeviceNotSupportedException {
        // Any result other than NOT_SUPPORTED leads to a driver, not only SUPPORTED.
        if (supportsDevice(host, initializationData) != DeviceSupportEnum.NOT_SUPPORTED) {
            return new HikvisionDeviceDriver(context, jaxRsClient, hikvisionDriverConfig);
        } else {
            throw new DeviceNotSupportedException();
        }
    }

    public BaseDeviceDriver getDriver(DiscoveredDevice device,
            DriverInitializationData initializationData, DriverContext context)
            throws DeviceNotSupportedException {
        Host host = device.getHost();

        try {
            // A hit reuses the description from a support check made within the last minute. On a
            // miss the check runs again to refill the cache.
            DdfRootDevice ddf = ddfCache.getIfPresent(host);
            if (ddf == null) {
                if (supportsDevice(device,
                        initializationData) == DeviceSupportEnum.NOT_SUPPORTED) {
                    throw new DeviceNotSupportedException();
                }
                // The support check stores the description in the cache
                ddf = ddfCache.getIfPresent(host);
            }

            // Only the model, serial number and friendly name come from the UPnP description. The
            // other fields get fixed placeholder values, and the device type stays UNKNOWN.
            context.setDeviceInfo(DeviceInformation.builder()
                    .withDeviceType(DeviceTypeEnum.UNKNOWN)
                    .withFirmwareVersion("Unknown")
                    .withMacAddress("Unknown")
                    .withModelNumber(ddf.getDevice().getModelNumber().orElse("Unknown"))
                    .withSerialNumber(ddf.getDevice().getSerialNumber().orElse("Unknown"))
                    .withFriendlyName(ddf.getDevice().getFriendlyName())
                    .withVendor("Hikvision")
                    .build());

            return new HikvisionDeviceDriver(context, jaxRsClient, hikvisionDriverConfig);
        } finally {
            // Invalidating in finally drops the entry even when an exception is thrown, so a later
            // call fetches a fresh description.
            ddfCache.invalidate(host);
        }
    }

    /**
     * Describes one driver, version 2, for devices on API 2.0.
     */
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        return ImmutableList.of(DriverDescription.builder()
                .driverId(HikvisionDeviceDriver.ID)
                .driverVersion(2)
                .name("Hikvision")
                .supportedDevices(ImmutableList.of(
                        new DeviceDescription("Hikvision", "Devices supporting API version 2.0",
                                DeviceTypeEnum.CAMERA)))
                .build());
    }
}
