package com.meldavik.camera.driver.media.device;

import com.google.common.net.MediaType;
import com.meldavik.camera.driver.rtsp.RtspMetadataDataSource;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.util.network.Host;

import java.util.Objects;

/**
 * RTSP metadata of a media device, built from one of its data interfaces. The encoding the media
 * device reports for the data source selects the tracks that are streamed.
 */
public class MediaRtspMetadataSource extends RtspMetadataDataSource {
    private final DataInterface dataInterface;

    protected MediaRtspMetadataSource(Builder builder) {
        super(builder.mediaType, builder);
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
        private MediaType mediaType = MediaType.ANY_APPLICATION_TYPE;

        public Builder(Host deviceHost) {
            super(deviceHost);
        }

        public Builder withDataInterface(DataInterface dataInterface) {
            this.dataInterface = Objects.requireNonNull(dataInterface);
            return this;
        }

        @Override
        public Builder withMediaType(MediaType type) {
            this.mediaType = Objects.requireNonNull(type);
            return super.withMediaType(type);
        }

        public MediaRtspMetadataSource build() {
            return new MediaRtspMetadataSource(this);
        }
    }
}
