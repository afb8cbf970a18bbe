package com.meldavik.stargate.media.pipeline;

/**
 * Base of the sources: keeps the link out and the flushing state. Subclasses hand their buffers to
 * {@link #pushBuffer}, which drops them while flushing or while no sink is linked.
 */
public abstract class AbstractSource implements Source {

    private volatile Sink linkOut;
    private volatile boolean flushing = false;

    @Override
    public void setLinkOut(Sink sink) {
        this.linkOut = sink;
    }

    @Override
    public void start() {
        // Starting a source that was flushed before lets its buffers flow again.
        flushing = false;
    }

    @Override
    public void stop() {
    }

    @Override
    public void setFlushing(boolean flushing) {
        this.flushing = flushing;
    }

    protected boolean isFlushing() {
        return flushing;
    }

    /**
     * Passes the buffer to the linked sink.
     *
     * @return what the sink answered, or false when the buffer was dropped
     */
    protected boolean pushBuffer(WrappedBuffer buf) {
        Sink sink = linkOut;
        if (flushing || sink == null) {
            return false;
        }
        return sink.writeBuffer(buf);
    }
}
