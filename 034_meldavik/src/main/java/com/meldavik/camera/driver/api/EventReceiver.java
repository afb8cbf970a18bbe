package com.meldavik.camera.driver.api;

public interface EventReceiver {

    /**
     * Called once for each event a driver reports.
     */
    void newEvent(Event event);
}
