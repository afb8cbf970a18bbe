package com.meldavik.camera.driver.media.device;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.vms.serenity.types.DataSource;

import java.util.Objects;

/**
 * An audio input of a media device: one AUDIO data source of the remote device, streamed over the
 * RTSP endpoints of its data interfaces.
 */
public class MediaAudioInputDevice extends AudioInputDevice implements MediaDeviceSource {
    private volatile DataSource dataSource;

    private MediaAudioInputDevice(Builder builder) {
        super(builder);
        this.dataSource = builder.dataSource;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void refresh(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource);
    }

    @Override
    public void close() {
        shutdown();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends AudioInputDevice.BaseBuilder<Builder> {
        private DataSource dataSource;

        public Builder withDataSource(DataSource dataSource) {
            this.dataSource = Objects.requireNonNull(dataSource);
            return this;
        }

        public MediaAudioInputDevice build() {
            Preconditions.checkState(id != null, "Id must be set");
            Preconditions.checkState(dataSource != null, "Data source must be set");
            return new MediaAudioInputDevice(this);
        }
    }
}
