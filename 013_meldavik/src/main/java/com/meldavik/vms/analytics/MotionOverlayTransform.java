/*
 * Splits overlaying into two pipeline pieces that share one field. The motion sink keeps the
 * latest mask buffer it receives, flagged or not, and the image transform draws that mask onto
 * each frame passing through. Until the sink has received something, frames pass through
 * unchanged.
 */
package com.meldavik.vms.analytics;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.FunctionalSink;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MotionOverlayTransform {

    private static final Logger LOG = LoggerFactory.getLogger(MotionOverlayTransform.class);

    private WrappedBuffer motion;

    private class ImageTransform extends AbstractTransform {

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {

            if (motion == null) {
                LOG.debug("No motion yet");
                return pushBuffer(buf);
            }

            return pushBuffer(MotionOverlay.overlayMotionOntoImage(buf, motion));
        }

    }

    public Sink getMotionSink() {
        return (FunctionalSink) (wb) -> this.motion = wb;
    }

    public Transform getImageTransform() {
        // Each call returns a new transform, and all of them read the same stored mask.
        return new ImageTransform();
    }

}
