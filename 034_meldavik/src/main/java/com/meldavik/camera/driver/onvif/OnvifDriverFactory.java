/*
 * Decides whether a device answers ONVIF calls and builds a GenericOnvifDeviceDriver for it, with
 * every handshake going through one shared JAX-RS HTTP client created at activation. A
 * supportsDevice call performs the handshake and parks the resulting OnvifService in a
 * thread-local slot. The matching getDriver call, made on the same thread, takes that service,
 * records its endpoint and port in the device context, and clears the slot in a finally block.
 * When getDriver finds nothing parked, it tries an endpoint cached from an earlier run (Host
 * overload only) and then runs supportsDevice itself. Settings come from ConfigUtil, with defaults
 * built from two JSON resources on the class path.
 */
package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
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
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.vms.discovery.onvif.ONVIFDiscoveredDeviceInfo;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.UriUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides support for all types of ONVIF cameras.
 */
@Component(service = DeviceDriverFactory.class)
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "drivers")
public class OnvifDriverFactory extends BaseDeviceDriverFactory {
    /**
     * Key in the per-device data under which getDriver stores the endpoint that answered the
     * handshake; the Host overload of getDriver reads it back on later calls to try that URI
     * before probing again.
     */
    public static final String ONVIF_URI_KEY = "onvif_device_uri";

    private static final Logger LOG = LoggerFactory.getLogger(OnvifDriverFactory.class);

    /**
     * Built in start and handed unchanged to every GenericOnvifDeviceDriver this factory creates.
     */
    private OnvifDriverConfiguration config;
    /**
     * Created in start and closed in stop. start must run before any handshake, because
     * performHandshake passes this client to OnvifHandshakeHelper.
     */
    private Client jaxRsClient;
    /**
     * Per-thread slot that carries a handshaked service from supportsDevice to getDriver.
     * withInitial makes get() return an empty Optional rather than null on a thread that never set
     * it. Because the slot is per thread, probes of different devices running on different threads
     * do not overwrite each other's result.
     */
    private ThreadLocal<Optional<OnvifService>> deviceClient = ThreadLocal.withInitial(Optional::empty);

    @Inject
    @Override
    public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        super.setDriverEnvironment(driverEnvironment);
    }

    /**
     * The two embedded JSON resources form the default value given to ConfigUtil.readConfig, keyed
     * by this class's fully qualified name.
     */
    public static OnvifDriverConfig readConfig() {
        OnvifDriverConfig defaultConfig = OnvifDriverConfig.builder()
                .vendorConfig(getEmbeddedVendorConfig())
                .eventConfig(getEmbeddedEventConfig())
                .build();

        return ConfigUtil.readConfig(OnvifDriverFactory.class.getName(), OnvifDriverConfig.class, defaultConfig);
    }

    /**
     * Parses KnownVendorsConfig.json into a map of string keys to vendor settings. A missing
     * resource gives a null stream, which readValue rejects. That failure, like any parse error,
     * is logged as a warning and yields an empty map, so activation still goes ahead.
     */
    public static Map<String, OnvifVendorConfig> getEmbeddedVendorConfig() {
        try {
            ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
            JavaType type = TypeFactory.defaultInstance()
                    .constructMapType(Map.class, String.class, OnvifVendorConfig.class);
            InputStream cfgStream = OnvifDriverFactory.class.getClassLoader()
                    .getResourceAsStream("KnownVendorsConfig.json");
            return mapper.readValue(cfgStream, type);
        } catch (Exception ex) {
            LOG.warn("Failed to load standard vendor config", ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Same loading pattern as the vendor config, but a failure here returns null rather than an
     * empty object, so the default config's event settings can be null.
     */
    public static OnvifEventConfig getEmbeddedEventConfig() {
        try {
            ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
            JavaType type = TypeFactory.defaultInstance().constructType(OnvifEventConfig.class);
            InputStream cfgStream = OnvifDriverFactory.class.getClassLoader()
                    .getResourceAsStream("EventConfig.json");
            return mapper.readValue(cfgStream, type);
        } catch (Exception ex) {
            LOG.warn("Failed to load event config", ex);
            return null;
        }
    }

    @Activate
    public void start() {
        start(readConfig());
    }

    /**
     * Overload that takes the settings directly instead of reading them. Both timeouts come from
     * driverConfig and are in seconds.
     */
    public void start(OnvifDriverConfig driverConfig) {
        config = new OnvifDriverConfiguration(driverConfig);
        jaxRsClient = HttpClientUtil.newBuilder()
                .connectionPoolLimits(20, Integer.MAX_VALUE)
                .connectTimeout(driverConfig.getHttpConnectTimeoutSeconds(), TimeUnit.SECONDS)
                .readTimeout(driverConfig.getHttpReadTimeoutSeconds(), TimeUnit.SECONDS)
                .withCookiesDisabled()
                .withHttpAuthentication()
                .assumeMissingContentLengthMeansNoContent()
                .builder()
                .register(HttpCaptureFilter.class)
                .build();
    }

    @Deactivate
    public void stop() {
        jaxRsClient.close();
    }

    /**
     * Indicates this driver is useful for most ONVIF devices, but would like to verify communication before agreeing
     * to support them.
     */
    @Override
    public DeviceSupportEnum supportsDevice(Host host, DriverInitializationData initializationData) {
        try {
            LOG.info("Supports device {}?", host);
            // Uses the port from the initialization data, or 80 when none is given.
            URI endpoint = OnvifHandshakeHelper
                    .getEndpointOrDefault(host, initializationData.getPort().orElse(80), false);
            OnvifService deviceService = performHandshake(initializationData, endpoint);

            // Parks the service so that a following getDriver on this thread can skip a second
            // handshake.
            deviceClient.set(Optional.of(deviceService));
            LOG.info("Successfully communicated with ONVIF device at '{}'", endpoint.toString());
            return DeviceSupportEnum.SUPPORTED;
        } catch (Exception e) {
            DriverException ex = ExceptionUtil.toProperException(e);
            // An auth failure still shows the device speaks ONVIF, so it is reported as
            // UNAUTHENTICATED rather than NOT_SUPPORTED. The thread-local is cleared in this case
            // too.
            if (ex instanceof UnAuthorizedException) {
                deviceClient.remove();
                return DeviceSupportEnum.UNAUTHENTICATED;
            } else {
                deviceClient.remove();
                LOG.info("Unable to make getSystemDateAndTime() call, most likely not an ONVIF device");
                return DeviceSupportEnum.NOT_SUPPORTED;
            }
        }
    }

    private OnvifService performHandshake(DriverInitializationData initializationData, URI endpoint) {
        return OnvifHandshakeHelper.performHandshake(initializationData.getCredentials(), endpoint, jaxRsClient);
    }

    @Override
    public DeviceSupportEnum supportsDevice(DiscoveredDevice device, DriverInitializationData initializationData) {
        LOG.info("Supports device {}?", device.getHost());

        // Only WS-Discovery results carry XAddrs. Devices found by any other protocol drop
        // straight to NOT_SUPPORTED without a handshake, and the cast relies on such devices being
        // ONVIFDiscoveredDeviceInfo.
        if (device.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.ONVIF_WS_DISCOVERY) {
            ONVIFDiscoveredDeviceInfo discoveryInfo = (ONVIFDiscoveredDeviceInfo)device;
            Optional<URI> endpoint = OnvifHandshakeHelper
                    .pickBestEndpointFromDiscoveryInfo(discoveryInfo.getXAddrs(), initializationData.getHost(), false);

            try {
                // If no endpoint can be picked from the XAddrs, no handshake is tried and control
                // falls through to NOT_SUPPORTED.
                if (endpoint.isPresent()) {
                    OnvifService deviceService = performHandshake(initializationData, endpoint.get());

                    deviceClient.set(Optional.of(deviceService));
                    LOG.info("Successfully communicated with ONVIF device at '{}'", endpoint);
                    return DeviceSupportEnum.SUPPORTED;
                }
            } catch (Exception e) {
                DriverException ex = ExceptionUtil.toProperException(e);
                if (ex instanceof UnAuthorizedException) {
                    deviceClient.remove();
                    return DeviceSupportEnum.UNAUTHENTICATED;
                } else {
                    // For a failure other than auth, this branch only logs and falls through to
                    // the final return. endpoint is present here, because the handshake is the
                    // only step in the try that can throw.
                    deviceClient.remove();
                    LOG.warn("Unable to make {}/getSystemDateAndTime() call, most likely not an ONVIF device",
                            endpoint.get());
                }
            }
        }

        return DeviceSupportEnum.NOT_SUPPORTED;
    }

    @Override
    public boolean canCreateDriver(UUID deviceDriverId) {
        // The only driver ID this factory accepts is the generic ONVIF driver's.
        return deviceDriverId.equals(GenericOnvifDeviceDriver.ID);
    }

    @Override
    public BaseDeviceDriver getDriver(Host host, DriverInitializationData initializationData, DriverContext context)
            throws DeviceNotSupportedException {
        try {
            // orElse(null) turns an empty slot into null, so that the two fallback steps below can
            // test a single variable.
            OnvifService deviceService = deviceClient.get().orElse(null);

            if (deviceService == null) {
                // Try to use cached URI
                Optional<URI> entrypointOpt = context.getDeviceData().get(ONVIF_URI_KEY, URI.class);

                if (entrypointOpt.isPresent()) {
                    try {
                        deviceService = performHandshake(initializationData, entrypointOpt.get());
                    } catch (Exception ex) {
                        // The failure is only logged. deviceService stays null, so the next block
                        // runs a full probe in case the device's address has changed.
                        LOG.debug("Failed handshake using cached entry URI -- falling back to probe in case URI has changed", ex);
                    }
                }
            }

            // Work through entire handshake if there is no cached endpoint or cached endpoint fails
            if (deviceService == null) {
                // The device should cache during supportsDevice, if that was not called first fall back
                if (supportsDevice(host, initializationData) == DeviceSupportEnum.NOT_SUPPORTED) {
                    throw new DeviceNotSupportedException();
                } else {
                    // supportsDevice parks a service only when it returns SUPPORTED. After
                    // UNAUTHENTICATED the slot is empty, so orElseThrow raises
                    // DeviceNotSupportedException.
                    deviceService = deviceClient.get().orElseThrow(DeviceNotSupportedException::new);
                }
            }

            // Saves the working endpoint for the cached-URI attempt on a later call, and sets the
            // context port from that URI, using a default port when the URI has none.
            context.getDeviceData().set(ONVIF_URI_KEY, deviceService.getServiceEndpoint());
            context.setPort(UriUtil.getPortOrDefault(deviceService.getServiceEndpoint()));

            return new GenericOnvifDeviceDriver(config, deviceService, context);
        } catch (Exception e) {
            // Every failure is passed through ExceptionUtil.toProperException, so callers see the
            // DriverException type it picks rather than the raw exception.
            throw ExceptionUtil.toProperException(e);
        } finally {
            // Runs on success and on failure alike, so a parked service can never carry over to
            // the next device handled on this thread.
            deviceClient.remove();
        }
    }

    @Override
    public BaseDeviceDriver getDriver(DiscoveredDevice device, DriverInitializationData initializationData,
            DriverContext context) throws DeviceNotSupportedException {
        try {
            Optional<OnvifService> deviceService = deviceClient.get();

            // Unlike the Host overload, this one has no cached-URI step: an empty slot leads
            // straight to a new probe from the discovery data.
            if (!deviceService.isPresent()) {
                // The device should cache during supportsDevice, if that was not called first fall back
                if (supportsDevice(device, initializationData) == DeviceSupportEnum.NOT_SUPPORTED) {
                    throw new DeviceNotSupportedException();
                } else {
                    // After UNAUTHENTICATED this Optional is empty, so deviceService.get() below
                    // throws NoSuchElementException, which the catch turns into
                    // DeviceNotSupportedException.
                    deviceService = deviceClient.get();
                }
            }

            URI endpoint = deviceService.get().getServiceEndpoint();
            context.getDeviceData().set(ONVIF_URI_KEY, endpoint);
            context.setPort(UriUtil.getPortOrDefault(endpoint));
            return new GenericOnvifDeviceDriver(config, deviceService.get(), context);
        } catch (Exception e) {
            // Every failure here, including an auth failure, surfaces as
            // DeviceNotSupportedException wrapping the cause, unlike the Host overload.
            throw new DeviceNotSupportedException(e);
        } finally {
            deviceClient.remove();
        }
    }

    @Override
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        // A single description, driver version 2, naming vendor "ONVIF" and model "ALL" as a
        // camera, so one entry covers every device this factory accepts.
        DriverDescription desc = DriverDescription.builder()
                .driverId(GenericOnvifDeviceDriver.ID)
                .driverVersion(2)
                .name("ONVIF")
                .supportedDevices(ImmutableList.of(new DeviceDescription("ONVIF", "ALL", DeviceTypeEnum.CAMERA)))
                .build();
        return ImmutableList.<DriverDescription>builder()
                .add(desc)
                .build();
    }

    @Override
    public int getUsageOrder() {
        return 0;
    }
}
