/*
 * Composes one picture from several camera facets, each arriving on its own channel, and encodes
 * it as JPEG. The first raw buffer on a channel tells which facet that channel carries, and
 * processDecoded keeps the newest decoded frame per channel. Once every channel has a frame,
 * render lets the subclass's initialize fill the output size, scalers and positions, then scales
 * each frame, draws it at its facet's position, applies the overlay and encodes. onReconfigure
 * drops the scalers so the next render initializes again.
 */
package com.meldavik.stargate.media.transcode.renderers;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Optional;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.imextk.FacetLayout.FacetType;
import com.meldavik.stargate.media.imextk.ImExTk4J;
import com.meldavik.stargate.media.imextk.StreamLayout;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.Scaler;

import io.netty.buffer.ByteBuf;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseImmRenderer extends BaseJpegRenderer {

    private static final Logger LOG = LoggerFactory.getLogger(BaseImmRenderer.class);

    /**
     * One slot per expected facet, indexed by channel, so channels must be numbered 0 to n-1.
     */
    protected WrappedBuffer[] bufSrcs;
    /**
     * Filled by the subclass's initialize; several facets may map to the same Scaler instance.
     */
    protected Map<FacetType, Scaler> scalers = new HashMap<>();
    protected Map<FacetType, Point> positions = new HashMap<>();
    /**
     * Channel to facet; a BiMap so initialize can find a facet's channel through inverse(), and
     * putting one facet for a second channel throws IllegalArgumentException.
     */
    protected BiMap<Integer, FacetType> facets = HashBiMap.create();
    protected final Set<FacetType> expectedFacets;
    /**
     * Whether initialize has run since construction or the last onReconfigure.
     */
    private boolean initialized = false;

    protected BaseImmRenderer(FacetType... facets) {
        bufSrcs = new WrappedBuffer[facets.length];
        expectedFacets = ImmutableSet.copyOf(facets);
    }

    @Override
    protected void processDecoded(WrappedBuffer buf, int channel) {
        // Each new decoded frame replaces the previous one for that channel.
        checkArgument(channel < bufSrcs.length);
        bufSrcs[channel] = buf;
    }

    @Override
    protected void processRaw(WrappedBuffer buf, int channel) {
        // The layout is parsed only from the first raw buffer seen on a channel.
        if (!facets.containsKey(channel)) {
            // Parsing a slice leaves buf's own reader and writer indices untouched.
            Optional<StreamLayout> streamLayout = ImExTk4J.parseStreamLayoutFromBuffer(buf.getBufferForRead().slice());
            if (!streamLayout.isPresent() || streamLayout.get().getFacets().isEmpty()) {
                throw new IllegalArgumentException("No stream layout found for channel");
            }

            // NOTE: We assume that we only care about the first facet
            FacetType facet = streamLayout.get().getFacets().get(0).getType();
            // The facet must be one the subclass listed in its constructor call.
            checkState(expectedFacets.contains(facet), "Received unexpected facet type");

            facets.put(channel, facet);
        }
    }

    @Override
    public WrappedBuffer render() {
        if (!initialized) {
            // Readiness is checked only before initializing; later renders reuse the stored
            // frames.
            checkState(isReady(), "Missing a buffer for one or more channels");
            initialize();
            initialized = true;
        }

        // A new image starts all zero, so any area no facet covers stays black.
        BufferedImage sourceBufferedImage =
                new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_3BYTE_BGR);
        final Graphics2D g2d = sourceBufferedImage.createGraphics();

        for (int i = 0; i < bufSrcs.length; i++) {
            // Every channel index must have had its facet recorded by processRaw before rendering.
            FacetType type = facets.get(i);

            WrappedBuffer sourceImage = bufSrcs[i];

            Scaler scaler = scalers.get(type);
            Point pt = positions.get(type);

            WrappedBuffer scaledImage = scaler.scale(sourceImage);

            Pair<Integer, Integer> scaledRes = scaledImage.getStreamInformation().get().getResolution();
            // The bytes are read as packed BGR rows matching the scaled resolution, e.g. 400x300
            // needs 360000 bytes.
            byte[] imageBytes = scaledImage.getBufferForRead().array();

            BufferedImage partialImage = new BufferedImage(scaledRes.getLeft(), scaledRes.getRight(),
                    BufferedImage.TYPE_3BYTE_BGR);
            Raster raster = Raster.createRaster(partialImage.getSampleModel(),
                    new DataBufferByte(imageBytes, imageBytes.length), null);
            partialImage.setData(raster);

            // DOWN needs rotation, so the subclass draws it; the base drawDown draws nothing.
            if (type == FacetType.DOWN) {
                drawDown(partialImage, g2d, pt);
            } else {
                g2d.drawImage(partialImage, (int) pt.getX(), (int) pt.getY(), null);
            }
        }

        // The overlay is drawn over the whole composed picture, which stands for both the
        // original and the scaled picture.
        byte[] composed = ((DataBufferByte) sourceBufferedImage.getRaster().getDataBuffer()).getData();
        WrappedBuffer picture = WrappedBuffer.wrap(composed);
        picture.copyMetadata(bufSrcs[0]);
        picture.setStreamInformation(StreamInformation.builder()
                .resolution(outputWidth, outputHeight)
                .property(AVPixelFormat.class, AVPixelFormat.AV_PIX_FMT_BGR24)
                .build());
        // The overlay's result is copied back into composed, which is the canvas raster's own
        // array, so sourceBufferedImage carries the overlay when encoded.
        ByteBuf drawn = overlay.overlay(picture, picture).getBufferForRead();
        drawn.getBytes(drawn.readerIndex(), composed);

        WrappedBuffer encodeImage = encodeImage(sourceBufferedImage);
        // Output metadata always comes from channel 0's frame.
        encodeImage.copyMetadata(bufSrcs[0]);
        return encodeImage;
    }

    protected abstract void initialize();

    protected void drawDown(BufferedImage down, Graphics2D out, Point pt) {
    }

    @Override
    public void tearDown() {
        super.tearDown();

        LOG.debug("Tearing down Imm renderer");
        // Stops the scalers and clears initialized, so a later render rebuilds the layout.
        onReconfigure();
    }

    @Override
    protected void onReconfigure() {
        for (Scaler scaler : scalers.values()) {
            scaler.stop();
        }
        scalers.clear();
        // positions is kept; the next initialize overwrites its entries.
        initialized = false;
    }

    @Override
    public boolean isReady() {
        // Ready once every channel has delivered a frame; frames are never cleared, so it stays
        // ready.
        for (WrappedBuffer buf : bufSrcs) {
            if (buf == null) {
                return false;
            }
        }
        return true;
    }


}
