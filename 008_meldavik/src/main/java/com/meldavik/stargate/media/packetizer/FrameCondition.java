package com.meldavik.stargate.media.packetizer;

/**
 * Flags a frame carries through a pipeline about its own state.
 */
public enum FrameCondition {
    /**
     * Part of the frame was lost on the way (a gap in the RTP sequence while it was assembled), so
     * it may not decode cleanly.
     */
    DAMAGED
}
