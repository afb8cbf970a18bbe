// Stand-in for the stream layout type of the native immersive-lens toolkit (ImExTk), which can't
// be had here; see ImExTk4J. Only the members the project calls.

package com.meldavik.stargate.media.imextk;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class StreamLayout {

    private final List<FacetLayout> facets;

    public StreamLayout(List<FacetLayout> facets) {
        this.facets = ImmutableList.copyOf(facets);
    }

    /**
     * The facets a frame shows, in the order the toolkit gives them.
     */
    public List<FacetLayout> getFacets() {
        return facets;
    }
}
