/*
 * Keeps a set of PTZ capabilities that subclasses fill through the add...Capability methods, and
 * answers every supports...() query and both check methods by looking in that set. Each PTZ
 * operation throws UnsupportedOperationException by default, so a concrete driver overrides only
 * the operations it backs and registers the matching capabilities, normally while it is being
 * constructed. getCapabilities hands out a snapshot, so capabilities added after that call do not
 * show in sets already returned.
 */
package com.meldavik.camera.driver.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public abstract class BasePTZController implements PTZController {

    /**
     * Required non-null by the constructor; subclasses read it directly or through getContext().
     */
    protected DriverContext context;

    /**
     * A TreeSet keeps entries in natural order and holds each capability once, so registering the
     * same one twice has no effect.
     */
    protected Set<Capabilities> capabilities;

    public BasePTZController(DriverContext context) {
        this.context = Objects.requireNonNull(context);
        this.capabilities = new TreeSet<>();
    }

    /**
     * Returns an immutable copy; later changes to the set do not appear in it.
     */
    public ImmutableSet<Capabilities> getCapabilities() {
        return ImmutableSet.copyOf(capabilities);
    }

    /**
     * Only GET_PTZ_PRESETS is checked; addPresetsCapability adds it together with
     * TRIGGER_PTZ_PRESETS.
     */
    public boolean supportsPTZPresets() {
        return capabilities.contains(Capabilities.GET_PTZ_PRESETS);

    }

    public boolean supportsPTZPatterns() {
        return capabilities.contains(Capabilities.GET_PTZ_PATTERNS);
    }

    public boolean supportsPanTiltVelocity() {
        return capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY);
    }

    public boolean supportsZoomVelocity() {
        return capabilities.contains(Capabilities.SET_ZOOM_VELOCITY);
    }

    public boolean supportsAbsolutePositioning() {
        return capabilities.contains(Capabilities.SET_POSITION);
    }

    /**
     * RELATIVE_PAN_TILT is registered by addFieldOfViewPanTiltCapability, which ties this query to
     * fieldOfViewPanTilt.
     */
    public boolean supportsRelativePositioning() {
        return capabilities.contains(Capabilities.RELATIVE_PAN_TILT);
    }

    @Override
    public void fieldOfViewPanTilt(int x, int y) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ImmutableList<PTZPattern> getPTZPatterns() {
        throw new UnsupportedOperationException();
    }

    @Override

    public ImmutableList<PTZPreset> getPTZPresets() {
        throw new UnsupportedOperationException();
    }

    public void triggerPreset(String presetId) {
        throw new UnsupportedOperationException();
    }

    public void triggerPresetByIndex(int presetIndex) throws NoSuchPresetException {
        throw new UnsupportedOperationException();
    }

    public void triggerPattern(String patternId) {
        throw new UnsupportedOperationException();
    }

    /**
     * The three velocity arguments are not consulted; the call passes when either velocity
     * capability is present.
     */
    public void checkVelocitySupport(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity,
            Optional<Integer> zoomVelocity) {
        // Throws only when both are missing, so a device with zoom velocity alone passes even for
        // a pan or tilt request.
        if (!this.supportsPanTiltVelocity() && !this.supportsZoomVelocity()) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The position is not inspected; SET_POSITION alone decides whether this throws.
     */
    public void checkPositioningSupport(PTZPosition position) {
        if (!this.supportsAbsolutePositioning()) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public String createPreset(Integer ptzPresetIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deletePreset(String presetName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void repositionPreset(String presetName) {
        throw new UnsupportedOperationException();
    }

    protected DriverContext getContext() {
        return this.context;
    }

    protected void addSetPanTiltVelocityCapability() {
        this.capabilities.add(Capabilities.SET_PAN_TILT_VELOCITY);
    }

    protected void addSetZoomVelocityCapability() {
        this.capabilities.add(Capabilities.SET_ZOOM_VELOCITY);
    }

    public void addAbsolutePanTiltCapability() {
        this.capabilities.add(Capabilities.SET_POSITION);
        this.capabilities.add(Capabilities.GET_POSITION);
    }

    /**
     * Adds the same two capabilities as addAbsolutePanTiltCapability, so calling either one or
     * both leaves the same set.
     */
    public void addAbsoluteZoomCapability() {
        this.capabilities.add(Capabilities.SET_POSITION);
        this.capabilities.add(Capabilities.GET_POSITION);
    }

    /**
     * Presets are registered as a pair: listing support and triggering support.
     */
    public void addPresetsCapability() {
        this.capabilities.add(Capabilities.GET_PTZ_PRESETS);
        this.capabilities.add(Capabilities.TRIGGER_PTZ_PRESETS);
    }

    public void addDeletePresetsCapability() {
        this.capabilities.add(Capabilities.PTZ_PRESET_DELETE);
    }

    public void addRepositionPresetsCapability() {
        this.capabilities.add(Capabilities.PTZ_PRESET_REPOSITION);
    }

    /**
     * Patterns are registered as a pair, and supportsPTZPatterns checks only GET_PTZ_PATTERNS.
     */
    public void addPatternsCapability() {
        this.capabilities.add(Capabilities.GET_PTZ_PATTERNS);
        this.capabilities.add(Capabilities.TRIGGER_PTZ_PATTERNS);
    }

    public void addFieldOfViewPanTiltCapability() {
        this.capabilities.add(Capabilities.RELATIVE_PAN_TILT);
    }

}
