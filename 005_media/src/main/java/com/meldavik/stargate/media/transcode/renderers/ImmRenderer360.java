/*
 * Lays out a 360-degree camera's five facets: left, front, right and back side by side, each a
 * quarter of the output width, and below them four copies of the down image. Each copy is turned
 * by a different multiple of a quarter turn and clipped to a triangle under one side column.
 * initialize sets the sizes, positions, subImageWidth and clippingHeight that drawDown reads, and
 * all four side facets share the right facet's scaler.
 */
package com.meldavik.stargate.media.transcode.renderers;

import static com.google.common.base.Preconditions.checkState;

import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.imextk.FacetLayout.FacetType;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.Scaler;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderer for a 360 camera (down, left, front, right, back)
 */
class ImmRenderer360 extends BaseImmRenderer {

    private static final Logger LOG = LoggerFactory.getLogger(ImmRenderer360.class);

    /**
     * Y of the apex of each clipping triangle under a side column.
     */
    private int clippingHeight;
    /**
     * Width of each of the four side columns.
     */
    private int subImageWidth;

    ImmRenderer360() {
        super(FacetType.DOWN, FacetType.FRONT, FacetType.LEFT, FacetType.RIGHT, FacetType.BACK);
    }

    @Override
    protected void initialize() {
        WrappedBuffer downImage = bufSrcs[facets.inverse().get(FacetType.DOWN)];
        WrappedBuffer sideImage = bufSrcs[facets.inverse().get(FacetType.RIGHT)];

        checkState(downImage != null && sideImage != null);

        Pair<Integer, Integer> downRes = downImage.getStreamInformation().get().getResolution();
        Pair<Integer, Integer> sideRes = sideImage.getStreamInformation().get().getResolution();

        if (outputWidth > 0) {
            // E.g. outputWidth 1600 gives columns 400 wide.
            subImageWidth = outputWidth / 4;
            int scaledDownHeight = Scaler.getScaledHeight(subImageWidth, downRes.getLeft(), downRes.getRight());
            int scaledSideHeight = Scaler.getScaledHeight(subImageWidth, sideRes.getLeft(), sideRes.getRight());
            clippingHeight = scaledSideHeight + scaledDownHeight / 2;
            // With side height 300 and down height 400, clippingHeight is 500 but outputHeight is
            // 300 + 114 = 414, so the apex falls below the picture and each visible clipped area
            // is a trapezoid.
            outputHeight = scaledSideHeight + scaledDownHeight * 2 / 7;

            scalers.put(FacetType.DOWN, new Scaler(subImageWidth, scaledDownHeight, AVPixelFormat.AV_PIX_FMT_BGR24));
            scalers.put(FacetType.RIGHT, new Scaler(subImageWidth, scaledSideHeight, AVPixelFormat.AV_PIX_FMT_BGR24));

            // drawDown uses only this point's y; each copy's x comes from a side column's
            // position.
            positions.put(FacetType.DOWN, new Point(0, scaledSideHeight));
        } else {
            // From source sizes, e.g. side 400x300 gives an output 1600 wide.
            subImageWidth = sideRes.getLeft();
            outputWidth = 4 * sideRes.getLeft();
            outputHeight = sideRes.getRight() + downRes.getRight() * 2 / 7;
            clippingHeight = sideRes.getRight() + downRes.getRight() / 2;

            scalers.put(FacetType.DOWN, new Scaler(downRes.getLeft(), downRes.getRight(), AVPixelFormat.AV_PIX_FMT_BGR24));
            scalers.put(FacetType.RIGHT, new Scaler(sideRes.getLeft(), sideRes.getRight(), AVPixelFormat.AV_PIX_FMT_BGR24));

            positions.put(FacetType.DOWN, new Point(0, sideRes.getRight()));
        }

        positions.put(FacetType.LEFT, new Point(0, 0));
        positions.put(FacetType.FRONT, new Point(subImageWidth, 0));
        positions.put(FacetType.RIGHT, new Point(subImageWidth * 2, 0));
        positions.put(FacetType.BACK, new Point(subImageWidth * 3, 0));

        scalers.put(FacetType.LEFT, scalers.get(FacetType.RIGHT));
        scalers.put(FacetType.FRONT, scalers.get(FacetType.RIGHT));
        scalers.put(FacetType.BACK, scalers.get(FacetType.RIGHT));

        LOG.debug("Initialized to {}x{}", outputWidth, outputHeight);
    }

    @Override
    protected void drawDown(BufferedImage down, Graphics2D out, Point pt) {
        AffineTransform xform;

        xform = new AffineTransform();
        // Rotating by PI about the origin flips the image into negative x and y, so the
        // translation shifts it back by its extent.
        xform.translate(positions.get(FacetType.LEFT).getX() + down.getWidth(), pt.getY() + down.getHeight());
        // Pixel (x, y) lands at (left.x + w - x, pt.y + h - y): the whole image turned upside down
        // under the left column.
        xform.rotate(Math.PI);
        drawDownPart(down, out, pt, xform, FacetType.LEFT);

        xform = new AffineTransform();
        xform.translate(positions.get(FacetType.FRONT).getX() + down.getHeight(), pt.getY());
        // Pixel (x, y) lands at (front.x + h - y, pt.y + x): a quarter turn filling h columns
        // under the front column.
        xform.rotate(Math.PI / 2);
        drawDownPart(down, out, pt, xform, FacetType.FRONT);

        // Under the right column the down image is drawn unturned.
        xform = AffineTransform.getTranslateInstance(positions.get(FacetType.RIGHT).getX(), pt.getY());
        drawDownPart(down, out, pt, xform, FacetType.RIGHT);

        xform = new AffineTransform();
        xform.translate(positions.get(FacetType.BACK).getX(), pt.getY() + down.getWidth());
        // Pixel (x, y) lands at (back.x + y, pt.y + w - x): a three-quarter turn under the back
        // column.
        xform.rotate(3 * Math.PI / 2);
        drawDownPart(down, out, pt, xform, FacetType.BACK);
    }

    private void drawDownPart(BufferedImage down, Graphics2D out, Point pt, AffineTransform xform, FacetType type) {
        // The triangle spans the column's top edge at pt.y and meets at the column's middle at
        // clippingHeight, e.g. a column at 400 gives 400, 800 and apex x 600.
        Polygon polygon = new Polygon();

        int v1x = positions.get(type).x;
        int v2x = v1x + subImageWidth;
        int v3x = (v1x + v2x) / 2;

        polygon.addPoint(v1x, (int) pt.getY());
        polygon.addPoint(v2x, (int) pt.getY());
        polygon.addPoint(v3x, clippingHeight);

        out.setClip(polygon);
        out.drawImage(down, xform, null);
        // Facets are drawn in channel order, so removing the clip keeps it from cutting facets
        // drawn after DOWN.
        out.setClip(null);
    }
}
