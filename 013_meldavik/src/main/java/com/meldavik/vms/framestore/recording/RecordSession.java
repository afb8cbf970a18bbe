/*
 * Records one media data source to disk through a single media pipeline built in the constructor,
 * with one branch per track. For each track it inserts an open SegmentInfo row, then chains health
 * monitoring, RTP sanitizing, packet-loss counting, depacketizing and a TimeBufferTransform into a
 * RoutingSink. The sink's selection sources feed FileWriterSinks: for video an I-frame index, an
 * I-frame-only stream and the remaining frames; for other types one writer with all frames. The
 * per-track monitors and transforms are kept in lists that the status methods aggregate. stop()
 * halts the pipeline, then either closes the open segments with the recorded time range or deletes
 * them when nothing was kept.
 */
package com.meldavik.vms.framestore.recording;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.PacketlossMonitor;
import com.meldavik.stargate.media.pipeline.reception.RtpClock;
import com.meldavik.stargate.media.pipeline.reception.RtpUdpSanitizer;
import com.meldavik.stargate.media.pipeline.util.PipelineHealthMonitor;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.recorder.api.ImportSession;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.serenity.types.GapReasonEnum;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.api.event.PacketlossEvent;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.GapInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.net.util.Base64;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.base.AbstractInstant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordSession implements ImportSession {

    /**
     * The index writer takes this entry count and INDEX_FILE_SIZE, while the other writers take
     * theirs from getIndexCount and getFileSize.
     */
    public static final int INDEX_INDEX_COUNT = 15000;
    public static final int INDEX_FILE_SIZE = 20 * 1024 * 1024;
    private static final Logger LOG = LoggerFactory.getLogger(RecordSession.class);
    private static final int VIDEO_FILE_SIZE = 50 * 1024 * 1024;
    private static final int AUDIO_FILE_SIZE = 20 * 1024 * 1024;
    private static final int METADATA_FILE_SIZE = 20 * 1024 * 1024;
    private static final int VIDEO_INDEX_COUNT = 50000;
    private static final int AUDIO_INDEX_COUNT = 20000;
    private static final int METADATA_INDEX_COUNT = 20000;
    /**
     * Passed to each track's PipelineHealthMonitor, which isHealthy consults for non-metadata
     * streams.
     */
    private static final Duration STREAM_TIMEOUT = Duration.standardSeconds(15);

    private static final Duration PACKETLOSS_TARGET_TIME = Duration.standardMinutes(15);
    /**
     * A proportion, not a percent: 0.005 means 0.5% loss averaged over the tracks.
     */
    private static final double PACKETLOSS_REPORT_THRESHOLD = 0.005;
    /**
     * Stamps each depacketized frame with the packet buffer's time reference, or the current time
     * when the buffer has none, so time buffering and jump detection downstream always see a time.
     */
    private static RtpClock recordRtpClock = (packet, buf) -> frame -> frame.setTimeReference(buf.getTimeReferenceOpt().orElse(DateTime.now()));
    /**
     * Non-exclusive catch-all; it is registered last on the router, so for video it only receives
     * buffers the exclusive iFramesOnly criterion did not take.
     */
    private static RoutingSink.SelectionCriteria allFrames = new RoutingSink.SelectionCriteria() {
        @Override
        public boolean select(WrappedBuffer buf) {
            return true;
        }

        @Override
        public boolean isExclusive() {
            return false;
        }
    };
    /**
     * Exclusive: once it selects a clean point, RoutingSink skips every selection source
     * registered after it for that buffer, keeping I-frames out of the all-frames writer.
     */
    private static RoutingSink.SelectionCriteria iFramesOnly = new RoutingSink.SelectionCriteria() {
        @Override
        public boolean select(WrappedBuffer buf) {
            return buf.getIsCleanPoint().orElse(false);
        }

        @Override
        public boolean isExclusive() {
            return true;
        }
    };
    /**
     * Built and started at the end of the constructor; stop() halts it.
     */
    private Pipeline pipeline;
    /**
     * Picks about one clean point per 14983 ms for the index writer; one instance is shared by all
     * tracks of the session, so a boundary crossed on any track arms the next clean point on every
     * track. Example: an I-frame at 10:00:00.000 is selected and moves nextSelection to
     * 10:00:14.983; an I-frame at 10:00:10 is skipped, and the one at 10:00:15 re-arms and is
     * selected.
     */
    private static class IndexSelector {
        private static final Duration selectionInterval = Duration.millis(14983);

        /**
         * Starts at the epoch, so the first clean point always passes the time check.
         */
        private DateTime nextSelection = new DateTime(0);
        private Set<InnerSelector> selectors = new HashSet<>();

        RoutingSink.SelectionCriteria getSelector() {
            InnerSelector selector = new InnerSelector();
            selectors.add(selector);
            return selector;
        }

        /**
         * Synchronized because the selectors of different tracks share nextSelection; every clean
         * point must carry a time reference, since Optional.get throws otherwise.
         */
        private synchronized void superSelect(WrappedBuffer buf) {
            boolean ret = nextSelection.isBefore(buf.getTimeReferenceOpt().get());
            if (ret) {
                selectors.forEach(sel -> sel.selectNext = true);
                nextSelection = buf.getTimeReferenceOpt().get().plus(selectionInterval);
            }
        }

        private class InnerSelector implements RoutingSink.SelectionCriteria {
            /**
             * Set by superSelect at each boundary and cleared after one selection, so each track
             * indexes at most one clean point per interval.
             */
            boolean selectNext = true;

            @Override
            public boolean select(WrappedBuffer buf) {
                boolean ret;
                if (buf.getIsCleanPoint().orElse(false)) {
                    // Runs before the flag is read, so the clean point that crosses the boundary
                    // is itself selected.
                    superSelect(buf);

                    if (selectNext) {
                        LOG.debug("Selecting buf at {}", buf.getTimeReferenceOpt().get());
                        ret = true;
                        selectNext = false;
                    } else {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
                return ret;
            }

            @Override
            public boolean isExclusive() {
                return false;
            }
        }
    }
    /**
     * One entry per track, in track order; isHealthy and getBitRate loop over these.
     */
    private Collection<PipelineHealthMonitor> healthMonitors = new ArrayList<>();
    private Collection<PacketlossMonitor> packetlossMonitors = new ArrayList<>();
    /**
     * Holds only the track sources that are Replicator sources; getDroppedBufferCount sums and
     * resets their drop counters.
     */
    private Collection<Replicator.ReplicatorSource> replicatorSources = new ArrayList<>();
    /**
     * One per track; their first and last keep times give the recorded range used by stop() and
     * the getters below.
     */
    private List<TimeBufferTransform> timeBufferTransforms = new ArrayList<>();
    private DataSourceInfo dataSource;
    /**
     * Indexed from zero, so track i sits at index i - 1; filled for every media type, but placed
     * in the pipeline only for video.
     */
    private List<LatestIFrame> latestIFrames = new ArrayList<>();
    private MediaDataSource src;
    /**
     * Single-threaded, so gap inserts from reportTimeJumpGap and whatever each FilesProxy submits
     * run one after another.
     */
    private ExecutorService dbUpdateExecutor;
    private DataStore datastore;
    private EventManager eventManager;
    private DiagnosticContext diagnosticContext;
    private MediaSourceEnum mediaSrc;
    private MediaType mediaType;
    /**
     * Ids of the segments inserted by the constructor; stop() updates or deletes exactly these
     * rows.
     */
    private List<Long> openSegmentIds = new ArrayList<>();
    /**
     * delaySeconds above zero together with a non-null eventManager turns on delayed keeping and
     * gap reporting for every track; a DataStoreException from a segment insert aborts
     * construction.
     */
    public RecordSession(DataStore datastore, MediaDataSource src, VolumeManager volumeManager, DataSourceInfo dataSource, DataStorageInfo recorder,
                         EventManager eventManager, int delaySeconds, MediaSourceEnum mediaSrc, DateTime startTime) throws DataStoreException {
        this.datastore = datastore;
        this.eventManager = eventManager;
        this.src = src;
        this.dataSource = dataSource;
        this.mediaSrc = mediaSrc;
        this.dbUpdateExecutor = Executors.newSingleThreadExecutor();
        diagnosticContext = new DiagnosticContext("record.session", String.format("%s-%s", dataSource.getId(), mediaSrc));
        diagnosticContext.put("src", src.getDiagnosticContext());
        try (DbTransaction tx = datastore.beginReadWriteTransaction();
             Transaction<RuntimeException> rollback = Transaction.begin()) {
            String dataSourceId = dataSource.getId();
            LOG.debug("Starting record session for {}", dataSourceId);

            mediaType = src.getMediaType();

            IndexSelector indexSelector = new IndexSelector();

            Pipeline.Builder builder = Pipeline.builder();
            // If construction fails, builds a pipeline from whatever was added so far and stops
            // it.
            rollback.registerRollbackAction(() -> {
                builder.build().stop();
            });
            // Example: id "cam1" encodes to "Y2FtMQ==", so track 1 is written under Y2FtMQ==/1;
            // all writers of a track share this path and segment.
            String encodedId = Base64.encodeBase64StringUnChunked(dataSourceId.getBytes(StandardCharsets.UTF_8));

            Optional<Resolution> resolution = src.getResolution();
            // Track numbers are 1-based, matching getTrackFmtp, getTrackSource and the path.
            for (int i = 1; i <= src.getTrackCount(); i++) {
                // A source without resolution stores null dimensions, and an absent fmtp becomes
                // an empty string.
                SegmentInfo segment = datastore.insert(SegmentInfo.builder().codecType(mediaType.toString()).fmtp(src.getTrackFmtp(i).orElse(""))
                        .trackId(i).dataSource(dataSource)
                        .xDimension(resolution.map(r -> r.getWidth()).orElse(null))
                        .yDimension(resolution.map(r -> r.getHeight()).orElse(null))
                        .framerate(src.getFrameRate().orElse(null))
                        .mediaSource(mediaSrc)
                        .startTime(startTime)
                        .build());
                // A segment returned without an id is written to but never updated or removed by
                // stop().
                segment.getSegmentId().ifPresent(openSegmentIds::add);
                Path path = Paths.get(encodedId, Long.toString(i));
                String id = String.format("Record session for %s [%s] track %d", dataSourceId, dataSource.getParent().getHost(), i);

                PipelineHealthMonitor phm = new PipelineHealthMonitor(STREAM_TIMEOUT, id);
                PacketlossMonitor plm = new PacketlossMonitor(PACKETLOSS_TARGET_TIME);

                LatestIFrame lif = new LatestIFrame();

                healthMonitors.add(phm);
                packetlossMonitors.add(plm);
                latestIFrames.add(lif);

                Source trackSource = src.getTrackSource(i, true);
                 if (trackSource instanceof Replicator.ReplicatorSource) {
                     replicatorSources.add((Replicator.ReplicatorSource) trackSource);
                 }
                // Order per track: the health monitor sees raw packets, then they are sanitized,
                // loss is counted, and the depacketizer builds frames stamped by recordRtpClock.
                builder.source(trackSource, id)
                        .transform(phm)
                        .transform(getRtpSanitizer())
                        .transform(plm)
                        .transform(MediaDepacketizer.builder(mediaType)
                                .withClock(recordRtpClock)
                                .withFrameStartDetector(MediaDepacketizer.timestampDemarcator())
                                .build());
                if (mediaType.is(MediaType.ANY_VIDEO_TYPE)) {
                    builder.transform(lif);
                }
                TimeBufferTransform transform = new TimeBufferTransform(delaySeconds, TimeUnit.SECONDS);

                BiConsumer<DateTime, DateTime> gapCallback;
                // With a delay and an event manager, the transform is registered for events and
                // time jumps become gap rows; otherwise keepAll is set and jumps are only used to
                // start new files.
                if (delaySeconds > 0 && eventManager != null) {
                    transform.register(eventManager, dataSource.getId());
                    gapCallback = this::reportTimeJumpGap;
                } else {
                    transform.keepAll();
                    gapCallback = (from, to) -> {
                    };
                }

                builder.transform(transform);
                // Every writer of this track reads the transform's last keep time through this
                // supplier.
                Supplier<Optional<DateTime>> metaFileEndSupplier = transform::getLastKeepTime;
                timeBufferTransforms.add(transform);
                RoutingSink router = new RoutingSink(id, gapCallback, mediaType);
                builder.sink(router);
                // Stays false for non-video, whose single writer receives every frame.
                boolean pFramesOnly = false;
                if (mediaType.is(MediaType.ANY_VIDEO_TYPE)) { // I-frame selection only for video
                    // Registration order on the router is routing order: index selector, then
                    // exclusive iFramesOnly, then allFrames; swapping them would hide I-frames
                    // from the index or send them to the all-frames writer.
                    builder.source(router.getSelectionSource(indexSelector.getSelector()));
                    builder.sink(new FileWriterSink(INDEX_FILE_SIZE, INDEX_INDEX_COUNT,
                            new FilesProxy(datastore, volumeManager, segment, recorder, path, dbUpdateExecutor), false, true, metaFileEndSupplier));

                    builder.source(router.getSelectionSource(iFramesOnly));
                    builder.sink(new FileWriterSink(getFileSize(mediaType), getIndexCount(mediaType),
                            new FilesProxy(datastore, volumeManager, segment, recorder, path, dbUpdateExecutor), false, false, metaFileEndSupplier));
                    // True because the exclusive I-frame route above takes every clean point
                    // before allFrames is asked.
                    pFramesOnly = true;
                }

                builder.source(router.getSelectionSource(allFrames));
                builder.sink(new FileWriterSink(getFileSize(mediaType), getIndexCount(mediaType),
                        new FilesProxy(datastore, volumeManager, segment, recorder, path, dbUpdateExecutor), pFramesOnly, false, metaFileEndSupplier));
            }
            // Commits the segment inserts before the pipeline starts writing into them.
            tx.commitAndClose();
            pipeline = builder.build();
            pipeline.start();
            // Asked only after start, so the sync point reaches a running pipeline.
            src.requestSyncPoint();
            // Reached only after every step succeeded; a throw earlier leaves the stop action
            // registered.
            rollback.end();
        }
    }

    /**
     * Metadata streams get MetadataFlushingRtpUdpSanitizer; audio and video share the
     * RtpUdpSanitizer settings.
     */
    private Transform getRtpSanitizer() {
        return mediaType.is(MediaType.ANY_APPLICATION_TYPE) ? new MetadataFlushingRtpUdpSanitizer() : new RtpUdpSanitizer(100, 1000);
    }

    /**
     * Queued on dbUpdateExecutor, so the router does not wait for the insert. If any replicator
     * source dropped buffers since the last count, the gap is stored as WRITE_ERROR instead of
     * TIME_JUMP; the count is reset by reading it.
     */
    private void reportTimeJumpGap(DateTime from, DateTime to) {
        dbUpdateExecutor.submit((RunnableWithCatch) () -> {
            GapReasonEnum reason = GapReasonEnum.TIME_JUMP;
            if (getDroppedBufferCount() != 0) {
                reason = GapReasonEnum.WRITE_ERROR;
                AlwaysLogger.log("Writes too slow: data loss on {}", dataSource.getName().orElseGet(dataSource::getId));
            }
            LOG.debug("Creating [{}] gap for datasource [{}] from [{}] to [{}]", reason, dataSource.getName(), from, to);
            datastore.insert(GapInfo.builder()
                    .dataSource(dataSource)
                    .reason(reason)
                    .startTime(from)
                    .endTime(to)
                    .build());
        });
    }

    /**
     * Video is tested first, then application (metadata); every other type, not only audio, gets
     * the audio value, and getFileSize follows the same order.
     */
    public static int getIndexCount(MediaType type) {
        if (type.is(MediaType.ANY_VIDEO_TYPE)) {
            return VIDEO_INDEX_COUNT;
        } else if (type.is(MediaType.ANY_APPLICATION_TYPE)) {
            return METADATA_INDEX_COUNT;
        } else
        {
            return AUDIO_INDEX_COUNT;
        }
    }

    public static int getFileSize(MediaType type) {
        if (type.is(MediaType.ANY_VIDEO_TYPE)) {
            return VIDEO_FILE_SIZE;
        } else if (type.is(MediaType.ANY_APPLICATION_TYPE)) {
            return METADATA_FILE_SIZE;
        }  else {
           return AUDIO_FILE_SIZE;
        }
    }

    /**
     * Metadata streams report the source's own health; other streams are healthy only when every
     * track's monitor is, which is true with no tracks, and any exception counts as unhealthy.
     */
    public boolean isHealthy() {
        try {
            if (mediaType.is(MediaType.ANY_APPLICATION_TYPE)) {
                boolean isHealthy = src.isHealthy();
                LOG.debug("Stream media type [{}] of datasource [{}]:[{}] is healthy: [{}]", mediaType, dataSource.getId(), getDeviceIp(), isHealthy);
                return isHealthy;
            }

            for (PipelineHealthMonitor phm : healthMonitors) {
                if (!phm.isHealthy())
                {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LOG.warn("Failed to check if session is healthy", e);
            return false;
        }
    }

    @Override
    public void stop() {
        // Each step runs even if an earlier one throws, and failures are logged as warnings. The
        // pipeline stops first so no frames arrive while the range is read; shutdown lets queued
        // database tasks finish but accepts no new ones.
        Suppressor.start()
                .doSuppressed(() -> pipeline.stop())
                .doSuppressed(dbUpdateExecutor::shutdown)
                .doSuppressed(() -> {
                    Optional<DateTime> endOpt = getLastRecordedFrameTime();
                    // All open segments get the same range, the earliest first-kept and latest
                    // last-kept time across tracks, replacing the constructor's start time.
                    if (endOpt.isPresent()) {
                        datastore.update(SegmentInfo.class, SegmentInfo.Field.SEGMENT_ID.isIn(openSegmentIds),
                                SegmentInfo.Field.END_TIME.set(endOpt.get()),
                                SegmentInfo.Field.START_TIME.set(getFirstRecordedFrameTime().get()));
                    } else {
                        LOG.warn("No data was recorded, deleting open segments for data source {} media source {}", dataSource.getId(), mediaSrc);
                        datastore.removeAll(SegmentInfo.class, SegmentInfo.Field.SEGMENT_ID.isIn(openSegmentIds));
                        openSegmentIds.clear();
                    }
                })
                .suppress(LOG::warn);
    }

    public String getDataSourceId() {
        return dataSource.getId();
    }

    public String getDeviceIp() {
        return dataSource.getParent().getHost().toString();
    }

    /**
     * Unweighted mean of per-track proportions, and with no tracks 0/0 gives NaN. Example: tracks
     * at 0.01 and 0.0 average to 0.005.
     */
    public double getPacketlossStats() {
        double total = 0;
        for (PacketlossMonitor plm : packetlossMonitors) {
            total += plm.getPacketLossProportion();
        }

        return total / packetlossMonitors.size();
    }

    public void reportPacketLossIfNecessary() {
        double currentStat = getPacketlossStats();
        // Strictly greater, so the 0.005 from the example above is not reported; the event carries
        // a percent.
        if (currentStat > PACKETLOSS_REPORT_THRESHOLD && eventManager != null) {
            eventManager.addEvent(EventTopicEnum.INTERNAL_STREAM_STATUS, PacketlossEvent.builder()
                    .deviceId(dataSource.getParent().getId())
                    .dataSourceId(dataSource.getId())
                    .lossPercent(currentStat * 100)
                    .build());
        }
    }

    /**
     * Zero-based track index, unlike the 1-based track numbers in the constructor.
     */
    public Optional<WrappedBuffer> getLatestIFrame(int track) {
        Preconditions.checkArgument(track < latestIFrames.size());
        return latestIFrames.get(track).getLastIFrame();
    }

    @Override
    public Optional<DateTime> getLastRecordedFrameTime() {
        // Latest last-kept time across tracks; empty when no track has kept a frame.
        return timeBufferTransforms.stream()
                .map(TimeBufferTransform::getLastKeepTime)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .max(AbstractInstant::compareTo);
    }

    @Override
    public Optional<DateTime> getFirstRecordedFrameTime() {
        // Earliest first-kept time across tracks, the counterpart used as the segment start in
        // stop().
        return timeBufferTransforms.stream()
                .map(TimeBufferTransform::getFirstKeepTime)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .min(AbstractInstant::compareTo);
    }

    @Override
    public ImmutableList<SegmentInfo> getAllOpenSegments() {
        // Reads the rows from the datastore on each call, so it reflects what stop() has written.
        List<SegmentInfo> segments = datastore.readAll(SegmentInfo.class, SegmentInfo.Field.SEGMENT_ID.isIn(openSegmentIds));
        return ImmutableList.copyOf(segments);
    }

    public boolean isRecording() {
        // True only when every track's transform is recording, and true with no tracks.
        return timeBufferTransforms.stream().allMatch(TimeBufferTransform::isRecording);
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public MediaDataSource getSource() {
        return src;
    }

    public double getBitRate() {
        double bitRate = 0;

        for (PipelineHealthMonitor pipelineHealthMonitor : healthMonitors) {
            bitRate += pipelineHealthMonitor.getBitRate();
        }
        return bitRate;
    }

    public int getDroppedBufferCount() {
        // Resets the counters as it reads them, so a drop is seen by only one caller;
        // reportTimeJumpGap also consumes them.
        return replicatorSources.stream().mapToInt(Replicator.ReplicatorSource::getAndResetDroppedBufferCount).sum();
    }

    public DiagnosticContext getContext() {
        // Stores the loss as a percent under "packet.loss" on each call and returns what put
        // returns.
        return diagnosticContext.put("packet.loss", getPacketlossStats() * 100);
    }

    public GapReasonEnum getFailureReason() {
        // A source that is still healthy points to a local write failure; otherwise the stream
        // itself was lost.
        if (src.isHealthy()) {
            return GapReasonEnum.WRITE_ERROR;
        } else {
            return GapReasonEnum.STREAM_LOSS;
        }
    }

    public boolean hasReceivedData() {
        // True only when every track's transform has received data.
        return timeBufferTransforms.stream().allMatch(TimeBufferTransform::hasReceivedData);
    }

    public void clearPacketLoss() {
        // Resets every track's monitor, so later getPacketlossStats calls start from fresh counts.
        packetlossMonitors.forEach(plm -> plm.clear());

    }
}
