package com.meldavik.camera.driver.media.device;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.vms.serenity.types.DataSource;

import java.util.Objects;

/**
 * A metadata device of a media device: one METADATA data source of the remote device, streamed
 * over the RTSP endpoints of its data interfaces.
 */
public class MediaMetadataDevice extends MetadataDevice implements MediaDeviceSource {
    private final String name;
    private volatile DataSource dataSource;

    private MediaMetadataDevice(Builder builder) {
        super(builder);
        this.name = builder.name;
        this.dataSource = builder.dataSource;
    }

    public String getFriendlyName() {
        return name != null ? name : getId();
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

    public static class Builder extends MetadataDevice.BaseBuilder<Builder> {
        private String name;
        private DataSource dataSource;

        public Builder withName(String name) {
            this.name = Objects.requireNonNull(name);
            return this;
        }

        public Builder withDataSource(DataSource dataSource) {
            this.dataSource = Objects.requireNonNull(dataSource);
            return this;
        }

        public MediaMetadataDevice build() {
            Preconditions.checkState(id != null, "Id must be set");
            Preconditions.checkState(type != null, "Type must be set");
            Preconditions.checkState(dataSource != null, "Data source must be set");
            return new MediaMetadataDevice(this);
        }
    }
}
