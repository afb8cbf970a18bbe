package com.meldavik.camera.driver.media.device;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.StreamFormatEnum;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.util.IdUtil;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A camera of a media device: one VIDEO data source of the remote device. Each group of its RTSP
 * data interfaces that share an encoding becomes one RTSP video source (the unicast and the
 * multicast endpoint of that encoding), and the data source's PTZ controller, when it has one, is
 * driven through the remote device.
 */
public class MediaCameraDevice extends BaseCameraDevice implements MediaDeviceSource {
    private static final Logger LOG = LoggerFactory.getLogger(MediaCameraDevice.class);

    private final SerenityDevice serenityDevice;
    private volatile DataSource dataSource;
    private volatile ImmutableList<RtspVideoDataSource> videoSources;
    private volatile Optional<SerenityPtzController> ptzController;

    public MediaCameraDevice(SerenityDevice serenityDevice, DriverContext context, DataSource dataSource, int cameraNumber) {
        super(context, cameraNumber);
        this.serenityDevice = Objects.requireNonNull(serenityDevice);
        this.dataSource = Objects.requireNonNull(dataSource);
        this.videoSources = createVideoSources(dataSource);
        this.ptzController = createPtzController(dataSource);
    }

    @Override
    public String getId() {
        return dataSource.getId();
    }

    @Override
    public String getFriendlyName() {
        return dataSource.getName().orElseGet(super::getFriendlyName);
    }

    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        return ptzController.map(SerenityPtzController::getCapabilities).orElse(ImmutableSet.of());
    }

    @Override
    public ImmutableList<? extends VideoDataSource> getVideoDataSources() {
        return videoSources;
    }

    @Override
    public PTZController getPTZController() {
        return ptzController.orElseThrow(() -> new UnsupportedOperationException("Camera has no PTZ control"));
    }

    @Override
    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
        throw new UnsupportedOperationException("Snapshots of media device cameras are not supported");
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Takes the new state of the data source; where its RTSP endpoints changed, the video sources
     * are stopped and built again.
     */
    @Override
    public synchronized void refresh(DataSource newDataSource) {
        DataSource old = this.dataSource;
        this.dataSource = Objects.requireNonNull(newDataSource);
        if (!endpoints(old).equals(endpoints(newDataSource))) {
            ImmutableList<RtspVideoDataSource> oldSources = videoSources;
            videoSources = createVideoSources(newDataSource);
            Suppressor.start().doSuppressedForEach(oldSources, VideoDataSource::stop).suppress();
        }
        ptzController = createPtzController(newDataSource);
    }

    @Override
    public void close() {
        shutdown();
    }

    private Optional<SerenityPtzController> createPtzController(DataSource ds) {
        try {
            return serenityDevice.getPtzController(ds)
                    .map(ptz -> new SerenityPtzController(getContext(), serenityDevice, ptz));
        } catch (Exception e) {
            LOG.warn("Unable to set up PTZ control of data source {}: {}", ds.getId(), e.getMessage());
            return Optional.empty();
        }
    }

    private static List<URI> endpoints(DataSource ds) {
        return rtspInterfaces(ds).stream()
                .map(di -> di.getLinkUri(DataInterface.Rel.ENDPOINT))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted()
                .collect(Collectors.toList());
    }

    private static List<DataInterface> rtspInterfaces(DataSource ds) {
        return ds.getDataInterfaces().stream()
                .filter(di -> di.getProtocol() == StreamProtocolEnum.RTSP_RTP)
                .collect(Collectors.toList());
    }

    private ImmutableList<RtspVideoDataSource> createVideoSources(DataSource ds) {
        List<RtspVideoDataSource> sources = new ArrayList<>();
        Map<Optional<String>, List<DataInterface>> byEncoding = rtspInterfaces(ds).stream()
                .collect(Collectors.groupingBy(DataInterface::getDataEncodingId));
        byEncoding.forEach((encoding, interfaces) -> {
            if (encoding.isPresent()) {
                createVideoSource(ds, interfaces, sources.size()).ifPresent(sources::add);
            } else {
                interfaces.forEach(di -> createVideoSource(ds, Collections.singletonList(di), sources.size())
                        .ifPresent(sources::add));
            }
        });
        return ImmutableList.copyOf(sources);
    }

    private Optional<RtspVideoDataSource> createVideoSource(DataSource ds, List<DataInterface> interfaces, int idx) {
        Optional<DataInterface> unicast = interfaces.stream().filter(di -> !di.isMulticast()).findFirst();
        Optional<DataInterface> multicast = interfaces.stream().filter(DataInterface::isMulticast).findFirst();
        Optional<URI> unicastUri = unicast.flatMap(di -> di.getLinkUri(DataInterface.Rel.ENDPOINT));
        Optional<URI> multicastUri = multicast.flatMap(di -> di.getLinkUri(DataInterface.Rel.ENDPOINT));
        if (!unicastUri.isPresent() && !multicastUri.isPresent()) {
            return Optional.empty();
        }
        URI uri = OptionalUtil.or(unicastUri, multicastUri).get();
        if (!uri.isAbsolute()) {
            LOG.warn("Unable to create RTSP video source. Ignoring 'data_interface' with relative pel/rel/endpoint link [{}]", uri);
            return Optional.empty();
        }
        DataInterface di = OptionalUtil.or(unicast, multicast).get();
        return Optional.of(RtspVideoDataSource.builder(getContext().getHost())
                .withId(IdUtil.uuidFromParts(ds.getId(), Integer.toString(idx)))
                .withCredentials(getContext().getCredentials())
                .withTransportPreference(getTransportPreference())
                .withUnicastRtspEndpoint(unicastUri)
                .withMulticastRtspEndpoint(multicastUri)
                .withEncoderConfiguration(toEncoderConfiguration(di))
                .build());
    }

    private static VideoEncoderConfiguration toEncoderConfiguration(DataInterface di) {
        return VideoEncoderConfiguration.builder()
                .withFormat(toVideoFormat(di.getFormat()))
                .withResolution(di.getXResolution().orElse(0), di.getYResolution().orElse(0))
                .withFramesPerSecond(di.getFramerate().map(Double::floatValue).orElse(0f))
                .withBitsPerSecond(di.getBitrate().orElse(-1))
                .build();
    }

    private static VideoFormat toVideoFormat(Optional<StreamFormatEnum> format) {
        if (!format.isPresent()) {
            return VideoFormat.UNKNOWN;
        }
        switch (format.get()) {
            case H264:
                return VideoFormat.H264;
            case H265:
                return VideoFormat.H265;
            case MPEG4:
                return VideoFormat.MPEG4;
            case JPEG:
                return VideoFormat.MJPEG;
            default:
                return VideoFormat.UNKNOWN;
        }
    }
}
