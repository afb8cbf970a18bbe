/*
 * Polls each registered device driver on a shared scheduled thread pool and keeps the data store
 * and status events in step with what the driver reports. Each poll refreshes the driver,
 * condenses its online flag, data source fingerprints, relays and alarms into a DeviceState
 * snapshot, and compares it with the snapshot cached for that device id. Any difference, or a
 * missing previous snapshot, triggers one read-write transaction that rewrites the device, its
 * data sources, default audio associations, alarm and relay rows, after which the collected events
 * are published. start must run before register, and stop clears the task map so ids can be
 * registered again. stateCache and refreshTasks are concurrent maps shared by callers and refresh
 * threads.
 */
package com.meldavik.vms.driver.management;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls every registered driver for state changes and triggers synchronization with the data store
 * as well as status events.
 *
 */
class DeviceMonitor {

    /**
     * Seconds; used both as the delay before a device's first poll and as the timeout of each of
     * the two waits in stop.
     */
    private static final long DELAY = 5;
    /**
     * Seconds between poll starts for one device; scheduleAtFixedRate never overlaps runs of the
     * same task, so a slow poll only pushes the next one back.
     */
    private static final long PERIOD = 90;
    private static final Logger LOG = LoggerFactory.getLogger(DeviceMonitor.class);
    /**
     * Fixed when the class loads; on an 8-core host at most 8 devices are polled at the same
     * moment and the rest queue.
     */
    private static final int DRIVER_REFRESH_THREADS = Runtime.getRuntime().availableProcessors();

    /**
     * Last snapshot per device id; an absent entry makes the next poll sync the data store
     * unconditionally, which is why entries are dropped on authentication failure and on
     * unregister.
     */
    private Map<String, DeviceState> stateCache = new ConcurrentHashMap<>();
    private DataStore datastore;
    private JudiConfiguration judiConfig;
    private ScheduledExecutorService executor;
    /**
     * One scheduled future per device id, used to reject a second registration and to cancel
     * polling.
     */
    private Map<String, ScheduledFuture<?>> refreshTasks;
    private EventManager eventManager;

    /**
     * Representation of devices at one point in time.
     */
    private class DeviceState {
        /**
         * When false, getDeviceState returns before filling the collections below, so an offline
         * snapshot has no data sources, relays or alarms.
         */
        boolean online;
        /**
         * Keyed by data source id; the values form an ordered list of fingerprint values (counts,
         * a PTZ flag, encoder configurations), and two snapshots match only when the lists are
         * equal element by element in the same order.
         */
        Multimap<String, Object> dataSourceState = ArrayListMultimap.create();
        /**
         * Keyed by relay id and holding the driver's own objects; their getState results are what
         * later polls compare.
         */
        Map<String, RelayOutput> relayOutputs = new HashMap<>();
        Map<String, AlarmInput> alarmInputs = new HashMap<>();
    }

    /**
     * The executor is not created here; start has to be called before any device is registered.
     */
    DeviceMonitor(EventManager eventManager, DataStore datastore, JudiConfiguration config) {
        this.eventManager = eventManager;
        this.datastore = datastore;
        this.judiConfig = config;
        this.refreshTasks = new ConcurrentHashMap<>();
    }

    /**
     * Publishes every event on the internal diagnostic topic, whatever the first argument.
     */
    private void sendEvent(String tag, Event event) {
        eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, event);
    }

    /**
     * Threads are named driver-refresh-0, driver-refresh-1 and so on, which makes polling threads
     * identifiable in thread dumps.
     */
    protected synchronized void start() {
        LOG.debug("Starting device monitor");
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        executor = Executors.newScheduledThreadPool(DRIVER_REFRESH_THREADS, builder.setNameFormat("driver-refresh-%d").build());
        LOG.debug("Started device monitor");
    }

    /**
     * Two-phase shutdown: an orderly shutdown that lets running polls finish for up to DELAY
     * seconds, then shutdownNow, which interrupts them, with a second DELAY wait; stop therefore
     * returns after about 10 seconds at most.
     */
    protected synchronized void stop() {
        LOG.debug("Shutting down device monitor");
        executor.shutdown();
        try {
            if (!executor.awaitTermination(DELAY, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(DELAY, TimeUnit.SECONDS)) {
                    LOG.error("Unable to shutdown device monitor's refresh executor service");
                }
            }
        } catch (InterruptedException ie) {
            // Interrupted while waiting: running polls are forced down and the interrupt flag is
            // set again so the caller can still see it.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("Failed to shutdown device monitor's refresh executor service, reason: {}", e.getMessage());
        } finally {
            // Runs on every path so later register calls for the same ids are not rejected as
            // duplicates; stateCache is left as it is.
            refreshTasks.clear();
        }
    }

    /**
     * The first poll runs DELAY seconds after registration and then every PERIOD seconds; an id
     * that is already present only logs a warning and keeps its existing task.
     */
    protected void register(String deviceId, DeviceDriver driver) {
        if (!refreshTasks.containsKey(deviceId)) {
            ScheduledFuture<?> future = executor.scheduleAtFixedRate(() -> refreshDriver(deviceId, driver), DELAY, PERIOD, TimeUnit.SECONDS);
            refreshTasks.put(deviceId, future);
            LOG.info("Registered device '{}' to be monitored", deviceId);
        } else {
            LOG.warn("Device '{}' has already been registered for monitoring, possible duplicate driver", deviceId);
        }
    }

    /**
     * Cancels with interruption so a poll in progress is interrupted, and drops the cached
     * snapshot so a later registration starts with a full data store sync.
     */
    protected void unregister(String deviceId) {
        ScheduledFuture<?> remove = refreshTasks.remove(deviceId);
        if (remove != null) {
            LOG.info("Unregistering device '{}' from being monitored", deviceId);
            boolean mayInterruptIfRunning = true;
            remove.cancel(mayInterruptIfRunning);
            stateCache.remove(deviceId);
        }
    }

    /**
     * Order of one poll: refresh the driver, take a snapshot, compare it with the cache or sync
     * the store outright, then cache the new snapshot. Any exception is logged and swallowed, so
     * the scheduled task is never cancelled by a failing device.
     */
    private void refreshDriver(String deviceId, DeviceDriver driver) {
        try (SteppedTimeLogger stl = new SteppedTimeLogger(LOG, 10000, "Refreshing device %s", deviceId)) {

            LOG.info("DeviceMonitor checking device {}", deviceId);

            // driver.refresh runs inside a DeadlockMonitor timer of five minutes that is closed as
            // soon as the call returns or throws.
            try (Resource x = DeadlockMonitor.startTimer(5, TimeUnit.MINUTES)) {
                driver.refresh();
            } catch (UnAuthorizedException auth) {
                LOG.warn("Failed to authenticate driver for device {}", deviceId);
                sendEvent("event", StatusEvent.builder().id(deviceId).scope(StatusEvent.Scope.DEVICE).status(StatusEvent.Status.UNAUTHENTICATED).build());
                stateCache.remove(deviceId);
                return;
            } catch (Exception e) {
                LOG.warn("Failed to refresh driver {}, reason: {}", deviceId, e.getMessage());
                LOG.debug("Exception from refresh of {}: ", deviceId, e);
            }

            DeviceState state = getDeviceState(driver);
            if (stateCache.containsKey(deviceId)) {
                handleDeviceStateChanges(driver, deviceId, state);
            } else {
                // If we don't have a cached state for the driver yet,
                // go ahead and query the db.
                refreshDeviceInDb(deviceId, driver);
            }

            // Cached only after the comparison, because handleDeviceStateChanges reads the
            // previous snapshot from the cache. If the sync throws, this step is skipped and the
            // next poll sees the same difference and tries again.
            stateCache.put(deviceId, state);
        } catch (Exception ex) {
            LOG.warn("Caught exception while polling device state for {}", deviceId, ex);
        }
    }

    private void handleDeviceStateChanges(DeviceDriver driver, String deviceId, DeviceState state) {
        // Refresh the data store if anything changed since the previous state.
        DeviceState prevState = stateCache.get(deviceId);
        // Two cases: an online flip always refreshes; a device online in both snapshots refreshes
        // when alarms, relays or data sources differ. A device offline in both snapshots never
        // triggers a refresh.
        boolean needsRefresh = false;
        if (state.online != prevState.online) {
            LOG.info("Status change on {} to {}", deviceId, (state.online ? "online" : "offline"));
            needsRefresh = true;
            sendEvent("status", StatusEvent.builder()
                    .affectedResource(driver)
                    .id(deviceId)
                    .scope(StatusEvent.Scope.DEVICE)
                    .status(state.online ? StatusEvent.Status.ONLINE : StatusEvent.Status.OFFLINE)
                    .build());
            // Going offline empties the data source keys, so every previously known data source
            // gets an OFFLINE event; going online, every reported one gets ONLINE.
            needsRefresh = sendDataSourceOnlineOfflineEvents(deviceId, state, prevState, needsRefresh);
        // These checks are only executed if no need for a refresh was found above.
        } else if (state.online) {
            // The labelled block lets the first difference skip the remaining alarms while still
            // going on to relays. An empty symmetric difference means both snapshots hold the same
            // ids; prev {a1,a2} and now {a1,a3} give {a2,a3}, which forces a refresh.
            checkAlarmStates: {
                // For now, if there is a new alarm or there are fewer alarms, then refresh.
                if (Sets.symmetricDifference(state.alarmInputs.keySet(), prevState.alarmInputs.keySet()).isEmpty()) {
                    String alarmId;
                    AlarmInput currentAlarmState;
                    // Only reached when the id sets are equal, so the intersection holds every
                    // alarm id and the lookup in prevState never returns null.
                    for (Object key : Sets.intersection(state.alarmInputs.keySet(), prevState.alarmInputs.keySet())) {
                        alarmId = (String) key;
                        currentAlarmState = state.alarmInputs.get(alarmId);
                        LOG.trace("Alarm {} state is {}", alarmId, currentAlarmState);
                        if (currentAlarmState.getState() != prevState.alarmInputs.get(alarmId).getState()) {
                            // Alarm has changed state.
                            LOG.debug("Alarm {} has changed", alarmId);
                            needsRefresh = true;
                            break checkAlarmStates;
                        }
                    }
                } else {
                    needsRefresh = true;
                    break checkAlarmStates;
                }
            }
            // Same scheme as the alarm check, applied to relay ids and relay states.
            checkRelayStates: {
                // For now, if there is a new relay or there are fewer relays, then refresh.
                if (Sets.symmetricDifference(state.relayOutputs.keySet(), prevState.relayOutputs.keySet()).isEmpty()) {
                    String relayId;
                    RelayOutput currentRelayState;
                    for (Object key : Sets.intersection(state.relayOutputs.keySet(), prevState.relayOutputs.keySet())) {
                        relayId = (String)key;
                        currentRelayState = state.relayOutputs.get(relayId);
                        LOG.trace("Relay {} state is {}", relayId, currentRelayState);
                        if (currentRelayState.getState() != prevState.relayOutputs.get(relayId).getState()) {
                            // Relay has changed.
                            LOG.debug("Relay {} has changed", relayId);
                            needsRefresh = true;
                            break checkRelayStates;
                        }
                    }
                } else {
                    needsRefresh = true;
                    break checkRelayStates;
                }
            }
            // Data sources that appeared or vanished are announced before their contents are
            // compared.
            needsRefresh = sendDataSourceOnlineOfflineEvents(deviceId, state, prevState, needsRefresh);
            String dataSourceId;
            Collection<Object> currentDataSourceState;

            // For ids in both snapshots the ordered value lists are compared; a camera whose video
            // data source count goes from 2 to 3 changes the first element and forces a refresh.
            // Unlike the blocks above, this loop keeps going so that each changed data source is
            // logged.
            for (Object key : Sets.intersection(state.dataSourceState.keySet(), prevState.dataSourceState.keySet())) {
                dataSourceId = (String)key;
                currentDataSourceState = state.dataSourceState.get(dataSourceId);
                LOG.trace("Data source {} state is {}", dataSourceId, currentDataSourceState);
                if (!currentDataSourceState.equals(prevState.dataSourceState.get(dataSourceId))) {
                    // Data source has changed.
                    LOG.debug("Data source {} has changed", dataSourceId);
                    needsRefresh = true;
                }
            }
        }

        // However many differences were found, the store is synced once per poll.
        if (needsRefresh) {
            refreshDeviceInDb(deviceId, driver);
        }
    }

    /**
     * Takes the caller's flag and returns it set to true when any data source id is in only one
     * snapshot, so a result found earlier is never lost.
     */
    private boolean sendDataSourceOnlineOfflineEvents(String deviceId, DeviceState state, DeviceState prevState, boolean needsRefresh) {
        for (String dataSourceId : Sets.symmetricDifference(state.dataSourceState.keySet(), prevState.dataSourceState.keySet())) {
            // An id from the symmetric difference that is present now has appeared (ONLINE);
            // otherwise it was only in the previous snapshot (OFFLINE).
            boolean online = state.dataSourceState.containsKey(dataSourceId);
            LOG.debug("Data source is now {}", (online ? "online" : "offline"));
            sendEvent("status", StatusEvent.builder()
                    .affectedResource(deviceId)
                    .id(dataSourceId)
                    .scope(StatusEvent.Scope.DATA_SOURCE)
                    .status( online ? StatusEvent.Status.ONLINE : StatusEvent.Status.OFFLINE)
                    .build());
            needsRefresh = true;
        }
        return needsRefresh;
    }

    /**
     * Only online cameras and enabled audio inputs contribute data source keys, so a camera going
     * offline while the device stays up appears as an OFFLINE data source event in the comparison.
     */
    private DeviceState getDeviceState(DeviceDriver driver) {
        LOG.trace("Computing device state for {} : {}", driver.getDeviceInformation().getId(), driver.getDriverId());
        DeviceState state = new DeviceState();
        state.online = driver.isOnline();
        if (!state.online) {
            return state;
        }

        for (CameraDevice cam : driver.getCameraDevices()) {
            if (cam.isOnline()) {
                String dataSourceId = DataSourceHelper.buildSerenityDataSourceId(cam.getId(), DataSourceType.VIDEO);
                // First value for a video source: how many video data sources the camera has.
                state.dataSourceState.put(dataSourceId, cam.getVideoDataSources().size());
                // Second value: true when the camera has none of the PTZ capabilities, so gaining
                // or losing PTZ changes the fingerprint.
                state.dataSourceState.put(dataSourceId, Sets.intersection(DataSourceHelper.ptzCapabilities, cam.getCapabilities()).isEmpty());
                for (VideoDataSource vds : cam.getVideoDataSources()) {
                    VideoEncoderConfiguration vec = vds.getVideoEncoderConfiguration();
                    // Then one encoder configuration per video data source in driver order; change
                    // detection relies on VideoEncoderConfiguration's equals.
                    state.dataSourceState.put(dataSourceId, vec);
                }
            }
        }

        for (AudioInputDevice audio : driver.getAudioInputDevices()) {
            if (audio.isEnabled()) {
                String dataSourceId = DataSourceHelper.buildSerenityDataSourceId(audio.getId(), DataSourceType.AUDIO);
                state.dataSourceState.put(dataSourceId, audio.getDataSources().size());
            }
        }

        // A relay or alarm reported twice under the same id keeps the later object.
        driver.getRelayOutputs().forEach(ro -> {
            RelayOutput output = state.relayOutputs.put(ro.getId(), ro);
        });

        driver.getAlarmInputs().forEach(ai -> {
            AlarmInput input = state.alarmInputs.put(ai.getId(), ai);
        });

        return state;
    }

    /**
     * Syncs one device inside a single read-write transaction. A missing device row throws an
     * unchecked exception before anything is written; it escapes to refreshDriver and leaves the
     * cache unchanged. Events are gathered while the transaction runs and published only after
     * commit.
     */
    private void refreshDeviceInDb(String deviceId, DeviceDriver driver) {
        LOG.trace("Refreshing device {} in db", deviceId);
        List<StatusEvent> events = new ArrayList<>();
        try (DbTransaction transaction = datastore.beginReadWriteTransaction()) {
            CameraDeviceInfo device = datastore.getById(CameraDeviceInfo.class, deviceId).orElse(null);
            if (device == null) {
                // Without an entry for the device we can't sync with DB.
                throw new RuntimeException("Refresh device failed because it is not in the data store");
            }

            DateTime now = DateTime.now();

            if (driver.isOnline()) {
                final DeviceInformation info = driver.getDeviceInformation();
                // A device created with the placeholder driver id gets the real driver id the
                // first time it is seen online.
                if (device.getDriver().equals(DriverManager.PLACEHOLDER_DRIVER_ID)) {
                    device.setDriver(driver.getDriverId());
                }

                // The driver device id and name are filled only when empty, so a name already
                // stored is kept.
                if (device.getDriverDeviceId().orElse("").isEmpty()) {
                    device.setDriverDeviceId(driver.getDeviceInformation().getId());
                }

                if (device.getName().orElse("").isEmpty()) {
                    device.setName(info.getDeviceName());
                }

                // These fields are overwritten on each online sync. The hardware flag is true only
                // when the vendor string is exactly "Meldavik", UNAUTHENTICATED is cleared
                // whenever the driver reports online, and any device type other than CAMERA is
                // stored as ENCODER.
                device.setEdgeEnabled(driver.getEdgeStorage().isPresent())
                        .setModel(info.getModelNumber())
                        .setVendor(info.getVendor())
                        .setMeldavikHardware(info.getVendor().equals("Meldavik"))
                        .setVersion(info.getFirmwareVersion())
                        .setSerial(info.getSerialNumber())
                        .setState(DeviceStateEnum.ONLINE)
                        .removeStatus(DeviceStatusEnum.UNAUTHENTICATED)
                        .setType(info.getDeviceType() == DeviceTypeEnum.CAMERA
                                ? com.meldavik.vms.serenity.types.DeviceTypeEnum.CAMERA
                                : com.meldavik.vms.serenity.types.DeviceTypeEnum.ENCODER)
                        .setLastModified(now);


                // The data sources the driver currently exposes; audio sources depend on the
                // recordAudio configuration.
                List<DataSourceInfo> currentDataSources = DataSourceHelper.buildDataSources(device, driver, judiConfig.recordAudio());
                Map<String, DataSourceInfo> dataSourcesById = new HashMap<>();

                for (DataSourceInfo dataSource : currentDataSources) {

                    // Existing rows are updated field by field; data sources that are new get
                    // inserted, and stored data sources missing from this list are not touched
                    // here.
                    Optional<DataSourceInfo> existingDs = datastore.getById(DataSourceInfo.class, dataSource.getId());
                    if (existingDs.isPresent()) {
                        DataSourceInfo updatedDataSource = existingDs.get()
                                .setPtzEnabled(dataSource.isPtzEnabled())
                                .setPositionalIndex(dataSource.getPositionalIndex().orElse(null));

                        // A blank stored name is filled from the driver's name, falling back to
                        // the data source id.
                        if (Strings.isNullOrEmpty(updatedDataSource.getName().orElse(null))) {
                            updatedDataSource.setName(dataSource.getName().orElse(dataSource.getId()));
                        }

                        updatedDataSource.setLastModified(now);

                        // Collectors.toMap throws IllegalStateException when two interfaces share
                        // a number, which aborts the whole sync.
                        Map<Integer, DataInterfaceInfo> existingInterfaces = updatedDataSource.getDataInterfaces()
                                .stream()
                                .collect(Collectors.toMap(DataInterfaceInfo::getNumber, Function.identity()));

                        Map<Integer, DataInterfaceInfo> newInterfaces = dataSource.getDataInterfaces()
                                .stream()
                                .collect(Collectors.toMap(DataInterfaceInfo::getNumber, Function.identity()));

                        // Interfaces are matched by number: with stored {1,2} and reported {2,3},
                        // interface 3 is added with its parent set, 1 is removed, and 2 gets its
                        // frame size and rate copied.
                        Sets.difference(newInterfaces.keySet(), existingInterfaces.keySet()).forEach(num -> {
                            DataInterfaceInfo dataInterface = newInterfaces.get(num);
                            dataInterface.setParent(updatedDataSource);
                            updatedDataSource.addDataInterfaces(dataInterface);
                        });

                        Sets.difference(existingInterfaces.keySet(), newInterfaces.keySet()).forEach(num -> {
                            DataInterfaceInfo dataInterface = existingInterfaces.get(num);
                            updatedDataSource.removeDataInterfaces(dataInterface);
                        });

                        // Absent frame values in the reported interface clear the stored ones to
                        // null.
                        Sets.intersection(newInterfaces.keySet(), existingInterfaces.keySet()).forEach(num -> {
                            DataInterfaceInfo dataInterface = newInterfaces.get(num);
                            DataInterfaceInfo existingInterface = existingInterfaces.get(num);
                            existingInterface.setFrameHeight(dataInterface.getFrameHeight().orElse(null))
                                    .setFrameWidth(dataInterface.getFrameWidth().orElse(null))
                                    .setFrameRate(dataInterface.getFrameRate().orElse(null));
                        });

                        LOG.info("Updating data source to {}", updatedDataSource);
                        // A MODIFIED event is queued for every existing data source, whether or
                        // not a field actually changed.
                        events.add(StatusEvent.builder()
                                .affectedResource(updatedDataSource)
                                .id(updatedDataSource.getId())
                                .scope(StatusEvent.Scope.DATA_SOURCE)
                                .status(StatusEvent.Status.MODIFIED)
                                .build());

                        dataSourcesById.put(dataSource.getId(), updatedDataSource);
                    } else {
                        LOG.info("Adding {}", dataSource);
                        // The inserted entity, not the input object, goes into the map so that
                        // associations point at the stored row.
                        DataSourceInfo newDataSource = datastore.insert(dataSource);
                        dataSourcesById.put(dataSource.getId(), newDataSource);

                        events.add(StatusEvent.builder()
                                .affectedResource(newDataSource)
                                .id(newDataSource.getId())
                                .scope(StatusEvent.Scope.DATA_SOURCE)
                                .status(StatusEvent.Status.ADDED)
                                .build());
                    }
                }

                // Associations need the map built above; alarms and relays are synced in the same
                // transaction.
                refreshDefaultAssociations(driver, dataSourcesById);
                refreshAlarmState(driver, device);
                refreshRelayState(driver, device);
            } else {
                // Offline path: only the device state and last-modified time change, and every
                // data source whose parent is this device gets its last-modified time bumped in
                // one bulk update; no events are queued.
                device.setState(DeviceStateEnum.OFFLINE).setLastModified(now);
                datastore.update(DataSourceInfo.class, DataSourceInfo.Field.PARENT.isEqualTo(device), DataSourceInfo.Field.LAST_MODIFIED.set(now));
            }

            LOG.info("Updating device to {}", device);
            transaction.commitAndClose();

            // Reached only after a successful commit, so listeners never hear about changes that
            // were rolled back.
            events.forEach(event ->  sendEvent("status", event));

        } catch (DataStoreException ex) {
            LOG.info("Failed to update datastore representation for {}", deviceId, ex);
            throw new RuntimeException("Failed to update datastore representation for " + deviceId, ex);
        }
    }

    /**
     * Each default pair is treated as (video owner, audio target). The link is set only when both
     * ids were synced in this pass and neither side has a manually set association; the existing
     * association found by video owner is retargeted, otherwise a new one is inserted.
     */
    void refreshDefaultAssociations(DeviceDriver driver, Map<String, DataSourceInfo> dataSourcesById) {
        for (Pair<String, String> association : DataSourceHelper.getDefaultAssociationsFor(driver)) {
            if (dataSourcesById.containsKey(association.getLeft()) && dataSourcesById.containsKey(association.getRight())) {
                DataSourceInfo owner = dataSourcesById.get(association.getLeft());
                DataSourceInfo target = dataSourcesById.get(association.getRight());

                if (!target.isAssociationManuallySet() && !owner.isAssociationManuallySet()) {
                    Optional<DataSourceAssociationInfo> assoc =
                            datastore.readOne(DataSourceAssociationInfo.class, DataSourceAssociationInfo.Field.VIDEO.isEqualTo(owner));

                    if (!assoc.isPresent()) {
                        datastore.insert(
                                DataSourceAssociationInfo.builder()
                                        .video(owner)
                                        .audio(target).build());
                    } else {
                        assoc.get().setAudio(target);
                    }
                }
            } else {
                LOG.debug("While creating default associations, one of {} not present in database", association);
            }
        }
    }

    /**
     * Every relay the driver reports is written with ACTIVE or INACTIVE; rows for relays it no
     * longer reports stay unchanged.
     */
    void refreshRelayState (DeviceDriver driver, CameraDeviceInfo device) {
        driver.getRelayOutputs().stream().forEach((relay) -> {
             // Any IOState other than ACTIVE is stored as INACTIVE.
             RelayStateEnum relayState =  (relay.getState().equals(IOState.ACTIVE)) ? RelayStateEnum.ACTIVE : RelayStateEnum.INACTIVE;
             RelayOutputInfo relayOutputInfo = datastore.getById(RelayOutputInfo.class, relay.getId()).orElse(null);
             if (relayOutputInfo == null) {
                 // new relay -- db does not exist, insert a new record
                 relayOutputInfo = RelayOutputInfo.builder().id(relay.getId()).parent(device).state(relayState).build();
                 LOG.debug("Relay not yet in database, creating new entry");
                 datastore.insert(relayOutputInfo);
             } else {
                 // existing relay from the db, just update
                 relayOutputInfo.setState(relayState);
                 // Relay ids are looked up across all devices, so a row found under another device
                 // is moved to this one.
                 if (!relayOutputInfo.getParent().getId().equals(device.getId())) {
                     LOG.warn("Relay associated with a different device {}, fixing it", device.getId());
                     relayOutputInfo.setParent(device);
                 }
                 LOG.debug("Relay already in database, updating. Updating state {}", relayOutputInfo);
             }
        });
    }

    /**
     * Same steps as refreshRelayState, applied to alarm inputs: unknown ids are inserted, known
     * ones get their state and owning device updated.
     */
    void refreshAlarmState (DeviceDriver driver, CameraDeviceInfo device) {
        driver.getAlarmInputs().stream().forEach((alarm) -> {
            AlarmStateEnum alarmState = (alarm.getState().equals(IOState.ACTIVE)) ? AlarmStateEnum.ACTIVE : AlarmStateEnum.INACTIVE;
            AlarmInputInfo alarmInputInfo = datastore.getById(AlarmInputInfo.class, alarm.getId()).orElse(null);
            if (alarmInputInfo == null) {
                // db does not exist, insert
                alarmInputInfo = AlarmInputInfo.builder().id(alarm.getId()).parent(device).state(alarmState).build();
                LOG.debug("Alarm not yet in database, creating new entry");
                datastore.insert(alarmInputInfo);
            } else {
                // existing alarm from the db, just update
                alarmInputInfo.setState(alarmState);
                if (!alarmInputInfo.getParent().getId().equals(device.getId())) {
                    LOG.warn("Alarm associated with a different device {}, fixing it", device.getId());
                    alarmInputInfo.setParent(device);
                }
                LOG.debug("Alarm already in database, updating. Updating state {}", alarmInputInfo);

            }
        });
    }
}
