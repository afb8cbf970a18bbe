/*
 * Holds a stream's codec, media source and track count, plus optional per-track codec parameters
 * and frame rate, in final fields set once by the constructor. Instances are made either directly
 * or through the nested Builder, which can also start from an existing instance so that only a few
 * fields need changing. The constructor rejects a null codec, media source or track count. The two
 * optional fields may be null and reach callers as Optional. Equality, hashing and the string form
 * all cover the same five fields.
 */
package com.meldavik.vms.recorder.api.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import java.util.Map;
import java.util.Optional;

public class StreamConfiguration {

    private final String codec;
    private final MediaSourceEnum mediaSource;
    /**
     * Keyed by track number. The map passed in is stored as given, so later changes to it show
     * through getTrackCodecParameters, equals and hashCode.
     */
    private final Map<Integer, String> trackCodecParameters;
    /**
     * Only nullness is checked, so any integer value is accepted.
     */
    private final Integer trackCount;
    private final Double frameRate;

    /**
     * Constructs the stream configuration class.
     * 
     * @param codec                String representing the codec for this stream configuration, must not be null
     * @param mediaSource          MediaSourceEnum representing the media source of this stream configuration, must not be null
     * @param trackCodecParameters the codec parameters (fmtp) of each track by track number, may be null
     * @param trackCount           Integer representing the number of tracks on this stream configuration, must not be null
     * @param frameRate            Double representing the framerate of this stream configuration, may be null
     */
    public StreamConfiguration(String codec,
                               MediaSourceEnum mediaSource,
                               Map<Integer, String> trackCodecParameters,
                               Integer trackCount,
                               Double frameRate) {
        // checkNotNull returns its argument, which lets the check and the assignment happen in one
        // step. A null codec throws NullPointerException with this message.
        this.codec = Preconditions.checkNotNull(codec, "codec (String) is a required field");
        this.mediaSource = Preconditions.checkNotNull(mediaSource, "mediaSource (MediaSourceEnum) is a required field");
        // Null is allowed here and is turned into Optional.empty() by getTrackCodecParameters.
        this.trackCodecParameters = trackCodecParameters;
        this.trackCount = Preconditions.checkNotNull(trackCount, "trackCount (Integer) is a required field");
        this.frameRate = frameRate;
    }

    public String getCodec() {
        return codec;
    }

    public MediaSourceEnum getMediaSource() {
        return mediaSource;
    }

    /**
     * Gets the track codec parameters.
     * @return codec parameters
     */
    public Optional<Map<Integer, String>> getTrackCodecParameters() {
        // Gives Optional.empty() only when no map was supplied; an empty map is still returned as
        // present.
        return Optional.ofNullable(trackCodecParameters);
    }

    public Integer getTrackCount() {
        return trackCount;
    }

    public Optional<Double> getFrameRate() {
        // Empty when the frame rate was passed as null.
        return Optional.ofNullable(frameRate);
    }
    
    
    /**
     * Collects the five values with no checks. Nulls for required fields surface only when build()
     * calls the constructor.
     */
    public static class Builder {

        private String codec;
        private MediaSourceEnum mediaSource;
        private Map<Integer, String> trackCodecParameters;
        private Integer trackCount;
        private Double frameRate;

        public Builder() {
        }

        /**
         * orElse(null) turns the Optional getters back into nulls, so an unchanged copy builds a
         * configuration equal to the original.
         */
        public Builder(StreamConfiguration original) {
            this.codec = original.getCodec();
            this.mediaSource = original.getMediaSource();
            this.trackCodecParameters = original.getTrackCodecParameters().orElse(null);
            this.trackCount = original.getTrackCount();
            this.frameRate = original.getFrameRate().orElse(null);
        }

        public Builder codec(String codec) {
            this.codec = codec;
            return this;
        }

        public Builder mediaSource(MediaSourceEnum mediaSource) {
            this.mediaSource = mediaSource;
            return this;
        }

        /**
         * Sets the track codec parameters.
         * @param trackCodecParameters codec parameters
         * @return this builder
         */
        public Builder trackCodecParameters(Map<Integer, String> trackCodecParameters) {
            this.trackCodecParameters = trackCodecParameters;
            return this;
        }

        public Builder trackCount(Integer trackCount) {
            this.trackCount = trackCount;
            return this;
        }

        public Builder frameRate(Double frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        /**
         * Throws NullPointerException if codec, mediaSource or trackCount was never set. Each call
         * makes a new instance that holds the same map reference as the builder.
         */
        public StreamConfiguration build() {
            return new StreamConfiguration(codec,
                                           mediaSource,
                                           trackCodecParameters,
                                           trackCount,
                                           frameRate);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StreamConfiguration)) {
            return false;
        }
        final StreamConfiguration that = (StreamConfiguration) other;
        // Objects.equal treats two nulls as equal, so two configurations that both lack a frame
        // rate can match. Maps are compared with the map's own equals.
        return Objects.equal(this.codec, that.codec)
                      && Objects.equal(this.mediaSource, that.mediaSource)
                      && Objects.equal(this.trackCodecParameters, that.trackCodecParameters)
                      && Objects.equal(this.trackCount, that.trackCount)
                      && Objects.equal(this.frameRate, that.frameRate);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hashCode(codec,
                                mediaSource,
                                trackCodecParameters,
                                trackCount,
                                frameRate);
    }

    @Override
    public String toString() {
        // omitNullValues drops absent optional fields: with no frame rate, for example, the output
        // has no frameRate entry.
        return MoreObjects.toStringHelper(StreamConfiguration.class)
                          .add("codec", codec)
                          .add("mediaSource", mediaSource)
                          .add("trackCodecParameters", trackCodecParameters)
                          .add("trackCount", trackCount)
                          .add("frameRate", frameRate)
                          .omitNullValues()
                          .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The copy's getters are called at once, so copy must not be null.
     */
    public static Builder builder(StreamConfiguration copy) {
        return new Builder(copy);
    }

}
