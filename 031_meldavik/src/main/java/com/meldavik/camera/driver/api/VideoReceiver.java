/*
 * Callback through which frame producers hand each VideoFrame to a consumer.
 */
package com.meldavik.camera.driver.api;

public interface VideoReceiver {

    void newDataFrame(VideoFrame data);
}
