/*
 * Builds and runs a media pipeline for one camera data source, and hands out a separate copy of
 * each track to consumers. On the first successful initIfNecessary, data flows from the camera
 * source through the bitrate tracker into a track demuxer. From there each track passes through a
 * packet-loss monitor and a health monitor into its own Replicator, and getTrackSource creates
 * consumer sources from these replicators. Initialization, the multicast client count and the
 * isStreaming switch are guarded by one lock. isTimedOut disconnects the internal streams when
 * only multicast clients remain, and getTrackSource reconnects them. Bitrate events are published
 * only while streaming and after the trust timer has expired.
 */
package com.meldavik.vms.driver.management;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.reception.PacketlossMonitor;
import com.meldavik.stargate.media.pipeline.util.BitrateTracker;
import com.meldavik.stargate.media.pipeline.util.PipelineHealthMonitor;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.vms.business.api.BitrateEvent;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.NoSuchDeviceException;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.media.access.api.DataSourceNotFoundException;
import com.meldavik.vms.media.access.api.DataSourceNotReadyException;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.session.management.api.AbstractSession;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.threading.AdvancedLock;
import com.meldavik.vms.vxs.api.event.StreamLossEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a single JUDI source and a pool of replicated data sources,
 * one per track.
 */
public class JudiInternalDataSession extends AbstractSession implements MediaDataSource {

    /**
     * Queue size given to every per-track Replicator.
     */
    private static final int REPLICATOR_QUEUE_SIZE = 5000;
    private static final Logger LOG = LoggerFactory.getLogger(JudiInternalDataSession.class);
    /**
     * Silence period each track's health monitor is constructed with.
     */
    private static final Duration STREAM_TIMEOUT = Duration.standardSeconds(3);
    /**
     * Used both as the base session timeout and as the wait for the lock in initIfNecessary.
     */
    private static final int ACTIVE_TIMEOUT_SECONDS = 15;
    /**
     * Set by getTrackSource and cleared by isTimedOut, which buys one extra refresh before the
     * base timeout is consulted.
     */
    private boolean active = true;
    private Collection<PipelineHealthMonitor> monitors = Collections.emptyList();
    private Pipeline pipeline = Pipeline.EMPTY;
    private JudiCameraSource cameraSource;
    /**
     * Keyed by track number starting at 1, so its size is the track count and stays 0 until tracks
     * are built.
     */
    private Map<Integer, Replicator> replicators = new HashMap<>();
    private String deviceId;
    private String dataInterfaceId;
    private DataSource source;
    private boolean initialized = false;
    /**
     * Starts expired so the first call initializes at once; a runtime failure resets it, and for
     * the next 10 seconds calls fail with DataSourceNotReadyException.
     */
    private Timer initRetryTimer = Timer.createExpired(10, TimeUnit.SECONDS);
    /**
     * Set when the driver or device lookup fails; isHealthy then reports unhealthy once the retry
     * timer has expired.
     */
    private boolean notFound = false;
    private AdvancedLock lock = new AdvancedLock();
    private List<PacketlossMonitor> packetlossMonitors = new ArrayList<>();
    private BitrateTracker bitrateTracker = new BitrateTracker();
    /**
     * Bitrate events are withheld until it expires, 15 seconds after each reset in initIfNecessary
     * and activateStreamingIfNecessary.
     */
    private Timer bitrateTrackerTrustTimer = Timer.createExpired(15, TimeUnit.SECONDS);
    private DriverManager driverManager;
    private int dataSourceNumber;

    /**
     * Open handles from establishMulticastSession; changed only under the lock.
     */
    private int multicastClients = 0;

    /**
     * False while the multicast streams are disconnected because only multicast clients remain;
     * sendBitrateUpdate and isHealthy both branch on it.
     */
    private boolean isStreaming = false;

    /**
     * EventConsumer to be able to publish events about bitrate and network
     * status.
     */
    private EventConsumer eventConsumer;

    public JudiInternalDataSession(String sessionId, 
            String deviceId, String dataSourceId, DriverManager driverManager, 
            int dataSourceNumber, EventConsumer eventConsumer) {
        // The base session gets ACTIVE_TIMEOUT_SECONDS as its timeout.
        super(sessionId, dataSourceId, ACTIVE_TIMEOUT_SECONDS);
        this.deviceId = deviceId;
        this.driverManager = driverManager;
        this.dataSourceNumber = dataSourceNumber;
        this.eventConsumer = eventConsumer;
    }

    /**
     * Initializes the data source if it has not already been initialized.
     * 
     * @throws DataSourceNotFoundException if the data source is not found when initializing
     * @throws DataSourceNotReadyException if the data source is otherwise not ready to be initialized 
     */
    public void initIfNecessary() throws DataSourceNotFoundException {
        // The whole check-and-build runs under the lock, so a second caller waits and then returns
        // at the initialized check instead of building a second pipeline.
        try (Resource unlocker = lock.tryLock(ACTIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            if (initialized) {
                return;
            } else if (initRetryTimer.hasExpired()) {
                ImmutableList.Builder<PipelineHealthMonitor> monitorsBuilder = ImmutableList.builder();
                try {
                    LOG.debug("Starting internal data session for {}/{}", getDataSourceId(), dataSourceNumber);
                    
                    // This lookup is where DriverNotFoundException or NoSuchDeviceException arises
                    // for the catch below.
                    source = driverManager.findDataSourceForIdAndNumber(deviceId, getDataSourceId(), dataSourceNumber);
                    dataInterfaceId = source.getId();
                    
                    cameraSource = new JudiCameraSource(source);
                    TrackDemuxer demuxer = new TrackDemuxer();
                    
                    // Main path: camera source, then bitrate tracker, then the demuxer that splits
                    // packets by track.
                    Pipeline.Builder builder = Pipeline.builder()
                            .source(cameraSource) 
                            .transform(bitrateTracker)
                            .sink(demuxer);
                    // Tracks are numbered from 1, matching the replicator keys and the bounds
                    // checked in getTrackSource.
                    for (int i=1; i<=cameraSource.getNumberOfTracks(); i++) {
                        String threadName = String.format("MediaStreaming-(%s)[%d][%d]", getDataSourceId(), dataSourceNumber, i);
                        PipelineHealthMonitor monitor = new PipelineHealthMonitor(STREAM_TIMEOUT, String.format("%s (track: %d)", dataInterfaceId, i));
                        monitorsBuilder.add(monitor);
                        PacketlossMonitor plm = new PacketlossMonitor();
                        packetlossMonitors.add(plm);
                        Replicator replicant = new Replicator(threadName);
                        replicant.setQueueSize(REPLICATOR_QUEUE_SIZE);
                        replicators.put(i, replicant); 
                        // Each track's demuxer channel becomes a further source in the same
                        // pipeline, ending in that track's replicator.
                        builder.source(demuxer.getChannelAdapter(i)) 
                            .transform(plm)
                            .transform(monitor)
                            .sink(replicant);
                    }
                    pipeline = builder.build();
                    pipeline.start();
                    // Restarts the trust window so no bitrate event goes out for 15 seconds after
                    // the pipeline starts.
                    bitrateTrackerTrustTimer.reset();
                    monitors = monitorsBuilder.build();
                                        
                    isStreaming = true;
                    initialized = true;
                    // Subscribed only after the pipeline has started and the flags are set, so
                    // sendBitrateUpdate sees isStreaming as true.
                    bitrateTracker.subscribeToBitrateUpdates(this::sendBitrateUpdate);
                } catch (DriverNotFoundException | NoSuchDeviceException e) {
                    // The retry timer is not reset here, so the next call tries the lookup again
                    // straight away.
                    notFound = true;
                    throw new DataSourceNotFoundException(e);
                } catch (RuntimeException e) {
                    // Stops whatever had started; if building failed first, the pipeline is still
                    // Pipeline.EMPTY.
                    pipeline.stop();
                    // Blocks further attempts for 10 seconds.
                    initRetryTimer.reset();
                    throw e;
                }
            } else {
                throw new DataSourceNotReadyException("Data session is in an error state awaiting retry");
            }
        } catch (RuntimeException e) {
            // Runtime failures, including those rethrown above, reach callers as
            // DataSourceNotReadyException.
            throw new DataSourceNotReadyException(e);
        }
    }

    /**
     * Returns the current bitrate of data flowing through the session.
     * 
     * @return the current bitrate
     */
    public double getBitRate() {
        return bitrateTracker.getBitRate();
    }
    
    /**
     * Sends a bitrate update to the event consumer topic.
     * 
     * @param newValue the update being sent.
     */
    private void sendBitrateUpdate(Double newValue) {
        // Drops updates while the streams are disconnected or inside the trust window.
        if (isStreaming && bitrateTrackerTrustTimer.hasExpired()) {
            BitrateEvent event = BitrateEvent.builder()
                    .bitrate(newValue.intValue())
                    .dataInterfaceNumber(dataSourceNumber)
                    .dataSourceId(getDataSourceId())
                    .build();
            eventConsumer.addEvent(EventTopicEnum.INTERNAL_BITRATE, event);
        }
    }

    @Override
    public void shutdown() {
        // Both steps are attempted even if destroying the lock throws.
        Suppressor.start()
            .doSuppressed(lock::destroy)
            .doSuppressed(pipeline::stop)
        .finish();
    }

    @Override
    public void onUnhealthyEnd() {
        // A loss is only reported for a session whose pipeline was built.
        if (initialized) {
            LOG.info("Stream lost on {} : {}", deviceId, dataInterfaceId);
            eventConsumer.addEvent(
                    EventTopicEnum.INTERNAL_STREAM_STATUS,
                    StreamLossEvent.builder()
                            .dataSourceId(getDataSourceId())
                            .build());
        }
    }

    @Override
    public boolean isTimedOut() {
        // A session that never initialized is never reported as timed out.
        if (!initialized) {
            return false;
        }

        // Any replicator with a client keeps the session alive without taking the lock.
        for (Replicator repl : replicators.values()) {
            if (repl.getClientCount() > 0) {
                return false;
            }
        }
        // If the lock cannot be had or disconnecting throws, the warning below is logged and the
        // active check still runs.
        try (Resource locked = lock.tryLock(10, TimeUnit.SECONDS)) {
            // multicast clients keep the session alive, but the internal pipes are not needed
            if (multicastClients > 0) {
                if (isStreaming) {
                    LOG.info("Disconnecting pipes since not needed");
                    // Disconnects once; isStreaming is false afterward, so later calls only return
                    // false.
                    source.disconnectMulticastStreams();
                    isStreaming = false;
                }
                return false;
            }
        } catch (RuntimeException e) {
            LOG.warn("Caught exception while attempting to disconnect multicast stream", e);
        }
        // Two phases: the first idle check after activity clears the flag and refreshes, and only
        // a second idle check defers to the base timeout.
        if (active) {
            active = false;
            refresh();
            return false;
        } else {
            return super.isTimedOut();
        }
    }
    
    private void activateStreamingIfNecessary() {
        try (Resource locked = lock.tryLock(10, TimeUnit.SECONDS)) {
            if (!isStreaming) {
                // Only multicast sources are reconnected; for others, only the bitrate state and
                // flag are reset.
                if (source.getMulticastConnectionInformation().isPresent()) {
                    source.connectMulticastStreams();
                }
                // Clears readings taken before the pause so the next events describe the resumed
                // stream.
                bitrateTracker.reset();
                bitrateTrackerTrustTimer.reset();
                isStreaming = true;
            }
        }
        
    }

    public Source getTrackSource(int trackNumber, boolean awaitOnStop) {
        LOG.debug("Getting replicated source for track {} of {}", trackNumber, getSessionId());
        // Before initialization the track count is 0, so every track number fails this check.
        Preconditions.checkArgument(trackNumber > 0, "Track number must be positive");
        Preconditions.checkArgument(trackNumber <= getTrackCount(), "Specified track does not exist");
        active = true;
        // The consumer source is created before reconnecting, so it is already registered on the
        // replicator when data resumes.
        Source src = replicators.get(trackNumber).createSource(awaitOnStop);
        activateStreamingIfNecessary();
        return src;
    }

    @Override
    public boolean isHealthy() {
        if (initialized) {
            if (isStreaming) {
                // While streaming, every track's monitor must be healthy; while disconnected, the
                // monitors see no data, so the source is asked instead.
                return monitors.stream().allMatch(PipelineHealthMonitor::isHealthy);
            } else {                
                return source.isSessionHealthy();
            }
        }
        // Before initialization: healthy unless the lookup failed and the retry timer has expired.
        return !notFound || !initRetryTimer.hasExpired();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getTrackCount() {
        return replicators.size();
    }
    
    public MediaType getMediaType() {
        return cameraSource.getMediaType();
    }
    
    public Optional<String> getTrackFmtp(int trackNumber) {
        // Track numbers here are 1-based and the camera source's are 0-based, so track 1 asks for
        // index 0.
        return cameraSource.getTrackFmtp(trackNumber - 1);
    }
    
    public int getClockRate() {
        return cameraSource.getClockRate();
    }
    
    public void requestSyncPoint() {
        try {
            cameraSource.requestSyncPoint();
        } catch (RuntimeException e) {
            LOG.warn("Caught exception while requesting sync point:", e);
        }
    }
    
    public Optional<MulticastInformation> getMulticastConnectionInformation() {
        return source.getMulticastConnectionInformation();
    }
    
    public String getSsrc() {
        return cameraSource.getSsrc();
    }
    
    public double getPacketLoss() {
        // Mean loss proportion over tracks, e.g. 0.02 and 0.04 give 0.03; with no monitors this is
        // 0/0, which is NaN.
        double total = 0;
        for (PacketlossMonitor plm : packetlossMonitors) {
            total += plm.getPacketLossProportion();
        }
        return total / packetlossMonitors.size();
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(JudiInternalDataSession.class)
                .add("clients", replicators.values().stream().mapToInt(Replicator::getClientCount).average().orElse(0))
                .toString();
    }
    
    public Optional<Resolution> getResolution() {
        return cameraSource.getResolution();
    }
    
    public Optional<Double> getFrameRate() {
        return cameraSource.getFrameRate();
    }

    @Override
    public DiagnosticContext getDiagnosticContext() {
        // The session's state at the time of asking, with the device and data interface it reads.
        return new DiagnosticContext("driver.data.session", getSessionId())
                .put("deviceId", deviceId)
                .put("dataInterfaceId", dataInterfaceId)
                .put("initialized", initialized)
                .put("streaming", isStreaming);
    }
    
    public Resource establishMulticastSession() {
        // Only multicast sources can be counted this way.
        Preconditions.checkState(source.getMulticastConnectionInformation().isPresent(), "Only usable with multicast data sources");
        // The lock is released when this block returns; the returned handle retakes it to
        // decrement, and each close decrements once more.
        try (Resource res = lock.tryLock(10, TimeUnit.SECONDS)) {
            multicastClients++;
            return () -> {
                try (Resource locked = lock.tryLock(10, TimeUnit.SECONDS)) {
                    multicastClients--;
                }
            };
        }
    }

    public int getReplicatorClientCount() {
        // The largest client count of any single track, or 0 before initialization.
        return replicators.values().stream().mapToInt(Replicator::getClientCount).max().orElse(0);
    }

    public int getMulticastClientCount() {
        return multicastClients;
    }
}
