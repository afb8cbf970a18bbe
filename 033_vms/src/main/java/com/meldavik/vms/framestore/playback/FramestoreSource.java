/*
 * Plays recorded media for one data source and track as a pipeline source: it picks a segment and
 * its files from the datastore, then reads frames from two FramestoreSourceLevel readers and
 * pushes them downstream. A public play or configure call picks the segment, queries files and
 * positions the levels, then unpauses the InnerRunner thread. The runner calls getNextFrame, which
 * uses getNextFrameTime to pick the level holding the next frame in playback direction, filters it
 * with shouldSkip, and looks ahead with seekToNextFrame to decide whether to set the end flag.
 * State such as paused, lastTime, interval and scale is shared between the control methods and the
 * runner. RTCP APP packets reporting segment state go out on a separate connector.
 */
package com.meldavik.vms.framestore.playback;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.PipelineDiagnosticFrame;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.util.SimpleConnector;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.framestore.playback.FramestoreSourceLevel.State;
import com.meldavik.vms.recorder.api.PlaybackSource;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.util.Ranges;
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

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.meldavik.stargate.media.packetizer.FrameCondition.DAMAGED;
import static com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader.FrameFlags.END;
import static com.meldavik.vms.framestore.FrameStoreRecorder.selectSegment;
import static com.meldavik.vms.framestore.playback.FramestoreSourceLevel.State.BEGIN_OF_SEGMENT;
import static com.meldavik.vms.framestore.playback.FramestoreSourceLevel.State.END_OF_SEGMENT;
import static java.lang.String.format;

public class FramestoreSource extends AbstractSource implements PlaybackSource, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(FramestoreSource.class);

    /**
     * Rates used by getIntervalFromScale when only key frames are played: 3 per second above
     * HIGH_SPEED_THRESHOLD, otherwise TARGET_KEY_FRAMES_PER_SEC.
     */
    private static final int TARGET_FRAME_RATE_INDEX_MODE = 3;
    /**
     * When the skip interval in milliseconds is above this, play asks the datastore only for index
     * files, unless an earlier query found none.
     */
    private static final int INDEX_THRESHOLD = 3000;
    private static final int HIGH_SPEED_THRESHOLD = 16;
    private static final int PAUSE_SLEEP_DURATION_MSECS = 50;
    private static final double MSECS_IN_SEC = 1000.0;
    private static final int TARGET_KEY_FRAMES_PER_SEC = 8;

    /**
     * Starts true, so the runner only sleeps until play or configure unpauses it; getNextFrame's
     * loop and isFinished also read it.
     */
    private boolean paused = true;

    /**
     * Minimum gap in milliseconds between sent frames, checked by shouldSkip against lastTime; set
     * on each private play from intervalOpt or the scale.
     */
    private long interval;

    private boolean fullFramerateRewind = false;
    private List<FramestoreSourceLevel> levels = new ArrayList<>();
    private SimpleConnector rtcpSource = new SimpleConnector();
    private FramestoreSourceLevel currentLevel = null;

    /**
     * Integer.MIN_VALUE means no frame has been sent since the last play; isFirstPlay tests for
     * it, and its distance from any real timestamp is far larger than any interval, so the next
     * frame is never skipped by interval.
     */
    private long lastTime = Integer.MIN_VALUE;

    private InnerRunner runner = new InnerRunner();

    private Optional<DateTime> endTimeOpt = Optional.empty();
    private Optional<Double> scaleOpt = Optional.empty();
    private Optional<Long> intervalOpt = Optional.empty();

    private boolean keyFramesOnly = false;

    private DataStore datastore;
    private DataSourceInfo dataSource;
    private int trackId;
    private SegmentInfo segment;

    private long ssrc;

    /**
     * Created already expired, so the first idle runner iteration sends an APP packet at once;
     * after that, at most one every 10 seconds.
     */
    private Timer appSendTimer = Timer.createExpired(10, TimeUnit.SECONDS);

    private boolean isFinished = false;

    private MediaSourceEnum mediaSrc;

    /**
     * Once set, it stays set, so later plays no longer ask for index-only files after one query
     * found none.
     */
    private boolean missingIndexFiles = false;

    private boolean disableAcceptableRangeCheck = false;

    /**
     * Constructs a new FramestoreSource.
     *
     * @param datastore    the datastore to use
     * @param dataSourceId the id of the data source
     * @param trackId      the track id for the recording
     * @param mediaSrc     the media source of the recording
     * @throws DataStoreException if there are issues querying the datastore
     */
    public FramestoreSource(DataStore datastore, String dataSourceId,
                            int trackId, MediaSourceEnum mediaSrc) throws DataStoreException {
        super();

        this.datastore = datastore;
        this.trackId = trackId;
        this.mediaSrc = mediaSrc;

        // Optional.get throws if no data source has this id, so construction fails rather than
        // leaving dataSource null.
        this.dataSource = datastore.getById(DataSourceInfo.class, dataSourceId).get();
        // Level 0 is the one the sync code in play primes the other level against and whose
        // reverse flag and state getNextFrame checks; getSourceLevel finds the two levels by
        // hasKeyFrames.
        levels.add(new FramestoreSourceLevel(datastore, this.dataSource, trackId, true));
        levels.add(new FramestoreSourceLevel(datastore, this.dataSource, trackId, false));
    }

    /**
     * Builds a 24-byte RTCP compound: two 4-byte headers, two 4-byte SSRC words, the 4-byte ASCII
     * name, then the state byte and 3 zero bytes, which is 24 bytes in all and matches the
     * allocated size of 12 * 2.
     */
    private void sendAppPacket(State state) {
        LOG.debug("Sending APP {} to {}", state, ssrc);
        ByteBuf buf = Unpooled.buffer(12 * 2)
                // V, P, SUBTYPE, PT, LEN
                .writeByte(0x80)
                .writeByte(0xC9)
                .writeShort(1)
                // SSRC
                .writeInt((int) ssrc)
                // V, P, M, PT, LEN
                .writeByte(0x93)
                .writeByte(0xCC)
                .writeShort(3)
                // SSRC
                .writeInt((int) ssrc)
                // NAME
                .writeBytes("PLCO".getBytes(StandardCharsets.US_ASCII))
                // STATE, ZERO
                .writeByte((byte) state.streamPosition())
                .writeMedium(0x0000);

        rtcpSource.writeBuffer(WrappedBuffer.wrap(buf));
    }

    /*
     * Returns the next frame in the current segment's framestore entries.
     */
    public synchronized Optional<WrappedBuffer> getNextFrame() {
        // Loops only to pass over skipped frames; every path that yields a frame returns, so one
        // call sends at most one frame. Once paused, it returns empty.
        while (!paused) {
            // Resolve the next frame time. This will make the correct policy choice
            // between the I/P frame levels and also set the level correctly.
            Long frameTime = getNextFrameTime();
            if (frameTime == null) {
                // At normal speed, running out of frames leaves the source unpaused, so the runner
                // keeps polling every 50 ms; at any other scale playback pauses.
                if (scaleOpt.orElse(1.0) != 1.0) {
                    LOG.debug("Pausing due to end of stream {}", scaleOpt);
                    pause();
                }

                return Optional.empty();
            }

            // Skip frames that fall inside the interval or are filtered out by their flags
            Pair<Boolean, Long> skipAndLevelFlags = shouldSkip(frameTime);
            // A skipped frame only advances the chosen level; the next pass asks all levels again
            // for the earliest (or latest in reverse) time.
            if (skipAndLevelFlags.getLeft()) {
                currentLevel.iterate();
                continue;
            }

            ByteBuf bbuf;
            try {
                bbuf = currentLevel.getPayload();
            } catch (IOException e) {
                throw new RuntimeException("Failed to read payload for next frame", e);
            }

            WrappedBuffer wb = WrappedBuffer.wrap(bbuf);
            // Reuses the flags read by shouldSkip rather than reading them again; the right side
            // is null only when the left side is true, and that case has already continued.
            boolean keyFrame = (skipAndLevelFlags.getRight() & FramestoreFlags.Frame.KEY) != 0L;
            wb.setIsCleanPoint(keyFrame);

            wb.setTimeReference(new DateTime(frameTime, DateTimeZone.UTC));
            if ((currentLevel.getFlags() & FramestoreFlags.Frame.DAMAGED) != 0L) {
                LOG.debug("Damaged frame @ {}", wb.getTimeReferenceOpt().get());
                wb.setFlag(DAMAGED);
            }

            // Update lastTime
            LOG.debug("Setting lastTime {} to recordTime {}", lastTime, frameTime);
            // Must be set before seekToNextFrame, because the look-ahead's interval test measures
            // distance from this frame.
            lastTime = frameTime;

            // Check for the E-bit and set it if appropriate
            Long nextTime = seekToNextFrame();
            // In reverse, reaching the start of segment on level 0 ends playback. Otherwise it
            // ends when no level has a next frame and at least one level reports END_OF_SEGMENT.
            if ((levels.get(0).reverse && levels.get(0).getState() == BEGIN_OF_SEGMENT) ||
                    (nextTime == null && levels.stream() // Need to check all the levels here.
                            .anyMatch(lvl -> lvl.getState() == END_OF_SEGMENT))) {
                // Start of segment so pause. Or end of segment and we don't have another
                // segment at the current point in time.
                LOG.debug("Beginning/end of segment at {}, set E-bit",
                        wb.getTimeReferenceOpt().get());
                wb.setFlag(END);
                pause();
            } else if (endTimeOpt.isPresent() && (nextTime == null || (levels.get(0).reverse
                    ? nextTime < endTimeOpt.get().getMillis() : nextTime > endTimeOpt.get().getMillis()))) {
                // Past end time, pause
                LOG.debug("Hit end of requested segment at {}, set E-bit",
                        wb.getTimeReferenceOpt().get());
                wb.setFlag(END);
                pause();
            }

            return Optional.of(wb);
        }

        return Optional.empty();
    }

    /**
     * Returns skip on the left and the current level's flags on the right. Example with interval
     * 125 and lastTime 1000: a frame at 1100 is 100 ms away and skipped, and one at 1130 passes on
     * to the flag test. With the normal interval of 1 only a frame at exactly lastTime is skipped.
     */
    private Pair<Boolean, Long> shouldSkip(long recordTime) {
        long timeSinceLastFrame = Math.abs(recordTime - lastTime);

        // Using the left side of pair to denote skip, and right side for flags
        // Pain, but it's only this one place so...
        if (timeSinceLastFrame < interval) {
            LOG.trace("Skipping frame {} vs {}", timeSinceLastFrame, interval);
            return Pair.of(true, null);
        }

        long levelFlags = currentLevel.getFlags();
        boolean keyFrame = ((levelFlags & FramestoreFlags.Frame.KEY) != 0);
        boolean isMetaData = ((levelFlags & FramestoreFlags.Frame.META_DATA) != 0);
        // Metadata frames are never sent. When only key frames are wanted, any frame without the
        // KEY flag is dropped as well.
        boolean result = isMetaData || (keyFramesOnly && !keyFrame);
        if (result) {
            LOG.trace("Skipping frame {} at flag check: {M{} K{} IFO{}}", new DateTime(recordTime),
                    isMetaData ? 1 : 0, keyFrame ? 1 : 0, keyFramesOnly ? 1 : 0);
        }
        return Pair.of(result, levelFlags);
    }

    // Scrolls forward in the selected level until the position of the next frame to send is found
    private Long seekToNextFrame() {
        while (true) {
            currentLevel.iterate();
            Long nextTime = getNextFrameTime();
            if (nextTime == null || !shouldSkip(nextTime).getLeft()) {
                return nextTime;
            }
        }
    }

    // Moves the levels forward until the current record at the given scale is found
    private Long getNextFrameTime() throws DataStoreException {
        // In forward playback we want the minimum, in
        // reverse, we want the maximum time.
        Long nextTime;

        Long ret = null;
        FramestoreSourceLevel nextLevel = null;

        if (scaleOpt.orElse(1.0) < 0.0) {
            nextTime = Long.MIN_VALUE;
        } else {
            nextTime = Long.MAX_VALUE;
        }

        Optional<Long> fileId = Optional.empty();
        for (FramestoreSourceLevel level : levels) {
            // In key-frame-only mode, a level without key frames is ignored here, in play and in
            // the sync step, so it is never advanced or read.
            if (keyFramesOnly && !level.hasKeyFrames()) {
                continue;
            }
            LOG.trace("Entered conditional if, will get next record time for lastTime {}",
                    lastTime);
            Long frameTime = level.getNextFrameTime(lastTime);

            if (level.getCurrentFile() != null) {
                LOG.trace("Got frameTime [{}] for file {} -- this is the next frame that is present for this file", frameTime, level.getCurrentFile().getFileId());
            }

            if (frameTime != null &&
                    (scaleOpt.orElse(1.0) > 0.0 ? frameTime < nextTime : frameTime > nextTime)) {
                nextTime = frameTime;
                nextLevel = level;
                ret = frameTime;

                fileId = level.getCurrentFile() != null ? level.getCurrentFile().getFileId() : Optional.empty();

                LOG.trace("Set ret {} to frameTime for file {}", ret, fileId);
            }
        }

        if (nextLevel != null) {
            LOG.trace("Returning frame at {} from {}", nextTime, nextLevel.getCurrentFile().getFileId());
            currentLevel = nextLevel;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * @return stream of timestamps from current to end of playback
     */
    public Iterator<Long> getTimestampStream() {
        return new Iterator<Long>() {

            @Override
            public boolean hasNext() {
                return getNextFrameTime() != null;
            }

            @Override
            public Long next() {
                if (currentLevel == null) {
                    throw new NoSuchElementException("No more frames");
                }

                try {
                    return currentLevel.getNextFrameTime(lastTime);
                } finally {
                    currentLevel.iterate();
                }
            }
        };
    }

    /**
     * Without key-frame-only mode, or at speeds up to 2x, every frame is kept. Otherwise, with
     * scale 4, round(1000 / 8 * 4) gives 500 ms. With scale 32, round(1000 / 3 * 32) gives 10667
     * ms, which is above INDEX_THRESHOLD, so play uses index files. A scale of exactly 16 gives
     * 2000 ms.
     */
    private long getIntervalFromScale(Double absScale) {
        if (!keyFramesOnly || absScale <= 2) {
            // Normal playback, just add every frame.
            return 1L;
        }

        // 3 frames per second at high speed, otherwise 8 frames per second
        if (absScale > HIGH_SPEED_THRESHOLD) {
            return Math.round((MSECS_IN_SEC / TARGET_FRAME_RATE_INDEX_MODE) * absScale);
        } else {
            return Math.round((MSECS_IN_SEC / TARGET_KEY_FRAMES_PER_SEC) * absScale);
        }
    }

    // Seek, should use current known level to scroll until the correct time
    private void play(Optional<DateTime> startTimeOpt,
                      boolean forceSync) throws DataStoreException, RecorderException {
        double scale = scaleOpt.orElse(1.0);

        interval = intervalOpt.orElse(getIntervalFromScale(Math.abs(scale)));

        boolean reverse = scale < 0;

        Multimap<Boolean, FileInfo> fileMap = ArrayListMultimap.create();

        // Decided before the query, and it can be turned off below if no index files exist for
        // this segment.
        boolean indexOnly = interval > INDEX_THRESHOLD && !missingIndexFiles;

        if (isFirstPlay() || startTimeOpt.isPresent()) {
            // Pull down all the file info we need ahead of time...
            try (SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100,
                    "Querying files for playback: %s @ %s",
                    dataSource.getId(), startTimeOpt.orElse(new DateTime(lastTime)))) {
                // Fetches at most 10 files. Key-frame-only mode excludes files made only of
                // P-frames.
                List<FileInfo> fileInfo = datastore.readAll(FileInfo.class,
                        buildFileQuery(segment, startTimeOpt, endTimeOpt, reverse, 10,
                                Optional.of(indexOnly), keyFramesOnly ? Optional.of(false) : Optional.empty()));

                if (fileInfo.isEmpty() && indexOnly) {
                    missingIndexFiles = true;
                    indexOnly = false;
                    fileInfo = datastore.readAll(FileInfo.class,
                            buildFileQuery(segment, startTimeOpt, endTimeOpt, reverse, 10,
                                    Optional.of(indexOnly), keyFramesOnly ? Optional.of(false) : Optional.empty()));
                }

                // Validate that the first file that is not P-frames only lies near the requested start
                FileInfo firstFile = fileInfo.stream().filter(file -> !file.isPFramesOnly()).findFirst().orElse(null);

                if (firstFile == null) {
                    throw new RecorderException("No files found for data source %s at time %s", dataSource.getId(), startTimeOpt.orElse(null));
                }

                DateTime firstStart = firstFile.getStartTime();
                DateTime requestedStart = startTimeOpt.orElse(firstStart);

                Range<DateTime> acceptableRange =
                        Range.closed(requestedStart.minusSeconds(5), requestedStart.plusSeconds(5));
                Range<DateTime> firstFileRange = Ranges.closed(firstStart, firstFile.getEndTime());

                if (!disableAcceptableRangeCheck && !acceptableRange.isConnected(firstFileRange)) {
                    throw new RecorderException("No files available at the requested time (closest is %s)", firstStart);
                }

                for (FileInfo file : fileInfo) {
                    // Files are keyed by whether they hold key frames, so each level below
                    // receives only the files matching its hasKeyFrames value.
                    fileMap.put(!file.isPFramesOnly(), file);
                }
            }
        }

        for (FramestoreSourceLevel level : levels) {
            if (keyFramesOnly && !level.hasKeyFrames()) {
                continue;
            }

            // Guava's ArrayListMultimap.get returns an empty collection for a missing key, so the
            // Optional is present even when no files were queried.
            Optional<Collection<FileInfo>> nextFiles = Optional.ofNullable(fileMap.get(level.hasKeyFrames()));
            level.play(startTimeOpt, endTimeOpt, indexOnly, reverse, fullFramerateRewind,
                    nextFiles, segment);
        }

        // Prime the P-frame level to be roughly in time with the I-frame level
        if (forceSync) {
            // Uses the seek time if given, otherwise the last sent frame time. It must run before
            // lastTime is reset below.
            Long iFrameTime = levels.get(0).getNextFrameTime(startTimeOpt.map(BaseDateTime::getMillis).orElse(lastTime));

            if (iFrameTime == null) {
                throw new RecorderException("Unable to sync levels: level 0 failed to initialize");
            }

            for (int i = 1; i < levels.size(); i++) {
                FramestoreSourceLevel level = levels.get(i);
                if (keyFramesOnly && !level.hasKeyFrames()) {
                    continue;
                }

                LOG.debug("Attempting to prime p-frame time to be right near iFrame time {}", iFrameTime);
                // Stop the level if it cannot be primed
                if (!level.primeTo(iFrameTime)) {
                    try {
                        level.stop();
                    } catch (Exception ex) {
                        LOG.warn("Failed to stop after failing to prime", ex);
                    }
                }
            }
        }

        // Reset lastTime.
        lastTime = Integer.MIN_VALUE;
        LOG.debug("Done playing {}", startTimeOpt);
    }

    private boolean isFirstPlay() {
        return lastTime == Integer.MIN_VALUE;
    }

    /**
     * Returns at most 20 segments for the track, data source and media source. Going forward, it
     * matches segments still open or ending at or after the start, and with an end time, starting
     * before it. In reverse it matches segments starting before the start and ignores the end
     * time. Sorting by start time in playback direction puts the nearest segment first. Without a
     * start time no time filter applies.
     */
    public static Operation<SegmentInfo> buildSegmentsQuery(DataSourceInfo dataSource,
                                                            int trackId,
                                                            MediaSourceEnum mediaSrc,
                                                            boolean reverse,
                                                            Optional<DateTime> startTimeOpt,
                                                            Optional<DateTime> endTimeOpt) {
        // Get the segment first
        Query<SegmentInfo> q =
                Query.and(SegmentInfo.Field.TRACK.isEqualTo(trackId),
                                SegmentInfo.Field.DATA_SOURCE.isEqualTo(dataSource),
                                SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc))
                        .limit(20);

        if (startTimeOpt.isPresent()) {
            if (reverse) {
                q.addOperation(SegmentInfo.Field.START_TIME.lessThan(startTimeOpt.get()));
            } else {
                q.addOperation(Query.or(SegmentInfo.Field.END_TIME.doesNotExist(),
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
     * Same time filters as buildSegmentsQuery, but here the forward end bound is inclusive (a file
     * starting exactly at the end time matches) and the limit is a parameter. Each present flag
     * adds an exact-match filter: indexedOnly on INDEXED_FRAMES_ONLY, and includePFrames on
     * P_FRAMES_ONLY, so passing false excludes P-frame-only files.
     */
    static Query<FileInfo> buildFileQuery(SegmentInfo segment, Optional<DateTime> startTimeOpt,
                                          Optional<DateTime> endTimeOpt, boolean reverse,
                                          Integer limit, Optional<Boolean> indexedOnly, Optional<Boolean> includePFrames) {
        Query<FileInfo> q = Query.and(FileInfo.Field.SEGMENT.isEqualTo(segment))
                .limit(limit);

        LOG.trace("File query: {} from {} to {}", reverse ? "reverse" : "fwd", startTimeOpt.orElse(null), endTimeOpt.orElse(null));
        if (startTimeOpt.isPresent()) {
            if (reverse) {
                q.addOperation(FileInfo.Field.START_TIME.lessThan(startTimeOpt.get()));
            } else {
                q.addOperation(Query.or(FileInfo.Field.END_TIME.doesNotExist(),
                        FileInfo.Field.END_TIME.greaterThanOrEqual(startTimeOpt.get())));

                if (endTimeOpt.isPresent()) {
                    q.addOperation(FileInfo.Field.START_TIME.lessThanOrEqual(endTimeOpt.get()));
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
        if (includePFrames.isPresent()) {
            LOG.trace("File query: include P-frame files? {}", includePFrames.get());
            q.addOperation(FileInfo.Field.P_FRAMES_ONLY.isEqualTo(includePFrames.get()));
        }

        return q;
    }

    /**
     * Fully configures the playback source for a fixed time range.
     * Call {@link FramestoreSource#play} to control hint-driven playback.
     *
     * @param segment      The segment to play from.
     * @param startTime    The time to start.
     * @param endTime      The time to end.
     * @param interval     the skip interval
     * @param keyFramesOnly whether to send only I-Frames
     * @throws DataStoreException if there are issues querying the data store
     */
    public synchronized void configure(SegmentInfo segment, DateTime startTime, DateTime endTime,
                                       long interval, boolean keyFramesOnly) throws DataStoreException, RecorderException {
        // Sets the segment directly, with no segment query, and sets the paused field itself
        // instead of calling runner.unpause, with the same effect.
        this.segment = segment;
        this.keyFramesOnly = keyFramesOnly;
        paused = false;
        intervalOpt = Optional.of(interval);
        endTimeOpt = Optional.of(endTime);

        // Levels are synced only when P-frames will be played. The stored scale is kept, so a
        // prior reverse scale still applies.
        play(Optional.of(startTime), !keyFramesOnly);
    }

    /**
     * Controls whether to jump to a new spot in the file and the playback scale.
     *
     * @param startTimeOpt  The time to seek to
     * @param endTimeOpt    The time to stop at
     * @param scaleOpt      The new scale
     * @param keyFramesOnly Don't play delta frames, only indexes
     * @param intervalOpt   The skip interval
     * @throws RecorderException if playback cannot be started
     */
    public synchronized void play(Optional<DateTime> startTimeOpt, Optional<DateTime> endTimeOpt,
                                  Optional<Double> scaleOpt, boolean keyFramesOnly,
                                  Optional<Long> intervalOpt) throws RecorderException {
        LOG.debug("Play invoked with [{}, {}], scale [{}], keyFrames [{}], interval [{}]",
                startTimeOpt, endTimeOpt, scaleOpt, keyFramesOnly, intervalOpt);

        if (startTimeOpt.isPresent()) {
            // The end time is replaced only together with a seek, so a speed change keeps the
            // current stop point.
            this.endTimeOpt = endTimeOpt;
        }

        if (scaleOpt.isPresent() || intervalOpt.isPresent()) {
            // Scale and interval are replaced as a pair. Example: with interval 500 stored, a call
            // with only scale 2 clears the interval, and the private play then derives it from the
            // scale.
            this.scaleOpt = scaleOpt;
            this.intervalOpt = intervalOpt;
        }

        // Uses the stored scale, so a seek without a new scale keeps the current direction when a
        // segment is chosen.
        double scale = this.scaleOpt.orElse(1.0);

        // Compares against the old mode before it is overwritten; changing between key-frame-only
        // and full playback, or seeking, re-primes the levels.
        boolean forceSync = this.keyFramesOnly != keyFramesOnly || startTimeOpt.isPresent();
        this.keyFramesOnly = keyFramesOnly;
        isFinished = false;

        try (SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100,
                "Playing %s @ %s",
                dataSource.getId(), startTimeOpt.orElse(new DateTime(lastTime)))) {
            // A new segment is chosen only on a seek or when none exists yet. A scale change alone
            // keeps the current segment.
            if (segment == null || startTimeOpt.isPresent()) {
                boolean reverse = scale < 0;
                // Only full-rate playback in reverse sets this flag, which is passed to every
                // level's play.
                fullFramerateRewind = reverse && !keyFramesOnly;

                List<SegmentInfo> segments =
                        datastore.readAll(SegmentInfo.class,
                                buildSegmentsQuery(dataSource, trackId, mediaSrc, reverse, startTimeOpt, endTimeOpt));

                if (segments.isEmpty()) {
                    throw new RecorderException("No recordings at time %s", startTimeOpt.orElseGet(DateTime::now));
                }

                // Where we currently are has to be the first thing in the list
                segment = startTimeOpt.isPresent() ? selectSegment(segments, startTimeOpt.get(), endTimeOpt, false, reverse) : segments.get(0);
                LOG.debug("Using segment id [{}] startTime [{}] endTime [{}]", segment.getSegmentId().orElse(null), segment.getStartTime(), segment.getEndTime().orElse(null));
            }

            play(startTimeOpt, forceSync);
        } catch (DataStoreException e) {
            LOG.warn("Caught exception:", e);
            throw new RecorderException(e, "Failed to seek");
        }

        // Reached only if play succeeded; an exception leaves the pause state as it was.
        runner.unpause();
    }

    public synchronized void start() {
        LOG.debug("Starting playback source");
        runner.startAsync();
    }

    /**
     * Not synchronized as a whole, so the runner can finish a getNextFrame call while this waits
     * up to a second. Levels are then stopped under the lock, so this cannot overlap a
     * synchronized frame read.
     */
    public void stop() {
        LOG.debug("Stopping playback source");
        try {
            runner.stopAsync().awaitTerminated(1, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LOG.warn("Timed out while stopping runner", e);
        } catch (IllegalStateException ex) {
            LOG.debug("Thread was failed before stopping", ex);
        }

        synchronized (this) {
            Suppressor.start()
                    .doSuppressedForEach(levels, level -> level.stop())
                    .finish();
        }
    }

    @Override
    public void close() {
        stop();
    }

    public synchronized void pause() {
        runner.pause();
    }

    /**
     * The SSRC must be set through this call before APP packets carry a meaningful value. Until
     * then it is zero.
     */
    public Source getRtcpSource(long ssrc) {
        this.ssrc = ssrc;
        return this.rtcpSource;
    }

    /**
     * Also true whenever playback is paused, including before the first play.
     */
    @Override
    public boolean isFinished() {
        return paused || isFinished;
    }

    class InnerRunner extends LoopingThreadService {

        @Override
        protected String serviceName() {
            return format("InnerRunner-%s-%d", dataSource.getId(), trackId);
        }

        @Override
        protected void runOneIteration() throws DataStoreException, InterruptedException {
            try (PipelineDiagnosticFrame pdf = new PipelineDiagnosticFrame(this, FramestoreSource.this)) {
                if (paused) {
                    Thread.sleep(PAUSE_SLEEP_DURATION_MSECS);
                    return; // yield the scheduler
                }

                Optional<WrappedBuffer> wb = getNextFrame();

                if (wb.isPresent()) {
                    WrappedBuffer buf = wb.get();
                    buf.pushDiagnosticFrame(pdf);
                    pushBuffer(buf);

                    // An end-flagged frame is followed by an END_OF_SEGMENT APP packet.
                    // getNextFrame has already paused the source at that point.
                    if (buf.hasFlag(END)) {
                        sendAppPacket(FramestoreSourceLevel.State.END_OF_SEGMENT);
                        isFinished = true;
                    }
                } else {
                    isFinished = true;

                    if (appSendTimer.hasExpired()) {
                        // Reports the first level state that is not OK in list order, so level 0
                        // wins. If both levels are OK, it sends END_OF_SEGMENT anyway.
                        FramestoreSourceLevel.State state = levels.stream()
                                .map(lvl -> lvl.getState())
                                .filter(st -> st != FramestoreSourceLevel.State.OK)
                                .findFirst()
                                .orElse(END_OF_SEGMENT);
                        sendAppPacket(state);
                        appSendTimer.reset();
                    }

                    Thread.sleep(PAUSE_SLEEP_DURATION_MSECS);
                }
            } catch (PipelineException e) {
                e.log(LOG);
                this.pause();
                this.stopAsync();
            }
        }

        /**
         * Only flips the shared flag. getNextFrame's loop and the next iteration see it, and a
         * frame already being built is still returned.
         */
        public void pause() {
            paused = true;
        }

        public void unpause() {
            paused = false;
        }
    }

    /**
     * Finds an appropriate source level for the source.
     *
     * @param withKeyFrames whether or not the source level has key frames (otherwise
     *                      it is expected to have P-frames only).

     * @return the source level
     */
    public FramestoreSourceLevel getSourceLevel(boolean withKeyFrames) {
        // The constructor creates one level for each hasKeyFrames value, so this finds a level in
        // either case; with no match, get would throw NoSuchElementException.
        return levels
                .stream()
                .filter(fsl -> fsl.hasKeyFrames() == withKeyFrames)
                .findFirst()
                .get();
    }

    /**
     * Once called, play no longer rejects a first file that starts more than 5 seconds from the
     * requested time. There is no way to turn the check back on.
     */
    public void disableAcceptableRangeCheck() {
        disableAcceptableRangeCheck = true;
    }

}
