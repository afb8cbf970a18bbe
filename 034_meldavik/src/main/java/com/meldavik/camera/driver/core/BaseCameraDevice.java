/*
 * Shared base for one camera channel of a device. It holds the DriverContext, the channel number
 * and the transport preference, which starts as UNICAST. It reads online state and device
 * information from the context to answer isOnline and build the display name. shutdown() and
 * setTransportPreference() both walk getVideoDataSources(): the first stops every source, the
 * second pushes the new preference to those that are RTSP sources. Stream settings default to
 * empty and cannot be set.
 */
package com.meldavik.camera.driver.core;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Objects;

public abstract class BaseCameraDevice implements CameraDevice {

	protected int cameraNumber;

	private DriverContext context;

	protected TransportPreference transportPreference;

	public BaseCameraDevice(DriverContext context, int cameraNumber) {
		// Failing fast on a null context means the later context calls in this class need no null
		// checks.
		this.context = Objects.requireNonNull(context);
		this.cameraNumber = cameraNumber;
		this.transportPreference = TransportPreference.UNICAST;
	}

	public boolean isOnline() {
		return context.isDeviceOnline();
	}

	protected boolean hasMultipleChannels() {
		return context.getDeviceInfo().getDeviceType() == DeviceTypeEnum.ENCODER;
	}

	@Override
	public String getFriendlyName() {
		// Only encoders get a two-digit channel suffix: device "Lobby" on channel 3 gives "Lobby -
		// Video 03", while any other type gives "Lobby - Video" and String.format ignores the
		// unused channel argument.
		String format = hasMultipleChannels() ? "%s - %s %02d" : "%s - %s";
		return String.format(format, context.getDeviceInfo().getDeviceName(), "Video", cameraNumber);
	}

	protected DriverContext getContext() {
		return context;
	}

	protected void shutdown() {
		Suppressor.start()
		          .doSuppressedForEach(getVideoDataSources(),
		                               (VideoDataSource c) -> {
			                               c.stop();
		                               })
		          .finish();

	}

	protected TransportPreference getTransportPreference() {
		return transportPreference;
	}

	protected void setTransportPreference(TransportPreference transportPreference) {
		// The stored value changes first, then only RtspVideoDataSource instances among the
		// current sources are updated; other source types keep whatever transport they already
		// had.
		this.transportPreference = transportPreference;
		// Apply preference to open streams
		getVideoDataSources().forEach(ds -> {
			if (ds instanceof RtspVideoDataSource) {
				((RtspVideoDataSource)ds).setTransportPreference(transportPreference);
			}
		});
	}

    @Override
    public ImmutableMap<String, VideoStreamSettings> getStreamSettings()
    {
        // Reports no per-stream settings unless a subclass overrides this.
        return ImmutableMap.of();
    }

    @Override
    public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting> settingsMap)
    {
        // Throws on every call, so a subclass that supports changing stream settings must override
        // this method.
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

}
