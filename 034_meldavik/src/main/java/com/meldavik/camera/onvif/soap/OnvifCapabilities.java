/*
 * Discovers which ONVIF services a device offers and keeps a map from each service namespace to
 * its XAddr, from which endpoint objects are built on demand. The constructor asks the device
 * service for GetServices and falls back to GetCapabilities when that call throws or returns no
 * services. It then drops blank XAddrs, empties the map when neither media namespace is present,
 * and keeps replay and search only as a pair. Capability flags and the device's auxiliary commands
 * are collected while the responses are parsed. The getters all resolve through getService, which
 * adjusts the scheme for https devices and caches one OnvifService per XAddr.
 */
package com.meldavik.camera.onvif.soap;

import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.AuxiliaryCommand;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.exception.DriverException;

import java.net.URI;
import java.util.Collections;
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
import org.onvif.ver10.device.wsdl.SendAuxiliaryCommand;
import org.onvif.ver10.device.wsdl.Service;
import org.onvif.ver10.media.wsdl.Capabilities;
import org.onvif.ver10.schema.CapabilitiesExtension;
import org.onvif.ver10.schema.CapabilityCategory;
import org.onvif.ver10.schema.EventCapabilities;
import org.onvif.ver10.schema.MediaCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Examines and wraps the capabilities of an ONVIF device, mapping each
 * supported service namespace to its XAddr.
 */
public class OnvifCapabilities {

    /**
     * Namespace constants are the keys of nsMap; GetServices entries are matched against them by
     * exact string equality in the switch of processService.
     */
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

    /**
     * Vendor namespaces have no case of their own, so they are registered only through the default
     * branch of processService; the GetCapabilities fallback never adds them.
     */
    protected static final String MELDAVIK_TRACKING_NS = "urn:schemas-meldavik-com:onvif:analytictracking:1";
    protected static final String MELDAVIK_PTZ_NS = "urn:schemas-meldavik-com:onvif:ptz:1";
    protected static final String MELDAVIK_SMART_COMPRESSION1_NS = "urn:schemas-meldavik-com:onvif:smartcompression:1";
    protected static final String MELDAVIK_SMART_COMPRESSION2_NS = "urn:schemas-meldavik-com:onvif:smartcompression:2";
    protected static final String MELDAVIK_MEDIA_NS = "urn:schemas-meldavik-com:onvif:media:1";
    protected static final String MELDAVIK_DEVICEIO_NS = "urn:schemas-meldavik-com:onvif:deviceIO:1";
    protected static final String MELDAVIK_LICENSING_NS = "urn:schemas-meldavik-com:onvif:licensing:1";

    private static final Logger LOG = LoggerFactory.getLogger(OnvifCapabilities.class);
    /**
     * Shared by all instances; if building it fails, the error is only logged and the field stays
     * null.
     */
    private static JAXBContext jaxbContext;

    static {
        try {
            // Lists the typed capability classes so that the untyped capability element of each
            // GetServices entry can be unmarshalled into one of them.
            jaxbContext = JAXBContext.newInstance(
                Capabilities.class,
                org.onvif.ver20.media.wsdl.Capabilities2.class,
                org.onvif.ver10.recording.wsdl.Capabilities.class,
                org.onvif.ver10.replay.wsdl.Capabilities.class,
                org.onvif.ver10.search.wsdl.Capabilities.class,
                org.onvif.ver20.imaging.wsdl.Capabilities.class,
                org.onvif.ver10.events.wsdl.Capabilities.class,
                org.onvif.ver20.ptz.wsdl.Capabilities.class,
                org.onvif.ver10.device.wsdl.DeviceServiceCapabilities.class
            );
        } catch (Exception ex) {
            LOG.error("Failed to init jaxb context", ex);
        }
    }

    /**
     * Namespace to XAddr string; a key being present is what every namespace-based supports method
     * tests, so removing a key disables that service.
     */
    private Map<String, String> nsMap = new HashMap<>();
    /**
     * XAddr string to endpoint cache, seeded with the device service so that lookups of its own
     * XAddr return the instance passed in.
     */
    private Map<String, OnvifService> xaddrMap = new HashMap<>();
    private final Client jaxRsClient;
    private final String hostName;
    private final Optional<Credentials> credentials;
    /**
     * These same instances are handed to every OnvifService built in getServiceFromXaddr, so each
     * derived endpoint receives the device's time offset and WS-authentication holders.
     */
    private final AtomicInteger deviceTimeOffsetSeconds;
    private final AtomicBoolean useWsAuthentication;
    /**
     * Caller-supplied mapping from command to device string; supportedAuxCommands holds only those
     * entries whose string the device actually reported.
     */
    private final Map<AuxiliaryCommand, String> auxCommandToCommandString;
    private final Map<AuxiliaryCommand, String> supportedAuxCommands = new HashMap<>();

    private boolean supportsRtpMulticast = false;
    private boolean supportsPullPointSubscription = false;
    private boolean supportsBaseSubscription = false;
    /**
     * Starts true and becomes false only when parsed media capabilities say so; createProfiles
     * changes only through disableCreateProfiles.
     */
    private boolean supportsSnapshotUri = true;
    private boolean createProfiles = true;

    /**
     * Null means the device gave no answer, which supportsFirmwareUpdate and supportsBackup expose
     * as an empty Optional.
     */
    private Boolean supportsFirmwareUpdate = null;
    private Boolean supportsBackup = null;

    /**
     * Set when the device endpoint scheme contains "https"; it triggers the scheme rewrite in
     * getServiceFromXaddr.
     */
    private boolean isSSL = false;

    public OnvifCapabilities(OnvifService deviceService) {
        this(deviceService, Collections.emptyMap());
    }

    public OnvifCapabilities(OnvifService deviceService, Map<AuxiliaryCommand, String> auxCommandToCommandString) {
        if (deviceService.getServiceEndpoint().getScheme().contains("https")) {
            isSSL = true;
        }

        this.auxCommandToCommandString = auxCommandToCommandString;
        // Seeding the device XAddr before any query is required, because both initializers reach
        // the device through getService(DEVICE_NS).
        nsMap.put(DEVICE_NS, Objects.requireNonNull(deviceService).getServiceEndpoint().toString());
        xaddrMap.put(nsMap.get(DEVICE_NS), deviceService);
        jaxRsClient = deviceService.getJaxRsClient();
        hostName = deviceService.getServiceEndpoint().getHost();
        credentials = deviceService.getCredentials();
        deviceTimeOffsetSeconds = deviceService.getDeviceTimeOffset();
        useWsAuthentication = deviceService.getWsAuthenticationEnabled();

        // The client, credentials, time offset and auth fields are assigned first because the
        // initializers may build new OnvifService objects from them.
        if (!initializeViaGetServices()) {
            // Fall back to GetCapabilities when GetServices fails or returns no services.
            initializeViaGetCapabilities();
        }
        // Remove any services whose XAddr is blank.
        nsMap.entrySet().removeIf(e -> StringUtils.isBlank(e.getValue()));

        // Example: a device reporting only device and PTZ services ends with an empty nsMap, so
        // every namespace check is false and getDeviceService returns null; the snapshot,
        // firmware, backup and auxiliary-command results are not reset here.
        if (!nsMap.containsKey(MEDIA1_NS) && !nsMap.containsKey(MEDIA2_NS)) {
            LOG.debug("No Media1 or Media2 XAddr; clearing OnvifCapabilities");
            // Without a Media1 or Media2 XAddr, no service is reported as supported.
            nsMap.clear();

            // Reset flags that GetCapabilities may have set.
            supportsRtpMulticast = false;
            supportsPullPointSubscription = false;
            supportsBaseSubscription = false;
        } else if ((nsMap.containsKey(REPLAY_NS) || nsMap.containsKey(SEARCH_NS))
                && (!nsMap.containsKey(REPLAY_NS) || !nsMap.containsKey(SEARCH_NS))) {
            // Remove recording service if one of the subservices is missing.
            LOG.debug("Missing one or more recording services; disabling recording");
            nsMap.remove(REPLAY_NS);
            nsMap.remove(SEARCH_NS);
        }
    }

    /**
     * Returns true only when the call succeeds with a non-empty service list; entries skipped for
     * a null XAddr still count, so the fallback is not taken for them.
     */
    private boolean initializeViaGetServices() {
        GetServices request = new GetServices();
        // Asking for capabilities makes each Service carry the element that processService
        // unmarshals.
        request.setIncludeCapability(true);

        GetServicesResponse response = null;
        try {
            response = getService(DEVICE_NS).invoker(request, GetServicesResponse.class).invoke();
        } catch (Exception ex) {
            LOG.debug("GetServices failed", ex);
            return false;
        }

        Optional<List<Service>> services = Optional.ofNullable(response).map(r -> r.getService());

        if (services.isPresent() && !services.get().isEmpty()) {
            // One unmarshaller is reused for every service; a JAXBException here surfaces as a
            // RuntimeException out of the constructor.
            Unmarshaller unmarshaller = createUnmarshaller();
            services.get().forEach(s -> processService(s, unmarshaller));
            return true;
        }

        return false;
    }

    /**
     * Services without an XAddr are ignored entirely, including their capabilities and auxiliary
     * commands.
     */
    private void processService(Service service, Unmarshaller unmarshaller) {
        Optional.ofNullable(service.getXAddr())
            .ifPresent(xaddr -> processService(service, xaddr, unmarshaller));
    }

    private void processService(Service service, String xaddr, Unmarshaller unmarshaller) {
        String namespace = service.getNamespace();
        // The capability element as a DOM node, or null when the service has no capabilities or
        // the element is not a node.
        Node anyObj = Optional.ofNullable(service.getCapabilities())
            .map(caps -> caps.getAny())
            .filter(obj -> obj instanceof Node)
            .map(obj -> (Node) obj)
            .orElse(null);

        // capability elements are unmarshalled into instances of JAXBElement
        // we must extract the underlying value and test for instanceOf
        switch (namespace) {
            // Media1 capabilities are parsed only if Media2 has not been registered earlier in the
            // same list, so when Media2 comes first its multicast and snapshot flags are the ones
            // kept.
            case MEDIA1_NS:
                if (!supportsMedia2()) {
                    try {
                        Optional.ofNullable(unmarshaller.unmarshal(anyObj))
                            .filter(obj -> obj instanceof JAXBElement)
                            .map(obj -> ((JAXBElement) obj).getValue())
                            .filter(obj -> obj instanceof Capabilities)
                            .map(obj -> (Capabilities) obj)
                            .ifPresent(caps -> {
                                supportsRtpMulticast = Optional
                                    .ofNullable(caps.getStreamingCapabilities())
                                    .map(s -> s.isRTPMulticast())
                                    .orElse(false);
                                supportsSnapshotUri = Optional
                                    .ofNullable(caps.isSnapshotUri())
                                    .orElse(true);
                            });
                    } catch (Exception ex) {
                        LOG.debug("Unmarshalling of media capabilities failed", ex);
                        nsMap.remove(namespace);
                    }
                }

                // Reached whatever happened during parsing, so Media1 is always registered when it
                // has an XAddr.
                nsMap.put(namespace, xaddr);
                break;
            // Unlike Media1, Media2 is registered only when its capabilities unmarshal to
            // Capabilities2; otherwise the namespace stays absent.
            case MEDIA2_NS:
                try {
                    Optional.ofNullable(unmarshaller.unmarshal(anyObj))
                        .filter(obj -> obj instanceof JAXBElement)
                        .map(obj -> ((JAXBElement) obj).getValue())
                        .filter(obj -> obj instanceof org.onvif.ver20.media.wsdl.Capabilities2)
                        .map(obj -> (org.onvif.ver20.media.wsdl.Capabilities2) obj)
                        .ifPresent(caps -> {
                            nsMap.put(namespace, xaddr);
                            supportsRtpMulticast = Optional
                                .ofNullable(caps.getStreamingCapabilities())
                                .map(s -> s.isRTPMulticast())
                                .orElse(false);
                            // A missing SnapshotUri attribute counts as supported.
                            supportsSnapshotUri = Optional
                                .ofNullable(caps.isSnapshotUri())
                                .orElse(true);
                        });
                } catch (Exception ex) {
                    LOG.debug("Unmarshalling of media2 capabilities failed", ex);
                    nsMap.remove(namespace);
                }
                break;
            // Events is registered only with parsed capabilities; a missing pull-point or
            // subscription-policy attribute counts as false, and a parse failure clears both
            // flags.
            case EVENTS_NS:
                try {
                    Optional.ofNullable(unmarshaller.unmarshal(anyObj))
                        .filter(obj -> obj instanceof JAXBElement)
                        .map(obj -> ((JAXBElement) obj).getValue())
                        .filter(obj -> obj instanceof org.onvif.ver10.events.wsdl.Capabilities)
                        .map(obj -> (org.onvif.ver10.events.wsdl.Capabilities) obj)
                        .ifPresent(caps -> {
                            nsMap.put(namespace, xaddr);
                            supportsPullPointSubscription = Optional
                                .ofNullable(caps.isWSPullPointSupport())
                                .orElse(false);
                            supportsBaseSubscription = Optional
                                .ofNullable(caps.isWSSubscriptionPolicySupport())
                                .orElse(false);
                        });
                } catch (Exception ex) {
                    LOG.debug("Unmarshalling of events capabilities failed", ex);
                    nsMap.remove(namespace);
                    supportsPullPointSubscription = false;
                    supportsBaseSubscription = false;
                }
                break;
            case DEVICE_NS:
                // Here the capability element is read directly as a JAXBElement rather than
                // unmarshalled; if it arrives as a DOM node the filter drops it and firmware and
                // backup stay unknown.
                Optional.ofNullable(service.getCapabilities())
                    .map(Service.Capabilities::getAny)
                    .filter(obj -> obj instanceof JAXBElement)
                    .map(obj -> ((JAXBElement) obj).getValue())
                    .filter(obj -> obj instanceof DeviceServiceCapabilities)
                    .map(obj -> (DeviceServiceCapabilities) obj)
                    .map(DeviceServiceCapabilities::getSystem)
                    .ifPresent(caps -> {
                        supportsFirmwareUpdate = caps.isHttpFirmwareUpgrade();
                        supportsBackup = caps.isHttpSystemBackup();
                    });
                // Auxiliary commands are read from the Misc section and the device XAddr is
                // registered whether or not the system capabilities were found.
                processAuxiliaryCommands(service);
                nsMap.put(namespace, xaddr);
                break;
            // PTZ, imaging, replay, search, deviceIO, analytics and all vendor namespaces land
            // here and are registered without inspecting their capabilities.
            default:
                nsMap.put(namespace, xaddr);
                break;
        }
    }

    /**
     * Checked JAXBException is wrapped so callers need not declare it.
     */
    private Unmarshaller createUnmarshaller() {
        try {
            return jaxbContext.createUnmarshaller();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fallback path: only services reported by GetCapabilities are registered, and no Meldavik
     * namespaces can be found this way.
     */
    private void initializeViaGetCapabilities() {
        GetCapabilities request = new GetCapabilities();
        // ALL asks the device for every capability category in a single response.
        request.getCategory().add(CapabilityCategory.ALL);

        GetCapabilitiesResponse response = null;
        try {
            response = getService(DEVICE_NS)
                .invoker(request, GetCapabilitiesResponse.class).invoke();
        } catch (Exception ex) {
            LOG.debug("GetCapabilities failed", ex);
            return;
        }

        // Every step below maps through Optional, so an absent response or absent section simply
        // leaves the matching namespace unregistered.
        Optional<org.onvif.ver10.schema.Capabilities> caps = Optional.ofNullable(response).map(r -> r.getCapabilities());

        Optional<MediaCapabilities> mediaCaps = caps.map(c -> c.getMedia());
        // Only Media1 can be found this way, so after the fallback supportsMedia2 is always false.
        mediaCaps.map(m -> m.getXAddr()).ifPresent(x -> nsMap.put(MEDIA1_NS, x));
        // Set even when Media1 has no XAddr; the constructor resets it if no media namespace
        // survives.
        supportsRtpMulticast = mediaCaps.map(m -> m.getStreamingCapabilities())
            .map(s -> s.isRTPMulticast()).orElse(false);

        Optional<CapabilitiesExtension> extCaps = caps.map(c -> c.getExtension());
        extCaps.map(e -> e.getSearch()).map(s -> s.getXAddr())
            .ifPresent(x -> nsMap.put(SEARCH_NS, x));
        extCaps.map(e -> e.getReplay()).map(r -> r.getXAddr())
            .ifPresent(x -> nsMap.put(REPLAY_NS, x));
        extCaps.map(e -> e.getDeviceIO()).map(d -> d.getXAddr())
            .ifPresent(x -> nsMap.put(DEVICEIO_NS, x));

        caps.map(c -> c.getPTZ()).map(p -> p.getXAddr()).ifPresent(x -> nsMap.put(PTZ_NS, x));
        caps.map(c -> c.getAnalytics()).map(p -> p.getXAddr()).ifPresent(x -> nsMap.put(ANALYTICS_NS, x));

        Optional<EventCapabilities> eventCaps = caps.map(c -> c.getEvents());
        eventCaps.map(e -> e.getXAddr()).ifPresent(x -> nsMap.put(EVENTS_NS, x));
        // Event flags are read only when an Events XAddr was found; a null attribute maps to an
        // empty Optional and so to false.
        if (nsMap.containsKey(EVENTS_NS)) {
           supportsPullPointSubscription = eventCaps.map(e -> e.isWSPullPointSupport()).orElse(false);
           supportsBaseSubscription = eventCaps.map(e -> e.isWSSubscriptionPolicySupport()).orElse(false);
        }

        caps.map(c -> c.getImaging()).map(i -> i.getXAddr()).ifPresent(x -> nsMap.put(IMAGING_NS, x));

        // The attribute values are copied as they are, so a null attribute keeps the result
        // unknown.
        caps
            .map(c -> c.getDevice())
            .map(d -> d.getSystem())
            .ifPresent(sys -> {
                supportsBackup = sys.isSystemBackup();
                supportsFirmwareUpdate = sys.isFirmwareUpgrade();
            });

        // find the list of available Auxiliary Commands
        caps.ifPresent(this::processAuxiliaryCommands);
    }

    public String getHost() {
        return hostName;
    }

    /**
     * Checks replay alone, relying on the constructor keeping replay and search only together.
     */
    public boolean supportsRecording() {
        return nsMap.containsKey(REPLAY_NS);
    }

    public boolean supportsPTZ() {
        return nsMap.containsKey(PTZ_NS);
    }

    public boolean supportsService(String namespace) {
        return nsMap.containsKey(namespace);
    }

    /**
     * True only when the vendor PTZ namespace came from GetServices; disablePTZ clears it along
     * with the standard one.
     */
    public boolean supportsMeldavikPTZ() {
        return nsMap.containsKey(MELDAVIK_PTZ_NS);
    }

    /**
     * Removes both the standard and the Meldavik PTZ namespaces so neither supports method nor getter
     * reports PTZ afterwards.
     */
    public void disablePTZ() {
        nsMap.remove(PTZ_NS);
        nsMap.remove(MELDAVIK_PTZ_NS);
    }

    public boolean supportsAnalytics() {
        return nsMap.containsKey(ANALYTICS_NS);
    }

    public boolean supportsImaging() {
        return nsMap.containsKey(IMAGING_NS);
    }

    /**
     * Removing the namespace is enough: a cached endpoint stays in xaddrMap but is unreachable,
     * because getService starts from nsMap.
     */
    public void disableImaging() {
        nsMap.remove(IMAGING_NS);
    }

    public boolean supportsEventing() {
        return nsMap.containsKey(EVENTS_NS);
    }

    public boolean supportsDeviceIO() {
        return nsMap.containsKey(DEVICEIO_NS);
    }

    /**
     * These three flags come from parsing alone; the disable methods do not touch them.
     */
    public boolean supportsRTPMulticast() {
        return supportsRtpMulticast;
    }

    public boolean supportsPullPointSubscription() {
        return supportsPullPointSubscription;
    }

    public boolean supportsBaseSubscription() {
        return supportsBaseSubscription;
    }

    public boolean supportsMedia1() {
        return nsMap.containsKey(MEDIA1_NS);
    }

    public boolean supportsMedia2() {
        return nsMap.containsKey(MEDIA2_NS);
    }

    public boolean supportsMeldavikMedia() {
        return nsMap.containsKey(MELDAVIK_MEDIA_NS);
    }

    public boolean supportsTracking() {
        return nsMap.containsKey(MELDAVIK_TRACKING_NS);
    }

    public boolean supportsSmartCompression1() {
        return nsMap.containsKey(MELDAVIK_SMART_COMPRESSION1_NS);
    }

    public boolean supportsSmartCompression2() {
        return nsMap.containsKey(MELDAVIK_SMART_COMPRESSION2_NS);
    }

    public boolean supportsMeldavikDeviceIO() {
        return nsMap.containsKey(MELDAVIK_DEVICEIO_NS);
    }

    public boolean supportsMeldavikLicensing() {
        return nsMap.containsKey(MELDAVIK_LICENSING_NS);
    }

    /**
     * Never set from device data; it starts true and only disableCreateProfiles turns it off.
     */
    public boolean supportsProfileCreation() {
        return createProfiles;
    }

    public void disableCreateProfiles() {
        createProfiles = false;
    }

    public boolean supportsSnapshotUri() {
        return supportsSnapshotUri;
    }

    /**
     * Returns null when the constructor cleared nsMap because no media service was found.
     */
    public OnvifService getDeviceService() {
        return getService(DEVICE_NS);
    }

    public OnvifService getMedia1Service() {
        return getService(MEDIA1_NS);
    }

    public OnvifService getMedia2Service() {
        return getService(MEDIA2_NS);
    }

    public OnvifService getMeldavikMediaService() {
        return getService(MELDAVIK_MEDIA_NS);
    }

    public OnvifService getPTZService() {
        return getService(PTZ_NS);
    }

    public OnvifService getMeldavikPTZService() {
        return getService(MELDAVIK_PTZ_NS);
    }

    public OnvifService getImagingService() {
        return getService(IMAGING_NS);
    }

    public OnvifService getEventingService() {
        return getService(EVENTS_NS);
    }

    public OnvifService getReplayService() {
        return getService(REPLAY_NS);
    }

    public OnvifService getSearchService() {
        return getService(SEARCH_NS);
    }

    public OnvifService getDeviceIOService() {
        return getService(DEVICEIO_NS);
    }

    public OnvifService getAnalyticsService() {
        return getService(ANALYTICS_NS);
    }

    public OnvifService getTrackingService() {
        return getService(MELDAVIK_TRACKING_NS);
    }

    public OnvifService getSmartCompression1Service() {
        return getService(MELDAVIK_SMART_COMPRESSION1_NS);
    }

    public OnvifService getSmartCompression2Service() {
        return getService(MELDAVIK_SMART_COMPRESSION2_NS);
    }

    public OnvifService getMeldavikDeviceIOService() {
        return getService(MELDAVIK_DEVICEIO_NS);
    }

    public OnvifService getMeldavikLicensingService() {
        return getService(MELDAVIK_LICENSING_NS);
    }

    /**
     * Null when the namespace is not registered or its XAddr cannot be turned into a URI.
     */
    public OnvifService getService(String namespace) {
        return Optional.ofNullable(nsMap.get(namespace)).map(xaddr -> getServiceFromXaddr(xaddr)).orElse(null);
    }

    private OnvifService getServiceFromXaddr(String xaddr) {
        // if the device reports http XAddrs even though it is reached over
        // https, switch the scheme to https.

        if (isSSL && !xaddr.contains("https")) {
            xaddr = xaddr.replace("http", "https");
        }

        // The cache is keyed by the rewritten string, so repeated lookups of one service share a
        // single OnvifService.
        OnvifService service = xaddrMap.get(xaddr);
        if (service == null) {
            try {
                service = new OnvifService(
                    jaxRsClient,
                    URI.create(xaddr),
                    credentials,
                    deviceTimeOffsetSeconds,
                    useWsAuthentication);
                // Only successfully built endpoints are cached; after a failure null is returned
                // and the next lookup tries again.
                xaddrMap.put(xaddr, service);
            } catch (Exception ex) {
                LOG.warn("Can't parse XAddr \'{}\' to URI",xaddr);
            }
        }

        return service;
    }

    /**
     * Empty when neither initializer found the device's system capabilities.
     */
    public Optional<Boolean> supportsFirmwareUpdate() {
        return Optional.ofNullable(supportsFirmwareUpdate);
    }

    public Optional<Boolean> supportsBackup() {
        return Optional.ofNullable(supportsBackup);
    }

    /**
     * Fallback source of commands: Device, IO, Extension, AuxiliaryCommands. Strings with no
     * matching value in auxCommandToCommandString are ignored, and a repeated command keeps the
     * last string seen.
     */
    protected void processAuxiliaryCommands(org.onvif.ver10.schema.Capabilities caps) {
        Optional.ofNullable(caps.getDevice())
            .map(device -> device.getIO())
            .map(io -> io.getExtension())
            .map(ext -> ext.getAuxiliaryCommands())
            .ifPresent(cmds -> cmds.forEach(commandString -> toAuxCommand(commandString)
                .ifPresent(command -> supportedAuxCommands.put(command, commandString))));
    }

    /**
     * GetServices source of commands: the Misc section of the device capabilities, taken only when
     * the element is already a JAXBElement holding DeviceServiceCapabilities.
     */
    protected void processAuxiliaryCommands(Service service) {
        Optional.ofNullable(service.getCapabilities())
            .map(caps -> caps.getAny())
            .filter(element -> element instanceof JAXBElement)
            .map(element -> ((JAXBElement) element).getValue())
            .filter(val -> val instanceof DeviceServiceCapabilities)
            .map(val -> (DeviceServiceCapabilities) val)
            .map(DeviceServiceCapabilities::getMisc)
            .map(misc -> misc.getAuxiliaryCommands())
            .ifPresent(cmds -> cmds.forEach(commandString -> toAuxCommand(commandString)
                .ifPresent(command -> supportedAuxCommands.put(command, commandString))));
    }

    /**
     * Returns a copy, so later changes to supportedAuxCommands are not reflected in it.
     */
    public ImmutableSet<AuxiliaryCommand> getAuxiliaryCommands() {
        return ImmutableSet.copyOf(supportedAuxCommands.keySet());
    }

    /**
     * Only commands reported by the device can be sent; anything else throws DriverException
     * before any request is made.
     */
    public void triggerAuxiliaryCommand(AuxiliaryCommand command) {
        String commandString = supportedAuxCommands.get(command);
        if (commandString == null) {
            throw new DriverException("Unsupported auxiliary command " + command);
        }
        LOG.debug("Sending auxiliary command {} {}", command, commandString);
        SendAuxiliaryCommand sac = new SendAuxiliaryCommand();
        // The device's own string is sent back unchanged, and noResponseInvoker sends the request
        // without reading a reply.
        sac.setAuxiliaryCommand(commandString);
        getDeviceService().noResponseInvoker(sac).invoke();
    }

    /**
     * Reverse lookup by linear scan of the caller's map; with the one-argument constructor the map
     * is empty and no command is ever recognized, and if two commands share a string findAny may
     * return either.
     */
    private Optional<AuxiliaryCommand> toAuxCommand(String commandString) {
        return auxCommandToCommandString.entrySet().stream()
            .filter(e -> commandString.equals(e.getValue()))
            .findAny()
            .map(e -> e.getKey());
    }

}
