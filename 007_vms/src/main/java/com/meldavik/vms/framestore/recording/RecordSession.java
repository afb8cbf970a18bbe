/*
 * Records one media data source to disk by building a media pipeline for each of its tracks and
 * keeping handles for later status queries. The constructor inserts a segment record per track
 * inside one read-write transaction. Each track's source runs through health, packet-loss and
 * depacketizing transforms into a RoutingSink, and file-writer sinks hang off the router's
 * selection sources. Only after the commit does it build and start the pipeline and request a sync
 * point. The collected monitors, latest-I-frame holders and replicator sources back the health,
 * bit-rate, loss and drop queries, and stop() tears the pipeline down and closes open segments.
 */
package com.meldavik.vms.framestore.recording;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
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
import com.meldavik.stargate.media.rtp.RtpPacket;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.recorder.api.ImportSession;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.api.event.PacketlossEvent;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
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
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.net.util.Base64;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordSession implements ImportSession
{
	private static final Logger LOG = LoggerFactory.getLogger(RecordSession.class);
    /**
     * The index route always uses the INDEX size and count; the other routes pick the VIDEO or
     * AUDIO values through getFileSize and getIndexCount.
     */
    private static final int INDEX_FILE_SIZE = 20 * 1024 * 1024;
    private static final int VIDEO_FILE_SIZE = 50 * 1024 * 1024;
    private static final int AUDIO_FILE_SIZE = 20 * 1024 * 1024;
    private static final int INDEX_INDEX_COUNT = 15000;
	private static final int VIDEO_INDEX_COUNT = 50000;
	private static final int AUDIO_INDEX_COUNT = 20000;
	/**
	 * STREAM_TIMEOUT configures every track's PipelineHealthMonitor, and PACKETLOSS_TARGET_TIME
	 * every PacketlossMonitor.
	 */
	private static final Duration STREAM_TIMEOUT = Duration.standardSeconds(15);
    private static final Duration PACKETLOSS_TARGET_TIME = Duration.standardMinutes(15);
    /**
     * This is a proportion, not a percent, so 0.005 means half a percent of averaged track loss.
     */
    private static final double PACKETLOSS_REPORT_THRESHOLD = 0.005;
    

    /**
     * Stamps each depacketized frame with the time reference of the buffer handed to clock(),
     * falling back to the wall-clock time at the moment apply() runs.
     */
    private static RtpClock recordRtpClock = new RtpClock() {
        @Override
        public ClockInstant clock(RtpPacket packet, WrappedBuffer buf) {
            return new ClockInstant() {
                @Override
                public void apply(WrappedBuffer frame) {
                    frame.setTimeReference(buf.getTimeReferenceOpt().orElse(DateTime.now()));
                }
            };
        }
    };

    /**
     * Matches every buffer and never stops the router, so it is registered last and receives
     * whatever earlier exclusive routes leave.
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
     * A buffer without a clean-point flag counts as not an I-frame; because the match is
     * exclusive, routes registered after this one never see I-frames.
     */
    private static RoutingSink.SelectionCriteria iFramesOnly = new RoutingSink.SelectionCriteria() {
        @Override
        public boolean select(WrappedBuffer buf) {
            return buf.getIsCleanPoint().orElse(Boolean.FALSE);
        }
        @Override
        public boolean isExclusive() {
            return true;
        }
    };

    /**
     * One instance is shared by all video tracks of a session, so sampling is on a common
     * schedule; nextSelection starts at the epoch, so the first I-frame passes, e.g. an I-frame at
     * 100.000 s sets the next slot to 114.983 s, one at 110 s leaves it alone, and one at 115 s
     * re-arms every track.
     */
    private static class IndexSelector
    {
    	/**
    	 * Selecting every 14.983 seconds.
    	 */
    	private final static Duration selectionInterval = Duration.millis(14983);
    	private DateTime nextSelection = new DateTime(0);
    	private Set<InnerSelector> selectors = new HashSet<>();
    	
    	/**
    	 * Call once per track; the new selector starts armed, so each track's first I-frame is
    	 * taken even if another track already opened the current interval.
    	 */
    	RoutingSink.SelectionCriteria getSelector()
    	{
    		final InnerSelector selector = new InnerSelector();
    		selectors.add(selector);
    		return selector;
    	}
    	
    	/**
    	 * Calls get() on the time reference, which recordRtpClock sets on every frame;
    	 * synchronized because all inner selectors share nextSelection and the flag set.
    	 */
    	private synchronized void superSelect(WrappedBuffer buf)
    	{
    		final boolean ret = nextSelection.isBefore(buf.getTimeReferenceOpt().get());
    		if (ret)
    		{
    			selectors.forEach(sel -> sel.selectNext = true);
    			nextSelection = buf.getTimeReferenceOpt().get().plus(selectionInterval);
    		}
    	}
    	
    	private class InnerSelector implements RoutingSink.SelectionCriteria
    	{
    		boolean selectNext = true;
    		
        	@Override
    		public boolean isExclusive() { return false; }

    		@Override
    		public boolean select(WrappedBuffer buf) 
    		{
    			// The shared schedule is advanced before the flag is read, so the I-frame that
    			// opens a new interval is itself selected on its own track.
    			if (buf.getIsCleanPoint().orElse(Boolean.FALSE))
    			{
    	    		superSelect(buf);
    	    		if (selectNext)
    	    		{
    	    			LOG.debug("Selecting buf at {}", buf.getTimeReferenceOpt().get());
    	    			selectNext = false;
    	    			return true;
    	    		}
    			}
    			return false;
    		}
    	}
    }

    private Pipeline pipeline;
    private Collection<PipelineHealthMonitor> healthMonitors = new ArrayList<>();
    private Collection<PacketlossMonitor> packetlossMonitors = new ArrayList<>();
    private Collection<Replicator.ReplicatorSource> replicatorSources = new ArrayList<>();
    private DataSourceInfo dataSource;
    private List<LatestIFrame> latestIFrames = new ArrayList<>();
    private MediaDataSource src;
    /**
     * Default reports no end time; the constructor replaces it per track with either the delay
     * buffer's keep time or the last frame time.
     */
    private Supplier<Optional<DateTime>> metaFileEndSupplier = Optional::empty;
    private Supplier<Boolean> isRecording = () -> Boolean.TRUE;
    private ExecutorService dbUpdateExecutor;
    private DataStore datastore;
    private EventManager eventManager;
    private MediaSourceEnum mediaSrc;

    public RecordSession(DataStore datastore, MediaDataSource src, VolumeManager volumeManager, DataSourceInfo dataSource, RecorderDeviceInfo recorder, EventManager eventManager, int delaySeconds, MediaSourceEnum mediaSrc, DateTime startTime) throws DataStoreException
    {
		this.datastore = datastore;
		this.eventManager = eventManager;
		this.src = src;
		this.dataSource = dataSource;
		this.mediaSrc = mediaSrc;
    	// One thread shared by every FilesProxy in the session, so their database updates run one
    	// at a time in submission order.
    	this.dbUpdateExecutor = Executors.newSingleThreadExecutor();
       	try(DbTransaction tx = datastore.beginReadWriteTransaction()) {
    		String dataSourceId = dataSource.getId();
    		LOG.debug("Starting record session for {}", dataSourceId);

    		MediaType type = src.getMediaType();
        	IndexSelector indexSelector = new IndexSelector(); // only used in video

        	Pipeline.Builder builder = Pipeline.builder();
        	String encodedId = Base64.encodeBase64StringUnChunked(dataSourceId.getBytes(StandardCharsets.UTF_8));

        	Optional<Resolution> resolution = src.getResolution();
			// Tracks are numbered from 1 to the count inclusive; building the id below calls get()
			// on the parent IP, so a parent without an IP fails here.
			for (int i = 1; i <= src.getTrackCount(); i++) {
				// Inserted inside the open transaction; with no resolution the dimensions are
				// stored as null.
				SegmentInfo segment = datastore.insert(
						SegmentInfo.builder().codecType(type.toString()).fmtp(src.getTrackFmtp(i).orElse(""))
								.trackId(i).dataSource(dataSource)
							.xDimension(resolution.map(r -> r.width).orElse(null))
							.yDimension(resolution.map(r -> r.height).orElse(null))
							.framerate(src.getFrameRate().orElse(null))
							.mediaSource(mediaSrc)
							.startTime(startTime)
							.build());

				// encodedId/trackId
				Path path = Paths.get(encodedId, Long.toString(i));

				// pipeline setup
				String id = String.format("Record session for %s [%s] track %d", dataSourceId,
						dataSource.getParent().getIp().get(), i);
				PipelineHealthMonitor phm = new PipelineHealthMonitor(STREAM_TIMEOUT, id);
				PacketlossMonitor plm = new PacketlossMonitor(PACKETLOSS_TARGET_TIME);
				LatestIFrame lif = new LatestIFrame();

				healthMonitors.add(phm);
				packetlossMonitors.add(plm);
				// These lists are appended in track order, so list index 0 holds track 1;
				// getLatestIFrame depends on that mapping.
				latestIFrames.add(lif);

				Source trackSource = src.getTrackSource(i, true);
				// Only replicator sources contribute to getDroppedBufferCount.
				if (trackSource instanceof Replicator.ReplicatorSource) {
					replicatorSources.add((Replicator.ReplicatorSource) trackSource);
				}
				// The health monitor comes first so it sees raw incoming packets, the loss monitor
				// after the sanitizer, and the depacketizer groups packets by timestamp and stamps
				// frames with recordRtpClock.
				builder.source(trackSource, id)
						.transform(phm)
						.transform(new RtpUdpSanitizer(100, 1000))
						.transform(plm)
						.transform(MediaDepacketizer.builder(type).withClock(recordRtpClock).withFrameStartDetector(MediaDepacketizer.timestampDemarcator()).build());
				if (type.is(MediaType.ANY_VIDEO_TYPE))
				{
					// Placed after depacketizing so it sees whole frames; audio tracks never feed
					// it.
					builder.transform(lif);
				}
				if (delaySeconds > 0 && eventManager != null)
				{
					// The field suppliers are overwritten on each track, so after the loop they
					// refer to the last track, while the sinks built in this iteration capture
					// this track's supplier.
					TimeBufferTransform transform = new TimeBufferTransform(delaySeconds, TimeUnit.SECONDS);
					transform.register(eventManager, dataSource.getId());
					builder.transform(transform);
					metaFileEndSupplier = transform::getLastKeepTime;
					isRecording = transform::isRecording;
				}
				else
				{
					// Without delay buffering, a pass-through transform remembers each frame's
					// time reference, null if absent, which becomes this track's end time.
					AtomicReference<DateTime> time = new AtomicReference<>();
					Transform xform = new AbstractTransform() {
						public boolean writeBuffer(WrappedBuffer buf) {
							time.set(buf.getTimeReferenceOpt().orElse(null));
							return pushBuffer(buf);
						}
					};
					metaFileEndSupplier = () -> Optional.ofNullable(time.get());
					builder.transform(xform);
				}

				// routing process
				RoutingSink router = new RoutingSink(id, this::reportTimeJumpGap);
				// The router ends the main chain; each selection source then starts a new chain
				// ending in its own file writer.
				builder.sink(router);

				// Registration order decides routing: the index route first, then exclusive
				// I-frames, then baseline; a sampled I-frame goes to the index and I-frame
				// writers, other I-frames only to the I-frame writer, and all other frames to
				// baseline.
				boolean pFramesOnly = false;
				// video does i frame logic and only p frames in standard routes
				if (type.is(MediaType.ANY_VIDEO_TYPE))
				{
					// index stuff
					builder.source(router.getSelectionSource(indexSelector.getSelector()));
					// All writers of a track share the same segment and path, each through its own
					// FilesProxy.
					builder.sink(
							new FileWriterSink(INDEX_FILE_SIZE, INDEX_INDEX_COUNT,
									new FilesProxy(datastore, volumeManager, segment, recorder, path, dbUpdateExecutor),
									false, true, metaFileEndSupplier));

					// i frame stuff
					builder.source(router.getSelectionSource(iFramesOnly));
					builder.sink(
							new FileWriterSink(getFileSize(type), getIndexCount(type),
									new FilesProxy(datastore, volumeManager, segment, recorder, path, dbUpdateExecutor),
									false, false, metaFileEndSupplier));

					// i frames are taken exclusively above, so the baseline route only gets p frames
					pFramesOnly = true;
				}

				// baseline stuff
				builder.source(router.getSelectionSource(allFrames));
				builder.sink(new FileWriterSink(getFileSize(type), getIndexCount(type),
						new FilesProxy(datastore, volumeManager, segment, recorder, path, dbUpdateExecutor),
						pFramesOnly , false, metaFileEndSupplier));
			}
			// Committed before building, so segments exist before any writer runs; if an insert
			// throws, the transaction closes uncommitted and no pipeline starts.
			tx.commit();
			pipeline = builder.build();
			pipeline.start();
			// Requested only after start, so the resulting frame flows through the running routes.
			src.requestSyncPoint();
		}
    }

    private void reportTimeJumpGap(DateTime from, DateTime to) {
		// gaps are currently not reported
	}

	private int getIndexCount(MediaType type) {
    	return type.is(MediaType.ANY_VIDEO_TYPE) ? VIDEO_INDEX_COUNT : AUDIO_INDEX_COUNT;
    }

	private int getFileSize(MediaType type) {
    	return type.is(MediaType.ANY_VIDEO_TYPE) ? VIDEO_FILE_SIZE : AUDIO_FILE_SIZE;
    }

    /**
     * One unhealthy track makes the whole session unhealthy; with no monitors this returns true.
     */
    public boolean isHealthy() {
    	for (PipelineHealthMonitor phm : healthMonitors)
    	{
    		if (!phm.isHealthy())
    		{
    			return false;
    		}
    	}
    	return true;
	}

	@Override
	public void stop()
	{
		// Each step runs even if an earlier one throws, and failures are logged as warnings;
		// shutdown does not wait for queued updates, and the update closes every open segment of
		// this data source and media source, using the last configured track's end time or now.
		Suppressor.start()
				.doSuppressed(() -> pipeline.stop())
				.doSuppressed(dbUpdateExecutor::shutdown)
				.doSuppressed(() -> {
					datastore.update(SegmentInfo.class, Query.and(SegmentInfo.Field.END_TIME.doesNotExist(),
							SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc),
							SegmentInfo.Field.DATASOURCE.isEqualTo(dataSource)),
							SegmentInfo.Field.END_TIME.set(metaFileEndSupplier.get().orElseGet(DateTime::now)));
				})
				.suppress(LOG::warn);
	}

	public String getDataSourceId() {
		return dataSource.getId();
	}

	public String getDeviceIp() {
		// Throws IllegalArgumentException when the parent has no IP.
		Preconditions.checkArgument(dataSource.getParent().getIp().isPresent());
		return dataSource.getParent().getIp().get().toString();
	}

	/**
	 * Plain mean of per-track loss proportions, each track weighted equally.
	 */
	public double getPacketlossStats() {
    	double total = 0;
    	for (PacketlossMonitor plm : packetlossMonitors) {
    		total += plm.getPacketLossProportion();
    	}
		return total/packetlossMonitors.size();
	}

	public void reportPacketLossIfNecessary() {
		// For example, an average of 0.012 exceeds 0.005 and is reported as a lossPercent of 1.2;
		// without an event manager nothing is sent.
		double currentStat = getPacketlossStats();
    	if (currentStat > PACKETLOSS_REPORT_THRESHOLD && eventManager != null) {
    		eventManager.addEvent(EventTopicEnum.INTERNAL_STREAM_STATUS,
    				PacketlossEvent.builder().deviceId(dataSource.getParent().getId())
    						.dataSourceId(dataSource.getId()).lossPercent(currentStat * 100)
    						.build());
    	}
 	}
    
    public Optional<WrappedBuffer> getLatestIFrame(int track)
	{
		// Zero-based, so 0 is the track numbered 1 in the constructor; a negative index fails in
		// List.get instead.
		Preconditions.checkArgument(track < latestIFrames.size());
		return latestIFrames.get(track).getLastIFrame();
	}

	public Optional<DateTime> getLastRecordedFrameTime() 
	{
		// Reflects the last track configured, since the field is overwritten per track.
		return metaFileEndSupplier.get();
	}

	public boolean isRecording() 
	{
		// Stays true unless delay buffering replaced the supplier.
		return isRecording.get();
	}

	public MediaType getMediaType() 
	{
		return src.getMediaType();
	}

	public MediaDataSource getSource() {
		return this.src;
	}

	public double getBitRate() {
		// Sum over all tracks.
		double bitRate = 0;
		for (PipelineHealthMonitor pipelineHealthMonitor : healthMonitors) {
			bitRate += pipelineHealthMonitor.getBitRate();
		}
		return bitRate;
	}

    public int getDroppedBufferCount()
    {
        // Counters are reset as they are read, so each call returns drops since the previous call;
        // 0 with no replicator sources.
        return replicatorSources.stream().mapToInt(Replicator.ReplicatorSource::getAndResetDroppedBufferCount).sum();
    }
}
