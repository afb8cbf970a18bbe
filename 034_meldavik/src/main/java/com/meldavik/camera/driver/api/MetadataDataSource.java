package com.meldavik.camera.driver.api;

import com.google.common.net.MediaType;

import java.net.URI;
import java.util.Optional;

/**
 * A metadata stream (analytics, events), delivered to a MetadataReceiver or, when isRTPSupported,
 * as RTP packets to an RTPReceiver.
 */
public interface MetadataDataSource extends DataSource {

    @Override
    default DataSourceType getType() {
        return DataSourceType.METADATA;
    }

    MediaType getMediaType();

    void setMetadataReceiver(MetadataReceiver receiver);

    Optional<MetadataReceiver> getMetadataReceiver();

    void clearMetadataReceiver();

    boolean isRTPSupported();

    void setRTPReceiver(RTPReceiver receiver);

    Optional<RTPReceiver> getRTPReceiver();

    void clearRTPReceiver();

    Optional<String> getSourceParameters(int trackNumber);

    int getNumberOfTracks();

    default Optional<URI> getUnicastUri() {
        return Optional.empty();
    }

    default Optional<URI> getMulicastUri() {
        return Optional.empty();
    }
}
