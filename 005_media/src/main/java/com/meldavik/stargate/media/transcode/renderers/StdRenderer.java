package com.meldavik.stargate.media.transcode.renderers;

import static com.google.common.base.Preconditions.checkState;

import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.Scaler;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The plain renderer: the latest picture of one channel, scaled to the output width (the source
 * width when none is set) at the source's aspect ratio, as a JPEG image.
 */
class StdRenderer extends BaseJpegRenderer {

    private WrappedBuffer latest;
    private Scaler scaler;

    @Override
    protected void processDecoded(WrappedBuffer buf, int channel) {
        if (buf != null) {
            latest = buf;
        }
    }

    @Override
    public boolean isReady() {
        return latest != null;
    }

    @Override
    public WrappedBuffer render() {
        checkState(isReady(), "No picture decoded yet");
        if (scaler == null) {
            scaler = new Scaler(outputWidth > 0 ? outputWidth : 0, 0, AVPixelFormat.AV_PIX_FMT_BGR24);
        }
        WrappedBuffer scaled = overlay.overlay(latest, scaler.scale(latest));
        Pair<Integer, Integer> res = scaled.getStreamInformation().get().getResolution();
        byte[] imageBytes = scaled.getBufferForRead().array();
        BufferedImage image = new BufferedImage(res.getLeft(), res.getRight(), BufferedImage.TYPE_3BYTE_BGR);
        image.setData(Raster.createRaster(image.getSampleModel(), new DataBufferByte(imageBytes, imageBytes.length), null));

        WrappedBuffer encoded = encodeImage(image);
        encoded.copyMetadata(latest);
        return encoded;
    }

    @Override
    protected void onReconfigure() {
        if (scaler != null) {
            scaler.stop();
            scaler = null;
        }
    }

    @Override
    public void tearDown() {
        super.tearDown();
        onReconfigure();
        latest = null;
    }
}
