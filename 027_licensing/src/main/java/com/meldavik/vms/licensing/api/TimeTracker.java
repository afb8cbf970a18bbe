/*
 * Start and stop lifecycle, with a tick interval reported in seconds.
 */
package com.meldavik.vms.licensing.api;

public interface TimeTracker {
    void start();

    void stop();

    int getTickIntervalInSeconds();
}
