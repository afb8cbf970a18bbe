package com.meldavik.stargate.media.transcode.renderers;

import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.imextk.FacetLayout.FacetType;
import com.meldavik.stargate.media.transcode.Scaler;

import java.awt.Point;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderer for a 180 camera (only front and right facets)
 */
class ImmRenderer180 extends BaseImmRenderer {

    private static final Logger LOG = LoggerFactory.getLogger(ImmRenderer180.class);

    ImmRenderer180() {
        super(FacetType.FRONT, FacetType.RIGHT);
    }

    @Override
    protected void initialize() {
        // Use the "front" facet image as a reference for half the target scaled width
        StreamInformation info = bufSrcs[0].getStreamInformation().get();
        int width = info.getResolution().getLeft();
        int height = info.getResolution().getRight();

        if (outputWidth > 0) {
            // Each facet takes half the width. For example, an outputWidth of 1280 with a
            // 1920x1080 source gives facets 640 wide and a height taken from
            // Scaler.getScaledHeight(640, 1920, 1080).
            outputHeight = Scaler.getScaledHeight(outputWidth / 2, width, height);
        } else {
            // Both facet images are assumed to be equal in size
            outputWidth = 2 * width;
            outputHeight = height;
        }

        LOG.debug("Initialized to {}x{}", outputWidth, outputHeight);

        scalers.put(FacetType.FRONT, new Scaler(outputWidth / 2, outputHeight, AVPixelFormat.AV_PIX_FMT_BGR24));
        // RIGHT shares the FRONT scaler, so both facets are scaled to the same size.
        scalers.put(FacetType.RIGHT, scalers.get(FacetType.FRONT));

        positions.put(FacetType.FRONT, new Point(0, 0));
        positions.put(FacetType.RIGHT, new Point(outputWidth / 2, 0));
    }
}
