/*
 * Lays out a 270-degree camera's four facets: left, front and right in a row, each a third of the
 * output width, with the down image turned a quarter turn and placed under the middle column.
 * initialize sizes everything from the down and right frames and stores scalers and positions that
 * render and drawDown then use. Left and front reuse the right facet's scaler, so all three side
 * images come out the same size.
 */
package com.meldavik.stargate.media.transcode.renderers;

import static com.google.common.base.Preconditions.checkState;

import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.imextk.FacetLayout.FacetType;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.Scaler;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderer for 270-degree cameras (down, front, right, left)
 */
class ImmRenderer270 extends BaseImmRenderer {

    private static final Logger LOG = LoggerFactory.getLogger(ImmRenderer270.class);

    ImmRenderer270() {
        super(FacetType.DOWN, FacetType.FRONT, FacetType.LEFT, FacetType.RIGHT);
    }

    @Override
    protected void initialize() {
        // inverse() finds the channel carrying each facet, which relies on processRaw having
        // recorded DOWN and RIGHT.
        WrappedBuffer downImage = bufSrcs[facets.inverse().get(FacetType.DOWN)];
        WrappedBuffer sideImage = bufSrcs[facets.inverse().get(FacetType.RIGHT)];

        checkState(downImage != null && sideImage != null);

        Pair<Integer, Integer> downRes = downImage.getStreamInformation().get().getResolution();
        Pair<Integer, Integer> sideRes = sideImage.getStreamInformation().get().getResolution();

        // With outputWidth 1200 each column is 400 wide; the rotated down image is 400 tall, so a
        // side height of 300 gives outputHeight 700.
        if (outputWidth > 0) {
            int scaledDownHeight = Scaler.getScaledHeight(outputWidth / 3, downRes.getLeft(), downRes.getRight());
            int scaledSideHeight = Scaler.getScaledHeight(outputWidth / 3, sideRes.getLeft(), sideRes.getRight());
            outputHeight = scaledSideHeight + outputWidth / 3;

            scalers.put(FacetType.DOWN, new Scaler(outputWidth / 3, scaledDownHeight, AVPixelFormat.AV_PIX_FMT_BGR24));
            scalers.put(FacetType.RIGHT, new Scaler(outputWidth / 3, scaledSideHeight, AVPixelFormat.AV_PIX_FMT_BGR24));

            positions.put(FacetType.DOWN, new Point(outputWidth / 3, scaledSideHeight));
        } else {
            // From source sizes, e.g. side 640x480 and down 640x640 give 1920x1120; down's width
            // becomes its height after the turn.
            outputWidth = 3 * sideRes.getLeft();
            outputHeight = sideRes.getRight() + downRes.getLeft();

            scalers.put(FacetType.DOWN, new Scaler(downRes.getLeft(), downRes.getRight(), AVPixelFormat.AV_PIX_FMT_BGR24));
            scalers.put(FacetType.RIGHT, new Scaler(sideRes.getLeft(), sideRes.getRight(), AVPixelFormat.AV_PIX_FMT_BGR24));

            // This is the top-left of the middle column below the side row. drawDown adds the
            // image height for rotation.
            positions.put(FacetType.DOWN, new Point(sideRes.getLeft(), sideRes.getRight()));
        }

        positions.put(FacetType.LEFT, new Point(0, 0));
        positions.put(FacetType.FRONT, new Point(outputWidth / 3, 0));
        // Integer division can leave a strip at the right edge, e.g. width 1000 puts columns at 0,
        // 333 and 666, and pixel 999 stays black.
        positions.put(FacetType.RIGHT, new Point((outputWidth / 3) * 2, 0));

        // Shared scaler, so left and front are scaled to the right facet's size.
        scalers.put(FacetType.LEFT, scalers.get(FacetType.RIGHT));
        scalers.put(FacetType.FRONT, scalers.get(FacetType.RIGHT));

        LOG.debug("Initialized to {}x{}", outputWidth, outputHeight);
    }

    @Override
    protected void drawDown(BufferedImage down, Graphics2D out, Point pt) {
        AffineTransform affineTransform = new AffineTransform();
        // After a quarter-turn rotation about the origin the image extends to negative x.
        // Translating by its height first puts its left edge back at pt.x.
        affineTransform.translate(pt.getX() + down.getHeight(), pt.getY());
        // Pixel (x, y) of the down image lands at (pt.x + h - y, pt.y + x), so it fills h columns
        // and w rows starting at pt.
        affineTransform.rotate(Math.PI / 2);
        out.drawImage(down, affineTransform, null);
    }
}
