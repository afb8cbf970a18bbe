/*
 * Builds camera, audio and metadata devices from a fixed set of HTTP and RTSP URIs that all point
 * at one host and port. The constructor checks that the URIs are non-empty and share a single host
 * and port. initialize then adds each URI in string order through performAddEndpoint, which checks
 * it against the context's host and port and dispatches on the scheme. HTTP URIs become JPEG
 * cameras. An RTSP URI is probed with a short-lived streamer, and each track it reports becomes a
 * camera, audio input or metadata device, depending on its media type. Alarm inputs, relays and
 * event subscriptions are not offered.
 */
package com.meldavik.camera.driver.generic;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.EventSubscriptionException;
import com.meldavik.camera.driver.api.exception.NetworkAddressImparityException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.http.jpeg.JpegVideoDataSource;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.rtsp.RtspDataSourceBaseBuilder;
import com.meldavik.camera.driver.rtsp.RtspMetadataDataSource;
import com.meldavik.camera.driver.rtsp.RtspStreamer;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.IdUtil;
import com.meldavik.vms.util.StringLocalization;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.network.UriUtil;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericUriDeviceDriver extends BaseDeviceDriver {

    public static final int VERSION = 1;
    public static final UUID ID = UUID.fromString("e210f3fa-d6e7-4344-a915-babfc679aae4");
    public static final String FRIENDLY_NAME = StringLocalization.getString("DRIVER_GENERIC_DEVICE_FRIENDLY_NAME");

    private static final Logger LOG = LoggerFactory.getLogger(GenericUriDeviceDriver.class);

    private final Client jaxRsClient;
    private final Set<URI> endpoints;
    /**
     * Concurrent queues let the getters take snapshots while endpoints are being added. This class
     * only ever appends to the three collections.
     */
    private Collection<CameraDevice> cameras = new ConcurrentLinkedQueue<>();
    private Collection<AudioInputDevice> audioInputs = new ConcurrentLinkedQueue<>();
    private Collection<MetadataDevice> metadataDevices = new ConcurrentLinkedQueue<>();

    private GenericUriDriverConfig genericDriverConfig;

    public GenericUriDeviceDriver(Client client,
                                  GenericUriDriverConfig genericDriverConfig,
                                  DriverContext driverContext,
                                  Set<URI> endpoints) {
        super(driverContext);
        this.genericDriverConfig = genericDriverConfig;
        // Null and empty sets are rejected first. With an empty set the distinct counts below are
        // 0, not 1, so the imparity check would otherwise throw its less specific exception.
        checkEndpoints(endpoints);
        checkForHostPortImparity(endpoints);
        this.jaxRsClient = Objects.requireNonNull(client);
        // The caller's set is stored without a copy, and addVirtualEndpoint adds to this same set.
        this.endpoints = endpoints;
    }

    @Override
    public ImmutableList<? extends CameraDevice> getCameraDevices() {
        // Returns a snapshot, so devices added later do not appear in lists already handed out.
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
        return ImmutableList.of();
    }

    @Override
    public ImmutableList<RelayOutput> getRelayOutputs() {
        return ImmutableList.of();
    }

    @Override
    public void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException {
        // No relays exist, so every relay id is treated as unknown.
        throw new NoSuchRelayException();
    }

    @Override
    public void subscribeForEvents(EventReceiver receiver) throws EventSubscriptionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unsubscribeFromEvents(boolean removeEventReceiver) {
        throw new UnsupportedOperationException();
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
    public boolean addVirtualEndpoint(URI uri) {
        try {
            // A URI that is already known is a duplicate and yields false without probing.
            if (endpoints.contains(uri)) {
                return false;
            }
            // Any failure here becomes false: a host or port mismatch, an unsupported scheme, an
            // RTSP error or a 401. The URI is recorded only after its devices were added.
            performAddEndpoint(uri);
            endpoints.add(uri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean removeVirtualEndpoint(URI endpoint) {
        return super.removeVirtualEndpoint(endpoint);
    }

    @Override
    public ImmutableSet<URI> getUriEndpoints() {
        return ImmutableSet.copyOf(endpoints);
    }

    @Override
    protected DeviceInformation initialize() throws Exception {
        // Any endpoint that fails to add propagates out of initialize.
        init(endpoints, getContext().getCredentials());
        DeviceInformation info = getContext().getDeviceInfo();
        if (Strings.isNullOrEmpty(info.getDeviceName())) {
            // The fallback name uses the host's toString, and only applies when the context has no
            // device name yet.
            info.setDeviceName(String.format( "Generic Device - %s", getContext().getHost().toString()));
        }
        return getContext().getDeviceInfo();
    }

    @Override
    protected DeviceInformation doFullRefresh() throws Exception {
        // Re-reads the context's info only. The endpoints are not probed again, so the device
        // lists stay as initialize built them.
        return getContext().getDeviceInfo();
    }

    @Override
    protected void shutdown() {
        // Does nothing
    }

    /**
     * A null URI fails here. A URI without a host or scheme fails below with NullPointerException,
     * on the equals call or on the String switch.
     */
    private void performAddEndpoint(URI uri) {
        Objects.requireNonNull(uri, "Cannot add device from null endpoint");
        // The port check applies only when the context has a port. It uses
        // UriUtil.getPortOrDefault, unlike the raw getPort used by checkForHostPortImparity.
        getContext().getPort().ifPresent(p -> {
            int uriPort = UriUtil.getPortOrDefault(uri);
            Preconditions.checkArgument(p == uriPort, "Uri port does not match device port");
        });
        // This is plain string equality, so the URI host must match NetworkUtil.getUriSafeHost's
        // form of the context host exactly.
        Preconditions.checkArgument(uri.getHost().equals(NetworkUtil.getUriSafeHost(getContext().getHost())), "Uri host does not match device host/ip");
        // Matching is case-sensitive, so a scheme such as "HTTP" falls to the default case and
        // throws.
        switch (uri.getScheme()) {
        case "http":
            addHttpEndpoint(uri);
            break;
        case "rtsp":
            addRtspEndpoint(uri);
            break;
        default:
            throw new DriverException("Unsupported URI scheme type '%s'", uri);
        }
    }

    private void addHttpEndpoint(URI uri) {
        cameras.add(new GenericCameraDevice(getContext(),
                new JpegVideoDataSource(jaxRsClient, getContext().getHost(), IdUtil.uuidFromValue(uri), uri,
                        getCredentials().orElse(null),
                        10f)));
    }

    private void addRtspEndpoint(URI uri) {
        try {
            // Start new streamer to disclose control URIs at RTSP URI
            try (RtspStreamer streamer = new RtspStreamer(uri, getContext().getCredentials().orElse(null))) {
                // Only TRACK control URIs are used. Each track is tested as audio first, then
                // video, then application, and any other media type is skipped. Every device
                // receives the aggregate URI plus a filter for its own track, so the
                // try-with-resources can close the probe streamer once discovery is done.
                streamer
                        .getControlUris()
                        .values()
                        .stream()
                        .filter(e -> e.getControlType() == RtspControlUri.ControlType.TRACK)
                        .forEach((RtspControlUri endpoint) -> {
                            if (endpoint.getMediaType().is(MediaType.ANY_AUDIO_TYPE)) {
                                addAudioDevice(uri, endpoint.getControlUri(), streamer.isMulticast());
                            } else if (endpoint.getMediaType().is(MediaType.ANY_VIDEO_TYPE)) {
                                addCameraDevice(uri, endpoint.getControlUri(), streamer.isMulticast());
                            } else if (endpoint.getMediaType().is(MediaType.ANY_APPLICATION_TYPE)) {
                                addMetadataDevice(uri, endpoint.getControlUri(), streamer.isMulticast());
                            }
                        });
            }
            // CameraDevice contains the data source.
        } catch (Exception e) {
            LOG.warn("Unable to add generic endpoint '{}', reason: {}", uri, e.getMessage());
            // An RTSP 401 is raised as UnAuthorizedException, so callers can tell bad credentials
            // apart from other failures. Everything else is wrapped in DriverException.
            // RtspStreamer wraps the client's exception in a RuntimeException.
            Throwable rtspError = e instanceof RtspClientException ? e : e.getCause();
            if (rtspError instanceof RtspClientException) {
                RtspClientException ex = (RtspClientException) rtspError;
                // The status must be present and equal to 401. Any other status, or none at all,
                // falls through to DriverException.
                if (ex.getStatus().isPresent() && HttpResponseStatus.UNAUTHORIZED.equals(ex.getStatus().get())) {
                    throw new UnAuthorizedException();
                }
            }
            // unable to init the RTSP connection with that URI.
            throw new DriverException(e);
        }
    }

    private void init(Set<URI> endpoints, Optional<Credentials> credentials) throws UnknownHostException {
        endpoints
                .stream()
                .sorted(Comparator.comparing(URI::toString))
                .forEach(this::performAddEndpoint);
    }

    private void checkForHostPortImparity(Set<URI> endpoints) {
        if (endpoints.stream().map(URI::getPort).distinct().count() != 1
                || endpoints.stream().map(URI::getHost).distinct().count() != 1) {
            throw new NetworkAddressImparityException();
        }
    }

    private void addMetadataDevice(URI aggregateUri, URI controlUri, boolean isMulticast) {
        /*
        The data source has to be built and initialized to learn the MediaType of the metadata stream.
        */
        RtspMetadataDataSource.Builder builder = applyConfiguration(RtspMetadataDataSource.builder(getContext().getHost()));

        // Exactly one of the unicast and multicast endpoints is set, chosen by the streamer's
        // multicast flag, and the other is null.
        RtspMetadataDataSource mds = builder
                .withId(IdUtil.uuidFromValue(controlUri))
                .withCredentials(getContext().getCredentials().orElse(null))
                .withTransportPreference(getTransportPreference())
                .withUnicastRtspEndpoint(isMulticast ? null : aggregateUri)
                .withMulticastRtspEndpoint(isMulticast ? aggregateUri : null)
                .withRtspTrackFilter(new ControlTrackUriFilter(controlUri))
                .build();
        
        // Initialize to get the media type
        mds.initialize();
        MediaType mediaType = mds.getMediaType();
        
        // Stops the probe before the source is passed to the device. The device and the source
        // share an id derived from controlUri.
        mds.stop();

        metadataDevices.add(MetadataDevice.builder()
                .withId(IdUtil.uuidFromValue(controlUri))
                .withMediaType(mediaType)
                .add(mds)
                .build());
        
        LOG.debug("Added Metadata device for uri={}", controlUri);
    }

    /**
     * The self-typed builder parameter lets the audio, metadata and video builders share these
     * flags while keeping their concrete type for chaining. The config must be non-null, and a
     * null flag would throw NullPointerException on unboxing.
     */
    private <T extends RtspDataSourceBaseBuilder<T>> T applyConfiguration(T builder) {
        if (genericDriverConfig.isDisableRtspKeepAlives()) {
            builder.disableRtspKeepAlives();
        }
        if (genericDriverConfig.isDisableTcpKeepAlives()) {
            builder.disableTcpKeepAlives();
        }
        if (genericDriverConfig.isEnableCoercionSupport()) {
            builder.withCoercionSupport();
        }
        return builder;
    }

    private void addCameraDevice(URI aggregateUri, URI controlUri, boolean isMulticast) {
        // Unlike the metadata path, the video source is not initialized here, so nothing connects
        // until the camera uses it.
        GenericRtspVideoDataSource.Builder builder = applyConfiguration(GenericRtspVideoDataSource.newBuilder(getContext().getHost()));
        cameras.add(new GenericCameraDevice(getContext(),
                builder.withId(IdUtil.uuidFromValue(controlUri))
                        .withCredentials(getContext().getCredentials().orElse(null))
                        .withTransportPreference(getTransportPreference())
                        .withUnicastRtspEndpoint(isMulticast ? null : aggregateUri)
                        .withMulticastRtspEndpoint(isMulticast ? aggregateUri : null)
                        .withEncoderConfiguration(createVideoEncoderConfig())
                        .withRtspTrackFilter(new ControlTrackUriFilter(controlUri))
                        .build()));
    }

    private void addAudioDevice(URI aggregateUri, URI controlUri, boolean isMulticast) {
        RtspAudioDataSource.Builder builder = applyConfiguration(RtspAudioDataSource.builder(getContext().getHost()));
        // The name is the context's device name plus "- Audio", so "Lobby" becomes "Lobby- Audio".
        // The type is UNKNOWN because nothing about the audio source is inspected.
        audioInputs.add(AudioInputDevice.builder()
                .withId(IdUtil.uuidFromValue(controlUri))
                .withType(AudioInputDevice.Type.UNKNOWN)
                .withName(getContext().getDeviceInfo().getDeviceName() + "- Audio")
                .add(builder.withId(IdUtil.uuidFromValue(controlUri))
                        .withCredentials(getContext().getCredentials())
                        .withTransportPreference(getTransportPreference())
                        .withUnicastRtspEndpoint(isMulticast ? null : aggregateUri)
                        .withMulticastRtspEndpoint(isMulticast ? aggregateUri : null)
                        .withRtspTrackFilter(new ControlTrackUriFilter(controlUri))
                        .build())
                .build());
    }

    /**
     * All values are fixed: H264, 1x1, 1 fps and 1 bit/s. None are read from the stream.
     */
    private VideoEncoderConfiguration createVideoEncoderConfig() {
        return VideoEncoderConfiguration
                .builder()
                .withFormat(VideoFormat.H264)
                .withResolution(1, 1)
                .withFramesPerSecond(1)
                .withBitsPerSecond(1)
                .build();
    }

    private static void checkEndpoints(Set<URI> endpoints) {
        Objects.requireNonNull(endpoints, "Cannot create driver from null endpoints");
        Preconditions.checkArgument(!endpoints.isEmpty(), "Cannot create driver from empty endpoints");
    }

}
