package com.meldavik.camera.driver.core;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.util.OnlineCheckUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Host;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend this class in order to implement a driver for a device.
 */
public abstract class BaseDeviceDriver implements DeviceDriver {
	private static final Logger LOG = LoggerFactory.getLogger(BaseDeviceDriver.class);

	private static final int DEFAULT_ONLINE_CHECK_TIMEOUT_MS = 5000;

	private DriverContext context;

	protected Optional<EventReceiver> eventReceiver = Optional.empty();

	protected boolean isAuthenticated = true;

  /**
   * Volatile because it is read without the lock in other paths, while writes go through the
   * synchronized setter.
   */
  private volatile TransportPreference transportPreference = TransportPreference.UNICAST;

	public BaseDeviceDriver(DriverContext context) {
		this.context = context;
		// Tags the diagnostic context with the concrete driver class name as soon as the driver
		// exists.
		getDiagnosticContext().put("driver", this.getClass().getSimpleName());
	}

	/**
	 * Returns the id of this driver
	 * 
	 * @return the id
	 */
	public abstract UUID getDriverId();

	/**
	 * Returns the version of this driver
	 * 
	 * @return the version
	 */
	public abstract int getDriverVersion();

	@Override
	public final DeviceInformation getDeviceInformation() {
		return context.getDeviceInfo();
	}

  public ImmutableList<MetadataDevice> getMetadataDevices()
  {
    return ImmutableList.of();
  }

	/**
	 * Builds a name for the audio input connected to a device. If there is more
	 * than one audio input device, should include the index.
	 * 
	 * @param deviceInfo
	 *            the device information
	 * @param inputIndex
	 *            the index of this audio input
	 * @param totalAudioInputs
	 *            the total number of audio inputs
	 * @return a name for the audio input
	 */
	public static String buildAudioDeviceName(DeviceInformation deviceInfo, int inputIndex, int totalAudioInputs) {
		// An index is shown only when there are two or more inputs, for example "Cam - Audio 02";
		// a single input gives "Cam - Audio".
		return totalAudioInputs > 1 ? String.format("%s - Audio %02d", deviceInfo.getDeviceName(), inputIndex)
				: String.format("%s - Audio", deviceInfo.getDeviceName());
	}

	public final String getMacAddress() {
		return context.getDeviceInfo().getMacAddress();
	}

	public final boolean isOnline() {
		return context.isDeviceOnline();
	}

	@Override
	public final void refresh(RefreshMode refreshMode) throws DriverException {
		try {
			if (refreshMode == RefreshMode.FULL) {
				context.setDeviceInfo(doFullRefresh());
				context.updateOnlineState(true);
				isAuthenticated = true;
				// Clears an error left by an earlier failed refresh once a full refresh succeeds.
				getDiagnosticContext().remove("error");
			} else {
				doLiteRefresh();
			}
		} catch (Exception e) {
			DriverException properException = toProperException(e, "Failed to refresh driver");
			// An authorisation failure does not mark the device offline and is not rethrown; it
			// only flags the driver as unauthenticated.
			if (!(properException instanceof UnAuthorizedException)) {
				context.updateOnlineState(false);
				getDiagnosticContext().put("error", e);
				// Every other failure marks the device offline, records the cause, and rethrows
				// the converted exception.
				LOG.warn("{} - setting device {} state to offline", e.getMessage(), getContext().getHost());
				throw properException;
			} else {
				isAuthenticated = false;
        getDiagnosticContext().put("state", "unauthenticated");
			}
		}

	}

	@Override
	public void updateOnlineStatus() {
		// The probe is bounded by getOnlineCheckTimeoutMillis, which is 5000 ms by default.
		boolean updatedIsOnline = OnlineCheckUtil.isOnline(this, context.getHost(), getOnlineCheckTimeoutMillis());
		context.updateOnlineState(updatedIsOnline);
	}

	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	@Override
	public synchronized void setTransportPreference(TransportPreference transportPreference) {
		if (this.transportPreference != transportPreference) {
			this.transportPreference = transportPreference;
			// Apply to any active camera video data sources
			getCameraDevices().forEach(c -> {
				if (c instanceof BaseCameraDevice) {
					((BaseCameraDevice)c).setTransportPreference(transportPreference);
				}
			});
			// Apply to any active audio data sources
			getAudioInputDevices().forEach(a -> a.getDataSources().forEach(ds -> {
				if (ds instanceof RtspAudioDataSource) {
					((RtspAudioDataSource)ds).setTransportPreference(transportPreference);
				}
			}));
		}
	}

	public synchronized TransportPreference getTransportPreference() {
		return transportPreference;
	}

	public final void setDriverEnvironment(DriverEnvironment env) {
		context.setDriverEnvironment(env);
	}

	@Override
	public final void init() throws DriverException {
		try {
			context.setDeviceInfo(initialize());
			context.updateOnlineState(true);
		} catch (Exception e) {
			DriverException properException = toProperException(e, String.format("Unable to initialize device driver for %s", context.getHost()));
			if (properException instanceof UnAuthorizedException) {
				isAuthenticated = false;
			}
			throw properException;
		}
	}

	@Override
	public final void close() {
		Suppressor.start()
		          .doSuppressedForEach(getCameraDevices(),
		                               c -> {
			                               if (c instanceof BaseCameraDevice) {
				                               ((BaseCameraDevice)c).shutdown();
			                               }
		                               })

		          .doSuppressedForEach(getAudioInputDevices().stream()
		                                                     .flatMap(a -> a.getDataSources()
		                                                                    .stream()),
		                               source -> source.stop())

		          .doSuppressedForEach(getMetadataDevices().stream()
		                                                   .flatMap(md -> md.getDataSources()
		                                                                    .stream()),
                                     source -> source.stop())
		          .doSuppressed(this::shutdown)
		          .suppress(f -> LOG.warn(f));
	}

	/**
	 * Get the context object
	 * 
	 * @return the context
	 */
	protected final DriverContext getContext() {
		return context;
	}

	/**
	 * Called during driver initialization
	 * 
	 * @return device info from driver
	 * @throws Exception
	 */
	protected abstract DeviceInformation initialize() throws Exception;

	/**
	 * Full refresh of the driver; returns the updated device information.
	 *
	 * @return device information
	 * @throws Exception
	 */
	protected abstract DeviceInformation doFullRefresh() throws Exception;

	/**
	 * Light weight implementation of driver; just determine if device is
	 * online.<br>
	 * Default implementation just sets the device state online/offline
	 * @throws Exception 
	 */
	protected void doLiteRefresh() throws Exception {
		// Any exception thrown here is handled by refresh exactly like a failed full refresh.
		updateOnlineStatus();
	}

	/**
	 * Shutdown the driver.
	 * 
	 * @throws Exception
	 */
	protected abstract void shutdown() throws Exception;

	/**
	 * Wraps the exception in one of the driver api exceptions
	 * 
	 * @param ex
	 *            the exception to transform
	 * @param message
	 *            an optional message
	 * @return a proper exception
	 */
	protected DriverException toProperException(Exception ex, String message) {
		return ResponseUtil.toProperException(message, ex);
	}

	/**
	 * Unsubscribe from event notifications
	 *
	 * @param removeEventReceiver
	 */
	protected void unsubscribeFromEvents(boolean removeEventReceiver) {
		// Passing false leaves the receiver in place, so a subclass can resubscribe later.
		if (removeEventReceiver) {
			eventReceiver = Optional.empty();
		}
	}

	@Override
	public void updateUsers(List<User> user) {
		throw new UnsupportedOperationException("Driver does not support this operatation ");
	}

	@Override
	public void createUsers(List<User> user) {
		throw new UnsupportedOperationException("Driver does not support this operatation ");

	}

	@Override
	public void deleteUsers(List<String> userName) {
		throw new UnsupportedOperationException("Driver does not support this operatation ");
	}

	@Override
	public List<User> getUsers() {
		throw new UnsupportedOperationException("Driver does not support this operatation ");
	}

	@Override
	public Optional<NtpInformation> getNTPSettings() {
		throw new UnsupportedOperationException("Driver does not support this operatation ");
	}

	@Override
	public void setNTPSettings(NtpInformation information) {
		throw new UnsupportedOperationException("Driver does not support this operatation ");
	}

	@Override
	public SystemDateTime getSystemDateTime() {
		throw new UnsupportedOperationException("Driver does not support this operatation ");
	}

	@Override
	public void setSystemDateTime(DateTimeSource timeSource, boolean enableDst, Optional<LocalDateTime> currentUtcTime, Optional<String> timeZoneName) {
		throw new UnsupportedOperationException("Driver does not support this operatation ");
	}

	public boolean upgradeSystemFirmware(File firmwareFile) {
		throw new UnsupportedOperationException("Driver does not support this operatation ");

	}

	@Override
	public void reboot() {
		throw new UnsupportedOperationException("Driver does not support this operatation ");
	}

	@Override
	public FileAttachment getDeviceBackup(int backupSettingConnectTimeOutMs, int backupSettingReadTimeOutMs) {
		throw new UnsupportedOperationException("Driver does not support this operatation ");
	}

	public boolean restore(byte[] backup) {
		throw new UnsupportedOperationException("Driver does not support this operatation ");
	}

	protected int getOnlineCheckTimeoutMillis() {
		return DEFAULT_ONLINE_CHECK_TIMEOUT_MS;
	}
  
	/**
   * Returns the Host
   * 
   * @return the host
   */
  public final Host getHost()
  {
    return context.getHost();
  }
  
  public Optional<Integer> getPort()
  {
    return context.getPort();
  }

  /**
   * Returns the credentials
   * 
   * @return the credentials
   */
  public Optional<Credentials> getCredentials()
  {
    return getContext().getCredentials();
  }
  
  /**
   * Get the diagnostic context of this driver
   * 
   * @return DiagnosticContext
   */
  public DiagnosticContext getDiagnosticContext() {
    return getContext().getDiagnosticContext();
  }
  
  /**
   * Returns some opaque driver data, if any. This data is a String
   * that the driver stored from a previous interaction with the device.
   *
   * @return optional String data
   */
  public Optional<String> getOpaqueInitializationData() {
    return getContext().getDeviceData().getOpaque();
  }

  /**
   * Unsubscribe from event notifications and remove the event receiver
   */
  public void unsubscribeFromEvents() {
    unsubscribeFromEvents(true);
  }
}
