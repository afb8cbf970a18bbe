package com.meldavik.vms.serenity.handler.ptz;

import com.meldavik.camera.driver.api.PTZPattern;

import java.util.List;
import java.util.stream.Collectors;

/**
 * What the PTZ prefetch keeps of a camera's patterns: plain copies, so handlers answer from the
 * cache without holding the driver's objects.
 */
public final class CachedPtzPatternsAndPresets {

    private CachedPtzPatternsAndPresets() {
    }

    /**
     * A pattern stored on the camera, by its name and the text shown for it.
     */
    public static final class CachedPtzPattern {
        public final String name;
        public final String description;

        CachedPtzPattern(PTZPattern pattern) {
            this.name = pattern.getName();
            this.description = pattern.getDescription();
        }
    }

    static List<CachedPtzPattern> patterns(List<? extends PTZPattern> patterns) {
        return patterns.stream().map(CachedPtzPattern::new).collect(Collectors.toList());
    }
}
