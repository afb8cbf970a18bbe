package com.meldavik.vms.business.api;

/**
 * The port the RTSP server listens on.
 */
public interface RtspConfig {
    int getRtspPort();
}
