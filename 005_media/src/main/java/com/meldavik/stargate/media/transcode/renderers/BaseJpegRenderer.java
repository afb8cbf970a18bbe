/*
 * Common base for renderers that turn decoded video frames into JPEG pictures. Each channel gets
 * its own VideoDecoder through configureChannel; addInput feeds a buffer to that decoder and, when
 * it reports success, passes the raw buffer and then the latest decoded frame to the subclass
 * hooks. Output width, JPEG quality and overlay are shared settings, and changing the width calls
 * onReconfigure so the subclass can rebuild its layout. tearDown stops and forgets every decoder.
 */
package com.meldavik.stargate.media.transcode.renderers;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.AtomicDouble;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.VideoDecoder;
import com.meldavik.stargate.media.transcode.transcoders.Overlay;
import com.meldavik.stargate.media.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseJpegRenderer implements Renderer {

    private static final Logger LOG = LoggerFactory.getLogger(BaseJpegRenderer.class);
    private static final double ONE_HUNDRED = 100.0;

    /**
     * -1 means no width was given; subclasses treat any value not above zero as a cue to size the
     * output from the source frames, and they set outputHeight.
     */
    protected int outputWidth = -1;
    protected int outputHeight;

    /**
     * Holds a fraction from 0.01 to 1.0 that encodeImage passes to the JPEG encoder; it starts at
     * the highest value.
     */
    private AtomicDouble quality = new AtomicDouble(1.0);
    protected volatile Overlay overlay = Overlay.NO_OP;
    private Map<Integer, VideoDecoder> decoders = new HashMap<>();

    @Override
    public void setOutputWidth(int width) {
        this.outputWidth = width;
        onReconfigure();
    }

    /**
     * Callback for when this renderer is reconfigured
     */
    protected abstract void onReconfigure();

    @Override
    public void configureChannel(int channel, VideoDecoder decoder) {
        // A channel can be configured only once until tearDown clears the decoders.
        checkArgument(!decoders.containsKey(channel),
                "Channel has already been configured");

        decoders.put(channel, decoder);
    }

    @Override
    public boolean addInput(WrappedBuffer buf, int channel) {
        checkArgument(decoders.containsKey(channel), "Channel not configured");

        VideoDecoder decoder = decoders.get(channel);
        // The raw hook runs before the decoded hook; when writeBuffer reports false neither hook
        // runs and false is returned.
        if (decoder.writeBuffer(buf)) {
            processRaw(buf, channel);
            processDecoded(decoder.getLatestDecodedBuffer(), channel);
            return true;
        }
        return false;
    }

    /**
     * Optional callback that subclasses can override to access raw, encoded buffers as they arrive
     *
     * @param buf
     * @param channel
     */
    protected void processRaw(WrappedBuffer buf, int channel) {
    }

    /**
     * Subclasses will override this method, which is where decoded buffers are (currently) provided for rendering
     *
     * @param buf
     * @param channel
     */
    protected abstract void processDecoded(WrappedBuffer buf, int channel);

    @Override
    public void setQuality(double quality) {
        // Accepts 1.0 to 100.0, e.g. 85 becomes 0.85; 0.5 is rejected, and so is NaN, since
        // Double.compare ranks NaN above 100.
        checkArgument(Double.compare(quality, 1.0) >= 0 && Double.compare(quality, ONE_HUNDRED) <= 0,
                "JPEG quality value must be in the range [1.0, 100.0]");

        // We consume the quality value as a float, so we map it from a percentage to a fraction
        quality = quality / ONE_HUNDRED;
        this.quality.set(quality);
    }

    @Override
    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    protected WrappedBuffer encodeImage(BufferedImage sourceBufferedImage) {
        try {
            WrappedBuffer encodedImage = ImageUtils.encodeBufferedImageAsJpeg(sourceBufferedImage, quality.floatValue());
            LOG.debug("Encoded JPEG image size: {}", encodedImage.getBufferForRead().readableBytes());

            return encodedImage;
        } catch (IOException iex) {
            // The IOException is rethrown wrapped in an unchecked exception.
            throw Throwables.propagate(iex);
        }
    }

    @Override
    public void tearDown() {
        for (VideoDecoder decoder : decoders.values()) {
            decoder.stop();
        }
        // Clearing the map lets the same channels be configured again.
        decoders.clear();
    }
}
