/*
 * Runs a scripted check of a camera device driver and collects the outcome of each probe into a
 * nested, ordered report map. test() drives the sequence: init, device information, events,
 * cameras, audio, alarm and relay counts, refresh, online check, user CRUD, time and NTP settings,
 * an optional reboot, then close. Each probe goes through record or recordPassFail, which turn a
 * return value or exception into "Pass", "Fail", "Unsupported" or the value itself under a key in
 * the current map. push and pop keep a stack of maps so that sections and list items nest, and
 * forEach opens one submap per item.
 */
package com.meldavik.camera.driver.capture;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.LimitPair;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Acceptor;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds mutable report state per instance; calling test() again writes into the same maps and
 * overwrites keys already present.
 */
public class DeviceTester {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceTester.class);
    /**
     * Fixed timestamp pushed as the manual system time during the settings section.
     */
    private static final LocalDateTime TEST_TIME = LocalDateTime.of(2017, 9, 29, 12, 00);

    private DeviceDriver driver;
    /**
     * Parent maps saved by push; the top entry is the map that becomes current again when the open
     * section closes.
     */
    private Stack<Map<String, Object>> context = new Stack<>();
    /**
     * Map that write targets, starting as the root report; LinkedHashMap keeps keys in the order
     * the probes ran.
     */
    private Map<String, Object> data = new LinkedHashMap<>();
    private boolean runDisruptiveTests;
    private boolean runRebootTest;

    public DeviceTester(DeviceDriver driver, boolean runDisruptiveTests, boolean runRebootTest) {
        this.driver = driver;
        this.runDisruptiveTests = runDisruptiveTests;
        this.runRebootTest = runRebootTest;
        // Written into the root map before any section is opened.
        write("driver", driver.getClass().getSimpleName());
    }

    /**
     * Returns the current map, which is the root only when no section is open, that is, before or
     * after test().
     */
    public Map<String, Object> getReport() {
        return data;
    }

    public void test() {
        // Every later probe depends on init passing; when it fails the report holds only "init"
        // set to "Fail", but close still runs.
        if (recordPassFail("init", driver::init)) {
            // Set before the camera and audio sections run.
            driver.setTransportPreference(TransportPreference.MULTICAST);

            DeviceInformation deviceInformation = driver.getDeviceInformation();
            write("vendor", deviceInformation.getVendor());
            write("model", deviceInformation.getModelNumber());
            write("version", deviceInformation.getFirmwareVersion());
            write("name", deviceInformation.getDeviceName());

            // Passes only if subscribing does not throw; events delivered later are not recorded.
            recordPassFail("events", () -> driver.subscribeForEvents(Event::toString));

            testCameras();
            testAudio();

            // record stores the returned count itself rather than "Pass".
            record("alarms", () -> driver.getAlarmInputs().size());
            record("relays", () -> driver.getRelayOutputs().size());

            recordPassFail("refresh", () -> driver.refresh(DeviceDriver.RefreshMode.FULL));
            recordPassFail("onlineCheck", driver::updateOnlineStatus);

            testUsers();

            testDeviceSettings();

            if (runRebootTest) {
                recordPassFail("reboot", driver::reboot);
            }

            // Written directly rather than through record, so an exception here is not caught.
            write("firmware_update", driver.getDeviceCapabilities().contains(Capabilities.FIRMWARE_UPDATE));
        }
        // Runs whether or not init passed.
        driver.close();
    }

    private void testDeviceSettings() {
        try (Resource ctx = push("Device Settings")) {
            // The backup result is discarded; only whether the call throws is recorded.
            recordPassFail("backup", () -> driver.getDeviceBackup(5_000, 10_000));
            // The NTP and time-setting steps only run when the system time can be read.
            if (recordPassFail("time", driver::getSystemDateTime)) {
                // Fallback server list used when NTP settings cannot be read or come back empty.
                ImmutableList<String> ntp = ImmutableList.of("ntp.example");
                if (recordPassFail("getNTP", driver::getNTPSettings)) {
                    // Reads the settings a second time to take the server list; an empty Optional
                    // keeps the fallback.
                    ntp = driver.getNTPSettings().map(NtpInformation::getNtpServerList).orElse(ntp);
                }
                recordPassFail("updateTime", () -> driver.setSystemDateTime(DateTimeSource.MANUAL, true, Optional.of(TEST_TIME), Optional.empty()));
                // Writes a server list back to the device, either the one it reported or the
                // fallback.
                NtpInformation ntpInformation = new NtpInformation(false, ntp);
                recordPassFail("setNTP", () -> driver.setNTPSettings(ntpInformation));
            }
        }
    }

    private void testUsers() {
        try (Resource ctx = push("CRUD users")) {
            // getUsers runs once here for the pass/fail entry and again on the next line to get
            // the list.
            if (recordPassFail("read", driver::getUsers)) {
                List<User> users = driver.getUsers();
                // When the device reports no users there is no access level to reuse, so the
                // remaining steps are skipped.
                if (users.isEmpty()) {
                    return;
                }
                // Reuses the first user's access level so the new account uses a level the device
                // already reports.
                String accessLevel = users.get(0).getAccessLevel();
                User bob = new User("bob", "iAmBob", accessLevel);
                // Update and delete are only tried after create passes; delete runs even if update
                // failed, so the test account is still removed.
                if (recordPassFail("create", () -> driver.createUsers(Collections.singletonList(bob)))) {
                    User bobWithNewPassword = new User("bob", "iAmBob2", accessLevel);
                    recordPassFail("update", () -> driver.updateUsers(Collections.singletonList(bobWithNewPassword)));
                    recordPassFail("delete", () -> driver.deleteUsers(Collections.singletonList("bob")));
                }
            }
        }
    }

    private void testCameras() {
        try (Resource ctx = push("cameras")) {
            // Each camera gets its own submap such as "camera-0", "camera-1", with zero-based
            // indexes.
            List<? extends CameraDevice> cameras = driver.getCameraDevices();
            forEach("camera-%d", cameras, camera -> {
                write("name", camera.getFriendlyName());

                // Requests a 10 by 10 snapshot; the image is discarded and only whether the call
                // throws is recorded.
                recordPassFail("snapshot", () -> camera.getSnapShot(Optional.of(new Resolution(10,10))));

                List<? extends VideoDataSource> vds = camera.getVideoDataSources();
                forEach("video-%d", vds, ds -> {
                    VideoDataSource dataSource = ds;
                    // start, the field writes and the sync request only run after initialize
                    // passes; an exception from these getters is caught by forEach and stored as
                    // "fail" in this source's map.
                    if (recordPassFail("init", dataSource::initialize)) {
                        recordPassFail("start", dataSource::start);
                        write("format", ds.getVideoEncoderConfiguration().getFormat().toString());
                        write("rtp", supportedString(ds.isRTPSupported()));
                        write("multicast", supportedString(ds.getMulticastConnectionInformation().isPresent()));
                        write("streaming.uris", ds.getStreamingUris().size());
                        recordPassFail("sync", dataSource::requestSynchronizationPoint);
                    }
                    // Called whether or not initialize passed.
                    ds.stop();
                });

                Set<Capabilities> camCaps = camera.getCapabilities();
                // Each reported capability becomes a key in the camera map; writes made inside
                // testReportedCapabilities, such as "patterns.count" or a limit violation, also
                // land in this camera map because no section is pushed there.
                camCaps.forEach(cap -> recordPassFail(cap.toString(), () -> testReportedCapabilities(camera, cap)));
            });
        }
    }

    private void testAudio() {
        try (Resource ctx = push("microphones")) {
            ImmutableList<AudioInputDevice> audioDevices = driver.getAudioInputDevices();
            forEach("audio-%d", audioDevices, audioDevice -> {
                write("name", audioDevice.getFriendlyName());
                write("type", audioDevice.getType().toString());

                AudioInputDevice dev = audioDevice;
                // Nests "datasource-N" submaps inside each "audio-N" map.
                forEach("datasource-%d", dev.getDataSources(), ds -> {
                    AudioDataSource dataSource = ds;
                    if (recordPassFail("init", dataSource::initialize)) {
                        recordPassFail("start", dataSource::start);
                        write("format", ds.getAudioFormat().toString());
                        write("hz", ds.getSampleRate());
                        write("sampleSize", ds.getSampleSize());
                        write("multicast", supportedString(ds.getMulticastConnectionInformation().isPresent()));
                        write("streaming.uris", ds.getStreamingUris().size());
                    }
                    ds.stop();
                });
            });
        }
    }

    /**
     * For read capabilities, reads the current value and, when the matching set capability is also
     * reported, fetches its limits and range-checks the value. For example, GET_FOCUS_POSITION
     * with limits 0..100 and a position of 120 writes a limit violation, yet the capability still
     * records "Pass" because checkLimit does not throw.
     */
    private void testReportedCapabilities(CameraDevice camera, Capabilities capability) {
        Preconditions.checkState(camera.getCapabilities().contains(capability),
                "Camera did not report this capability");

        LOG.info("Testing {}", capability);

        // limits stays null when the matching set capability is absent, so the value is read but
        // not checked.
        LimitPair limits = null;
        int value = 0;

        switch (capability) {
            case GET_PAN_VELOCITY:
                if (camera.getCapabilities().contains(Capabilities.SET_PAN_TILT_VELOCITY)) {
                    limits = camera.getPTZController().getVelocityLimits().getPanLimits();
                }
                // An empty pan component makes get() throw, which record turns into "Fail"; the
                // zoom case uses orElse(0) instead.
                value = camera.getPTZController().getVelocity().getX().get();
                break;
            case GET_TILT_VELOCITY:
                if (camera.getCapabilities().contains(Capabilities.SET_PAN_TILT_VELOCITY)) {
                    limits = camera.getPTZController().getVelocityLimits().getTiltLimits();
                }
                value = camera.getPTZController().getVelocity().getY().get();
                break;
            case GET_ZOOM_VELOCITY:
                if (camera.getCapabilities().contains(Capabilities.SET_ZOOM_VELOCITY)) {
                    limits = camera.getPTZController().getVelocityLimits().getZoomLimits();
                }
                value = camera.getPTZController().getVelocity().getZ().orElse(0);
                break;
            // Toggles and restores the setting; limits stays null, so no range check follows.
            case ENABLE_DISABLE_DIGITAL_ZOOM:
                boolean enabled = camera.getPTZController().isDigitalZoomEnabled();
                camera.getPTZController().setDigitalZoomEnabled(!enabled);
                camera.getPTZController().setDigitalZoomEnabled(enabled); // go back to original
                break;
            case GET_FOCUS_POSITION:
                if (camera.getCapabilities().contains(Capabilities.SET_FOCUS_POSITION)) {
                    limits = camera.getFocusIrisController().getFocusPositionLimits();
                }
                value = camera.getFocusIrisController().getFocusPosition();
                break;
            case GET_FOCUS_VELOCITY:
                if (camera.getCapabilities().contains(Capabilities.SET_FOCUS_VELOCITY)) {
                    limits = camera.getFocusIrisController().getFocusVelocityLimits();
                }
                value = camera.getFocusIrisController().getFocusVelocity();
                break;
            // These capabilities change camera state and only run when disruptive tests are
            // enabled; otherwise the case does nothing and the capability records "Pass".
            case SET_FOCUS_POSITION:
            case SET_FOCUS_VELOCITY:
            case SET_IRIS_POSITION:
            case SET_IRIS_VELOCITY:
            case PTZ_PRESET_CREATE:
            case PTZ_PRESET_DELETE:
            case PTZ_PRESET_REPOSITION:
            case RELATIVE_PAN_TILT:
            case SET_PAN_TILT_VELOCITY:
            case SET_POSITION:
            case SET_STREAM_SETTINGS:
            case SET_ZOOM_VELOCITY:
            case TRIGGER_PTZ_PATTERNS:
            case TRIGGER_PTZ_PRESETS:
                if (runDisruptiveTests) {
                    testDisruptiveCapabilities(camera, capability);
                }
                break;
            case GET_IRIS_POSITION:
                if (camera.getCapabilities().contains(Capabilities.SET_IRIS_POSITION)) {
                    limits = camera.getFocusIrisController().getIrisPositionLimits();
                }
                value = camera.getFocusIrisController().getIrisPosition();
                break;
            case GET_IRIS_VELOCITY:
                if (camera.getCapabilities().contains(Capabilities.SET_IRIS_VELOCITY)) {
                    limits = camera.getFocusIrisController().getIrisVelocityLimits();
                }
                value = camera.getFocusIrisController().getIrisVelocity();
                break;
            case GET_POSITION:
                PTZPosition position = camera.getPTZController().getPosition();
                // At least one axis must be present, or checkState throws and the capability
                // records "Fail".
                Preconditions.checkState(position.getX().isPresent()
                        || position.getY().isPresent()
                        || position.getZ().isPresent());
                // Each present axis is checked here against its own limits; limits stays null, so
                // the shared check after the switch is skipped.
                if (camera.getCapabilities().contains(Capabilities.SET_POSITION)) {
                    PTZLimits ptzLimits = camera.getPTZController().getPositionLimits();
                    position.getX().ifPresent(x -> checkLimit(capability, ptzLimits.getPanLimits(), x));
                    position.getY().ifPresent(y -> checkLimit(capability, ptzLimits.getTiltLimits(), y));
                    position.getZ().ifPresent(z -> checkLimit(capability, ptzLimits.getZoomLimits(), z));
                }
                break;
            case GET_PTZ_PATTERNS:
                write("patterns.count", camera.getPTZController().getPTZPatterns().size());
                break;
            case GET_PTZ_PRESETS:
                write("presets.count", camera.getPTZController().getPTZPresets().size());
                break;
            case GET_STREAM_SETTINGS:
                // Every video data source id must have an entry in the stream settings map.
                Map<String, VideoStreamSettings> streamSettings = camera.getStreamSettings();
                camera.getVideoDataSources().forEach(vds ->
                        Preconditions.checkState(streamSettings.containsKey(vds.getId()), "No settings for DataSource", vds.getId())
                );
                break;
            // Any capability not listed throws, which record turns into "Fail".
            default:
                throw new IllegalArgumentException("Unsupported capability");
        }

        if (limits != null) {
            checkLimit(capability, limits, value);
        }
    }

    /**
     * Drives the camera to minimum positions, zero velocities or existing presets; only the
     * bitrate case writes the old value back, so moves, presets and focus or iris changes stay in
     * place.
     */
    private void testDisruptiveCapabilities(CameraDevice camera, Capabilities capability) {
        Preconditions.checkState(camera.getCapabilities().contains(capability),
                "Camera did not report this capability");

        switch (capability) {
            case SET_ZOOM_VELOCITY:
                // The limits are fetched and discarded; only whether the call throws matters.
                camera.getPTZController().getVelocityLimits();
                camera.getPTZController().setVelocity(Optional.empty(), Optional.empty(), Optional.of(0));
                break;
            case SET_PAN_TILT_VELOCITY:
                camera.getPTZController().getVelocityLimits();
                camera.getPTZController().setVelocity(Optional.of(0), Optional.of(0), Optional.empty());
                break;
            case RELATIVE_PAN_TILT:
                camera.getPTZController().fieldOfViewPanTilt(10, 10);
                break;
            case SET_POSITION:
                PTZLimits positionLimits = camera.getPTZController().getPositionLimits();
                // Moves each axis to the minimum of its position range.
                int x = positionLimits.getPanLimits().getMin();
                int y = positionLimits.getTiltLimits().getMin();
                int z = positionLimits.getZoomLimits().getMin();
                camera.getPTZController().setPosition(new PTZPosition(Optional.of(x), Optional.of(y), Optional.of(z)));
                break;
            case TRIGGER_PTZ_PATTERNS:
                // Triggers an arbitrary pattern if one exists, then stops running patterns either
                // way.
                camera.getPTZController().getPTZPatterns().stream().findAny().ifPresent(PTZPattern::trigger);
                camera.getPTZController().stopRunningPatterns();
                break;
            case TRIGGER_PTZ_PRESETS:
                camera.getPTZController().getPTZPresets().stream().findAny().ifPresent(PTZPreset::trigger);
                break;
            case SET_IRIS_POSITION:
                int value = camera.getFocusIrisController().getIrisPositionLimits().getMin();
                camera.getFocusIrisController().setIrisPosition(value);
                break;
            case PTZ_PRESET_CREATE:
                // Presets whose index is an empty Optional contribute nothing, because
                // Streams::stream turns an empty Optional into an empty stream.
                Set<Integer> existingIndexes = camera.getPTZController().getPTZPresets().stream()
                        .map(PTZPreset::getIndex)
                        .flatMap(Streams::stream)
                        .collect(Collectors.toSet());
                // Falls back to indexes 1..16 when the driver reports no range.
                Range<Integer> range = camera.getPTZController().getPresetIndexRange()
                        .orElse(Range.closed(1, 16));
                // Searches 0..999 for an index inside the range and not yet in use; with range
                // 1..16 and existing {1, 2}, a free index such as 3 is chosen. If none is free,
                // getAsInt throws and the capability records "Fail".
                int index = IntStream.range(0, 1000)
                        .filter(range::contains)
                        .filter(i -> !existingIndexes.contains(i))
                        .findAny().getAsInt();
                camera.getPTZController().createPreset(index);
                break;
            case PTZ_PRESET_REPOSITION:
                // Repositions an arbitrary existing preset; with no presets nothing happens.
                camera.getPTZController().getPTZPresets().stream()
                        .findAny()
                        .ifPresent(preset -> camera.getPTZController().repositionPreset(preset.getId()));
                break;
            case PTZ_PRESET_DELETE:
                // Deletes an arbitrary preset, which is not necessarily the one created above.
                camera.getPTZController().getPTZPresets().stream()
                        .findAny()
                        .ifPresent(preset -> camera.getPTZController().deletePreset(preset.getId()));
                break;
            case SET_FOCUS_POSITION:
                value = camera.getFocusIrisController().getFocusPositionLimits().getMin();
                camera.getFocusIrisController().setFocusPosition(value);
                break;
            case SET_FOCUS_VELOCITY:
                value = camera.getFocusIrisController().getFocusVelocityLimits().getMin();
                camera.getFocusIrisController().setFocusVelocity(value);
                break;
            case SET_IRIS_VELOCITY:
                value = camera.getFocusIrisController().getIrisVelocityLimits().getMin();
                camera.getFocusIrisController().setIrisVelocity(value);
                break;
            case SET_STREAM_SETTINGS:
                // The first video data source is treated as the primary stream; an empty list
                // makes get(0) throw.
                String id = camera.getVideoDataSources().get(0).getId();
                VideoStreamSettings settingsForPrimary = camera.getStreamSettings().get(id);
                Preconditions.checkState(settingsForPrimary != null, "No settings for Primary stream");

                // Each Optional get throws when the bitrate setting or its value is absent.
                int bitrate = (int) settingsForPrimary.getSetting(DeviceSetting.SettingType.BITRATE).get().getValue().get();
                // Raises the bitrate by 10000 and then restores it; a bitrate of 2000000 goes to
                // 2010000 and back.
                camera.setStreamSettings(ImmutableListMultimap.of(id,
                        DeviceSetting.builder(DeviceSetting.SettingType.BITRATE).setValue(bitrate + 10000).build()));
                camera.setStreamSettings(ImmutableListMultimap.of(id,
                        DeviceSetting.builder(DeviceSetting.SettingType.BITRATE).setValue(bitrate).build()));
                break;

            default:
                throw new IllegalArgumentException("Unsupported capability");
        }
    }

    /**
     * Inclusive on both ends: with min 0 and max 100, a value of 100 passes and 101 writes
     * "limit-<capability>" as "Violation" in the current map. Range.closed throws when min exceeds
     * max, which the caller records as "Fail".
     */
    private void checkLimit(Capabilities cap, LimitPair limits, int value) {
        Range<Integer> range = Range.closed(limits.getMin(), limits.getMax());
        if (!range.contains(value)) {
            LOG.warn("Value outside limits for {}: {} vs {}", cap, value, range);
            write("limit-" + cap, "Violation");
        }
    }

    private String supportedString(boolean supported) {
        return supported ? "Supported" : "Unsupported";
    }

    /**
     * Saves the current map, creates a child under the formatted key and makes it current; the
     * returned Resource pops on close, so try-with-resources restores the parent even when the
     * body throws. A repeated key replaces the earlier submap.
     */
    private Resource push(String format, Object... args) {
        context.push(data);
        Map<String, Object> innerCtx = new LinkedHashMap<>();
        data.put(String.format(format, args), innerCtx);
        data = innerCtx;
        return this::pop;
    }

    /**
     * A pop without a matching push throws EmptyStackException.
     */
    private void pop() {
        data = context.pop();
    }

    private void write(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Adapts a task with no result so that finishing without an exception records "Pass".
     */
    private boolean recordPassFail(String key, RunnableWithCatch task) {
        return record(key, () -> {
            task.runWithCatch();
            return "Pass";
        });
    }

    /**
     * Returns true only when the task completes. UnsupportedOperationException records
     * "Unsupported" without logging, other exceptions are logged and record "Fail", and finally
     * writes the value in every case. A thrown Error escapes after finally has written null under
     * the key.
     */
    private boolean record(String key, Callable<?> task) {
        Object value = null;
        boolean result = true;
        try {
            value = task.call();
        } catch (UnsupportedOperationException e) {
            value = "Unsupported";
            result = false;
        } catch (Exception e) {
            LOG.warn("Exception while testing {}", key, e);
            value = "Fail";
            result = false;
        } finally {
            write(key, value);
        }
        return result;
    }

    /**
     * Opens one submap per item, keyed by the format and a zero-based index, so "camera-%d" gives
     * "camera-0", "camera-1". An exception from the consumer is logged, its message is stored
     * under "fail" in that item's map, and the loop goes on with the next item; an empty list
     * writes nothing.
     */
    private <T> void forEach(String format, List<T> items, Acceptor<T> consumer) {
        for (int i = 0; i < items.size(); i++) {
            T t = items.get(i);
            try (Resource ctx = push(format, i)) {
                try {
                    consumer.accept(t);
                } catch (Exception e) {
                    LOG.warn("Exception during testing", e);
                    write("fail", e.getMessage());
                }
            }
        }
    }

}
