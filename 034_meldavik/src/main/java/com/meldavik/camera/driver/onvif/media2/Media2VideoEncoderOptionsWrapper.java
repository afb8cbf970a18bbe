/*
 * Presents the per-encoding VideoEncoder2ConfigurationOptions list as VxVideoEncoderOptions. Each
 * per-encoding query first calls checkHelperIsSet, which caches in enc the first entry whose
 * encoding matches. It searches again only when a different encoding is requested, and throws
 * IllegalArgumentException for an unknown one. Results are copied into immutable lists or wrapped
 * in Optionals.
 */
package com.meldavik.camera.driver.onvif.media2;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.onvif.VxResolution;
import com.meldavik.camera.driver.onvif.VxVideoEncoderOptions;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.VideoEncoder2ConfigurationOptions;

public class Media2VideoEncoderOptionsWrapper implements VxVideoEncoderOptions {

    private final List<VideoEncoder2ConfigurationOptions> opts;
    /**
     * The options entry found by the last lookup. It starts null and only checkHelperIsSet assigns
     * it.
     */
    private VideoEncoder2ConfigurationOptions enc;

    public Media2VideoEncoderOptionsWrapper(List<VideoEncoder2ConfigurationOptions> opts) {
        this.opts = opts;
    }

    @Override
    public ImmutableList<String> getEncodingsAvailable() {
        // Gives one name per options entry in list order, and duplicates are kept.
        return ImmutableList.copyOf(opts.stream().map(o -> o.getEncoding()).collect(Collectors.toList()));
    }

    @Override
    public ImmutableList<VxResolution<?>> getResolutionsAvailable(String encoding) {
        checkHelperIsSet(encoding);
        return ImmutableList.copyOf(enc.getResolutionsAvailable().stream()
                .map(r -> VxResolution.newInstance(r)).collect(Collectors.toList()));
    }

    @Override
    public ImmutableList<Float> getFrameratesSupported(String encoding) {
        checkHelperIsSet(encoding);
        return ImmutableList.copyOf(enc.getFrameRatesSupported());
    }

    @Override
    public ImmutableList<String> getProfilesSupported(String encoding) {
        checkHelperIsSet(encoding);
        return ImmutableList.copyOf(enc.getProfilesSupported());
    }

    @Override
    public Optional<FloatRange> getQualityRange(String encoding) {
        checkHelperIsSet(encoding);
        return Optional.ofNullable(enc.getQualityRange());
    }

    @Override
    public Optional<IntRange> getGopRange(String encoding) {
        checkHelperIsSet(encoding);
        // The GOV length range comes as a list rather than a range object. The first element is
        // the minimum and the second, if present, the maximum: [1, 60] gives 1..60, [30] gives
        // 30..30, and any further elements are ignored.
        List<Integer> gopList = enc.getGovLengthRange();
        if (gopList.isEmpty()) {
            return Optional.empty();
        }
        IntRange ret = new IntRange();
        ret.setMin(gopList.get(0));
        ret.setMax(gopList.size() == 1 ? ret.getMin() : gopList.get(1));
        return Optional.ofNullable(ret);
    }

    @Override
    public Optional<IntRange> getBitrateRange(String encoding) {
        checkHelperIsSet(encoding);
        return Optional.ofNullable(enc.getBitrateRange());
    }

    @Override
    public int getEncodingInterval(String encoding) {
        // A fixed value of 1 is returned without checking the encoding, so an unknown encoding
        // does not throw here.
        return 1;
    }

    private void checkHelperIsSet(String encoding) {
        // Example: after a query for one encoding, asking for another searches the list again. If
        // no entry matches, enc is left null and the method throws, so the next call searches
        // again.
        if (enc == null || !enc.getEncoding().equals(encoding)) {
            enc = opts.stream()
                    .filter(o -> o.getEncoding().equals(encoding))
                    .findFirst().orElse(null);
            if (enc == null) {
                throw new IllegalArgumentException("unrecognized encoding type");
            }
        }
    }
}
