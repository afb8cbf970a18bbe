package com.meldavik.stargate.media.pipeline;

/**
 * The producing end of a pipeline link: it pushes buffers into the sink set as its link out.
 */
public interface Source {

    /**
     * Sets where the buffers of this source go; a later call replaces the earlier sink.
     */
    void setLinkOut(Sink sink);

    void start();

    void stop();

    /**
     * While flushing, a source drops its buffers instead of passing them on.
     */
    void setFlushing(boolean flushing);
}
