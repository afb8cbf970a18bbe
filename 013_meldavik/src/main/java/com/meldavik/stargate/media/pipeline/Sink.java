package com.meldavik.stargate.media.pipeline;

/**
 * The receiving end of a pipeline link: buffers are written into it one by one.
 */
public interface Sink {

    /**
     * Takes one buffer.
     *
     * @return true when the buffer was accepted (passed on or kept), false when it was dropped
     */
    boolean writeBuffer(WrappedBuffer buf);

    /**
     * Releases what the sink holds; no more buffers are expected afterwards.
     */
    void stop();
}
