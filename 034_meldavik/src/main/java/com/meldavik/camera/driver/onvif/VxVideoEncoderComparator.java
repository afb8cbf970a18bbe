/*
 * Ranks video encoders so that the most wanted sorts first: a preferred name, then encoding,
 * resolution, frame-rate limit and bitrate limit, each higher first. Later keys are used only to
 * break ties.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class VxVideoEncoderComparator implements Comparator<VxVideoEncoder> {

    private static final List<String> PRIMARY_NAMES = ImmutableList.of("primary");
    private static final List<String> SECONDARY_NAMES = ImmutableList.of("secondary");

    private final Comparator<Object> encoding;
    private final Comparator<VxResolution<?>> res;
    private List<String> nameList;

    public VxVideoEncoderComparator(Optional<Boolean> preferJpeg) {
        // An absent preference is passed as false to the encoding comparator but as true to the
        // resolution comparator.
        this.encoding = Comparator.nullsFirst(new VxEncodingComparator(preferJpeg.orElse(false)));
        this.res = Comparator.nullsFirst(new VideoResolutionComparator(!preferJpeg.isPresent()));
        // With no JPEG preference the comparator favours an encoder named "primary"; any given
        // preference, true or false, favours "secondary".
        this.nameList = preferJpeg.isEmpty() ? PRIMARY_NAMES : SECONDARY_NAMES;
    }

    @Override
    public int compare(VxVideoEncoder lhs, VxVideoEncoder rhs) {
        return ComparisonChain.start()
                // preferred encoder name first
                .compareFalseFirst(
                        nameList.contains(Strings.nullToEmpty(rhs.getName()).toLowerCase(Locale.ROOT)),
                        nameList.contains(Strings.nullToEmpty(lhs.getName()).toLowerCase(Locale.ROOT))
                )
                // encoding preference (descending)
                .compare(rhs.getEncoding(), lhs.getEncoding(), encoding)
                // resolutions preference (descending)
                .compare(rhs.getResolution(), lhs.getResolution(), res)
                // framerate preference (descending)
                .compare(rhs.getFrameRateLimit(), lhs.getFrameRateLimit())
                // bitrate preference (descending)
                .compare(rhs.getBitrateLimit(), lhs.getBitrateLimit())
                // return best candidate
                .result();
    }

}
