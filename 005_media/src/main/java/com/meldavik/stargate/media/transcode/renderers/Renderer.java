/*
 * Contract for turning several channels of encoded video into one encoded picture: configure a
 * decoder per channel, feed buffers with addInput, render once isReady holds, and tearDown to
 * release the decoders.
 */
package com.meldavik.stargate.media.transcode.renderers;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.VideoDecoder;
import com.meldavik.stargate.media.transcode.transcoders.Overlay;

public interface Renderer {

    void setOutputWidth(int width);

    boolean isReady();

    void configureChannel(int channel, VideoDecoder decoder);

    boolean addInput(WrappedBuffer buf, int channel);

    WrappedBuffer render();

    void setQuality(double quality);

    /**
     * What render() draws over each picture before encoding it; none at first.
     */
    void setOverlay(Overlay overlay);

    void tearDown();
}
