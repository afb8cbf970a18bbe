package com.meldavik.camera.driver.api;

/**
 * A recorded sequence of PTZ moves (a tour) stored on the camera.
 */
public interface PTZPattern {

    /**
     * Name of the pattern on the camera, which identifies it.
     */
    String getName();

    /**
     * Text shown for the pattern; the name unless the camera gives one.
     */
    default String getDescription() {
        return getName();
    }

    /**
     * Starts the pattern.
     */
    void trigger();
}
