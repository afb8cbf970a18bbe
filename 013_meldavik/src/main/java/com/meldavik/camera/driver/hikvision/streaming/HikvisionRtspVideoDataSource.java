package com.meldavik.camera.driver.hikvision.streaming;

import com.meldavik.camera.driver.hikvision.HikvisionClient;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.vms.util.network.Host;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTSP video of one ISAPI streaming channel. When streaming starts, the device is asked for a key
 * frame, so a new session does not wait a whole GOP for its first decodable picture.
 */
public class HikvisionRtspVideoDataSource extends RtspVideoDataSource {
    private static final Logger LOG = LoggerFactory.getLogger(HikvisionRtspVideoDataSource.class);

    private final int inputChannelId;
    private final int streamingChannelId;
    private final HikvisionClient client;

    protected HikvisionRtspVideoDataSource(Builder builder) {
        super(builder);
        this.inputChannelId = builder.inputChannelId;
        this.streamingChannelId = builder.streamingChannelId;
        this.client = Objects.requireNonNull(builder.client);
    }

    public int getInputChannelId() {
        return inputChannelId;
    }

    public int getStreamingChannelId() {
        return streamingChannelId;
    }

    @Override
    public synchronized void start() {
        super.start();
        try {
            client.requestKeyFrame(streamingChannelId);
        } catch (RuntimeException e) {
            LOG.debug("Key frame request for streaming channel {} failed: {}", streamingChannelId, e.getMessage());
        }
    }

    public static Builder newBuilder(Host deviceHost) {
        return new Builder(deviceHost);
    }

    public static class Builder extends BaseBuilder<Builder> {
        private int inputChannelId;
        private int streamingChannelId;
        private HikvisionClient client;

        public Builder(Host deviceHost) {
            super(deviceHost);
        }

        public Builder withInputChannelId(int inputChannelId) {
            this.inputChannelId = inputChannelId;
            return this;
        }

        public Builder withStreamingChannelId(int streamingChannelId) {
            this.streamingChannelId = streamingChannelId;
            return this;
        }

        public Builder withDeviceClient(HikvisionClient client) {
            this.client = Objects.requireNonNull(client);
            return this;
        }

        public HikvisionRtspVideoDataSource build() {
            return new HikvisionRtspVideoDataSource(this);
        }
    }
}
