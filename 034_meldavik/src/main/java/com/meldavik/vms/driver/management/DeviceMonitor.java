/*
 * Polls each registered device driver every 30 seconds and keeps a snapshot of the state it
 * reports. When a new snapshot differs from the cached one, it calls the change handler. A poll
 * usually only updates online status; it runs a full refresh when the configured interval has
 * expired or the device has just come online. refreshImmediately drops the cached snapshot and
 * forces a full refresh, so the next comparison reports a change. A device with no registered task
 * instead gets a one-off full refresh under its per-device lock.
 */
package com.meldavik.vms.driver.management;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.meldavik.MeldavikDeviceDriver;
import com.meldavik.vms.driver.management.api.DeviceChangeHandler;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.ManagedDevice;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.threading.KeyLocker;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeviceMonitor {
    private final static Logger LOG = LoggerFactory.getLogger(DeviceMonitor.class);
    private final static int PERIOD = 30; // seconds
    /**
     * A concurrent map used by refresh tasks and by unregister/refreshImmediately from different
     * threads.
     */
    private Map<String, DeviceState> stateCache = new ConcurrentHashMap<>();
    private TaskScheduler executor;
    private Map<String, RefreshTask> refreshTasks;
    private DeviceChangeHandler changeHandler;
    private KeyLocker keyLocker;
    private DriverManagerConfig config;

    /**
     * Equality covers all six fields. dataSourceState holds each key's values as an ordered list,
     * so the same values added in another order count as a change.
     */
    private class DeviceState {
        boolean online;
        boolean authenticated;
        Map<String, Object> deviceState = new HashMap<>();
        Multimap<String, Object> dataSourceState = ArrayListMultimap.create();
        Map<String, IOState> relayOutputs = new HashMap<>();
        Map<String, IOState> alarmInputs  = new HashMap<>();

        @Override
        public int hashCode() {
            return Objects.hash(online,
                    authenticated,
                    deviceState,
                    dataSourceState,
                    relayOutputs,
                    alarmInputs);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DeviceState)) {
                return false;
            }
            DeviceState that = (DeviceState) obj;
            return this.online == that.online &&
                    this.authenticated == that.authenticated &&
                    Objects.equals(this.deviceState, that.deviceState) &&
                    Objects.equals(this.dataSourceState, that.dataSourceState) &&
                    Objects.equals(this.relayOutputs, that.relayOutputs) &&
                    Objects.equals(this.alarmInputs, that.alarmInputs);
        }

    }

    DeviceMonitor(final KeyLocker keyLocker,
                  final DeviceChangeHandler changeHandler,
                  final TaskScheduler executor,
                  final DriverManagerConfig config) {
        this.keyLocker = keyLocker;
        this.changeHandler = changeHandler;
        this.executor = executor;
        this.config = config;
        this.refreshTasks = new ConcurrentHashMap<>();
    }

    /**
     * The first run comes after 30 seconds. Registering an id a second time keeps the existing
     * task and driver and only logs a warning.
     */
    protected void register(final String deviceId, final DeviceDriver driver) {
        if (!refreshTasks.containsKey(deviceId)) {
            RefreshTask future = executor.scheduleTaskWithFixedDelay(
                    new RefreshTask(deviceId, driver, false), PERIOD, PERIOD, TimeUnit.SECONDS);
            refreshTasks.put(deviceId, future);
            LOG.info("Registered device '{}' to be monitored", deviceId);
        } else {
            LOG.warn("Device '{}' has already been registered for monitoring, possible duplicate driver", deviceId);
        }
    }

    /**
     * Also drops the cached snapshot, so a later registration of the same id reports a change on
     * its first poll. Unknown ids are ignored.
     */
    protected void unregister(final String deviceId) {
        RefreshTask remove = refreshTasks.remove(deviceId);
        if (remove!= null)
        {
            LOG.info("Unregistering device '{}' from being monitored", deviceId);
            remove.cancel();
            stateCache.remove(deviceId);
        }
    }

    private class RefreshTask extends AbstractTask
    {
        private String deviceId;
        private DeviceDriver driver;
        /**
         * Started when the task is built, so the first timed full refresh comes one configured
         * interval later.
         */
        private Timer refreshTimer = Timer.createStarted(config.getDriverRefreshIntervalSeconds(), TimeUnit.SECONDS);
        /**
         * Starts true, so only the first failure in a run of failures is logged at warn, until a
         * refresh succeeds.
         */
        private boolean lastWasSuccess = true;

        RefreshTask(final String deviceId, final DeviceDriver driver, final boolean majorChange)
        {
            this.deviceId = deviceId;
            this.driver = driver;
        }

        /**
         * If handleDeviceStateChanges throws, the outer catch logs it and the snapshot is not
         * cached. The next poll then compares against the older state again.
         */
        protected void runTask() throws Exception
        {
            try (SteppedTimeLogger stl = new SteppedTimeLogger(LOG, 10000, "Refreshing device %s", deviceId))
            {
                LOG.debug("DeviceMonitor checking device {}", deviceId);
                try (Resource guard = DeadlockMonitor.startTimer(5, TimeUnit.MINUTES))
                {
                    // Example: with a configured interval of 300 seconds and 30-second polls,
                    // about every tenth poll does a full refresh.
                    if (refreshTimer.hasExpired())
                    {
                        driver.refresh(DeviceDriver.RefreshMode.FULL);
                        refreshTimer.reset();
                    }
                    else
                    {
                        // Reading online status before the update catches an offline-to-online
                        // transition, which gets a full refresh at once instead of waiting for the
                        // timer.
                        boolean before = driver.isOnline();
                        driver.updateOnlineStatus();
                        if (driver.isOnline() && !before)
                        {
                            driver.refresh(DeviceDriver.RefreshMode.FULL);
                            refreshTimer.reset();
                        }
                    }
                    lastWasSuccess = true;
                }
                catch (Exception e)
                {
                    if (lastWasSuccess) {
                        LOG.warn("Failed to refresh driver {}, reason: {}", deviceId, e.getMessage());
                        lastWasSuccess = false;
                    }
                    LOG.debug("Exception from refresh of {}: ", deviceId, e);
                }

                // Runs even after a failed refresh, so changes such as going offline still reach
                // the change handler.
                DeviceState state = getDeviceState(driver);
                handleDeviceStateChanges(driver, deviceId, state);
                stateCache.put(deviceId, state);
            } catch (Throwable ex) {
                LOG.warn("Caught exception while polling device state for {}", deviceId, ex);
            }
        }

        @Override
        public void runImmediately() {
            refreshTimer.expire(); // make sure we will do a full refresh
            super.runImmediately();
        }
    }

    /**
     * A missing cached snapshot never equals the new one, because equals(null) is false. The
     * handler is therefore called on the first poll and after refreshImmediately.
     */
    private void handleDeviceStateChanges(DeviceDriver driver, String deviceId, DeviceState state) {

        DeviceState prevState = stateCache.get(deviceId);
        boolean needsRefresh = !state.equals(prevState);

        if (needsRefresh)
        {
            changeHandler.onUpdate(deviceId, driver, false);
        }
    }

    /**
     * An offline driver records only the online and authenticated flags, its address, id and
     * firmware version, and the Meldavik-specific values. Sub-devices, relays, alarms and licensed
     * features are read only while the driver is online.
     */
    private DeviceState getDeviceState(DeviceDriver driver) {
        LOG.trace("Computing device state for {} : {}", driver.getDeviceInformation().getId(), driver.getDriverId());
        DeviceState state = new DeviceState();

        state.online = driver.isOnline();
        state.authenticated = driver.isAuthenticated();

        if (driver instanceof MeldavikDeviceDriver)
        {
            state.deviceState.put("meldavikApiOpenAuth", ((MeldavikDeviceDriver)driver).isMeldavikApiOpenAuth());
            state.deviceState.put("ddfUri", ((MeldavikDeviceDriver)driver).getDdfURI());
        }

        state.deviceState.put("ip", driver.getHost().toAddress());
        state.deviceState.put("id", driver.getDeviceInformation().getId());
        state.deviceState.put("version", driver.getDeviceInformation().getFirmwareVersion());


        if (state.online) {
            // Grab the current configuration based on the online status
            for (final CameraDevice cam : driver.getCameraDevices()) {
                if (cam.isOnline()) {
                    // Example: an online camera cam1 with two video sources gets, under its VIDEO
                    // key, the count 2 and the linked cameras if it has LINKED_PTZ. Next come the
                    // no-PTZ flag, then each source's encoder configuration and streaming URIs in
                    // source order.
                    String dataSourceId = String.format("%s:%s", cam.getId(), DataSourceType.VIDEO);
                    state.dataSourceState.put(dataSourceId, cam.getVideoDataSources().size());
                    if (cam.getCapabilities().contains(Capabilities.LINKED_PTZ))
                    {
                        try
                        {
                            // A failure here only leaves the linked cameras out; the rest of the
                            // camera state is still compared.
                            state.dataSourceState.put(dataSourceId, cam.getPTZController().getLinkedCameras());
                        } catch (Exception ex) {
                            LOG.warn("Threw while fetching linked cameras", ex);
                        }
                    }
                    // True when the camera has none of the DriverManager.ptzCapabilities.
                    state.dataSourceState.put(dataSourceId, Sets.intersection(DriverManager.ptzCapabilities, cam.getCapabilities()).isEmpty());

                    for (final VideoDataSource vds : cam.getVideoDataSources()) {
                        VideoEncoderConfiguration vec = vds.getVideoEncoderConfiguration();
                        state.dataSourceState.put(dataSourceId, vec);
                        state.dataSourceState.put(dataSourceId, vds.getStreamingUris());
                    }
                }
            }
            for (final AudioInputDevice audio : driver.getAudioInputDevices()) {
                if (audio.isEnabled())
                {
                    String dataSourceId = String.format("%s:%s", audio.getId(), DataSourceType.AUDIO);
                    state.dataSourceState.put(dataSourceId, audio.getDataSources().size());
                    for (AudioDataSource ads : audio.getDataSources()) {
                        state.dataSourceState.put(dataSourceId, ads.getStreamingUris());
                    }
                }
            }
            for (final MetadataDevice meta : driver.getMetadataDevices()) {
                // Recorded under the bare device id, even for disabled metadata devices; the typed
                // key below is filled only when the device is enabled.
                state.dataSourceState.put(meta.getId(), meta.isOnline());

                if (meta.isEnabled()) {
                    String dataSourceId = String.format("%s:%s", meta.getId(), DataSourceType.METADATA);
                    state.dataSourceState.put(dataSourceId, meta.getAssociatedDevice());
                    state.dataSourceState.put(dataSourceId, meta.getType());
                    for (MetadataDataSource mds : meta.getDataSources()) {
                        state.dataSourceState.put(dataSourceId, mds.getStreamingUris());
                    }
                }
            }
            LOG.debug("Getting relays and alarms for {}", driver.getHost());
            driver.getRelayOutputs().forEach(ro -> state.relayOutputs.put(ro.getId(), ro.getState()));
            driver.getAlarmInputs().forEach(ai -> state.alarmInputs.put(ai.getId(), ai.getState()));
            state.deviceState.put("licensedFeatures", driver.getLicensedFeatures());
        }

        return state;
    }

    /**
     * Without a registered task, an initialized device gets one full refresh on the executor, with
     * no snapshot or change notification. An uninitialized device is ignored.
     */
    public void refreshImmediately(String deviceId, ManagedDevice device) {
        Optional<RefreshTask> refreshTask = Optional.ofNullable(refreshTasks.get(deviceId));

        if (refreshTask.isPresent()) {
            stateCache.remove(deviceId);
            refreshTask.get().runImmediately();
        } else if (device.isInitialized()) {
            final DeviceDriver driver = device.getDriver();

            // The driver is read on the calling thread, so the queued refresh uses the driver the
            // device held at that moment.
            executor.execute((RunnableWithCatch) () -> refreshWithPrecautions(deviceId, driver, DeviceDriver.RefreshMode.FULL));
        }
    }

    public void refreshWithPrecautions(final String deviceId, final DeviceDriver driver, final DeviceDriver.RefreshMode mode) {
        // Waits up to five seconds for the device's KeyLocker key before refreshing, which
        // serialises this refresh with other holders of that key.
        try (Resource lock = keyLocker.tryLock(deviceId, 5, TimeUnit.SECONDS)) {
            try (Resource guard = DeadlockMonitor.startTimer(5, TimeUnit.MINUTES)) {
                driver.refresh(mode);
            }
        }
    }
}
