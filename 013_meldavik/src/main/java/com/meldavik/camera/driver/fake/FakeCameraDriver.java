/*
 * Simulates a camera that serves as its own PTZ and focus/iris controller. It keeps pan, tilt,
 * zoom, focus and iris positions and velocities in int fields that start at zero and change only
 * when set. Getters return whatever was last stored. Values are never clamped, and the reported
 * limits are constant pairs. The camera holds one or two video data sources, fixed at
 * construction, and closes each of them on close(). Presets, patterns, snapshots and stream
 * settings are reported empty, ignored, or rejected with an exception.
 */
package com.meldavik.camera.driver.fake;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.LimitPair;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.NoSuchPatternException;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;

import java.nio.ByteBuffer;
import java.util.Optional;

class FakeCameraDriver implements CameraDevice, FocusIrisController, PTZController {

    private final String cameraId;
    	/**
    	 * The primary source is first and the optional secondary is second; the list does not
    	 * change after construction.
    	 */
    	private ImmutableList<FakeVideoDataSource> dataSrcs;

	/**
	 * x, y and z hold the position read and written through getPosition/setPosition. vx, vy and vz
	 * hold the pan, tilt and zoom velocity from setVelocity. f and i hold the focus and iris
	 * positions, and vf and vi hold their velocities.
	 */
	private int x, y, z, f, i, vx, vy, vz, vf,vi;
	
	/**
	 * The secondary Optional must itself be non-null, because isPresent() is called on it;
	 * cameraId is stored without a check.
	 */
	FakeCameraDriver(
			String cameraId,
			FakeVideoDataSource fakeVideoDataSource,
			Optional<FakeVideoDataSource> fakeSecondaryVideoDataSource) {
		this.cameraId = cameraId;
		ImmutableList.Builder<FakeVideoDataSource> builder = ImmutableList.builder();
		builder.add(fakeVideoDataSource);
		if (fakeSecondaryVideoDataSource.isPresent()) {
		    builder.add(fakeSecondaryVideoDataSource.get());
		}
		this.dataSrcs = builder.build();
	}

	@Override
	public ImmutableSet<Capabilities> getCapabilities() {
		// Advertises every Capabilities constant.
		return ImmutableSet.copyOf(Capabilities.values());
	}

	@Override
	public String getId() {
		return cameraId;
	}

	@Override
	public boolean isOnline() {
		return true;
	}

	@Override
	public PTZPosition getPosition() {
		// Each axis is wrapped with Optional.of, so all three are present in the result.
		return new PTZPosition(Optional.of(x), Optional.of(y), Optional.of(z));
	}

	@Override
	public void setPosition(PTZPosition position) {
		// Partial update: an axis whose Optional is empty keeps its old value. For example, a
		// position with only X=5 sets x to 5 and leaves y and z unchanged.
		x = position.getX().orElse(x);
		y = position.getY().orElse(y);
		z = position.getZ().orElse(z);
	}

	@Override
	public PTZLimits getVelocityLimits() {
		// The same constant pair (1, -1) is given for every axis; setPosition and setVelocity do
		// not check values against these limits.
		return PTZLimits.builder().panLimits(1, -1).zoomLimits(1, -1).tiltLimits(1,-1).build();
	}

	@Override
	public void setVelocity(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity, Optional<Integer> zoomVelocity) {
		// Same partial-update rule as setPosition: an empty Optional keeps the stored velocity.
		vx = panVelocity.orElse(vx);
		vy = tiltVelocity.orElse(vy);
		vz = zoomVelocity.orElse(vz);
	}

	@Override
	public PTZPosition getVelocity() {
		return new PTZPosition(vx, vy, vz);
	}

	@Override
	public void setFocusVelocity(int velocity) {
		vf = velocity;
	}

	@Override
	public int getFocusVelocity() {
		return vf;
	}

	@Override
	public void setFocusPosition(int position) {
		f = position;
	}

	@Override
	public int getFocusPosition() {
		return f;
	}

	@Override
	public void setIrisVelocity(int velocity) {
		vi = velocity;
	}

	@Override
	public int getIrisVelocity() {
		return vi;
	}

	@Override
	public void setIrisPosition(int position) {
		i = position;
	}

	@Override
	public int getIrisPosition() {
		return i;
	}

	@Override
	public void triggerPreset(String presetId) throws NoSuchPresetException {
		// No presets exist, so every preset id throws; triggerPattern behaves the same for
		// patterns.
		throw new NoSuchPresetException();
	}

	@Override
	public void triggerPattern(String patternId) throws NoSuchPatternException {
		throw new NoSuchPatternException();
	}

	@Override
	public ImmutableList<PTZPattern> getPTZPatterns() {
		return ImmutableList.of();
	}

	@Override
	public ImmutableList<PTZPreset> getPTZPresets() {
		return ImmutableList.of();
	}

	/**
	 * Ignored; the stored position is not changed.
	 */
	@Override
	public void fieldOfViewPanTilt(int x, int y) {

	}

	@Override
	public ImmutableList<FakeVideoDataSource> getVideoDataSources() {
		return dataSrcs;
	}

	@Override
	public PTZLimits getPositionLimits() {
		return PTZLimits.builder().panLimits(1, -1).zoomLimits(1, -1).tiltLimits(1,-1).build();
	}

	@Override
	public LimitPair getFocusVelocityLimits() {
		return new LimitPair(1, -1);
	}

	@Override
	public LimitPair getFocusPositionLimits() {
		return new LimitPair(1, -1);
	}

	@Override
	public LimitPair getIrisVelocityLimits() {
		return new LimitPair(1, -1);
	}

	@Override
	public LimitPair getIrisPositionLimits() {
		return new LimitPair(1, -1);
	}

	@Override
	public PTZController getPTZController() {
		return this;
	}

	@Override
	public FocusIrisController getFocusIrisController() {
		return this;
	}

    /**
     * Does nothing and throws nothing, for any index.
     */
    @Override
    public void triggerPresetByIndex(int presetIndex) throws NoSuchPresetException {

    }

    @Override
    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
        return ImmutableMap.of();
    }

    @Override
    public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting> settingsMap) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public String createPreset(Integer presetIndex) {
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

    @Override
    public String getFriendlyName() {
        // For example, camera id "abc" gives "FakeDriver-abc".
        return String.format("FakeDriver-%s", this.cameraId);
    }

    public void close() {
        // Closes only the video sources; FakeDeviceDriver.close() closes the audio sources
        // separately.
        dataSrcs.forEach(FakeVideoDataSource::close);
    }
}
