/*
 * Drives a generic ONVIF device through its lifecycle and exposes its cameras, IO, users, time
 * settings and licensing. The constructor wraps the supplied SOAP service in a device-management
 * client. initialize() then fetches device info, builds capabilities, trims them by per-vendor and
 * per-model configuration, and creates the media client, IO client, camera devices, edge storage
 * and license data in that order. A full refresh rechecks the time offset and authentication,
 * probes for a new endpoint when the device stops answering, reinitializes when needed, and then
 * refreshes firmware version, profiles, events and license data. Events flow through a pull-point
 * manager that exists only while subscribed. License changes schedule background refreshes on a
 * single-thread executor that initialize() creates.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.AuxiliaryCommand;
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
import com.meldavik.camera.onvif.profileg.OnvifProfileG;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifDeviceManagementClient;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.camera.onvif.soap.OnvifUtil;
import com.meldavik.schemas.onvif.deviceio._1.GetStorageOutputs;
import com.meldavik.schemas.onvif.deviceio._1.GetStorageOutputsResponse;
import com.meldavik.schemas.onvif.deviceio._1.StorageOutput;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.SoapResponseException;
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.UriUtil;

import java.io.File;
import java.net.URI;
import java.util.List;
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
import org.onvif.ver10.schema.PTZConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic ONVIF device implementation.
 **/
public abstract class OnvifDeviceDriver extends BaseDeviceDriver implements OnvifMediaClient.PtzClientFactory {

    /**
     * DO NOT MODIFY!!!!
     */
    static final String FRIENDLY_NAME = "ONVIF";
    private static final Logger LOG = LoggerFactory.getLogger(OnvifDeviceDriver.class);
    /**
     * Starts as an empty list and is replaced in initialize() with one device per video source
     * token.
     */
    protected ImmutableList<OnvifCameraDevice> cameras;
    /**
     * Capabilities of this device
     */
    protected OnvifCapabilities capabilities;
    /**
     * Driver Configuration
     */
    protected OnvifDriverConfiguration driverConfig;
    /**
     * Stays null until initialize() has authenticated device info, so the audio and metadata
     * getters check it for null.
     */
    protected OnvifMediaClient mediaClient;
    /**
     * Replaced by updateCommunicationMethod() after a handshake with a probed endpoint, so readers
     * must not cache it.
     */
    protected OnvifService deviceService;
    /**
     * Empty until initialize() runs, which makes the alarm and relay getters return empty lists
     * and setRelayOutputState do nothing.
     */
    private Optional<OnvifIOClient> alarmRelayClient = Optional.empty();
    /**
     * Reassigned from capabilities on each subscription attempt and handed to the pull-point
     * manager.
     */
    private OnvifService eventingService;
    /**
     * Set only when the device reports recording support; otherwise it keeps its empty value.
     */
    private Optional<EdgeStorage> edgeStorageOpt;
    /**
     * Rebuilt with the same timeout whenever the communication endpoint changes.
     */
    private OnvifDeviceManagementClient deviceClient;
    /**
     * Offset between the time on the device and the NVR
     */
    private final AtomicInteger deviceTimeOffset;
    /**
     * Present only while a pull-point subscription exists; when empty, refreshEventSubscription()
     * subscribes again using the stored receiver.
     */
    private Optional<PullPointEventingManager> pullPointManager;
    /**
     * Set after the first check attempt, whether it succeeded or not, so later subscriptions skip
     * the SD card query.
     */
    private boolean sDCardCheckComplete = false;
    /**
     * Set true at the end of a successful initialize() and cleared when the endpoint changes;
     * doFullRefresh() reinitializes while it is false.
     */
    private boolean isInitialized;
    /**
     * Created at the end of initialize() and shut down in shutdown() or before it is recreated.
     */
    private ScheduledExecutorService postLicensingRefreshExecutor;

    /**
     * Holds the default instance until refreshAnalyticData() first reads license data from the
     * device.
     */
    private LicenseFeatureData licenseFeatureData = LicenseFeatureData.DEFAULT_INSTANCE;

    /**
     * ONVIF Device constructor
     **/
    public OnvifDeviceDriver(final OnvifDriverConfiguration config,
                             final OnvifService deviceService,
                             final DriverContext driverContext) {
        super(driverContext);
        this.deviceService = Objects.requireNonNull(deviceService);
        this.cameras = ImmutableList.of();
        // The field is final; updateDeviceTimeOffset() changes it in place with set() and never
        // replaces the object.
        this.deviceTimeOffset = deviceService.getDeviceTimeOffset();
        this.pullPointManager = Optional.empty();
        this.driverConfig = Objects.requireNonNull(config);
        this.edgeStorageOpt = Optional.empty();
        // The request timeout given here is carried over when updateCommunicationMethod() rebuilds
        // this client.
        this.deviceClient = new OnvifDeviceManagementClient(deviceService, config.getConfigRequestTimeOutMs());
        // Publishes the configuration in the shared driver context under the "CONFIG" key.
        this.getContext().setProperty("CONFIG", config);
    }

    public abstract UUID getDriverId();

    public abstract int getDriverVersion();

    public ImmutableList<OnvifCameraDevice> getCameraDevices() {
        return this.cameras;
    }

    public ImmutableList<AudioInputDevice> getAudioInputDevices() {
        // Before initialize() there is no media client, so an empty list is returned instead of
        // failing.
        return this.mediaClient == null
               ? ImmutableList.of()
               : ImmutableList.copyOf(this.mediaClient.getAudioInputDevices());
    }

    public ImmutableList<MetadataDevice> getMetadataDevices() {
        return this.mediaClient == null
               ? ImmutableList.of()
               : this.mediaClient.getMetadataDevices();
    }

    public void subscribeForEvents(final EventReceiver receiver) throws EventSubscriptionException {
        // Stored before subscribing so that refreshEventSubscription() can subscribe again later;
        // a null receiver becomes an empty Optional.
        eventReceiver = Optional.ofNullable(receiver);
        subscribeToEvents(receiver);
        // Send an event with current SD card status if a recording drive is installed
        if (!sDCardCheckComplete) {
            // Reached only when subscribeToEvents() did not throw, because its exception leaves
            // this method first.
            checkSDCardStatus();
        }
    }

    /**
     * Requires capabilities to be set. Sends one event per storage output, so a device with one
     * RECORDING and one NO_MEDIA output yields Active and then Missing_Sd. Any failure of the
     * query is logged at debug level and swallowed.
     */
    private void checkSDCardStatus() {
        if (this.capabilities.supportsMeldavikDeviceIO()) {
            try {
                List<StorageOutput> storageOutputs = ((GetStorageOutputsResponse) this.capabilities
                        .getMeldavikDeviceIOService()
                        .invoker(new GetStorageOutputs(), GetStorageOutputsResponse.class)
                        .invoke()).getStorageOutputs();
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
                        // Any status not named above is reported as an error state.
                        default:
                            sendSDCardNotification(RecordingJobStateEnum.Error);
                            break;
                    }
                });
            } catch (Exception ex) {
                LOG.debug("Failed to retrieve SD card information", ex);
            }
        }
        // Runs even when the device lacks the IO service or the query failed, so the check is
        // attempted only once.
        sDCardCheckComplete = true;
    }

    private void sendSDCardNotification(RecordingJobStateEnum status) {
        DateTime eventTime = new DateTime(DateTime.now(DateTimeZone.UTC));
        // Device and source ids are both the device id, because the state belongs to the device as
        // a whole.
        RecordingJobStateEvent recordingStateEvent = RecordingJobStateEvent.builder()
                .eventTime(eventTime)
                .deviceId(this.getDeviceInformation().getId())
                .sourceId(this.getDeviceInformation().getId())
                .state(status)
                .build();
        // With no receiver stored the event is built and then dropped.
        if (eventReceiver.isPresent()) {
            eventReceiver.get().newEvent(recordingStateEvent);
        }
    }

    @Override
    public void unsubscribeFromEvents(boolean removeEventReceiver) {
        // Stops the manager and clears it so that the next refresh or subscription creates a new
        // one.
        if (this.pullPointManager.isPresent()) {
            this.pullPointManager.get().stop();
            this.pullPointManager = Optional.empty();

        }

        super.unsubscribeFromEvents(removeEventReceiver);
    }

    /**
     * Initialize the driver.
     *
     * @throws Exception
     */
    protected DeviceInformation initialize() throws Exception {
        // Vendor and model default to empty strings, which are then used for the configuration
        // lookups when device info cannot be read.
        OnvifDeviceInfo info = null;
        String vendor = "";
        String model = "";
        try {
            info = OnvifDeviceInfo.get(this.deviceService);
            vendor = info.getManufacturer();
            model = info.getModelNumber();
        } catch (SoapResponseException ex) {
            // HTTP 403 marks the driver unauthenticated and lets initialization continue; any
            // other status is rethrown.
            if (ex.getStatusCode() == 403) {
                this.isAuthenticated = false;
            } else {
                throw ex;
            }
        } catch (Exception ex) {
            // Other failures are converted to driver exceptions; only an UnAuthorizedException is
            // tolerated, and the rest are thrown.
            Exception driverException = toProperException(ex, "Fetching Device info");

            if (driverException instanceof UnAuthorizedException) {
                LOG.debug("Failed to retrieve DeviceInformation", ex);
                this.isAuthenticated = false;

            } else {
                throw driverException;
            }
        }
        // Capabilities are built even when unauthenticated; the auxiliary command mapping is
        // chosen by vendor, which is empty in that case.
        this.capabilities = new OnvifCapabilities(this.deviceService, this.driverConfig.getAuxCommandToCommandString(vendor));
        this.deviceClient.init(this.capabilities);
        // If we're not authenticated, return what we have on file.
        if (info == null) {
            // On the unauthenticated path this returns the info already on file, or an empty
            // DeviceInformation, without setting isInitialized, so the next full refresh tries
            // again.
            return Optional.ofNullable(this.getDeviceInformation()).orElseGet(DeviceInformation::new);
        }
        // Disable PTZ for camera devices whose capabilities are blacklisted
        if (this.driverConfig.isPTZBlackListed(vendor, model)) {
            this.capabilities.disablePTZ();
            LOG.info("This device is blacklisted for PTZ");
        } else {
            if (!this.capabilities.supportsPTZ()) {
                LOG.info("This device doesn't have any PTZ Capabilities");
            }
        }
        // Disable profile creation on devices that can't support dynamically created profiles.
        if (this.driverConfig.isProfileCreationDisabled(vendor, model)) {
            LOG.info(
                    "Camera device '{}' is a {} {}, disabling profile creation",
                    this.getContext().getHost(), vendor, model);
            this.capabilities.disableCreateProfiles();
        }
        if (this.driverConfig.isLensControlBlackListed(vendor, model)) {
            LOG.info("Camera device {} is blacklisted for lens control", this.getContext().getHost());
            this.capabilities.disableImaging();
        }

        if (this.driverConfig.doesDeviceRequireForcedWsAuthentication(vendor, model)) {
            // Turns on WS authentication on the device service for models configured to require
            // it.
            this.deviceService.getWsAuthenticationEnabled().set(true);
        }

        if (this.driverConfig.isMulticastBlacklisted(vendor, model)) {
            this.capabilities.disableMulticastStreaming();
        }
        // Passes this driver as the PTZ client factory, so the media client gets its PTZ
        // controllers from createPtzClient.
        this.mediaClient = new OnvifMediaClient(this.capabilities,
                                                info,
                                                this.driverConfig,
                                                this.getContext(),
                                                this);
        DeviceInformation deviceInfo = this.mediaClient.getDeviceInfo();
        LOG.debug("Initialized device: {}", deviceInfo);
        this.alarmRelayClient = Optional.of(new OnvifIOClient(this.capabilities, deviceInfo.getId()));
        // Camera creation needs the media client. Edge storage needs the device info, and the
        // analytic refresh reads the media client's device info.
        this.cameras = createCameraDevices();
        initEdgeStorage(this.capabilities, deviceInfo);
        refreshAnalyticData();
        // Set before updateAuthenticationStatus(); if that throws DeviceNotAvailableException,
        // initialize() exits and the refresh executor is not created.
        this.isInitialized = true;
        updateAuthenticationStatus();
        setupPostLicensingRefreshExecutor();

        return deviceInfo;
    }

    /**
     * Subclasses can override this to map device errors differently.
     */
    protected DriverException toProperException(Exception ex, String message) {
        return ExceptionUtil.toProperException(ex, message);
    }

    public Optional<EdgeStorage> getEdgeStorage() {
        return edgeStorageOpt;
    }

    private void initEdgeStorage(final OnvifCapabilities capabilities,
                                 final DeviceInformation deviceInfo) {
        LOG.info("Camera information -- model [{}] serial [{}] vendor [{}]",
                 deviceInfo.getModelNumber(),
                 deviceInfo.getSerialNumber(),
                 deviceInfo.getVendor());
        // Without recording support edgeStorageOpt keeps its earlier value, which starts empty.
        if (!capabilities.supportsRecording()) {
            LOG.info("Device at {} does not support recording capabilities", this.getContext().getHost());
            return;
        }
        // The Profile G settings are chosen by the device vendor from the driver configuration.
        final OnvifProfileG profileG =
                new OnvifProfileG(capabilities, this.driverConfig.getProfileGConfig(deviceInfo.getVendor()));
        edgeStorageOpt = Optional.of(profileG);
    }

    /**
     * Shutdown the driver.
     */
    protected void shutdown() {
        // Pending license refreshes are cancelled before the event subscription is torn down;
        // false keeps the stored event receiver.
        shutdownPostLicensingRefreshExecutor();
        unsubscribeFromEvents(false);
    }

    /**
     * When no executor exists or it is shut down, the request is only logged. Both tasks use the
     * same one-second delay, so the single thread runs them one after the other.
     */
    private void schedulePostLicensingRefreshExecutor() {
        if (postLicensingRefreshExecutor == null || postLicensingRefreshExecutor.isShutdown()) {
            LOG.info("Unable to refresh event subscription and profiles for {} because the executor has been shutdown", getHost());
        } else {
            // Run refresh in the background after a short delay
            postLicensingRefreshExecutor.schedule(this::refreshEventSubscription, 1, TimeUnit.SECONDS);
            postLicensingRefreshExecutor.schedule(this::refreshProfiles, 1, TimeUnit.SECONDS);
        }
    }

    private void setupPostLicensingRefreshExecutor() {
        shutdownPostLicensingRefreshExecutor();
        // Any earlier executor is shut down first, so reinitialization does not leave an extra
        // thread running.
        postLicensingRefreshExecutor = Executors.newScheduledThreadPool(1);
    }

    private void shutdownPostLicensingRefreshExecutor() {
        if (null != postLicensingRefreshExecutor) {
            // shutdownNow() cancels scheduled refreshes that have not started and interrupts one
            // that is running.
            postLicensingRefreshExecutor.shutdownNow();
        }
    }

    protected DeviceInformation doFullRefresh() {
        // The offset is refreshed first; updateAuthenticationStatus() also recomputes it before
        // its retry.
        updateDeviceTimeOffset();
        try {
            updateAuthenticationStatus();
        } catch (DeviceNotAvailableException e) {
            LOG.warn("Driver for device at {} is not responding. Attempting to reconnect", this.deviceService.getServiceEndpoint().getHost());
            // Probes for a new endpoint; if the endpoint changed, this clears isInitialized and
            // forces reinitialization below.
            updateCommunicationMethod();
        }
        if (!isInitialized){
            // Covers a driver that never finished initializing, one that stayed unauthenticated in
            // initialize(), and one whose endpoint changed.
            reinitializeDriver();
        }

        // At this point, either we're still not initialized and the device is not available or the device is available and we have reinitialized.
        if (!isInitialized) {
            throw new UnAuthorizedException();
        }

        // Only firmware is reread; if it changed, for example from 1.0 to 1.1, a copy of the
        // stored info with the new version is pushed to the media client.
        String firmwareVersion = OnvifDeviceInfo.getCurrentFirmwareVersion(this.deviceService);
        DeviceInformation info = this.getDeviceInformation();
        if (!firmwareVersion.equals(info.getFirmwareVersion())) {
            info = DeviceInformation.builder(info).withFirmwareVersion(firmwareVersion).build();
            mediaClient.updateDeviceInfo(info);
        }
        // Profiles are refreshed before events and license data, so the event subscription is
        // rebuilt against current profiles.
        refreshProfiles();
        refreshEventSubscription();
        refreshAnalyticData();
        return info;
    }

    @Override
    protected void doLiteRefresh() throws Exception {
        // A lite refresh adds only the time offset update to the base class refresh.
        updateDeviceTimeOffset();
        super.doLiteRefresh();
    }

    /**
     * The media client refreshes its profiles, each camera then refreshes against them, and only
     * then is the profile map committed.
     */
    private void refreshProfiles() {
        this.mediaClient.refreshProfiles();
        this.cameras.forEach(OnvifCameraDevice::refresh);
        this.mediaClient.commitProfileMap();
    }

    private void refreshEventSubscription() {
        // With no manager, subscribes again only if a receiver was stored. Otherwise the existing
        // manager refreshes its state machine when it decides it must.
        if (pullPointManager.isEmpty()) {
            eventReceiver.ifPresent(this::subscribeToEvents);
        } else {
            pullPointManager.get().refreshEventStateMachineIfNeeded();
        }
    }

    /**
     * If probing finds no endpoint, nothing changes. If it finds one, the service is replaced
     * after a handshake that reuses the current credentials and JAX-RS client. The management
     * client, port and initialization flag are reset only when the endpoint differs from the
     * current one.
     */
    private void updateCommunicationMethod() {
        Host host = this.getContext().getHost();
        URI currentEndpoint = this.deviceService.getServiceEndpoint();
        // HTTPS is preferred when probing only for devices whose recorded vendor matches "Meldavik"
        // in any letter case.
        boolean preferHttps = this.getContext().getDeviceInfo().getVendor().equalsIgnoreCase("Meldavik");
        Optional<URI> endpointOpt = OnvifHandshakeHelper.probeForEntryPoint(host, preferHttps);
        endpointOpt.ifPresent(endpoint -> {
            this.deviceService = OnvifHandshakeHelper.performHandshake(this.deviceService.getCredentials(), endpoint, this.deviceService.getJaxRsClient());
            if (!endpoint.equals(currentEndpoint)) {
                LOG.debug("Communication endpoint for device at {} has changed.", host);
                this.deviceClient = new OnvifDeviceManagementClient(this.deviceService, this.deviceClient.getTimeOutMs());
                getContext().setPort(UriUtil.getPortOrDefault(endpoint));
                this.isInitialized = false;
            }
        });
    }

    /**
     * Tear down and recreate the entire driver to make sure everything is good to go
     */
    private void reinitializeDriver() {
        // Uses the base class close() and init() to rebuild the driver state from scratch.
        close();
        init();
    }

    private void updateDeviceTimeOffset() {
        try {
            // On failure the warning is logged and the previous offset stays in place.
            this.deviceTimeOffset.set(OnvifHandshakeHelper.calculateDeviceTimeOffset(this.deviceService));
        } catch (Exception e) {
            LOG.warn("Unable to retrieve SystemDateAndTime from device '{}', reason: {}", getContext().getHost(),
                    e.getMessage());
        }
    }

    /**
     * Creates a camera device for each video source of this device
     *
     * @throws DeviceNotSupportedException
     */
    protected ImmutableList<OnvifCameraDevice> createCameraDevices() throws DeviceNotSupportedException {
        final ImmutableList.Builder<OnvifCameraDevice> builder = ImmutableList.builder();
        final ImmutableList<String> sourceTokens = this.mediaClient.getVideoSourceTokens();
        // Camera indexes are 1-based while list access is 0-based; three tokens give indexes 1, 2
        // and 3 for positions 0, 1 and 2.
        for (int i = 1, sourceTokensSize = sourceTokens.size(); i <= sourceTokensSize; i++) {
            final String sourceToken = sourceTokens.get(i - 1);
            builder.add(OnvifCameraDevice.builder()
                    .withIndex(i)
                    .withVideoSourceToken(sourceToken)
                    .withCapabilities(this.capabilities)
                    .withContext(getContext())
                    .withTransportPreference(getTransportPreference())
                    .withMediaClient(this.mediaClient)
                    .build());
        }
        // The profile map is committed once, after every camera has been built.
        this.mediaClient.commitProfileMap();
        return builder.build();
    }

    private void subscribeToEvents(final EventReceiver receiver)
            throws EventSubscriptionException {
        // The host string is used only in log and error messages.
        final String ip = this.getContext().getHost().toString();
        if (!capabilities.supportsEventing()) {
            // Without an eventing service no manager is created, and the caller gets this
            // exception.
            throw new EventSubscriptionException("Eventing service url not provided by device '%s'.", ip);
        } else {
            this.eventingService = capabilities.getEventingService();
        }
        // These branches only log; pull-point eventing is attempted whichever kind of subscription
        // is reported.
        if (capabilities.supportsPullPointSubscription()) {
            LOG.info("Device '{}' supports WS-BaseNotification pull-point subscriptions", ip);
        } else if (capabilities.supportsBaseSubscription()) {
            LOG.info("Device '{}' supports event subscriptions", ip);
        } else {
            LOG.info("Device '{}' returned false for WS-BaseNotification pull-point subscriptions, and event subscriptions", ip);
        }
        enablePullPointEventing(receiver);
    }

    private void enablePullPointEventing(final EventReceiver receiver)
            throws EventSubscriptionException {
        try {
            // The context captures the current camera list and IO client, so a later
            // reinitialization needs a new subscription to see new ones.
            final EventingContext ctx = EventingContext.builder()
                    .withCameras(this.cameras)
                    .withEventingService(this.eventingService)
                    .withEventReceiver(receiver)
                    .withDriverContext(this.getContext())
                    .withIOClient(this.alarmRelayClient)
                    .build();
            this.pullPointManager = Optional.of(new PullPointEventingManager(ctx));
            this.pullPointManager.get().start();
        } catch (final Exception e) {
            // Any failure while building or starting the manager is wrapped with its message.
            throw new EventSubscriptionException("Pull-Point eventing not supported, reason: %s", e, e.getMessage());
        }
    }

    public ImmutableList<AlarmInput> getAlarmInputs() {
        return this.alarmRelayClient.map(OnvifIOClient::getAlarms).orElse(ImmutableList.of());
    }

    public ImmutableList<RelayOutput> getRelayOutputs() {
        return this.alarmRelayClient.map(OnvifIOClient::getRelays).orElse(ImmutableList.of());
    }

    public void setRelayOutputState(final String relayId, final IOState state) throws NoSuchRelayException {
        // Does nothing when the IO client has not been created by initialize().
        this.alarmRelayClient.ifPresent(c -> c.setRelay(relayId, state));
    }

    public void updateUsers(final List<User> users) throws BadRequestException {
        this.deviceClient.setUser(users);
    }

    public void createUsers(final List<User> users) throws BadRequestException {
        this.deviceClient.createUsers(users);
    }

    public void deleteUsers(final List<String> userNames) throws BadRequestException {
        this.deviceClient.deleteUser(userNames);
    }

    public List<User> getUsers() throws BadRequestException {
        return this.deviceClient.getUsers();
    }

    public Optional<NtpInformation> getNTPSettings() throws BadRequestException {
        return this.deviceClient.getNTPSettings();
    }

    public void setNTPSettings(final NtpInformation information) throws BadRequestException {
        // Recomputes the offset because the device clock source may have changed.
        this.deviceClient.setNTPSettings(information);
        updateDeviceTimeOffset();
    }

    public SystemDateTime getSystemDateTime() throws BadRequestException {
        return this.deviceClient.getSystemDateTime();
    }

    public void setSystemDateTime(final DateTimeSource timeSource, final boolean enableDst,
                                  final Optional<DateTime> currentUtcTime, final Optional<String> timeZoneName) {
        this.deviceClient.setSystemDateTime(timeSource, enableDst, currentUtcTime, timeZoneName);
        // Recomputes the offset after the device clock or time zone has been set.
        updateDeviceTimeOffset();
    }

    public boolean upgradeSystemFirmware(final File firmwareFile) {
        // The connection reset flag is true only for one specific model number read from the
        // context's device info.
        boolean needsConnectionResetHack = "IMD2007-1ES".equals(getContext().getDeviceInfo().getModelNumber());
        return this.deviceClient.upgradeSystemFirmware(firmwareFile, needsConnectionResetHack);
    }

    public void reboot() {
        this.deviceClient.reboot();
    }

    public FileAttachment getDeviceBackup(final int backupSettingConnectTimeOutMs,
                                          final int backupSettingReadTimeOutMs) {
        return this.deviceClient.getDeviceBackup(backupSettingConnectTimeOutMs, backupSettingReadTimeOutMs);
    }

    public boolean restore(final byte[] data) {
        return this.deviceClient.restore(data);
    }

    /**
     * Reads the user list, and on a SOAP fault or unauthorized reply recomputes the time offset
     * and retries once. A non-empty list means authenticated; an empty one falls back to whether
     * device info can be fetched. Unauthorized results mark the driver unauthenticated. Other
     * faults and errors become DeviceNotAvailableException, and an existing one is rethrown
     * unchanged.
     */
    private void updateAuthenticationStatus() {
        try {
            List<User> users;
            try {
                users = this.getUsers();
            } catch (Soap12FaultException | SoapUnauthorizedException e) {
                updateDeviceTimeOffset();
                // A second failure here is not caught locally and reaches the outer handlers
                // below.
                users = this.getUsers();
            }

            // A non-empty user list means the driver is authenticated; otherwise
            // fall back to fetching the device information.

            if (users.isEmpty()) {
                try {
                    OnvifDeviceInfo.get(this.deviceService);
                    this.isAuthenticated = true;
                } catch (Exception ex) {
                    this.isAuthenticated = false;
                }
            } else {
                this.isAuthenticated = true;
            }
        } catch (SoapUnauthorizedException e) {
            this.isAuthenticated = false;
        } catch (Soap12FaultException e) {
            if (OnvifUtil.isUnauthorizedFault(e)) {
                this.isAuthenticated = false;
            } else {
                throw new DeviceNotAvailableException(e);
            }
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DeviceNotAvailableException.class);
            throw new DeviceNotAvailableException(e);
        }
    }

    public Optional<Credentials> getDefaultCredentials() {
        final DeviceInformation info = this.getDeviceInformation();
        if (null == info) {
            // With no device info known, a fixed fallback user name and password pair is offered.
            return Optional.of(new Credentials("admin", "admin"));
        } else {
            // Once the device info is known, the vendor's defaults come from configuration and may
            // be empty.
            return this.driverConfig.getDefaultCredentials(info.getVendor());
        }
    }

    @Override
    public OnvifPTZController createPtzClient(final OnvifCapabilities capabilities, final String profileToken,
                                              final PTZConfiguration ptzConfiguration) {
        // Builds the generic controller for each profile; subclasses can override this to supply
        // vendor-specific PTZ control.
        return new GenericOnvifPtzClient(capabilities, profileToken, ptzConfiguration);
    }

    public Set<Capabilities> getDeviceCapabilities() {
        return deviceClient.getCapabilities();
    }

    public ImmutableSet<AuxiliaryCommand> getAuxiliaryCommands() {
        return this.capabilities.getAuxiliaryCommands();
    }

    public void triggerAuxiliaryCommand(AuxiliaryCommand command) {
        this.capabilities.triggerAuxiliaryCommand(command);
    }

    public ImmutableSet<String> getLicensableFeatures() {
        // Both license getters return data from the last refreshAnalyticData() call, or the
        // default instance before it.
        return this.licenseFeatureData.getAvailableFeatures();
    }

    public ImmutableSet<LicenseFeature> getLicensedFeatures() {
        return this.licenseFeatureData.getLicensedFeatures();
    }

    private void refreshAnalyticData() {
        // Reads the media client's device info, so this can only run after initialize() has
        // created the media client.
        this.licenseFeatureData = LicensingHelper.getLicenseFeatureData(this.capabilities, this.mediaClient.deviceInfo);
    }

    /**
     * Sends the requested features as new license data that keeps the current license file version
     * and has an empty second set. On success it schedules background refreshes and also runs a
     * full refresh right away, which refreshes license data too.
     */
    public boolean installFeatures(final Set<LicenseFeature> features) {
        boolean isSucceeded = LicensingHelper.installFeatures(this.capabilities,
                                                              new LicenseFeatureData(licenseFeatureData.getLicenseFileVersionNumber(), ImmutableSet.copyOf(features), ImmutableSet.of()),
                                                              this.mediaClient.deviceInfo);
        if (isSucceeded) {
            schedulePostLicensingRefreshExecutor();
            doFullRefresh();
        }
        return isSucceeded;
    }

    public boolean removeAllFeatures() {
        // On success only the license data is refreshed synchronously; profiles and events are
        // left to the scheduled background refresh.
        boolean isSucceeded = LicensingHelper.removeAllFeatures(this.capabilities);
        if (isSucceeded) {
            schedulePostLicensingRefreshExecutor();
            refreshAnalyticData();
        }
        return isSucceeded;
    }

    public Optional<String> getWebappUrl() {
        String webappUrl = UriBuilder.fromUri(this.deviceService.getServiceEndpoint())
                .replacePath("")
                .build()
                .toString();
        return Optional.of(webappUrl);
    }
}
