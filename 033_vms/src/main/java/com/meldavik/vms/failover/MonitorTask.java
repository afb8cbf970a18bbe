/*
 * Watches one monitored recorder over its HTTP API and copies its state into shared cluster
 * stores, so a failover unit can take over when the recorder stops answering. Each task run does a
 * health check, and when the sync timer has expired it also does a sync. The check builds the
 * client and finds the resource URIs when it needs to. The sync copies recorder settings, device
 * assignments, schedules and time tables into the key-value stores, under keys qualified by the
 * recorder id. A failure updates the recorder's state and status, expires both timers and, when an
 * exception occurred, forces a new initialize. A WebSocket subscription delivers removal events,
 * and a store listener starts a new initialize when the recorder's host changes.
 */
package com.meldavik.vms.failover;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.failover.types.MonitoredDevice;
import com.meldavik.vms.failover.types.MonitoredRecorderConfig;
import com.meldavik.vms.failover.types.MonitoredTimeTable;
import com.meldavik.vms.failover.types.RecordingSchedule;
import com.meldavik.vms.serenity.EmbedParamBuilder;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceAssignment;
import com.meldavik.vms.serenity.types.DeviceAssignments;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.serenity.types.Schedules;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.serenity.types.TimeTables;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.StateMaintenance;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Hostname;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.tasks.AbstractTask;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sync method locks this task, while the WebSocket listener's onEvents locks the inner
 * listener instance, so the two do not share a lock.
 */
class MonitorTask extends AbstractTask {
    private static final Logger LOG = LoggerFactory.getLogger(MonitorTask.class);
    /**
     * Current view of the monitored recorder. It is replaced by ConfigListener, by onFailure
     * through compareAndSet, by sync and by updateRecorderConfig, so each step reads it once with
     * get().
     */
    private AtomicReference<MonitoredRecorderConfig> recorderConfig = new AtomicReference<>();
    /**
     * False means the next check must rebuild the client and find every URI again. It is set false
     * on construction, on a host change and on any failure that carries an exception.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private URI deviceAssignmentsUri;
    private URI configUri;
    private SerenityClient client;
    private Consumer<MonitoredRecorderConfig> onMonitorStateChange;
    private URI schedulesUri;
    /**
     * Empty when the system resource has no time-table link; then time tables are neither fetched
     * nor cleaned up for this recorder.
     */
    private Optional<URI> timeTablesUri;

    /**
     * Both timers start expired, so the first check that passes syncs at once, and that sync is a
     * full resync.
     */
    private Timer syncTimer;
    private Timer fullResyncTimer;
    /**
     * Stays at the epoch until a check request first completes without throwing.
     */
    private DateTime lastContact = new DateTime(0);
    /**
     * Recorder-side time of the last fully successful sync fetch, sent as modified_since. Starting
     * at the epoch makes the first query return everything.
     */
    private DateTime lastSync = new DateTime(0, DateTimeZone.UTC);
    private FailoverServiceConfig configuration;
    private URI deviceUri;
    private URI dataSourcesUri;

    private KVStore<MonitoredRecorderConfig> recorderConfigStore;
    private KVStore<MonitoredTimeTable> timeTableStore;
    private KVStore<RecordingSchedule> scheduleStore;
    private KVStore<MonitoredDevice> deviceStore;
    /**
     * Diffs each sync's map of monitored devices against the previous one and mirrors additions,
     * updates and removals into deviceStore by qualified id.
     */
    private StateMaintenance<String, Void, MonitoredDevice> assignmentState = new StateMaintenance<>(
            (v, k) -> {
                LOG.debug("Assignment {} added", k);
                deviceStore.put(k, v);
                return null ;
            }, (oldItem, newItem) -> {
                LOG.debug("Assignment {} updated", newItem.getId());
                deviceStore.put(newItem.getId(), newItem);
                return null ;
            }, (k, v) -> {
                LOG.debug("Assignment {} removed", k);
                deviceStore.remove(k);
            });
    private Resource configListener;
    private String recorderId;
    /**
     * Set by onFailure and cleared by the next successful sync, once the fail-back wait is over.
     */
    private boolean isFailed = false;
    private SerenityClientBuilder clientBuilder;
    private SerenityWebSocketClient wsClient;
    /**
     * Cleared by initialize and onDisconnect so the next check subscribes again.
     */
    private boolean webSocketConnected = false;
    private URI eventWssUri;

    /**
     * The store listener is registered here and stays active until cleanUp closes it.
     */
    MonitorTask(SerenityClientBuilder clientBuilder,
            MonitoredRecorderConfig recorderDeviceInfo,
            FailoverServiceConfig configuration,
            KVStore<MonitoredRecorderConfig> recorderConfigStore,
            KVStore<MonitoredTimeTable> timeTableStore,
            KVStore<RecordingSchedule> scheduleStore,
            KVStore<MonitoredDevice> deviceStore,
            Consumer<MonitoredRecorderConfig> updateFn) {
        this.clientBuilder = clientBuilder;
        this.configuration = configuration;

        this.recorderConfigStore = recorderConfigStore;
        this.timeTableStore = timeTableStore;
        this.scheduleStore = scheduleStore;
        this.deviceStore = deviceStore;

        onMonitorStateChange = updateFn;

        syncTimer = Timer.createExpired(configuration.getMonitorSyncIntervalSeconds(),
                TimeUnit.SECONDS);
        fullResyncTimer = Timer.createExpired(configuration.getMonitorFullSyncIntervalMinutes(),
                TimeUnit.MINUTES);

        recorderConfig.set(recorderDeviceInfo);
        initialized.set(false);
        configListener = recorderConfigStore.addEntryListener(new ConfigListener());
        recorderId = recorderDeviceInfo.getId();
    }

    /**
     * Ignores deletions and entries for other recorder ids. Only a host change triggers a new
     * initialize; a change of credentials alone does not.
     */
    class ConfigListener implements Listener<MonitoredRecorderConfig> {
        @Override
        public void onModify(String key, Optional<MonitoredRecorderConfig> newValue)
                throws Exception {
            if (!newValue.isPresent()) {
                return;
            }
            MonitoredRecorderConfig newCfg = newValue.get();
            MonitoredRecorderConfig current = recorderConfig.get();
            if (newCfg.getId().equals(current.getId())) {
                if (!newCfg.getHost().equals(current.getHost())) {
                    // monitored VxS/config hostname will change, next loop should rebuild the client with the
                    // correct path.
                    recorderConfig.set(newCfg);
                    initialized.set(false);
                }
            }
        }
    }

    /**
     * Replaces the client using the current recorder's host and credentials, with connect and read
     * timeouts from the service configuration. It is called only from initialize.
     */
    private void reopenClient() {
        MonitoredRecorderConfig deviceInfo = recorderConfig.get();
        client = clientBuilder.target(deviceInfo.getHost().toString(), 9443, true)
                .timeout(configuration.getConnectTimeout(), configuration.getReadTimeout(),
                        TimeUnit.SECONDS)
                .credentials(deviceInfo.getUsername().orElse("admin"),
                        deviceInfo.getPassword().orElse("admin"), "LOCAL")
                .build();
    }

    /**
     * Returns the embedded resource for a relation, or fetches it through the parent's link and
     * caches it in the parent's embedded map so later calls reuse it. A failed fetch is logged and
     * yields empty, as does a relation with neither an embed nor a link, or an embed key mapped to
     * null.
     */
    private Optional<SerenityResource> getEmbed(SerenityResource parent, SerenityRel link) {
        if (parent.getEmbedded().containsKey(link)) {
            return Optional.ofNullable(parent.getEmbedded().get(link));
        } else if (parent.getLinkUnchecked(link).isPresent()) {
            try {
                SerenityResource resource = client.requestUri(parent.getLinkUnchecked(link).get())
                        .get(SerenityResource.class);
                parent.putEmbedded(link, resource);
                return Optional.of(resource);
            } catch (RuntimeException ex) {
                LOG.warn("Failed to fetch link {} from {}", link, parent);
            }
        }
        return Optional.empty();
    }

    private Optional<Device> deviceFromAssign(DeviceAssignment assign) {
        return getEmbed(assign, DeviceAssignment.Rel.DEVICE).map(Device.class::cast);
    }

    @Override
    protected void runTask() throws Exception {
        // The check runs on every task run so failures are caught between syncs; the sync runs
        // only once its timer has expired, and only when the check passed.
        if (check() && syncTimer.hasExpired()) {
            try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 500, "Monitor task sync for %s",
                    recorderConfig.get().getHost())) {
                sync();
            }
        }
    }

    /**
     * Checks if the monitored VxS is still up via http.
     *
     * @return True if the monitor was successful, false otherwise.
     */
    private boolean check() {
        boolean checkPassed = false;
        Optional<Exception> exception = Optional.empty();
        try {
            // getAndSet marks the task initialized before initialize runs. If initialize throws,
            // onFailure sees the exception and clears the flag again, so the next run retries.
            if (!initialized.getAndSet(true)) {
                initialize();
            }
            // Comes after initialize because subscribing needs the rebuilt client and eventWssUri.
            if (!webSocketConnected) {
                subscribeForEvents();
            }
            try (SerenityResponse resp =
                         client.requestUri("/internal/failover/check").get(MediaType.JSON_UTF_8)) {
                // A pass needs status 200 and an empty JSON list. A 200 with entries counts as a
                // failure without an exception, so onFailure records OFFLINE but keeps the client
                // and URIs.
                if (resp.getResponseCode() == 200
                        && resp.getResponseEntity(List.class).size() == 0) {
                    checkPassed = true;
                }
            }
            // Updated whenever the request completes without throwing, even if the check did not
            // pass.
            lastContact = DateTime.now();
        } catch (Exception ex) {
            exception = Optional.of(ex);
        }
        if (!checkPassed) {
            onFailure(exception);
        }
        return checkPassed;
    }

    /**
     * Marks the recorder OFFLINE with no status. A 403 client exception shows the recorder
     * answered but refused the credentials, so in that case it becomes ONLINE and UNAUTHENTICATED.
     */
    private void onFailure(Optional<Exception> ex) throws DataStoreException {
        LOG.debug("Failed to poll {}", recorderConfig);
        ex.ifPresent(e -> LOG.debug("Exception: ", e));
        MonitoredRecorderConfig monitoredRecorder = recorderConfig.get();
        DeviceStatusEnum status = null;
        DeviceStateEnum state = DeviceStateEnum.OFFLINE;
        if (ex.isPresent() && ex.get() instanceof SerenityClientException
                && ((SerenityClientException) (ex.get())).getResponseCode() == 403) {
            status = DeviceStatusEnum.UNAUTHENTICATED;
            state = DeviceStateEnum.ONLINE;
        }
        MonitoredRecorderConfig updated = MonitoredRecorderConfig.builder(monitoredRecorder)
                .state(state).status(status).build();
        // The callback receives the update on every failure, repeated or not; only the store write
        // below is limited to real changes.
        onMonitorStateChange.accept(updated);

        // A change of either state or status is stored, so going from ONLINE with no status to
        // OFFLINE with no status starts failover too.
        if (monitoredRecorder.getState() != state
                || status != monitoredRecorder.getStatus().orElse(null)) {
            // if this isn't a repeated failure get the failover ball rolling
            if (recorderConfig.compareAndSet(monitoredRecorder, updated)) {
                // compareAndSet skips the write when another path has replaced the config since it
                // was read above. For example, a first timeout moves ONLINE with no status to
                // OFFLINE with no status and is stored. A second timeout finds OFFLINE with no
                // status unchanged and stores nothing.
                recorderConfigStore.put(updated.getId(), updated);
            }
            LOG.warn("Failover for {} started", updated.getId(),
                    ex.orElseGet(() -> new RuntimeException("Primary not recording")));
        }
        // A failed check without an exception keeps the current client and URIs.
        if (ex.isPresent()) {
            // something is wrong, no point trying to poll again until re-init
            initialized.set(false);
        }
        // Makes the first sync after a passing check run at once and as a full resync.
        fullResyncTimer.expire();
        syncTimer.expire();
        isFailed = true;
    }

    /**
     * Returns empty when the assignment's device cannot be resolved or has neither hostname nor
     * IP, so such devices are left out of the map given to assignmentState.
     */
    private Optional<MonitoredDevice> buildMonitoredDevice(DeviceAssignment assignment) {
        Device dev = this.deviceFromAssign(assignment).orElse(null);
        if (dev == null) {
            return Optional.empty();
        }

        if (dev.getHostname().isEmpty() && dev.getIp().isEmpty()) {
            LOG.info("Device {} doesn't have a host or an IP, this failover VXS is not monitoring it. "
                             + "Having a device without an ip can indicate a misconfiguration in permissions.", dev.getName());
            return Optional.empty();
        }

        DataSources dataSources = assignment.getEmbedded(DeviceAssignment.Rel.DATA_SOURCES);
        // Stays null when the assignment has no data-source embed, which differs from an empty set
        // when every data source is disabled. A data source with no enabled flag counts as
        // enabled.
        Set<String> enabledDataSources = null;
        if (dataSources != null) {
            enabledDataSources = dataSources.getDataSources().stream()
                    .filter(ds -> ds.isEnabled().orElse(true))
                    .map(ds -> ds.getId())
                    .collect(Collectors.toSet());
        }

        // The id is qualified with the recorder id, which lets cleanup tell this recorder's
        // entries from others in the shared store. The host prefers the hostname and falls back to
        // the IP; the check above ensures one of them exists.
        return Optional.of(MonitoredDevice.builder()
                                   .id(QualifiedIdentity.makeId(dev.getId(), recorderId))
                                   .host(dev.getHostname().map(Hostname::toHost)
                                                 .orElseGet(() -> dev.getIp().get().toHost()))
                                   .port(dev.getPort().orElse(null))
                                   .driver(dev.getDriverType().orElse(DriverManager.PLACEHOLDER_DRIVER_ID.toString()))
                                   .driverData(dev.getDriverData().orElse(null))
                                   .endpoints(dev.getEndpoints().map(ImmutableSet::copyOf).orElse(null))
                                   .name(dev.getName().orElse(null))
                                   .password(dev.getPassword().orElse(null))
                                   .username(dev.getUsername().orElse(null))
                                   .enabledDataSourceIds(enabledDataSources)
                                   .build());
    }

    /**
     * Collects the ids of the schedule's resources, fetched through its link when they are not
     * embedded, and treats every resource as a data source. A schedule with no resources gives an
     * empty set.
     */
    private RecordingSchedule buildRecordingSchedule(Schedule sch) {
        Optional<SerenityResource> embed = getEmbed(sch, Schedule.Rel.RESOURCES);
        Set<String> resources = embed
                .map(Resources.class::cast)
                .map(Resources::getResources)
                .map(Collection::stream)
                .orElse(Stream.empty())
                .map(DataSource.class::cast)
                .map(DataSource::getId)
                .collect(Collectors.toSet());
        // Drops the embedded resources once their ids are taken, so the stored schedule does not
        // carry them.
        sch.clearEmbedded();
        return RecordingSchedule.builder()
                .schedule(sch)
                .addDataSourceIds(resources)
                .recorderId(recorderId)
                .build();
    }

    private MonitoredTimeTable buildMonitoredTimeTable(TimeTable sch) {
        return MonitoredTimeTable.builder()
                .timeTable(sch)
                .build();
    }

    /**
     * Fetches everything first and writes to the stores only after all requests succeed. A failed
     * request therefore leaves the stores and lastSync untouched and goes through onFailure
     * instead.
     */
    private synchronized void sync() throws Exception {
        // Monitor one by one to get lifecycle to play out one at a time rather than a free for all
        // on sync
        MonitoredRecorderConfig monitoredRecorder = recorderConfig.get();
        String recorderIp = monitoredRecorder.getHost().toString();
        LOG.debug("Monitoring {}", recorderIp);
        TimeTables timeTables = null;
        Device dev;
        ConfigVxStorage config;
        DeviceAssignments assignments;
        Schedules schedules;
        // Reading the timer once here fixes the mode for the whole sync.
        boolean fullResync = fullResyncTimer.hasExpired();
        if (fullResync) {
            LOG.info("Doing full-resync of {}", recorderIp);
            // Resetting lastSync to the epoch makes the schedule and time-table queries return
            // complete lists, which fullResyncCleanup needs to find stale entries.
            lastSync = new DateTime(0);
        }
        DateTime syncTime;
        try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 2000, "Monitor sync GET for %s",
                recorderIp); SerenityResponse response = client.requestUri(deviceUri).get()) {

            if (response.getResponseCode() == 200) {
                // The recorder's Date header, not local time, becomes the next modified_since, so
                // the window is measured on the recorder's clock.
                syncTime = DateTimeUtil.parseDateHeader(response.getResponseHeader("Date"));
                dev = response.getResource(Device.class);
                config = client.requestUri(configUri).get(ConfigVxStorage.class);
                // Assignments are always fetched in full, unlike schedules and time tables.
                assignments =
                        client.requestUri(deviceAssignmentsUri).get(DeviceAssignments.class);

                // replaceQueryParam overwrites any modified_since already present in the base URI.
                URI modifiedSchedules = UriBuilder.fromUri(schedulesUri)
                        .replaceQueryParam("modified_since", lastSync).build();
                schedules = client.requestUri(modifiedSchedules).get(Schedules.class);
                if (timeTablesUri.isPresent()) {
                    URI modifiedTimeTables = UriBuilder.fromUri(timeTablesUri.get())
                            .replaceQueryParam("modified_since", lastSync).build();
                    timeTables =
                            client.requestUri(modifiedTimeTables).get(TimeTables.class);
                }
            } else {
                throw SerenityClientException.create(response);
            }
        } catch (RuntimeException ex) {
            onFailure(Optional.of(ex));
            return;
        }

        // Advanced only after every fetch succeeded, so a failed sync repeats the same window next
        // time.
        lastSync = syncTime;

        // A recorder that now has failover enabled is dropped from the recorder store and not
        // synced further.
        if (config.isFailoverEnabled().orElse(false)) {
            LOG.warn("Monitored unit {} is now a failover monitor: removing from monitor list!",
                    monitoredRecorder.getHost());
            recorderConfigStore.remove(monitoredRecorder.getId());
            return;
        }

        // Runs once after a failure, before the recorder is marked ONLINE again. If the wait
        // throws, isFailed stays true and the next sync waits again.
        if (isFailed) {
            delayFailBackUntilRecordingStarts();
            isFailed = false;
        }

        // Status is cleared and state set to ONLINE, so a recorder recovering from OFFLINE or
        // UNAUTHENTICATED is reported as reachable.
        MonitoredRecorderConfig updated = MonitoredRecorderConfig.builder(monitoredRecorder)
                .retentionLimit(config.getRetentionLimit())
                .pruningThreshold(config.getPruningThreshold().orElse(0))
                .videoStreamSource(
                        config.getVideoStreamSource().orElse(StreamSourceEnum.PRIMARY))
                .videoStreamSource2(config.getVideoStreamSource2().orElse(null))
                .name(dev.getName().orElse(null))
                .state(DeviceStateEnum.ONLINE)
                .status(null)
                .build();
        // Writes and notifies only on a change, except that a full resync republishes even an
        // unchanged config.
        if (fullResync || !updated.equals(monitoredRecorder)) {
            recorderConfigStore.put(updated.getId(), updated);
            onMonitorStateChange.accept(updated);
            recorderConfig.set(updated);
        }

        // Cleanup runs before the new data is written. It relies on schedules and time tables
        // being complete lists, which holds only on a full resync.
        if (fullResync) {
            try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 500,
                    "Monitor full resync for %s", recorderIp)) {
                fullResyncCleanup(assignments, schedules, timeTables);
            }
        }

        try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 100,
                "Monitor sync assignments for %s", recorderIp)) {
            // Collectors.toMap throws IllegalStateException if two assignments yield the same
            // qualified device id. Devices skipped by buildMonitoredDevice are absent from the
            // map.
            assignmentState.update(assignments.getAssignments().stream().map(this::buildMonitoredDevice)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toMap(x -> x.getId(), Function.identity())));
        }

        // timeTables is non-null here because it was fetched whenever timeTablesUri is present.
        if (timeTablesUri.isPresent()) {
            try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 100,
                    "Monitor sync timeTable for %s", recorderIp)) {
                LOG.debug("Syncing {} TimeTables from monitored VxS {}",
                        timeTables.getTimetables().size(),
                        recorderIp);

                // Only puts, never removes; removals come from the WebSocket listener and
                // fullResyncCleanup.
                timeTables.getTimetables().stream()
                        .map(this::buildMonitoredTimeTable)
                        .forEach(sch -> timeTableStore
                                .put(QualifiedIdentity.makeId(sch.getTimeTable().getId(), recorderId),
                                        sch));
            }
        }

        try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 100, "Monitor sync schedules for %s",
                recorderIp)) {
            // Incremental syncs return only schedules modified since lastSync, so unchanged
            // entries keep their earlier copies.
            schedules.getSchedules().stream()
                    .map(this::buildRecordingSchedule)
                    .forEach(sch -> scheduleStore
                            .put(QualifiedIdentity.makeId(sch.getSchedule().getId(), recorderId), sch));
        }
        // The timers are reset only at the end. A sync that throws partway leaves syncTimer
        // expired, so the next passing check retries at once.
        syncTimer.reset();
        if (fullResync) {
            fullResyncTimer.reset();
        }
    }

    /**
     * Retard the rate at which the device fails back in order to allow the camera to reconnect with
     * the restored Vms and send its footage.  Waits, for at most five minutes in total, for the
     * assigned DataSources to come online and then to start recording.
     */
    private void delayFailBackUntilRecordingStarts() {
        // Both waits share this five-minute budget, so the second loop gets only what the first
        // left. Each loop sleeps ten seconds before its first poll, so the method takes at least
        // twenty seconds even when everything is ready. It can also overrun five minutes by one
        // sleep and request. Example: with four assigned sources online after thirty seconds, the
        // first loop polls three times.
        Timer failbackMaxTimer = Timer.createStarted(5, TimeUnit.MINUTES);
        URI assignedDataSourcesUri = UriBuilder.fromUri(dataSourcesUri)
                .queryParam("unassigned", false).queryParam("enabled", true).build();
        // The target count is the number of assigned, enabled data sources at the start of the
        // wait.
        int countOfAssignedSources = (client.requestUri(assignedDataSourcesUri)
                .get(DataSources.class).getDataSources()).size();
        URI onlineDataSourcesUri = UriBuilder.fromUri(dataSourcesUri)
                .queryParam("state", DeviceStateEnum.ONLINE).build();
        int countOfOnlineSources;
        do {
            SleepUtil.sleepForSeconds(10);
            countOfOnlineSources = client.requestUri(onlineDataSourcesUri)
                    .get(DataSources.class).getDataSources()
                    .size();
        }
        while (!failbackMaxTimer.hasExpired() && countOfOnlineSources < countOfAssignedSources);
        // The logged counts show whether the loop ended by reaching the target or by the timer
        // running out.
        LOG.info("{} of {} DataSources are online on {}",
                countOfOnlineSources, countOfAssignedSources, recorderId);
        URI recordingDataSourcesUri = UriBuilder.fromUri(dataSourcesUri)
                .queryParam("recording", true).build();
        int countOfRecordingSources;
        do {
            SleepUtil.sleepForSeconds(10);
            countOfRecordingSources = client.requestUri(recordingDataSourcesUri)
                    .get(DataSources.class).getDataSources()
                    .size();
        }
        while (!failbackMaxTimer.hasExpired() && countOfRecordingSources < countOfAssignedSources);
        LOG.info("{} of {} DataSources are recording to {}",
                countOfRecordingSources, countOfAssignedSources, recorderId);
    }

    /**
     * For devices, schedules and time tables in turn, removes the store entries qualified by this
     * recorder whose plain ids are absent from the fetched lists; other recorders' entries are
     * left alone. Example: the store holds device ids a and b for this recorder and the
     * assignments name only a, so b is removed.
     */
    private void fullResyncCleanup(DeviceAssignments assignments, Schedules schedules,
            TimeTables timeTables) {
        // Ids come from every assignment whose device resolves, including devices without host or
        // IP, so such entries are not removed here.
        Set<String> keys = assignments.getAssignments().stream()
                .map(this::deviceFromAssign)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(Device::getId)
                .collect(Collectors.toSet());
        Set<String> storeKeys = deviceStore.getKeySet().stream()
                .map(QualifiedIdentity::parseId)
                .filter(k -> k.getQualifyingId().equals(recorderId))
                .map(k -> k.getId())
                .collect(Collectors.toSet());
        Sets.difference(storeKeys, keys).stream()
                .map(k -> QualifiedIdentity.makeId(k, recorderId))
                .forEach(deviceStore::remove);

        keys = schedules.getSchedules().stream().map(s -> s.getId()).collect(Collectors.toSet());
        storeKeys = scheduleStore.getKeySet().stream()
                .map(QualifiedIdentity::parseId)
                .filter(k -> k.getQualifyingId().equals(recorderId))
                .map(k -> k.getId())
                .collect(Collectors.toSet());
        Sets.difference(storeKeys, keys).stream()
                .map(k -> QualifiedIdentity.makeId(k, recorderId))
                .forEach(scheduleStore::remove);

        // time tables are only fetched when the recorder offers them
        if (timeTables != null) {
            // When the recorder has no time-table link, its stored time tables are kept as they
            // are.
            keys = timeTables.getTimetables().stream().map(s -> s.getId()).collect(Collectors.toSet());
            storeKeys = timeTableStore.getKeySet().stream()
                    .map(QualifiedIdentity::parseId)
                    .filter(k -> k.getQualifyingId().equals(recorderId))
                    .map(k -> k.getId())
                    .collect(Collectors.toSet());
            Sets.difference(storeKeys, keys).stream()
                    .map(k -> QualifiedIdentity.makeId(k, recorderId))
                    .forEach(timeTableStore::remove);
        }
    }

    /**
     * A missing property gives an empty string rather than null; a non-string value raises
     * ClassCastException.
     */
    private String getProperty(Event event, EventPropertyKey key) {
        return Optional.ofNullable(event.getProperties().get(key.toString())).map(String.class::cast)
                .orElse("");
    }

    /**
     * Applies removal events directly to the stores. Incremental syncs only add or overwrite
     * entries, so without this a deletion would wait for the next full resync.
     */
    private class InnerWebSocketListener implements SerenityWebSocketClient.EventsListener {
        @Override
        public synchronized void onEvents(Events events) {
            // Only the first event of each batch is examined.
            Event event = events.getEvents().get(0);
            // Unknown situation types map to null and match neither branch.
            InternalSituationTypeEnum situation = InternalSituationTypeEnum.fromString(event.getSituationType()).orElse(null);
            LOG.info("Got event {} from {}", situation, recorderId);
            if (situation == InternalSituationTypeEnum.ADMIN_SCHEDULE_REMOVED) {
                LOG.info("Schedule removed from monitored recorder: {}", event.getProperties());
                String scheduleId = getProperty(event, EventPropertyKey.SCHEDULE_ID);
                String qid = QualifiedIdentity.makeId(scheduleId, recorderId);
                scheduleStore.remove(qid);
            } else if (situation == InternalSituationTypeEnum.ADMIN_TIMETABLE_REMOVED) {
                LOG.info("TimeTable removed from monitored recorder: {}", event.getProperties());
                String timeTableId = getProperty(event, EventPropertyKey.TIMETABLE_ID);
                String qid = QualifiedIdentity.makeId(timeTableId, recorderId);
                timeTableStore.remove(qid);
            }
        }

        @Override
        public void onError(Throwable t) {
            LOG.warn("WebSocket connected to {} encountered error", recorderId, t);
        }

        @Override
        public void onDisconnect() {
            // The next check sees the cleared flag and subscribes again.
            webSocketConnected = false;
        }
    }

    /**
     * Rebuilds the client and finds again every URI that sync and the subscription need, in
     * dependency order: versions, then the system resource with its device embedded, then the
     * device's configuration and data-storage links. A missing required link throws through
     * orElseThrow or Optional.get, and check turns that into a failure that forces another
     * initialize.
     */
    private void initialize() throws IOException {
        // Cleared because any subscription belongs to the old connection; check subscribes again
        // right after this returns.
        webSocketConnected = false;
        reopenClient();
        Versions versions =
                (Versions) client.requestUri("/system/versions").get(Versions.class);
        // Uses the listed fixed version when the recorder supports it, otherwise the recorder's
        // current version.
        String version =
                versions.getSupportedVersions().contains("5.11") ? "5.11" : versions.getCurrentVersion();
        client.setVersion(version);

        URI sysEmbedDeviceByIp = UriBuilder.fromPath("/system").queryParam("embed",
                new EmbedParamBuilder().embed(SystemRepresentation.Rel.DEVICE).build()).build();
        SystemRepresentation sys =
                client.requestUri(sysEmbedDeviceByIp).get(SystemRepresentation.class);
        eventWssUri = sys.getLinkUri(SystemRepresentation.Rel.EVENT_WSS).orElseThrow(IllegalStateException::new);
        Device recorder = sys.getEmbedded(SystemRepresentation.Rel.DEVICE);
        deviceUri = recorder.getLinkUri(SerenityRelationEnum.SELF).get();

        Config cfg = client.requestUri(recorder.getLinkUri(Device.Rel.CONFIGURATION).get())
                .get(Config.class);
        configUri = cfg.getLinkUri(Config.Rel.VXS).get();
        DataStorage dataStorage = client.requestUri(recorder.getLinkUri(Device.Rel.DATA_STORAGE).get())
                .get(DataStorage.class);
        deviceAssignmentsUri = dataStorage.getLinkUri(DataStorage.Rel.ASSIGNMENTS).get();

        // Asks for devices and data sources to be embedded, so buildMonitoredDevice usually needs
        // no extra requests; otherwise getEmbed fetches the device through its link.
        deviceAssignmentsUri = UriBuilder.fromUri(deviceAssignmentsUri).queryParam("embed",
                new EmbedParamBuilder()
                        .embed(DeviceAssignment.Rel.DEVICE, "theHaxxAreInsane", true)
                        .embed(DeviceAssignment.Rel.DATA_SOURCES)
                        .build()
        ).build();

        schedulesUri = sys.getLinkUri(SystemRepresentation.Rel.SCHEDULES).get();
        // Schedules come with their resources embedded and are limited to this system's id.
        schedulesUri = UriBuilder.fromUri(schedulesUri)
                .queryParam("embed",
                        new EmbedParamBuilder().embed(Schedule.Rel.RESOURCES).build())
                .queryParam("_system_id", sys.getId())
                .build();

        // Optional on purpose: its absence disables time-table syncing.
        timeTablesUri = sys.getLinkUri(SystemRepresentation.Rel.TIMETABLES);

        dataSourcesUri = sys.getLinkUri(SystemRepresentation.Rel.DATA_SOURCES).orElseThrow(IllegalStateException::new);
    }

    /**
     * Closes any earlier WebSocket, registers for schedule and time-table removal events, and
     * connects to the location the recorder returns. Any failure, including a non-2xx status
     * rejected by checkState, is logged and leaves webSocketConnected false, so the next check
     * tries again.
     */
    private void subscribeForEvents() throws IOException {
        if (wsClient != null) {
            wsClient.close();
        }
        NotificationRequest req = NotificationRequest.builder()
                .addSituationTypes(InternalSituationTypeEnum.ADMIN_SCHEDULE_REMOVED.getType())
                .addSituationTypes(InternalSituationTypeEnum.ADMIN_TIMETABLE_REMOVED.getType())
                .userNotification(false)
                .build();
        try (SerenityResponse resp = client.requestUri(eventWssUri).post(req)) {
            Preconditions.checkState(Response.Status.Family.familyOf(resp.getResponseCode()) ==
                            Response.Status.Family.SUCCESSFUL, "NotificationRequest failed",
                    resp.getResponseCode(), resp.getResponseData());
            URI wssUri = URI.create(resp.getLocation());
            // Built from the builder against the current host, the same way reopenClient targets
            // it.
            this.wsClient = clientBuilder.target(recorderConfig.get().getHost().toString(), 9443, true)
                    .buildWebSocketClient(wssUri, new InnerWebSocketListener());
            webSocketConnected = true;
        } catch (Exception ex) {
            LOG.warn("Failed to connect WebSocket to {}", recorderId, ex);
        }
    }

    MonitoredRecorderConfig getRecorder() {
        return recorderConfig.get();
    }

    /**
     * Replaces the config without clearing initialized, unlike ConfigListener, so a host change
     * made only through here does not rebuild the client.
     */
    void updateRecorderConfig(MonitoredRecorderConfig config) {
        recorderConfig.set(config);
    }

    DateTime getLastContactTime() {
        return lastContact;
    }

    /**
     * Reads the sync timer, which onFailure expires and a successful sync resets.
     */
    Duration getNextSyncTime() {
        return syncTimer.remaining();
    }

    /**
     * Closes the WebSocket, if one was ever created, and the store listener, each through the
     * Suppressor chain.
     */
    @Override
    public void cleanUp() {
        Suppressor.start()
                .conditionallyDoSuppressed(wsClient != null, () -> wsClient.close())
                .doSuppressed(configListener::close)
                .finish();
    }

}
