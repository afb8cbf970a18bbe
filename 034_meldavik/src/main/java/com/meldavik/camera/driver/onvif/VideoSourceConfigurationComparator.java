package com.meldavik.camera.driver.onvif;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;
import java.util.Optional;

import org.onvif.ver10.schema.VideoSourceConfiguration;

/**
 * Sorts video source configurations so the preferred one comes first: the one with the preferred
 * token (the primary stream's configuration, for a secondary), then the one with the preferred
 * name (from the model configuration). Anything else keeps its order.
 */
public class VideoSourceConfigurationComparator implements Comparator<VideoSourceConfiguration> {

    private final Optional<String> preferredName;
    private final Optional<String> preferredToken;

    public VideoSourceConfigurationComparator(Optional<String> preferredName, Optional<String> preferredToken) {
        this.preferredName = preferredName;
        this.preferredToken = preferredToken;
    }

    @Override
    public int compare(VideoSourceConfiguration lhs, VideoSourceConfiguration rhs) {
        return ComparisonChain.start()
                .compareTrueFirst(isPreferredToken(lhs), isPreferredToken(rhs))
                .compareTrueFirst(isPreferredName(lhs), isPreferredName(rhs))
                .result();
    }

    private boolean isPreferredToken(VideoSourceConfiguration cfg) {
        return preferredToken.map(t -> t.equals(cfg.getToken())).orElse(false);
    }

    private boolean isPreferredName(VideoSourceConfiguration cfg) {
        return preferredName.map(n -> n.equalsIgnoreCase(cfg.getName())).orElse(false);
    }
}
