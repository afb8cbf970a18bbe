/*
 * Plays back one track of one data source from framestore files, reading frames through a file
 * reader and moving from file to file along a queue of file records fetched from the datastore.
 * play sets direction, index-only mode and time bounds, fills the queue or takes supplied files,
 * and positions the reader. getNextRecordTime reports the current frame's time, getPayload and
 * getFlags read that frame, and iterate steps one frame. When the reader runs off a file,
 * rollIfNecessary opens the next queued file or refills the queue just past the last frame time.
 * With nothing left it marks the segment's end or beginning, or near-to-live when the last file is
 * still open.
 */
package com.meldavik.vms.framestore.playback;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.util.MonotonicInstant;
import com.meldavik.vms.util.debug.LazyString;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramestoreSourceLevel {
    private static final Logger LOG = LoggerFactory.getLogger(FramestoreSourceLevel.class);

    /**
     * Minimum spacing between near-to-live refill queries; each time isTimeToAttemptRefill says
     * yes it pushes the next allowed time forward by this much.
     */
    private static final Duration NTL_ROLL_TIMEOUT = Duration.standardSeconds(5);
    /**
     * Limit passed to every file query, so one refill pulls at most ten file records.
     */
    private static final Integer FILES_AT_A_TIME = 10;

    /**
     * rollIfNecessary sets NTL, END_OF_SEGMENT or BEGIN_OF_SEGMENT when it cannot continue, and OK
     * when it opens a queued file; play resets it to OK.
     */
    enum State {
        NTL(1), END_OF_SEGMENT(0), BEGIN_OF_SEGMENT(2), OK(3);

        private final int streamPosition;

        State(int streamPosition) {
            this.streamPosition = streamPosition;
        }

        public int streamPosition() {
            return streamPosition;
        }
    }

    /**
     * Null until a file is opened and again after stop; openNextFile closes the previous reader
     * before replacing it.
     */
    private com.meldavik.vms.framestore.common.FramestoreFileReader reader;
    /**
     * Time of the last frame returned by getNextRecordTime, in the milliseconds DateTime takes;
     * refills and index-mode resets seek from it. Null until a frame has been read.
     */
    private Long lastTime;
    State state;

    // Internal only.
    private FileInfo last = null;
    /**
     * Files still to play, in query or caller order; getNextFile removes from the front. Cleared
     * on every refill, on a direction change and on stop.
     */
    private Collection<FileInfo> fileQueue = new ArrayList<>();
    private boolean reverse;

    // Injected
    private DataStore datastore;
    private DataSourceInfo dataSource;
    private int trackId;

    /**
     * Empty until play runs, so id prints N and the first play never counts as an index-mode
     * change.
     */
    private Optional<Boolean> queryIndexedFrameFiles = Optional.empty();
    /**
     * Set once in the constructor and passed unchanged to every file query.
     */
    private Optional<Boolean> queryPFrameFiles = Optional.empty();
    private Optional<DateTime> endTimeOpt = Optional.empty();
    /**
     * Starts one timeout in the past so the first near-to-live check passes at once; stop resets
     * it the same way, while play pushes it one timeout ahead.
     */
    private MonotonicInstant nextNTLRollMin = MonotonicInstant.now().minus(NTL_ROLL_TIMEOUT);

    private LazyString id = LazyString.of(this::id);
    private boolean hasKeyFrames;
    private SegmentInfo segment;

    @SuppressWarnings("boxing")
    public FramestoreSourceLevel(DataStore datastore, DataSourceInfo dataSource, int trackId, boolean hasKeyFrames) throws DataStoreException {
        this.datastore = datastore;
        this.dataSource = dataSource;
        this.trackId = trackId;
        this.hasKeyFrames = hasKeyFrames;
        // A level without key frames queries P-frame files, one with key frames does not.
        queryPFrameFiles = Optional.of(!hasKeyFrames);
    }

    boolean hasKeyFrames() {
        return this.hasKeyFrames;
    }

    @SuppressWarnings("boxing")
    String id() {
        if (lastTime == null) {
            return String.format("{%s %d [K:%s I:%s]}", dataSource.getId(), trackId, hasKeyFrames ? "Y" : "N",
                    queryIndexedFrameFiles.orElse(false) ? "Y" : "N");
        } else {
            return String.format("{%s %d [K:%s I:%s] @ %s}", dataSource.getId(), trackId, hasKeyFrames ? "Y" : "N",
                queryIndexedFrameFiles.orElse(false) ? "Y" : "N", new DateTime(lastTime));
        }
    }

    /**
     * Returns the time of the frame the reader is on, rolling to another file first if needed, or
     * null when no frame is available. It does not advance; iterate does.
     */
    Long getNextRecordTime(Long streamPresentationTime) throws DataStoreException {

        if (rollIfNecessary(streamPresentationTime)) {
            return null;
        }

        if (reader.iterValid()) {
            lastTime = reader.getRecordTime();
            return lastTime;
        } else {
            return null;
        }
    }

    /**
     * May leave the reader invalid at a file edge, which the next getNextRecordTime handles by
     * rolling.
     */
    void iterate() {
        if (reverse) {
            reader.iterPrev();
        } else {
            reader.iterNext();
        }
    }

    /**
     *
     * @param streamPresentationTime passed by FramestorePlayFilter - used as the seek and priming time when refilling near to live
     * @return true if no valid frame is available after trying to roll
     * @throws DataStoreException on failure communicating with datastore
     */
    private boolean rollIfNecessary(Long streamPresentationTime) throws DataStoreException {
        // Only acts when there is no reader or it has run past its file; otherwise it just reports
        // the current frame as valid.
        if (reader == null || !reader.iterValid()) {
            // Try to roll the file.

            if (!hasNextFile()) {

                // Near to live when nothing was ever opened, or forward play reached a file still
                // open; otherwise the queue is refilled just past lastTime.
                if (last == null || (last.isOpen() && !reverse)) {
                    state = State.NTL; // Changes state
                    // isTimeToAttemptRefill is evaluated first, so a call with Integer.MIN_VALUE
                    // still uses up the current refill slot.
                    if (isTimeToAttemptRefill() && streamPresentationTime != Integer.MIN_VALUE) {
                        // Scan for Near-to-Live
                        fillFileQueue(new DateTime(last == null ? streamPresentationTime : lastTime));

                        // If the query finds nothing, control falls to the empty check below,
                        // which replaces NTL with an end or begin state and clears last.
                        if (hasNextFile()) {
                            last = getNextFile();
                            openNextFile(last);

                            // A freshly opened file starts at its first frame, so it is primed
                            // forward to the stream time instead.
                            primeTo(streamPresentationTime);

                            return false;
                        }

                    } else if (reader != null && last != null) {
                        // Between refill slots the open reader is asked to pick up newly written
                        // frames; its result is inverted so true still means no frame.
                        return !reader.refreshForNearToLive();
                    } else {
                        LOG.trace("Not rolling because its too soon {}", id);
                        return true;
                    }
                } else {
                    // For example lastTime 1000 seeks from 1001 forward or from 999 in reverse.
                    fillFileQueue(new DateTime(reverse ? lastTime - 1 : lastTime + 1));
                }
            }

            if (!hasNextFile()) {
                last = null;
                state = reverse ? State.BEGIN_OF_SEGMENT : State.END_OF_SEGMENT; // Changes state
                // Reached the end of the segment
                return true;
            }

            state = State.OK; // Changes state

            LOG.debug("Rolling from {} {}", last, id);
            last = getNextFile();
            openNextFile(last);
            // The new file is entered at its first frame forward or its last frame in reverse.
            if (reverse) {
                reader.iterEnd();
            } else {
                reader.iterBegin();
            }

        }

        // An opened file may hold no valid frame, in which case this reports none and the next
        // call rolls again.
        return !reader.iterValid();

    }

    /**
     * A yes moves the window forward one timeout; a no leaves it unchanged.
     */
    private boolean isTimeToAttemptRefill() {
        MonotonicInstant now = MonotonicInstant.now();
        if (now.isBefore(nextNTLRollMin)) {
            LOG.trace("Its not time to refill yet for {}", id);
            return false;
        }
        nextNTLRollMin = now.plus(NTL_ROLL_TIMEOUT);
        return true;
    }

    /**
     * Replaces the queue with the next files from seekTime in the play direction, filtered by
     * segment, end time and frame-type settings. A seek at or after the end time leaves the queue
     * empty without querying.
     */
    private void fillFileQueue(DateTime seekTime) throws DataStoreException {
        fileQueue.clear();

        if (endTimeOpt.isPresent()) {
            if (seekTime.isEqual(endTimeOpt.get()) || seekTime.isAfter(endTimeOpt.get())) {
                return;
            }
        }

        LOG.debug("Filling file queue for {} {}", seekTime, id);
        Stopwatch sw = Stopwatch.createStarted();
        List<FileInfo> infos = datastore.readAll(FileInfo.class,
                FramestoreSource.buildFileQuery(segment, Optional.of(seekTime), endTimeOpt, reverse, FILES_AT_A_TIME, queryIndexedFrameFiles, queryPFrameFiles));
        fileQueue.addAll(infos);
        LOG.debug("Got back {} files for {} in {}ms", infos.size(), id, sw.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * After seeking, steps back one frame when the reader overshot timestamp in the play
     * direction, but only when it is valid and hasNextFrame(!reverse) holds. For example forward
     * with frames at 100 and 200 and timestamp 150, landing on 200 moves to 100.
     */
    private boolean find(long timestamp) {
        reader.find(timestamp);
        if (reader.iterValid() && reader.hasNextFrame(!reverse)) {
            LOG.trace("Checking to see if we need to 'rewind' a frame {}", id);
            if (reverse && reader.getRecordTime() < timestamp) {
                LOG.trace("Rewinding one frame for reverse {}", id);
                reader.iterNext();
            } else if (!reverse && reader.getRecordTime() > timestamp) {
                LOG.trace("Rewinding one frame for forward {}", id);
                reader.iterPrev();
            }
        }
        LOG.debug("Find {} vs {} {}", timestamp, reader.iterValid() ? reader.getRecordTime() : -1, id);
        return reader.iterValid();
    }

    /**
     * Positions the reader on the first frame after the given time.
     *
     * @param timestamp time to prime to
     * @return true if the reader is positioned on a frame after the timestamp
     * @throws DataStoreException on failure communicating with datastore
     */
    boolean primeTo(long timestamp) throws DataStoreException {
        LOG.debug("Priming to {} for {}", timestamp, id);

        // With no reader, rolling opens a file; its near-to-live branch may itself call primeTo
        // once a file is open.
        if (reader == null) {
            if(rollIfNecessary(timestamp)) {
                LOG.debug("Failed to prime {} because we could not find a file to read", id);
                return false;
            }
        } else if (last == null || last.getStartTime().isAfter(timestamp) || (last.getEndTime().isPresent() && last.getEndTime().get().isBefore(timestamp))) {
            // The current file starts after timestamp or ended before it, so the queue is
            // refetched from timestamp and its first file opened.
            fillFileQueue(new DateTime(timestamp));

            if (!hasNextFile()) {
                return false;
            }

            last = getNextFile();
            openNextFile(last);
        }

        // Stays -1 if find leaves the reader invalid, which makes the result false.
        long pframe = -1;
        reader.find(timestamp);

        // Walks forward whatever the play direction until a frame strictly later than timestamp;
        // frames at 100, 150, 200 with timestamp 150 end on 200. Reaching the file's end leaves
        // the reader invalid and returns false.
        while (reader.iterValid()) {
            pframe = reader.getRecordTime();
            if (pframe > timestamp) {
                LOG.debug("Primed {} to {}", pframe, id);
                break;
            }
            reader.iterNext();
        }

        return reader.iterValid() && pframe > timestamp;
    }

    /**
     * Takes and removes the queue head; callers check hasNextFile first because an empty queue
     * throws.
     */
    private FileInfo getNextFile() {
        Iterator<FileInfo> iter = fileQueue.iterator();
        if (!iter.hasNext()) {
            throw new PipelineException(PipelineException.Severity.ERROR, "No files to get for this level");
        }
        FileInfo ret = iter.next();
        iter.remove();
        return ret;
    }

    private boolean hasNextFile() {
        return !fileQueue.isEmpty();
    }

    private void openNextFile(FileInfo next) {
        if (reader != null) {
            reader.close();
        }

        try {
            // IO failures while locating or opening the file are rethrown unchecked.
            NioFileAccess fileAccess = FileAccessUtil.getFileAccess(Paths.get(next.getFileName()), next.getVolume());

            reader = com.meldavik.vms.framestore.common.FramestoreFileReader.open(fileAccess);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void play(Optional<DateTime> startTimeOpt, Optional<DateTime> endTimeOpt, boolean indexOnly, boolean reverse,
                     Optional<Collection<FileInfo>> nextFiles, SegmentInfo segment) throws RecorderException {
        this.segment = segment;


        // Queued files were fetched for the old direction, so a direction change discards them.
        if (this.reverse != reverse) {
            fileQueue.clear();
        }

        state = State.OK;

        this.reverse = reverse;


        // True only when an earlier play set a different index-only value; on the first call
        // orElse yields indexOnly itself.
        boolean changeInIndexParameter = indexOnly != queryIndexedFrameFiles.orElse(indexOnly);
        queryIndexedFrameFiles = Optional.of(indexOnly);

        try (SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100, "Playing %s for level %s", id, queryPFrameFiles.get())) {
            boolean reset = false;
            long resetTime = -1;

            // A start time always repositions; without one only reverse play with no reader does,
            // seeking from the current time. Forward play without a start time keeps its position
            // unless index mode changed.
            if ((this.reader == null && reverse) || startTimeOpt.isPresent()) {
                Preconditions.checkArgument(startTimeOpt.isPresent() || reverse);
                // If not in reverse mode, we would seek to the end if !startTimeOpt.isPresent()

                // Start time is new - play it
                nextNTLRollMin = MonotonicInstant.now().plus(NTL_ROLL_TIMEOUT);
                this.endTimeOpt = endTimeOpt;
                resetTime = startTimeOpt.orElse(DateTime.now()).getMillis();
                if (nextFiles.isPresent()) {
                    LOG.debug("Playing provided {} files for {}", nextFiles.get().size(), id);
                    fileQueue.clear();
                    fileQueue.addAll(nextFiles.get());
                } else {
                    fillFileQueue(new DateTime(resetTime));
                }

                // Reverse from live opens the first queued file at its last frame instead of
                // seeking.
                if (reverse && !startTimeOpt.isPresent() && hasNextFile()) {
                    LOG.debug("Rewinding from live for {}", id);
                    last = getNextFile();
                    openNextFile(last);

                    reader.iterEnd();
                } else {
                    reset = true;
                }
            } else if (changeInIndexParameter) {
                LOG.debug("Changing to/from index only mode on {}", id);
                // Index-only and full playback use different file sets, so the queue is refetched
                // from the last played time and reset there.
                fillFileQueue(new DateTime(lastTime));
                resetTime = lastTime;
                reset = true;
            }

            if (reset) {
                // Move position to the reset time in the first queued file.
                LOG.debug("Resetting to {} on {}", resetTime, id);
                if (hasNextFile()) {
                    last = getNextFile();
                    openNextFile(last);

                    // A failed seek or an empty queue stops the level; with no reader, the next
                    // getNextRecordTime goes through the near-to-live path.
                    if(!find(resetTime)) {
                        LOG.debug("Failed to prime for {}", id);
                        stop();
                    }
                } else {
                    LOG.debug("No files available for {} between {} and {}", id, startTimeOpt, endTimeOpt);
                    stop();
                }
            }

        } catch (DataStoreException e) {
            LOG.warn("Caught exception:", e);
            throw new RecorderException(e, "Failed to seek %s", id);
        }
    }

    /**
     * Does not change state; resetting the refill time lets the next near-to-live roll query at
     * once.
     */
    public void stop() {
        LOG.debug("Stopping playback source {}", id);
        if (reader != null) {
            reader.close();
            reader = null;
        }
        fileQueue.clear();
        last = null;

        nextNTLRollMin = MonotonicInstant.now().minus(NTL_ROLL_TIMEOUT);
    }

    /**
     * Both read the reader's current frame, so they need an open reader positioned on a valid
     * frame, as after a non-null getNextRecordTime.
     */
    public ByteBuf getPayload() {
        return reader.getFrame();
    }

    public long getFlags() {
        return reader.getFlags();
    }
}
