/*
 * Flag bits marking per-segment and whole-file motion summary frames.
 */
package com.meldavik.vms.analytics;

public final class AnalyticsFlags {
    public static final int LEVEL_0 = 1 << 4;
    public static final int LEVEL_1 = 1 << 5;

    private AnalyticsFlags() {
    }
}
