package com.meldavik.camera.driver.media.device;

import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.util.network.Host;

import java.util.Objects;

/**
 * RTSP audio of a media device, built from one of its data interfaces.
 */
public class MediaRtspAudioDataSource extends RtspAudioDataSource {
    private final DataInterface dataInterface;

    protected MediaRtspAudioDataSource(Builder builder) {
        super(builder);
        this.dataInterface = builder.dataInterface;
    }

    public DataInterface getDataInterface() {
        return dataInterface;
    }

    public static Builder newBuilder(Host deviceHost) {
        return new Builder(deviceHost);
    }

    public static class Builder extends BaseBuilder<Builder> {
        private DataInterface dataInterface;

        public Builder(Host deviceHost) {
            super(deviceHost);
        }

        public Builder withDataInterface(DataInterface dataInterface) {
            this.dataInterface = Objects.requireNonNull(dataInterface);
            return this;
        }

        public MediaRtspAudioDataSource build() {
            return new MediaRtspAudioDataSource(this);
        }
    }
}
