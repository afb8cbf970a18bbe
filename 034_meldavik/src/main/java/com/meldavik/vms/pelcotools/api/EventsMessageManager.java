package com.meldavik.vms.pelcotools.api;

/**
 * Handles one text message received on a site's event socket.
 */
public interface EventsMessageManager {

    void handleMessage(String message);
}
