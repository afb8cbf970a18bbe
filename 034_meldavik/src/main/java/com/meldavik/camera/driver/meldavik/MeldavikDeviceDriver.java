/*
 * Finds a networked video device through its UPnP device description, builds camera, alarm-input
 * and relay-output objects from that description tree, and forwards the device's events to one
 * registered receiver. initialize() fetches the description, first on the configured port and then
 * on 443. It passes the description to init(), which builds the SOAP capabilities, the
 * configuration and firmware clients, the optional ONVIF clients and then the device lists, and
 * finally sets isInitialized. doFullRefresh clears that flag to force a rebuild through init, and
 * otherwise refreshes the existing cameras in place. Events arrive over GENA subscriptions built
 * from the description's event services and, when edge storage exists, from an ONVIF pull point
 * limited to the recording job state topic. User, time, NTP, backup and restore calls go through
 * the ONVIF device client and throw UnsupportedOperationException when that client is absent.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.event.RecordingJobStateEnum;
import com.meldavik.camera.driver.api.event.RecordingJobStateEvent;
import com.meldavik.camera.driver.api.event.VideoLossEvent;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.EventSubscriptionException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.eventing.EventingContext;
import com.meldavik.camera.driver.onvif.eventing.PullPointEventingManager;
import com.meldavik.camera.driver.onvif.eventing.TopicConfig;
import com.meldavik.camera.driver.meldavik.firmware.FirmwareClient;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscriber;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscription;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.util.UPnPDeviceDescriptionClient;
import com.meldavik.camera.onvif.profileg.OnvifProfileG;
import com.meldavik.camera.onvif.profileg.OnvifProfileGConfig;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifDeviceManagementClient;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.schemas.onvif.deviceio._1.GetStorageOutputs;
import com.meldavik.schemas.onvif.deviceio._1.GetStorageOutputsResponse;
import com.meldavik.schemas.onvif.deviceio._1.StorageOutput;
import com.meldavik.schemas.service.pelcoconfiguration._1.GetConfiguration;
import com.meldavik.schemas.service.pelcoconfiguration._1.GetConfigurationResponse;
import com.meldavik.schemas.service.pelcoconfiguration._1.MeldavikConfiguration;
import com.meldavik.schemas.service.pelcoconfiguration._1.Restart;
import com.meldavik.schemas.service.pelcoconfiguration._1.RestartResponse;
import com.meldavik.schemas.service.softwareupdate._1.SoftwareUpdate;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.DdfService;
import com.meldavik.vms.soap.SimpleNamespaceContext;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.network.UriUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver for Meldavik devices described by a UPnP device description (DDF). Cameras, alarm arrays and
 * relay arrays are taken from the DDF tree, events come over GENA, and ONVIF is used when the
 * device offers it. Most state is rebuilt by init(), which runs from initialize() and again from a
 * full refresh whenever isInitialized is false.
 */
public class MeldavikDeviceDriver extends BaseDeviceDriver implements EventReceiver {
    /**
     * Device type that marks a camera node in the description tree. getDdfDevices,
     * getDeviceIdFromDdf and init compare against it with equals, so it must match the description
     * text exactly.
     */
    public static final String CAMERA_DEVICE_TYPE = "urn:schemas-meldavik-com:device:Camera:1";
    /**
     * Types that make a node count as an encoder in getDeviceIdFromDdf and getDeviceType.
     * Membership is tested with contains, so the order of the two entries does not matter.
     */
    protected static final ImmutableList<String> ENCODER_DEVICE_TYPES =
            ImmutableList.of("urn:schemas-meldavik-com:device:Encoder:1",
                             "urn:schemas-meldavik-com:device:UniversalDeviceInput:1");
    /**
     * Node types collected by getRelayArrayDevices; each matching node becomes one
     * MeldavikRelayArray.
     */
    protected static final String RELAY_ARRAY_TYPE = "urn:schemas-meldavik-com:device:RelayArray:1";
    /**
     * Node types collected by getAlarmArrayDevices; each matching node becomes one
     * MeldavikAlarmArray.
     */
    protected static final String ALARM_ARRAY_TYPE = "urn:schemas-meldavik-com:device:AlarmArray:1";
    static final String FRIENDLY_NAME = "Meldavik";
    /**
     * Fixed identifier returned by getDriverId, reported together with VERSION.
     */
    public static final UUID ID = UUID.fromString("2e8756de-2301-46bf-b65e-bdab5c01a895");
    static final int VERSION = 1;
    private static final Logger LOG = LoggerFactory.getLogger(MeldavikDeviceDriver.class);

    /**
     * When the root model equals this name, init keeps the root model as the device model instead
     * of taking the first camera's, and isUdi enables per-camera online updates.
     */
    private static final String UDI_MODEL = "UDI5000";
    /**
     * Known-topic map handed to the pull point manager in subscribeToEvents. It is filled once in
     * the static block with a single entry and never changed afterwards.
     */
    private static final LinkedHashMap<List<QName>, TopicConfig> LOCAL_RECORDING_TOPICS_MAP;

    static {
        // Binds the tns1 prefix to the ONVIF topic namespace so that the topic path below can be
        // parsed into qualified names.
        NamespaceContext ctx =
                new SimpleNamespaceContext(Collections.singletonMap("tns1", "http://www.onvif.org/ver10/topics"));

        // Only the recording job state topic is handled through the ONVIF pull point
        TopicConfig localRecordingJobState = TopicConfig
                .fromParts(TopicConfig.parseTopicPath("tns1:RecordingConfig/JobState", ctx),
                        TopicConfig.Type.RECORDING_JOB_STATE, TopicConfig.SourceType.RECORDING_JOB_TOKEN);

        LOCAL_RECORDING_TOPICS_MAP = new LinkedHashMap<>();

        // The key is the topic's parsed list of qualified names, taken from the config itself so
        // that key and value always agree.
        LOCAL_RECORDING_TOPICS_MAP.put(localRecordingJobState.getQNameList(), localRecordingJobState);
    }

    protected MeldavikDriverConfig meldavikDriverConfig;

    protected Host host;
    protected TransportPreference transportPreference = TransportPreference.UNICAST;
    /**
     * Checked non-null in the constructor. When it is empty, GENA subscriptions are built without
     * a user name and password.
     */
    protected Optional<Credentials> credentials;
    protected Client jaxRsClient;
    /**
     * Built in init from scheme, host, port and credentials. forDevice and getService derive
     * per-device and per-service SOAP clients from it, and uriFromControl resolves event
     * subscription paths.
     */
    protected MeldavikCapabilities rootCapabilities;
    /**
     * Stays empty when the model is matched by isAtlasCamera or isAtlasEncoder. It is reset to
     * empty when ONVIF setup fails with anything other than an authorization error.
     */
    protected Optional<OnvifCapabilities> onvifCapabilities = Optional.empty();
    /**
     * Replaced as a whole by init. The list is immutable, so a caller holding an earlier result of
     * getCameraDevices keeps a stable snapshot.
     */
    private ImmutableList<MeldavikCameraDevice> devices = ImmutableList.of();
    private ImmutableList<MeldavikRelayArray> relayArrayDevices = ImmutableList.of();
    private ImmutableList<MeldavikAlarmArray> alarmArrayDevices = ImmutableList.of();
    /**
     * Flattened outputs of all relay arrays, recomputed in init and on every in-place full
     * refresh.
     */
    private ImmutableList<RelayOutput> storedRelays = ImmutableList.of();
    /**
     * Flattened inputs of all alarm arrays, recomputed together with storedRelays.
     */
    private ImmutableList<AlarmInput> storedAlarms = ImmutableList.of();
    /**
     * Set as the last step of init. It is cleared when a full refresh fails or switches port,
     * which makes the next full refresh run init again instead of refreshing in place.
     */
    private boolean isInitialized;
    private String deviceId;
    /**
     * Starts as the context port, or the configured service port when the context has none. It is
     * then overwritten with the port of the URI the description was actually read from.
     */
    private int port;
    /**
     * True while port 443 is in use. A refresh that falls back to the other port flips it together
     * with port.
     */
    private boolean isSSL = false;
    /**
     * Performs GENA subscribe and unsubscribe calls. The driver passes itself as the receiver, so
     * GENA events arrive at newEvent.
     */
    private GenaSubscriber genaSubscriber;
    /**
     * Present only while a pull point is running. subscribeToEvents starts at most one, and only
     * unsubscribeFromEvents empties it again.
     */
    private Optional<PullPointEventingManager> pullPointManager = Optional.empty();
    /**
     * Makes the SD card check in subscribeForEvents run at most once per driver instance; nothing
     * in this class resets it.
     */
    private Boolean sDCardCheckComplete = false;
    /**
     * Set in init and read by getQuirksForModel, getDeviceIdFromDdf, getEventSubscriptionUrls and
     * updateOnlineStatus.
     */
    private String model = "unknown";
    /**
     * Maps each active GENA subscription to the id that the subscriber returned, which is needed
     * to unsubscribe it later.
     */
    private Map<GenaSubscription, String> genaSubscriptions = new ConcurrentHashMap<>();
    private Optional<EdgeStorage> edgeStorage = Optional.empty();
    /**
     * Null when the description lists no configuration service. Both the REBOOT capability and
     * reboot() depend on it being set.
     */
    private SoapService meldavikConfigurationClient;
    private FirmwareClient softwareUpdateClient;
    /**
     * Passed unchanged to every FirmwareClient that init builds.
     */
    private URI firmwareHandlerURI;
    private Optional<OnvifDeviceManagementClient> onvifDeviceClient = Optional.empty();

    /**
     * Set by initialize and possibly changed by doFullRefresh. subscribeForEvents, getDdfURI and
     * getWebappUrl all read it.
     */
    private URI ddfURI;
    private MeldavikModelQuirks quirks;
    private MeldavikAuthHelper authHelper;
    /**
     * Starts empty and only grows. init adds entries and never removes any, so entries added by an
     * earlier init run stay in the set after a rebuild.
     */
    private Set<com.meldavik.camera.driver.api.Capabilities> deviceCapabilities = EnumSet
            .noneOf(com.meldavik.camera.driver.api.Capabilities.class);
    /**
     * Kept so that init can store device information in it and the pull point eventing context can
     * be given it.
     */
    private DriverContext driverContext;

    public MeldavikDeviceDriver(GenaSubscriber genaSubscriber,
                             DriverContext driverContext,
                             MeldavikDriverConfig meldavikDriverConfig,
                             Client jaxRsClient,
                             URI firmwareHandlerURI) throws DeviceNotSupportedException {
        // Only stores its collaborators; no network call happens until initialize. A null
        // credentials Optional fails here with a NullPointerException from checkNotNull.
        super(driverContext);
        this.genaSubscriber = genaSubscriber;
        this.meldavikDriverConfig = meldavikDriverConfig;
        this.host = driverContext.getHost();
        this.port = driverContext.getPort().orElse(meldavikDriverConfig.getServicePort());
        this.credentials = Preconditions.checkNotNull(driverContext.getCredentials());
        this.jaxRsClient = jaxRsClient;
        this.firmwareHandlerURI = firmwareHandlerURI;
        this.driverContext = driverContext;
    }

    @Override
    public UUID getDriverId() {
        return ID;
    }

    @Override
    public int getDriverVersion() {
        return VERSION;
    }

    @Override
    public ImmutableList<MeldavikCameraDevice> getCameraDevices() {
        return devices;
    }

    @Override
    public ImmutableList<AlarmInput> getAlarmInputs() {
        return storedAlarms;
    }

    @Override
    public ImmutableList<MetadataDevice> getMetadataDevices() {
        return ImmutableList.of();
    }

    @Override
    public ImmutableList<RelayOutput> getRelayOutputs() {
        return storedRelays;
    }

    @Override
    public void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException {
        // Searches the relay arrays in order and stops at the first array that holds an output
        // whose full id equals relayId.
        for (MeldavikRelayArray relay : relayArrayDevices) {
            ImmutableList<RelayOutput> relayOutputs = relay
                    .getOutputs()
                    .stream()
                    .filter(relayOutput -> relayOutput.getId().equals(relayId))
                    .collect(ImmutableListCollector.create());
            if (!relayOutputs.isEmpty()) {
                relayOutputs.forEach(output -> {
                    // The channel is the text after the last colon: an id of "x:y:3" triggers
                    // channel "3". An id without any colon passes the whole id, because
                    // lastIndexOf returns -1 and substring then starts at 0.
                    String channel = output.getId().substring(output.getId().lastIndexOf(':') + 1);
                    LOG.info("Triggering relay {} {} channel {}", state, relay.getId(), channel);
                    relay.triggerRelay(channel, state);
                });
                return;
            }
        }
        // Reached only when no array holds the id, which includes the case where there are no
        // relay arrays at all.
        throw new NoSuchRelayException("Relay not found");
    }

    @Override
    public void setTransportPreference(TransportPreference transportPreference) {
        // The stored value is used for cameras that init builds later, and the loop pushes it to
        // the cameras that already exist.
        this.transportPreference = transportPreference;
        for (MeldavikCameraDevice device : devices) {
            device.setTransportPreference(transportPreference);
        }
    }

    @Override
    public synchronized DeviceInformation initialize() throws DriverException {
        try {
            Pair<DdfRootDevice, URI> ddfAndURI = null;
            try {
                // Port 443 implies SSL before the first attempt is made.
                if (this.port == 443) {
                    this.isSSL = true;
                }
                ddfAndURI =
                        MeldavikDriverFactory.getDdf(host, port, meldavikDriverConfig.getTimeoutSeconds(), jaxRsClient);
                LOG.info("Device at {} listens on port {}", host, this.port);
            } catch (Exception e) {
                if (this.port == 443) {
                    LOG.warn(
                            "Attempted to get device at {} ddf at port {}, after attempting on port 80",
                            host,
                            this.port);
                    // A failure on 443 is not retried; it goes to the outer catch and is converted
                    // there.
                    throw e;
                }
                LOG.info("Device at {} not reachable at {}. Trying the other port now",
                         host,
                         isSSL ? 443 : 80);
                // Example: the context port is 80 and the fetch fails, so port becomes 443 and
                // isSSL becomes true before the second getDdf. A failure of that retry also
                // reaches the outer catch.
                this.port = 443;
                this.isSSL = true;
                ddfAndURI =
                        MeldavikDriverFactory.getDdf(host, port, meldavikDriverConfig.getTimeoutSeconds(), jaxRsClient);
                LOG.info("Got ddf for device at {} listens on port {}", host, this.port);
            }

            this.ddfURI = ddfAndURI.getRight();
            // The port is taken from the URI the description came from, which can differ from the
            // one requested, and it is written back to the context so later connections use it.
            this.port = ddfAndURI.getRight().getPort();
            getContext().setPort(this.port);
            DdfRootDevice rootDevice = ddfAndURI.getLeft();
            return init(rootDevice);
        } catch (Exception ex) {
            // Every failure, including any failure inside init, is converted here with the host in
            // its message.
            throw ExceptionUtil.toProperException(ex, "Failed to initialize '%s'", host);
        }
    }

    public synchronized DeviceInformation init(DdfRootDevice rootDevice) {
        String topDeviceModel = rootDevice.getDevice().getModelName().orElse("Unknown");
        this.rootCapabilities = new MeldavikCapabilities(isSSL, host, port, jaxRsClient, credentials);
        // A root of UDI_MODEL keeps its own model. Otherwise the first camera's model is used,
        // falling back to the root model when that camera has none. get(0) throws
        // IndexOutOfBoundsException when the tree has no camera node.
        this.model = topDeviceModel.equals(UDI_MODEL) ?
                     topDeviceModel :
                     getDdfDevices(rootDevice, CAMERA_DEVICE_TYPE)
                             .get(0)
                             .getModelName()
                             .orElse(topDeviceModel);
        // deviceId has to be set before getAlarmArrayDevices and getEventSubscriptionUrls run,
        // because both copy it.
        this.deviceId = getDeviceIdFromDdf(rootDevice.getDevice(), model);
        // Has to run before getCameraDevices, which passes quirks to every camera it builds.
        this.quirks = getQuirksForModel(model, meldavikDriverConfig);
        DeviceInformation deviceInformation = DeviceInformation
                .builder()
                .withId(deviceId)
                .withDeviceType(getDeviceType(rootDevice.getDevice(), DeviceTypeEnum.CAMERA, model))
                .withFriendlyName(rootDevice.getDevice().getFriendlyName())
                .withVendor(FRIENDLY_NAME)
                .withModelNumber(model)
                .withSerialNumber(rootDevice.getDevice().getSerialNumber().orElse("Unknown"))
                .withMacAddress(rootDevice.getDevice().getMacAddress().orElse("02:00:00:00:00:00"))
                .build();

        // Depends on rootCapabilities having been built two steps earlier.
        this.meldavikConfigurationClient = getMeldavikConfigurationClient(rootDevice, host, port);

        // Takes the first matching service found in a depth-first walk of the whole tree.
        String swUpdateServiceUrl = findControlUrlForService(rootDevice.getDevice(),
                                                             SoftwareUpdate.SERVICE.getNamespaceURI());
        this.softwareUpdateClient = new FirmwareClient(rootCapabilities.getService(swUpdateServiceUrl),
                                                       firmwareHandlerURI,
                                                       model);

        // ONVIF setup is skipped for models matched by isAtlasCamera or isAtlasEncoder, which
        // leaves both ONVIF Optionals as they were.
        if (!isAtlasCamera(model) && !isAtlasEncoder(model)) {
            try {
                URI endpoint = OnvifHandshakeHelper.getEndpointOrDefault(host, port, true);
                // On port 443 the endpoint is forced to https even when the helper returned
                // another scheme, so the ONVIF calls use the same transport as the description.
                if (this.port == 443 && !endpoint.getScheme().equals("https")) {
                    endpoint = UriBuilder.fromUri(endpoint).scheme("https").build();
                }
                OnvifService onvifDeviceService =
                        new OnvifService(this.jaxRsClient, endpoint, credentials, new AtomicInteger(), new AtomicBoolean(false));
                // set device time offset as the device clock may differ from the local system time
                int timeOffset = OnvifHandshakeHelper.calculateDeviceTimeOffset(onvifDeviceService);
                onvifDeviceService.getDeviceTimeOffset().set(timeOffset);
                this.onvifDeviceClient =
                        Optional.of(new OnvifDeviceManagementClient(onvifDeviceService, meldavikDriverConfig.getConfigRequestTimeOutMs()));
                this.onvifCapabilities = Optional.of(new OnvifCapabilities(onvifDeviceService));
                // Loads the device management client against the capabilities; any exception in
                // this block leads into the catch.
                this.onvifDeviceClient.get().init(onvifCapabilities.get());
            } catch (Exception e) {
                // Keep the ONVIF clients when the failure is an authorization one, drop them otherwise
                LOG.debug("Failed to initialise ONVIF service:", e);
                Exception exception = ExceptionUtil.toProperException(e);
                if (!(exception instanceof UnAuthorizedException)) {
                    this.onvifCapabilities = Optional.empty();
                    this.onvifDeviceClient = Optional.empty();
                }
            }
        }

        // Receives the update service URL and, when ONVIF is available, its device service,
        // together with the diagnostic context.
        this.authHelper = new MeldavikAuthHelper(host,
                                              rootCapabilities,
                                              swUpdateServiceUrl,
                                              onvifCapabilities.map(OnvifCapabilities::getDeviceService),
                                              getDiagnosticContext());
        // Decides whether the Meldavik API is open without authentication. The cameras below are told
        // this result, so this call must come before they are built.
        authHelper.updateAuthenticationStatus();

        // The firmware version is read from the update client, so this step needs
        // softwareUpdateClient to exist already.
        deviceInformation =
                deviceInformation.copyBuilder().withFirmwareVersion(softwareUpdateClient.getVersion()).build();

        this.driverContext.setDeviceInfo(deviceInformation);

        // Edge storage has to be known before subscribeToEvents, which starts the pull point only
        // when edgeStorage is present.
        initOptionalOnvifServices();

        // Cameras are numbered from 1 in the order of the description tree.
        this.devices = getCameraDevices(rootDevice, port, isSSL, topDeviceModel);
        devices.forEach(cam -> cam.updateMeldavikApiOpenAuth(authHelper.isMeldavikApiOpenAuth()));
        this.alarmArrayDevices = getAlarmArrayDevices(rootDevice, port);
        this.relayArrayDevices = getRelayArrayDevices(rootDevice, port);
        // Both lists are read after the arrays are rebuilt, because they flatten those arrays.
        this.storedAlarms = getSoapAlarmInputs();
        this.storedRelays = getSoapRelayOutputs();

        if (onvifDeviceClient.isPresent()) {
            deviceCapabilities.addAll(onvifDeviceClient.get().getCapabilities());
        }

        if (softwareUpdateClient.supportsUpdate()) {
            deviceCapabilities.add(com.meldavik.camera.driver.api.Capabilities.FIRMWARE_UPDATE);
        }

        // REBOOT is offered only when the DDF lists a Meldavik configuration service, because
        // reboot() sends its Restart request through that client.
        if (meldavikConfigurationClient != null) {
            deviceCapabilities.add(com.meldavik.camera.driver.api.Capabilities.REBOOT);
        }

        // Set only after every step above succeeded; an exception anywhere earlier leaves the flag
        // at its previous value.
        isInitialized = true;

        return deviceInformation;
    }

    static MeldavikModelQuirks getQuirksForModel(String model, MeldavikDriverConfig meldavikDriverConfig) {
        // Keys of the configured models map are regular expressions matched against the whole
        // model name with String.matches. The first matching key in the map's iteration order
        // wins, and no match gives default quirks. Example: key "ABC.*" matches "ABC20", but key
        // "ABC" does not.
        Optional<String> key = meldavikDriverConfig.getModels().keySet().stream().filter(model::matches).findFirst();
        return key.map(meldavikDriverConfig.getModels()::get).orElse(MeldavikModelQuirks.builder().build());
    }

    private void initOptionalOnvifServices() {
        // The profile G client is created only when the ONVIF capabilities report recording
        // support. A failure is logged and leaves edgeStorage unchanged.
        if (onvifCapabilities.map(c -> c.supportsRecording()).orElse(false)) {
            try {
                edgeStorage =
                        Optional.of(new OnvifProfileG(onvifCapabilities.get(), OnvifProfileGConfig.builder().build()));
            } catch (Exception ex) {
                LOG.debug("Probably doesn't support edge storage!", ex);
            }
        }
    }

    private void checkSDCardStatus() {
        // Without the device IO service no event is sent, but the check is still marked complete
        // below.
        if (onvifCapabilities.map(c -> c.supportsMeldavikDeviceIO()).orElse(false)) {
            try {
                List<StorageOutput> storageOutputs =
                        onvifCapabilities.get()
                                         .getMeldavikDeviceIOService()
                                         .invoker(new GetStorageOutputs(), GetStorageOutputsResponse.class)
                                         .invoke()
                                         .getStorageOutputs();
                // Sends one recording job state event per storage output. FORMATTING counts as
                // Idle, like READY, and any status not listed maps to Error.
                storageOutputs.forEach(output -> {
                    switch (output.getStatus()) {
                        case NO_MEDIA:
                            sendSDCardNotification(RecordingJobStateEnum.Missing_Sd);
                            break;
                        case FORMATTING:
                        case READY:
                            sendSDCardNotification(RecordingJobStateEnum.Idle);
                            break;
                        case RECORDING:
                            sendSDCardNotification(RecordingJobStateEnum.Active);
                            break;
                        default:
                            sendSDCardNotification(RecordingJobStateEnum.Error);
                    }
                });
            } catch (Exception ex) {
                LOG.debug("Failed to retrieve SD card information", ex);
            }
        }
        this.sDCardCheckComplete = true;
    }

    private void sendSDCardNotification(RecordingJobStateEnum status) {
        // Uses the current UTC time. The event goes through newEvent, so it reaches the receiver
        // only when one is registered, and the device id serves as both device and source.
        DateTime eventTime = new DateTime(DateTime.now(DateTimeZone.UTC));
        newEvent(RecordingJobStateEvent
                .builder()
                .eventTime(eventTime)
                .deviceId(getDeviceInformation().getId())
                .sourceId(getDeviceInformation().getId())
                .state(status)
                .build());
    }

    public Optional<EdgeStorage> getEdgeStorage() {
        return edgeStorage;
    }

    private ImmutableList<AlarmInput> getSoapAlarmInputs() {
        // Keeps the order of the arrays and, within each array, the order of its inputs.
        return alarmArrayDevices.stream().flatMap(a -> a.getInputs().stream()).collect(ImmutableListCollector.create());
    }

    private ImmutableList<RelayOutput> getSoapRelayOutputs() {
        return relayArrayDevices.stream()
                                .flatMap(r -> r.getOutputs().stream())
                                .collect(ImmutableListCollector.create());
    }

    protected ImmutableList<MeldavikCameraDevice> getCameraDevices(DdfRootDevice rootDevice,
                                                                int port,
                                                                boolean isSSL,
                                                                String topDeviceModel) {
        // Each camera gets its own SOAP capabilities from forDevice, while the ONVIF capabilities
        // and quirks are shared by all of them.
        ImmutableList<DdfDevice> cameraDevices = getDdfDevices(rootDevice, CAMERA_DEVICE_TYPE);
        ImmutableList.Builder<MeldavikCameraDevice> listBuilder = ImmutableList.builder();
        int number = 1;
        for (DdfDevice cameraDevice : cameraDevices) {
            listBuilder.add(new MeldavikCameraDevice(meldavikDriverConfig,
                                                  getContext(),
                                                  number++,
                                                  rootCapabilities.forDevice(cameraDevice),
                                                  cameraDevice,
                                                  this.transportPreference,
                                                  topDeviceModel,
                                                  jaxRsClient,
                                                  onvifCapabilities,
                                                  quirks));
        }
        return listBuilder.build();
    }

    protected ImmutableList<MeldavikAlarmArray> getAlarmArrayDevices(DdfRootDevice rootDevice, int port) {
        ImmutableList<DdfDevice> arrayDevices = getDdfDevices(rootDevice, ALARM_ARRAY_TYPE);
        ImmutableList.Builder<MeldavikAlarmArray> listBuilder = ImmutableList.builder();
        for (DdfDevice arrayDevice : arrayDevices) {
            // Each alarm array receives deviceId, so deviceId must already be set when this runs.
            listBuilder.add(
                    new MeldavikAlarmArray(meldavikDriverConfig, deviceId, 
                                        rootCapabilities.forDevice(arrayDevice), arrayDevice));
        }
        return listBuilder.build();
    }

    protected ImmutableList<MeldavikRelayArray> getRelayArrayDevices(DdfRootDevice rootDevice, int port) {
        ImmutableList<DdfDevice> arrayDevices = getDdfDevices(rootDevice, RELAY_ARRAY_TYPE);
        ImmutableList.Builder<MeldavikRelayArray> listBuilder = ImmutableList.builder();
        for (DdfDevice arrayDevice : arrayDevices) {
            listBuilder.add(
                    new MeldavikRelayArray(meldavikDriverConfig, rootCapabilities.forDevice(arrayDevice), 
                                        arrayDevice));
        }
        return listBuilder.build();
    }

    private SoapService getMeldavikConfigurationClient(DdfRootDevice rootDevice, Host host, int port) {
        // Returns null when no node anywhere in the tree lists the configuration service.
        String controlUrl =
                findControlUrlForService(rootDevice.getDevice(), MeldavikConfiguration.SERVICE.getNamespaceURI());
        if (controlUrl != null) {
            return rootCapabilities.getService(controlUrl);
        }
        return null;
    }

    public static String findControlUrlForService(DdfDevice device, String serviceType) {
        // A null device fails with IllegalStateException. The device's own services are checked
        // before any sub-device, and the search returns the first match, or null when nothing
        // matches.
        Preconditions.checkState(device != null, "Device must not be null here");
        if (device.getServiceList() != null) {
            for (DdfService service : device.getServiceList()) {
                if (service.getServiceType().equals(serviceType)) {
                    return service.getControlURL();
                }
            }
        }
        if (device.getDeviceList() != null) {
            for (DdfDevice subDevice : device.getDeviceList()) {
                String url = findControlUrlForService(subDevice, serviceType);
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    public static ImmutableList<DdfDevice> getDdfDevices(DdfRootDevice rootDevice, String deviceType) {
        // Only nodes below the root device are collected, never the root device itself, in
        // document order. A missing root device gives an empty list.
        Preconditions.checkNotNull(rootDevice);
        ImmutableList.Builder<DdfDevice> listBuilder = ImmutableList.builder();
        DdfDevice basicDevice = rootDevice.getDevice();
        if (basicDevice != null) {
            getDdfDevices(listBuilder, basicDevice, deviceType);
        }
        return listBuilder.build();
    }

    private static void getDdfDevices(ImmutableList.Builder<DdfDevice> listBuilder,
                                      DdfDevice parentDevice,
                                      String deviceType) {
        if (parentDevice.getDeviceList() == null) {
            return;
        }

        for (DdfDevice device : parentDevice.getDeviceList()) {
            // A matching node is added and its own subtree is not searched, so a camera nested
            // inside another camera is not collected. Non-matching nodes are searched recursively.
            if (device.getDeviceType().equals(deviceType)) {
                listBuilder.add(device);
            } else {
                getDdfDevices(listBuilder, device, deviceType);
            }
        }
    }

    protected synchronized void subscribeToEvents(DdfDevice rootDevice) {
        // Builds the set of subscriptions wanted by the current description and reconciles it with
        // the active ones, relying on GenaSubscription equality because Sets.difference compares
        // entries with contains.
        ImmutableSet.Builder<GenaSubscription> subscriptionUrlBuilder = ImmutableSet.builder();
        getEventSubscriptionUrls(rootDevice, subscriptionUrlBuilder);
        ImmutableSet<GenaSubscription> subscriptions = subscriptionUrlBuilder.build();

        // Only new subscriptions are requested; unchanged ones are left alone. A failed subscribe
        // is logged and not recorded, so the next call tries it again.
        for (GenaSubscription subscription : Sets.difference(subscriptions, genaSubscriptions.keySet())) {
            try {
                LOG.debug("Subscribing to {}", subscription);
                String subscriptionId = genaSubscriber.subscribe(subscription, this);
                genaSubscriptions.put(subscription, subscriptionId);
            } catch (Exception ex) {
                LOG.warn("This happened:", ex);
            }
        }
        // Subscriptions that are no longer in the description are released. Removing entries from
        // the map while iterating a view of its key set works because ConcurrentHashMap iterators
        // do not throw on concurrent modification.
        for (GenaSubscription subscription : Sets.difference(genaSubscriptions.keySet(), subscriptions)) {
            LOG.debug("Unsubscribing from {}", subscription);
            genaSubscriber.unsubscribe(genaSubscriptions.remove(subscription));
        }

        // The pull point is started once, and only when both edge storage and ONVIF exist.
        // eventReceiver.get() needs a registered receiver at this point.
        if (!pullPointManager.isPresent() && edgeStorage.isPresent() && onvifCapabilities.isPresent()) {
            OnvifService onvifEventService = onvifCapabilities.get().getEventingService();
            if (null != onvifEventService) {
                EventingContext onvifEventingCtx = EventingContext
                        .builder()
                        .withCameras(this.devices)
                        .withEventingService(onvifEventService)
                        .withEventReceiver(eventReceiver.get())
                        .withDriverContext(this.driverContext)
                        .withIOClient(Optional.empty())
                        .withKnownTopics(LOCAL_RECORDING_TOPICS_MAP)
                        .build();

                pullPointManager = Optional.of(new PullPointEventingManager(onvifEventingCtx));
                pullPointManager.get().start();
            }
        }
    }

    public static String getDeviceIdFromDdf(DdfDevice parentDevice, String modelName) {
        // A node without children returns its own UDN.
        String ddfDeviceId = parentDevice.getUdn();
        if (parentDevice.getDeviceList() == null) {
            return ddfDeviceId;
        }

        // A camera child ends the loop with that camera's UDN. An encoder child sets a value but
        // the loop goes on, so a later child can replace it. Other children are searched
        // recursively, and their result, which falls back to their own UDN, replaces the current
        // value.
        for (DdfDevice ddfDevice : parentDevice.getDeviceList()) {
            String deviceType = ddfDevice.getDeviceType();
            if (ENCODER_DEVICE_TYPES.contains(deviceType)) {
                List<DdfDevice> cameraDeviceList = ddfDevice
                        .getDeviceList()
                        .stream()
                        .filter(device -> device.getDeviceType().equals(CAMERA_DEVICE_TYPE))
                        .collect(Collectors.toList());
                // If there is just one camera and it's an NET54 series, we take the id of camera
                // If there is just one camera and it's an Atlas IP camera, we take the id of camera
                // Otherwise we take the encoder UUID
                if (cameraDeviceList.size() == 1 && (modelName.startsWith("NET54") || isAtlasCamera(modelName))) {
                    ddfDeviceId = cameraDeviceList.get(0).getUdn();
                } else {
                    ddfDeviceId = ddfDevice.getUdn();
                }
            } else if (deviceType.equals(CAMERA_DEVICE_TYPE)) {
                ddfDeviceId = ddfDevice.getUdn();
                break;
            } else {
                ddfDeviceId = getDeviceIdFromDdf(ddfDevice, modelName);
            }
        }
        return ddfDeviceId;
    }

    // Atlas IP cameras are recognized by their model name prefix
    public static boolean isAtlasCamera(String model) {
        // Lower-casing first makes the prefix check case-insensitive, so upper- and lower-case
        // model names match alike.
        String modelLowerCase = model.toLowerCase();
        return modelLowerCase.startsWith("ip110") ||
                modelLowerCase.startsWith("ip3701") ||
                modelLowerCase.startsWith("spectraminiip") ||
                modelLowerCase.startsWith("spectraiv-ip");
    }

    // Atlas IP encoders are recognized by their model name prefix
    public static boolean isAtlasEncoder(String model) {
        // Compared case-insensitively, in the same way as isAtlasCamera.
        String modelLowerCase = model.toLowerCase();
        return modelLowerCase.startsWith("net53") ||
                modelLowerCase.startsWith("sd53") ||
                modelLowerCase.startsWith("ew53");
    }

    /**
     * Returns ENCODER if any device in the tree has an encoder or UDI type, unless the given
     * model is an Atlas camera. Otherwise the given default is returned. Because the value is
     * passed down the recursion, a later sibling can only keep or set ENCODER, never clear it.
     */
    public static DeviceTypeEnum getDeviceType(DdfDevice parentDevice, DeviceTypeEnum defaultType, String model) {
        // A leaf returns the value it was given, which is how an ENCODER found in an earlier
        // branch survives to the end.
        if (parentDevice.getDeviceList() == null) {
            return defaultType;
        }

        for (DdfDevice ddfDevice : parentDevice.getDeviceList()) {
            if (ENCODER_DEVICE_TYPES.contains(ddfDevice.getDeviceType()) && !isAtlasCamera(model)) {
                defaultType = DeviceTypeEnum.ENCODER;
            } else {
                defaultType = getDeviceType(ddfDevice, defaultType, model);
            }
        }

        return defaultType;
    }

    protected void getEventSubscriptionUrls(DdfDevice parentDevice,
                                            ImmutableSet.Builder<GenaSubscription> subscriptions) {
        // Adds one subscription for each listed service of the four event types, for this node and
        // for every descendant. Other service types are only logged.
        if (parentDevice.getServiceList() != null) {
            for (DdfService ddfService : parentDevice.getServiceList()) {

                switch (ddfService.getServiceType()) {
                    case "urn:schemas-meldavik-com:service:AlarmArrayConfiguration:1":
                    case "urn:schemas-meldavik-com:service:MotionDetection:1":
                    case "urn:schemas-meldavik-com:service:DiagnosticReporting:1":
                    case "urn:schemas-meldavik-com:service:VideoAnalytics:2":
                        URI subscriptionUrl = getSubscriptionUrlFromPath(ddfService.getEventSubURL());
                        // On when the model name contains "net55" in any letter case. model is the
                        // field that init sets.
                        boolean useAlarmIndexHack = model.toLowerCase().contains("net55");
                        GenaSubscription.Builder sub = GenaSubscription
                                .builder()
                                .deviceId(deviceId)
                                .eventSourceId(parentDevice.getUdn())
                                .useAlarmIndexHack(useAlarmIndexHack)
                                .subscriptionUri(subscriptionUrl)
                                .host(host);

                        // Credentials are copied into each subscription only when they are
                        // present.
                        if (credentials.isPresent()) {
                            sub.username(credentials.get().getUser());
                            sub.password(credentials.get().getPassword());
                        }

                        subscriptions.add(sub.build());
                        break;
                    default:
                        LOG.debug("Discarding events from event service type: {}",
                                  ddfService.getServiceType());
                }
            }
        }
        if (parentDevice.getDeviceList() != null) {
            for (DdfDevice ddfDevice : parentDevice.getDeviceList()) {
                getEventSubscriptionUrls(ddfDevice, subscriptions);
            }
        }
    }

    protected URI getSubscriptionUrlFromPath(String path) {
        // Resolved against rootCapabilities, so it needs init to have run first.
        return rootCapabilities.uriFromControl(path);
    }

    @Override
    public synchronized void newEvent(Event e) {
        // Synchronized together with init and the full refresh, so the remapping below sees a
        // complete device list.
        Event mapped = e;
        if (mapped instanceof VideoLossEvent) {
            // map the channel id of the event to the id of the matching camera
            LOG.info("Got video loss event {}", mapped);
            // With one camera or none the index stays 0 and the source id is not parsed. With
            // several cameras the source id is read as a zero-based channel, so source "1" with
            // three cameras maps to the second camera. A non-numeric id leaves the index at 0,
            // which maps to the first camera.
            int cameraIdx = 0;
            if (this.devices.size() > 1) {
                try {
                    cameraIdx = Integer.parseInt(mapped.getSourceId());
                } catch (RuntimeException ex) {
                    LOG.warn("Unexpected channel id -- not an integer: {}", mapped.getSourceId());
                }
            }
            // A negative or too large index, or an empty device list, leaves the event as it is
            // apart from a warning; it is still forwarded below.
            if (cameraIdx >= 0 && cameraIdx < this.devices.size()) {
                mapped =
                        VideoLossEvent
                                .builder((VideoLossEvent) mapped)
                                .sourceId(this.devices.get(cameraIdx).getId())
                                .build();
            } else {
                LOG.warn("Video Loss event that we failed to map to a camera: {}", mapped.getSourceId());
            }
        }
        // Events, including those built by checkSDCardStatus, are dropped when no receiver is set.
        if (eventReceiver.isPresent()) {
            eventReceiver.get().newEvent(mapped);
        }
    }

    public Optional<URI> getDdfURI() {
        return Optional.of(this.ddfURI);
    }

    public boolean isMeldavikApiOpenAuth() {
        // False until init has created the helper.
        return authHelper != null && authHelper.isMeldavikApiOpenAuth();
    }

    protected void shutdown() {
        // Passing false drops the subscriptions but keeps the registered receiver.
        unsubscribeFromEvents(false);
    }

    @Override
    protected void doLiteRefresh() throws Exception {
        // Refreshes the ONVIF clock offset before the base lite refresh runs; without ONVIF
        // nothing is updated.
        updateDeviceTimeOffset();
        super.doLiteRefresh();
    }
    
    protected synchronized DeviceInformation doFullRefresh() throws Exception {
        // Starts from the device information stored in the context, which the in-place branch only
        // updates with the firmware version.
        DeviceInformation ret = getContext().getDeviceInfo();
        DiagnosticContext diagnosticContext = getDiagnosticContext();

        try {
            // If we are not online, go call the Simple Service Discovery Protocol
            // client again to get the entry point.
            if (!isOnline()) {
                // SSDP rediscovery changes ddfURI and port only when an answer arrives. With no
                // answer, or on an IOException, the last known URI is used.
                try (SsdpClient client = new SsdpClient()) {
                    Optional<URI> ddfLocationOpt =
                            client.getDdfLocation(host.toAddress(), meldavikDriverConfig.getTimeoutSeconds());
                    if (ddfLocationOpt.isPresent()) {
                        this.ddfURI = NetworkUtil.replaceUriHostIfNeeded(ddfLocationOpt.get(), host);
                        this.port = UriUtil.getPortOrDefault(ddfURI);
                    }
                } catch (IOException ex) {
                    LOG.warn("Exception while attempting to re-discover entry point for {}", host, ex);
                }
            }

            // At this point we either have isOnline==true or the best known ddfLocation will be
            // set if we have ever obtained one before.
            LOG.debug("Refreshing with ddf location {}", ddfURI);
            try (UPnPDeviceDescriptionClient client = new UPnPDeviceDescriptionClient(jaxRsClient)) {
                DdfRootDevice ddf = null;
                try {
                    ddf = client.getDeviceDescription(ddfURI);
                } catch (Exception e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.warn("Caught exception while attempting to use old ddf {}", ddfURI, e);
                    } else {
                        LOG.warn("Caught exception while attempting to use old ddf {}", ddfURI);
                    }
                    // Try getting device description using alternative port
                    int altPort = this.port == 443 ? 80 : 443;
                    String altScheme = altPort == 443 ? "https" : "http";
                    URI altURI = URI.create(
                        String.format("%s://%s:%d/Device.xml", 
                                      altScheme,
                                      NetworkUtil.getUriSafeHost(host),
                                      altPort));
                    LOG.debug("Old ddf {}. Attempt to get device description using new ddf {}", ddfURI, altURI);
                    // If this second fetch also fails, the exception goes to the catch further
                    // below.
                    ddf = client.getDeviceDescription(altURI);
                    // update internal URI
                    ddfURI = altURI;
                    this.port = altPort;
                    this.isSSL = !this.isSSL;
                    this.isInitialized = false;
                }

                LOG.debug("Got ddf using uri {}", ddf);
                if (!this.isInitialized) {
                    // Existing cameras are shut down first; each failure is collected and logged
                    // as a warning, so one failing camera does not stop the others or the rebuild.
                    Suppressor
                            .start()
                            .doSuppressedForEach(devices, cameraDevice -> cameraDevice.shutdown())
                            .suppress(LOG::warn);
                    ret = init(ddf);
                } else {
                    // Cameras are matched to fresh description nodes by UDN, which is the camera
                    // id; a camera whose UDN is gone gets null. Duplicate UDNs make toMap throw
                    // IllegalStateException.
                    Map<String, DdfDevice> idToDevice = getDdfDevices(ddf, CAMERA_DEVICE_TYPE)
                                                                      .stream()
                                                                      .collect(Collectors.toMap(DdfDevice::getUdn,
                                                                                                Function.identity()));
                    updateDeviceTimeOffset();
                    // Authentication is rechecked before the cameras refresh, because each refresh
                    // receives the result.
                    authHelper.updateAuthenticationStatus();
                    devices.forEach(
                            d -> d.refresh(idToDevice.get(d.getId()), this.port, authHelper.isMeldavikApiOpenAuth()));
                    ret = ret.copyBuilder().withFirmwareVersion(softwareUpdateClient.getVersion()).build();
                    this.storedAlarms = getSoapAlarmInputs();
                    this.storedRelays = getSoapRelayOutputs();
                }
                if (eventReceiver.isPresent()) {
                    // Resubscribing on every full refresh adds services that appeared and drops
                    // ones that vanished.
                    subscribeToEvents(ddf.getDevice());
                }
                // Saved to the context on each pass, which covers a port change from either
                // fallback.
                getContext().setPort(this.port);
            } catch (Exception e) {
                Exception translatedException = ExceptionUtil.toProperException(e);
                // Only authorization errors are absorbed here, and the device is still marked
                // online below.
                if (!(translatedException instanceof UnAuthorizedException)) {
                    throw e;
                }                
            }
            diagnosticContext.remove("error");
            diagnosticContext.put("state", "online");
            return ret;
        } catch (Exception e) {
            Exception properException = ExceptionUtil.toProperException(e);
            LOG.debug("Exception while refreshing, device offline, reason: {}", properException.getMessage());
            diagnosticContext.put("error", properException);
            diagnosticContext.put("state", "offline");
            // Clearing the flag makes the next full refresh run init instead of a refresh in
            // place; subscriptions are dropped but the receiver is kept.
            isInitialized = false;
            unsubscribeFromEvents(false);
            throw properException;
        }
    }

    private void updateDeviceTimeOffset() {
        // Recomputes the offset between the device clock and the local clock on the ONVIF device
        // service, and does nothing without ONVIF. It is called after time and NTP changes so that
        // later ONVIF requests use the new offset.
        onvifCapabilities.map(c -> c.getDeviceService())
                         .ifPresent(ods -> ods.getDeviceTimeOffset()
                                              .set(OnvifHandshakeHelper.calculateDeviceTimeOffset(ods)));
    }

    protected int getOnlineCheckTimeoutMillis() {
        // Example: a configured timeout of 5 seconds gives 5000 milliseconds.
        return meldavikDriverConfig.getTimeoutSeconds() * 1000;
    }

    // Same as base, but update camera device online status for UDI5000
    @Override
    public void updateOnlineStatus() throws DriverException {
        // The base check runs outside the lock; only the per-camera update holds it, and only for
        // an online UDI_MODEL device.
        super.updateOnlineStatus();

        synchronized (this) {
            if (isOnline() && isUdi(model)) {
                for (MeldavikCameraDevice cameraDevice : devices) {
                    cameraDevice.updateUdiOnlineStatus();
                }
            }
        }
    }

    public boolean isAuthenticated() {
        // False before init, otherwise whatever the helper's last check found.
        return this.authHelper != null && this.authHelper.isAuthorized();
    }

    @Override
    public synchronized void subscribeForEvents(EventReceiver receiver) throws EventSubscriptionException {
        // Stores the receiver, fetches the description again from ddfURI and reconciles the
        // subscriptions against it, then runs the SD card check once. It needs initialize to have
        // set ddfURI.
        this.eventReceiver = Optional.ofNullable(receiver);
        subscribeToEvents(MeldavikDriverFactory.getDdf(ddfURI, jaxRsClient).getDevice());

        if (!this.sDCardCheckComplete) {
            checkSDCardStatus();
        }
    }

    @Override
    public synchronized void unsubscribeFromEvents(boolean removeEventReceiver) {
        // Every recorded subscription is released and the map is cleared. The pull point is then
        // stopped and dropped, so a later subscribeToEvents can start a new one.
        for (String subscriptionId : genaSubscriptions.values()) {
            genaSubscriber.unsubscribe(subscriptionId);
        }
        genaSubscriptions.clear();
        if (pullPointManager.isPresent()) {
            pullPointManager.get().stop();
            pullPointManager = Optional.empty();
        }
        super.unsubscribeFromEvents(removeEventReceiver);
    }

    @Override
    public ImmutableList<AudioInputDevice> getAudioInputDevices() {
        // Gathers the attached audio inputs of every camera, in camera order.
        return getCameraDevices()
                .stream()
                .<AudioInputDevice>flatMap(MeldavikCameraDevice::getAttachedAudio)
                .collect(ImmutableListCollector.create());
    }

    @Override
    public void updateUsers(List<User> user) {
        // This and the other ONVIF-backed calls below throw UnsupportedOperationException when the
        // ONVIF device client is absent.
        onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier)
                         .setUser(user);

    }

    @Override
    public void createUsers(List<User> user) {
        onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier)
                         .createUsers(user);
    }

    @Override
    public void deleteUsers(List<String> userName) {
        onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier)
                         .deleteUser(userName);
    }

    @Override
    public List<User> getUsers() {
        return onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier)
                                .getUsers();
    }

    @Override
    public Optional<NtpInformation> getNTPSettings() {
        Optional<NtpInformation> result = onvifDeviceClient
                .orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier)
                .getNTPSettings();
        if (result.isPresent()) {
            NtpInformation ntpInformation = result.get();
            // For a manual setting whose only server is "ntp", the real address is read from the
            // Meldavik configuration. If that response has no address, the ONVIF result is returned
            // unchanged.
            if (!ntpInformation.isFromDHCP() && ntpInformation.getNtpServerList().size() == 1
                    && ntpInformation.getNtpServerList().get(0).equals("ntp")) {
                GetConfigurationResponse response =
                        meldavikConfigurationClient.execute(new GetConfiguration(), GetConfigurationResponse.class);
                if (response != null && response.getMeldavikConfig() != null
                        && response.getMeldavikConfig().getNtpAddress() != null) {
                    List<String> ntpServers = new ArrayList<>();
                    ntpServers.add(response.getMeldavikConfig().getNtpAddress());
                    result = Optional.of(new NtpInformation(ntpInformation.isFromDHCP(), ntpServers));
                }
            } else if (ntpInformation.isFromDHCP() && ntpInformation.getNtpServerList().size() == 1
                    && ntpInformation.getNtpServerList().get(0).equals("dhcp")) {
                result = Optional.of(new NtpInformation(ntpInformation.isFromDHCP(), new ArrayList<>()));
            }
        }
        return result;
    }

    @Override
    public void setNTPSettings(NtpInformation information) {
        // The clock offset is recalculated right after the change is applied.
        onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier)
                         .setNTPSettings(information);
        updateDeviceTimeOffset();
    }

    @Override
    public SystemDateTime getSystemDateTime() {
        return onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier)
                                .getSystemDateTime();
    }

    @Override
    public void setSystemDateTime(DateTimeSource timeSource,
                                  boolean enableDst,
                                  Optional<LocalDateTime> currentUtcTime,
                                  Optional<String> timeZoneName) {

        // As with the NTP setter, the clock offset is recomputed once the new time settings are
        // applied.
        onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier)
                         .setSystemDateTime(timeSource, enableDst, currentUtcTime, timeZoneName);
        updateDeviceTimeOffset();
    }

    @Override
    public boolean upgradeSystemFirmware(File firmwareFile) {
        // Delegates to the firmware client built in init and returns its success flag.
        return softwareUpdateClient.updateFirmware(firmwareFile);
    }

    @Override
    public void reboot() {
        DeviceInformation deviceInfo = getDeviceInformation();
        // Needs both device information and the Meldavik configuration service. The Restart request
        // carries the model number.
        if (deviceInfo != null && meldavikConfigurationClient != null) {
            Restart restartRequest = new Restart();
            restartRequest.setModelName(deviceInfo.getModelNumber());
            meldavikConfigurationClient.execute(restartRequest, RestartResponse.class);
        } else {
            throw new UnsupportedOperationException("Insufficient device information");
        }
    }

    @Override
    public FileAttachment getDeviceBackup(int backupSettingConnectTimeOutMs, int backupSettingReadTimeOutMs) {
        // Both timeouts are passed through unchanged, in milliseconds.
        return onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier)
                                .getDeviceBackup(backupSettingConnectTimeOutMs, backupSettingReadTimeOutMs);
    }

    @Override
    public boolean restore(byte[] backup) {
        return onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier)
                                .restore(backup);
    }

    private static UnsupportedOperationException unsupportedOperationExceptionSupplier() {
        // Used through a method reference as a supplier, so a new exception is built on each
        // failed call.
        return new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public Optional<Credentials> getDefaultCredentials() {
        return Optional.of(new Credentials("admin", "admin"));
    }

    public static boolean isUdi(String modelName) {
        // An exact, case-sensitive comparison, unlike the prefix checks above.
        return UDI_MODEL.equals(modelName);
    }

    public Set<com.meldavik.camera.driver.api.Capabilities> getDeviceCapabilities() {
        // Returns the live set rather than a copy, so callers see entries that a later init adds.
        return deviceCapabilities;
    }

    public Optional<String> getWebappUrl() {
        // Keeps the scheme, host and port of the description URI and clears its path: a
        // description at /Device.xml on port 80 yields the same scheme, host and port with an
        // empty path.
        String webappUrl = UriBuilder.fromUri(ddfURI).replacePath("").build().toString();
        return Optional.of(webappUrl);
    }
}
