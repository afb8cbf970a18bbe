/*
 * Builds one camera for a single video input of a device and exposes its video streams, optional
 * pan-tilt control and snapshots. The constructor sets empty defaults, derives a stable id from
 * the device MAC address, then runs init. init turns every streaming channel bound to this input
 * into an RTSP data source and then hands the PTZ channels to initPTZ. initPTZ replaces the
 * capabilities and the PTZ controller when a matching channel supports pan and tilt. The getters
 * only return what the constructor built, and nothing here rebuilds it later.
 */
package com.meldavik.camera.driver.hikvision;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.hikvision.ptz.HikvisionPtzController;
import com.meldavik.camera.driver.hikvision.ptz.PTZChannel;
import com.meldavik.camera.driver.hikvision.ptz.PTZChannels;
import com.meldavik.camera.driver.hikvision.streaming.HikvisionRtspVideoDataSource;
import com.meldavik.camera.driver.hikvision.streaming.StreamingChannel;
import com.meldavik.camera.driver.hikvision.streaming.StreamingChannels;
import com.meldavik.camera.driver.hikvision.streaming.Video;
import com.meldavik.camera.driver.hikvision.streaming.VideoCodecType;
import com.meldavik.camera.driver.hikvision.streaming.VideoQualityControlType;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class HikvisionCameraDevice extends BaseCameraDevice {
    private HikvisionClient client;
    private String id;
    private ImmutableSet<Capabilities> capabilities;
    private Optional<PTZController> ptzController;
    /**
     * Stays null when no streaming channel matches this input, and getSnapShot then falls back to
     * channel 1.
     */
    private Integer firstStreamingChannelId; //assume that the first streaming channel id is Primary Stream
    private int videoChannelId;
    private ImmutableList<VideoDataSource> dataSources;

    public HikvisionCameraDevice(HikvisionClient client, DriverContext context,
                                 StreamingChannels streamingChannels, PTZChannels ptzChannels, int videoChannelId) {
        // Java requires the super call first, so the range check below runs only after the base
        // class has already received the id.
        super(context, videoChannelId);
        Preconditions.checkArgument(videoChannelId >= 1, "videoChannelId must be 1 or greater");
        this.client = Objects.requireNonNull(client);
        this.videoChannelId = videoChannelId;
        // These empty defaults cover an input with no matching streaming or PTZ channel; init
        // overwrites them only when matches exist.
        this.capabilities = ImmutableSet.of();
        this.dataSources = ImmutableList.of();
        this.ptzController = Optional.empty();
        // A name-based UUID from the MAC string's bytes gives the same id for the same MAC on
        // every run. The bytes use the platform default charset.
        this.id = UUID.nameUUIDFromBytes(client.getDeviceInfo().getMacAddress().getBytes()).toString();
        // Runs last because init reads client and videoChannelId. An unsupported codec there
        // throws DriverException out of the constructor.
        init(Objects.requireNonNull(streamingChannels), Objects.requireNonNull(ptzChannels));
    }

    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        return capabilities;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ImmutableList<? extends VideoDataSource> getVideoDataSources() {
        return dataSources;
    }

    @Override
    public PTZController getPTZController() {
        // Present only when initPTZ found an enabled channel on this input that reports both pan
        // and tilt.
        if (ptzController.isPresent()) {
            return ptzController.get();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public FocusIrisController getFocusIrisController() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
        return client.getSnapShot(resolution, videoChannelId, firstStreamingChannelId != null ? firstStreamingChannelId : 1);
    }

    private void init(StreamingChannels streamingChannels, PTZChannels ptzChannels) {
        String ip = NetworkUtil.getUriSafeHost(getContext().getHost());
        ImmutableList.Builder<VideoDataSource> builder = ImmutableList.builder();
        for (StreamingChannel channel : streamingChannels.getChannels()) {
            if (channel.getVideo().isPresent()) {
                Video video = channel.getVideo().get();
                // Streaming channels without video, or bound to another input, are skipped, so the
                // resulting list can be empty.
                if (video.getVideoInputChannelId() == this.videoChannelId) {
                    int id = channel.getId();
                    // Only the first match in list order is kept.
                    if (firstStreamingChannelId == null) {
                        firstStreamingChannelId = id;
                    }
                    // The port is read from the rtsp.port system property for each matching
                    // channel. Integer.getInteger returns 554 when the property is unset or not a
                    // number.
                    Integer port = Integer.getInteger("rtsp.port", 554);
                    String unicast = String.format("rtsp://%s:%d/Streaming/Channels/%d?transportmode=unicast", ip, port, id);
                    String multicast = String.format("rtsp://%s:%d/Streaming/Channels/%d?transportmode=multicast", ip, port, id);
                    // Both format arguments are the channel id, so channel 101 gets the id
                    // "101:101". Credentials are passed as null when the client has none.
                    builder.add(HikvisionRtspVideoDataSource.newBuilder(getContext().getHost())
                            .withId(String.format("%s:%d", id, channel.getId()))
                            .withCredentials(client.getCredentials().orElse(null))
                            .withTransportPreference(getTransportPreference())
                            .withUnicastRtspEndpoint(URI.create(unicast))
                            .withMulticastRtspEndpoint(URI.create(multicast))
                            .withInputChannelId(this.videoChannelId)
                            .withStreamingChannelId(channel.getId())
                            .withDeviceClient(this.client)
                            .withEncoderConfiguration(VideoEncoderConfiguration.builder()
                                    .withFormat(toVideoFormat(video.getCodec()))
                                    .withResolution(video.getResolutionWidth(), video.getResolutionHeight())
                                    .withBitsPerSecond(toBitRate(video))
                                    .withFramesPerSecond(video.getMaxFramerate())
                                    .build())
                            .build());
                }
            }
        }
        this.dataSources = builder.build();
        initPTZ(ptzChannels);
    }

    private void initPTZ(PTZChannels channels) {
        // Returns early on an empty list, leaving the empty capabilities and controller set by the
        // constructor.
        if (channels.getChannels().isEmpty()) {
            return;
        }

        // Each qualifying channel overwrites both fields, so when several match this input the
        // last one in list order wins.
        for (PTZChannel c : channels.getChannels()) {
            if (c.getVideoInputId() == videoChannelId) {
                if (supportsPtz(c)) {
                    HikvisionPtzController ptz = new HikvisionPtzController(getContext(), this.client, c);
                    // The set is rebuilt solely from this controller's capabilities; any earlier
                    // value is dropped, not merged.
                    this.capabilities = ImmutableSet.<Capabilities>builder()
                            .addAll(ptz.getCapabilities()).build();
                    this.ptzController = Optional.of(ptz);
                }
            }
        }
    }

    private boolean supportsPtz(PTZChannel channel) {
        // A missing pan or tilt flag counts as unsupported, so both must be reported true on an
        // enabled channel.
        return channel.isEnabled()
                && channel.getIsPanSupported().orElse(false)
                && channel.getIsTiltSupported().orElse(false);
    }

    /**
     * CBR uses the constant bitrate, and any other control type uses the VBR upper cap. A missing
     * type or value gives 0. The result is multiplied by 1000 for bits per second, so 4096 becomes
     * 4096000.
     */
    private int toBitRate(Video video) {
        Optional<VideoQualityControlType> type = video.getBitrateType();
        if (!type.isPresent()) {
            return 0;
        }
        int rate = (type.get() == VideoQualityControlType.CBR) ?
                video.getConstantBitrate().orElse(0)
                : video.getVbrUpperCapability().orElse(0);
        return rate * 1000;
    }

    /**
     * Only H264, MPEG4 and MJPEG map to a format. Any other codec throws DriverException, which
     * aborts building the camera.
     */
    private VideoFormat toVideoFormat(VideoCodecType type) {
        switch (type) {
            case H264:
                return VideoFormat.H264;
            case MPEG4:
                return VideoFormat.MPEG4;
            case MJPEG:
                return VideoFormat.MJPEG;
            default:
                throw new DriverException(String.format("Unsupported encoding format '%s'", type));
        }
    }
}
