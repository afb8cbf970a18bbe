/*
 * Adapts a device reached through the Serenity API into the driver framework. It exposes the
 * device's video, audio and metadata data sources as camera, audio input and metadata devices,
 * along with its alarm inputs and relay outputs. initialize reads the system, the local device and
 * its data sources through the SerenityDevice wrapper and builds each list; doFullRefresh later
 * reconciles the camera, audio and metadata lists in place by data source id. Event delivery posts
 * a notification request to the system's event link, opens a web socket at the returned location
 * and turns alarm active and inactive events into AlarmEvent objects. The socket field is shared
 * by subscribe, refresh and close, and the close path clears it so a later refresh can subscribe
 * again.
 */
package com.meldavik.camera.driver.media.device;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceAssociation;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IOIdleState;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.EventSubscriptionException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.types.AlarmInputs;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.RelayOutputs;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.serenity.types.ResourceRels;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.util.IdUtil;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.StringLocalization;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Host;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device collections are mutable and edited in place by refreshes, so the getters hand out
 * copies of them. The alarm and relay lists are already immutable and are returned as they are.
 */
public class MediaDeviceDriver extends BaseDeviceDriver {

    public static final UUID ID = UUID.fromString("beb414cf-a886-41cf-9d9d-f9fb3eac7779");
    static final int VERSION = 1;
    static final String FRIENDLY_NAME = StringLocalization.getString("DRIVER_THIRD_PARTY_MEDIA_DEVICE_FRIENDLY_NAME");

    private static final Logger LOG = LoggerFactory.getLogger(MediaDeviceDriver.class);
    /**
     * Situation types placed in the notification request when subscribing. The socket listener
     * converts only SYSTEM_ALARM_ACTIVE and SYSTEM_ALARM_INACTIVE and logs a warning for every
     * other type it receives.
     */
    private static final ImmutableSet<String> situationTypes = ImmutableSet.of(
        InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE.getType(),
        InternalSituationTypeEnum.SYSTEM_ALARM_INACTIVE.getType(),
        InternalSituationTypeEnum.SYSTEM_ALARM_FAULTED.getType(),
        InternalSituationTypeEnum.SYSTEM_ALARM_UNKNOWN.getType(),
        InternalSituationTypeEnum.ANALYTIC_MOTION.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_MOTION.getType(),
        InternalSituationTypeEnum.HARDWARE_INPUT_LOSS.getType(),
        InternalSituationTypeEnum.HARDWARE_INPUT_RESTORED.getType(),
        InternalSituationTypeEnum.ANALYTIC_ABANDONED_OBJECT.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_ABANDONED_OBJECT.getType(),
        InternalSituationTypeEnum.ANALYTIC_ADAPTIVE_MOTION.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_ADAPTIVE_MOTION.getType(),
        InternalSituationTypeEnum.ANALYTIC_DIRECTIONAL_MOTION.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_DIRECTIONAL_MOTION.getType(),
        InternalSituationTypeEnum.ANALYTIC_LOITERING.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_LOITERING.getType(),
        InternalSituationTypeEnum.ANALYTIC_OBJECT_COUNT.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_COUNT.getType(),
        InternalSituationTypeEnum.ANALYTIC_OBJECT_REMOVAL.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_REMOVAL.getType(),
        InternalSituationTypeEnum.ANALYTIC_SABOTAGE.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_SABOTAGE.getType(),
        InternalSituationTypeEnum.ANALYTIC_STOPPED_VEHICLE.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_STOPPED_VEHICLE.getType(),
        InternalSituationTypeEnum.ANALYTIC_INTRUSION.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_INTRUSION.getType(),
        InternalSituationTypeEnum.ANALYTIC_TRIPWIRE.getType(),
        InternalSituationTypeEnum.ANALYTIC_IMAGE_TOO_DARK.getType(),
        InternalSituationTypeEnum.ANALYTIC_NO_IMAGE_TOO_DARK.getType()
    );

    /**
     * Used for every read of system, device, data source, relay and alarm resources, and handed to
     * each created camera, metadata device and relay output.
     */
    private SerenityDevice serenityDevice;
    /**
     * Starts empty so the getter returns an empty list before initialize, and stays empty when the
     * system reports no alarm inputs.
     */
    private ImmutableList<AlarmInput> alarms = ImmutableList.of();
    /**
     * Starts empty and stays empty when the system reports no relay outputs; setRelayOutputState
     * then throws for any id.
     */
    private ImmutableList<RelayOutput> relays = ImmutableList.of();
    /**
     * The create methods fill this with a ConcurrentLinkedQueue, whose weakly consistent iteration
     * lets refreshDevices remove entries while streaming over the same collection.
     */
    private Collection<MediaCameraDevice> cameras = Collections.emptyList();
    private Collection<MediaAudioInputDevice> audioInputs = Collections.emptyList();
    private Collection<MediaMetadataDevice> metadataDevices = Collections.emptyList();
    private SerenityClientBuilder clientBuilder;
    /**
     * Non-null only while a socket is open. subscribeForEvents uses it as its already-connected
     * check, and closeWssClient resets it to null.
     */
    private SerenityWebSocketClient serenityWebSocketClient;
    private SerenityClient serenityClient;

    /**
     * Builds two clients from the builder: one kept for the notification POST and one wrapped in
     * the SerenityDevice. The builder itself is kept for creating the web socket client later.
     */
    public MediaDeviceDriver(SerenityClientBuilder clientBuilder, DriverContext driverContext) {
        super(driverContext);
        this.clientBuilder = clientBuilder;
        this.serenityClient = clientBuilder.build();
        this.serenityDevice = new SerenityDevice(clientBuilder.build());
    }

    /**
     * Takes a ready SerenityDevice and builds the context from the host plus an optional port and
     * optional credentials. A null port or null credentials become empty Optionals.
     */
    public MediaDeviceDriver(SerenityDevice device, Host host, Integer port, Credentials creds) {
        super(new DriverContext(host, Optional.ofNullable(port), Optional.ofNullable(creds)));
        this.serenityDevice = device;
    }

    @Override
    public ImmutableList<? extends CameraDevice> getCameraDevices() {
        // Copies the live queue, so callers get a snapshot that later refreshes do not change.
        return ImmutableList.copyOf(cameras);
    }

    @Override
    public ImmutableList<AudioInputDevice> getAudioInputDevices() {
        return ImmutableList.copyOf(audioInputs);
    }

    @Override
    public ImmutableList<MetadataDevice> getMetadataDevices() {
        return ImmutableList.copyOf(metadataDevices);
    }

    @Override
    public ImmutableList<AlarmInput> getAlarmInputs() {
        return alarms;
    }

    @Override
    public ImmutableList<RelayOutput> getRelayOutputs() {
        return relays;
    }

    @Override
    public void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException {
        // Picks the first relay whose id equals relayId. The cast holds because createRelayOutputs
        // only builds SerenityRelayOutput instances. With no match, NoSuchRelayException is thrown
        // and no relay state changes.
        relays
            .stream()
            .filter(r -> r.getId().equals(relayId))
            .map(r -> (SerenityRelayOutput)r)
            .findFirst()
            .orElseThrow(() -> new NoSuchRelayException())
            .setRelayState(state);
    }

    @Override
    public synchronized void subscribeForEvents(EventReceiver receiver) throws EventSubscriptionException {
        // The receiver is stored before any early return, so doFullRefresh can later retry the
        // subscription with it while no socket is open. An already open socket keeps delivering to
        // the receiver captured when its listener was created.
        this.eventReceiver = Optional.of(receiver);
        // Already connected: returns after updating the receiver, so repeated calls do not open a
        // second socket.
        if (serenityWebSocketClient != null) {
            return;
        }

        NotificationRequest notificationRequest = NotificationRequest.builder()
            .addSituationTypes(situationTypes)
            .userNotification(false)
            .build();

        URI wssUri = serenityDevice.getSystem().getLinkUri(SystemRepresentation.Rel.EVENT_WSS).orElse(null);
        String deviceId = serenityDevice.getLocalDevice().getId();
        // Without an EVENT_WSS link the method logs and returns with no socket. doFullRefresh then
        // tries again on each refresh while a receiver is stored.
        if (wssUri == null) {
            LOG.debug("Media device {} doesn't have a wss URI", deviceId);
            return;
        }
        // The POST registers the notification request. The response's Location replaces wssUri as
        // the socket address, and try-with-resources closes the response before the socket is
        // built.
        try (SerenityResponse resp = serenityClient.requestUri(wssUri).post(notificationRequest)) {
            wssUri = URI.create(resp.getLocation());
        }

        serenityWebSocketClient = clientBuilder.buildWebSocketClient(wssUri, new SerenityWebSocketClient.EventsListener() {
            @Override
            public void onEvents(Events events) {
                LOG.debug("Got events {} from media device {}", events, deviceId);
                // Each event in the batch is handled on its own. Alarm active and inactive events
                // become AlarmEvents; any other type is logged and dropped.
                events.getEvents().forEach(serenityEvent -> {
                    String situationType = serenityEvent.getSituationType();
                    if (!situationType.equals(InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE.getType())
                        && !situationType.equals(InternalSituationTypeEnum.SYSTEM_ALARM_INACTIVE.getType())) {
                        LOG.warn("Only alarm active and inactive events are supported for media device {} at this time", deviceId);
                    } else {
                        // Both deviceId and sourceId are set from the event's source device id.
                        // The alarm id is the string form of the ALARM_ID property.
                        AlarmEvent.Builder event = AlarmEvent.builder()
                            .deviceId(serenityEvent.getSourceDeviceId())
                            .eventTime(serenityEvent.getTime())
                            .sourceId(serenityEvent.getSourceDeviceId())
                            .alarmId(serenityEvent.getProperties()
                                .get(EventPropertyKey.ALARM_ID.toString())
                                .toString());
                        // The index property is optional. When present, its string form is parsed
                        // as an int, so a value of "3" gives alarmIndex 3.
                        Object alarmIndex = serenityEvent.getProperties().get(EventPropertyKey.ALARM_INDEX.toString());
                        if (alarmIndex != null) {
                            event.alarmIndex(Integer.parseInt(alarmIndex.toString()));
                        }
                        // The earlier check leaves SYSTEM_ALARM_INACTIVE as the only other type
                        // that reaches this point, so it yields active false.
                        if (situationType.equals(InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE.getType())) {
                            event.active(true);
                        } else {
                            event.active(false);
                        }
                        receiver.newEvent(event.build());
                    }
                });
            }

            @Override
            public void onError(Throwable t) {
                // Error and disconnect both clear the socket field through closeWssClient, which
                // is what lets doFullRefresh reconnect afterwards.
                LOG.warn("Web socket connected to media device {} encountered an error. Disconnecting.", deviceId, t);
                closeWssClient();
            }

            @Override
            public void onDisconnect() {
                LOG.debug("Disconnected websocket to media device {}", deviceId);
                closeWssClient();
            }
        });
        LOG.info("Successfully connected websocket to media device {}", deviceId);
    }

    @Override
    public void unsubscribeFromEvents(boolean removeEventReceiver) {
        String deviceId = getContext().getDeviceInfo().getId();
        // Closes the socket first, then passes removeEventReceiver unchanged to the base class.
        closeWssClient();
        LOG.info("Closed web socket for media device {}", deviceId);
        super.unsubscribeFromEvents(removeEventReceiver);
    }

    /**
     * Synchronized like subscribeForEvents, so a close cannot interleave with that method's
     * connected check and socket creation.
     */
    private synchronized void closeWssClient() {
        try {
            if (serenityWebSocketClient != null) {
                serenityWebSocketClient.close();
            }
        } catch (IOException e) {
            LOG.warn("Caught exception when attempting to close websocket:", e);
        } finally {
            // Cleared in finally, so a close that throws still leaves the field null. A later
            // refresh then resubscribes instead of treating the failed socket as connected.
            serenityWebSocketClient = null;
        }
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
    protected DeviceInformation initialize() throws Exception {
        // Any failure while reading the system, device, data sources, relays or alarms, or while
        // building devices, is rethrown as DeviceNotSupportedException wrapping the cause.
        try {
            LOG.info("Initalizing driver for media device at '{}'", getContext().getHost());

            // The system is read first because relays and alarms are fetched from it. The device
            // is read before the data sources because they are requested for that device.
            SystemRepresentation system = serenityDevice.getSystem();
            Device device = serenityDevice.getLocalDevice();
            DataSources datasources = serenityDevice.getDataSources(device);

            // Each device list is replaced whole here, and fallback numbering starts at 0 for each
            // kind.
            this.cameras = createCameraDevices(datasources);
            this.audioInputs = createAudioInputDevices(datasources);
            this.metadataDevices = createMetadataDevices(datasources);
            // The relay and alarm lists are replaced only when the system provides them; otherwise
            // they keep their current values. doFullRefresh does not revisit them.
            serenityDevice.getRelayOutputs(system).ifPresent(outputs -> relays = createRelayOutputs(outputs));
            serenityDevice.getAlarmInputs(system).ifPresent(inputs -> alarms = createAlarmInputs(inputs));

            return toDeviceInfo(device);
        } catch (Exception e) {
            throw new DeviceNotSupportedException(e);
        }
    }

    @Override
    protected DeviceInformation doFullRefresh() throws Exception {
        // Re-reads the device and its data sources and reconciles in place. Devices whose data
        // source id persists keep their instances and only get refresh called.
        Device device = serenityDevice.getLocalDevice();
        DataSources datasources = serenityDevice.getDataSources(device);
        refreshDevices(getDataSourcesOfType(datasources, DataSourceTypeEnum.VIDEO), cameras, this::createCameraDevice);
        refreshDevices(getDataSourcesOfType(datasources, DataSourceTypeEnum.AUDIO), audioInputs, this::createAudioInputDevice);
        refreshDevices(getDataSourcesOfType(datasources, DataSourceTypeEnum.METADATA), metadataDevices, this::createMetadataDevice);

        // Reconnects events when a receiver is stored but no socket is open. This happens after
        // onError or onDisconnect, or when no wss link was present at subscribe time.
        if (serenityWebSocketClient == null && eventReceiver.isPresent()) {
            subscribeForEvents(eventReceiver.get());
        }

        return toDeviceInfo(device);
    }

    @Override
    protected void shutdown() throws IOException {
        // Closes the socket and passes false for removeEventReceiver to the base class.
        unsubscribeFromEvents(false);
    }

    /**
     * Idle state is always UNKNOWN. A missing state becomes AlarmStateEnum.UNKNOWN and therefore
     * IOState.UNKNOWN.
     */
    private ImmutableList<AlarmInput> createAlarmInputs(AlarmInputs alarms) {
        return alarms
            .getAlarmInputs()
            .stream()
            .map(a -> new AlarmInput(
                a.getId(),
                IOIdleState.UNKNOWN,
                toIOState(a.getState().orElse(AlarmStateEnum.UNKNOWN))))
            .collect(ImmutableList.toImmutableList());
    }

    /**
     * Each relay output keeps the wrapper and its source resource so setRelayState can act on the
     * device later. A missing state maps to IOState.UNKNOWN.
     */
    private ImmutableList<RelayOutput> createRelayOutputs(RelayOutputs relays) {
        return relays
            .getRelayOutputs()
            .stream()
            .map(r -> new SerenityRelayOutput(
                r.getId(),
                IOIdleState.UNKNOWN,
                toIOState(r.getState().orElse(RelayStateEnum.UNKNOWN)),
                serenityDevice,
                r))
            .collect(ImmutableList.toImmutableList());
    }

    /**
     * Only ACTIVE and INACTIVE map through; every other value, UNKNOWN included, gives
     * IOState.UNKNOWN.
     */
    private IOState toIOState(RelayStateEnum state) {
        switch (state) {
            case ACTIVE:
                return IOState.ACTIVE;
            case INACTIVE:
                return IOState.INACTIVE;
            default:
                return IOState.UNKNOWN;
        }
    }

    /**
     * Same mapping as the relay version: ACTIVE and INACTIVE pass through, and anything else gives
     * UNKNOWN.
     */
    private IOState toIOState(AlarmStateEnum state) {
        switch (state) {
            case ACTIVE:
                return IOState.ACTIVE;
            case INACTIVE:
                return IOState.INACTIVE;
            default:
                return IOState.UNKNOWN;
        }
    }

    private Collection<MediaCameraDevice> createCameraDevices(DataSources datasources) {
        Collection<MediaCameraDevice> cameraDevices = new ConcurrentLinkedQueue<>();
        List<DataSource> sources = getDataSourcesOfType(datasources, DataSourceTypeEnum.VIDEO);
        // Fallback numbers are positions 0, 1, 2 and so on in the list sorted by
        // getDataSourcesOfType. A camera uses its fallback only when its own number is absent or
        // not positive.
        AtomicInteger cameraNumber = new AtomicInteger(0);
        sources.forEach(ds -> cameraDevices.add(createCameraDevice(ds, cameraNumber.getAndIncrement())));
        return cameraDevices;
    }

    private Collection<MediaAudioInputDevice> createAudioInputDevices(DataSources datasources) {
        Collection<MediaAudioInputDevice> audioDevices = new ConcurrentLinkedQueue<>();
        List<DataSource> sources = getDataSourcesOfType(datasources, DataSourceTypeEnum.AUDIO);
        AtomicInteger deviceNumber = new AtomicInteger(0);
        // Audio fallback numbers follow the same position rule as cameras, starting at 0.
        sources.forEach(ds -> audioDevices.add(createAudioInputDevice(ds, deviceNumber.getAndIncrement())));
        return audioDevices;
    }

    private MediaCameraDevice createCameraDevice(DataSource ds, int cameraNumber) {
        // Example: a data source with number 4 gets 4, while one with number 0 or no number at
        // position 2 gets 2.
        return new MediaCameraDevice(serenityDevice, getContext(), ds, ds.getNumber().filter(n -> n > 0).orElse(cameraNumber));
    }

    private Collection<MediaMetadataDevice> createMetadataDevices(DataSources datasources) {
        Collection<MediaMetadataDevice> devices = new ConcurrentLinkedQueue<>();
        List<DataSource> sources = getDataSourcesOfType(datasources, DataSourceTypeEnum.METADATA);
        // Every metadata device gets fallback 0, so all metadata sources without a positive number
        // of their own are named "Metadata - 0".
        sources.forEach(ds -> devices.add(createMetadataDevice(ds, 0)));
        return devices;
    }

    /**
     * Makes three passes over one collection: closes and removes devices whose data source id is
     * gone, refreshes devices whose id is still present, and creates devices for new ids.
     */
    private <T extends MediaDeviceSource> void refreshDevices(List<DataSource> dataSources, Collection<T> devices, BiFunction<DataSource, Integer, T> creator) {
        // New devices take fallback numbers starting at the collection size before removals. With
        // three cameras, one removed and one new source, the new camera gets fallback 3 unless its
        // own number is positive.
        AtomicInteger idx = new AtomicInteger(devices.size());
        // find all that have been removed
        devices.stream()
            .filter(d -> !contains(d, dataSources))
            .forEach(d -> {
                // A failure to close is suppressed, so one device failing to close does not stop
                // the removal of the others.
                Suppressor.start().doSuppressed(() -> d.close()).suppress();
                devices.remove(d);
            });

        // update all remaining
        // add all new
        dataSources.forEach(ds -> {
            // The lookup runs after removals, so only surviving devices, or ones added earlier in
            // this loop, can match.
            Optional<? extends MediaDeviceSource> device = findDevice(ds, devices);
            if (device.isPresent()) {
                device.get().refresh(ds);
            } else {
                devices.add(creator.apply(ds, idx.getAndIncrement()));
            }
        });
    }

    private Optional<? extends MediaDeviceSource> findDevice(DataSource ds, Collection<? extends MediaDeviceSource> devices) {
        // Matches on data source id, and the first match wins.
        return devices.stream().filter(d -> d.getDataSource().getId().equals(ds.getId())).findFirst();
    }

    private <T extends MediaDeviceSource> boolean contains(T device, List<DataSource> dataSources) {
        // Equality here is the id match used in findDevice.
        return dataSources.stream().anyMatch(ds -> ds.getId().equals(device.getDataSource().getId()));
    }

    /**
     * Builds an audio input device from an AUDIO data source, adding one RTSP audio source
     * for each group of RTSP data interfaces that share a data encoding.
     *
     * @param ds the audio data source
     * @param deviceNumber fallback number used when the data source provides none
     * @return the audio input device
     */
    private MediaAudioInputDevice createAudioInputDevice(DataSource ds, int deviceNumber) {
        // Same numbering rule as cameras: the source's own positive number, else the fallback.
        int index = ds.getNumber().filter(n -> n > 0).orElse(deviceNumber);
        String dataSourceId = ds.getId();
        // Strips a trailing ":audio" (6 characters), so "enc1:audio" becomes "enc1"; other ids
        // stay unchanged.
        String audioInputDeviceId = dataSourceId.endsWith(":audio") ?
            dataSourceId.substring(0, dataSourceId.length() - 6) : dataSourceId;
        MediaAudioInputDevice.Builder builder = MediaAudioInputDevice.newBuilder()
            .withId(audioInputDeviceId)
            .withDataSource(ds)
            .withName(String.format("Audio Input - %d", index))
            .withType(AudioInputDevice.Type.UNKNOWN);

        AtomicInteger idx = new AtomicInteger(0);
        // Only RTSP_RTP interfaces are used. Interfaces sharing an encoding id form one group and
        // yield one audio source; interfaces without an encoding id each become their own source.
        Map<Optional<String>, List<DataInterface>> map = ds.getDataInterfaces().stream()
            .filter(di -> di.getProtocol() == StreamProtocolEnum.RTSP_RTP)
            .collect(Collectors.groupingBy(DataInterface::getDataEncodingId)); // to prevent dupes
        // idx advances on every addAudioDataSource call, even when nothing is added, so the map's
        // iteration order decides which group gets which index.
        map.keySet().forEach(key -> {
            List<DataInterface> dis = map.get(key);
            if (key.isPresent()) {
                addAudioDataSource(builder, dis, audioInputDeviceId, idx.getAndIncrement());
            } else {
                dis.forEach(di -> addAudioDataSource(builder, Collections.singletonList(di), audioInputDeviceId, idx.getAndIncrement()));
            }
        });
        return builder.build();
    }

    private MediaMetadataDevice createMetadataDevice(DataSource ds, int deviceNumber) {
        if (!ds.getEncoding().isPresent()) {
            LOG.warn("Datasource '{}' did not provide encoding will default to 'application/*'", ds.getId());
        }
        MediaType type = ds.getEncoding().map(MediaType::parse).orElse(MediaType.ANY_APPLICATION_TYPE);
        int index = ds.getNumber().filter(n -> n > 0).orElse(deviceNumber);
        String dataSourceId = ds.getId();
        // Strips a trailing ":metadata" (9 characters), so "enc1:metadata" becomes "enc1".
        String metadataDeviceId = dataSourceId.endsWith(":metadata") ?
            dataSourceId.substring(0, dataSourceId.length() - 9) : dataSourceId;
        MediaMetadataDevice.Builder mdb = MediaMetadataDevice.newBuilder()
            .withId(metadataDeviceId)
            .withDataSource(ds)
            .withName(String.format("Metadata - %d", index))
            .withMediaType(type);
        // Associations are added only when the embedded VIDEO_RELS resource is a ResourceRels.
        // Each rel's referenced resource id becomes a VIDEO association.
        SerenityResource rels = ds.getEmbedded(DataSource.Rel.VIDEO_RELS);
        if (rels instanceof ResourceRels) {
            ((ResourceRels)rels)
                .getResourceRels()
                .forEach(rel -> mdb.withAssociatedDevice(new DeviceAssociation(rel.getResourceRef().getId(), DeviceAssociation.Type.VIDEO)));
        }
        AtomicInteger idx = new AtomicInteger(0);
        // Same grouping as audio: shared encoding ids give one metadata source per group, and
        // interfaces without an encoding id each give their own.
        Map<Optional<String>, List<DataInterface>> map = ds.getDataInterfaces().stream()
            .filter(di -> di.getProtocol() == StreamProtocolEnum.RTSP_RTP)
            .collect(Collectors.groupingBy(DataInterface::getDataEncodingId)); // to prevent dupes
        map.keySet().forEach(key -> {
            List<DataInterface> dis = map.get(key);
            if (key.isPresent()) {
                addMetadataSource(mdb, dis, metadataDeviceId, type, idx.getAndIncrement());
            } else {
                dis.forEach(di -> addMetadataSource(mdb, Collections.singletonList(di), metadataDeviceId, type, idx.getAndIncrement()));
            }
        });
        return mdb.build();
    }

    private void addAudioDataSource(MediaAudioInputDevice.Builder builder, List<DataInterface> interfaces, String sourceId, int idx) {
        // Within a group, the first multicast and the first unicast interface are taken. A source
        // is added only when at least one of them has an ENDPOINT link.
        Optional<DataInterface> multicast = interfaces
            .stream()
            .filter(di -> di.isMulticast())
            .findFirst();
        Optional<DataInterface> unicast = interfaces
            .stream()
            .filter(di -> !di.isMulticast())
            .findFirst();

        Optional<URI> unicastUri = unicast.flatMap(di -> di.getLinkUri(DataInterface.Rel.ENDPOINT));
        Optional<URI> multicastUri = multicast.flatMap(di -> di.getLinkUri(DataInterface.Rel.ENDPOINT));
        if (unicastUri.isPresent() || multicastUri.isPresent()) {
            // Unicast is passed first to both OptionalUtil.or calls, so unicast is preferred. Only
            // the chosen URI is checked for being absolute.
            DataInterface di = OptionalUtil.or(unicast, multicast).get();
            URI uri = OptionalUtil.or(unicastUri, multicastUri).get();
            if (!uri.isAbsolute()) {
                // A relative endpoint makes the method log and return without adding a source for
                // this group.
                LOG.warn("Unable to create RTSP audio source. Ignoring 'data_interface' with relative pel/rel/endpoint link [{}]", uri);
                return;
            }
            // The id is derived from the device id and the group index through IdUtil. Both
            // endpoints are passed as found, with null where one is absent.
            builder.add(
                MediaRtspAudioDataSource
                    .newBuilder(getContext().getHost())
                    .withId(IdUtil.uuidFromParts(sourceId, Integer.toString(idx)))
                    .withCredentials(getContext().getCredentials().orElse(null))
                    .withTransportPreference(getTransportPreference())
                    .withUnicastRtspEndpoint(unicastUri.orElse(null))
                    .withMulticastRtspEndpoint(multicastUri.orElse(null))
                    .withDataInterface(di)
                    .build());
        }
    }

    private void addMetadataSource(MediaMetadataDevice.Builder builder, List<DataInterface> interfaces, String sourceId,
        MediaType type, int idx) {
        Optional<DataInterface> multicast = interfaces
            .stream()
            .filter(di -> di.isMulticast())
            .findFirst();
        Optional<DataInterface> unicast = interfaces
            .stream()
            .filter(di -> !di.isMulticast())
            .findFirst();

        Optional<URI> unicastUri = unicast.flatMap(di -> di.getLinkUri(DataInterface.Rel.ENDPOINT));
        Optional<URI> multicastUri = multicast.flatMap(di -> di.getLinkUri(DataInterface.Rel.ENDPOINT));
        if (unicastUri.isPresent() || multicastUri.isPresent()) {
            // Same preference as audio: unicast is passed first, and only the chosen URI is
            // checked for being absolute.
            DataInterface di = OptionalUtil.or(unicast, multicast).get();
            URI uri = OptionalUtil.or(unicastUri, multicastUri).get();
            if (!uri.isAbsolute()) {
                LOG.warn("Unable to create RTSP metadata source. Ignoring 'data_interface' with relative pel/rel/endpoint link [{}]", uri);
                return;
            }
            // The id is a name-based UUID of sourceId followed by idx, so "enc1" with index 0
            // hashes "enc10". The same id and index give the same UUID on each rebuild.
            builder.add(
                MediaRtspMetadataSource
                    .newBuilder(getContext().getHost())
                    .withId(UUID.nameUUIDFromBytes((sourceId + idx).getBytes()).toString())
                    .withCredentials(getContext().getCredentials().orElse(null))
                    .withTransportPreference(getTransportPreference())
                    .withUnicastRtspEndpoint(unicastUri.orElse(null))
                    .withMulticastRtspEndpoint(multicastUri.orElse(null))
                    .withDataInterface(di)
                    .withMediaType(type)
                    .build());
        }
    }

    private List<DataSource> getDataSourcesOfType(DataSources datasources, DataSourceTypeEnum type) {
        // Sorts by index, with a missing index treated as Integer.MAX_VALUE; indexes 2, none and 0
        // come out as 0, 2, none. The stream sort is stable, so sources without an index keep
        // their reported order.
        return datasources.getDataSources()
            .stream()
            .filter(ds -> ds.getType() == type)
            .sorted(Comparator.comparing(ds -> ds.getIndex().orElse(Integer.MAX_VALUE)))
            .collect(Collectors.toList());
    }

    private DeviceInformation toDeviceInfo(Device device) {
        // The device type is always ENCODER. A missing version, name or vendor becomes "unknown".
        return DeviceInformation.builder()
            .withId(device.getId())
            .withDeviceType(DeviceTypeEnum.ENCODER)
            .withFirmwareVersion(device.getVersion().orElse("unknown"))
            .withFriendlyName(device.getName().orElse("unknown"))
            .withVendor(device.getVendor().orElse("unknown"))
            .build();
    }

}
