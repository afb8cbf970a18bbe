/*
 * Holds default numeric settings for gap filling, outbound bitrate and failover recording bitrate,
 * plus an upper limit for the gap filler interval.
 */
package com.meldavik.vms.recordermanager.local;

/**
 * List of constants for the local RecorderManager project
 */

public class Constants {

    //Config properties
    public static final int DEFAULT_GAP_FILLER_ATTEMPTS = 3;
    public static final int DEFAULT_GAP_FILLER_INTERVAL = 120;

    public static final int DEFAULT_GAP_FILLER_DOWNLOADS = 20;
    public static final int DEFAULT_MAX_OUTBOUND_BITRATE = 1000;

    public static final int DEFAULT_FAILOVER_MAX_RECORDING_BITRATE = 450;
    public static final int MAXIMUM_GAP_FILLER_INTERVAL = 600;


    /**
     * Private so the class cannot be instantiated.
     */
    private Constants(){
    }
}
