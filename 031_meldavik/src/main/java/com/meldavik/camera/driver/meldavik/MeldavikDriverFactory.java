/*
 * Decides whether a network camera is a Meldavik device and builds the driver that fits it: a
 * UPnP-style driver, an ONVIF-based driver or the Optera driver. Support checks first fetch the
 * device description document (Device.xml) and fall back to an ONVIF handshake, using GetServices
 * namespaces or the reported manufacturer. Downloaded descriptions, and some failures, go into a
 * short-lived static cache keyed by host and port, so the support check and the later driver build
 * reuse one download. The chosen category is stored in the per-device data, so later driver builds
 * skip the probing. start must run before any probe or build, because it loads the configuration
 * and creates the HTTP client those paths use.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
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
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.capture.HttpCaptureFilter;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.BaseDeviceDriverFactory;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifDriverConfiguration;
import com.meldavik.camera.driver.onvif.OnvifDriverFactory;
import com.meldavik.camera.driver.meldavik.dragonfly.DragonflyDeviceDriver;
import com.meldavik.camera.driver.meldavik.firmware.SoftwareUpdateHandler;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscriber;
import com.meldavik.camera.driver.meldavik.onvif.MeldavikOnvifDeviceDriver;
import com.meldavik.camera.driver.util.UPnPDeviceDescriptionClient;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.discovery.onvif.ONVIFDiscoveredDeviceInfo;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.network.UriUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.utils.URIBuilder;
import org.onvif.ver10.device.wsdl.GetDeviceInformation;
import org.onvif.ver10.device.wsdl.GetDeviceInformationResponse;
import org.onvif.ver10.device.wsdl.GetServices;
import org.onvif.ver10.device.wsdl.GetServicesResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver factory class supporting Meldavik devices.
 */
@Component
public class MeldavikDriverFactory extends BaseDeviceDriverFactory implements DeviceDriverFactory {
    /**
     * Key in the per-device data under which getDriver stores the discovered category, so later
     * builds for the same device skip discovery.
     */
    private static final String CATEGORY_KEY = "category";

    /**
     * Compared by URI equality against WS-Discovery scopes, so a scope must match this value
     * exactly.
     */
    private static final URI MELDAVIK_ONVIF_MANUFACTURER_SCOPE = URI.create("onvif://www.onvif.org/manufacturer/Meldavik");
    private static final URI MELDAVIK_ONVIF_EXTENSIONS_URN = URI.create("urn:schemas-meldavik-com:onvif:extensions:1");

    private static final Logger LOG = LoggerFactory.getLogger(MeldavikDriverFactory.class);

    /**
     * The cache is static, so every factory instance shares it, keyed by host and port.
     * Optional.empty() records a failed lookup so retries within 15 seconds fail fast instead of
     * re-probing; a null from getIfPresent means nothing is cached at all.
     */
    private static final Cache<Pair<Host, Integer>, Optional<Pair<DdfRootDevice,URI>>> ddfCache = CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterWrite(15, TimeUnit.SECONDS)
            .build();

    /**
     * Both configurations are null until start runs, so any support check or driver build before
     * that fails.
     */
    private MeldavikDriverConfig meldavikDriverConfig;
    private OnvifDriverConfiguration onvifDriverConfiguration;

    private GenaSubscriber genaSubscriber;
    /**
     * Address returned when the update handler is registered with the driver environment; each
     * default Meldavik driver built here receives it.
     */
    private URI firmwareUpgradeURI;
    private SoftwareUpdateHandler softwareUpdateHandler;

    private Client jaxRsClient;
    /**
     * These two IDs are the only driver types the descriptions advertise, and canCreateDriver
     * accepts exactly these.
     */
    private UUID meldavikDriverId = MeldavikDeviceDriver.ID;
    private UUID dragonflyDriverId = DragonflyDeviceDriver.ID;

    private ScheduledExecutorService scheduledExecutor;

    /**
     * The defaults carry only the bundled model quirks, and ConfigUtil is given this class's name
     * together with those defaults.
     */
    MeldavikDriverConfig readConfig() {
        Map<String, MeldavikModelQuirks> models = getKnownModelQuirks();
        MeldavikDriverConfig defaultConfig = MeldavikDriverConfig.builder()
                .models(models)
                .build();
        return ConfigUtil.readConfig(MeldavikDriverFactory.class.getName(), MeldavikDriverConfig.class, defaultConfig);
    }

    /**
     * Parses the bundled KnownModelQuirks.json resource into a map from model name to quirks.
     */
    public static Map<String, MeldavikModelQuirks> getKnownModelQuirks() {
        try {
            ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
            JavaType type = TypeFactory.defaultInstance().constructMapType(Map.class, String.class, MeldavikModelQuirks.class);
            InputStream jsonStream = MeldavikDriverFactory.class.getClassLoader().getResourceAsStream("KnownModelQuirks.json");

            return mapper.readValue(Objects.requireNonNull(jsonStream), type);
        } catch (IOException ex) {
            // On a parse or read failure the defaults get an empty quirk map, so model lookups
            // find no quirk entries.
            LOG.warn("Failed to load default model quirks", ex);
            return Collections.emptyMap();
        }
    }

    /**
     * The order matters: configuration first, then the executor, then the update handler, whose
     * registration yields the firmware URI, and finally the client that every probe uses.
     */
    @Activate
    public void start() {
        initializeConfig();
        scheduledExecutor = Executors.newScheduledThreadPool(2);
        initializeUpdateHandler();
        initializeClient();
    }

    private void initializeConfig() {
        meldavikDriverConfig = readConfig();
        onvifDriverConfiguration = new OnvifDriverConfiguration(OnvifDriverFactory.readConfig());
    }

    void initializeUpdateHandler() {
        softwareUpdateHandler = new SoftwareUpdateHandler();
        // The returned URI is kept for every MeldavikDeviceDriver this factory creates later.
        firmwareUpgradeURI = driverEnvironment.registerWebServiceHandler(softwareUpdateHandler);
    }

    void initializeClient() {
        // Cookies are off and HTTP authentication is on for every request made through this
        // client, and HttpCaptureFilter sees each request.
        jaxRsClient = HttpClientUtil.newBuilder()
        		.connectionPoolLimits(20, Integer.MAX_VALUE)
        		.withCookiesDisabled()
                .withHttpAuthentication()
                .builder()
                .register(HttpCaptureFilter.class)
                .build();
    }

    /**
     * Only the environment and the GENA subscriber are set here; configuration, client and handler
     * wait for start.
     */
    @Inject
    public MeldavikDriverFactory(final DriverEnvironment driverEnvironment, final GenaSubscriber genaSubscriber) {
    	setDriverEnvironment(driverEnvironment);
        this.genaSubscriber = genaSubscriber;
    }

    @Override
    protected DeviceSupportEnum supportsDevice(Host host, DriverInitializationData initializationData) {
        // A port that is absent, zero or negative is replaced by the configured service port; for
        // example, a port of 0 becomes the configured port.
        Integer portToUse = initializationData.getPort()
                .filter(num -> num > 0)
                .orElse(meldavikDriverConfig.getServicePort());
        try {
            LOG.info("Supports device {}:{}?", host, portToUse);
            Pair<DdfRootDevice, URI> ddfAndURI = null;
            try {
                // If the first port fails, 443 is tried next. If that call throws too, control
                // falls through to the ONVIF check below.
                ddfAndURI = getDdf(host, portToUse, meldavikDriverConfig.getTimeoutSeconds(), jaxRsClient);
            } catch (Exception e) {
            	LOG.debug("Device at {} not reachable at {}. Trying the other port {} now", host, portToUse, 443);
            	ddfAndURI = getDdf(host, 443, meldavikDriverConfig.getTimeoutSeconds(), jaxRsClient);
            }
            // When the first port fails and 443 succeeds, the URI logged here carries port 443.
            LOG.debug("Device at {} listens on port {}", ddfAndURI.getRight().getHost(), UriUtil.getPortOrDefault(ddfAndURI.getRight()));
            // only care about meldavik devices
            return DeviceSupportEnum.supported(isMeldavikDevice(ddfAndURI.getLeft()) && isNotRecorder(ddfAndURI.getLeft()));
        } catch (Exception ex) {
            // The ONVIF fallback builds its context from the raw init data, so the port it uses is
            // not filtered for zero or negative values.
            LOG.debug("Failed to retrieve /Device.xml from '{}:{}'", host, portToUse, ex);
            try {
                OnvifService deviceService = getOnvifDeviceService(DriverContext.fromInitData(initializationData));
                return checkMeldavikOnvifSupport(deviceService);
            } catch (Exception ex1) {
                LOG.debug("Device does not appear to support ONVIF", ex1);
                // Any ONVIF failure, including a failed handshake, ends as NOT_SUPPORTED here;
                // only the GetDeviceInformation path can yield UNAUTHENTICATED.
                return DeviceSupportEnum.NOT_SUPPORTED;
            }
        }
    }

    @Override
    public DeviceSupportEnum supportsDevice(DiscoveredDevice device, DriverInitializationData initializationData) {
        // The configured port appears only in this log line; the decision below does not use it.
        LOG.info("Supports device {}:{}?", device.getHost(), device.getPort().orElse(meldavikDriverConfig.getServicePort()));

        // Only SSDP and ONVIF WS-Discovery results are examined; any other discovery protocol
        // falls through to NOT_SUPPORTED.
        if (device.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.SSDP) {
            SSDPDiscoveredDeviceInfo discoveryInfo = (SSDPDiscoveredDeviceInfo) device;
            // only care about meldavik devices
            DdfRootDevice rootDevice = discoveryInfo.getDdfRootDevice().orElse(null);
            // No network traffic happens on this path; the decision rests only on the description
            // carried with the discovery result.
            if (rootDevice != null && isMeldavikDevice(rootDevice) && isNotRecorder(rootDevice)) {
                // don't bother fetching it if we know we're a meldavik device
                ddfCache.put(Pair.of(discoveryInfo.getHost(), UriUtil.getPortOrDefault(discoveryInfo.getLocation())),
                        Optional.of(Pair.of(rootDevice, discoveryInfo.getLocation())));
                return DeviceSupportEnum.SUPPORTED;
            } else {
                return DeviceSupportEnum.NOT_SUPPORTED;
            }
        } else if (device.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.ONVIF_WS_DISCOVERY) {
            ONVIFDiscoveredDeviceInfo discoveryInfo = (ONVIFDiscoveredDeviceInfo) device;
            // A device that reports no scopes is treated as having an empty list, so it goes
            // straight to the handshake path.
            List<URI> scopes = discoveryInfo.getScopes().orElseGet(Collections::emptyList);
            boolean meldavikOnvif = scopes.contains(MELDAVIK_ONVIF_EXTENSIONS_URN) || scopes.contains(MELDAVIK_ONVIF_MANUFACTURER_SCOPE);
            if (meldavikOnvif) {
                // if the scopes appear to indicate Meldavik's extended ONVIF support then we can assume we're Meldavik+ONVIF
                return DeviceSupportEnum.SUPPORTED;
            }

            // if we can't tell from the scopes whether we're a Meldavik device, we need to perform ONVIF handshake to get at the device info
            Optional<URI> entrypoint = OnvifHandshakeHelper.pickBestEndpointFromDiscoveryInfo(discoveryInfo.getXAddrs(), initializationData.getHost(), true);
            // Without a usable endpoint there is no handshake, and the result is NOT_SUPPORTED.
            if (entrypoint.isPresent()) {
                try {
                    OnvifService onvifService = OnvifHandshakeHelper.performHandshake(initializationData.getCredentials(), entrypoint.get(), jaxRsClient);
                    return checkMeldavikOnvifSupport(onvifService);
                } catch (Exception ex) {
                    // Handshake or probe failures are only logged, so this device ends as
                    // NOT_SUPPORTED.
                    LOG.debug("Exception while probing Meldavik+ONVIF support for {}", initializationData.getHost(), ex);
                }
            }
        }

        return DeviceSupportEnum.NOT_SUPPORTED;
    }

    /**
     * Meldavik namespaces in GetServices decide support first. An exception from that call is not
     * caught here but propagates to the caller's own handler. Only the GetDeviceInformation
     * fallback maps an authorization failure to UNAUTHENTICATED, so credentials can be asked for
     * instead of rejecting the device.
     */
    private DeviceSupportEnum checkMeldavikOnvifSupport(OnvifService deviceService) {
        boolean hasExtensions = hasMeldavikExtensions(deviceService);
        if (hasExtensions) {
            return DeviceSupportEnum.SUPPORTED;
        }

        try {
            GetDeviceInformationResponse response = deviceService.invoker(new GetDeviceInformation(), GetDeviceInformationResponse.class).invoke();
            // The manufacturer must be exactly "Meldavik" ignoring case, stricter than the substring
            // match used for device descriptions.
            return DeviceSupportEnum.supported("Meldavik".equalsIgnoreCase(response.getManufacturer()));
        } catch (Exception ex) {
            // Raw exceptions are first mapped by ExceptionUtil, so an authorization fault wrapped
            // in a transport exception is still recognized.
            if (ExceptionUtil.toProperException(ex) instanceof UnAuthorizedException) {
                return DeviceSupportEnum.UNAUTHENTICATED;
            } else {
                return DeviceSupportEnum.NOT_SUPPORTED;
            }
        }
    }

    /**
     * Matches any namespace under the Meldavik ONVIF prefix, not only the extensions URN used with
     * the discovery scopes.
     */
    private boolean hasMeldavikExtensions(OnvifService deviceService) {
        return deviceService.invoker(new GetServices(), GetServicesResponse.class).invoke()
                .getService()
                .stream()
                .anyMatch(s -> s.getNamespace().startsWith("urn:schemas-meldavik-com:onvif:"));
    }

    /**
     * Tries the endpoint stored under onvif_device_uri first; if there is none, or its handshake
     * fails, it computes the default endpoint from the host and the context port, or the
     * configured port, and hands that handshake's exception to the caller.
     */
    protected OnvifService getOnvifDeviceService(DriverContext context) {
        OnvifService deviceService = null;
        Optional<URI> entrypointOpt = context.getDeviceData().get("onvif_device_uri", URI.class);
        if (entrypointOpt.isPresent()) {
            try {
                // Rebuilding through URIBuilder reparses the stored URI, and any syntax error
                // there lands in the same catch as a failed handshake.
                URI entrypointURI = new URIBuilder(entrypointOpt.get()).build();
                deviceService = OnvifHandshakeHelper.performHandshake(context.getCredentials(), entrypointURI, jaxRsClient);
            } catch (Exception ex) {
                // handshake failed -- if the host fell off the network, then we can't update it
                // if the entrypoint URI has changed then we need to re-perform the handshake
                LOG.debug("Failed handshake using cached entry URI -- falling back to probe in case URI has changed", ex);
            }
        }
        if (deviceService == null) {
            URI endpoint = OnvifHandshakeHelper.getEndpointOrDefault(context.getHost(),
                    context.getPort().orElse(meldavikDriverConfig.getServicePort()), true);
            deviceService = OnvifHandshakeHelper.performHandshake(context.getCredentials(), endpoint, jaxRsClient);
            LOG.debug("Entry point after ONVIF handshake for [{}] is [{}]", context.getHost(), endpoint);
            // The computed endpoint is stored, not any other address the handshake may report, and
            // the next call tries it first.
            context.getDeviceData().set("onvif_device_uri", endpoint);
        }

        return deviceService;
    }

    /**
     * Resolves the category, from device data or by discovery, then builds the matching driver. An
     * UNAUTHENTICATED support result does not stop the build here; only NOT_SUPPORTED throws.
     */
    @Override
    protected BaseDeviceDriver getDriver(Host host, DriverInitializationData initializationData, DriverContext context) {
        DriverContext.DeviceData deviceData = context.getDeviceData();
        MeldavikCameraCategoryEnum category = deviceData.get(CATEGORY_KEY, MeldavikCameraCategoryEnum.class).orElse(null);
        if (category == null) {
            if (supportsDevice(host, initializationData) == DeviceSupportEnum.NOT_SUPPORTED) {
                throw new DeviceNotSupportedException();
            }

            // Discovery can also change the context port, to the port of the description URI or of
            // the ONVIF endpoint.
            category = discoverCategory(host, context, initializationData);
            deviceData.set(CATEGORY_KEY, category);
        }

        OnvifService onvifDeviceService = null;
        // Only categories that need ONVIF pay for a handshake; the default Meldavik driver gets a
        // null ONVIF service.
        if (category.requiresOnvif()) {
            onvifDeviceService = getOnvifDeviceService(context);
        }

        LOG.debug("Creating driver for device {} category {}", context.getHost(), category);
        switch(category) {
            case OPTERA:
                // OPTERA gets the Dragonfly driver, ONVIF and ONVIF_CAT2 share the ONVIF driver
                // with the category passed through, and every other category, such as
                // MELDAVIK_RTSP, gets the default driver.
                return new DragonflyDeviceDriver(onvifDriverConfiguration, onvifDeviceService, context);
            case ONVIF:
            case ONVIF_CAT2:
                return new MeldavikOnvifDeviceDriver(onvifDriverConfiguration, onvifDeviceService, context, category);
            default:
                return new MeldavikDeviceDriver(genaSubscriber, context, meldavikDriverConfig, jaxRsClient, firmwareUpgradeURI);
        }
    }

    /**
     * Picks OPTERA when the Dragonfly driver type was requested; otherwise it fetches the
     * description and looks up the model's quirk category. If the description cannot be fetched,
     * it picks ONVIF.
     */
    private MeldavikCameraCategoryEnum discoverCategory(Host host, DriverContext driverContext, DriverInitializationData initializationData) {
        // This check runs before any network access, so choosing the Optera driver never probes
        // the device.
        if (initializationData.getDriverType().map(DragonflyDeviceDriver.ID::equals).orElse(false)) {
            LOG.info("Device {} has Meldavik Optera driver selected", host);
            return MeldavikCameraCategoryEnum.OPTERA;
        }

        // This model number from the init data is overwritten as soon as the description is
        // fetched, so it only matters for the log line if that fetch fails.
        String modelName = initializationData.getDeviceInfo()
                .map(DeviceInformation::getModelNumber)
                .orElse(null);
        // Unlike supportsDevice, this port is not filtered, so an explicit 0 is used as given.
        Integer portToUse = initializationData.getPort().orElse(meldavikDriverConfig.getServicePort());
        try {
            Pair<DdfRootDevice, URI> ddfAndURI = getDdf(host, portToUse, meldavikDriverConfig.getTimeoutSeconds(), jaxRsClient);
           // A missing model name becomes empty, so quirk lookup falls back and the category
           // defaults to MELDAVIK_RTSP unless a quirk entry maps that name.
           modelName = ddfAndURI.getLeft().getDevice().getModelName().orElse("");
           portToUse = UriUtil.getPortOrDefault(ddfAndURI.getRight());
           // The context port follows the URI the description actually came from; for example, a
           // description that SSDP located on port 49152 sets the port to 49152.
           driverContext.setPort(portToUse);
        } catch (MeldavikDriverException ex) {
            OnvifService onvifDeviceService = getOnvifDeviceService(driverContext);
            driverContext.setPort(UriUtil.getPortOrDefault(onvifDeviceService.getServiceEndpoint()));

            // The fallback always yields plain ONVIF, never ONVIF_CAT2, which can only come from a
            // quirk entry.
            return MeldavikCameraCategoryEnum.ONVIF;
        }

        MeldavikCameraCategoryEnum category = MeldavikDeviceDriver
                .getQuirksForModel(modelName, meldavikDriverConfig)
                .getCategory()
                .orElse(MeldavikCameraCategoryEnum.MELDAVIK_RTSP);

        LOG.info("Device {} ({}) is category {}", host, modelName, category);
        return category;
    }

    /**
     * The discovered device itself is ignored; the host from the init data decides everything.
     */
    @Override
    protected BaseDeviceDriver getDriver(DiscoveredDevice device, DriverInitializationData initializationData, DriverContext driverContext) {
        return getDriver(initializationData.getHost(), initializationData, driverContext);
    }

    @Override
    public boolean canCreateDriver(UUID driverType) {
        // Compares against the descriptions built freshly on each call, so the accepted IDs are
        // the two driver ID fields.
        return getProvidedDriverDescriptions().stream().anyMatch(desc -> desc.getDriverId().equals(driverType));
    }

    /**
     * A description with child devices is judged only by the first child's device type, and the
     * manufacturer is not consulted then.
     */
    private boolean isMeldavikDevice(DdfRootDevice root) {
        DdfDevice ddfDevice = root.getDevice();
        List<DdfDevice> devices = ddfDevice.getDeviceList();
        if (!CollectionUtils.isEmpty(devices)) {
            String deviceType = devices.get(0).getDeviceType();
            return Objects.equals(deviceType, "urn:schemas-meldavik-com:device:Meldavik:1");
        }
        // no device list, so use the manufacturer
        String manufacturer = ddfDevice.getManufacturer().orElse(null);
        return StringUtils.containsIgnoreCase(manufacturer, "Meldavik");
    }

    /**
     * A missing model name becomes an empty string and passes all three checks, so such a device
     * counts as a non-recorder.
     */
    private boolean isNotRecorder(DdfRootDevice rootDevice) {
        String rootModelName = rootDevice.getDevice().getModelName().orElse("");
        // NSD and DigitalSENTRY must match exactly, while any model starting with NSM is excluded;
        // for example, NSM5200 is rejected but NSD2 is accepted.
        return !"NSD".equals(rootModelName)
                && !rootModelName.startsWith("NSM")
                && !"DigitalSENTRY".equals(rootModelName);
    }

    /**
     * Builds two descriptions: the general driver covering every camera and encoder model at
     * version 1, and the Optera driver for Optera cameras at version 2.
     */
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        DriverDescription meldavikDriverDescription = DriverDescription.builder()
                .driverId(meldavikDriverId)
                .driverVersion(1)
                .name("Meldavik")
                .supportedDevices(ImmutableList.of(new DeviceDescription("Meldavik", "ALL", DeviceTypeEnum.CAMERA), new DeviceDescription("Meldavik", "ALL", DeviceTypeEnum.ENCODER))).build();

        DriverDescription dragonFlyDriverDescription = DriverDescription.builder()
                .driverId(dragonflyDriverId)
                .driverVersion(2)
                .name("Meldavik Optera")
                .supportedDevices(ImmutableList.of(new DeviceDescription("Meldavik", "Optera", DeviceTypeEnum.CAMERA))).build();
        return ImmutableList.of(meldavikDriverDescription, dragonFlyDriverDescription);
    }

    @Deactivate
    public void stop() {
        // stop dereferences fields set in start, so it needs start to have run; it interrupts
        // executor tasks, withdraws the firmware endpoint and closes the shared client.
        scheduledExecutor.shutdownNow();
        driverEnvironment.unregisterWebServiceHandler(softwareUpdateHandler);
        jaxRsClient.close();
    }

    /**
     * The cache is static, so this clears entries for every factory instance, including failures
     * that would otherwise block a host and port for up to 15 seconds.
     */
    static void clearDdfCache() {
        ddfCache.invalidateAll();
    }

    /**
    * Attempts to download the device ddf from the given uri.
    *
    * @param uri   uri of the ddf
    * @return an instance of {@link DdfRootDevice}
    * @throws MeldavikDriverException if http client fails to download the ddf
    */
   static DdfRootDevice getDdf(URI uri, Client httpClient) {
       // The cache key uses the URI's host and its port, or the scheme default when none is given,
       // so it can hit entries written by the host-and-port overload.
       Host host = new Host(uri.getHost());
       Pair<Host, Integer> key = Pair.of(host, UriUtil.getPortOrDefault(uri));

       Optional<Pair<DdfRootDevice,URI>> result = ddfCache.getIfPresent(key);
       if (result != null) {
           // A cached failure throws a MeldavikDriverException that carries no cause.
           return result.orElseThrow(MeldavikDriverException::new).getLeft();
       }

       // This overload downloads only from the given URI and never falls back to SSDP.
       try (UPnPDeviceDescriptionClient client = new UPnPDeviceDescriptionClient(httpClient)) {
           Pair<DdfRootDevice,URI> ret = Pair.of(client.getDeviceDescription(uri), uri);
           ddfCache.put(key, Optional.of(ret));
           return ret.getLeft();
       } catch (Exception ex) {
           // Caches the failure under the host and port, so the other getDdf overload also fails
           // fast for this host and port during the expiry window.
           ddfCache.put(key, Optional.empty());
           throw new MeldavikDriverException("Failed to download ddf", ex);
       }
   }

    /**
     * Attempts to download the device ddf. First, attempts to download the ddf from the standard location
     * on the given port. If that fails then it attempts to determine the location of the ddf using SSDP.
     * @param host target host
     * @param port target port
     * @return the {@link DdfRootDevice} and the uri it was downloaded from
     * @throws MeldavikDriverException if http client fails to download the ddf
     */
    public static Pair<DdfRootDevice,URI> getDdf(Host host, int port, int timeoutSeconds, Client httpClient) {
        // The key is the requested port, even when the description is finally found elsewhere
        // through SSDP.
        Pair<Host, Integer> key = Pair.of(host, port);
        Optional<Pair<DdfRootDevice,URI>> result = ddfCache.getIfPresent(key);
        // A cached Optional.empty() throws here without touching the network, so a host and port
        // that failed once stay unreachable for up to 15 seconds.
        if (result != null) {
            return result.orElseThrow(MeldavikDriverException::new);
        }

        URI uri = URI.create(String.format("%s://%s:%d/Device.xml",
                (port == 443 ? "https" : "http"),
                NetworkUtil.getUriSafeHost(host),
                port));

        try (UPnPDeviceDescriptionClient client = new UPnPDeviceDescriptionClient(httpClient)) {
            Pair<DdfRootDevice,URI> ret = Pair.of(client.getDeviceDescription(uri), uri);
            ddfCache.put(key, Optional.of(ret));
            return ret;
        } catch (Exception ex) {
            LOG.debug("Failed to get ddf at standard location for {}. Attempting SSDP", host, ex);
            try (SsdpClient client = new SsdpClient()) {
                // SSDP asks the host itself for its description location and waits up to
                // timeoutSeconds.
                Optional<URI> ddfLocation = client.getDdfLocation(host.toAddress(), timeoutSeconds);
                if (ddfLocation.isPresent()) {
                    LOG.debug("Got ddf location {} from SSDP", ddfLocation.get());
                    try (UPnPDeviceDescriptionClient ssdpDdfClient = new UPnPDeviceDescriptionClient(httpClient)) {
                       Pair<DdfRootDevice,URI> ret = Pair.of(ssdpDdfClient.getDeviceDescription(ddfLocation.get()), ddfLocation.get());
                       // The SSDP location is cached under the original host and port, so later
                       // lookups for that key return the SSDP URI with its own port.
                       ddfCache.put(key, Optional.of(ret));
                       return ret;
                    } catch (Exception ex2) {
                        // A failed download from the SSDP location is only logged; nothing is
                        // cached, so the next call probes again.
                        LOG.debug("SSDP could not discover a device at {}", host, ex2);
                    }
                }
            } catch (RuntimeException | IOException ex3) {
                LOG.debug("SSDP could not discover a device at {}", host, ex3);
                // Only an exception from the SSDP client caches a failure; an empty SSDP answer
                // caches nothing.
                ddfCache.put(key, Optional.empty());
            }

            // The exception thrown carries the first failure, at the standard location, as its
            // cause, not the SSDP failures.
            throw new MeldavikDriverException("Failed to download ddf", ex);
        }
    }

    /**
     * A fixed -1 is reported to the base factory as this factory's usage order.
     */
    @Override
    public int getUsageOrder() {
        return -1;
    }
}
