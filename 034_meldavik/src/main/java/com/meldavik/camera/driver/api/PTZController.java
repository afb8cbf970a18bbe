/*
 * Declares the operations a driver offers for a pan-tilt-zoom camera: reading and setting position
 * and velocity, listing and triggering presets and patterns, managing presets, digital zoom, and
 * moves to points in the frame. Only triggerPreset and triggerPattern are abstract. All other
 * methods have defaults, most of which throw UnsupportedOperationException, so an implementation
 * overrides just what its device supports. Callers must be ready for that exception from any
 * default they reach.
 */
package com.meldavik.camera.driver.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.meldavik.camera.driver.api.exception.NoSuchPatternException;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public interface PTZController {
    default PTZPosition getPosition() {
        throw new UnsupportedOperationException();
    }

    default PTZLimits getPositionLimits() {
        throw new UnsupportedOperationException();
    }

    default void setPosition(PTZPosition position) {
        throw new UnsupportedOperationException();
    }

    default PTZLimits getVelocityLimits() {
        throw new UnsupportedOperationException();
    }

    default void setVelocity(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity, Optional<Integer> zoomVelocity) {
        throw new UnsupportedOperationException();
    }

    /**
     * Velocity is reported in the same PTZPosition type that getPosition() uses.
     */
    default PTZPosition getVelocity() {
        throw new UnsupportedOperationException();
    }

    default ImmutableList<PTZPattern> getPTZPatterns() {
        throw new UnsupportedOperationException();
    }

    default ImmutableList<PTZPreset> getPTZPresets() {
        throw new UnsupportedOperationException();
    }

    /**
     * By default an index call fails with UnsupportedOperationException, not
     * NoSuchPresetException, so callers must handle both.
     */
    default void triggerPresetByIndex(int presetIndex) throws NoSuchPresetException {
        throw new UnsupportedOperationException();
    }

    void triggerPreset(String presetId) throws NoSuchPresetException;

    void triggerPattern(String patternId) throws NoSuchPatternException;

    default void fieldOfViewPanTilt(int x, int y) {
        throw new UnsupportedOperationException();
    }

    /**
     * Moves the view by the given offsets of pan, tilt and zoom, relative to where it is.
     */
    default void fieldOfViewPanTiltZoom(Integer x, Integer y, Integer z) {
        throw new UnsupportedOperationException();
    }

    default String createPreset(Integer presetIndex) {
        throw new UnsupportedOperationException();
    }

    default void deletePreset(String presetId) {
        throw new UnsupportedOperationException();
    }

    default void repositionPreset(String presetId) {
        throw new UnsupportedOperationException();
    }

    /**
     * The default is an empty Optional rather than an exception, so callers can ask every
     * controller for its index range.
     */
    default Optional<Range<Integer>> getPresetIndexRange() {
        return Optional.empty();
    }

    /**
     * Stops movement by setting pan and tilt velocity to zero and passing no zoom value. This
     * works only where setVelocity is overridden; otherwise the default setVelocity throws
     * UnsupportedOperationException from here.
     */
    default void stopRunningPatterns() {
        setVelocity(Optional.of(0), Optional.of(0), Optional.empty());
    }

    default boolean isDigitalZoomEnabled() {
        throw new UnsupportedOperationException();
    }

    default void setDigitalZoomEnabled(boolean enabled) {
        throw new UnsupportedOperationException();
    }


    /**
     * Retrieve the list of linked camera Ids
     * @return - List of linked camera source Ids
     */
    default List<String> getLinkedCameras() {
        // Defaults to an empty list, so controllers without linked cameras need not override it.
        return Collections.emptyList();
    }

    /*
     * Send coordinates for digital zoom
     */
    default void sendZoomCoordinates(PTZPoint bottomRight, PTZPoint topLeft) {
        // The corners arrive bottom-right first, then top-left.
        throw new UnsupportedOperationException();
    }

    /**
     * Use the given point in the frame to move the camera
     * @param center position in the frame on which to perform center on action
     */
    default void sendMoveCoordinates(PTZPoint center) {
        throw new UnsupportedOperationException();
    }
}
