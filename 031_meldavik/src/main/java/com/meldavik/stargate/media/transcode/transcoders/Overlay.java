package com.meldavik.stargate.media.transcode.transcoders;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;

/**
 * Something drawn over the pictures a renderer outputs (such as live motion).
 */
public interface Overlay {

    /**
     * Draws nothing: the scaled picture is given back as it is.
     */
    Overlay NO_OP = new Overlay() {
        @Override
        public WrappedBuffer overlay(WrappedBuffer original, WrappedBuffer scaled) {
            return scaled;
        }

        @Override
        public void stop() {
        }
    };

    /**
     * @param original the decoded picture, at the source size
     * @param scaled the same picture scaled to the output size
     * @return the scaled picture with the overlay drawn on it
     */
    WrappedBuffer overlay(WrappedBuffer original, WrappedBuffer scaled);

    /**
     * Releases what the overlay holds; it draws nothing more afterwards.
     */
    void stop();
}
