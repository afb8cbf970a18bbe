/*
 * Ranks what happens to a frame, KEEP above KEEP_HQ above TRASH, by comparing numeric levels.
 */
package com.meldavik.vms.framestore.recording;

/**
 * Actions that can be applied to a frame
 */
public enum FrameAction {
    KEEP(2),
    KEEP_HQ(1),
    TRASH(0);

    /**
     * Only the ordering of levels matters; for example, KEEP.isHigher(KEEP_HQ) is true since 2 >
     * 1.
     */
    private final int level;
    private FrameAction(int level) {
        this.level = level;
    }

    public boolean isHigher(FrameAction other) {
        return level > other.level;
    }

    public boolean isHigherOrSame(FrameAction other) {
        return level >= other.level;
    }

    public boolean isLower(FrameAction other) {
        return level < other.level;
    }

    public boolean isLowerOrSame(FrameAction other) {
        return level <= other.level;
    }
}
