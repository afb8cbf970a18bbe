package com.meldavik.camera.driver.fake;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.rtsp.RtspStreamer;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates fake devices for every address of its subnet, all showing the same stream: the one read
 * from the configured source (an RTSP URI), and from the secondary source as the second stream
 * when one is configured. Each source is read once and copied to every fake device. The drivers
 * made are kept by device id, so events can be sent to them (FakeEventOnDemand).
 */
class FakeDriverFactory implements DeviceDriverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(FakeDriverFactory.class);

    private final FakeDriverConfig config;
    private final UUID driverId;
    private final InetAddress subnetAddress;
    private final int subnetPrefixLength;

    private final Map<String, FakeDeviceDriver> drivers = new ConcurrentHashMap<>();
    private SharedStream primary;
    private Optional<SharedStream> secondary;

    /**
     * @throws IllegalArgumentException when the driver id is no UUID or the subnet no address
     *             with an optional prefix length ("10.200.0.0/16")
     */
    FakeDriverFactory(FakeDriverConfig config) {
        this.config = config;
        this.driverId = UUID.fromString(config.getDriverId());
        String[] subnet = config.getSubnet().split("/", 2);
        try {
            this.subnetAddress = InetAddress.getByName(subnet[0]);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad fake driver subnet " + config.getSubnet(), e);
        }
        // Without a prefix length the subnet is the single address.
        this.subnetPrefixLength = subnet.length > 1 ? Integer.parseInt(subnet[1]) : subnetAddress.getAddress().length * 8;
    }

    @Override
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        return ImmutableList.of(DriverDescription.builder()
                .driverId(driverId)
                .driverVersion(FakeDeviceDriver.VERSION)
                .name(FakeDeviceDriver.FRIENDLY_NAME)
                .supportedDevices(ImmutableList.of(new DeviceDescription("Fakey McFake", "Faker9000", DeviceTypeEnum.CAMERA)))
                .build());
    }

    @Override
    public boolean canCreateDriver(UUID deviceDriverId) {
        return driverId.equals(deviceDriverId);
    }

    @Override
    public DeviceSupportEnum supportsDevice(DriverInitializationData initializationData) {
        return DeviceSupportEnum.supported(isInSubnet(initializationData.getHost()));
    }

    @Override
    public DeviceSupportEnum supportsDevice(DiscoveredDevice device, DriverInitializationData initializationData) {
        return DeviceSupportEnum.supported(isInSubnet(device.getHost()));
    }

    @Override
    public DeviceDriver getDeviceDriver(DriverInitializationData initializationData)
            throws DeviceNotSupportedException, DriverNotFoundException {
        if (initializationData.getDriverType().isPresent() && !canCreateDriver(initializationData.getDriverType().get())) {
            throw new DriverNotFoundException("No such driver supported by this factory");
        }
        return createDriver(initializationData.getHost());
    }

    @Override
    public DeviceDriver getDeviceDriver(DiscoveredDevice device, DriverInitializationData initializationData)
            throws DeviceNotSupportedException {
        return createDriver(device.getHost());
    }

    /**
     * The last driver made for the device, while the factory runs.
     */
    Optional<FakeDeviceDriver> getCachedDriver(String deviceId) {
        return Optional.ofNullable(drivers.get(deviceId));
    }

    /**
     * Stops the event sources and streams of every driver made, and the sources read.
     */
    synchronized void close() {
        Suppressor.start()
                .doSuppressedForEach(drivers.values(), (FakeDeviceDriver driver) -> driver.close())
                .conditionallyDoSuppressed(primary != null, () -> primary.close())
                .conditionallyDoSuppressed(secondary != null && secondary.isPresent(), () -> secondary.get().close())
                .suppress(LOG::warn);
        drivers.clear();
        primary = null;
        secondary = null;
    }

    private boolean isInSubnet(Host host) {
        try {
            return NetworkUtil.upperMatchingBits(subnetAddress, host.toAddress()) >= subnetPrefixLength;
        } catch (RuntimeException e) {
            LOG.debug("Host {} has no address", host, e);
            return false;
        }
    }

    private synchronized FakeDeviceDriver createDriver(Host host) throws DeviceNotSupportedException {
        if (!isInSubnet(host)) {
            throw new DeviceNotSupportedException("%s is not in the fake subnet %s", host, config.getSubnet());
        }
        if (primary == null) {
            // Both sources are read before either is kept, so a failure leaves the factory to try
            // again at the next device.
            SharedStream first = new SharedStream(URI.create(config.getSource()));
            try {
                secondary = config.getSecondarySrc().map(src -> new SharedStream(URI.create(src)));
            } catch (RuntimeException e) {
                first.close();
                throw e;
            }
            primary = first;
        }

        String deviceId = FakeDeviceDriver.idFromIp(host.toString());
        String cameraId = FakeDeviceDriver.idFromIp(host.toString() + ":camera");
        Optional<FakeEventSource> events = config.isSendEvents()
                ? Optional.of(new FakeEventSource(deviceId, cameraId, config))
                : Optional.empty();

        FakeDeviceDriver driver = new FakeDeviceDriver(
                driverId,
                host,
                events,
                primary.newVideoSource(cameraId + ":0"),
                secondary.map(s -> s.newVideoSource(cameraId + ":1")),
                primary.newAudioSource(FakeDeviceDriver.idFromIp(host.toString() + ":microphone") + ":0").orElse(null));
        events.ifPresent(FakeEventSource::startAsync);

        // A driver made again for the same device replaces the earlier one; the earlier one is
        // closed by whoever holds it.
        drivers.put(deviceId, driver);
        LOG.info("Created fake device {} at {}", deviceId, host);
        return driver;
    }

    /**
     * One source read from its RTSP URI: its first video track and, when it has one, its first
     * audio track, each depacketized into frames and copied to every fake data source made from
     * it.
     */
    private class SharedStream {
        private final RtspStreamer streamer;
        private final RtspControlUri videoControl;
        private final Replicator video;
        private final Optional<RtspControlUri> audioControl;
        private final Optional<Replicator> audio;

        SharedStream(URI source) {
            streamer = new RtspStreamer(source);
            Map<URI, RtspControlUri> controls = streamer.getControlUris();
            videoControl = firstTrack(controls, MediaType.ANY_VIDEO_TYPE)
                    .orElseThrow(() -> new DeviceNotSupportedException("Fake source %s has no video", source));
            audioControl = firstTrack(controls, MediaType.ANY_AUDIO_TYPE);

            video = new Replicator("fake-video");
            streamer.setup(videoControl, depacketizeInto(videoControl, video)).start();
            audio = audioControl.map(control -> {
                Replicator replicator = new Replicator("fake-audio");
                streamer.setup(control, depacketizeInto(control, replicator)).start();
                return replicator;
            });
            streamer.start();
            LOG.info("Reading fake source {}", source);
        }

        /**
         * The RTSP description gives no bitrate, so the fake streams report none (0).
         */
        FakeVideoDataSource newVideoSource(String id) {
            return new FakeVideoDataSource(id, video.createSource(), videoFormat(videoControl.getMediaType()),
                    videoControl.getFmtp().orElse(null), config.getTrackCount(), 0);
        }

        Optional<FakeAudioDataSource> newAudioSource(String id) {
            return audio.map(replicator -> {
                Optional<SdpRtpMap> rtpMap = audioControl.get().getRtpMap();
                // Audio without an rtpmap uses a static payload type (G.711), which runs at 8 kHz.
                int sampleRate = rtpMap.map(SdpRtpMap::getClockRate).orElse(8000);
                // The rtpmap's encoding parameters give the channel count; none means one.
                int channels = rtpMap.map(SdpRtpMap::getFormatParameters)
                        .filter(p -> !Strings.isNullOrEmpty(p))
                        .map(Integer::parseInt)
                        .orElse(1);
                return new FakeAudioDataSource(id, replicator.createSource(),
                        audioFormat(audioControl.get().getMediaType()), sampleRate, channels);
            });
        }

        void close() {
            streamer.stop();
        }

        private Transform depacketizeInto(RtspControlUri control, Replicator replicator) {
            Transform depacketizer = MediaDepacketizer.getDepacketizerFor(control.getMediaType());
            depacketizer.setLinkOut(replicator);
            return depacketizer;
        }
    }

    private static Optional<RtspControlUri> firstTrack(Map<URI, RtspControlUri> controls, MediaType kind) {
        return controls.values().stream()
                .filter(c -> c.getControlType() == RtspControlUri.ControlType.TRACK && c.getMediaType().is(kind))
                .findFirst();
    }

    private static VideoFormat videoFormat(MediaType mediaType) {
        // UNKNOWN comes last and takes any video type the others don't.
        for (VideoFormat format : VideoFormat.values()) {
            if (mediaType.is(format.getMediaType())) {
                return format;
            }
        }
        return VideoFormat.UNKNOWN;
    }

    private static AudioFormat audioFormat(MediaType mediaType) {
        String subtype = mediaType.subtype().toLowerCase(Locale.US);
        if (subtype.startsWith("g726")) {
            return AudioFormat.G726;
        }
        switch (subtype) {
            case "pcmu":
                return AudioFormat.PCMU;
            case "pcma":
                return AudioFormat.PCMA;
            case "l16":
                return AudioFormat.L16;
            case "aac":
            case "mpeg4-generic":
                return AudioFormat.AAC;
            default:
                return AudioFormat.UNKNOWN;
        }
    }
}
