package com.meldavik.stargate.media.transcode.transcoders;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.VideoDecoder;

import org.joda.time.DateTime;

/**
 * A JPEG renderer taken from a {@link Transcoder}: it is fed by the transcoder's sinks and renders
 * once {@link #isReady()}. Closing it frees its decoders and detaches it from the transcoder.
 */
public class Renderer implements AutoCloseable {

    private final com.meldavik.stargate.media.transcode.renderers.Renderer renderer;
    private final Transcoder transcoder;
    private DateTime decodedBufferTime;

    Renderer(com.meldavik.stargate.media.transcode.renderers.Renderer renderer, Transcoder transcoder) {
        this.renderer = renderer;
        this.transcoder = transcoder;
    }

    synchronized void configureChannel(int channel, VideoDecoder decoder) {
        renderer.configureChannel(channel, decoder);
    }

    synchronized boolean addInput(WrappedBuffer buf, int channel) {
        boolean decoded = renderer.addInput(buf, channel);
        if (decoded) {
            // A frame without a time reference counts as decoded now.
            decodedBufferTime = buf.getTimeReferenceOpt().orElseGet(DateTime::now);
        }
        return decoded;
    }

    synchronized void setOverlay(Overlay overlay) {
        renderer.setOverlay(overlay);
    }

    /**
     * The time of the frame last decoded (the picture {@link #render()} gives), or null before
     * the first.
     */
    public synchronized DateTime getDecodedBufferTime() {
        return decodedBufferTime;
    }

    /**
     * A width of -1 keeps the source width; the height always follows the source's aspect ratio.
     */
    public synchronized void setOutputDimensions(int width, int height) {
        renderer.setOutputWidth(width);
    }

    /**
     * JPEG quality as a percentage from 1 to 100.
     */
    public synchronized void setQuality(double quality) {
        renderer.setQuality(quality);
    }

    public synchronized boolean isReady() {
        return renderer.isReady();
    }

    public synchronized WrappedBuffer render() {
        return renderer.render();
    }

    @Override
    public synchronized void close() {
        transcoder.removeRenderer(this);
        renderer.tearDown();
    }
}
