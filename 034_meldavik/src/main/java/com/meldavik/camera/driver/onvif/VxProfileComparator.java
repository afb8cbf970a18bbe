/*
 * Orders profiles by their video source configuration and, only when those tie, by their video
 * encoder, using comparators built from the caller's preferred name, token and JPEG choice.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;
import java.util.Optional;

import org.onvif.ver10.schema.VideoSourceConfiguration;

public class VxProfileComparator implements Comparator<VxProfile> {

    private final Comparator<VideoSourceConfiguration> vscCompare;
    private final Comparator<VxVideoEncoder> vecCompare;

    /**
     * Only a preferred name is given; the token and JPEG preference stay empty.
     */
    public VxProfileComparator(Optional<String> preferredName) {
        this(preferredName, Optional.empty(), Optional.empty());
    }

    public VxProfileComparator(Optional<String> preferredName, Optional<String> preferredToken,
            Optional<Boolean> preferJpeg) {
        // nullsLast puts a profile with no video source after every profile that has one, and the
        // line below does the same for a missing encoder.
        this.vscCompare = Comparator.nullsLast(new VideoSourceConfigurationComparator(preferredName, preferredToken));
        this.vecCompare = Comparator.nullsLast(new VxVideoEncoderComparator(preferJpeg));
    }

    @Override
    public int compare(VxProfile lhs, VxProfile rhs) {
        return ComparisonChain.start()
                // compare video sources
                .compare(lhs.getVideoSource(), rhs.getVideoSource(), vscCompare)
                // compare encoder configurations
                .compare(lhs.getVideoEncoder(), rhs.getVideoEncoder(), vecCompare)
                // return comparison result
                .result();
    }

}
