package com.meldavik.camera.driver.onvif;

import java.util.Comparator;

/**
 * Ranks resolutions, the preferred one comparing greater. For a primary stream more pixels are
 * better; for a secondary stream the resolution closest in pixels to 4CIF (704x480) is best, and
 * of two equally close the smaller wins.
 */
public class VideoResolutionComparator implements Comparator<VxResolution<?>> {

    private static final long FOUR_CIF_PIXELS = 704L * 480L;

    private final boolean preferLargest;

    public VideoResolutionComparator(boolean preferLargest) {
        this.preferLargest = preferLargest;
    }

    @Override
    public int compare(VxResolution<?> lhs, VxResolution<?> rhs) {
        long lhsPixels = pixels(lhs);
        long rhsPixels = pixels(rhs);
        if (preferLargest) {
            return Long.compare(lhsPixels, rhsPixels);
        }
        int closeness = Long.compare(Math.abs(rhsPixels - FOUR_CIF_PIXELS), Math.abs(lhsPixels - FOUR_CIF_PIXELS));
        return closeness != 0 ? closeness : Long.compare(rhsPixels, lhsPixels);
    }

    private static long pixels(VxResolution<?> res) {
        return (long) res.getWidth() * res.getHeight();
    }
}
