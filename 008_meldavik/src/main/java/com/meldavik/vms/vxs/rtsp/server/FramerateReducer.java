/*
 * Passes on only every factor-th buffer and drops the rest, where factor is the whole number of
 * source frames per desired frame, and reports the frame rate that results.
 */
package com.meldavik.vms.vxs.rtsp.server;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramerateReducer extends AbstractTransform {

    private static final Logger LOG = LoggerFactory.getLogger(FramerateReducer.class);

    private int factor;
    private int counter = 0;
    private double reducedFramerate;

    public FramerateReducer(double sourceFramerate, double desiredFramerate) {
        // never drop below keeping every frame
        this.factor = Math.max(1, (int) (sourceFramerate / desiredFramerate));
        // Truncation can leave this above the desired rate: source 25 and desired 10 give factor 2
        // and 12.5, not 10.
        this.reducedFramerate = sourceFramerate/factor;
        LOG.debug("Reduced {} by {} to {}", sourceFramerate, factor, reducedFramerate);
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        // Counter starts at 0, so the first buffer always passes; with factor 3, buffers 0, 3, 6
        // pass and dropped ones return false.
        if(counter++ % factor == 0) {
            return pushBuffer(buf);
        } else {
            return false;
        }
    }

    public double getReducedFramerate() {
        return this.reducedFramerate;
    }
}
