/*
 * Simulates a whole device. From the host's string form it derives stable name-based ids for the
 * device, its camera and its microphone. It builds one FakeCameraDriver around the given video
 * sources and, only when an audio source is given, one audio input device around it. Event
 * subscription passes the receiver to the optional event source and also stores it for
 * getEventReceiver. close() stops the event source, then closes each camera's video sources and
 * each audio data source. Other operations report fixed answers, do nothing, or throw
 * UnsupportedOperationException.
 */
package com.meldavik.camera.driver.fake;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.vms.util.network.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FakeDeviceDriver implements DeviceDriver {

    private static final Logger LOG = LoggerFactory.getLogger(FakeDeviceDriver.class);

	public static final String FRIENDLY_NAME = "FakeDriver";
	public static final int VERSION = 1;
	/**
	 * Derived from the host string, so the same host always gives the same device id.
	 */
	private final String deviceId;
	private final UUID driverId;
	private final Host host;
	/**
	 * Always holds exactly one camera.
	 */
	private ImmutableList<FakeCameraDriver> cameraList;
	/**
	 * Holds one device when an audio source was passed and none when it was null.
	 */
	private ImmutableList<AudioInputDevice> audioInputDeviceList;
	private String deviceName;
	/**
	 * Must be a non-null Optional, because close() and the subscription methods call it directly.
	 */
	private Optional<FakeEventSource> fakeEventSource;

	/**
	 * The receiver from the last subscribeForEvents call; empty until then and after
	 * unsubscribeFromEvents.
	 */
	private Optional<EventReceiver> receiverOpt = Optional.empty();

	FakeDeviceDriver(
			UUID driverId,
			Host host,
			Optional<FakeEventSource> fakeEventSource,
			FakeVideoDataSource fakeVideoDataSource,
			Optional<FakeVideoDataSource> fakeSecondaryVideoDataSource,
			FakeAudioDataSource fakeAudioDataSource) {
		// The ":camera" and ":microphone" suffixes give the camera and microphone their own ids,
		// distinct from the device id. Because the ids are name-based UUIDs, rebuilding a driver
		// for the same host reproduces all three.
		final String hostAddressAsString = host.toString();
		deviceId = idFromIp(hostAddressAsString);
		String cameraId = idFromIp(hostAddressAsString + ":camera");
		final String microphoneId = idFromIp(hostAddressAsString + ":microphone");
		deviceName = "Fake Device at " + hostAddressAsString;

		this.driverId = driverId;
		cameraList = ImmutableList.of(new FakeCameraDriver(cameraId, fakeVideoDataSource, fakeSecondaryVideoDataSource));

		// A null audio source means no microphone. The list then stays empty, so close() has no
		// audio sources to close.
		if (fakeAudioDataSource != null) {
			audioInputDeviceList = ImmutableList.of(
					new FakeAudioInputDevice(
							FakeAudioInputDevice.newBuilder()
									.add(fakeAudioDataSource)
									.withId(microphoneId)
									.withName(deviceName)));
		} else {
			audioInputDeviceList = ImmutableList.of();
		}

		this.fakeEventSource = fakeEventSource;

		this.host = host;
	}

	/**
	 * Builds a version 3 (MD5, name-based) UUID from the UTF-8 bytes of the string and prefixes
	 * "uuid:". Equal inputs always produce equal ids.
	 */
	static String idFromIp(String ip) {
		return "uuid:" +UUID.nameUUIDFromBytes(ip.getBytes(StandardCharsets.UTF_8)).toString();
	}

	@Override
	public UUID getDriverId() {
		return driverId;
	}

	@Override
	public int getDriverVersion() {
		return VERSION;
	}

	@Override
	public DeviceInformation getDeviceInformation() {
		// A fixed description; only the id and friendly name vary, and both come from the host.
		return DeviceInformation.builder()
				.withVendor("Fakey McFake")
				.withModelNumber("Faker9000")
				.withDeviceType(DeviceTypeEnum.CAMERA)
				.withFirmwareVersion("1.0")
				.withId(deviceId)
				.withFriendlyName(deviceName)
				.build();
	}

	@Override
	public boolean isOnline() {
		return true;
	}

	@Override
	public ImmutableList<FakeCameraDriver> getCameraDevices() {
		return cameraList;
	}

	@Override
	public ImmutableList<AlarmInput> getAlarmInputs() {
		return ImmutableList.of();
	}

	@Override
	public ImmutableList<RelayOutput> getRelayOutputs() {
		return ImmutableList.of();
	}

	/**
	 * Ignored for any relay id; NoSuchRelayException is never thrown.
	 */
	@Override
	public void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException {

	}

	@Override
	public void setTransportPreference(TransportPreference transportPreference) {

	}

	@Override
	public void refresh(RefreshMode refreshMode) throws DriverException {

	}

	@Override
	public void updateOnlineStatus() throws DriverException {

	}

	@Override
	public boolean isAuthenticated() {
		return true;
	}

	@Override
	public void subscribeForEvents(EventReceiver receiver) {
		LOG.debug("Susbcribing for events {}", receiver);
		// The receiver is passed on even when it is null. It is then stored, with null becoming an
		// empty Optional.
		fakeEventSource.ifPresent(src ->src.setEventReceiver(receiver));
		receiverOpt = Optional.ofNullable(receiver);
	}

	@Override
	public void unsubscribeFromEvents() {
		LOG.debug("Unsusbcribing from events {}", receiverOpt.orElse(null));
		// Setting null on the event source detaches the previous receiver there as well.
		fakeEventSource.ifPresent(src -> src.setEventReceiver(null));
		receiverOpt = Optional.empty();
	}

	@Override
	public Optional<EventReceiver> getEventReceiver() {
		LOG.debug("Returning receiver {}", receiverOpt.orElse(null));
		return receiverOpt;
	}

	@Override
	public void init() {

	}

	@Override
	public void close() {
		// The event source is stopped before any data sources are closed.
		if (fakeEventSource.isPresent()) {
			fakeEventSource.get().stopAsync();
		}

		cameraList.forEach(cam -> cam.close());
		// The cast relies on these audio devices being built only in the constructor, from a
		// FakeAudioDataSource.
		audioInputDeviceList.forEach(aid ->
			aid.getDataSources().forEach(ads ->
				((FakeAudioDataSource) ads).close())
		);
	}

	@Override
	public ImmutableList<AudioInputDevice> getAudioInputDevices() {
		return audioInputDeviceList;
	}

	@Override
	public ImmutableList<MetadataDevice> getMetadataDevices() {
		return ImmutableList.of();
	}

    @Override
    public void updateUsers(List<User> user) {
        // All user, NTP, clock, firmware, reboot and backup/restore operations from here on throw
        // UnsupportedOperationException.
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

    @Override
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

    @Override
    public boolean restore(byte[] backup) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public Host getHost() {
        return host;
    }

    @Override
    public Optional<Integer> getPort() {
        // No port is reported; callers get only the host.
        return Optional.empty();
    }

}
