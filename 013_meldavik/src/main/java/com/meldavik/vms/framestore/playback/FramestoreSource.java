/*
 * Streams recorded frames from the framestore into the media pipeline by merging two
 * FramestoreSourceLevel instances built from the same data source and track, each time taking the
 * eligible level with the earliest next record time. Callers first choose a segment and a file set
 * through play or configure, which query the DataStore and hand the files to each level. The
 * InnerRunner thread then calls getNextFrame repeatedly; it skips frames by interval and flags,
 * wraps payloads and marks the last frame with an END flag. Speed and direction decide the skip
 * interval, key-frame mode, index-file use and query ordering, and end states are reported as RTCP
 * APP packets through the connector from getRtcpSource.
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
import com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader.FrameFlags;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.framestore.FrameStoreRecorder;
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

public class FramestoreSource extends AbstractSource implements PlaybackSource, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(FramestoreSource.class);
    /**
     * Frames per second used to space frames once the absolute scale exceeds HIGH_SPEED_THRESHOLD;
     * at 32x the interval is round(1000 / 3 * 32) = 10667 ms.
     */
    private static final int TARGET_FRAME_RATE_INDEX_MODE = 3;
    /**
     * Intervals above this many milliseconds switch file queries to index files only: 10667 ms at
     * 32x qualifies, while 2000 ms at 16x does not.
     */
    private static final int INDEX_THRESHOLD = 3000;
    private static final int HIGH_SPEED_THRESHOLD = 16;
    private static final int PAUSE_SLEEP_DURATION_MSECS = 50;
    private static final double MSECS_IN_SEC = 1000.0;
    /**
     * Key frames per second assumed between 2x and 16x in key-frame mode; at 4x the interval is
     * 1000 / 8 * 4 = 500 ms.
     */
    private static final int TARGET_KEY_FRAMES_PER_SEC = 8;
    /**
     * Shared with InnerRunner: getNextFrame loops only while this is false and the runner sleeps
     * while it is true, so nothing is emitted before play or configure.
     */
    private boolean paused = true;
    /**
     * Minimum gap in milliseconds between emitted frame timestamps, recomputed on every private
     * play call; a value of 1 only drops frames whose timestamp equals the last emitted one.
     */
    private long interval;
    private List<FramestoreSourceLevel> levels = new ArrayList<>();
    private SimpleConnector  rtcpSource = new SimpleConnector();
    private FramestoreSourceLevel currentLevel = null;
    /**
     * Record time of the last emitted frame; Integer.MIN_VALUE means nothing has been emitted
     * since the last play, which isFirstPlay checks.
     */
    private long lastTime = Integer.MIN_VALUE;
    private InnerRunner runner = new InnerRunner();
    /**
     * endTimeOpt changes only on a seek, while scaleOpt and intervalOpt are replaced together
     * whenever either one is passed to play.
     */
    private Optional<DateTime> endTimeOpt = Optional.empty();
    private Optional<Double> scaleOpt = Optional.empty();
    private Optional<Long> intervalOpt = Optional.empty();
    /**
     * When true, levels without key frames are ignored and non-key frames are skipped.
     */
    private boolean keyFramesOnly = true;

    private DataStore datastore;
    private DataSourceInfo dataSource;
    private int trackId;
    private SegmentInfo segment;
    private long ssrc;
    /**
     * Created already expired so the first empty read sends an APP packet at once; after that it
     * is reset to allow one packet per ten seconds.
     */
    private Timer appSendTimer = Timer.createExpired(10, TimeUnit.SECONDS);
    private boolean isFinished = false;
    private MediaSourceEnum mediaSrc;
    /**
     * Set once an index-only file query returns nothing and never cleared here, so later plays
     * stop asking for index-only files.
     */
    private boolean missingIndexFiles = false;

    public FramestoreSource(DataStore datastore, String dataSourceId, int trackId, MediaSourceEnum mediaSrc) throws DataStoreException {
        this.datastore = datastore;
        this.trackId = trackId;
        this.mediaSrc = mediaSrc;
        // Optional.get throws NoSuchElementException when no data source has this id, so
        // construction fails instead of leaving dataSource null.
        this.dataSource = datastore.getById(DataSourceInfo.class, dataSourceId).get();

        // The two levels differ only in the last constructor flag; list order matters because
        // getNextMetadata gives ties to the earlier level and the sync in play starts from index
        // 0.
        levels.add(new FramestoreSourceLevel(datastore, dataSource, trackId, true));
        levels.add(new FramestoreSourceLevel(datastore, dataSource, trackId, false));
    }

    /**
     * Builds a 24-byte RTCP compound packet: an 8-byte report header, then a 16-byte APP block
     * carrying the ASCII name PLCO and the state's streamPosition byte. The ssrc comes from
     * getRtcpSource and is cut to 32 bits by the int cast.
     */
    private void sendAppPacket(FramestoreSourceLevel.State state) {
        LOG.debug("Sending APP {} to {}", state, ssrc);

        ByteBuf b =  Unpooled.buffer(24)
            //SR on dest SSRC of Video
            .writeByte(0x80).writeByte(201)
            .writeShort(1).writeInt((int) ssrc)

            //APP
            .writeByte(0x93) // subtype 0b10011
            .writeByte(204) // pt_app
            .writeShort(3) // length
            .writeInt((int) ssrc)
            .writeBytes("PLCO".getBytes(StandardCharsets.US_ASCII))
            .writeByte(state.streamPosition())
            .writeMedium(0);

        rtcpSource.writeBuffer(WrappedBuffer.wrap(b));
    }

    /**
     * Returns the next frame to emit, or empty when paused or when no level has a further record.
     * It picks the level through getNextMetadata, drops frames through shouldSkip and reads the
     * payload. It then looks one frame ahead so the END flag lands on the last real frame instead
     * of on a later empty read.
     */
    public synchronized Optional<WrappedBuffer> getNextFrame() {
        while(!paused) {
            Long t = getNextMetadata();
            // At scale 1.0 playback stays unpaused, so the runner keeps polling for frames that
            // arrive later; at any other scale, running out of frames pauses playback.
            if(t == null) {
                if(scaleOpt.orElse(1.0) != 1.0) {
                    LOG.debug("Pausing due to end of stream {}", scaleOpt);
                    pause();
                }
                return Optional.empty();
            }

            // The right side holds the level flags when the frame is kept, and null when the
            // interval check dropped it.
            Pair<Boolean, Long> skipAndLevelFlags = shouldSkip(t);
            if(skipAndLevelFlags.getLeft()) {
                // Advances the chosen level past the skipped frame; lastTime stays put, so the
                // interval keeps counting from the last emitted frame.
                currentLevel.iterate();
                continue;
            }

            // Read data from framestore
            ByteBuf bbuf;
            try {
                bbuf = currentLevel.getPayload();
            } catch (IOException e) {
                // Rethrown unchecked because getNextFrame declares no checked exceptions.
                throw new RuntimeException("Failed to read payload for next frame", e);
            }
            WrappedBuffer wb = WrappedBuffer.wrap(bbuf);

            // flag bit 1: key frame
            boolean keyFrame = (skipAndLevelFlags.getRight() & FramestoreFlags.Frame.KEY) != 0;
            wb.setIsCleanPoint(keyFrame);
            wb.setTimeReference(new DateTime(t, DateTimeZone.UTC));
            // flag bit 4: damaged frame
            if((currentLevel.getFlags() & FramestoreFlags.Frame.DAMAGED) != 0) {
                LOG.debug("Damaged frame @ {}", wb.getTimeReferenceOpt().get());
                wb.setFlag(FrameCondition.DAMAGED);
            }

            // Must be set before the look-ahead, because getNextMetadata and shouldSkip both
            // measure from lastTime.
            lastTime = t;

            // seek to next frame
            Long nextTime = seekToNextFrame();

            // No more frames
            if(nextTime == null && levels.stream()
                        .anyMatch(lvl -> lvl.state == (lvl.reverse ? State.BEGIN_OF_SEGMENT : State.END_OF_SEGMENT))) {
                // A level has reached its segment boundary in the playback direction
                // (BEGIN_OF_SEGMENT when reverse), so this frame is the last and playback pauses.
                LOG.info("End of segment {}", new DateTime(t));

                wb.setFlag(FrameFlags.END);
                pause();

            // end of requested segment
            } else if(endTimeOpt.isPresent() && (nextTime == null || nextTime > endTimeOpt.get().getMillis())) {
                // For example, with an end time of 10 000 ms and a next kept frame at 10 040 ms,
                // the current frame is the last one emitted.
                LOG.debug("Hit end of requested segment");
                wb.setFlag(FrameFlags.END);
                pause();
            }

            return Optional.of(wb);
        }
        return Optional.empty();
    }

    private Pair<Boolean, Long> shouldSkip(long t) {
        // The absolute value lets the same rule work in reverse, where timestamps decrease; with
        // an interval of 500, a frame 300 ms from the last emitted one is dropped.
        long timeSinceLastFrame = Math.abs(t - lastTime);
        if(timeSinceLastFrame < interval) {
            LOG.trace("Skipping frame {} vs {}", timeSinceLastFrame, interval);
            return Pair.of(true, null);
        }

        // Flags come from currentLevel, so this relies on getNextMetadata having just pointed
        // currentLevel at the level that holds t.
        long levelFlags = currentLevel.getFlags();

        // flag bit 1: key frame, flag bit 2: metadata
        boolean keyFrame = (levelFlags & FramestoreFlags.Frame.KEY) != 0;
        boolean isMetaData = (levelFlags & FramestoreFlags.Frame.META_DATA) != 0;

        // non-keyframe'ish
        boolean result = isMetaData || (keyFramesOnly && !keyFrame);
        // Metadata frames are always skipped; non-key frames are skipped only in key-frame mode.
        if(result) {
            LOG.trace("Skipping frame {} at flag check: {M{} K{} IFO{}}", new DateTime(t), isMetaData ? 1 : 0, keyFrame ? 1 : 0, keyFramesOnly ? 1 : 0);
        }

        return Pair.of(result, levelFlags);
    }

    /**
     * Advances to the next frame that is not skipped.
     *
     * @return the record time of that frame, or null if there are no more frames
     */
    private Long seekToNextFrame() {
        // Iterates before reading, so the frame currentLevel points at is always passed over; each
        // step chooses the level again, so the level can change between steps.
        Long nextTime;
        do {
            currentLevel.iterate();
            nextTime = getNextMetadata();
            if(nextTime == null) return nextTime;
        } while(shouldSkip(nextTime).getLeft());

        return nextTime;
    }

    /**
     * Asks every eligible level for its next record time relative to lastTime and keeps the
     * smallest; the strict comparison gives ties to the earlier level in the list. It switches
     * currentLevel to the chosen level, which getPayload, getFlags and iterate then act on. When
     * every level returns null, currentLevel keeps its old value and null is returned.
     */
    private Long getNextMetadata() throws DataStoreException {
        Long ret = null;
        FramestoreSourceLevel nextLevel = null;

        // Long.MAX_VALUE as the starting minimum, so any real record time replaces it.
        long nextTime = Long.MAX_VALUE;
        for(FramestoreSourceLevel framestoreSourceTrack : levels) {
            // level only contains P-frames and we want keyframes only
            if(keyFramesOnly && !framestoreSourceTrack.hasKeyFrames()) continue;

            Long frameTime = framestoreSourceTrack.getNextRecordTime(lastTime);

            if(frameTime == null) continue;

            if(frameTime < nextTime) {
                nextTime = frameTime;
                nextLevel = framestoreSourceTrack;
                ret = frameTime;
            }
        }

        if(nextLevel != null) {
            LOG.trace("Returning frame at {} from {}", nextTime, nextLevel.hasKeyFrames());
            currentLevel = nextLevel;
            return ret;
        }

        return null;
    }

    /**
     * Yields merged record times without payloads. hasNext must run before each next, because only
     * getNextMetadata moves currentLevel to the earliest level. lastTime is never updated here,
     * and no interval or flag skipping is applied.
     */
    public Iterator<Long> getTimestampStream() {
        return new Iterator<Long>() {
            @Override
            public boolean hasNext() {
                return getNextMetadata() != null;
            }

            @Override
            public Long next() {
                if (currentLevel == null)
                    throw new NoSuchElementException("No more frames");

                try {
                    return currentLevel.getNextRecordTime(lastTime);
                } finally {
                    // Advancing in finally moves the level past the returned time even if reading
                    // it throws.
                    currentLevel.iterate();
                }
            }
        };
    }

    // PFrames are expensive to play at speed,
    // so they are skipped at certain speeds.
    private long getIntervalFromScale(Double absScale) {
        // An interval of 1 keeps every frame with a distinct timestamp; it is used when all frames
        // are wanted or at speeds up to 2x.
        if(!keyFramesOnly || absScale <= 2.0) {
            return 1;

        } else if(absScale > HIGH_SPEED_THRESHOLD) {
            // For example, 17x gives round(1000 / 3 * 17) = 5667 ms, which is above
            // INDEX_THRESHOLD.
            return Math.round((MSECS_IN_SEC / (double) TARGET_FRAME_RATE_INDEX_MODE) * absScale);

        }
        // divide the destination frame rate by the # of kf/sec
        return Math.round((MSECS_IN_SEC / TARGET_KEY_FRAMES_PER_SEC) * absScale);
    }

    /**
     * Start or modify playback of the current segment.
     *
     * @param startTimeOpt time to start at, or continue from the last position
     * @param forceSync prime the other levels to the first level's next record time
     * @throws DataStoreException
     * @throws RecorderException
     */
    private void play(Optional<DateTime> startTimeOpt,  boolean forceSync) throws DataStoreException,  RecorderException {
        // An explicit interval in intervalOpt overrides the one derived from the scale.
        double scale = scaleOpt.orElse(1.0);

        if(intervalOpt.isPresent()) {
            interval = intervalOpt.get();
        } else {
            interval = getIntervalFromScale(Math.abs(scale));
        }

        // A negative scale means reverse: it flips the query filters and their order, and it is
        // passed to every level.
        boolean reverse = scale < 0.0;

        // Files are grouped by whether they contain key frames (true) or only P-frames (false),
        // matching FramestoreSourceLevel.hasKeyFrames.
        Multimap<Boolean, FileInfo> fileMap = ArrayListMultimap.create();

        // Index-only files are requested when frames would be more than three seconds apart,
        // unless an earlier query already found none.
        boolean indexOnly = interval > INDEX_THRESHOLD
                && !missingIndexFiles;

        // look for files if this is the first time we've played or if we're seeking
        if (isFirstPlay()
                || startTimeOpt.isPresent()) {

            try (SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100,
                    "Querying files for playback: %s @ %s",
                    dataSource.getId(),
                    startTimeOpt.orElse(new DateTime(lastTime)))) {
    
                // Fetches up to 10 files of the current segment in the playback direction; in
                // key-frame mode P-frame-only files are excluded, otherwise both kinds are
                // returned.
                List<FileInfo> fileInfo = datastore.readAll(FileInfo.class, buildFileQuery(segment,
                        startTimeOpt,
                        endTimeOpt,
                        reverse,
                        10,
                        Optional.of(indexOnly),
                        Optional.ofNullable(keyFramesOnly ? false : null)));

                // If no index files are available then fall back to non-index files
                if(fileInfo.isEmpty() && indexOnly) {
                    // Remembered so that later plays go straight to the full query.
                    missingIndexFiles  = true;
                    indexOnly = false; // Not indexOnly
                    fileInfo = datastore.readAll(FileInfo.class, buildFileQuery(segment,
                            startTimeOpt,
                            endTimeOpt,
                            reverse,
                            10,
                            Optional.of(indexOnly),
                            Optional.ofNullable(keyFramesOnly ? false : null)));
                }
    
                // The first file with key frames decides whether playback can start near the
                // requested time.
                FileInfo firstFile = fileInfo.stream()
                        .filter(info -> !info.isPFramesOnly())
                        .findFirst()
                        .orElse(null);
    
                if (firstFile == null)
                    throw new RecorderException("No files found for data source %s at time %s",
                            dataSource.getId(),
                            startTimeOpt.orElse(null));
    
                DateTime firstStart = firstFile.getStartTime();
                DateTime requestedStart = startTimeOpt.orElse(firstStart);
                // Five seconds of slack either side: a request at T accepts a first file ending at
                // T-5s or later that starts by T+5s, and rejects one starting at T+7s.
                Range<DateTime> acceptableRange = Range.closed(requestedStart.minusSeconds(5), requestedStart.plusSeconds(5));
                Range<DateTime> firstFileRange = Ranges.closed(firstStart, firstFile.getEndTime());
    
                if (!acceptableRange.isConnected(firstFileRange))
                    throw new RecorderException("No files available at the requested time (closest is %s)", firstStart);
    
                for (FileInfo file : fileInfo)
                    fileMap.put(!file.isPFramesOnly(), file);
            }
        }

        // When no query ran, fileMap is empty; a Guava multimap returns an empty collection for a
        // missing key, so each level gets an empty collection.
        for(FramestoreSourceLevel level : levels) {
            // level only contains P-frames and we want keyframes only
            if(keyFramesOnly && !level.hasKeyFrames()) continue;

            Optional<Collection<FileInfo>> nextFiles = Optional.ofNullable(fileMap.get(level.hasKeyFrames()));
            level.play(startTimeOpt, endTimeOpt, indexOnly, reverse, nextFiles, segment);
        }

        // The "sync" operation primes the other levels to the next record
        // time of the first level; a level that cannot be primed is stopped
        if(forceSync) {
            // Starts from the seek target, or from lastTime when not seeking; null means level 0
            // has nothing to play, and the whole play fails.
            Long syncTime = levels.get(0).getNextRecordTime(startTimeOpt.map(BaseDateTime::getMillis).orElse(lastTime));
            if(syncTime == null) {
                throw new RecorderException("Unable to sync levels: level 0 failed to initialize");
            }
            for(int i = 1; i < levels.size(); ++i) {
                FramestoreSourceLevel level = levels.get(i);
                if(keyFramesOnly && !level.hasKeyFrames()) continue;

                // A level that cannot reach the sync time is stopped instead of failing playback;
                // errors while stopping it are only logged.
                if(!level.primeTo(syncTime)) {
                    try {
                        level.stop();
                    } catch (Exception ex) {
                        LOG.warn("Failed to stop after failing to prime", ex);
                    }
                }
            }
        }

        // Reset after every play so the interval check never drops the first frame after a seek or
        // speed change, and isFirstPlay holds until a frame is emitted.
        lastTime = Integer.MIN_VALUE;
        LOG.debug("Done playing {}", startTimeOpt);
    }

    private boolean isFirstPlay() {
        return lastTime == Integer.MIN_VALUE;
    }

    /**
     * Selects up to 20 segments of this track, data source and media source. Forward seeks match
     * segments still open (no end time) or ending at or after the start, and starting before
     * endTimeOpt if given. Reverse seeks match segments starting before the start and ignore
     * endTimeOpt. Results are ordered by start time in the playback direction.
     */
    static Operation<SegmentInfo> buildSegmentsQuery(DataSourceInfo dataSource, int trackId,
                                                     MediaSourceEnum mediaSrc,
                                                     boolean reverse,
                                                     Optional<DateTime> startTimeOpt,
                                                     Optional<DateTime> endTimeOpt) {
        Query<SegmentInfo> q = Query.and(SegmentInfo.Field.TRACK.isEqualTo(trackId),
                SegmentInfo.Field.DATA_SOURCE.isEqualTo(dataSource),
                SegmentInfo.Field.MEDIA_SRC.isEqualTo(mediaSrc)).limit(20);
        if (startTimeOpt.isPresent())
            if (reverse) {
                q.addOperation(SegmentInfo.Field.START_TIME.lessThan(startTimeOpt.get()));
            } else {
                q.addOperation(Query.or(SegmentInfo.Field.END_TIME.doesNotExist(), SegmentInfo.Field.END_TIME.greaterThanOrEqual(startTimeOpt.get())));
                if (endTimeOpt.isPresent())
                    q.addOperation(SegmentInfo.Field.START_TIME.lessThan(endTimeOpt.get()));
            }
        if (reverse)
            q.orderDesc(SegmentInfo.Field.START_TIME);
        else
            q.orderAsc(SegmentInfo.Field.START_TIME);
        return q;
    }

    /**
     * Applies the same time filtering and ordering as buildSegmentsQuery to the files of one
     * segment, with a limit the caller chooses. An empty indexedOnly or pFramesOnly leaves that
     * field unfiltered; a present one requires an exact match.
     */
    static Query<FileInfo> buildFileQuery(SegmentInfo segment,
                                          Optional<DateTime> startTimeOpt,
                                          Optional<DateTime> endTimeOpt,
                                          boolean reverse,
                                          Integer limit,
                                          Optional<Boolean> indexedOnly,
                                          Optional<Boolean> pFramesOnly) {
        Query<FileInfo> q = Query.and(FileInfo.Field.SEGMENT.isEqualTo(segment)).limit(limit);
        LOG.trace("File query: {} from {} to {}", reverse ? "reverse" : "fwd", startTimeOpt.orElse(null), endTimeOpt.orElse(null));

        if (startTimeOpt.isPresent())
            if (reverse) {
                q.addOperation(FileInfo.Field.START_TIME.lessThan(startTimeOpt.get()));
            } else {
                q.addOperation(Query.or(FileInfo.Field.END_TIME.doesNotExist(), FileInfo.Field.END_TIME.greaterThanOrEqual(startTimeOpt.get())));
                if (endTimeOpt.isPresent())
                    q.addOperation(FileInfo.Field.START_TIME.lessThan(endTimeOpt.get()));
            }
        if (reverse)
            q.orderDesc(FileInfo.Field.START_TIME);
        else
            q.orderAsc(FileInfo.Field.START_TIME);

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

    /**
     * Starts playback of a given segment without a segment lookup, clearing paused directly. The
     * interval is used as given, the scale is left unchanged, and levels are synced whenever all
     * frames are wanted. Optional.of throws on null, so interval and endTime must be non-null.
     */
    public synchronized void configure(SegmentInfo segment, DateTime startTime, DateTime endTime, Long interval,
            boolean keyFramesOnly) throws DataStoreException, RecorderException {
        this.segment = segment;
        this.keyFramesOnly = keyFramesOnly;
        this.paused = false;
        this.intervalOpt = Optional.of(interval);
        this.endTimeOpt = Optional.of(endTime);
        play(Optional.of(startTime), !keyFramesOnly);
    }

    /**
     *
     * Start or modify playback.
     *
     * @param startTimeOpt starting time for the segment or unmodified
     * @param endTimeOpt ending time for the segment or unmodified if startTimeOpt is absent
     * @param scaleOpt scale to play at or unmodified
     * @param keyFramesOnly key frames only; also forced by reverse or fast playback
     * @param intervalOpt let the recorder determine the interval or use this value
     * @throws RecorderException
     */
    public synchronized void play(Optional<DateTime> startTimeOpt, Optional<DateTime> endTimeOpt,
            Optional<Double> scaleOpt,  boolean keyFramesOnly, Optional<Long> intervalOpt) throws RecorderException {

        LOG.debug("Play invoked with {}, {}, {}, {}", startTimeOpt, endTimeOpt, scaleOpt, intervalOpt);

        // The end time is replaced only on a seek; without a start time the old end stays.
        if(startTimeOpt.isPresent()) {
            this.endTimeOpt = endTimeOpt;
        }

        // Scale and interval are replaced as a pair, so passing only a scale clears an earlier
        // explicit interval and the scale-derived one applies again.
        if (scaleOpt.isPresent() || intervalOpt.isPresent()) {
            this.scaleOpt = scaleOpt;
            this.intervalOpt = intervalOpt;
        }

        double scale = this.scaleOpt.orElse(1.0);

        // Reverse playback or a speed above 2x forces key-frame mode: a scale of -1 or 4 gives
        // true whatever was requested.
        boolean newKfoValue = keyFramesOnly | scale < 0 | scale > 2;
        // Levels are resynced when the key-frame mode changes or on a seek, since the set of
        // active levels or their position changes.
        boolean forceSync = (this.keyFramesOnly != newKfoValue || startTimeOpt.isPresent());
        this.keyFramesOnly = newKfoValue;

        // Cleared so that isFinished reflects the new playback until the runner reports an end
        // again.
        isFinished = false;
        try (SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100,
                "Playing %s @ %s",
                dataSource.getId(),
                startTimeOpt.orElse(new DateTime(lastTime)))) {

            // A segment is looked up on the first play or on any seek; otherwise the current
            // segment is kept.
            if(segment == null || startTimeOpt.isPresent()) {
                boolean reverse = scale < 0;

                // get the first segment or the matching one
                List<SegmentInfo> segments = datastore.readAll(SegmentInfo.class,
                        buildSegmentsQuery(dataSource, trackId, mediaSrc, reverse, startTimeOpt, endTimeOpt));

                if (segments.isEmpty())
                    throw new RecorderException("No recordings at time %s", startTimeOpt.orElseGet(DateTime::now));

                // With a start time, FrameStoreRecorder.selectSegment chooses among the
                // candidates; otherwise the first in playback order is used.
                segment = startTimeOpt.isPresent()
                    ? FrameStoreRecorder.selectSegment(segments, startTimeOpt.get(), endTimeOpt, false, reverse)
                    : segments.get(0);

               LOG.debug("Using segment {} {}", segment.getStartTime(), segment.getEndTime().orElse(null));
            }

            play(startTimeOpt, forceSync);
        } catch (DataStoreException e) {
            LOG.warn("Caught exception:", e);
            // Wrapped so that callers see only RecorderException.
            throw new RecorderException(e, "Failed to seek");
        }

        // Reached only after a successful play, so an exception above leaves the paused state as
        // it was.
        runner.unpause();
    }

    /**
     * Start the service.
     */
    public synchronized void start() {
        LOG.debug("Starting playback source");
        // Frames flow only once play or configure has cleared paused.
        runner.startAsync();
    }

    /**
     * Stop the service, waiting up to one second for it to terminate, then stop the levels.
     */
    public void stop() {
        LOG.debug("Stopping playback source");
        try {
            // The wait runs without holding this object's monitor, since the runner's current
            // iteration may need it to finish getNextFrame.
            runner.stopAsync().awaitTerminated(1, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LOG.warn("Timed out while stopping runner", e);
        } catch(IllegalStateException ex) {
            LOG.debug("Thread was failed before stopping", ex);
        }

        // close resources
        synchronized (this) {
            // Levels are stopped under the lock so that no synchronized frame read runs while they
            // close.
            Suppressor.start()
                .doSuppressedForEach(levels, level -> level.stop())
                .finish();
        }
    }

    /**
     * Stop the resources tied to this playback source.
     */
    @Override
    public void close() {
        // Lets the source be used in try-with-resources; it does the same as stop.
        stop();
    }

    /**
     * Pause the playback source.
     */
    public synchronized void pause() {
        // Only sets the shared paused flag; the runner thread keeps looping and sleeps until play
        // unpauses it.
        runner.pause();
    }

    public Source getRtcpSource(long ssrc) {
        // Recorded for sendAppPacket; until this is called, APP packets carry SSRC 0.
        this.ssrc = ssrc;
        return rtcpSource;
    }

    public boolean isFinished() {
        // True while paused, including before the first play, or after the runner has seen an END
        // frame or an empty read.
        return paused || isFinished;
    }

    /**
     * Background loop that pulls frames and pushes them downstream, sleeping 50 ms whenever it is
     * paused or has nothing to send.
     */
    class InnerRunner extends LoopingThreadService {

        @Override
        protected String serviceName() {
            return String.format("InnerRunner-%s-%d", dataSource.getId(), trackId);
        }

        @Override
        protected void runOneIteration() throws DataStoreException, InterruptedException {
            // The diagnostic frame is attached to each pushed buffer and closed when the iteration
            // ends.
            try (PipelineDiagnosticFrame pdf = new PipelineDiagnosticFrame(this, FramestoreSource.this)) {
                if(!paused) {
                    Optional<WrappedBuffer> wb = getNextFrame();
                    if (wb.isPresent()) {
                        WrappedBuffer buf = wb.get();
                        buf.pushDiagnosticFrame(pdf);

                        pushBuffer(buf);
                        if(buf.hasFlag(FrameFlags.END)) {
                            sendAppPacket(State.END_OF_SEGMENT);
                            // An END frame sends END_OF_SEGMENT at once, bypassing the ten-second
                            // timer.
                            isFinished = true;
                        }
                    }
                    else {
                        isFinished = true;

                        // send APP packet at most every 10s
                        if(appSendTimer.hasExpired()) {
                            // Reports the first level state other than OK, or END_OF_SEGMENT when
                            // every level is OK.
                            State state = levels.stream()
                                               .map(lvl -> lvl.state)
                                               .filter(st -> st != State.OK)
                                               .findFirst()
                                               .orElse(State.END_OF_SEGMENT);
                            sendAppPacket(state);
                            appSendTimer.reset();
                        }
                        Thread.sleep(PAUSE_SLEEP_DURATION_MSECS);
                    }

                } else {
                    Thread.sleep(PAUSE_SLEEP_DURATION_MSECS);
                }
            } catch (PipelineException e) {
                // A pipeline failure stops playback: the source is paused and the service is asked
                // to stop.
                e.log(LOG);
                pause();
                stopAsync();
            }
        }

        /**
         * Writes the outer paused field that getNextFrame and runOneIteration read.
         */
        public void pause() {
            paused = true;
        };

        public void unpause() {
            paused = false;
        }
    }

    /**
     * Returns the first level whose hasKeyFrames matches; Optional.get throws
     * NoSuchElementException if none does.
     */
    public FramestoreSourceLevel getSourceLevel(boolean withKeyFrames) {
       return levels.stream()
               .filter(fsl -> fsl.hasKeyFrames() == withKeyFrames)
               .findFirst()
               .get();
    }
}
