package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

/**
 * Passes only the frames marked as clean points (key frames); the others, and frames that do not
 * say, are dropped.
 */
public class IFrameOnlyFilter extends AbstractTransform {

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        if (buf.getIsCleanPoint().orElse(false)) {
            return pushBuffer(buf);
        }
        return false;
    }
}
