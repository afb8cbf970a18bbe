package com.meldavik.camera.driver.capture;

import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.LimitPair;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPoint;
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
 * Class for testing and creating reports from device drivers. The purpose is to allow for driver
 * development to run tests against real cameras to verify that the driver is operating as expected.
 */
public class DeviceTester {

    /** Logging instance */
    private static final Logger LOG = LoggerFactory.getLogger(DeviceTester.class);
    /** This mock time will be used for testing. */
    private static final LocalDateTime TEST_TIME = LocalDateTime.of(2017, 9, 29, 12, 0);

    /** Driver under test */
    private DeviceDriver driver;
    /** Stack storing the nested structure of data being collecting. */
    private Stack<Map<String, Object>> context = new Stack<>();
    /** Results of the test */
    private Map<String, Object> data = new LinkedHashMap<>();
    /** Flag for whether or not to run disruptive PTZ tests. */
    private boolean runDisruptiveTests;
    /** Flag for whether or not to reboot the camera. */
    private boolean runRebootTest;
    /** ID of the created PTZ preset, for deletion. */
    private String createdPresetId;
    /** Flag for whether or not to run settings mutating tests */
    private boolean runSettingsTests;

    /**
     * @param driver Unintialized driver instance
     * @param options Options to be used for the test
     */
    public DeviceTester(DeviceDriver driver, DeviceTesterOptions options) {
        // The driver is stored uninitialized; init runs first inside test(), and every later call
        // depends on it having passed.
        this.driver = driver;
        this.runDisruptiveTests = options.isTestPtz();
        this.runSettingsTests = options.isTestSettings();
        this.runRebootTest = options.isTestReboot();
        // Written into the top-level map at construction, so it is present in the report even if
        // init fails.
        write("driver", driver.getClass().getSimpleName());
    }

    /**
     * @return Map containing results of testing
     */
    public Map<String, Object> getReport() {
        return this.data;
    }

    /**
     * Run the tests for this driver.
     */
    public void test() {
        // Every other test is skipped when init fails, but close is still called at the end.
        if (recordPassFail("init", driver::init)) {
            driver.setTransportPreference(TransportPreference.MULTICAST);

            DeviceInformation deviceInformation = driver.getDeviceInformation();
            write("vendor", deviceInformation.getVendor());
            write("model", deviceInformation.getModelNumber());
            write("version", deviceInformation.getFirmwareVersion());
            write("name", deviceInformation.getDeviceName());

            recordPassFail("events", () -> driver.subscribeForEvents(Event::toString));

            testCameras();
            testAudio();

            // record writes the returned count as the value, unlike recordPassFail which writes
            // "Pass".
            record("alarms", () -> driver.getAlarmInputs().size());
            record("relays", () -> driver.getRelayOutputs().size());

            recordPassFail("refresh", () -> driver.refresh(DeviceDriver.RefreshMode.FULL));
            recordPassFail("onlineCheck", driver::updateOnlineStatus);

            if (runSettingsTests) {
                testUsers();
                testDeviceSettings();
            }

            if (runRebootTest) {
                recordPassFail("reboot", driver::reboot);
            }

            write("firmware_update", driver.getDeviceCapabilities().contains(Capabilities.FIRMWARE_UPDATE));
        }
        driver.close();
    }

    /**
     * Test the devices backup and time settings.
     */
    private void testDeviceSettings() {
        try (Resource ctx = push("Device Settings")) {
            // The two numbers are passed straight to the driver; their meaning is set by
            // getDeviceBackup.
            recordPassFail("backup", () -> driver.getDeviceBackup(5000, 10000));

            // NTP and time changes are tried only when the current time can be read at all.
            if (recordPassFail("time", driver::getSystemDateTime)) {
                ImmutableList<String> ntp = ImmutableList.of("ntp-server.example");
                if (recordPassFail("getNTP", driver::getNTPSettings)) {
                    // The NTP server list read from the device replaces the default, so the later
                    // setNTP writes back the device's own servers with the first flag set to
                    // false.
                    ntp = driver.getNTPSettings().map(NtpInformation::getNtpServerList).orElse(ntp);
                }
                // Sets the manual clock to the fixed TEST_TIME so runs produce comparable results.
                recordPassFail("updateTime", () -> driver.setSystemDateTime(
                        DateTimeSource.MANUAL, true, Optional.of(TEST_TIME), Optional.empty()));

                NtpInformation ntpInformation = new NtpInformation(false, ntp);
                recordPassFail("setNTP", () -> driver.setNTPSettings(ntpInformation));
            }
        }
    }

    /**
     * Update users on the test device.
     */
    private void testUsers() {
        try (Resource ctx = push("CRUD users")) {
            //Get Users
            if (recordPassFail("read", driver::getUsers)) {

                List<User> users = driver.getUsers();
                String accessLevel;

                //If no users use the default access level else use another users access level
                if (users.isEmpty()) {
                    // An empty user list falls back to the "USER" access level; otherwise the
                    // first user's level is reused so the new user gets a level the device
                    // accepts.
                    accessLevel = "USER";
                } else {
                    accessLevel = users.get(0).getAccessLevel();
                }

                //Create new User
                User bob = new User("bob", "iAmBob", accessLevel);
                // Update and delete run only after create succeeds, so they never act on a user
                // that does not exist.
                if (recordPassFail("create", () -> driver.createUsers(Collections.singletonList(bob)))) {

                    //Update User
                    User bobWithNewPassword = new User("bob", "iAmBob2", accessLevel);
                    recordPassFail("update", () -> driver.updateUsers(Collections.singletonList(bobWithNewPassword)));

                    //Delete User
                    recordPassFail("delete", () -> driver.deleteUsers(Collections.singletonList("bob")));
                }
            }
        }
    }

    /**
     * Test all cameras and their data sources on the driver.
     */
    private void testCameras() {
        try (Resource ignored = push("cameras")) {
            List<? extends CameraDevice> cameras = driver.getCameraDevices();
            // Each camera's results go into its own nested map keyed "camera-0", "camera-1" and so
            // on; an exception in one camera is recorded under "fail" and the loop moves on.
            forEach("camera-%d", cameras, camera -> {
                write("name", camera.getFriendlyName());
                recordPassFail("snapshot", () -> camera.getSnapShot(Optional.of(new Resolution(10, 10))));

                List<? extends VideoDataSource> vds = camera.getVideoDataSources();
                forEach("video-%d", vds, ds -> {
                    VideoDataSource dataSource = ds;
                    // Properties are read only from a source that initialized, but stop is called
                    // on every source either way.
                    if (recordPassFail("init", dataSource::initialize)) {
                        recordPassFail("start", dataSource::start);

                        write("format", ds.getVideoEncoderConfiguration().getFormat().toString());
                        write("rtp", supportedString(ds.isRTPSupported()));
                        write("multicast", supportedString(ds.getMulticastConnectionInformation().isPresent()));
                        write("streaming.uris", ds.getStreamingUris().size());

                        recordPassFail("sync", dataSource::requestSynchronizationPoint);
                    }
                    // Runs outside recordPassFail, so an exception here ends this camera's
                    // remaining tests through forEach's catch.
                    ds.stop();
                });

                Set<Capabilities> camCaps = camera.getCapabilities();
                // Sorted so capabilities appear in enum order in the report; each result is stored
                // under the capability's name.
                camCaps.stream().sorted().forEach(cap -> recordPassFail(cap.toString(), () -> testReportedCapabilities(camera, cap)));
            });
        }
    }

    /**
     * Test all audio channels on the driver.
     */
    private void testAudio() {
        try (Resource ignored = push("microphones")) {
            ImmutableList<AudioInputDevice> audioDevices = driver.getAudioInputDevices();
            forEach("audio-%d", audioDevices, audioDevice -> {
                write("name", audioDevice.getFriendlyName());
                write("type", audioDevice.getType().toString());

                forEach("datasource-%d", audioDevice.getDataSources(), ds -> {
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
     * Test a single reported camera capability.
     *
     * @param camera CameraDevice to test
     * @param capability Capability on the camera to test
     */
    private void testReportedCapabilities(CameraDevice camera, Capabilities capability) {
        // Also guards direct calls: the capability must be one the camera reports.
        checkState(camera.getCapabilities().contains(capability), "Camera did not report this capability");
        LOG.info("Testing {}", capability);
        LimitPair limits = null;
        // limits stays null for cases that only read a value with no matching set capability, so
        // checkLimit is skipped for them.
        int value = 0;
        switch (capability) {
            //Toggle digital zoom and restore the original state
            case ENABLE_DISABLE_DIGITAL_ZOOM:
                boolean enabled = camera.getPTZController().isDigitalZoomEnabled();
                camera.getPTZController().setDigitalZoomEnabled(!enabled);
                camera.getPTZController().setDigitalZoomEnabled(enabled);
                break;
            case GET_POSITION:
                PTZPosition position = camera.getPTZController().getPosition();
                // A position with no axis present counts as a failure.
                checkState(position.getX().isPresent() || position.getY().isPresent() || position.getZ().isPresent());
                // Limits are only fetched when the camera also reports the matching set
                // capability; getters alone are not checked against a range.
                if (camera.getCapabilities().contains(Capabilities.SET_POSITION)) {
                    PTZLimits ptzLimits = camera.getPTZController().getPositionLimits();
                    position.getX().ifPresent(x -> checkLimit(capability, ptzLimits.getPanLimits(), x));
                    position.getY().ifPresent(y -> checkLimit(capability, ptzLimits.getTiltLimits(), y));
                    position.getZ().ifPresent(z -> checkLimit(capability, ptzLimits.getZoomLimits(), z));
                }
                break;
            case LINKED_PTZ:
            case PTZ_PRESET_CREATE:
            case PTZ_PRESET_DELETE:
            case PTZ_PRESET_REPOSITION:
            case RELATIVE_PAN_TILT:
            case SET_FOCUS_POSITION:
            case SET_FOCUS_VELOCITY:
            case SET_IRIS_POSITION:
            case SET_IRIS_VELOCITY:
            case SET_PAN_TILT_VELOCITY:
            case SET_POSITION:
            case SET_STREAM_SETTINGS:
            case SET_ZOOM_VELOCITY:
            case TRIGGER_PTZ_PATTERNS:
            case TRIGGER_PTZ_PRESETS:
                // These cases move the camera or change its settings and run only when PTZ testing
                // was enabled.
                if (runDisruptiveTests) {
                    testDisruptiveCapabilities(camera, capability);
                }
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
            case GET_PAN_VELOCITY:
                if (camera.getCapabilities().contains(Capabilities.SET_PAN_TILT_VELOCITY)) {
                    limits = camera.getPTZController().getVelocityLimits().getPanLimits();
                }
                // Throws if the velocity has no X value, which recordPassFail records as "Fail";
                // zoom below falls back to 0 instead.
                value = camera.getPTZController().getVelocity().getX().get();
                break;
            case GET_PTZ_PATTERNS:
                write("patterns.count", camera.getPTZController().getPTZPatterns().size());
                break;
            case GET_PTZ_PRESETS:
                write("presets.count", camera.getPTZController().getPTZPresets().size());
                break;
            case GET_STREAM_SETTINGS:
                Map<String, VideoStreamSettings> streamSettings = camera.getStreamSettings();

                // Every video data source must have an entry in the stream settings map, keyed by
                // its id.
                camera.getVideoDataSources().forEach(vds -> checkState(streamSettings.containsKey(vds.getId()), "No settings for DataSource", vds.getId()));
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
            default:
                // A reported capability with no case here is recorded as "Fail".
                throw new IllegalArgumentException("Unsupported capability");
        }

        if (limits != null) {
            checkLimit(capability, limits, value);
        }
    }

    /**
     * Test a single reported camera capability.
     *
     * @param camera CameraDevice to test
     * @param capability Capability on the camera to test
     */
    private void testDisruptiveCapabilities(CameraDevice camera, Capabilities capability) {
        checkState(camera.getCapabilities().contains(capability), "Camera did not report this capability");
        switch (capability) {
            case LINKED_PTZ:
                write("linked_cameras", camera.getPTZController().getLinkedCameras());
                // Sends the camera to point (0, 0) after recording its linked cameras.
                camera.getPTZController().sendMoveCoordinates(new PTZPoint(0d, 0d));
                break;
            case PTZ_PRESET_CREATE:
                Set<Integer> existingIndexes = camera.getPTZController().getPTZPresets().stream()
                        .map(PTZPreset::getIndex)
                        .flatMap(Streams::stream)
                        .collect(Collectors.toSet());
                // When the camera reports no index range, 1 to 16 inclusive is assumed. The search
                // covers 0 to 999 only, and getAsInt throws when every index in range is taken.
                Range<Integer> range = camera.getPTZController().getPresetIndexRange().orElse(Range.closed(1, 16));
                int index = IntStream.range(0, 1000)
                        .filter(range::contains)
                        .filter(i -> !existingIndexes.contains(i)).findAny().getAsInt();
                // Kept so the delete test removes this preset rather than one that existed before
                // the run. It only works when PTZ_PRESET_CREATE is tested first, which the sorted
                // capability order decides.
                createdPresetId = camera.getPTZController().createPreset(index);
                break;
            case PTZ_PRESET_DELETE:
                if (createdPresetId != null) {
                    camera.getPTZController().deletePreset(createdPresetId);
                } else {
                    // With no created preset, an arbitrary existing preset is deleted; nothing
                    // happens when the camera has none.
                    camera.getPTZController().getPTZPresets().stream().findAny().ifPresent(preset ->
                            camera.getPTZController().deletePreset(preset.getId()));
                }
                break;
            case PTZ_PRESET_REPOSITION:
                camera.getPTZController().getPTZPresets().stream().findAny().ifPresent(preset ->
                        camera.getPTZController().repositionPreset(preset.getId()));
                break;
            case RELATIVE_PAN_TILT:
                camera.getPTZController().fieldOfViewPanTilt(10, 10);
                break;
            case SET_FOCUS_POSITION:
                // Each set test drives the value to the minimum of its reported limits, which the
                // camera should always accept.
                int value = camera.getFocusIrisController().getFocusPositionLimits().getMin();
                camera.getFocusIrisController().setFocusPosition(value);
                break;
            case SET_FOCUS_VELOCITY:
                value = camera.getFocusIrisController().getFocusVelocityLimits().getMin();
                camera.getFocusIrisController().setFocusVelocity(value);
                break;
            case SET_IRIS_POSITION:
                value = camera.getFocusIrisController().getIrisPositionLimits().getMin();
                camera.getFocusIrisController().setIrisPosition(value);
                break;
            case SET_IRIS_VELOCITY:
                value = camera.getFocusIrisController().getIrisVelocityLimits().getMin();
                camera.getFocusIrisController().setIrisVelocity(value);
                break;
            case SET_PAN_TILT_VELOCITY:
                // The limits are read only to exercise the call; velocity 0 on pan and tilt stops
                // that movement.
                camera.getPTZController().getVelocityLimits();
                camera.getPTZController().setVelocity(Optional.of(0), Optional.of(0), Optional.empty());
                break;
            case SET_POSITION:
                PTZLimits positionLimits = camera.getPTZController().getPositionLimits();
                int x = positionLimits.getPanLimits().getMin();
                int y = positionLimits.getTiltLimits().getMin();
                int z = positionLimits.getZoomLimits().getMin();
                camera.getPTZController().setPosition(new PTZPosition(Optional.of(x), Optional.of(y), Optional.of(z)));
                break;
            case SET_STREAM_SETTINGS:
                if (runSettingsTests) {
                    // The first video data source is taken as the primary stream; throws if the
                    // camera has none.
                    String id = camera.getVideoDataSources().get(0).getId();
                    VideoStreamSettings settingsForPrimary = camera.getStreamSettings().get(id);
                    checkState(settingsForPrimary != null, "No settings for Primary stream");
                    // Throws if the bitrate setting or its value is missing.
                    int bitrate = settingsForPrimary.getSetting(DeviceSetting.SettingType.BITRATE).get()
                            .<Integer>getValue().get();
                    // Raises the bitrate by 10000, then writes the original value back so the
                    // camera ends unchanged.
                    camera.setStreamSettings(ImmutableListMultimap.of(id,
                            DeviceSetting.builder(DeviceSetting.SettingType.BITRATE).setValue(bitrate + 10000).build()));
                    camera.setStreamSettings(ImmutableListMultimap.of(id,
                            DeviceSetting.builder(DeviceSetting.SettingType.BITRATE).setValue(bitrate).build()));
                }
                break;
            case SET_ZOOM_VELOCITY:
                camera.getPTZController().getVelocityLimits();
                camera.getPTZController().setVelocity(Optional.empty(), Optional.empty(), Optional.of(0));
                break;
            case TRIGGER_PTZ_PATTERNS:
                camera.getPTZController().getPTZPatterns().stream().findAny().ifPresent(PTZPattern::trigger);
                // Stops any pattern just triggered so the camera does not keep moving.
                camera.getPTZController().stopRunningPatterns();
                break;
            case TRIGGER_PTZ_PRESETS:
                camera.getPTZController().getPTZPresets().stream().findAny().ifPresent(PTZPreset::trigger);
                break;
            default:
                throw new IllegalArgumentException("Unsupported capability");
        }
    }

    /**
     * Check that a value returned by a device's get* method is within the limits as reported by
     * the camera in its get<Whatever>Limts method.
     *
     * @param cap PTZ capability being tested
     * @param limits LimitPair instance for the PTZ controller
     * @param value Value retrieved from the device in question
     */
    private void checkLimit(Capabilities cap, LimitPair limits, int value) {
        // Both ends are inclusive: with limits 0 and 100, values 0 and 100 pass and 101 is
        // flagged.
        Range<Integer> range = Range.closed(limits.getMin(), limits.getMax());
        if (!range.contains(value)) {
            LOG.warn("Value outside limits for {}: {} vs {}", cap, value, range);
            // A violation is only logged and marked in the report; the capability itself still
            // records "Pass".
            write("limit-" + cap, "Violation");
        }
    }

    /**
     * @param supported Boolean indicating support of an option
     * @return String representing the HasSupport status
     */
    private String supportedString(boolean supported) {
        return supported ? "Supported" : "Unsupported";
    }

    /**
     * Creates a new data context to measure a sub-value.
     *
     * @param argFormat Format string to create the key for the new context
     * @param args Arguments for formatting the key. May be empty for no-replace.
     * @return Resource that restores the previous context when closed
     */
    private Resource push(String argFormat, Object... args) {
        // The current map is saved on the stack and the new map becomes current, nested under the
        // formatted key; closing the returned Resource restores the saved one. Push and pop must
        // stay paired, which try-with-resources ensures.
        context.push(data);
        Map<String, Object> innerCtx = new LinkedHashMap<>();
        // A key that already exists in the current map is replaced by the new empty map.
        data.put(String.format(argFormat, args), innerCtx);
        data = innerCtx;
        return this::pop;
    }

    /**
     * Ends the last created context allowing for updates to previous values.
     */
    private void pop() {
        data = context.pop();
    }

    /**
     * Write a new value to the current data context. If there is an existing value for the key,
     * it will be overwritten.
     *
     * @param key Key for storing/updating the data
     * @param value Value to be associated with the key
     */
    private void write(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Run a task and record success or failure.
     *
     * @param key Key to store the result of the task under
     * @param task Task to be measured
     * @return Boolean for whether or not the test was a success
     */
    private boolean recordPassFail(String key, RunnableWithCatch task) {
        return record(key, () -> {
            task.runWithCatch();
            return "Pass";
        });
    }

    /**
     * Record a result of a task. The value returned by the task is written under key. If the task
     * is unsupported or throws an exception, "Unsupported" or "Fail" is written instead.
     *
     * @param key Key to store the result of the task under
     * @param task Callable task to be measured
     * @param <T> Type of the return value from task
     * @return Boolean for whether or not the task completed successfully
     */
    private <T> boolean record(String key, Callable<T> task) {
        // The finally block writes in every outcome: the task's value on success, "Unsupported"
        // for UnsupportedOperationException, or "Fail" for any other exception. A task returning
        // null writes null.
        T value = null;
        try {
            value = task.call();
            // The finally write still runs before this return.
            return true;
        } catch (UnsupportedOperationException ex) {
            value = (T) "Unsupported";
        } catch (Exception ex) {
            LOG.warn("Exception while testing {}", key, ex);
            value = (T) "Fail";
        } finally {
            write(key, value);
        }
        return false;
    }

    /**
     * Execute a function for each item in list. Each item will be nested in a new data context
     * indexed by a new instance of format.
     *
     * @param format Format for the data context when storing results
     * @param list List to iterate over
     * @param consumer Consume to process each item in the list
     * @param <T> Any type
     */
    private <T> void forEach(String format, List<T> list, Acceptor<T> consumer) {
        for (int i = 0; i < list.size(); i++) {
            T t = list.get(i);
            // Each item gets its own nested map, so the same keys such as "name" can be written
            // for every item.
            try (Resource ctx = push(format, i)) {
                try {
                    consumer.accept(t);
                } catch (Exception ex) {
                    LOG.warn("Exception during testing", ex);
                    // The message may be null, which is then stored as the "fail" value.
                    write("fail", ex.getMessage());
                }
            }
        }
    }
}
