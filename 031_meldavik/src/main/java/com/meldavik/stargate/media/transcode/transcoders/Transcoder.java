package com.meldavik.stargate.media.transcode.transcoders;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.VideoDecoder;
import com.meldavik.stargate.media.transcode.renderers.Renderers;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Turns the compressed frames of one or more tracks into JPEG images. Tracks are written to sinks
 * numbered from 0 ({@link #configureSink}); every renderer taken from the transcoder
 * ({@link #getRenderer}) decodes them with decoders of its own and composes its image the way the
 * transcoder's kind says (one picture, or the facets of an immersive lens). Sinks and renderers may
 * be set up in either order. Closing the transcoder closes its renderers.
 */
public abstract class Transcoder implements AutoCloseable {

    private final Renderers rendererType;
    private final Map<Integer, Pair<MediaType, Optional<String>>> sinks = new TreeMap<>();
    private final List<Renderer> renderers = new CopyOnWriteArrayList<>();

    protected Transcoder(Renderers rendererType) {
        this.rendererType = rendererType;
    }

    /**
     * Declares the track fed to sink {@code channel}: its compressed type and SDP format parameters.
     *
     * @return a sink that hands each frame written to it to {@link #addInput}; stopping it frees
     *         nothing (the renderers own the decoders)
     */
    public synchronized Sink configureSink(int channel, MediaType mediaType, Optional<String> fmtp) {
        sinks.put(channel, Pair.of(mediaType, fmtp));
        for (Renderer renderer : renderers) {
            renderer.configureChannel(channel, new VideoDecoder(mediaType, fmtp));
        }
        return new Sink() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                return addInput(channel, buf);
            }

            @Override
            public void stop() {
            }
        };
    }

    /**
     * Gives one compressed frame of the track of sink {@code channel} to every renderer.
     *
     * @return whether a picture was decoded from it (by every renderer)
     */
    public boolean addInput(int channel, WrappedBuffer buf) {
        boolean decoded = !renderers.isEmpty();
        for (Renderer renderer : renderers) {
            decoded &= renderer.addInput(WrappedBuffer.wrap(buf), channel);
        }
        return decoded;
    }

    /**
     * A new renderer fed by this transcoder's sinks; close it when done.
     */
    public Renderer getRenderer() {
        return getRendererWithOverlay(Overlay.NO_OP);
    }

    /**
     * A new renderer fed by this transcoder's sinks that draws the overlay over every picture it
     * outputs; close it when done (the overlay is the caller's to stop).
     */
    public synchronized Renderer getRendererWithOverlay(Overlay overlay) {
        Renderer renderer = new Renderer(rendererType.newInstance(), this);
        renderer.setOverlay(overlay);
        sinks.forEach((channel, sink) -> renderer.configureChannel(channel, new VideoDecoder(sink.getLeft(), sink.getRight())));
        renderers.add(renderer);
        return renderer;
    }

    void removeRenderer(Renderer renderer) {
        renderers.remove(renderer);
    }

    @Override
    public void close() {
        renderers.forEach(Renderer::close);
        renderers.clear();
    }
}
