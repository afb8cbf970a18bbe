package com.meldavik.stargate.media.pipeline;

/**
 * Base of the transforms: the source side (link out, flushing, {@link #pushBuffer}) comes from
 * {@link AbstractSource}; subclasses write {@link #writeBuffer} and push what they produce.
 */
public abstract class AbstractTransform extends AbstractSource implements Transform {

    @Override
    public abstract boolean writeBuffer(WrappedBuffer buf);

    @Override
    public void stop() {
        super.stop();
    }
}
