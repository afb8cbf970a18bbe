/*
 * Builds ONVIF camera drivers by probing devices over SOAP and wrapping the working connection in
 * a GenericOnvifDeviceDriver. start must run first: it merges the embedded vendor and event JSON
 * with external configuration and builds the shared JAX-RS client that every handshake uses; stop
 * closes that client. A supportsDevice call picks an endpoint, performs a handshake and parks the
 * resulting OnvifService in a per-thread slot. The next getDriver call on the same thread takes it
 * from there, or else uses an endpoint cached in the device data, or else probes again. getDriver
 * then records the endpoint and port in the context and always empties the slot.
 */
package com.meldavik.camera.driver.onvif;

import com.ctc.wstx.exc.WstxUnexpectedCharException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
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
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.vms.discovery.onvif.ONVIFDiscoveredDeviceInfo;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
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
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = DeviceDriverFactory.class)
public class OnvifDriverFactory extends BaseDeviceDriverFactory{
    /**
     * Key in the context's device data holding the endpoint of the last successful handshake, so a
     * later host-based getDriver can reconnect without a full probe.
     */
    public static final String ONVIF_URI_KEY = "onvif_device_uri";
    private static final Logger LOG = LoggerFactory.getLogger(OnvifDriverFactory.class);

    /**
     * Assigned in start and used for vendor lookups (known entry URIs, HTTP-auth blacklist) and
     * passed to every driver created.
     */
    private OnvifDriverConfiguration config;
    private Client jaxRsClient;
    /**
     * Per-thread handoff from supportsDevice to getDriver, empty by default. It is cleared on
     * every failed probe and in getDriver's finally block, so a service left over from an earlier
     * call cannot reach a later caller on a pooled thread.
     */
    private ThreadLocal<Optional<OnvifService>> deviceClient = ThreadLocal.withInitial(Optional::empty);

    @Override
    @Inject
    public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
            super.setDriverEnvironment(driverEnvironment);
    }

    /**
     * The embedded resources form the default object, which ConfigUtil receives as the fallback
     * for this class name.
     */
    public static OnvifDriverConfig readConfig() {
        OnvifDriverConfig defaultConfig = OnvifDriverConfig.builder()
                .vendorConfig(getEmbeddedVendorConfig())
                .eventConfig(getEmbeddedEventConfig())
                .build();
        OnvifDriverConfig driverConfig = ConfigUtil.readConfig(OnvifDriverFactory.class.getName(),
                OnvifDriverConfig.class, defaultConfig);
        LOG.debug("OnvifDriverConfig {}", driverConfig);
        return driverConfig;
    }


    /**
     * Reads KnownVendorsConfig.json from the classpath as a vendor-keyed map; any exception,
     * including an unreadable or absent resource, is logged and yields an empty map, so vendor
     * lookups simply find nothing.
     */
    public static Map<String, OnvifVendorConfig> getEmbeddedVendorConfig() {
        try {
            ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
            JavaType type = TypeFactory.defaultInstance().constructMapType(Map.class, String.class, OnvifVendorConfig.class);
            InputStream cfgStream = OnvifDriverFactory.class.getClassLoader().getResourceAsStream("KnownVendorsConfig.json");
            return mapper.readValue(cfgStream, type);
        } catch (Exception ex) {
            LOG.warn("Failed to load standard vendor config", ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Unlike the vendor map, a failure here yields null, so the default configuration can carry no
     * event config.
     */
    public static OnvifEventConfig getEmbeddedEventConfig() {
        try {
            ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
            InputStream cfgStream = OnvifDriverFactory.class.getClassLoader().getResourceAsStream("EventConfig.json");
            return mapper.readValue(cfgStream, OnvifEventConfig.class);
        } catch (Exception ex) {
            LOG.warn("Failed to load event config", ex);
            return null;
        }
    }

    @Activate
    public void start() {
        start(readConfig());
    }

    public void start(OnvifDriverConfig driverConfig) {
        config = new OnvifDriverConfiguration(driverConfig);
        // A single client is shared by all handshakes and drivers. Timeouts come from the
        // configuration in seconds, cookies are off, and HttpCaptureFilter is registered on it.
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
        // Assumes start has run; jaxRsClient is otherwise unset.
        jaxRsClient.close();
    }

    @Override
    public DeviceSupportEnum supportsDevice(Host host, DriverInitializationData initializationData) {

        try {
            LOG.info("Supports device {}?", host, initializationData);

            URI endpoint = null;

            // Empty when there is no device info or the vendor has no known entry URI in the
            // configuration.
            Optional<URI> knownEntrypoint =
                initializationData.getDeviceInfo()
                    .map(DeviceInformation::getVendor)
                    .flatMap(vendor -> config.getKnownEntrypointUri(vendor));

            if (knownEntrypoint.isPresent()) {
                // Known endpoint for this vendor, pointed at the device's IP
                endpoint = UriBuilder.fromUri(knownEntrypoint.get()).host(host.toIp().toString()).build();
                LOG.info("Attempting to communicate with device at [{}] with modified endpoint [{}]", host.toIp(), endpoint);
            } else {
                // Just use the host and the best matching port
                endpoint = OnvifHandshakeHelper.getEndpointOrDefault(host, initializationData.getPort().orElse(80), false);
                LOG.debug("Attempting to communicate with device at [{}] with endpoint [{}]", host.toIp(), endpoint);
            }

            // Throws if the handshake fails, and in that case the slot is not written.
            setDeviceService(endpoint, initializationData);
            return DeviceSupportEnum.SUPPORTED;


        } catch (Exception e) {

            // Authentication failures are reported separately so the caller can ask for
            // credentials rather than treat the device as non-ONVIF.
            DriverException ex = ExceptionUtil.toProperException(e);
            if (ex instanceof UnAuthorizedException) {
                deviceClient.remove();
                return DeviceSupportEnum.UNAUTHENTICATED;
            }

            // An unexpected-character XML error at the root means something answered, but not with
            // parseable SOAP at that endpoint. The probe therefore retries once at the default
            // endpoint. Any failure of that retry, including bad credentials, falls through to
            // NOT_SUPPORTED.
            if (ExceptionUtils.getRootCause(e) instanceof  WstxUnexpectedCharException) {
                try {
                    URI defaultEndpoint = OnvifHandshakeHelper.getDefaultEndpoint(host, initializationData.getPort().orElse(80));
                    LOG.debug("Handshake failed. Retrying with the default endpoint: [{}].", defaultEndpoint);

                    setDeviceService(defaultEndpoint, initializationData);
                    return DeviceSupportEnum.SUPPORTED;

                } catch (Exception exc) {
                    LOG.error("Retry failed with default device service endpoint. [{}]", exc.getMessage());
                }
            }

            // Cleared so a service from an earlier successful probe on this thread is not used by
            // a following getDriver.
            deviceClient.remove();
            LOG.info("Unable to make getSystemDateAndTime() call, most likely not an ONVIF device at [{}]",
                host.toIp(), e);
            return DeviceSupportEnum.NOT_SUPPORTED;
        }
    }

    private void setDeviceService(URI endpoint, DriverInitializationData initializationData) {
        OnvifService deviceService = performHandshake(initializationData, endpoint);
        deviceClient.set(Optional.of(deviceService));
        LOG.info("Successfully communicated with ONVIF device at [{}]", endpoint);
    }

    private OnvifService performHandshake(DriverInitializationData initializationData, URI endpoint) {
        // Vendors on the blacklist handshake without HTTP authentication; with no device info or
        // vendor the flag is false.
        boolean blacklistHttpAuth = initializationData.getDeviceInfo().map(DeviceInformation::getVendor).map(config::isHttpAuthenticationBlacklisted).orElse(false);
        return OnvifHandshakeHelper.performHandshake(initializationData.getCredentials(), endpoint, jaxRsClient, blacklistHttpAuth);
    }


    @Override
    public DeviceSupportEnum supportsDevice(DiscoveredDevice device, DriverInitializationData initializationData) {

            LOG.info("Supports device {}?", device.getHost());

            URI endpoint;


            // For WS-Discovery results the cast relies on the device being an
            // ONVIFDiscoveredDeviceInfo. The best advertised XAddr is chosen relative to
            // initializationData's host, falling back to the default endpoint on the device's host
            // and port, with port 80 by default.
            if (device.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.ONVIF_WS_DISCOVERY) {
                ONVIFDiscoveredDeviceInfo discoveryInfo = (ONVIFDiscoveredDeviceInfo) device;
                endpoint = OnvifHandshakeHelper
                    .pickBestEndpointFromDiscoveryInfo(discoveryInfo.getXAddrs(), initializationData.getHost(),
                        false)
                    .orElseGet(() -> OnvifHandshakeHelper
                        .getDefaultEndpoint(discoveryInfo.getHost(), discoveryInfo.getPort().orElse(80)));

            } else {
                endpoint = OnvifHandshakeHelper.getDefaultEndpoint(device.getHost(), device.getPort().orElse(80));
            }

            // There is no XML-error retry here, unlike the host-based probe; only the chosen
            // endpoint is tried.
            try {

                setDeviceService(endpoint, initializationData);
                return DeviceSupportEnum.SUPPORTED;

            } catch (Exception e) {

                DriverException ex = ExceptionUtil.toProperException(e);
                if (ex instanceof UnAuthorizedException) {
                    deviceClient.remove();
                    return DeviceSupportEnum.UNAUTHENTICATED;
                }

                deviceClient.remove();
                LOG.warn("Unable to make {}/getSystemDateAndTime() call, most likely not an ONVIF device", endpoint);
                return DeviceSupportEnum.NOT_SUPPORTED;

            }
    }

    @Override
    public boolean canCreateDriver(UUID deviceDriverId) {
        // Only the generic ONVIF driver ID is accepted.
        return deviceDriverId.equals(GenericOnvifDeviceDriver.ID);
    }

    @Override
    public BaseDeviceDriver getDriver(Host host, DriverInitializationData initializationData,
        DriverContext context)
        throws DeviceNotSupportedException {


        try {
            // The first choice is a service left by a supportsDevice call on this thread.
            OnvifService deviceService = deviceClient.get().orElse(null);
            if (deviceService == null) {
                // The second choice is the endpoint stored by an earlier getDriver for this
                // device.
                Optional<URI> entrypointOpt = context.getDeviceData().get(ONVIF_URI_KEY, URI.class);
                if (entrypointOpt.isPresent()) {
                    try {
                        deviceService = performHandshake(initializationData, entrypointOpt.get());
                    } catch (Exception ex) {
                        // Swallowed on purpose so the full probe below can find the device if its
                        // endpoint moved.
                        LOG.debug("Failed handshake using cached entry URI -- falling back to probe in case URI has changed", ex);
                    }
                }
            }

            if (deviceService == null) {
                // An UNAUTHENTICATED result does not throw here, but it leaves the slot empty, so
                // the orElseThrow below raises DeviceNotSupportedException.
                if (supportsDevice(host, initializationData) == DeviceSupportEnum.NOT_SUPPORTED) {
                    throw new DeviceNotSupportedException();
                }
                deviceService = deviceClient.get().orElseThrow(DeviceNotSupportedException::new);
            }

            // Stores the working endpoint so the next host-based getDriver can try it before
            // probing.
            context.getDeviceData().set(ONVIF_URI_KEY, deviceService.getServiceEndpoint());
            context.setPort(UriUtil.getPortOrDefault(deviceService.getServiceEndpoint()));
            return new GenericOnvifDeviceDriver(config, deviceService, context);

        } catch (Exception e) {
            // Every failure is normalized through ExceptionUtil, so callers can receive specific
            // DriverException types such as UnAuthorizedException.
            throw ExceptionUtil.toProperException(e);
        }  finally {
            // Runs on success and failure alike, so the parked service is consumed by at most one
            // getDriver.
            deviceClient.remove();
        }
    }



    @Override
    public BaseDeviceDriver getDriver(DiscoveredDevice device, DriverInitializationData initializationData,
        DriverContext context) throws DeviceNotSupportedException {


        try {
            Optional<OnvifService> deviceService = deviceClient.get();
            if (!deviceService.isPresent()) {
                // UNAUTHENTICATED passes this check with an empty slot; the get() at the next step
                // then throws NoSuchElementException, which the catch turns into
                // DeviceNotSupportedException.
                if (supportsDevice(device, initializationData) == DeviceSupportEnum.NOT_SUPPORTED) {
                    throw new DeviceNotSupportedException();
                }
                deviceService = deviceClient.get();
            }

            // Unlike the host variant, this variant neither reads nor falls back to a cached
            // endpoint, though it still writes one.
            URI endpoint = deviceService.get().getServiceEndpoint();
            context.getDeviceData().set(ONVIF_URI_KEY, endpoint);
            context.setPort(UriUtil.getPortOrDefault(endpoint));
            return new GenericOnvifDeviceDriver(config, deviceService.get(), context);
        } catch (Exception e) {
            // Unlike the host variant, every failure, including authentication, surfaces as
            // DeviceNotSupportedException with the original as cause.
            throw new DeviceNotSupportedException(e);
        } finally {
            deviceClient.remove();
        }
    }


    @Override
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        // A single description, version 2, that declares support for every ONVIF camera regardless
        // of vendor.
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
