/*
 * Base PTZ controller that records which PTZ features a camera driver offers and rejects every PTZ
 * operation by default. Driver code calls the add…Capability methods, usually while setting up, to
 * fill a shared capability set. The supports… methods and getCapabilities read that same set. Each
 * operation throws UnsupportedOperationException unless a subclass overrides it, so a subclass
 * should both override an operation and add the matching capability.
 */
package com.meldavik.camera.driver.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides a basic {@link PTZController} implementation.
 *
 */
@SuppressWarnings("PMD.UnnecessaryConstructor")
public abstract class BasePTZController implements PTZController {

	/**
	 * Checked for null in the constructor and handed to subclasses through getContext.
	 */
	private DriverContext context;
	/**
	 * Only ever grows, since no method removes an entry, and adding a capability twice leaves one
	 * entry. Being a TreeSet, it iterates in the natural order of Capabilities.
	 */
	private Set<Capabilities> capabilities;
    
    
    /**
     * Constructs a new {@code BasePTZController} with the given driver context.
     * 
     * @param context		The driver context
     */
    public BasePTZController(DriverContext context) {
        this.context = Objects.requireNonNull(context);
        this.capabilities = new TreeSet<>();
    }

    public ImmutableSet<Capabilities> getCapabilities() {
        // Returns a snapshot, so capabilities added after this call do not show up in the returned
        // set.
        return ImmutableSet.copyOf(this.capabilities);
    }
    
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
    
    /**
     * SET_POSITION is added by both addAbsolutePanTiltCapability and addAbsoluteZoomCapability, so
     * either one makes this return true.
     */
    public boolean supportsAbsolutePositioning() {
        return capabilities.contains(Capabilities.SET_POSITION);
    }
    
    public boolean supportsRelativePositioning() {
        // Becomes true only after addFieldOfViewPanTiltCapability.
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
    
    /**
     * Although the signature declares NoSuchPresetException, this base version throws
     * UnsupportedOperationException.
     */
    public void triggerPresetByIndex(int presetIndex) throws NoSuchPresetException {
		throw new UnsupportedOperationException();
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
		return context;
	}
	
    protected void addSetPanTiltVelocityCapability() {
        capabilities.add(Capabilities.SET_PAN_TILT_VELOCITY);
    }
    
    protected void addSetZoomVelocityCapability() {
        capabilities.add(Capabilities.SET_ZOOM_VELOCITY);
    }
	
	/**
	 * Adds the same two entries as addAbsoluteZoomCapability, so calling both leaves the set
	 * unchanged after the first.
	 */
	public void addAbsolutePanTiltCapability() {
		capabilities.add(Capabilities.SET_POSITION);
		capabilities.add(Capabilities.GET_POSITION);
	}
	
	public void addAbsoluteZoomCapability() {
		capabilities.add(Capabilities.SET_POSITION);
		capabilities.add(Capabilities.GET_POSITION);
	}
	
	/**
	 * Presets are listed and triggered as one feature, so supportsPTZPresets turns true together
	 * with TRIGGER_PTZ_PRESETS.
	 */
	public void addPresetsCapability() {
		capabilities.add(Capabilities.GET_PTZ_PRESETS);
		capabilities.add(Capabilities.TRIGGER_PTZ_PRESETS);
	}

	public void addDeletePresetsCapability() {
		capabilities.add(Capabilities.PTZ_PRESET_DELETE);
	}

	public void addRepositionPresetsCapability() {
		capabilities.add(Capabilities.PTZ_PRESET_REPOSITION);
	}

	/**
	 * As with presets, the listing and triggering capabilities are added as a pair.
	 */
	public void addPatternsCapability() {
		capabilities.add(Capabilities.GET_PTZ_PATTERNS);
		capabilities.add(Capabilities.TRIGGER_PTZ_PATTERNS);
	}

	public void addFieldOfViewPanTiltCapability() {
		capabilities.add(Capabilities.RELATIVE_PAN_TILT);
	}

	public void triggerPreset(String presetId) {
		throw new UnsupportedOperationException();
	}

	public void triggerPattern(String patternId) {
		throw new UnsupportedOperationException();
	}
}
