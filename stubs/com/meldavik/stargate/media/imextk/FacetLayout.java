// Stand-in for the facet layout type of the native immersive-lens toolkit (ImExTk), which can't be
// had here; see ImExTk4J. Only the members the project calls.

package com.meldavik.stargate.media.imextk;

public final class FacetLayout {

    /**
     * Which way a facet of a multi-sensor panoramic camera looks.
     */
    public enum FacetType {
        FRONT, BACK, LEFT, RIGHT, DOWN
    }

    private final FacetType type;

    public FacetLayout(FacetType type) {
        this.type = type;
    }

    public FacetType getType() {
        return type;
    }
}
