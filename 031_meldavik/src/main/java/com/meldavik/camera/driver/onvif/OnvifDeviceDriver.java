/*
 * Drives one ONVIF device. initialize() reads the device info, builds OnvifCapabilities, and
 * applies the vendor and model overrides from the driver configuration. It then builds the media
 * client, the IO client, the camera devices, the edge-storage token map and the licensing data
 * from those capabilities. doFullRefresh() checks online state, clock offset and authentication,
 * re-initializes when needed, and then refreshes profiles, the event subscription and analytic
 * data. Event subscription starts a PullPointEventingManager that shares the cameras and the
 * alarm/relay client. Methods that read capabilities or mediaClient need initialize() to have run
 * first, since this class assigns both only there.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.AuxiliaryCommandServiceEnum;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.LicenseFeature;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.event.RecordingJobStateEnum;
import com.meldavik.camera.driver.api.event.RecordingJobStateEvent;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.EventSubscriptionException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.eventing.EventingContext;
import com.meldavik.camera.driver.onvif.eventing.PullPointEventingManager;
import com.meldavik.camera.driver.onvif.meldavik.licensing.LicenseFeatureData;
import com.meldavik.camera.driver.onvif.meldavik.licensing.LicensingHelper;
import com.meldavik.camera.driver.util.RenderTypeUtil;
import com.meldavik.camera.onvif.profileg.OnvifProfileG;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.Invoker;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifDeviceManagementClient;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.camera.onvif.soap.OnvifUtil;
import com.meldavik.schemas.onvif.deviceio._1.GetStorageOutputs;
import com.meldavik.schemas.onvif.deviceio._1.GetStorageOutputsResponse;
import com.meldavik.schemas.onvif.deviceio._1.StorageOutput;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.vms.domain.experts.DeviceModelExpert;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.SoapResponseException;
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.UriUtil;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.onvif.ver10.recording.wsdl.GetRecordingJobs;
import org.onvif.ver10.recording.wsdl.GetRecordingJobsResponse;
import org.onvif.ver10.schema.GetRecordingJobsResponseItem;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.RecordingJobConfiguration;
import org.onvif.ver10.schema.RecordingJobSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic ONVIF device driver facade. This class delegates functionality to
 * ONVIF media/config/etc wrappers.
 *
 * @see OnvifMediaClient
 * @see OnvifIOClient
 * @see OnvifDriverConfiguration
 * @see OnvifPTZController
 */
public abstract class OnvifDeviceDriver extends BaseDeviceDriver implements OnvifMediaClient.PtzClientFactory {
    static final String FRIENDLY_NAME = "ONVIF";
    private static final Logger LOG = LoggerFactory.getLogger(OnvifDeviceDriver.class);

    /**
     * Source-token type compared in getRecordingJobs; a recording-job source is mapped only when
     * its type equals this value exactly, so its token is then taken as a media profile token.
     */
    private static final String CAMERA_IS_RECORDING_SOURCE = "http://www.onvif.org/ver10/schema/Profile";

    /**
     * Empty from the constructor until initialize() replaces it. getSourceTokens, refreshProfiles
     * and the eventing context all read this list.
     */
    protected ImmutableList<OnvifCameraDevice> cameras;
    /**
     * Stays empty until initialize() gets past device-info retrieval. Until then the alarm and
     * relay methods return empty lists or do nothing.
     */
    private Optional<OnvifIOClient> alarmRelayClient = Optional.empty();
    /**
     * May be replaced by updateCommunicationMethod after a new handshake, so other code must not
     * cache it.
     */
    protected OnvifService deviceService;
    private OnvifService eventingService;
    /**
     * Set only when the capabilities report recording support; otherwise it stays empty for the
     * driver's lifetime.
     */
    private Optional<EdgeStorage> edgeStorageOpt;
    protected OnvifDriverConfiguration driverConfig;
    protected OnvifCapabilities capabilities;
    private OnvifDeviceManagementClient deviceClient;
    /**
     * Final and taken from deviceService at construction; updateDeviceTimeOffset changes it in
     * place with set() rather than replacing the object.
     */
    private final AtomicInteger deviceTimeOffset;
    /**
     * Empty until enablePullPointEventing builds a manager, and cleared again on unsubscribe.
     * refreshEventSubscription uses this emptiness to decide whether to subscribe afresh.
     */
    private Optional<PullPointEventingManager> pullPointManager;
    private boolean sDCardCheckComplete = false;
    /**
     * Set true only at the end of a full initialize() and cleared by updateCommunicationMethod
     * when the endpoint changes. doFullRefresh re-initializes the driver while it is false.
     */
    private boolean isInitialized;
    /**
     * One single-thread scheduler per initialize(); it is null before the first initialize() and
     * shut down by shutdown().
     */
    private ScheduledExecutorService postLicensingRefreshExecutor;
    /**
     * Holds the default instance until refreshAnalyticData first replaces it, so the licensing
     * getters never see null.
     */
    private LicenseFeatureData licenseFeatureData = LicenseFeatureData.DEFAULT_INSTANCE;
    protected OnvifMediaClient mediaClient;


    /**
     * Fails with NullPointerException on a null config or service. The management client is
     * created here with the configured request timeout, but it gets its capabilities only later in
     * initialize().
     */
    public OnvifDeviceDriver(final OnvifDriverConfiguration config, final OnvifService deviceService,
                             final DriverContext driverContext) {
        super(driverContext);
        this.deviceService = Objects.requireNonNull(deviceService);
        cameras = ImmutableList.of();
        deviceTimeOffset = deviceService.getDeviceTimeOffset();
        pullPointManager = Optional.empty();
        driverConfig = Objects.requireNonNull(config);
        edgeStorageOpt = Optional.empty();
        deviceClient = new OnvifDeviceManagementClient(deviceService, config.getConfigRequestTimeOutMs());
        getContext().setProperty("CONFIG", config);
    }

    public abstract UUID getDriverId();

    public abstract int getDriverVersion();

    public ImmutableList<OnvifCameraDevice> getCameraDevices() {
        return cameras;
    }


    /**
     * Returns an empty list before initialize() creates mediaClient; afterwards it returns a copy
     * of the media client's list.
     */
    public ImmutableList<AudioInputDevice> getAudioInputDevices() {
        return mediaClient == null ? ImmutableList.of() : ImmutableList.copyOf(mediaClient.getAudioInputDevices());
    }

    public ImmutableList<MetadataDevice> getMetadataDevices() {
        return mediaClient == null ? ImmutableList.of() : mediaClient.getMetadataDevices();
    }

    /**
     * The receiver is stored before subscribing, so it is kept even if subscribing throws;
     * refreshEventSubscription can then retry with it. If subscribing throws, the SD card check
     * does not run on this call.
     */
    public void subscribeForEvents(EventReceiver receiver) throws EventSubscriptionException {
        eventReceiver = Optional.ofNullable(receiver);
        subscribeToEvents(receiver);
        if (!sDCardCheckComplete) {
            checkSDCardStatus();
        }
    }

    /**
     * Maps each storage output's status to a recording-job state: NO_MEDIA gives Missing_Sd,
     * FORMATTING and READY give Idle, RECORDING gives Active, and any other value gives Error. Any
     * failure is logged at debug and swallowed, so subscription never fails because of this check.
     */
    private void checkSDCardStatus(){
        if (capabilities.supportsMeldavikDeviceIO()) {
            try {
                List<StorageOutput> storageOutputs = capabilities.getMeldavikDeviceIOService()
                        .invoker(new GetStorageOutputs(), GetStorageOutputsResponse.class).invoke()
                        .getStorageOutputs();
                // Each output produces its own event, so a device with two outputs sends two
                // events that carry the same device and source id.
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
        // The check is marked complete even when the device lacks Meldavik device IO or the query
        // failed, so SD card status is reported at most once per driver instance rather than
        // retried on every subscription.
        sDCardCheckComplete = true;
    }

    /**
     * Stamps the event with the current UTC time and uses the device id as both device and source
     * id. The event is dropped silently when no receiver is registered.
     */
    private void sendSDCardNotification(RecordingJobStateEnum status) {
        final DateTime eventTime = new DateTime(DateTime.now(DateTimeZone.UTC));
        RecordingJobStateEvent recordingStateEvent = RecordingJobStateEvent.builder()
                .eventTime(eventTime)
                .deviceId(getDeviceInformation().getId())
                .sourceId(getDeviceInformation().getId())
                .state(status)
                .build();
        if (eventReceiver.isPresent()) {
            eventReceiver.get().newEvent(recordingStateEvent);
        }

    }

    /**
     * The manager is stopped and cleared so that the next refreshEventSubscription builds a new
     * subscription instead of refreshing the stopped one. The base class then handles removing the
     * receiver.
     */
    @Override
    public void unsubscribeFromEvents(final boolean removeEventReceiver) {
        if (pullPointManager.isPresent()) {
            pullPointManager.get().stop();
            pullPointManager = Optional.empty();
        }
        super.unsubscribeFromEvents(removeEventReceiver);
    }

    protected DeviceInformation initialize() throws Exception {
        // info stays null when the device answers 403 or the failure maps to
        // UnAuthorizedException. Capabilities are still built below, and the method then returns
        // early.
        OnvifDeviceInfo info = null;
        String vendor = "";
        String model = "";
        String firmwareVersion = "";
        try {
            info = OnvifDeviceInfo.get(deviceService);
            vendor = info.getManufacturer();
            model = info.getModelNumber();
            firmwareVersion = info.getFirmwareVersion();
        } catch (SoapResponseException ex) {
            // Only HTTP 403 is treated as bad credentials; a SOAP response with any other status
            // is rethrown unchanged.
            if (ex.getStatusCode() != 403) {
                throw ex;
            }
            context.updateAuthenticatedState(false);
        } catch (Exception ex) {
            // Other failures are converted once; only the unauthorized kind is absorbed, and every
            // other converted exception leaves initialize().
            Exception properException = toProperException(ex, "Fetching Device info");
            if (properException instanceof UnAuthorizedException) {
                LOG.debug("Failed to retrieve DeviceInformation", ex);
                context.updateAuthenticatedState(false);
            } else {
                throw properException;
            }
        }

        // Capabilities and the management client are set up even when info is missing, so
        // management calls can work on a device that refused device info.
        capabilities = new OnvifCapabilities(deviceService);
        deviceClient.init(capabilities);

        // The early return does not touch isInitialized, mediaClient or cameras. When no device
        // information has been recorded yet, a blank DeviceInformation is returned.
        if (info == null) {
            // Can't get info during probe so return last known
            return Optional.ofNullable(getDeviceInformation()).orElseGet(DeviceInformation::new);
        }

        // Every configuration override below changes the capabilities object before the media
        // client and camera devices are built from it at the end of this method.
        LOG.info("Initializing device {} vendor {} model {}", capabilities.getHost(), vendor, model);
        // If camera is blacklisted from ptz features
        if (driverConfig.isPTZBlackListed(vendor, model)) {
            capabilities.disablePTZ();
            LOG.info("This device is blacklisted for PTZ");
        } else if (!capabilities.supportsPTZ()) {
            LOG.info("This device doesn't have any PTZ Capabilities");
        }

        // Profile-creation preference and the disable check that follows are independent; a model
        // that matches both gets preferProfileCreation and then disableCreateProfiles.
        if (driverConfig.preferProfileCreation(vendor, model)) {
            LOG.info("Camera device '{}' is a {} {}, enabling profile creation",
                    getContext().getHost(), vendor, model);
            capabilities.preferProfileCreation();
        }

        if (driverConfig.isProfileCreationDisabled(vendor, model)) {
            capabilities.disableCreateProfiles();
        }


        if (driverConfig.isLensControlBlackListed(vendor, model)) {
            LOG.info("Camera device {} is blacklisted for lens control", getContext().getHost());
            capabilities.disableImaging();
        }

        // Forcing WS authentication is keyed on vendor and model, but the HTTP-authentication
        // blacklist passed along is looked up by vendor alone.
        if (driverConfig.doesDeviceRequireForcedWsAuthentication(vendor, model)) {
            capabilities.forceWsAuthentication(driverConfig.isHttpAuthenticationBlacklisted(vendor));
        }

        if (driverConfig.isMulticastBlacklisted(vendor, model)) {
            capabilities.disableMulticastStreaming();
        }

        // This case also depends on firmware version. It disables multicast streaming like the
        // blacklist above and additionally enables stopping multicast streams.
        if (driverConfig.isEvoMulticastWorkaround(vendor, model, firmwareVersion)) {
            LOG.info("Camera [{}] with model [{}] and firmware [{}] flagged for EVO multicast workaround",
                    getContext().getHost(), model, firmwareVersion);
            capabilities.disableMulticastStreaming();
            capabilities.enableStopMulticastStreaming();
        }

        // Stored per vendor and model, and later returned by forceRtspInterleaved().
        this.forceRtspInterleaved = driverConfig.isForceRtspInterleaved(vendor, model);
        LOG.debug("Reading force RTSP interleaved [{}] for [{} - {}]", forceRtspInterleaved, vendor, model);

        // The driver passes itself as the PTZ client factory, so PTZ controllers come from
        // createPtzClient. The returned device information comes from the media client, not from
        // the raw info object.
        mediaClient = new OnvifMediaClient(capabilities, info, driverConfig, getContext(), this);
        DeviceInformation deviceInfo = mediaClient.getDeviceInfo();

        LOG.debug("Initialized device: {}", deviceInfo);
        alarmRelayClient = Optional.of(new OnvifIOClient(capabilities, deviceInfo.getId()));
        // Cameras must exist before the PTZ auxiliary step and initEdgeStorage, because both
        // iterate this list.
        cameras = createCameraDevices();
        setPtzAuxiliaryCommandsIfNeeded(cameras);

        // Reads cameras and mediaClient through the token mapping, so it must follow camera
        // creation.
        initEdgeStorage(capabilities, deviceInfo);

        // Reads mediaClient.deviceInfo, so it must follow media-client creation.
        refreshAnalyticData();

        // No exception at this point, assume succeeded
        isInitialized = true;
        // This can throw DeviceNotAvailableException after isInitialized has already become true,
        // so the exception leaves initialize() with the flag set.
        updateAuthenticationStatus();
        // Replaces any scheduler left from a previous initialize(), shutting the old one down
        // first.
        setupPostLicensingRefreshExecutor();

        return deviceInfo;
    }

    /**
     * Subclasses may override this to change how failures in initialize() are classified as
     * unauthorized or fatal.
     */
    protected DriverException toProperException(final Exception ex, final String message) {
        return ExceptionUtil.toProperException(ex, message);
    }

    public Optional<EdgeStorage> getEdgeStorage(){
        return edgeStorageOpt;
    }

    /**
     * Edge storage is created only for devices that report recording support; otherwise
     * edgeStorageOpt stays empty and no token mapping is built.
     */
    private void initEdgeStorage(final OnvifCapabilities capabilities, final DeviceInformation deviceInfo){
        LOG.info("Camera information -- model [{}] serial [{}] vendor [{}]",
                deviceInfo.getModelNumber(), deviceInfo.getSerialNumber(), deviceInfo.getVendor());
        if(!capabilities.supportsRecording()){
            LOG.info("Device at {} does not support recording capabilities", getContext().getHost());
            return;
        }

        // The Profile G configuration is chosen by vendor only.
        OnvifProfileG profileG = new OnvifProfileG(capabilities, driverConfig.getProfileGConfig(deviceInfo.getVendor()));
        edgeStorageOpt = Optional.of(profileG);
        createDataSourceToRecordingTokenMapping();
    }

    /**
     * Joins three lookups into a data-source-token to recording-token map: recording jobs (profile
     * to recording), the media client (profile to video source) and the cameras (video source to
     * camera id).
     */
    protected void createDataSourceToRecordingTokenMapping() {

        if(!edgeStorageOpt.isPresent()){
            LOG.info("Device doesn't have edge recording support  host: {}", getContext().getHost());
            return;
        }

        OnvifProfileG profileG = (OnvifProfileG) edgeStorageOpt.get();
        final Map<String, String> dataSourceToRecordingTokenMap = new HashMap<>();
        final Map<String, String> recordingJobsMap = getRecordingJobs();
        final Map<String, String> dsToSrcTokenMap = getSourceTokens();

        // now combine the two maps based on SourceToken to get the DataSourceToken -> RecordingToken map
        for (Map.Entry<String, String> recJob : recordingJobsMap.entrySet()) {
            Optional<String> videoSrcToken = mediaClient.getProfileVideoSourceToken(recJob.getKey());
            // Example: job map {P1: R1}, P1's video source is VS1, camera map {VS1: cam1}, giving
            // {cam1: R1}. Profiles with no video source are skipped. When two profiles share a
            // source, whichever the HashMap yields last wins.
            videoSrcToken.ifPresent(t -> dataSourceToRecordingTokenMap.put(dsToSrcTokenMap.get(t), recJob.getValue()));
        }
        LOG.info("Data source to RecordingToken map => {}", dataSourceToRecordingTokenMap);
        profileG.setRecordingTokenMap(dataSourceToRecordingTokenMap);
    }

    /**
     * Method that returns the data source tokens per cameras
     *
     * @return a map with source token -> data source token
     */
    private Map<String, String> getSourceTokens() {
        // The camera id serves as the data source token. Cameras without a source token are left
        // out, and when two cameras share a token the later one in the list wins.
        Map<String, String> sourcesMap = new HashMap<>();
        cameras.forEach(c -> c.getSourceToken().ifPresent(t -> sourcesMap.put(t, c.getId())));

        LOG.debug("Data source mapping: {}", sourcesMap);
        return sourcesMap;
    }

    /**
     * Method that returns the recording jobs on the device
     *
     * @return a map with profile token -> recording token
     */
    private Map<String, String> getRecordingJobs() {
        // Returns an empty map when the device has no recording service.
        Map<String, String> recordingJobsMap = new HashMap<>();
        GetRecordingJobs grj = new GetRecordingJobs();
        OnvifService recordingService = capabilities.getRecordingService();
        if (recordingService != null) {
            Invoker<GetRecordingJobsResponse> invoker = recordingService.invoker(grj, GetRecordingJobsResponse.class);
            try {
                GetRecordingJobsResponse grjr = invoker.invoke();
                List<GetRecordingJobsResponseItem> jobs = grjr.getJobItem();
                for (GetRecordingJobsResponseItem job : jobs) {
                    RecordingJobConfiguration rjc = job.getJobConfiguration();
                    String recordingToken = rjc.getRecordingToken();
                    List<RecordingJobSource> sources = rjc.getSource();
                    for (RecordingJobSource src : sources) {
                        // we assume only one source, but just in case we'll iterate
                        if (src.getSourceToken().getType().contentEquals(CAMERA_IS_RECORDING_SOURCE)) {
                            // A job with several matching sources adds one entry per source. When
                            // the same profile token appears in two jobs, the later job's
                            // recording token wins.
                            recordingJobsMap.put(src.getSourceToken().getToken(), recordingToken);
                        }
                    }
                }

            } catch (Exception ex) {
                // Entries added before the failure stay in the map and are still returned.
                LOG.warn("Unable to create RecordingToken mapping due to the following exception: {}", ex);
            }
        }
        LOG.debug("Recording jobs mapping: {}", recordingJobsMap);
        return recordingJobsMap;
    }

    /**
     * The scheduler is stopped first so a pending post-licensing task cannot re-subscribe after
     * events are torn down. The receiver is kept (false) for a later subscription.
     */
    protected void shutdown() {
        shutdownPostLicensingRefreshExecutor();
        unsubscribeFromEvents(false);
    }

    /**
     * Queues an event-subscription refresh and a profile refresh, each after one second. With a
     * single worker thread they never run at the same time. Before the first initialize() or after
     * shutdown(), the method only logs.
     */
    private void schedulePostLicensingRefreshExecutor() {
        if (postLicensingRefreshExecutor != null && !postLicensingRefreshExecutor.isShutdown()) {
            postLicensingRefreshExecutor.schedule(this::refreshEventSubscription, 1, TimeUnit.SECONDS);
            postLicensingRefreshExecutor.schedule(this::refreshProfiles, 1, TimeUnit.SECONDS);
        } else {
            LOG.info("Unable to refresh event subscription and profiles for {} because the executor "
                    + "has been shutdown", getHost());
        }
    }

    /**
     * Each call gets a fresh single-thread scheduler; shutdownNow on the old one drops its queued
     * tasks.
     */
    private void setupPostLicensingRefreshExecutor() {
        shutdownPostLicensingRefreshExecutor();

        postLicensingRefreshExecutor = Executors.newScheduledThreadPool(1);
    }

    private void shutdownPostLicensingRefreshExecutor() {
        if (postLicensingRefreshExecutor != null) {
            postLicensingRefreshExecutor.shutdownNow();
        }
    }

    protected DeviceInformation doFullRefresh() {
        // The time offset is recomputed before the authentication check so it reflects the
        // device's current clock.
        updateOnlineStatus();
        updateDeviceTimeOffset();

        try {
            updateAuthenticationStatus();
        } catch (DeviceNotAvailableException e) {
            // An unreachable device triggers a new endpoint probe. If the endpoint changed,
            // isInitialized becomes false and the re-init below runs.
            LOG.warn("Driver for device at {} is not responding. Attempting to reconnect",
                    deviceService.getServiceEndpoint().getHost());
            updateCommunicationMethod();
        }
        if (!isInitialized) {
            reinitializeDriver();
        }

        // If the re-init attempt still leaves isInitialized false, the refresh ends with
        // UnAuthorizedException rather than working on missing state.
        if (!isInitialized) {
            throw new UnAuthorizedException();
        }

        // Only a changed firmware version produces a new DeviceInformation, which is pushed to the
        // media client; otherwise the last-known info is returned.
        String firmwareVersion =   OnvifDeviceInfo.getCurrentFirmwareVersion(deviceService);
        DeviceInformation info = getDeviceInformation();
        if (!firmwareVersion.equals(info.getFirmwareVersion())) {
            info = DeviceInformation.builder(info).withFirmwareVersion(firmwareVersion).build();
            mediaClient.updateDeviceInfo(info);
        }
        refreshProfiles();
        refreshEventSubscription();
        refreshAnalyticData();

        return info;
    }

    @Override
    protected void doLiteRefresh() throws Exception {
        updateDeviceTimeOffset();
        super.doLiteRefresh();
    }

    /**
     * The same sequence as camera creation: the media client reloads profiles, each camera
     * refreshes against them, and then the profile map is committed.
     */
    private void refreshProfiles() {
        mediaClient.refreshProfiles();
        cameras.forEach(OnvifCameraDevice::refresh);
        mediaClient.commitProfileMap();
    }

    /**
     * With no manager, it re-subscribes using the stored receiver, or does nothing when there is
     * none or eventing is unsupported. An existing manager is only asked to refresh its state
     * machine if needed.
     */
    private void refreshEventSubscription() {
        if (pullPointManager.isEmpty()) {
            if (!capabilities.supportsEventing()) {
                LOG.warn("Unable to refresh Event subscription. The Device ID [{}] with Hostname [{}]"
                        + " does not support the ONVIF Eventing Service.", getDriverId(), getHost());
                return;
            }
            eventReceiver.ifPresent(this::subscribeToEvents);
        } else {
            pullPointManager.get().refreshEventStateMachineIfNeeded();
        }
    }

    /**
     * Re-probes the host and, when an entry point is found, handshakes again with the same
     * credentials, JAX-RS client and WS-authentication flag. deviceService is replaced even when
     * the endpoint is unchanged; no entry point leaves everything as it was.
     */
    private void updateCommunicationMethod() {
        Host host = getContext().getHost();
        URI currentEndpoint = deviceService.getServiceEndpoint();
        // Meldavik devices are probed with HTTPS preferred, every other vendor with HTTPS not
        // preferred.
        boolean preferHttps = getContext().getDeviceInfo()
                .getVendor()
                .equalsIgnoreCase("Meldavik");
        Optional<URI> endpointOpt = OnvifHandshakeHelper.probeForEntryPoint(host, preferHttps);

        endpointOpt.ifPresent(endpoint -> {
            deviceService = OnvifHandshakeHelper.performHandshake(deviceService.getCredentials(), endpoint,
                    deviceService.getJaxRsClient(), deviceService.getMustUseWsAuthentication().get());

            if (!endpoint.equals(currentEndpoint)) {
                LOG.debug("Communication endpoint for device at {} has changed.", host);

                // A changed endpoint needs a new management client bound to the new service,
                // keeping the old timeout. The port is taken from the endpoint, with the URI's
                // default port when it has none.
                deviceClient = new OnvifDeviceManagementClient(deviceService, deviceClient.getTimeOutMs());
                getContext().setPort(UriUtil.getPortOrDefault(endpoint));

                // Clearing the flag makes the rest of doFullRefresh run reinitializeDriver.
                isInitialized = false;
            }
        });
    }

    private void reinitializeDriver() {
        // Close and re-init
        close();
        init();
    }

    /**
     * On failure only the message is logged and the previous offset stays in place.
     */
    private void updateDeviceTimeOffset() {
        try {
            deviceTimeOffset.set(OnvifHandshakeHelper.calculateDeviceTimeOffset(deviceService));
        } catch (Exception e) {
            LOG.warn("Unable to retrieve SystemDateAndTime from device '{}', reason: {}",
                    getContext().getHost(), e.getMessage());
        }
    }

    /**
     * Creates one camera per video source token, with indexes starting at 1: tokens [A, B] give
     * cameras 1 and 2. The profile map is committed once, after all cameras are built.
     */
    protected ImmutableList<OnvifCameraDevice> createCameraDevices() throws DeviceNotSupportedException {
        ImmutableList.Builder<OnvifCameraDevice> builder = ImmutableList.builder();
        int cameraIndex = 1;
        for (String sourceToken : mediaClient.getVideoSourceTokens()) {
            final OnvifCameraDevice cameraDevice = OnvifCameraDevice.builder()
                    .withIndex(cameraIndex++)
                    .withVideoSourceToken(sourceToken)
                    .withCapabilities(capabilities)
                    .withContext(getContext())
                    .withTransportPreference(getTransportPreference())
                    .withMediaClient(mediaClient).build();

            DeviceInformation info = getDeviceInformation();
            String host = capabilities.getHost();
            // Render type is decided only when device information is known. Otherwise each camera
            // keeps whatever render type it got from ONVIF.
            if (info != null) {
                boolean isGenericFisheye = driverConfig.isFisheye(info.getVendor(), info.getModelNumber());
                // It is overridden when the config marks the model as fisheye, when ONVIF gave no
                // render type, or when the vendor is a known EVO vendor; in every other case the
                // ONVIF value is kept.
                if (isGenericFisheye
                        || cameraDevice.getRenderType().isEmpty()
                        || DeviceModelExpert.isKnownEvoVendor(info.getVendor())) {
                    String renderType = RenderTypeUtil.getRenderType(info, isGenericFisheye, host);
                    cameraDevice.setRenderType(renderType);
                    LOG.info("Render type value set to [{}] for [{}]", renderType, host);
                } else {
                    LOG.info("Decided to use render type [{}] from ONVIF for [{}]",
                            cameraDevice.getRenderType(), host);
                }
            }
            builder.add(cameraDevice);
        }
        mediaClient.commitProfileMap();
        return builder.build();
    }

    /**
     * Fails when the device has no eventing service. The pull-point and base-subscription checks
     * only choose a log message, and pull-point eventing is attempted in every case.
     */
    private void subscribeToEvents(final EventReceiver receiver) throws EventSubscriptionException {
        String ip = getContext().getHost().toString();
        if(!capabilities.supportsEventing())
            throw new EventSubscriptionException("Eventing service url not provided by device '%s'.", ip);
        eventingService = capabilities.getEventingService();

        // if we can't do pull-point subscriptions, check for base subscription
        if(capabilities.supportsPullPointSubscription())
            LOG.info("Device '{}' supports WS-BaseNotification pull-point subscriptions", ip);
        else if (capabilities.supportsBaseSubscription())
            LOG.info("Device '{}' supports event subscriptions", ip);
        else
            LOG.info("Device '{}' returned false for WS-BaseNotification pull-point subscriptions, "
                  + "and event subscriptions", ip);
        enablePullPointEventing(receiver);
    }

    /**
     * The eventing context shares this driver's cameras, eventing service, receiver, context and
     * alarm/relay client with the manager. Any failure while building or starting is rethrown as
     * EventSubscriptionException.
     */
    private void enablePullPointEventing(final EventReceiver receiver) throws EventSubscriptionException {
        try {
            EventingContext ctx = EventingContext.builder()
                                                 .withCameras(cameras)
                                                 .withEventingService(eventingService)
                                                 .withEventReceiver(receiver)
                                                 .withDriverContext(getContext())
                                                 .withIOClient(alarmRelayClient)
                                                 .build();
            pullPointManager = Optional.of(new PullPointEventingManager(ctx));
            pullPointManager.get().start();
        } catch(Exception e) {
            throw new EventSubscriptionException("Pull-Point eventing not supported, reason: %s", e, e.getMessage());
        }
    }

    /**
     * Alarm inputs and relay outputs come from the IO client created in initialize(); before then
     * these return empty lists.
     */
    public ImmutableList<AlarmInput> getAlarmInputs() {
        return alarmRelayClient.map(OnvifIOClient::getAlarms).orElse(ImmutableList.of());

    }

    public ImmutableList<RelayOutput> getRelayOutputs() {
        return alarmRelayClient.map(OnvifIOClient::getRelays).orElse(ImmutableList.of());
    }

    /**
     * Before initialize() creates the IO client, this silently does nothing.
     */
    public void setRelayOutputState(final String relayId, final IOState state) throws NoSuchRelayException {
        alarmRelayClient.ifPresent(c -> c.setRelay(relayId, state));
    }

    /**
     * User, NTP, time, firmware, backup and reboot calls pass straight to the management client,
     * which was set up with capabilities in initialize().
     */
    public void updateUsers(List<User> users) throws BadRequestException {
        deviceClient.setUser(users);
    }

    public void createUsers(List<User> users) throws BadRequestException {
        deviceClient.createUsers(users);
    }

    public void deleteUsers(List<String> userNames) throws BadRequestException {
        deviceClient.deleteUser(userNames);
    }

    public List<User> getUsers() throws BadRequestException {
        return deviceClient.getUsers();
    }

    public Optional<NtpInformation> getNTPSettings() throws BadRequestException {
        return deviceClient.getNTPSettings();
    }

    public void setNTPSettings(final NtpInformation information) throws BadRequestException {
        // A new NTP configuration can move the device clock, so the cached offset is recomputed
        // right away.
        deviceClient.setNTPSettings(information);
        updateDeviceTimeOffset();
    }

    public SystemDateTime getSystemDateTime() throws BadRequestException {
        return deviceClient.getSystemDateTime();
    }

    public void setSystemDateTime(DateTimeSource timeSource, boolean enableDst,
                                  Optional<DateTime> currentUtcTime, Optional<String> timeZoneName) {
        deviceClient.setSystemDateTime(timeSource, enableDst, currentUtcTime, timeZoneName);
        // The device clock was just changed, so the cached offset is recomputed.
        updateDeviceTimeOffset();
    }

    public boolean upgradeSystemFirmware(File firmwareFile, boolean alsoDeleteFirmwareFile) {
        return deviceClient.upgradeSystemFirmware(firmwareFile, alsoDeleteFirmwareFile);
    }

    public void reboot() {
        deviceClient.reboot();
    }

    public FileAttachment getDeviceBackup(int backupSettingConnectTimeOutMs, int backupSettingReadTimeOutMs) {
        return deviceClient.getDeviceBackup(backupSettingConnectTimeOutMs, backupSettingReadTimeOutMs);
    }

    public boolean restore(byte[] data) {
        return deviceClient.restore(data);
    }

    /**
     * Falls back to admin/admin while no device information is known; afterwards it uses the
     * vendor's configured defaults, which may be empty.
     */
    public Optional<Credentials> getDefaultCredentials() {
        DeviceInformation info = getDeviceInformation();
        if(info == null) {
            return Optional.of(new Credentials("admin", "admin"));
        }
        return driverConfig.getDefaultCredentials(info.getVendor());
    }

    /**
     * Fetches users as a credential check; a non-empty list means authenticated. An empty list is
     * confirmed by reading device info, and success or failure of that sets the state.
     * Unauthorized failures set the state to false, while any other failure becomes
     * DeviceNotAvailableException.
     */
    public void updateAuthenticationStatus() {
        try {
            List<User> users;
            try {
                users = getUsers();
            } catch (Soap12FaultException | SoapUnauthorizedException e) {
                // Get time correction and Retry
                updateDeviceTimeOffset();
                // The retry runs only once; a second failure goes to the outer handlers below.
                users = getUsers();
            }

            if (users.isEmpty()) {
                try {
                    OnvifDeviceInfo.get(deviceService);
                    context.updateAuthenticatedState(true);
                } catch(Exception ex) {
                    context.updateAuthenticatedState(false);
                }
            } else {
                context.updateAuthenticatedState(true);
            }

        } catch (SoapUnauthorizedException e) {
            context.updateAuthenticatedState(false);
        } catch (Soap12FaultException e) {
            // A SOAP 1.2 fault counts as bad credentials only when it is an unauthorized fault;
            // any other fault means the device is not available.
            if (OnvifUtil.isUnauthorizedFault(e)) {
                context.updateAuthenticatedState(false);
            } else {
                throw new DeviceNotAvailableException(e);
            }
        } catch (Exception e) {
            // An exception that is already DeviceNotAvailableException is rethrown as is, so it is
            // not wrapped twice.
            Throwables.throwIfInstanceOf(e, DeviceNotAvailableException.class);
            throw new DeviceNotAvailableException(e);
        }
    }

    /**
     * Used by the media client to build PTZ controllers; subclasses can override this to supply
     * vendor-specific controllers.
     */
    @Override
    public OnvifPTZController createPtzClient(OnvifCapabilities capabilities, String profileToken,
                                               PTZConfiguration ptzConfiguration) {
        return new GenericOnvifPtzClient(capabilities, profileToken, ptzConfiguration);
    }

    public Set<Capabilities> getDeviceCapabilities() {
        return deviceClient.getCapabilities();
    }

    public Set<String> getAuxiliaryCommands(AuxiliaryCommandServiceEnum auxiliaryCommandServiceEnum) {
        return capabilities.getAuxiliaryCommands(auxiliaryCommandServiceEnum);
    }

    public void triggerAuxiliaryCommand(String command, AuxiliaryCommandServiceEnum auxiliaryCommandServiceEnum) {
        capabilities.triggerAuxiliaryCommand(command, auxiliaryCommandServiceEnum);
    }

    public boolean supportsProfileM() {
        return capabilities.supportsProfileM();
    }

    /**
     * Both licensing getters return data from the last refreshAnalyticData call, or the default
     * instance before the first one.
     */
    public ImmutableSet<String> getLicensableFeatures() {
        return licenseFeatureData.getAvailableFeatures();
    }

    public ImmutableSet<LicenseFeature> getLicensedFeatures() {
        return licenseFeatureData.getLicensedFeatures();
    }

    private void refreshAnalyticData() {
        // Needs mediaClient, so calling this before initialize() builds it fails.
        licenseFeatureData = LicensingHelper.getLicenseFeatureData(capabilities, mediaClient.deviceInfo);
    }

    /**
     * Sends the requested features with the current license file version and an empty second set.
     * On success it queues the delayed refreshes and also runs a full refresh immediately, so
     * profiles and events are refreshed twice.
     */
    public boolean installFeatures(Set<LicenseFeature> features) {
        final LicenseFeatureData newLicenseFeatureData = new LicenseFeatureData(
                licenseFeatureData.getLicenseFileVersionNumber(),
                ImmutableSet.copyOf(features),
                ImmutableSet.of());
        boolean isSucceeded =  LicensingHelper.installFeatures(capabilities, newLicenseFeatureData, mediaClient.deviceInfo);
        if (isSucceeded) {
            schedulePostLicensingRefreshExecutor();
            doFullRefresh();
        }
        return isSucceeded;
    }

    /**
     * On success, the delayed refreshes are queued and only the licensing data is reloaded right
     * away, without a full refresh.
     */
    public boolean removeAllFeatures() {
        boolean isSucceeded = LicensingHelper.removeAllFeatures(capabilities);
        if (isSucceeded) {
            schedulePostLicensingRefreshExecutor();
            refreshAnalyticData();
        }
        return isSucceeded;
    }

    /**
     * Returns the device service endpoint with its path removed, keeping scheme, host and port;
     * the result is always present.
     */
    public Optional<String> getWebappUrl() {
        String webappUrl =
                UriBuilder.fromUri(deviceService.getServiceEndpoint()).replacePath("").build().toString();
        return Optional.of(webappUrl);
    }

    /**
     * Uses only the first camera whose PTZ client is a GenericOnvifPtzClient. It registers that
     * client's auxiliary commands with its media profile token when there are any, and then stops,
     * even if the set was empty.
     */
    private void setPtzAuxiliaryCommandsIfNeeded(ImmutableList<OnvifCameraDevice> onvifCameraDevices) {
        for (final OnvifCameraDevice cameraDevice : onvifCameraDevices) {
            OnvifPTZController onvifPtzController = cameraDevice.getPtzClient().orElse(null);
            if (onvifPtzController != null && onvifPtzController instanceof GenericOnvifPtzClient) {
                GenericOnvifPtzClient ptzClient = (GenericOnvifPtzClient) onvifPtzController;
                Set<String> ptzAuxCommands = ptzClient.getAuxiliaryCommands();
                String mediaProfileToken = ptzClient.getMediaProfileToken();
                if (!ptzAuxCommands.isEmpty()) {
                    capabilities.setPtzAuxCommandData(ptzAuxCommands, mediaProfileToken);
                }
                return;
            }
        }
    }

    public boolean forceRtspInterleaved(){
        // The value is set per vendor and model in initialize().
        LOG.debug("Requesting RTSP Interleaved [{}] for [{}]", forceRtspInterleaved, capabilities.getHost());
        return forceRtspInterleaved;
    }

}
