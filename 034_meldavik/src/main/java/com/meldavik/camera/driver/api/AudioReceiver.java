package com.meldavik.camera.driver.api;

public interface AudioReceiver {

    /**
     * Called once for each audio frame delivered to this receiver.
     */
    void newDataFrame(AudioData data);
}
