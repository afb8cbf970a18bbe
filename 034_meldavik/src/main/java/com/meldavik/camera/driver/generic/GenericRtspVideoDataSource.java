package com.meldavik.camera.driver.generic;

import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.network.Host;

import java.util.stream.Stream;

/**
 * RTSP video of a generic endpoint. Nothing but the stream tells its encoding, so before the
 * stream starts the format of the encoder configuration is taken from the session description of
 * the selected track; the other values stay as the driver gave them.
 */
public class GenericRtspVideoDataSource extends RtspVideoDataSource {

    protected GenericRtspVideoDataSource(Builder builder) {
        super(builder);
    }

    @Override
    public synchronized void start() {
        if (isInitialized()) {
            getControlUris().stream()
                    .filter(c -> c.getControlType() == RtspControlUri.ControlType.TRACK)
                    .filter(c -> c.getMediaType().is(MediaType.ANY_VIDEO_TYPE))
                    .filter(c -> trackFilter == null || trackFilter.test(c))
                    .findFirst()
                    .ifPresent(c -> updateFormat(formatOf(c.getMediaType())));
        }
        super.start();
    }

    private void updateFormat(VideoFormat format) {
        VideoEncoderConfiguration current = getVideoEncoderConfiguration();
        if (current.getFormat() != format) {
            updateEncoderConfiguration(VideoEncoderConfiguration.builder()
                    .withFormat(format)
                    .withResolution(current.getResolution())
                    .withFramesPerSecond(current.getFramerate())
                    .withBitsPerSecond(current.getBitrate())
                    .build());
        }
    }

    private static VideoFormat formatOf(MediaType mediaType) {
        return Stream.of(VideoFormat.values())
                .filter(f -> f != VideoFormat.UNKNOWN && mediaType.is(f.getMediaType()))
                .findFirst()
                .orElse(VideoFormat.UNKNOWN);
    }

    public static Builder newBuilder(Host deviceHost) {
        return new Builder(deviceHost);
    }

    public static final class Builder extends BaseBuilder<Builder> {
        public Builder(Host deviceHost) {
            super(deviceHost);
        }

        public GenericRtspVideoDataSource build() {
            return new GenericRtspVideoDataSource(this);
        }
    }
}
