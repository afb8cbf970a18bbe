package com.meldavik.camera.driver.api;

import java.util.Optional;

/**
 * A PTZ position stored on the camera under an id, and optionally an index.
 */
public interface PTZPreset {

    String getId();

    /**
     * Text shown for the preset; the id unless the camera gives one.
     */
    default String getDescription() {
        return getId();
    }

    default Optional<Integer> getIndex() {
        return Optional.empty();
    }

    /**
     * A preset the camera comes with, which can't be deleted or moved.
     */
    default boolean isBuiltIn() {
        return false;
    }

    /**
     * Moves the camera to the preset.
     */
    void trigger();
}
