package com.meldavik.camera.onvif.soap;

import com.meldavik.camera.driver.api.Credentials;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.StringUtils;
import org.onvif.ver10.device.wsdl.DeviceServiceCapabilities;
import org.onvif.ver10.device.wsdl.GetCapabilities;
import org.onvif.ver10.device.wsdl.GetCapabilitiesResponse;
import org.onvif.ver10.device.wsdl.GetServices;
import org.onvif.ver10.device.wsdl.GetServicesResponse;
import org.onvif.ver10.device.wsdl.Service;
import org.onvif.ver10.media.wsdl.Capabilities;
import org.onvif.ver10.schema.CapabilitiesExtension;
import org.onvif.ver10.schema.CapabilityCategory;
import org.onvif.ver10.schema.EventCapabilities;
import org.onvif.ver10.schema.MediaCapabilities;
import org.onvif.ver20.media.wsdl.Capabilities2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class OnvifCapabilities {
    protected static final String DEVICE_NS = "http://www.onvif.org/ver10/device/wsdl";
    protected static final String DEVICEIO_NS = "http://www.onvif.org/ver10/deviceIO/wsdl";

    protected static final String MEDIA1_NS = "http://www.onvif.org/ver10/media/wsdl";
    protected static final String MEDIA2_NS = "http://www.onvif.org/ver20/media/wsdl";

    protected static final String REPLAY_NS = "http://www.onvif.org/ver10/replay/wsdl";
    protected static final String SEARCH_NS = "http://www.onvif.org/ver10/search/wsdl";


    protected static final String PTZ_NS = "http://www.onvif.org/ver20/ptz/wsdl";
    protected static final String EVENTS_NS = "http://www.onvif.org/ver10/events/wsdl";


    protected static final String IMAGING_NS = "http://www.onvif.org/ver20/imaging/wsdl";
    protected static final String ANALYTICS_NS = "http://www.onvif.org/ver20/analytics/wsdl";

    private static final Logger LOG = LoggerFactory.getLogger(OnvifCapabilities.class);

    /**
     * Used to decode capabilities
     */
    private static JAXBContext jaxbContext;

    /**
     * Keyed by service namespace, values are the URI string for each service associated with the namespace
     */
    private Map<String, String> nsMap = new HashMap<>();
    /**
     * Keyed by service XADDR (from nsMap), contains an OnvifService
     */
    private Map<String, OnvifService> xaddrMap = new HashMap<>();

    private final Client jaxRsClient;
    private final String hostName;
    private final Optional<Credentials> credentials;
    private final AtomicInteger deviceTimeOffsetSeconds;
    private final AtomicBoolean useWsAuthentication;

    private boolean supportsRtpMulticast = false;

    private boolean supportsPullPointSubscription = false;

    private boolean supportsBaseSubscription = false;

    private boolean supportsSnapshotUri = true;

    private boolean createProfiles = true;

    private Boolean supportsFirmwareUpdate = null;

    private Boolean supportsBackup = null;
    private boolean isSSL = false;

    static {
        try {
            jaxbContext = JAXBContext.newInstance(Capabilities.class, Capabilities2.class,
                    org.onvif.ver10.recording.wsdl.Capabilities.class,
                    org.onvif.ver10.replay.wsdl.Capabilities.class,
                    org.onvif.ver10.search.wsdl.Capabilities.class,
                    org.onvif.ver20.imaging.wsdl.Capabilities.class,
                    org.onvif.ver10.events.wsdl.Capabilities.class,
                    org.onvif.ver20.ptz.wsdl.Capabilities.class,
                    DeviceServiceCapabilities.class);
        } catch (Exception ex) {
            LOG.error("Failed to init jaxb context", ex);
        }
    }

    public OnvifCapabilities(OnvifService deviceService) {

        // The scheme is read before the requireNonNull on the next statement, so a null
        // deviceService fails here with a plain NullPointerException. Any scheme containing
        // "https" switches every later XAddr lookup to HTTPS.
        if(deviceService.getServiceEndpoint().getScheme().contains("https")) {
            isSSL=true;
        }

        // The device service is seeded under its own endpoint string so getService(DEVICE_NS) can
        // issue GetServices and GetCapabilities before any other service is known.
        nsMap.put(DEVICE_NS, Objects.requireNonNull(deviceService).getServiceEndpoint().toString());
        // Registering the caller's instance means the device service is reused instead of being
        // rebuilt by getServiceFromXaddr.
        xaddrMap.put(nsMap.get(DEVICE_NS), deviceService);

        jaxRsClient = deviceService.getJaxRsClient();
        hostName = deviceService.getServiceEndpoint().getHost();
        credentials = deviceService.getCredentials();
        deviceTimeOffsetSeconds = deviceService.getDeviceTimeOffset();
        useWsAuthentication = deviceService.getWsAuthenticationEnabled();

        // Prefer to use GetServices if supported; issue GetCapabilities fallback
        if (!initializeViaGetServices()) {
            // Runs only when GetServices threw, returned null or returned an empty list; a partial
            // GetServices answer never falls back.
            initializeViaGetCapabilities();
        }

        // Cleanup nsMap of any entries with empty values
        nsMap.entrySet().removeIf(e -> StringUtils.isBlank(e.getValue()));

        // Prevent use of OnvifCapabilities without Media1 / Media2 supported
        if (!nsMap.containsKey(MEDIA1_NS) && !nsMap.containsKey(MEDIA2_NS)) {
            LOG.debug("No Media1 or Media2 XAddr; clearing OnvifCapabilities");
            // Clearing removes the device entry as well, so getDeviceService returns null
            // afterwards; xaddrMap still holds the device service.
            nsMap.clear();
            // Firmware, backup, snapshot and profile flags are left as they were; only the
            // multicast and eventing flags are reset.
            supportsRtpMulticast = false;
            supportsPullPointSubscription = false;
            supportsBaseSubscription = false;
            return;
        }

        // Ensure that Recording is not enabled if one or more service is missing
        if ((nsMap.containsKey(REPLAY_NS) || nsMap.containsKey(SEARCH_NS))
                && (!nsMap.containsKey(REPLAY_NS) || !nsMap.containsKey(SEARCH_NS))) {
            LOG.debug("Missing one or more recording services; disabling recording");
            nsMap.remove(REPLAY_NS);
            nsMap.remove(SEARCH_NS);
        }
    }

    /**
     * Issues GetServices to auto-detect supported services
     *
     * @return True if successful, false if not
     */
    private boolean initializeViaGetServices() {
        final GetServices request = new GetServices();
        // Without IncludeCapability the device returns no capability payloads, and the Media2 and
        // Events branches would never add their namespaces.
        request.setIncludeCapability(true);

        GetServicesResponse response = null;
        try {
            // getService(DEVICE_NS) relies on the constructor having seeded nsMap; any exception
            // here, including a SOAP fault, selects the GetCapabilities path.
            response = getService(DEVICE_NS).execute(request, GetServicesResponse.class);
        } catch (Exception ex) {
            LOG.debug("GetServices failed", ex);
            return false;
        }

        Optional<List<Service>> services = Optional.ofNullable(response).map(r -> r.getService());
        if (!services.isPresent() || services.get().isEmpty()) {
            return false;
        }

        // Use a single Unmarshaller for processing all services
        final Unmarshaller unmarshaller = createUnmarshaller();

        // Validate that a XAddrs has been returned before adding to the nsMap
        services.get()
                .forEach(s -> processService(s, unmarshaller));

        return true;
    }

    private void processService(Service service, Unmarshaller unmarshaller) {
        // Services without an XAddr are skipped entirely, so their namespace is never registered.
        Optional.ofNullable(service.getXAddr()).ifPresent(xaddr -> processService(service, xaddr, unmarshaller));
    }


    private void processService(Service service, String xaddr, Unmarshaller unmarshaller) {
        // A null namespace makes the switch throw a NullPointerException, which escapes out of the
        // constructor.
        final String namespace = service.getNamespace();

        // Expect service capabilities to be Node type when unmarshalling
        final Node anyObj = Optional.ofNullable(service.getCapabilities())
                .map(caps -> caps.getAny())
                .filter(obj -> obj instanceof Node)
                .map(obj -> (Node) obj)
                .orElse(null);

        // Media1 capabilities are only read when Media2 has not been registered
        switch (namespace) {
            case MEDIA1_NS:
                // When Media1 is listed first, its multicast and snapshot values are later
                // overwritten if Media2 unmarshals successfully.
                if (!supportsMedia2()) {
                    try {
                        Optional.ofNullable(unmarshaller.unmarshal(anyObj))
                                .filter(obj -> obj instanceof JAXBElement)
                                .map(obj -> (JAXBElement<?>) obj).map(obj -> obj.getValue())
                                .filter(obj -> obj instanceof Capabilities)
                                .map(obj -> (Capabilities) obj)
                                .ifPresent(caps -> {
                                    // Determine multicast / snapshot support
                                    supportsRtpMulticast = Optional.ofNullable(caps.getStreamingCapabilities())
                                            .map(s -> s.isRTPMulticast())
                                            .orElse(false);
                                    supportsSnapshotUri = Optional.ofNullable(caps.isSnapshotUri()).orElse(true);
                                });
                    } catch (Exception ex) {
                        LOG.debug("Unmarshalling of media capabilities failed", ex);
                        // The removal has little effect because the put below still registers
                        // Media1. Unlike Media2, Media1 is registered whether or not unmarshalling
                        // succeeds.
                        nsMap.remove(namespace);
                    }
                }

                nsMap.put(namespace, xaddr);
                break;

            case MEDIA2_NS:
                try {
                    Optional.ofNullable(unmarshaller.unmarshal(anyObj))
                            .filter(obj -> obj instanceof JAXBElement)
                            .map(obj -> (JAXBElement<?>) obj).map(obj -> obj.getValue())
                            .filter(obj -> obj instanceof Capabilities2)
                            .map(obj -> (Capabilities2) obj)
                            .ifPresent(caps -> {
                                // Media2 support is determined by successful xaddr
                                nsMap.put(namespace, xaddr);

                                // Determine multicast / snapshot support
                                supportsRtpMulticast = Optional.ofNullable(caps.getStreamingCapabilities())
                                        .map(s -> s.isRTPMulticast())
                                        .orElse(false);
                                supportsSnapshotUri = Optional.ofNullable(caps.isSnapshotUri()).orElse(true);
                            });
                } catch (Exception ex) {
                    LOG.debug("Unmarshalling of media2 capabilities failed", ex);
                    nsMap.remove(namespace);
                }

                break;

            case EVENTS_NS:
                try {
                    Optional.ofNullable(unmarshaller.unmarshal(anyObj))
                            .filter(obj -> obj instanceof JAXBElement)
                            .map(obj -> (JAXBElement<?>) obj).map(obj -> obj.getValue())
                            .filter(obj -> obj instanceof org.onvif.ver10.events.wsdl.Capabilities)
                            .map(obj -> (org.onvif.ver10.events.wsdl.Capabilities) obj)
                            .ifPresent(caps -> {
                                // supportsEventing depends on this put, while the two subscription
                                // flags come from the same decoded payload. A null attribute
                                // counts as false.
                                nsMap.put(namespace, xaddr);

                                // Determine event subscription support
                                supportsPullPointSubscription = Optional.ofNullable(caps.isWSPullPointSupport())
                                        .orElse(false);
                                supportsBaseSubscription = Optional.ofNullable(caps.isWSSubscriptionPolicySupport())
                                        .orElse(false);
                            });
                } catch (Exception ex) {
                    LOG.debug("Unmarshalling of events capabilities failed", ex);

                    // Remove support
                    nsMap.remove(namespace);
                    // Also clears flags that an earlier duplicate Events entry may have set.
                    supportsPullPointSubscription = false;
                    supportsBaseSubscription = false;
                }

                break;

            case DEVICE_NS:
                // Determine firmware / backup support
                Optional.ofNullable(service.getCapabilities())
                        .map(c -> c.getAny()).filter(obj -> obj instanceof JAXBElement)
                        .map(obj -> (JAXBElement<?>) obj).map(obj -> obj.getValue())
                        .filter(obj -> obj instanceof DeviceServiceCapabilities)
                        .map(obj -> (DeviceServiceCapabilities) obj)
                        .map(caps -> caps.getSystem())
                        .ifPresent(caps -> {
                            // Either value can be null, and supportsFirmwareUpdate and
                            // supportsBackup then report empty.
                            supportsFirmwareUpdate = caps.isHttpFirmwareUpgrade();
                            supportsBackup = caps.isHttpSystemBackup();
                        });

                // Overwrites the seeded device endpoint with the XAddr the device reports. That
                // address resolves to a new OnvifService unless it matches the original string.
                nsMap.put(namespace, xaddr);
                break;

            default:
                nsMap.put(namespace, xaddr);
                // Namespaces that are not listed as constants are still stored, but no getter
                // reads them.
                break;
        }
    }

    private Unmarshaller createUnmarshaller() {
        try {
            return jaxbContext.createUnmarshaller();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * Performs a GetCapabilities on the device service to determine all available
     * capabilities.
     */
    private void initializeViaGetCapabilities() {
        final GetCapabilities request = new GetCapabilities();
        // Requests the ALL category so that media, extension, PTZ, events, imaging and device
        // sections come back in a single call.
        request.getCategory().add(CapabilityCategory.ALL);

        GetCapabilitiesResponse response = null;
        try {
            response = getService(DEVICE_NS).execute(request, GetCapabilitiesResponse.class);
        } catch (Exception ex) {
            LOG.debug("GetCapabilities failed", ex);
            // On failure nsMap keeps only the device entry, so the constructor's Media check
            // clears everything.
            return;
        }

        final Optional<org.onvif.ver10.schema.Capabilities> caps = Optional.ofNullable(response)
                .map(r -> r.getCapabilities());

        final Optional<MediaCapabilities> mediaCaps = caps.map(c -> c.getMedia());
        mediaCaps.map(m -> m.getXAddr()).ifPresent(x -> {
            final String s = nsMap.put(MEDIA1_NS, x);
        });

        // Determine multicast support (Media1 only)
        supportsRtpMulticast = mediaCaps.map(m -> m.getStreamingCapabilities())
                .map(s -> s.isRTPMulticast())
                .orElse(false);

        final Optional<CapabilitiesExtension> extCaps = caps.map(c -> c.getExtension());
        extCaps.map(e -> e.getSearch()).map(s -> s.getXAddr()).ifPresent(x -> {
            final String s = nsMap.put(SEARCH_NS, x);
        });

        extCaps.map(e -> e.getReplay()).map(r -> r.getXAddr()).ifPresent(x -> {
            final String s = nsMap.put(REPLAY_NS, x);
        });

        extCaps.map(e -> e.getDeviceIO()).map(d -> d.getXAddr()).ifPresent(x -> {
            final String s = nsMap.put(DEVICEIO_NS, x);
        });


        caps.map(c -> c.getPTZ()).map(p -> p.getXAddr()).ifPresent(x -> {
            final String s = nsMap.put(PTZ_NS, x);
        });

        caps.map(c -> c.getAnalytics()).map(p -> p.getXAddr()).ifPresent(x -> {
            final String s = nsMap.put(ANALYTICS_NS, x);
        });

        final Optional<EventCapabilities> eventCaps = caps.map(c -> c.getEvents());
        eventCaps.map(e -> e.getXAddr()).ifPresent(x -> {
            final String s = nsMap.put(EVENTS_NS, x);
        });

        // Determine event subscription support
        if (nsMap.containsKey(EVENTS_NS)) {
            supportsPullPointSubscription = eventCaps.map(e -> e.isWSPullPointSupport()).orElse(false);
            supportsBaseSubscription = eventCaps.map(e -> e.isWSSubscriptionPolicySupport()).orElse(false);
        }

        caps.map(c -> c.getImaging()).map(i -> i.getXAddr()).ifPresent(x -> {
            final String s = nsMap.put(IMAGING_NS, x);
        });

        // Note that in GetCapabilities, backup is read before firmware and the attribute names
        // differ from the GetServices path.
        caps.map(c -> c.getDevice()).map(d -> d.getSystem()).ifPresent(sys -> {
            supportsBackup = sys.isSystemBackup();
            supportsFirmwareUpdate = sys.isFirmwareUpgrade();
        });

        // GetCapabilities does not provide a Media2 XAddr
    }

    /**
     * Get host of the device
     *
     * @return the host name or IP Address as String
     */
    public String getHost() {
        return this.hostName;
    }

    /**
     * Indicates whether this device supports recording
     *
     * @return True if recording is supported; false if not
     */
    public boolean supportsRecording() {
        return nsMap.containsKey(REPLAY_NS);
    }

    /**
     * Indicates whether this device supports PTZ
     *
     * @return True if PTZ is supported; false if not
     */
    public boolean supportsPTZ() {
        return nsMap.containsKey(PTZ_NS);
    }

    public void disablePTZ() {
        this.nsMap.remove(PTZ_NS);
    }

    public boolean supportsAnalytics() {
        return nsMap.containsKey(ANALYTICS_NS);
    }

    /**
     * Indicates whether this device supports imaging
     *
     * @return True if imaging is supported; false if not
     */
    public boolean supportsImaging() {
        return nsMap.containsKey(IMAGING_NS);
    }

    public void disableImaging() {
        this.nsMap.remove(IMAGING_NS);
    }

    /**
     * Indicates whether this device supports event subscriptions
     *
     * @return True if eventing is supported; false if not
     */
    public boolean supportsEventing() {
        return nsMap.containsKey(EVENTS_NS);
    }

    /**
     * Indicates whether this device supports device IO
     *
     * @return True if device IO is supported; false if not
     */
    public boolean supportsDeviceIO() {
        return nsMap.containsKey(DEVICEIO_NS);
    }

    /**
     * Indicates whether this device supports RTP multicast
     *
     * @return True if RTP multicast is supported; false if not supported or
     * indeterminate via initialization
     */
    public boolean supportsRTPMulticast() {
        return supportsRtpMulticast;
    }

    /**
     * Indicates whether this device supports pull point event subscriptions
     *
     * @return True if supported; false if not
     */
    public boolean supportsPullPointSubscription() {
        return supportsPullPointSubscription;
    }

    /**
     * Indicates whether this device supports base event subscriptions
     *
     * @return True if supported the base event service; false if not
     */
    public boolean supportsBaseSubscription() {
        return supportsBaseSubscription;
    }

    /**
     * Indicates whether this device supports Media1
     *
     * @return True if supported; false if not
     */
    public boolean supportsMedia1() {
        return nsMap.containsKey(MEDIA1_NS);
    }

    /**
     * Indicates whether this device supports Media2
     *
     * @return True if supported; false if not
     */
    public boolean supportsMedia2() {
        return nsMap.containsKey(MEDIA2_NS);
    }

    /**
     * Indicates whether this device supports profile creation through the ONVIF Media service
     *
     * @return True if supported; false if not
     */
    public boolean supportsProfileCreation() {
        return this.createProfiles;
    }

    public void disableCreateProfiles() {
        this.createProfiles = false;
    }

    /**
     * Indicates whether this device supports snapshot URI.
     *
     * @return True if supported; false if not
     */
    public boolean supportsSnapshotUri() {
        return supportsSnapshotUri;
    }

    /**
     * Get Device capabilities service
     *
     * @return the Device service
     */
    public OnvifService getDeviceService() {
        return getService(DEVICE_NS);
    }

    /**
     * Get Media (Media1) capabilities service
     *
     * @return the media service, or null if Media1 not supported
     */
    public OnvifService getMedia1Service() {
        return getService(MEDIA1_NS);
    }

    /**
     * Get Media2 capabilities service
     *
     * @return the media service, or null if Media2 not supported
     */
    public OnvifService getMedia2Service() {
        return getService(MEDIA2_NS);
    }

    /**
     * Get PTZ capabilities service
     *
     * @return the PTZ service
     */
    public OnvifService getPTZService() {
        return getService(PTZ_NS);
    }

    /**
     * Get Imaging capabilities service
     *
     * @return the imaging service
     */
    public OnvifService getImagingService() {
        return getService(IMAGING_NS);
    }

    /**
     * Get Events capabilities service
     *
     * @return the events service
     */
    public OnvifService getEventingService() {
        return getService(EVENTS_NS);
    }

    /**
     * Get Recording Replay capabilities service
     *
     * @return the replay service
     */
    public OnvifService getReplayService() {
        return getService(REPLAY_NS);
    }

    /**
     * Get Recording Search capabilities service
     *
     * @return the search service
     */
    public OnvifService getSearchService() {
        return getService(SEARCH_NS);
    }

    /**
     * Get Device IO capabilities service
     *
     * @return the device IO service
     */
    public OnvifService getDeviceIOService() {
        return getService(DEVICEIO_NS);
    }

    public OnvifService getAnalyticsService() {
        return getService(ANALYTICS_NS);
    }

    private OnvifService getService(String namespace) {
        // Returns null for an unregistered namespace and also when the XAddr cannot be turned into
        // an OnvifService.
        return Optional.ofNullable(nsMap.get(namespace))
                .map(xaddr -> getServiceFromXaddr(xaddr))
                .orElse(null);
    }

    private OnvifService getServiceFromXaddr(String xaddr) {
        // Use the HTTPS scheme when the device service is reached over HTTPS
        if(isSSL && !xaddr.contains("https")) {
            xaddr = xaddr.replace("http","https");
        }
        // The cache key is the rewritten XAddr, so services that share an address also share one
        // OnvifService instance.
        OnvifService service = xaddrMap.get(xaddr);
        if (service == null) {
            try {
                service = new OnvifService(jaxRsClient, URI.create(xaddr),
                        credentials,
                        deviceTimeOffsetSeconds,
                        useWsAuthentication);
                xaddrMap.put(xaddr, service);
            } catch (Exception ex) {
                // A failed creation is not cached, so each later call retries the URI parse and
                // logs this warning again.
                LOG.warn("Can't parse XAddr '{}' to URI", xaddr);
            }
        }
        return service;
    }

    /**
     * @return empty if no firmware capabilities are discoverable; otherwise whether
     * firmware update is supported
     */
    public Optional<Boolean> supportsFirmwareUpdate() {
        return Optional.ofNullable(supportsFirmwareUpdate);
    }

    public Optional<Boolean> supportsBackup() {
        return Optional.ofNullable(supportsBackup);
    }
}
