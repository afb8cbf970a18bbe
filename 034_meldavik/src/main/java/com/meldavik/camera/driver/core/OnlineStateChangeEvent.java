package com.meldavik.camera.driver.core;

/**
 * Event bus friendly class that gets posted by DriverContext when offline/online state changes
 */
public class OnlineStateChangeEvent {

    private boolean current;
    private boolean previous;

    /**
     * Note the argument order: previous comes before current.
     */
    public OnlineStateChangeEvent(boolean previous, boolean current) {
        this.previous = previous;
        this.current = current;
    }

    public boolean getPreviousOnlineState() {
        return this.previous;
    }

    public boolean getCurrentOnlineState() {
        return this.current;
    }
}
