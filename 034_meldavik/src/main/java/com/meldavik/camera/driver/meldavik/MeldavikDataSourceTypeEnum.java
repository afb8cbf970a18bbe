package com.meldavik.camera.driver.meldavik;

/**
 * How a Meldavik video stream is pulled: RTSP, JPEG over HTTP, or the device's own VideoOutput/StreamControl
 * services (Atlas).
 */
public enum MeldavikDataSourceTypeEnum {
    RTSP,
    HTTP,
    ATLAS
}
