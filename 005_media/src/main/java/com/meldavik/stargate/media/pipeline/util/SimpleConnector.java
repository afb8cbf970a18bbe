package com.meldavik.stargate.media.pipeline.util;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

/**
 * Passes every buffer on unchanged: a joint where a sink is needed on one side and a source on the
 * other (a track fed by hand, a placeholder stage).
 */
public class SimpleConnector extends AbstractTransform {

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        return pushBuffer(buf);
    }
}
