/*
 * Streams recorded frames for one track of one data source out of the datastore as a pipeline
 * source. It does this by merging two FramestoreSourceLevel readers by record time. The public
 * play or configure call finds a segment, and the private play picks files and starts each level.
 * The InnerRunner thread then repeatedly calls getNextFrame, which skips frames by interval and
 * flags, marks the last frame with END and pushes it. When no frame comes, the thread reports a
 * level state in an RTCP APP packet. Calls share lastTime, currentLevel, paused and keyFramesOnly
 * under the object's lock, and getRtcpSource must set ssrc before APP packets carry it.
 */
package com.meldavik.vms.framestore.playback;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.PipelineDiagnosticFrame;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.util.SimpleConnector;
import com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.recorder.api.PlaybackSource;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.LoopingThreadService;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramestoreSource extends AbstractSource implements PlaybackSource {
	private static final Logger LOG = LoggerFactory.getLogger(FramestoreSource.class);
	/**
	 * Only used through INDEX_THRESHOLD and getIntervalFromScale; INDEX_THRESHOLD is 3000 ms, and
	 * an interval above it switches file queries and levels to indexed mode.
	 */
	private static final int TARGET_FRAME_RATE_INDEX_MODE = 3;
	private static final int INDEX_THRESHOLD = TARGET_FRAME_RATE_INDEX_MODE*1000;
	private static final int HIGH_SPEED_THRESHOLD = 16;
	private static final int PAUSE_SLEEP_DURATION_MSECS = 50;
	private static final double MSECS_IN_SEC = 1000.0;
	private static final int TARGET_KEY_FRAMES_PER_SEC = 8;
	/**
	 * Starts true so the runner thread only sleeps until play or configure clears it.
	 */
	private boolean paused = true;
	private long interval;
	private List<FramestoreSourceLevel> levels = new ArrayList<>();
	private SimpleConnector rtcpSource = new SimpleConnector();
	private FramestoreSourceLevel currentLevel = null;
	/**
	 * Integer.MIN_VALUE is a sentinel meaning no frame delivered since the last seek; isFirstPlay
	 * tests it, and it makes the first frame's distance huge so the interval check never skips it.
	 */
	private long lastTime = Integer.MIN_VALUE;
	private InnerRunner runner = new InnerRunner();
	private Optional<DateTime> endTimeOpt = Optional.empty();
	private Optional<Double> scaleOpt = Optional.empty();
	private Optional<Long> intervalOpt = Optional.empty();
	private boolean keyFramesOnly = true;
	private DataStore datastore;
	private DataSourceInfo dataSource;
	private int trackId;
	private SegmentInfo segment;
	private long ssrc;
	/**
	 * Created already expired, so the first empty iteration sends an APP packet at once, then at
	 * most one every 10 seconds.
	 */
	private Timer appSendTimer = Timer.createExpired(10, TimeUnit.SECONDS);
	private boolean isFinished = false;
	private MediaSourceEnum mediaSrc;

	public FramestoreSource(DataStore datastore, String dataSourceId, int trackId, MediaSourceEnum mediaSrc) throws DataStoreException {
		this.datastore = datastore;
		this.trackId = trackId;
		this.mediaSrc = mediaSrc;
		// The id is expected to resolve; the Optional is unwrapped without a check.
		dataSource = datastore.getById(DataSourceInfo.class, dataSourceId).get();

		// Order matters: index 0 is the sync reference in play and wins ties in getNextMetadata,
		// because the comparison there is strict.
		levels.add(new FramestoreSourceLevel(datastore, dataSource, trackId, true));
		levels.add(new FramestoreSourceLevel(datastore, dataSource, trackId, false));
	}

	/**
	 * Writes a compound RTCP packet: an empty receiver report (length 1, so 8 bytes) followed by
	 * an APP packet (length 3, so 16 bytes) whose data word is the state's position byte padded
	 * with three zero bytes, 24 bytes in total. The ssrc is cast to int, keeping its low 32 bits.
	 */
	private void sendAppPacket(FramestoreSourceLevel.State state) {
		LOG.debug("Sending APP {} to {}", state, ssrc);

		ByteBuf buf = Unpooled.buffer(24)
						.writeByte(128) // version 2, no padding, no report blocks
						.writeByte(201) // RTCP receiver report packet type
						.writeShort(1) // length in 32 bit words minus 1
						.writeInt((int) ssrc)
						.writeByte(147) // version 2, no padding, subtype 19
						.writeByte(204) // APP RTCP Packet Type
						.writeShort(3) // length in 32 bit words minus 1
						.writeInt((int) ssrc)
						.writeBytes("PLCO".getBytes(StandardCharsets.US_ASCII))
						.writeByte(state.streamPosition())
						.writeMedium(0);

		rtcpSource.writeBuffer(WrappedBuffer.wrap(buf));
	}

	/**
	 * Returns the next frame to send, or empty when paused or when no level has a frame. Each pass
	 * asks getNextMetadata for the earliest candidate, which also sets currentLevel. The candidate
	 * is then checked against interval and flags, and either returned or stepped over with
	 * iterate.
	 */
	public synchronized Optional<WrappedBuffer> getNextFrame() throws DataStoreException {
		while (!paused) {
			Long recordTime = getNextMetadata();

			// At normal speed the source stays unpaused, so the runner keeps polling for frames;
			// at any other scale it pauses.
			if (recordTime == null) {
				if (scaleOpt.orElse(1.0) != 1.0) {
					LOG.debug("Pausing due to end of stream {}", scaleOpt);
					pause();
				}
				return Optional.empty();
			}

			// The absolute difference makes the check work in reverse too. Example: interval 1000,
			// lastTime 10000, candidate 10400 gives 400, below 1000, so it is skipped.
			long timeSinceLastFrame = Math.abs(recordTime - lastTime);

			if (timeSinceLastFrame < interval) {
				LOG.trace("Skipping frame {} vs {}", timeSinceLastFrame, interval);
				currentLevel.iterate();
				continue;
			}

			boolean keyFrame = (currentLevel.getFlags() & FramestoreFlags.Frame.KEY) != 0;
			boolean isMetaData = (currentLevel.getFlags() & FramestoreFlags.Frame.META_DATA) != 0;

			// Metadata frames are never returned; in key-frame mode non-key frames are dropped as
			// well.
			if (!isMetaData && (!keyFramesOnly || keyFrame )) {
				ByteBuf bbuf = currentLevel.getPayload();
				WrappedBuffer wb = WrappedBuffer.wrap(bbuf);
				wb.setIsCleanPoint(keyFrame);
				wb.setTimeReference(new DateTime(recordTime, DateTimeZone.UTC));

				// mark frames flagged as damaged
				if ((currentLevel.getFlags() & FramestoreFlags.Frame.DAMAGED) != 0) {
					LOG.debug("Damaged frame @ {}", wb.getTimeReferenceOpt().get());
					wb.setFlag(FrameCondition.DAMAGED);
				}

				// lastTime is advanced and the level iterated before peeking, so the peek below
				// sees the frame after this one.
				lastTime = recordTime;
				currentLevel.iterate();
				Long nextTime = getNextMetadata();

				// The frame gets END and the source pauses when no frame follows and any level
				// reports END_OF_SEGMENT, or when the next frame passes endTime. Forward, the next
				// frame passes it when it lies after endTime; in reverse, when it lies before.
				if (nextTime == null && levels.stream().anyMatch((lvl)->lvl.state == FramestoreSourceLevel.State.END_OF_SEGMENT)) {
					LOG.debug("End of segment {}", new DateTime(recordTime));
					wb.setFlag(OnvifPlaybackRtpHeader.FrameFlags.END);
					pause();
				} else if (endTimeOpt.isPresent() && (nextTime == null || (scaleOpt.orElse(1.0) < 0.0
						? nextTime < endTimeOpt.get().getMillis() : nextTime > endTimeOpt.get().getMillis()))) {
					LOG.debug("Hit end of requested segment");
					wb.setFlag(OnvifPlaybackRtpHeader.FrameFlags.END);
					pause();
				}

				return Optional.of(wb);
			} else {
				LOG.trace("Skipping frame {} at flag check: is metadata? {}", new DateTime(recordTime), isMetaData);
				currentLevel.iterate();
			}
		}

		return Optional.empty();
	}

	/**
	 * Asks every eligible level for its next record time after lastTime and keeps the smallest. On
	 * a tie the earlier level in the list wins. The winner becomes currentLevel, so callers must
	 * read flags and payload only after this call. Returns null, leaving currentLevel unchanged,
	 * when no level has a time.
	 */
	private Long getNextMetadata() throws DataStoreException {
		Long ret = null;
		FramestoreSourceLevel nextLevel = null;
		long nextTime = Long.MAX_VALUE;

		for (FramestoreSourceLevel framestoreSourceTrack : levels) {
			// In key-frame mode, levels whose hasKeyFrames is false are not consulted.
			if (keyFramesOnly && !framestoreSourceTrack.hasKeyFrames()) {
				continue;
			}

			Long frameTime = framestoreSourceTrack.getNextRecordTime(lastTime);

			if (frameTime != null && frameTime < nextTime) {
				nextTime = frameTime;
				nextLevel = framestoreSourceTrack;
				ret = frameTime;
			}
		}

		if (nextLevel != null) {
			LOG.trace("Returning frame at {} from {}", nextTime, nextLevel.hasKeyFrames());
			currentLevel = nextLevel;
			return ret;
		}

		return null;
	}

	/**
	 * Maps playback speed to a minimum gap in ms between sent frames. Below 2x the gap is 1 ms. Up
	 * to 16x it is 125 ms per unit of scale, so 8x gives 1000 and 16x gives 2000. Above 16x it is
	 * about 333.33 ms per unit, so 17x gives 5667, which exceeds INDEX_THRESHOLD.
	 */
	private long getIntervalFromScale(Double absScale) {
		if (absScale < 2.0) {
			return 1;
		}

		if (absScale > HIGH_SPEED_THRESHOLD) {
			return Math.round((MSECS_IN_SEC / TARGET_FRAME_RATE_INDEX_MODE) * absScale);
		}

		return Math.round((MSECS_IN_SEC / TARGET_KEY_FRAMES_PER_SEC) * absScale);
	}

	/**
	 * An explicit interval overrides the scale-derived one. Files are queried only on a first play
	 * or a seek; otherwise the multimap stays empty and each level receives an empty collection.
	 */
	private void play(Optional<DateTime> startTimeOpt, boolean forceSync) throws DataStoreException, RecorderException {
		double scale = scaleOpt.orElse(1.0);

		if (intervalOpt.isPresent()) {
			interval = intervalOpt.get();
		} else {
			interval = getIntervalFromScale(Math.abs(scale));
		}

		boolean reverse = scale < 0.0;
		Multimap<Boolean, FileInfo> multimap = ArrayListMultimap.create();

		if (isFirstPlay() || startTimeOpt.isPresent()) { //choose file
			try(SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100, "Querying files for playback: %s @ %s", dataSource.getId(), startTimeOpt.orElse(new DateTime(lastTime)))) {
				// Find file(s)
				List<FileInfo> fileInfo = datastore.readAll(FileInfo.class,
						buildFileQuery(
								segment,
								startTimeOpt,
								endTimeOpt,
								reverse,
								10,
								Optional.of(interval > INDEX_THRESHOLD),
								Optional.ofNullable(keyFramesOnly?false:null)));

				if (fileInfo.isEmpty()) {
					throw new RecorderException("No files found for data source %s at time %s", dataSource.getId(), startTimeOpt.orElse(null));
				}

				FileInfo firstFile = fileInfo.get(0);
				DateTime firstStart = firstFile.getStartTime();
				DateTime requestedStart = startTimeOpt.orElse(firstStart);

				//Start time of query must be within 5 seconds of first indexed file
				Range<DateTime> acceptableRange = Range.closed(requestedStart.minusSeconds(5), requestedStart.plusSeconds(5));
				//First indexed file, if still open, is any time after its start, but if the file is closed, use start/end range
				Range<DateTime> firstFileRange = firstFile.isOpen()?Range.greaterThan(firstStart):Range.closed(firstStart, firstFile.getEndTime().get());

				if (!acceptableRange.isConnected(firstFileRange)) {
					throw new RecorderException("No files available at the requested time (closest is %s)", firstStart);
				}

				for (FileInfo file: fileInfo) {
					// The key is true for files that are not P-frame-only. It matches
					// level.hasKeyFrames() in the lookup below, so each level gets the matching
					// files.
					multimap.put(!file.isPFramesOnly(), file);
				}
			}
		}

		for (FramestoreSourceLevel level: levels) {
			if (!keyFramesOnly || level.hasKeyFrames()) {
				// ArrayListMultimap.get returns an empty collection rather than null for a missing
				// key, so this Optional is always present.
				Optional<Collection<FileInfo>> nextFiles = Optional.ofNullable(multimap.get(level.hasKeyFrames()));
				level.play(startTimeOpt, endTimeOpt, interval > INDEX_THRESHOLD, reverse, nextFiles, segment);
			}
		}

		if (forceSync) { //attempt to sync frameseek
			// After a seek, level 0's first frame is taken from the start (Integer.MIN_VALUE);
			// otherwise it is the frame after lastTime. The other levels are primed to that time,
			// and any level that cannot reach it is stopped.
			Long syncTime = levels.get(0).getNextRecordTime(startTimeOpt.isPresent() ? Integer.MIN_VALUE : lastTime); //record time of first frame

			if (syncTime == null) {
				throw new RecorderException("Unable to sync levels: level 0 failed to initialize");
			}

			for (int i = 1;i < levels.size(); i++) {
				FramestoreSourceLevel level = levels.get(i);
				if (keyFramesOnly && !level.hasKeyFrames()) {
					continue;
				}
				if (!level.primeTo(syncTime)) {
					level.stop();
				}
			}
		}

		// Reset after the levels start so the next frame counts as the first and passes the
		// interval check.
		lastTime = Integer.MIN_VALUE;

		LOG.debug("Done playing {}", startTimeOpt);
	}

	private boolean isFirstPlay() {
		return lastTime == Integer.MIN_VALUE;
	}

	/**
	 * Builds a Query to retrieve {@link SegmentInfo} records starting at (or near) {@code startTime}.
	 * For forward playback from {@code start} to {@code end}, the query generated would
	 * look like this:
	 * <pre>{@code
	 * SELECT segments FROM segments WHERE
	 *   segments.track={trackId} &
	 *   segments.datasource={dataSource} &
	 *   segments.mediaSrc={mediaSrc} &
	 *   (segments.endTime DNE | start<=segments.endTime) &
	 *   segments.startTime < end
	 * }</pre>
	 * @param dataSource The data source to search
	 * @param trackId The media track to search
	 * @param mediaSrc The media source to search
	 * @param reverse True if this query is for playback in reverse
	 * @param startTimeOpt The earliest time desired
	 * @param endTimeOpt The latest time desired
	 * @return a Query for segments
	 */
	static Operation<SegmentInfo> buildSegmentsQuery(DataSourceInfo dataSource, int trackId, MediaSourceEnum mediaSrc, boolean reverse, Optional<DateTime> startTimeOpt, Optional<DateTime> endTimeOpt) {
		// Forward queries keep segments still open or ending at or after the start, and starting
		// before the end. Reverse queries keep segments starting before the start and ignore the
		// end time. Ordering by start time makes the first row the nearest segment in the playback
		// direction.
		Query<SegmentInfo> q = Query.and(
				SegmentInfo.Field.TRACK.isEqualTo(trackId),
				SegmentInfo.Field.DATASOURCE.isEqualTo(dataSource),
				SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc)).limit(20);

		if (startTimeOpt.isPresent()) {
			if (reverse) {
				q.addOperation(SegmentInfo.Field.START_TIME.lessThan(startTimeOpt.get()));
			} else {
				q.addOperation(Query.or(
						SegmentInfo.Field.END_TIME.doesNotExist(),
						SegmentInfo.Field.END_TIME.greaterThanOrEqual(startTimeOpt.get())));

				if (endTimeOpt.isPresent()) {
					q.addOperation(SegmentInfo.Field.START_TIME.lessThan(endTimeOpt.get()));
				}
			}
		}

		if (reverse) {
			q.orderDesc(SegmentInfo.Field.START_TIME);
		} else {
			q.orderAsc(SegmentInfo.Field.START_TIME);
		}

		return q;
	}

	/**
	 * Builds a Query to retrieve {@link FileInfo} records starting at {@code startTime}
	 * @param segment the segment to search
	 * @param startTimeOpt the earliest time desired
	 * @param endTimeOpt the latest time desired
	 * @param reverse true if this query is for playback in reverse
	 * @param limit max number of records to return
	 * @param indexedOnly true if indexed results only are desired
	 * @param pFramesOnly true if only p-frame only results are desired
	 * @return A Query for files
	 */
	static Query<FileInfo> buildFileQuery(SegmentInfo segment, Optional<DateTime> startTimeOpt, Optional<DateTime> endTimeOpt, boolean reverse, Integer limit, Optional<Boolean> indexedOnly, Optional<Boolean> pFramesOnly) {
		// Uses the same time filtering and ordering as buildSegmentsQuery, but scoped to one
		// segment and with optional flag filters on top.
		Query<FileInfo> q = Query.and(
				FileInfo.Field.SEGMENT.isEqualTo(segment)).limit(limit);

		LOG.trace("File query: {} from {} to {}", reverse?"reverse":"fwd", startTimeOpt.orElse(null), endTimeOpt.orElse(null));

		if (startTimeOpt.isPresent()) {
			if (reverse) {
				q.addOperation(FileInfo.Field.START_TIME.lessThan(startTimeOpt.get()));
			} else {
				q.addOperation(Query.or(
						FileInfo.Field.END_TIME.doesNotExist(),
						FileInfo.Field.END_TIME.greaterThanOrEqual(startTimeOpt.get())));

				if (endTimeOpt.isPresent()) {
					q.addOperation(FileInfo.Field.START_TIME.lessThan(endTimeOpt.get()));
				}

			}
		}

		if (reverse) {
			q.orderDesc(FileInfo.Field.START_TIME);
		} else {
			q.orderAsc(FileInfo.Field.START_TIME);
		}

		if (indexedOnly.isPresent()) {
			LOG.trace("File query: indexed files? {}", indexedOnly.get());
			q.addOperation(FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(indexedOnly.get()));
		}

		if (pFramesOnly.isPresent()) {
			LOG.trace("File query: include P-frame files? {}", pFramesOnly.get());
			q.addOperation(FileInfo.Field.P_FRAMES_ONLY.isEqualTo(pFramesOnly.get()));
		}

		return q;
	}

	@Override
	public synchronized void configure(SegmentInfo segment, DateTime startTime, DateTime endTime, Long interval, boolean keyFramesOnly) throws DataStoreException, RecorderException {
		this.segment = segment;
		this.keyFramesOnly = keyFramesOnly;

		paused = false;
		intervalOpt = Optional.of(interval);
		endTimeOpt = Optional.of(endTime);
		play(Optional.of(startTime), false);
	}

	/**
	 * Absent arguments keep earlier settings, with two rules. The end time changes only together
	 * with a new start time. Scale and interval are replaced as a pair, so giving only a scale
	 * clears a previously set interval.
	 */
	public synchronized void play(Optional<DateTime> startTimeOpt, Optional<DateTime> endTimeOpt, Optional<Double> scaleOpt, boolean keyFramesOnly, Optional<Long> intervalOpt) throws RecorderException {
		LOG.debug("Play invoked with {}, {}, {}, {}", startTimeOpt, endTimeOpt, scaleOpt, intervalOpt);

		if (startTimeOpt.isPresent()) { //the end time is only taken over together with a new start time
			this.endTimeOpt = endTimeOpt;
		}

		if (scaleOpt.isPresent() || intervalOpt.isPresent()) {
			this.scaleOpt = scaleOpt;
			this.intervalOpt = intervalOpt;
		}

		double scale = scaleOpt.orElse(1.0);
		// Reverse playback and speeds above 2x always switch to key-frame mode, whatever the
		// caller passed.
		keyFramesOnly |= scale < 0 | scale > 2.0;
		// Levels are re-synced on a seek or when key-frame mode changes, since the set of active
		// levels then differs.
		boolean forceSync = this.keyFramesOnly != keyFramesOnly || startTimeOpt.isPresent();
		this.keyFramesOnly = keyFramesOnly;
		isFinished = false;

		try(SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100, "Playing %s @ %s", dataSource.getId(), startTimeOpt.orElse(new DateTime(lastTime)))) {
			// A segment is looked up only when none is held yet or the caller seeks; otherwise
			// playback continues in the current segment.
			if (segment == null || startTimeOpt.isPresent()) {
				boolean reverse = scale < 0.0;

				// Find segment
				segment = datastore.readOne(SegmentInfo.class, buildSegmentsQuery(dataSource, trackId, mediaSrc, reverse, startTimeOpt, endTimeOpt)).orElse(null);

				if (segment == null) {
					throw new RecorderException("No recordings at time %s", startTimeOpt.orElseGet(DateTime::now));
				}
				LOG.trace("Using segment {} {}", segment.getStartTime(), segment.getEndTime().orElse(null));
			}
			play(startTimeOpt, forceSync);
		} catch (DataStoreException e) {
			LOG.warn("Caught exception:", e);
			throw new RecorderException(e, "Failed to seek");
		}

		// Unpaused only after the seek succeeded, so a thrown RecorderException leaves the
		// previous pause state.
		runner.unpause();
	}

	@Override
	public synchronized void start() {
		LOG.debug("Starting playback source");
		runner.startAsync();
	}

	@Override
	public synchronized void stop() {
		LOG.debug("Stopping playback source");
		try {
			// Waits at most one second for the runner. IllegalStateException is what the service
			// raises when it had already failed, and it is only logged, so the levels below are
			// still stopped.
			runner.stopAsync().awaitTerminated(1, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			LOG.warn("Timed out while stopping runner", e);
		} catch (IllegalStateException ex) {
			LOG.debug("Thread was failed before stopping", ex);
		}
		Suppressor.start().
				doSuppressedForEach(levels, reader -> reader.stop()).
				finish();
	}

	/**
	 * Only sets the flag; a getNextFrame loop in progress exits at its next check of paused.
	 */
	public synchronized void pause() {
		runner.pause();
	}

	@Override
	public Source getRtcpSource(long ssrc) {
		this.ssrc = ssrc;
		return rtcpSource;
	}

	@Override
	public boolean isFinished() {
		// True while paused and also once the runner found no frame or sent an END frame.
		return paused || isFinished;
	}

	class InnerRunner extends LoopingThreadService {
		@Override
		protected String serviceName() {
			return String.format("InnerRunner-%s-%d", dataSource.getId(), trackId);
		}

		@Override
		protected void runOneIteration() throws DataStoreException, InterruptedException {
			try (PipelineDiagnosticFrame pdf = new PipelineDiagnosticFrame(this, FramestoreSource.this)) {
				if (!paused) {
					Optional<WrappedBuffer> wb = getNextFrame();

					if (wb.isPresent()) {
						WrappedBuffer buf = wb.get();
						buf.pushDiagnosticFrame(pdf);
						pushBuffer(buf);

						if (buf.hasFlag(OnvifPlaybackRtpHeader.FrameFlags.END)) {
							sendAppPacket(FramestoreSourceLevel.State.END_OF_SEGMENT);
							isFinished = true;
						}
					} else {
						isFinished = true;

						if (appSendTimer.hasExpired()) {
							FramestoreSourceLevel.State state = levels.stream()
							.map((lvl)->{return lvl.state;})
							.filter((st)->{return st!=FramestoreSourceLevel.State.OK;})
							.findFirst()
							.orElse(FramestoreSourceLevel.State.END_OF_SEGMENT);

							sendAppPacket(state);
							appSendTimer.reset();
						}

						Thread.sleep(PAUSE_SLEEP_DURATION_MSECS); //prevent wasting CPU on the thread
					}
				} else {
					Thread.sleep(PAUSE_SLEEP_DURATION_MSECS); //prevent wasting CPU on the thread
				}
			} catch (PipelineException e) {
				e.log(LOG);
				pause();
				stopAsync();
			}
		}

		public void pause() {
			paused = true;
		}

		public void unpause() {
			paused = false;
		}
	}
}
