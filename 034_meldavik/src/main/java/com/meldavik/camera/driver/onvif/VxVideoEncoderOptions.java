/*
 * Exposes a video encoder's supported options for each encoding name, such as resolutions, frame
 * rates, profiles, and quality, GOP and bitrate ranges, so callers don't depend on the ONVIF media
 * service version. The two factories wrap either a single Media1 options object or a list of
 * Media2 options.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.onvif.media1.Media1VideoEncoderOptionsWrapper;
import com.meldavik.camera.driver.onvif.media2.Media2VideoEncoderOptionsWrapper;

import java.util.List;
import java.util.Optional;

import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.VideoEncoder2ConfigurationOptions;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;

public interface VxVideoEncoderOptions {

    public ImmutableList<String> getEncodingsAvailable();

    public ImmutableList<VxResolution<?>> getResolutionsAvailable(String encoding);

    public ImmutableList<Float> getFrameratesSupported(String encoding);

    public ImmutableList<String> getProfilesSupported(String encoding);

    /**
     * The Optional return types mean a range may be absent for a given encoding.
     */
    public Optional<FloatRange> getQualityRange(String encoding);

    public Optional<IntRange> getGopRange(String encoding);

    public Optional<IntRange> getBitrateRange(String encoding);

    public int getEncodingInterval(String encoding);

    /**
     * The overload is chosen by argument type: one ver10 options object gives the Media1 wrapper,
     * and a list of VideoEncoder2 options gives the Media2 wrapper.
     */
    public static VxVideoEncoderOptions newInstance(VideoEncoderConfigurationOptions vedco) {
        return new Media1VideoEncoderOptionsWrapper(vedco);
    }

    public static VxVideoEncoderOptions newInstance(List<VideoEncoder2ConfigurationOptions> vedco) {
        return new Media2VideoEncoderOptionsWrapper(vedco);
    }

}
