/*
 * RTSP metadata source fixed to the ONVIF metadata media type, created through the Builder.
 * getMediaType always returns MediaTypes.ONVIF_METADATA, whatever type reached the constructor.
 * The Builder passes that same type, so the value handed to the parent class and the value
 * reported agree.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.net.MediaType;
import com.meldavik.camera.driver.rtsp.RtspMetadataDataSource;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.vms.util.network.Host;

/**
 * Data source for ONVIF metadata delivered over RTSP.
 */
public class OnvifMetadataDataSource extends RtspMetadataDataSource {

    protected OnvifMetadataDataSource(MediaType mediaType, BaseBuilder<?> builder) {
        super(mediaType, builder);
    }

    @Override
    public MediaType getMediaType() {
        return MediaTypes.ONVIF_METADATA;
    }

    public static Builder newBuilder(Host deviceHost) {
        return new Builder(deviceHost);
    }

    public static final class Builder extends BaseBuilder<Builder> {
        public Builder(Host deviceHost) {
            super(deviceHost);
        }

        public OnvifMetadataDataSource build() {
            return new OnvifMetadataDataSource(MediaTypes.ONVIF_METADATA, this);
        }
    }
}
