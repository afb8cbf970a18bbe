package com.meldavik.camera.driver.onvif.media1;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.onvif.EncodingMapper;
import com.meldavik.camera.driver.onvif.VxResolution;
import com.meldavik.camera.driver.onvif.VxVideoEncoderOptions;

import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.H264Profile;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.Mpeg4Profile;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions.Extension;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver10.schema.VideoResolution;

/**
 * Wraps a Media1 options response, which has one options block per encoding (JPEG, MPEG4, H264)
 * and the bitrate ranges in its extension. Queries for an encoding the device did not list throw
 * IllegalArgumentException, as with Media2.
 */
public class Media1VideoEncoderOptionsWrapper implements VxVideoEncoderOptions {

    private final VideoEncoderConfigurationOptions opts;

    public Media1VideoEncoderOptionsWrapper(VideoEncoderConfigurationOptions opts) {
        this.opts = opts;
    }

    @Override
    public ImmutableList<String> getEncodingsAvailable() {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        if (opts.getJPEG() != null) {
            builder.add(VideoEncoding.JPEG.value());
        }
        if (opts.getMPEG4() != null) {
            builder.add(VideoEncoding.MPEG_4.value());
        }
        if (opts.getH264() != null) {
            builder.add(VideoEncoding.H_264.value());
        }
        return builder.build();
    }

    @Override
    public ImmutableList<VxResolution<?>> getResolutionsAvailable(String encoding) {
        List<VideoResolution> resolutions;
        switch (checkEncoding(encoding)) {
            case JPEG:
                resolutions = opts.getJPEG().getResolutionsAvailable();
                break;
            case MPEG_4:
                resolutions = opts.getMPEG4().getResolutionsAvailable();
                break;
            default:
                resolutions = opts.getH264().getResolutionsAvailable();
                break;
        }
        ImmutableList.Builder<VxResolution<?>> builder = ImmutableList.builder();
        resolutions.forEach(r -> builder.add(VxResolution.newInstance(r)));
        return builder.build();
    }

    /**
     * Media1 gives a range of whole frame rates, listed here one by one.
     */
    @Override
    public ImmutableList<Float> getFrameratesSupported(String encoding) {
        IntRange range;
        switch (checkEncoding(encoding)) {
            case JPEG:
                range = opts.getJPEG().getFrameRateRange();
                break;
            case MPEG_4:
                range = opts.getMPEG4().getFrameRateRange();
                break;
            default:
                range = opts.getH264().getFrameRateRange();
                break;
        }
        if (range == null) {
            return ImmutableList.of();
        }
        ImmutableList.Builder<Float> builder = ImmutableList.builder();
        IntStream.rangeClosed(range.getMin(), range.getMax()).forEach(f -> builder.add((float) f));
        return builder.build();
    }

    @Override
    public ImmutableList<String> getProfilesSupported(String encoding) {
        switch (checkEncoding(encoding)) {
            case MPEG_4:
                return opts.getMPEG4().getMpeg4ProfilesSupported().stream().map(Mpeg4Profile::value)
                        .collect(ImmutableList.toImmutableList());
            case H_264:
                return opts.getH264().getH264ProfilesSupported().stream().map(H264Profile::value)
                        .collect(ImmutableList.toImmutableList());
            default:
                return ImmutableList.of();
        }
    }

    @Override
    public Optional<FloatRange> getQualityRange(String encoding) {
        checkEncoding(encoding);
        return Optional.ofNullable(opts.getQualityRange()).map(r -> {
            FloatRange range = new FloatRange();
            range.setMin(r.getMin());
            range.setMax(r.getMax());
            return range;
        });
    }

    @Override
    public Optional<IntRange> getGopRange(String encoding) {
        switch (checkEncoding(encoding)) {
            case MPEG_4:
                return Optional.ofNullable(opts.getMPEG4().getGovLengthRange());
            case H_264:
                return Optional.ofNullable(opts.getH264().getGovLengthRange());
            default:
                return Optional.empty();
        }
    }

    /**
     * Only devices that fill the options extension give bitrate ranges.
     */
    @Override
    public Optional<IntRange> getBitrateRange(String encoding) {
        VideoEncoding enc = checkEncoding(encoding);
        Optional<Extension> ext = Optional.ofNullable(opts.getExtension());
        switch (enc) {
            case JPEG:
                return ext.map(Extension::getJPEG).map(o -> o.getBitrateRange());
            case MPEG_4:
                return ext.map(Extension::getMPEG4).map(o -> o.getBitrateRange());
            default:
                return ext.map(Extension::getH264).map(o -> o.getBitrateRange());
        }
    }

    /**
     * The smallest interval the device allows (1 encodes every frame).
     */
    @Override
    public int getEncodingInterval(String encoding) {
        IntRange range;
        switch (checkEncoding(encoding)) {
            case JPEG:
                range = opts.getJPEG().getEncodingIntervalRange();
                break;
            case MPEG_4:
                range = opts.getMPEG4().getEncodingIntervalRange();
                break;
            default:
                range = opts.getH264().getEncodingIntervalRange();
                break;
        }
        return range == null ? 1 : Math.max(1, range.getMin());
    }

    private VideoEncoding checkEncoding(String encoding) {
        VideoEncoding enc;
        switch (EncodingMapper.toVideoFormat(encoding)) {
            case MJPEG:
                enc = VideoEncoding.JPEG;
                break;
            case MPEG4:
                enc = VideoEncoding.MPEG_4;
                break;
            case H264:
                enc = VideoEncoding.H_264;
                break;
            default:
                throw new IllegalArgumentException("unrecognized encoding type");
        }
        if (!getEncodingsAvailable().contains(enc.value())) {
            throw new IllegalArgumentException("unrecognized encoding type");
        }
        return enc;
    }
}
