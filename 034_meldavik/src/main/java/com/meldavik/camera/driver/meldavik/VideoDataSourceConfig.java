/*
 * Immutable description of one video data source: its identifiers, optional unicast and multicast
 * URIs, encoder configuration, stream parameters and transport type. The constructor checks the
 * required fields, and the Builder also goes through it, so building without them fails with
 * NullPointerException. The copy builder lets callers change single fields of an existing config,
 * while equals, hashCode and toString all cover every field.
 */
package com.meldavik.camera.driver.meldavik;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.schemas.service.videooutput._1.StreamParameters;

import java.net.URI;
import java.util.Optional;

public class VideoDataSourceConfig {

    /**
     * After construction id, streamNumber, encoderConfig, streamParameters and type are never
     * null; only the two URIs may be null.
     */
    private final String id;
    private final String streamNumber;
    private final URI unicastUri;
    private final URI multicastUri;
    private final VideoEncoderConfiguration encoderConfig;
    private final StreamParameters streamParameters;
    private final MeldavikDataSourceTypeEnum type;

    public VideoDataSourceConfig(String id, String streamNumber, URI unicastUri, URI multicastUri, VideoEncoderConfiguration encoderConfig,
                                 StreamParameters streamParameters, MeldavikDataSourceTypeEnum type) {
        checkNotNull(id, "id (String) is a required field");
        this.id = id;
        
        checkNotNull(streamNumber, "streamNumber (String) is a required field");
        this.streamNumber = streamNumber;
        
        this.unicastUri = unicastUri;
        this.multicastUri = multicastUri;
        
        checkNotNull(encoderConfig, "encoderConfig (VideoEncoderConfiguration) is a required field");
        this.encoderConfig = encoderConfig;
        
        checkNotNull(streamParameters, "streamParameters (StreamParameters) is a required field");
        this.streamParameters = streamParameters;
        
        checkNotNull(type, "type (MeldavikDataSourceTypeEnum) is a required field");
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getStreamNumber() {
        return streamNumber;
    }

    /**
     * Wraps the nullable field, so callers must handle a source that has no unicast address.
     */
    public Optional<URI> getUnicastUri() {
        return Optional.ofNullable(unicastUri);
    }

    /**
     * Empty when the source has no multicast address.
     */
    public Optional<URI> getMulticastUri() {
        return Optional.ofNullable(multicastUri);
    }

    public VideoEncoderConfiguration getEncoderConfig() {
        return encoderConfig;
    }

    public StreamParameters getStreamParameters() {
        return streamParameters;
    }

    public MeldavikDataSourceTypeEnum getType() {
        return type;
    }

    /**
     * A mutable staging area that checks nothing itself; validation happens only when build()
     * calls the constructor, so the setters accept null freely.
     */
    public static class Builder {
        private String id;
        private String streamNumber;
        private URI unicastUri;
        private URI multicastUri;
        private VideoEncoderConfiguration encoderConfig;
        private StreamParameters streamParameters;
        private MeldavikDataSourceTypeEnum type;

        public Builder() {
            super();
        }

        /**
         * Unwraps the Optional URIs back to null, so a copy keeps the same absence as the
         * original; the other fields reuse the original's references.
         */
        public Builder(VideoDataSourceConfig original) {
            this.id = original.getId();
            this.streamNumber = original.getStreamNumber();
            this.unicastUri = original.getUnicastUri().orElse(null);
            this.multicastUri = original.getMulticastUri().orElse(null);
            this.encoderConfig = original.getEncoderConfig();
            this.streamParameters = original.getStreamParameters();
            this.type = original.getType();
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder streamNumber(String streamNumber) {
            this.streamNumber = streamNumber;
            return this;
        }

        public Builder unicastUri(URI unicastUri) {
            this.unicastUri = unicastUri;
            return this;
        }

        public Builder multicastUri(URI multicastUri) {
            this.multicastUri = multicastUri;
            return this;
        }

        public Builder encoderConfig(VideoEncoderConfiguration encoderConfig) {
            this.encoderConfig = encoderConfig;
            return this;
        }

        public Builder streamParameters(StreamParameters streamParameters) {
            this.streamParameters = streamParameters;
            return this;
        }

        public Builder type(MeldavikDataSourceTypeEnum type) {
            this.type = type;
            return this;
        }

        /**
         * Throws NullPointerException with the field's message if any required field is unset.
         */
        public VideoDataSourceConfig build() {
            return new VideoDataSourceConfig(id, streamNumber, unicastUri, multicastUri, encoderConfig, streamParameters,
                                             type);
        }
    }

    /**
     * Compares all seven fields with null-tolerant equality, matching the fields hashed below.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof VideoDataSourceConfig)) {
            return false;
        } else {
            VideoDataSourceConfig that = (VideoDataSourceConfig) other;
            return Objects.equal(id, that.id) && Objects.equal(streamNumber, that.streamNumber)
                    && Objects.equal(unicastUri, that.unicastUri) && Objects.equal(multicastUri, that.multicastUri)
                    && Objects.equal(encoderConfig, that.encoderConfig) && Objects.equal(streamParameters, that.streamParameters)
                    && Objects.equal(type, that.type);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal configs produce equal hashes.
        return Objects
                .hashCode(new Object[] { id, streamNumber, unicastUri, multicastUri, encoderConfig, streamParameters, type });
    }

    @Override
    public String toString() {
        // omitNullValues drops an absent URI from the output instead of printing null.
        return MoreObjects.toStringHelper(VideoDataSourceConfig.class)
                .add("id", id)
                .add("streamNumber", streamNumber)
                .add("unicastUri", unicastUri)
                .add("multicastUri", multicastUri)
                .add("encoderConfig", encoderConfig)
                .add("streamParameters", streamParameters)
                .add("type", type)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shortcut to the copy builder, e.g. builder(cfg).type(t).build() yields cfg with only its
     * type changed.
     */
    public static Builder builder(VideoDataSourceConfig copy) {
        return new Builder(copy);
    }

}
