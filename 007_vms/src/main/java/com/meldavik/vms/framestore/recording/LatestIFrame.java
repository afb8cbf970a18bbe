package com.meldavik.vms.framestore.recording;

import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Optional;

/**
 * Simple transforming node that remembers the latest undamaged i frame and makes it available to the node
 * that instantiates this node
 * Every buffer is pushed downstream unchanged; the remembered i frame is kept as a separately wrapped buffer
 *
 */
public class LatestIFrame extends AbstractTransform {

    private WrappedBuffer lastIFrame = null;

    public boolean writeBuffer(WrappedBuffer buf) {
        // Assumes every buffer carries a clean-point value; an empty one throws here.
        if (buf.getIsCleanPoint().get() && !buf.hasFlag(FrameCondition.DAMAGED)) {
            // The kept frame is wrapped separately, so the same buffer is still pushed downstream
            // unchanged.
            lastIFrame = WrappedBuffer.wrap(buf).resetDiagnostics();
        }
        return pushBuffer(buf);
    }

    public Optional<WrappedBuffer> getLastIFrame() {
        return Optional.ofNullable(lastIFrame);
    }

}
