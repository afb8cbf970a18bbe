/*
 * Polls one monitored recorder over its REST API and mirrors its device assignments, recording
 * schedules, time tables and manual recordings into shared key-value stores, keyed by ids
 * qualified with the recorder id. Each runTask call first runs check(), which initializes the
 * client and resource URIs when needed, opens an event WebSocket if none is connected, and calls
 * the failover check endpoint. A failed check marks the recorder offline or unauthenticated and
 * forces re-initialization and a full resync. When the check passes and the sync timer has run
 * out, sync() fetches the recorder's state, updates its stored config and writes items modified
 * since the last sync. WebSocket removal events delete matching store entries between syncs, and a
 * store listener forces re-initialization when this recorder's host changes.
 */
package com.meldavik.vms.failover;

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
import com.meldavik.vms.serenity.types.ManualRecording;
import com.meldavik.vms.serenity.types.ManualRecordings;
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

import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that keeps one recorder's failover data current; the URIs, client and flags below are set
 * by initialize() and read by sync(), so a sync only runs after check() has initialized in the
 * same runTask call.
 */
class MonitorTask extends AbstractTask {
    private static final Logger LOG = LoggerFactory.getLogger(MonitorTask.class);
    // access and updated from any thread
    private AtomicReference<MonitoredRecorderConfig> recorderConfig = new AtomicReference<>();
    /**
     * False means the next check() must call initialize(); it is cleared by a host change in
     * ConfigListener and by every onFailure.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Resource URIs discovered by initialize() from the recorder's /system representation; they
     * stay valid until the next re-initialization.
     */
    private URI deviceAssignmentsUri;
    private URI configUri;
    private SerenityClient client;
    private Consumer<MonitoredRecorderConfig> onMonitorStateChange;
    private URI schedulesUri;
    /**
     * Empty when the recorder does not advertise a time-table link; sync and cleanup then skip
     * time tables entirely, and the same holds for manualRecordingsUri.
     */
    private Optional<URI> timeTablesUri;
    /**
     * syncTimer gates sync() in runTask; fullResyncTimer decides whether a sync also removes stale
     * store entries. onFailure expires both, and sync resets them only at the end of a successful
     * pass.
     */
    private Timer syncTimer, fullResyncTimer;
    /**
     * Updated whenever the check request completes without an exception, even if the check itself
     * reports problems.
     */
    private DateTime lastContact = new DateTime(0);
    /**
     * Sent as modified_since on the schedule, time-table and manual-recording queries; an epoch
     * value makes the recorder return every item.
     */
    private DateTime lastSync = new DateTime(0, DateTimeZone.UTC);
    private FailoverServiceConfig configuration;
    private URI deviceUri;
    private URI dataSourcesUri;
    private Optional<URI> manualRecordingsUri;

    private KVStore<MonitoredRecorderConfig> recorderConfigStore;
    private KVStore<MonitoredTimeTable> timeTableStore;
    private KVStore<RecordingSchedule> scheduleStore;
    private KVStore<MonitoredDevice> deviceStore;
    private KVStore<ManualRecording> manualRecordingStore;

    // Handles tracking and updating the state of device assignments.
    private StateMaintenance<String, Void, MonitoredDevice> assignmentState = new StateMaintenance<>(
            // addFn
            (v, k) -> {
                LOG.debug("Assignment {} added", k);
                // Keys come from the map built in sync(), so k is already the recorder-qualified
                // device id.
                deviceStore.put(k, v);
                return null;
            },
            // modifyFn
            (oldItem, newItem) -> {
                LOG.debug("Assignment {} updated", newItem.getId());
                // Stored under the new item's id, which equals the key the state maintainer tracks
                // because the map in sync() is keyed by MonitoredDevice::getId.
                deviceStore.put(newItem.getId(), newItem);
                return null;
            },
            // removeFn
            (k, v) -> {
                LOG.debug("Assignment {} removed", k);
                // Removal of an assignment that disappears from the recorder's list deletes the
                // device entry from the shared store.
                deviceStore.remove(k);
            });

    /**
     * Starts as a no-op Resource; onFailure closes it when the recorder's state or status actually
     * changes.
     */
    private Resource subscription = () -> {
    };
    /**
     * Registration returned by the config store; must be closed through cleanUp() or the listener
     * keeps firing after the task ends.
     */
    private Resource configListener;
    private String recorderId;
    /**
     * Set by onFailure and consumed by the next successful sync, which then waits for the
     * recorder's data sources before continuing.
     */
    private boolean isFailed = false;
    private SerenityClientBuilder clientBuilder;
    private SerenityWebSocketClient wsClient;
    /**
     * False forces check() to call subscribeForEvents(); cleared by initialize() and by the
     * WebSocket listener's onDisconnect.
     */
    private boolean webSocketConnected = false;
    /**
     * Link obtained in initialize(); subscribeForEvents posts the notification request to it.
     */
    private URI eventWssUri;

    /**
     * Registers a listener on the recorder config store as a side effect, so every constructed
     * task needs cleanUp() to release it.
     */
    MonitorTask( SerenityClientBuilder clientBuilder,
            MonitoredRecorderConfig recorderDeviceInfo,
            FailoverServiceConfig configuration,
            KVStore<MonitoredRecorderConfig> recorderConfigStore,
            KVStore<MonitoredTimeTable> timeTableStore,
            KVStore<RecordingSchedule> scheduleStore,
            KVStore<MonitoredDevice> deviceStore,
            KVStore<ManualRecording> manualRecordingStore,
            Consumer<MonitoredRecorderConfig> updateFn ) {
        this.clientBuilder = clientBuilder;
        this.configuration = configuration;
        this.recorderConfigStore = recorderConfigStore;
        this.timeTableStore = timeTableStore;
        this.scheduleStore = scheduleStore;
        this.deviceStore = deviceStore;
        this.manualRecordingStore = manualRecordingStore;
        this.onMonitorStateChange = updateFn;
        // Both timers are created through createExpired; runTask reads only syncTimer, and sync()
        // reads fullResyncTimer.
        this.syncTimer = Timer.createExpired( configuration.getMonitorSyncIntervalSeconds(), TimeUnit.SECONDS );
        this.fullResyncTimer = Timer.createExpired( configuration.getMonitorFullSyncIntervalMinutes(),
                TimeUnit.MINUTES );
        // The initial config also supplies recorderId, which never changes for the life of the
        // task even when the host does.
        this.recorderConfig.set( recorderDeviceInfo );
        this.initialized.set( false );
        // The listener sees store changes made by any writer, including this task's own puts in
        // sync and onFailure.
        this.configListener = recorderConfigStore.addEntryListener( new ConfigListener() );
        this.recorderId = recorderDeviceInfo.getId();
    }

    /**
     * Reacts only to a change of host for the same recorder id: the new config is adopted and
     * initialized is cleared so the next check() reopens the client against the new host. Changes
     * to credentials or other fields with the same host are ignored here.
     */
    class ConfigListener implements Listener<MonitoredRecorderConfig> {

        public void onModify( String key, Optional<MonitoredRecorderConfig> newValue ) throws Exception {
            // A removed entry arrives as an empty Optional and leaves the task's config unchanged.
            if ( !newValue.isPresent() ) {
                return;
            }
            MonitoredRecorderConfig newCfg = newValue.get();
            MonitoredRecorderConfig current = recorderConfig.get();
            if ( newCfg.getId().equals( current.getId() ) &&
                    ( !newCfg.getHost().equals( current.getHost() ) ) ) {
                recorderConfig.set( newCfg );
                initialized.set( false );
            }
        }
    }

    /**
     * Replaces the client with one built for the current config's host on the fixed port shown,
     * using the configured connect and read timeouts in seconds. Username and password fall back
     * to the literal defaults shown when the config carries none.
     */
    private void reopenClient() {
        MonitoredRecorderConfig deviceInfo = recorderConfig.get();
        client = clientBuilder.target( deviceInfo.getHost().toString(), 9443, true )
                .timeout( configuration.getConnectTimeout(), configuration.getReadTimeout(), TimeUnit.SECONDS )
                .credentials( deviceInfo.getUsername().orElse( "admin" ),
                        deviceInfo.getPassword().orElse( "admin" ),
                        "LOCAL" )
                .build();
    }

    /**
     * Returns the embedded resource for the relation if the parent already holds one; otherwise
     * follows the relation's link, caches the fetched resource on the parent with putEmbedded so
     * later calls on the same parent reuse it, and returns it. A RuntimeException from the fetch
     * is logged and yields empty, as does a parent with neither embed nor link.
     */
    private Optional<SerenityResource> getEmbed( SerenityResource parent, SerenityRelationEnum link ) {
        if ( parent.getEmbedded().containsKey( link ) ) {
            return Optional.ofNullable( parent.getEmbedded().get( link ) );
        }
        else if ( parent.getLinkUri( link ).isPresent() ) {
            try {
                SerenityResource resource = client.requestUri( parent.getLinkUri( link ).get() )
                        .get( link.getRelationClass().get() );
                parent.putEmbedded( link, resource );
                return Optional.of( resource );
            }
            catch ( RuntimeException ex ) {
                LOG.warn( "Failed to fetch link {} from {}", link, parent );
            }
        }
        return Optional.empty();
    }

    /**
     * May issue a request when the assignment lacks an embedded device; sync avoids that by asking
     * for devices to be embedded in the assignment query.
     */
    private Optional<Device> deviceFromAssign( DeviceAssignment assign ) {
        return getEmbed( assign, SerenityRelationEnum.MELDAVIK_REL_DEVICE ).map( Device.class::cast );
    }

    /**
     * Sync runs only when the check in the same call passed and the sync interval has elapsed; a
     * failed check has already run onFailure.
     */
    @Override
    protected void runTask() throws Exception {
        if ( check() ) {
            if ( syncTimer.hasExpired() ) {
                try ( SteppedTimeLogger log = new SteppedTimeLogger( LOG, 500, "Monitor task sync for %s",
                        recorderConfig.get().getHost() ) ) {
                    sync();
                }
            }
        }
    }

    /**
     * Passes only for an HTTP 200 response whose JSON body is an empty list; a non-empty list,
     * another status code, or any exception counts as failure and triggers onFailure with the
     * exception, if any.
     */
    private boolean check() {
        boolean checkPassed = false;
        Optional<Exception> exception = Optional.empty();
        try {
            // The flag is set before initialize() runs, so a throwing initialize leaves it true
            // until onFailure clears it again on the same call.
            if ( !initialized.getAndSet( true ) ) {
                initialize();
            }
            if ( !webSocketConnected ) {
                subscribeForEvents();
            }

            try (
                    SerenityResponse resp = client.requestUri( "/internal/failover/check" )
                            .get( MediaType.JSON_UTF_8 ); ) {
                if ( resp.getResponseCode() == 200 && (( List<?> )resp.getResponseEntity( List.class ))
                        .size() == 0 ) {
                    checkPassed = true;
                }
            }
            // Reached only when every step above completed without an exception, whatever the
            // check result.
            lastContact = DateTime.now();
        }
        catch (Exception ex){
            exception = Optional.of( ex );
        }

        if ( !checkPassed ) {
            onFailure( exception );
        }

        return checkPassed;
    }

    /*
     * The monitored recorder has failed; log and update its state.
     */
    private void onFailure( Optional<Exception> ex ) throws DataStoreException {

        LOG.debug( "Failed to poll {}", recorderConfig );
        ex.ifPresent( e -> LOG.debug( "Exception: ", e ) );

        // Snapshot used both to build the update and as the expected value for compareAndSet
        // below.
        MonitoredRecorderConfig monitoredRecorder = recorderConfig.get();
        // Status stays null for every failure except a 403, so an ordinary failure clears any
        // earlier status.
        DeviceStatusEnum status = null;
        DeviceStateEnum state = DeviceStateEnum.OFFLINE;

        // check whether the failure was unable to authenticate.
        if ( ex.isPresent() && ex.get() instanceof SerenityClientException &&
                (( SerenityClientException )ex.get()).getResponseCode() == 403 ) {
            status = DeviceStatusEnum.UNAUTHENTICATED;
            state = DeviceStateEnum.ONLINE;
        }

        MonitoredRecorderConfig updated = MonitoredRecorderConfig.builder( monitoredRecorder )
                .state( state )
                .status( status )
                .build();

        // The callback fires on every failure, even when nothing changed; only the store write
        // below is skipped for repeats.
        onMonitorStateChange.accept( updated );
        // Compares against the snapshot, so repeated identical failures do not rewrite the store
        // or close the subscription again.
        if ( monitoredRecorder.getState() != state || status != monitoredRecorder.getStatus().orElse( null ) ) {
            // The store is only written if no other thread replaced the config since the snapshot,
            // for example ConfigListener adopting a new host.
            if ( recorderConfig.compareAndSet( monitoredRecorder, updated ) ) {
                recorderConfigStore.put( updated.getId(), updated );
            }
            subscription.close();
        }
        // Clearing these forces the next check() to re-initialize and the next successful sync to
        // be a full resync, starting from an epoch modified_since.
        initialized.set( false );
        fullResyncTimer.expire();
        syncTimer.expire();
        isFailed = true;
    }

    /**
     * Returns empty when the assignment's device cannot be obtained, which drops that assignment
     * from the monitored set and lets the state maintainer remove its store entry.
     */
    private Optional<MonitoredDevice> buildMonitoredDevice( DeviceAssignment assignment ) {
        Device dev = deviceFromAssign( assignment ).orElse( null );
        if ( dev == null ) {
            return Optional.empty();
        }

        // If there are no enabled DataSources, this will return
        // an empty set and this device should not appear on the monitor's
        // device list. If this assignment has no DataSources embedded,
        // we presume that it is entirely enabled.
        DataSources dataSources = ( DataSources )assignment.getEmbedded()
                .get( SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES );
        Set<String> enabledDataSources = null;
        if ( dataSources != null ) {
            // A data source with no enabled flag counts as enabled; for example sources A
            // (enabled), B (disabled) and C (no flag) give the set {A, C}.
            enabledDataSources = dataSources.getDataSources()
                    .stream()
                    .filter( ds -> ds.isEnabled().orElse( true ) )
                    .map( DataSource::getId )
                    .collect( Collectors.toSet() );
        }

        // The device id is qualified with recorderId so devices from different recorders never
        // collide in the shared store; the host prefers the hostname and falls back to the IP.
        return Optional.of( MonitoredDevice.builder()
                .id( QualifiedIdentity.makeId( dev.getId(), recorderId ) )
                .host( dev.getHostname().map( Hostname::toHost ).orElse( dev.getIp().toHost() ) )
                .port( dev.getPort().orElse( null ) )
                .driver( dev.getDriverType().orElse( DriverManager.PLACEHOLDER_DRIVER_ID.toString() ) )
                .driverData( dev.getDriverData().orElse( null ) )
                .endpoints( dev.getEndpoints().map( ImmutableSet::copyOf ).orElse( null ) )
                .name( dev.getName().orElse( null ) )
                .password( dev.getPassword().orElse( null ) )
                .username( dev.getUsername().orElse( null ) )
                .enabledDataSourceIds( enabledDataSources )
                .build() );
    }

    /**
     * Extracts the ids of the schedule's resources, fetching them if they are not embedded, and
     * stores the schedule with those ids and this recorder's id. An absent or failed resource
     * fetch gives an empty id set rather than an error.
     */
    private RecordingSchedule buildRecordingSchedule( Schedule sch ) {
        Optional<SerenityResource> embed = getEmbed( sch, SerenityRelationEnum.MELDAVIK_REL_RESOURCES );
        Set<String> resources = embed.map( Resources.class::cast )
                .map( Resources::getResources )
                .map( Collection::stream )
                .orElse( Stream.empty() )
                .map( DataSource.class::cast )
                .map( DataSource::getId )
                .collect( Collectors.toSet() );
        // The embedded resources are dropped after their ids are read, so the stored schedule
        // carries ids only and not the full embedded representations.
        sch.clearEmbedded();
        return RecordingSchedule.builder()
                .schedule( sch )
                .addDataSourceIds( resources )
                .recorderId( recorderId )
                .build();
    }

    private MonitoredTimeTable buildMonitoredTimeTable( TimeTable sch ) {
        return MonitoredTimeTable.builder()
                .timeTable( sch )
                .build();
    }

    /**
     * One sync pass: fetch all remote state first, then update config, optionally clean up, and
     * write stores. Any RuntimeException during the fetch runs onFailure and returns without
     * touching lastSync or the timers, so the next run retries with the same window.
     */
    private synchronized void sync() throws Exception {
        MonitoredRecorderConfig monitoredRecorder = recorderConfig.get();
        String recorderIp = monitoredRecorder.getHost().toString();
        LOG.debug( "Monitoring {}", recorderIp );
        TimeTables timeTables = null;
        ManualRecordings manualRecordings = null;
        // Decided once at the start; the full-resync timer is reset only after this pass
        // completes.
        boolean fullResync = fullResyncTimer.hasExpired();
        if ( fullResync ) {
            LOG.info( "Doing full-resync of {}", recorderIp );
            // Resetting lastSync to the epoch makes the modified_since queries below return
            // complete lists, which fullResyncCleanup relies on to decide what to delete.
            lastSync = new DateTime( 0 );
        }

        ConfigVxStorage config=null;
        DateTime syncTime;
        Device dev;
        DeviceAssignments assignments;
        Schedules schedules;
        try ( SteppedTimeLogger log = new SteppedTimeLogger( LOG, 2000, "Monitor sync GET for %s", recorderIp );
                SerenityResponse response = client.requestUri( deviceUri ).get(); ) {
            if ( response.getResponseCode() != 200 ) {
                throw SerenityClientException.create( response );
            }
            // Using the recorder's own Date header as the next modified_since keeps the window on
            // the recorder's clock, not this host's.
            syncTime = DateTimeUtil.parseDateHeader( response.getResponseHeader( "Date" ) );
            dev = response.getResource( Device.class );
            config = client.requestUri( configUri ).get( ConfigVxStorage.class );
            assignments = client.requestUri( deviceAssignmentsUri ).get( DeviceAssignments.class );
            // replaceQueryParam swaps any existing modified_since value while keeping the embed
            // and _system_id parameters built in initialize().
            URI modifiedSchedules = UriBuilder.fromUri( schedulesUri )
                    .replaceQueryParam( "modified_since", lastSync ).build();
            schedules = client.requestUri( modifiedSchedules ).get( Schedules.class );
            if ( timeTablesUri.isPresent() ) {
                URI modifiedTimeTables = UriBuilder.fromUri( timeTablesUri.get() )
                        .replaceQueryParam( "modified_since", lastSync ).build();
                timeTables = client.requestUri( modifiedTimeTables ).get( TimeTables.class );
            }
            if ( manualRecordingsUri.isPresent() ) {
                URI modifiedManualRecordings = UriBuilder.fromUri( manualRecordingsUri.get() )
                        .replaceQueryParam( "modified_since", lastSync ).build();
                manualRecordings = client.requestUri( modifiedManualRecordings ).get( ManualRecordings.class );
            }
        }
        catch ( RuntimeException ex ) {
            onFailure( ( Optional.of( ex ) ) );
            return;
        }
        // Advanced only after every fetch succeeded, so items modified during a failed pass are
        // requested again.
        lastSync = syncTime;

        // A recorder that is itself a failover monitor is removed from the monitored set and
        // nothing else from this pass is stored; the removal reaches ConfigListener as an empty
        // value, which it ignores.
        if (config.isFailoverEnabled().orElse( false )){
            LOG.warn( "Monitored unit {} is now a failover monitor: removing from monitor list!", monitoredRecorder.getHost() );
            recorderConfigStore.remove( monitoredRecorder.getId() );
            return;
        }

        // After a failure, this pass blocks until the recorder's data sources are online and
        // recording, or until the wait limit passes, before its data is written again.
        if(isFailed){
            delayFailBackUntilRecordingStarts();
            isFailed = false;
        }

        // Marks the recorder online and clears any failure status, copying retention, stream
        // source and name from the fetched config and device; the stream source defaults to
        // primary when unset.
        MonitoredRecorderConfig updated = MonitoredRecorderConfig.builder( monitoredRecorder )
                .retentionLimit( config.getRetentionLimit() )
                .videoStreamSource( config.getVideoStreamSource().orElse( StreamSourceEnum.PRIMARY ) )
                .name( dev.getName().orElse( null ) )
                .state( DeviceStateEnum.ONLINE )
                .status( null )
                .build();
        // Written only on change or during a full resync, so an unchanged recorder does not
        // trigger store events or the callback on every pass.
        if ( fullResync || !updated.equals( monitoredRecorder ) ) {
            recorderConfigStore.put( updated.getId(), updated );
            onMonitorStateChange.accept( updated );
            recorderConfig.set( updated );

        }

        if ( fullResync ) {
            try ( SteppedTimeLogger log = new SteppedTimeLogger( LOG, 500, "Monitor full resync for %s",
                    recorderIp ) ) {
                fullResyncCleanup( assignments, schedules, timeTables, manualRecordings );
            }
        }

        // place all assignments in the state maintainer.
        // It will watch the state of the assignments and ensure it is kept up to date in the
        // underlying data store.
        try ( SteppedTimeLogger log = new SteppedTimeLogger( LOG, 100, "Monitor sync assignments for %s",
                recorderIp ) ) {
            // Replaces the tracked set with the current assignments, and the lambdas on
            // assignmentState apply adds, modifications and removals to deviceStore.
            // Collectors.toMap throws IllegalStateException if two assignments produce the same
            // qualified device id.
            assignmentState.update( assignments.getAssignments().stream()
                    .map( this::buildMonitoredDevice )
                    .filter( Optional::isPresent )
                    .map( Optional::get )
                    .collect(
                            Collectors.toMap( MonitoredDevice::getId, Function.identity() ) ) );
        }

        // timeTables was fetched in the same block whenever this URI is present, so it is non-null
        // here.
        if ( timeTablesUri.isPresent() ) {
            try ( SteppedTimeLogger log = new SteppedTimeLogger( LOG, 100, "Monitor sync timeTable for %s",
                    recorderIp ) ) {
                LOG.debug( "Syncing {} TimeTables from monitored VxS {}", timeTables.getTimetables().size(),
                        recorderIp );
                timeTables.getTimetables().stream()
                        .map( this::buildMonitoredTimeTable )
                        .forEach( sch -> timeTableStore
                                .put( QualifiedIdentity.makeId( sch.getTimeTable().getId(), recorderId ), sch ) );
            }
        }

        try ( SteppedTimeLogger log = new SteppedTimeLogger( LOG, 100, "Monitor sync schedules for %s",
                recorderIp ) ) {
            // Only schedules modified since the previous sync are present, except on a full
            // resync; deletions arrive through the WebSocket or the full-resync cleanup, not here.
            schedules.getSchedules().stream()
                    .map( this::buildRecordingSchedule )
                    .forEach( sch -> scheduleStore.put(
                            QualifiedIdentity.makeId( sch.getSchedule().getId(), recorderId ), sch ) );
        }

        if ( manualRecordingsUri.isPresent() ) {
            manualRecordings.getManualRecordings().forEach(
                    m -> {
                        // Both the manual recording's id and its owner are qualified with this
                        // recorder's id, so owner references stay consistent with the qualified
                        // ids used in the other stores.
                        String qid = QualifiedIdentity.makeId( m.getId(), recorderId );
                        manualRecordingStore.put( qid,
                                ManualRecording.builder( m )
                                        .id( qid )
                                        .owner( QualifiedIdentity.makeId( m.getOwner(), recorderId ) )
                                        .build()
                                        );
                    } );
        }

        // Reached only when the whole pass completed, so every early return or exception leaves
        // the timer expired and the next run syncs again.
        syncTimer.reset();
        if ( fullResync ) {
            fullResyncTimer.reset();
        }
    }

    /**
     * Blocks the sync thread while failing back: counts the assigned, enabled data sources once,
     * then polls every 10 seconds until as many are online and then as many are recording. One
     * 5-minute limit covers both waits. Each loop sleeps before its first poll, so the wait is at
     * least 20 seconds even if everything is already recording. A request failure here throws out
     * of sync() before isFailed is cleared, so the next sync waits again.
     */
    private void delayFailBackUntilRecordingStarts() {
        Timer failbackMaxTimer = Timer.createStarted( 5, TimeUnit.MINUTES );

        URI assignedDataSourcesUri = UriBuilder.fromUri(dataSourcesUri).
                queryParam("unassigned", false).queryParam("enabled", true).build();
        // Example: with 8 assigned sources, the first loop ends once 8 or more report online or
        // the limit passes, and the second ends on 8 recording or the same limit.
        int countOfAssignedSources = client.requestUri( assignedDataSourcesUri ).get( DataSources.class ).getDataSources().size();

        URI onlineDataSourcesUri = UriBuilder.fromUri(dataSourcesUri).
                queryParam("state", DeviceStateEnum.ONLINE).build();
        int countOfOnlineSources;
        do {
            SleepUtil.sleepForSeconds( 10 );
            countOfOnlineSources = client.requestUri( onlineDataSourcesUri )
                    .get( DataSources.class ).getDataSources().size();
        }
        while (!failbackMaxTimer.hasExpired() && countOfOnlineSources < countOfAssignedSources);
        LOG.info( "{} of {} DataSources are online on {}", countOfOnlineSources, countOfAssignedSources, recorderId );

        URI recordingDataSourcesUri = UriBuilder.fromUri(dataSourcesUri)
                .queryParam("recording",true).build();
        int countOfRecordingSources;
        do {
            SleepUtil.sleepForSeconds( 10 );
            countOfRecordingSources = client.requestUri( recordingDataSourcesUri ).get( DataSources.class )
                    .getDataSources().size();
        }
        while (!failbackMaxTimer.hasExpired() && countOfRecordingSources < countOfAssignedSources);
        LOG.info( "{} of {} DataSources are recording to {}", countOfRecordingSources, countOfAssignedSources, recorderId );

    }

    /**
     * Deletes store entries qualified with this recorder whose plain id no longer appears in the
     * freshly fetched lists; entries belonging to other recorders are filtered out by their
     * qualifying id. Example: store ids {s1, s2, s3} for this recorder against fetched {s1, s3}
     * removes only the qualified s2.
     */
    private void fullResyncCleanup( DeviceAssignments assignments,
            Schedules schedules,
            TimeTables timeTables,
            ManualRecordings manualRecordings ) {
        //  Handle assignment cleanup
        Set<String> keys = assignments.getAssignments()
                .stream()
                .map( this::deviceFromAssign )
                .filter( Optional::isPresent )
                .map( Optional::get )
                .map( Device::getId )
                .collect( Collectors.toSet() );
        Set<String> storeKeys = deviceStore.getKeySet()
                .stream()
                .map( QualifiedIdentity::parseId )
                .filter( k-> k.getQualifyingId().equals( recorderId ) )
                .map( k-> k.getId() )
                .collect( Collectors.toSet() );
        // The removal keys are rebuilt with makeId, matching the keys that sync() wrote.
        Sets.difference( storeKeys, keys )
                .stream()
                .map( k-> QualifiedIdentity.makeId( k , recorderId ) )
                .forEach( deviceStore::remove );

        //  Handle schedule cleanup
        keys = schedules.getSchedules()
                .stream()
                .map( s -> s.getId() ).collect( Collectors.toSet() );
        storeKeys = scheduleStore.getKeySet()
                .stream()
                .map( QualifiedIdentity::parseId )
                .filter( k-> k.getQualifyingId().equals( recorderId ) )
                .map( k-> k.getId())
                .collect(Collectors.toSet());
        Sets.difference( storeKeys, keys )
                .stream()
                .map( k-> QualifiedIdentity.makeId( k, recorderId ) )
                .forEach( scheduleStore::remove );

        //  Handle timeTable cleanup
        if ( timeTablesUri.isPresent() ) {
            keys = timeTables.getTimetables()
                    .stream()
                    .map( s -> s.getId() ).collect( Collectors.toSet() );
            storeKeys = timeTableStore.getKeySet()
                    .stream()
                    .map( QualifiedIdentity::parseId )
                    .filter( k-> k.getQualifyingId().equals( recorderId ) )
                    .map( k-> k.getId())
                    .collect(Collectors.toSet());
            Sets.difference( storeKeys, keys )
                    .stream()
                    .map( k-> QualifiedIdentity.makeId( k, recorderId ) )
                    .forEach( timeTableStore::remove );
        }

        //  Handle manualRecording cleanup
        if ( manualRecordingsUri.isPresent() ) {
            keys = manualRecordings.getManualRecordings()
                    .stream()
                    .map( m -> m.getId() )
                    .collect(Collectors.toSet());
            storeKeys = manualRecordingStore.getKeySet()
                    .stream()
                    .map( QualifiedIdentity::parseId )
                    .filter( k-> k.getQualifyingId().equals( recorderId ) )
                    .map( k-> k.getId())
                    .collect(Collectors.toSet());
            Sets.difference( storeKeys, keys )
                    .stream()
                    .map( k-> QualifiedIdentity.makeId( k, recorderId ) )
                    .forEach( manualRecordingStore::remove );
        }
    }

    /**
     * Returns the event property as a String, or an empty string when it is absent; a non-String
     * value would fail the cast.
     */
    private String getProperty( Event event, EventPropertyKey key ) {
        return Optional.ofNullable( event.getProperties().get( key.toString() ) )
                .map( String.class::cast )
                .orElse( "" );
    }

    /**
     * Receives removal notifications for the three situation types requested in subscribeForEvents
     * and deletes the matching qualified entries, so deletions take effect before the next sync.
     */
    private class InnerWebSocketListener implements SerenityWebSocketClient.MessageListener {

        @Override
        public synchronized void onEvents( Events events ) {
            // Only the first event in each batch is read; an empty batch would throw from get(0).
            Event event = events.getEvents().get( 0 );
            // Unrecognised situation types map to null and match none of the branches below, so
            // they are only logged.
            InternalSituationTypeEnum situation = InternalSituationTypeEnum
                    .fromString( event.getSituationType() )
                    .orElse( null );
            LOG.info( "Got event {} from {}", situation, recorderId );

            // handle schedule deletions
            if ( situation == InternalSituationTypeEnum.ADMIN_SCHEDULE_REMOVED ) {
                LOG.info( "Schedule removed from monitored recorder: {}", event.getProperties() );
                // A missing schedule id becomes an empty string, which is then qualified and
                // removed like any other id.
                String scheduleId = getProperty( event, EventPropertyKey.SCHEDULE_ID );
                String qid = QualifiedIdentity.makeId( scheduleId, recorderId );
                scheduleStore.remove( qid );
            }
            // handle manualRecording deletions
            else if ( situation == InternalSituationTypeEnum.SYSTEM_MANUAL_RECORDING_REMOVED ) {
                LOG.info( "ManualRecording removed from monitored recorder: {}", event.getProperties() );
                String manualRecordingId = getProperty( event, EventPropertyKey.MANUAL_RECORDING_ID );
                String qid = QualifiedIdentity.makeId( manualRecordingId, recorderId );
                manualRecordingStore.remove( qid );
            }
            // handle timeTable deletions
            else if ( situation == InternalSituationTypeEnum.ADMIN_TIMETABLE_REMOVED ) {
                LOG.info( "TimeTable removed from monitored recorder: {}", event.getProperties() );
                String timeTableId = getProperty( event, EventPropertyKey.TIMETABLE_ID );
                String qid = QualifiedIdentity.makeId( timeTableId, recorderId );
                timeTableStore.remove( qid );

            }
        }

        @Override
        public void onError( Throwable t ) {
            // just log the error
            LOG.warn( "WebSocket connected to {} encountered error", recorderId, t );
        }

        @Override
        public void onDisconnect() {
            // The next check() sees the flag cleared and resubscribes.
            webSocketConnected = false;
        }
    }

    /**
     * Rebuilds the client and rediscovers every resource URI from the recorder. Each step depends
     * on the one before: version negotiation must precede resource requests, and the /system
     * representation supplies the links used afterwards. A missing required link throws, which
     * check() turns into onFailure.
     */
    private void initialize() throws IOException {
        // Cleared so check() opens a new WebSocket against the possibly changed host right after
        // this returns.
        webSocketConnected = false;
        reopenClient();
        Versions versions = client.requestUri( "/system/versions" ).get( Versions.class );
        // Prefers API version 5.5 when the recorder lists it as supported, otherwise uses the
        // recorder's current version.
        String version = versions.getSupportedVersions().contains( "5.5" ) ? "5.5" : versions.getCurrentVersion();
        client.setVersion( version );

        // Requests /system with the recorder's own device embedded, saving a separate request for
        // it.
        URI sysEmbedDeviceByIp = UriBuilder.fromPath( "/system" )
                .queryParam( "embed", "{embed}" )
                .build( new EmbedParamBuilder()
                        .embed( SerenityRelationEnum.MELDAVIK_REL_DEVICE )
                        .build() );
        SystemRepresentation sys = client.requestUri( sysEmbedDeviceByIp ).get( SystemRepresentation.class );
        eventWssUri = sys.getLinkUri( SerenityRelationEnum.MELDAVIK_REL_EVENT_WSS )
                .orElseThrow( IllegalStateException::new );

        Device recorder = ( Device )sys.getEmbedded().get( SerenityRelationEnum.MELDAVIK_REL_DEVICE );
        // Optional.get here and below throws NoSuchElementException if the recorder omits the
        // link, failing the whole initialization.
        deviceUri = recorder.getLinkUri( SerenityRelationEnum.SELF ).get();

        Config cfg = client
                .requestUri( recorder.getLinkUri( SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION ).get() )
                .get( Config.class );
        configUri = cfg.getLinkUri( SerenityRelationEnum.MELDAVIK_REL_VXS ).get();

        DataStorage ds = client
                .requestUri( recorder.getLinkUri( SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE ).get() )
                .get( DataStorage.class );
        deviceAssignmentsUri = ds.getLinkUri( SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS ).get();
        // Devices and data sources are embedded in the assignment query so buildMonitoredDevice
        // usually needs no extra request per assignment.
        deviceAssignmentsUri = UriBuilder.fromUri( deviceAssignmentsUri )
                .queryParam( "embed", "{embed}" )
                .build( new EmbedParamBuilder()
                        .embed( SerenityRelationEnum.MELDAVIK_REL_DEVICE, "theHaxxAreInsane", Boolean.TRUE )
                        .embed( SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES )
                        .build() );

        schedulesUri = sys.getLinkUri( SerenityRelationEnum.MELDAVIK_REL_SCHEDULES ).get();
        // The schedule query embeds resources and is scoped to this system's id; sync later adds
        // modified_since to it.
        schedulesUri = UriBuilder.fromUri( schedulesUri )
                .queryParam( "embed", "{embed}" )
                .queryParam( "_system_id", sys.getId() )
                .build( new EmbedParamBuilder()
                        .embed( SerenityRelationEnum.MELDAVIK_REL_RESOURCES )
                        .build() );

        timeTablesUri = sys.getLinkUri( SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES );
        manualRecordingsUri = sys.getLinkUri( SerenityRelationEnum.MELDAVIK_REL_MANUAL_RECORDINGS );

        // Unlike time tables and manual recordings, data sources are required because
        // delayFailBackUntilRecordingStarts queries them.
        dataSourcesUri = sys
                .getLinkUri( SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES )
                .orElseThrow( IllegalStateException::new );
    }

    /**
     * Closes any previous WebSocket client, asks the recorder for a notification channel covering
     * schedule, time-table and manual-recording removals, and connects to the URI returned in the
     * Location header. Any failure is logged and leaves webSocketConnected false, so the next
     * check() retries.
     */
    private void subscribeForEvents() throws IOException {
        if ( wsClient != null ) {
            wsClient.close();
        }

        NotificationRequest req = NotificationRequest.builder()
                .addSituationTypes( InternalSituationTypeEnum.ADMIN_SCHEDULE_REMOVED.getType() )
                .addSituationTypes( InternalSituationTypeEnum.ADMIN_TIMETABLE_REMOVED.getType() )
                .addSituationTypes( InternalSituationTypeEnum.SYSTEM_MANUAL_RECORDING_REMOVED.getType() )
                .userNotification( false )
                .build();
        try ( SerenityResponse resp = client.requestUri( eventWssUri ).post( req ); ) {
            URI wssUri = URI.create( resp.getLocation() );
            // The WebSocket client targets the same host and port as the REST client, using the
            // host from the current config.
            wsClient = clientBuilder
                    .target( recorderConfig.get().getHost().toString(), 9443, true )
                    .buildWebSocketClient( wssUri, new InnerWebSocketListener() );
            webSocketConnected = true;
        }
        catch ( Exception ex ) {
            LOG.warn( "Failed to connect WebSocket to {}", recorderId, ex );
        }
    }

    /**
     * Reads the current config, which may be replaced concurrently by ConfigListener, onFailure or
     * sync.
     */
    MonitoredRecorderConfig getRecorder() {
        return recorderConfig.get();
    }

    /**
     * Replaces the config without clearing initialized, so the client keeps its old host and
     * credentials until the next re-initialization.
     */
    void updateRecorderConfig( MonitoredRecorderConfig config ) {
        recorderConfig.set( config );
    }

    /**
     * Time of the last check request that completed without an exception; starts at the epoch.
     */
    DateTime getLastContactTime() {
        return lastContact;
    }

    /**
     * Time until next sync.
     *
     * @return next sync time.
     */
    Duration getNextSyncTime() {
        // Delegates to the sync timer, which sync resets after a successful pass and onFailure
        // expires.
        return syncTimer.remaining();
    }

    /**
     * Closes the WebSocket client, if one was built, and the store listener registered in the
     * constructor, through Suppressor.
     */
    public void cleanUp() {
        Suppressor.start()
                .conditionallyDoSuppressed( wsClient != null, () -> wsClient.close() )
                .doSuppressed( configListener::close )
                .finish();
    }
}
