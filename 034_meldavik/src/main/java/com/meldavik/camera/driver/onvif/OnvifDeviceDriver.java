/*
 * Drives an ONVIF network device. initialize() reads device info and capabilities and applies
 * per-vendor and per-model overrides from the driver configuration. It then builds the media,
 * camera, audio, metadata, alarm/relay, edge storage and device-management parts that most public
 * methods delegate to. Full refreshes update the device time offset and re-check authentication,
 * re-probe the endpoint when the device stops answering, rebuild the driver if isInitialized was
 * cleared, and resubscribe when no pull-point manager is running. Events flow through one
 * PullPointEventingManager, and licensing changes schedule a resubscription on a single-thread
 * executor. Methods that use capabilities or mediaClient need initialize() to have run first,
 * since both are only assigned there.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.AuxiliaryCommand;
import com.meldavik.camera.driver.api.CameraDevice;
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
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.eventing.EventingContext;
import com.meldavik.camera.driver.onvif.eventing.PullPointEventingManager;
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
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.UriUtil;

import java.io.File;
import java.net.URI;
import java.time.LocalDateTime;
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
 * Abstract ONVIF driver whose subclasses supply the driver id and version and may override
 * createCameraDevices, createPtzClient and toProperException; the device lists, clients and flags
 * below are replaced as a whole by initialize() and the refresh paths.
 */
public abstract class OnvifDeviceDriver extends BaseDeviceDriver {
    private static final Logger LOG = LoggerFactory.getLogger(OnvifDeviceDriver.class);
    static final String FRIENDLY_NAME = "ONVIF";

    /**
     * Starts empty and is replaced whole by initialize(), so readers see either the old list or
     * the new one, never a partly built list.
     */
    protected ImmutableList<OnvifCameraDevice> cameras;
    protected ImmutableList<OnvifAudioInputDevice> audioInputs;
    protected ImmutableList<MetadataDevice> metadataDevices;
    /**
     * Stays empty until initialize() has the device id, so the alarm and relay methods return
     * empty lists or do nothing before that.
     */
    private Optional<OnvifIOClient> alarmRelayClient = Optional.empty();

    protected OnvifService deviceService;
    /**
     * Taken from capabilities again on each subscription, so it follows the capabilities built by
     * the latest initialize().
     */
    private OnvifService eventingService;
    /**
     * Becomes present only when initialize() finds recording support on the device.
     */
    private Optional<EdgeStorage> edgeStorageOpt;

    protected OnvifDriverConfiguration driverConfig;
    protected OnvifCapabilities capabilities;
    private OnvifDeviceManagementClient deviceClient;
    /**
     * Offset object shared with the services; updateDeviceTimeOffset writes the newly computed
     * value into it.
     */
    private AtomicInteger deviceTimeOffset;

    /**
     * Empty means no running subscription; doFullRefresh uses that to decide whether to
     * resubscribe.
     */
    private Optional<PullPointEventingManager> pullPointManager;
    /**
     * Set after the first check attempt whether or not it succeeded, and never cleared, so the SD
     * card states are sent at most once per driver instance.
     */
    private boolean sDCardCheckComplete = false;

    /**
     * Set true only at the very end of initialize() and cleared when the endpoint changes;
     * doFullRefresh rebuilds the driver while it is false.
     */
    private boolean isInitialized;
    /**
     * Single worker for delayed resubscriptions; initialize() recreates it and shutdown() stops
     * it.
     */
    private ScheduledExecutorService eventSubscriptionRefreshExecutor;
    /**
     * Cached result of the licensing query, refreshed on initialize, full refresh and successful
     * feature install or removal.
     */
    private ImmutableSet<LicenseFeature> licensedFeatures;
    private OnvifMediaClient mediaClient;

    /**
     * Only wires the config and the device-management client; capabilities and mediaClient stay
     * null until initialize() runs.
     */
    public OnvifDeviceDriver(
            OnvifDriverConfiguration config,
            OnvifService deviceService,
            DriverContext driverContext) {
        super(driverContext);
        this.deviceService = Objects.requireNonNull(deviceService);
        this.cameras = ImmutableList.of();
        this.audioInputs = ImmutableList.of();
        this.metadataDevices = ImmutableList.of();
        this.deviceTimeOffset = deviceService.getDeviceTimeOffset();
        this.pullPointManager = Optional.empty();
        this.driverConfig = Objects.requireNonNull(config);
        this.edgeStorageOpt = Optional.empty();
        // The request timeout comes from the config; this client is rebuilt with the same timeout
        // when updateCommunicationMethod finds a new endpoint.
        this.deviceClient = new OnvifDeviceManagementClient(deviceService, config.getConfigRequestTimeOutMs());

        // Makes the config reachable through the shared driver context under the key CONFIG.
        this.getContext().setProperty("CONFIG", config);
    }

    public abstract UUID getDriverId();

    public abstract int getDriverVersion();

    public ImmutableList<OnvifCameraDevice> getCameraDevices() {
        return this.cameras;
    }

    @Override
    public ImmutableList<AudioInputDevice> getAudioInputDevices() {
        // copyOf widens the element type from OnvifAudioInputDevice to the AudioInputDevice
        // interface the override must return.
        return ImmutableList.copyOf(this.audioInputs);
    }

    @Override
    public ImmutableList<MetadataDevice> getMetadataDevices() {
        return this.metadataDevices;
    }

    @Override
    public void subscribeForEvents(EventReceiver receiver) throws EventSubscriptionException {
        // The receiver is stored before subscribing, so if the subscription throws, doFullRefresh
        // still finds a receiver and retries because pullPointManager is empty.
        this.eventReceiver = Optional.ofNullable(receiver);
        subscribeToEvents(receiver);
        // Reached only when the subscription did not throw, so the SD card check follows the first
        // successful subscription.
        if (!sDCardCheckComplete) {
            checkSDCardStatus();
        }
    }

    /**
     * Queries the storage outputs through the vendor device IO service when the device offers it
     * and sends one recording job state event per output; any failure is logged at debug level and
     * sends nothing.
     */
    private void checkSDCardStatus() {

        if (this.capabilities.supportsMeldavikDeviceIO()) {
            try {
                List<StorageOutput> storageOutputs = this.capabilities.getMeldavikDeviceIOService().invoker(new GetStorageOutputs(), GetStorageOutputsResponse.class).invoke().getStorageOutputs();

                storageOutputs.forEach(output -> {

                    // READY and FORMATTING map to Idle, RECORDING to Active, NO_MEDIA to
                    // Missing_Sd, and every other status to Error; for example, outputs
                    // [RECORDING, NO_MEDIA] send Active and then Missing_Sd.
                    switch (output.getStatus()){
                        case READY:
                        case FORMATTING:
                            sendSDCardNotification(RecordingJobStateEnum.Idle);
                            break;
                        case RECORDING:
                            sendSDCardNotification(RecordingJobStateEnum.Active);
                            break;
                        case NO_MEDIA:
                            sendSDCardNotification(RecordingJobStateEnum.Missing_Sd);
                            break;
                        default:
                            sendSDCardNotification(RecordingJobStateEnum.Error);
                            break;
                    }

                });



            } catch (Exception ex) {
                LOG.debug("Failed to retrieve SD card information", ex);
            }
        }
        // Marked complete even when the service is missing or the query failed, so the check is
        // not repeated on later subscriptions.
        sDCardCheckComplete = true;
    }

    private void sendSDCardNotification(RecordingJobStateEnum status) {
        // The timestamp is the host's current UTC time, not the device clock.
        DateTime eventTime = new DateTime(DateTime.now(DateTimeZone.UTC));

        // The device id fills both deviceId and sourceId, so events for different storage outputs
        // carry the same ids.
        RecordingJobStateEvent recordingStateEvent = RecordingJobStateEvent.builder()
                .eventTime(eventTime)
                .deviceId(getDeviceInformation().getId())
                .sourceId(getDeviceInformation().getId())
                .state(status)
                .build();
        // With no receiver stored, the event is dropped.
        if(eventReceiver.isPresent()) {
            eventReceiver.get().newEvent(recordingStateEvent);
        }

    }

    @Override
    public void unsubscribeFromEvents(boolean removeEventReceiver) {
        // Stop the pull-point manager before the base class releases the receiver
        if (pullPointManager.isPresent()) {
            pullPointManager.get().stop();
            pullPointManager = Optional.empty();
        }
        super.unsubscribeFromEvents(removeEventReceiver);
    }

    /**
     * The order matters: capabilities come before the media client, the media client before the
     * cameras, the device id before the IO client, and cameras before any subscription captures
     * them; isInitialized is set only if no step throws.
     */
    protected DeviceInformation initialize() throws Exception {
        final OnvifDeviceInfo info = OnvifDeviceInfo.get(deviceService);
        final String vendor = info.getManufacturer();
        final String model = info.getModelNumber();

        // The auxiliary command mapping is chosen by the vendor string the device reports.
        capabilities = new OnvifCapabilities(deviceService, driverConfig.getAuxCommandToCommandString(vendor));
        // The services built from these capabilities share this offset object.
        deviceTimeOffset = deviceService.getDeviceTimeOffset();

        // A PTZ blacklist entry disables PTZ even when the device advertises it; otherwise a
        // device without PTZ is only logged.
        if ( driverConfig.isPTZBlackListed(vendor, model)) {
            capabilities.disablePTZ();
            LOG.info("This device is blacklisted for PTZ");
        } else {
            if( !capabilities.supportsPTZ() ) {
                LOG.info("This device doesn't have any PTZ Capabilities");
            }
        }
        if ( driverConfig.isProfileCreationDisabled(vendor, model)) {
            LOG.info("Camera device '{}' is a {} {}, disabling profile creation", getContext().getHost(), vendor, model);
            capabilities.disableCreateProfiles();
        }
        if ( driverConfig.isLensControlBlackListed(vendor, model)) {
            LOG.info("Camera device {} is blacklisted for lens control", getContext().getHost());
            capabilities.disableImaging();
        }

        // Forced WS authentication is switched on in the service before the media client and other
        // clients start sending requests.
        if (driverConfig.doesDeviceRequireForcedWsAuthentication(vendor, model)) {
            deviceService.getWsAuthenticationEnabled().set(true);
        }

        // The media client gets the generic PTZ client constructor as its PTZ factory.
        mediaClient = new OnvifMediaClient(capabilities, info, driverConfig, getContext(), GenericOnvifPtzClient::new);
        // This device info is the return value and supplies the id for the IO client and the
        // vendor for the edge storage config.
        DeviceInformation deviceInfo = mediaClient.getDeviceInfo();
        LOG.debug("Initialized device: {}", deviceInfo);

        alarmRelayClient = Optional.of(new OnvifIOClient(capabilities, deviceInfo.getId()));
        cameras = createCameraDevices();
        metadataDevices = mediaClient.getMetadataDevices();
        audioInputs = mediaClient.getAudioInputDevices();
        initEdgeStorage(capabilities, deviceInfo);

        // The management client gets the final capabilities before the authentication probe, which
        // calls getUsers through it; a DeviceNotAvailableException there aborts initialize()
        // before isInitialized is set.
        deviceClient.init(capabilities);
        updateAuthenticationStatus();

        licensedFeatures = requestLicensedFeatures();

        isInitialized = true;

        // Any previous executor is stopped and a new one created, so a re-initialized driver keeps
        // one worker.
        setupEventSubscriptionRefreshExecutor();

        return deviceInfo;
    }

    /**
     * Protected hook that converts a failure into the matching DriverException through the shared
     * SOAP exception helper.
     */
    protected DriverException toProperException(Exception ex, String message) {
        return ExceptionUtil.toProperException(ex, message);
    }

    public Optional<EdgeStorage> getEdgeStorage() {
        return edgeStorageOpt;
    }

    /**
     * Edge storage is created only when the device reports recording support; the Profile G config
     * is chosen by the device's vendor.
     */
    private void initEdgeStorage(OnvifCapabilities capabilities, DeviceInformation deviceInfo) {


        LOG.info("camera information {} {} {}", deviceInfo.getModelNumber(),deviceInfo.getSerialNumber(),deviceInfo.getVendor());
           if(!capabilities.supportsRecording()){
               LOG.info("Device at {} does not support recording capabilities",getContext().getHost());
               return;
           }

            OnvifProfileG profileG = new OnvifProfileG(capabilities,driverConfig.getProfileGConfig(deviceInfo.getVendor()));
            edgeStorageOpt = Optional.of(profileG);
    }


    protected void shutdown() {
        // The executor is stopped first so a pending delayed refresh cannot resubscribe after the
        // unsubscribe below.
        shutdownEventSubscriptionRefreshExecutor();
        unsubscribeFromEvents(false);
    }

    /**
     * Runs on the refresh executor: it stops the current subscription but keeps the receiver, then
     * subscribes again with it if one is stored.
     */
    private void refreshEventSubscription() {
        unsubscribeFromEvents(false);
        eventReceiver.ifPresent(this::subscribeToEvents);
    }

    /**
     * Schedules the resubscription one second later; before initialize() or after shutdown() there
     * is no running executor, and the request is only logged.
     */
    private void scheduleRefreshEventSubscription() {

        if(Objects.nonNull(eventSubscriptionRefreshExecutor) &&
            !eventSubscriptionRefreshExecutor.isShutdown()) {
            eventSubscriptionRefreshExecutor.schedule(this::refreshEventSubscription, 1, TimeUnit.SECONDS);
        } else {
            LOG.info("Unable to refresh event subscription for {} because the executor has been shutdown", getHost());
        }
    }

    private void setupEventSubscriptionRefreshExecutor() {
        shutdownEventSubscriptionRefreshExecutor();
        eventSubscriptionRefreshExecutor = Executors.newScheduledThreadPool(1);
    }

    private void shutdownEventSubscriptionRefreshExecutor() {
        if(Objects.nonNull(eventSubscriptionRefreshExecutor)) {
            // shutdownNow interrupts a running refresh and drops any pending one.
            eventSubscriptionRefreshExecutor.shutdownNow();
        }
    }

    @Override
    protected DeviceInformation doFullRefresh() {
        // The offset is updated first, so the authentication check that follows works with the
        // current device time.
        updateDeviceTimeOffset();

        try {
            updateAuthenticationStatus();
        } catch (DeviceNotAvailableException e) {
            LOG.warn("Driver for device at {} is not responding. Attempting to reconnect", deviceService.getServiceEndpoint().getHost());
            updateCommunicationMethod();
        }

        if (!isInitialized) {
            reinitializeDriver();
        }

        // Resubscribes when a receiver is stored but no manager runs, for example after a failed
        // subscription.
        if (pullPointManager.isEmpty()) {
            eventReceiver.ifPresent(this::subscribeToEvents);
        }

        DeviceInformation info = getDeviceInformation();
        // Only a changed firmware string rebuilds the info: a stored 2.0 and a reported 2.1 give
        // new info with 2.1, which is also pushed into the media client.
        final String firmwareVersion = OnvifDeviceInfo.getCurrentFirmwareVersion(deviceService);
        if (!firmwareVersion.equals(info.getFirmwareVersion())) {
            info = DeviceInformation.builder(info).withFirmwareVersion(firmwareVersion).build();
            mediaClient.updateDeviceInfo(info);
        }

        // Profiles are re-read, each camera refreshes against them, and the profile map is
        // committed only after all cameras are done, the same order createCameraDevices uses.
        mediaClient.refreshProfiles();
        cameras.forEach(c -> c.refresh());
        mediaClient.commitProfileMap();

        licensedFeatures = requestLicensedFeatures();

        return info;
    }

    @Override
    protected void doLiteRefresh() throws Exception {
        updateDeviceTimeOffset();
        super.doLiteRefresh();
    }

    /**
     * Re-probes the host for an ONVIF entry point, preferring HTTPS only when the vendor is Meldavik,
     * and then repeats the handshake with the same credentials. If the endpoint changed, the
     * management client and context port are rebuilt and isInitialized is cleared, so the caller
     * reinitializes the driver against the new endpoint. If no endpoint is found, nothing changes.
     */
    private void updateCommunicationMethod() {
        final Host host = getContext().getHost();
        final URI currentEndpoint = deviceService.getServiceEndpoint();
        // The vendor comes from the device info already held in the context, compared
        // case-insensitively against a fixed vendor name.
        final boolean preferHttps = getContext().getDeviceInfo().getVendor().equalsIgnoreCase("Meldavik");
        final Optional<URI> endpointOpt = OnvifHandshakeHelper.probeForEntryPoint(host, preferHttps);
        endpointOpt.ifPresent(endpoint -> {
            // The service is replaced by a new handshake even when the endpoint is unchanged,
            // reusing the old credentials and JAX-RS client.
            this.deviceService = OnvifHandshakeHelper.performHandshake(deviceService.getCredentials(), endpoint, deviceService.getJaxRsClient());
            if (!endpoint.equals(currentEndpoint)) {
                LOG.debug("Communication endpoint for device at {} has changed.", host);
                // The rebuilt management client keeps the previous client's timeout.
                this.deviceClient = new OnvifDeviceManagementClient(this.deviceService, deviceClient.getTimeOutMs());
                getContext().setPort(UriUtil.getPortOrDefault(endpoint));
                isInitialized = false;
            }
        });
    }

    /**
     * Called only from doFullRefresh when isInitialized is false; close() and init() come from the
     * base class.
     */
    private void reinitializeDriver() {
        close();
        init();
    }

    private void updateDeviceTimeOffset() {
        try {
            // A reconnect can replace deviceService without rebuilding the capabilities, so both
            // offset objects are set.
            int offset = OnvifHandshakeHelper.calculateDeviceTimeOffset(deviceService);
            // On failure neither offset changes and the previous value stays in use.
            this.deviceTimeOffset.set(offset);
            this.deviceService.getDeviceTimeOffset().set(offset);
        } catch (Exception e) {
            LOG.warn("Unable to retrieve SystemDateAndTime from device '{}', reason: {}", getContext().getHost(), e.getMessage());
        }
    }

    /**
     * Builds one camera per video source token, with indices from 1 in token order: tokens [A, B]
     * give camera 1 on A and camera 2 on B, and no tokens give an empty list.
     */
    protected ImmutableList<OnvifCameraDevice> createCameraDevices() throws DeviceNotSupportedException {
        ImmutableList.Builder<OnvifCameraDevice> builder = ImmutableList.builder();

        int cameraIndex = 1;

        ImmutableList<String> sourceTokens = mediaClient.getVideoSourceTokens();

        for (String sourceToken : sourceTokens) {
            builder.add(OnvifCameraDevice.builder()
                    .withIndex(cameraIndex++)
                    .withVideoSourceToken(sourceToken)
                    .withCapabilities(capabilities)
                    .withContext(getContext())

                    .withTransportPreference(getTransportPreference())
                    .withMediaClient(mediaClient)
                    .build()
            );

        }

        // The profile map is committed once, after every camera has been built.
        mediaClient.commitProfileMap();

        return builder.build();
    }

    /**
     * Throws when the device has no eventing service; otherwise the support checks below only log,
     * and pull-point eventing is tried in all three cases.
     */
    private void subscribeToEvents(EventReceiver receiver) throws EventSubscriptionException {

        String ip = getContext().getHost().toString();

        if (!capabilities.supportsEventing()) {
            throw new EventSubscriptionException("Eventing service url not provided by device '%s'.", ip);
        }

        eventingService = this.capabilities.getEventingService();

        if (capabilities.supportsPullPointSubscription()) {
            LOG.info("Device '{}' supports WS-BaseNotification pull-point subscriptions", ip);
        } else if (capabilities.supportsBaseSubscription()) {
            LOG.info("Device '{}' supports event subscriptions", ip);
        } else {
            LOG.info("Device '{}' returned false for WS-BaseNotification pull-point subscriptions, and event subscriptions", ip);
        }

        enablePullPointEventing(receiver);
    }

    /**
     * Any failure while building or starting the manager is rethrown as
     * EventSubscriptionException. In that case the manager is stopped and pullPointManager is
     * left empty, so a later full refresh resubscribes.
     */
    private void enablePullPointEventing(EventReceiver receiver) throws EventSubscriptionException {
        // Any earlier manager is stopped first, so at most one pull-point manager runs.
        pullPointManager.ifPresent(PullPointEventingManager::stop);
        pullPointManager = Optional.empty();
        try {
            // Subscribe as a pull point eventing consumer
            EventingContext ctx = EventingContext.builder()
                    .withCameras((ImmutableList<? extends CameraDevice>) (ImmutableList)
                            this.cameras)
                    .withEventingService(eventingService)
                    .withEventReceiver(receiver)
                    .withDriverContext(getContext())
                    .withIOClient(alarmRelayClient)
                    .build();
            // The eventing context holds the cameras list and IO client as they are at this call.
            pullPointManager = Optional.of(new PullPointEventingManager(ctx));
            pullPointManager.get().start();

        } catch (Exception e) {
            pullPointManager.ifPresent(PullPointEventingManager::stop);
            pullPointManager = Optional.empty();
            throw new EventSubscriptionException("Pull-Point eventing not supported, reason: %s", e, e.getMessage());
        }
    }

    /**
     * Returns an empty list before initialize() has created the IO client.
     */
    public ImmutableList<AlarmInput> getAlarmInputs() {

        return alarmRelayClient.map(c -> c.getAlarms()).orElse(ImmutableList.of());
    }

    public ImmutableList<RelayOutput> getRelayOutputs() {

        return alarmRelayClient.map(c -> c.getRelays()).orElse(ImmutableList.of());
    }

    /**
     * Before initialize() this call does nothing.
     */
    public void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException {
        alarmRelayClient.ifPresent(c -> c.setRelay(relayId, state));
    }

    public void updateUsers(List<User> users) throws BadRequestException {
        deviceClient.setUser(users);
    }

    public void createUsers(List<User> users) throws BadRequestException {
        deviceClient.createUsers(users);
    }

    public void deleteUsers(List<String> userNames) throws BadRequestException {
        deviceClient.deleteUser(userNames);
    }

    /**
     * Also serves as the authentication probe in updateAuthenticationStatus.
     */
    public List<User> getUsers() throws BadRequestException {
        return deviceClient.getUsers();
    }

    public Optional<NtpInformation> getNTPSettings() throws BadRequestException {
        return deviceClient.getNTPSettings();
    }

    public void setNTPSettings(final NtpInformation information) throws BadRequestException {
        // The offset is recomputed after the NTP change because the device clock may have moved.
        deviceClient.setNTPSettings(information);
        updateDeviceTimeOffset();
    }


    @Override
    public SystemDateTime getSystemDateTime() throws BadRequestException {
        return deviceClient.getSystemDateTime();
    }

    @Override
    public void setSystemDateTime(
            final DateTimeSource timeSource,
            final boolean enableDst,
            final Optional<LocalDateTime> currentUtcTime,
            final Optional<String> timeZoneName) {

        // The offset is recomputed after setting the device time, so later requests use the new
        // clock.
        deviceClient.setSystemDateTime(timeSource, enableDst, currentUtcTime, timeZoneName);
        updateDeviceTimeOffset();
    }

    @Override
    public boolean upgradeSystemFirmware(File firmwareFile) {
        // This model needs its connection reset during the upgrade
        final boolean needsConnectionResetHack = "IMD2007-1ES".equals(getContext().getDeviceInfo().getModelNumber());
        // The flag is true only for one specific model number and is passed on to the management
        // client.
        return deviceClient.upgradeSystemFirmware(firmwareFile, needsConnectionResetHack);
    }

    @Override
    public void reboot() {
        deviceClient.reboot();
    }

    /**
     * Both timeouts, in milliseconds, are passed straight to the management client for the backup
     * request.
     */
    public FileAttachment getDeviceBackup(int backupSettingConnectTimeOutMs, int backupSettingReadTimeOutMs) {
        return deviceClient.getDeviceBackup(backupSettingConnectTimeOutMs, backupSettingReadTimeOutMs);
    }

    public boolean restore(byte[] data) {
        return deviceClient.restore(data);
    }

    /**
     * Probes with getUsers: success gives true; a SOAP fault or unauthorized reply triggers one
     * retry after updating the time offset; a fault recognised as unauthorized gives false; any
     * other failure becomes DeviceNotAvailableException.
     */
    private void updateAuthenticationStatus() {
        try {
            try {
                getUsers();
            } catch (Soap12FaultException | SoapUnauthorizedException e) {
                // Retry once after refreshing the device time offset.
                updateDeviceTimeOffset();
                // A failure of this retry is caught by the outer handlers; for example, a second
                // SoapUnauthorizedException sets isAuthenticated to false.
                getUsers();
            }
            this.isAuthenticated = true;
        } catch (SoapUnauthorizedException e) { // from getUsers
            this.isAuthenticated = false;
        } catch (Soap12FaultException e) { // from getUsers
            if (OnvifUtil.isUnauthorizedFault(e)) {
                this.isAuthenticated = false;
            } else {
                throw new DeviceNotAvailableException(e);
            }
        } catch (Exception e) {
            // An existing DeviceNotAvailableException is rethrown as is rather than wrapped a
            // second time.
            Throwables.throwIfInstanceOf(e, DeviceNotAvailableException.class);
            throw new DeviceNotAvailableException(e);
        }
    }

    /**
     * Without device information a fixed fallback pair is returned; otherwise the per-vendor entry
     * from the config, which may be empty.
     */
    public Optional<Credentials> getDefaultCredentials() {
        DeviceInformation info = getDeviceInformation();
        if (info == null) {
            return Optional.of(new Credentials("admin", "admin"));
        }
        return driverConfig.getDefaultCredentials(info.getVendor());
    }

    /**
     * Protected factory for a PTZ controller on one profile; subclasses can return a different
     * controller.
     */
    protected OnvifPTZController createPtzClient(OnvifCapabilities capabilities, String profileToken, PTZConfiguration ptzConfiguration) {
        return new GenericOnvifPtzClient(capabilities, profileToken, ptzConfiguration);
    }

    /**
     * Capabilities are read through the management client, which initialize() set up.
     */
    public Set<Capabilities> getDeviceCapabilities() {
        return deviceClient.getCapabilities();
    }

    public ImmutableSet<AuxiliaryCommand> getAuxiliaryCommands() {
        // Uses the capabilities built by initialize(), so this needs initialize() to have run.
        return this.capabilities.getAuxiliaryCommands();
    }

    public void triggerAuxiliaryCommand(AuxiliaryCommand command) {
        this.capabilities.triggerAuxiliaryCommand(command);
    }

    @Override
    public ImmutableSet<String> getLicensableFeatures() {
        // Computed from capabilities on each call, unlike getLicensedFeatures, which returns the
        // cached set.
        return LicensingHelper.getLicensableFeatures(capabilities);
    }

    @Override
    public ImmutableSet<LicenseFeature> getLicensedFeatures() {
        return licensedFeatures;
    }

    private ImmutableSet<LicenseFeature> requestLicensedFeatures() {
        // Uses the device info held by the media client.
        return LicensingHelper.getLicensedFeatures(capabilities, mediaClient.deviceInfo);
    }

    @Override
    public boolean installFeatures(Set<LicenseFeature> features) {
        boolean isSucceeded = LicensingHelper.installFeatures(capabilities, features, mediaClient.deviceInfo);
        // Only after a successful install is a resubscription scheduled and the cache refreshed; a
        // failure leaves both as they were.
        if (isSucceeded) {
            scheduleRefreshEventSubscription();
            licensedFeatures = requestLicensedFeatures();
        }
        return isSucceeded;
    }

    @Override
    public boolean removeAllFeatures() {
        boolean isSucceeded = LicensingHelper.removeAllFeatures(capabilities);
        // Only after a successful removal is a resubscription scheduled and the cache refreshed.
        if (isSucceeded) {
            scheduleRefreshEventSubscription();
            licensedFeatures = requestLicensedFeatures();
        }
        return isSucceeded;
    }

    @Override
    public Optional<String> getWebappUrl() {
        final String webappUrl = UriBuilder.fromUri(deviceService.getServiceEndpoint())
                .replacePath("")
                .build()
                .toString();
        return Optional.of(webappUrl);
    }
}
